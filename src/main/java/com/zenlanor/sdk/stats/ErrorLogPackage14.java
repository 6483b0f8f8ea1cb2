/*
 * Adds one entry, cmd 601, id 14, empty errorlog, to the list StatsPackage serializes into
 * jsonparam when sending.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage14 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param14 = new HashMap<String, Object>();
		param14.put("cmd", 601);
		param14.put("id", 14);
		param14.put("errorlog", "");
		params.add(param14);
	}

}
