/*
 * Adds one entry, cmd 601, id 13, empty errorlog, to the list StatsPackage serializes into
 * jsonparam when sending.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage13 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param13 = new HashMap<String, Object>();
		param13.put("cmd", 601);
		param13.put("id", 13);
		param13.put("errorlog", "");
		params.add(param13);
	}

}
