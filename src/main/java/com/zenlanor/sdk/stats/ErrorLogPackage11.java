/*
 * Adds one entry, cmd 601, id 11, empty errorlog, to the list StatsPackage serializes into
 * jsonparam when sending.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage11 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param11 = new HashMap<String, Object>();
		param11.put("cmd", 601);
		param11.put("id", 11);
		param11.put("errorlog", "");
		params.add(param11);
	}

}
