/*
 * Adds one entry, cmd 601, id 9, empty errorlog, to the list StatsPackage serializes into
 * jsonparam on send.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage9 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param9 = new HashMap<String, Object>();
		param9.put("cmd", 601);
		param9.put("id", 9);
		param9.put("errorlog", "");
		params.add(param9);
	}

}
