/*
 * Adds one entry, cmd 601, id 10, empty errorlog, to the list StatsPackage serializes into
 * jsonparam when sending.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage10 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param10 = new HashMap<String, Object>();
		param10.put("cmd", 601);
		param10.put("id", 10);
		param10.put("errorlog", "");
		params.add(param10);
	}

}
