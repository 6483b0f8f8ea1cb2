/*
 * Adds one entry, cmd 601, id 7, empty errorlog, to the list StatsPackage serializes into
 * jsonparam on send.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage7 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param7 = new HashMap<String, Object>();
		param7.put("cmd", 601);
		param7.put("id", 7);
		param7.put("errorlog", "");
		params.add(param7);
	}

}
