/*
 * Adds one entry, cmd 601, id 6, empty errorlog, to the list StatsPackage serializes into
 * jsonparam on send.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage6 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param6 = new HashMap<String, Object>();
		param6.put("cmd", 601);
		param6.put("id", 6);
		param6.put("errorlog", "");
		params.add(param6);
	}

}
