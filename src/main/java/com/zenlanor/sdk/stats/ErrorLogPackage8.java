/*
 * Adds one entry, cmd 601, id 8, empty errorlog, to the list StatsPackage serializes into
 * jsonparam on send.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage8 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param8 = new HashMap<String, Object>();
		param8.put("cmd", 601);
		param8.put("id", 8);
		param8.put("errorlog", "");
		params.add(param8);
	}

}
