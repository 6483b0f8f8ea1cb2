/*
 * Adds one entry, cmd 601, id 12, empty errorlog, to the list StatsPackage serializes into
 * jsonparam when sending.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage12 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param12 = new HashMap<String, Object>();
		param12.put("cmd", 601);
		param12.put("id", 12);
		param12.put("errorlog", "");
		params.add(param12);
	}

}
