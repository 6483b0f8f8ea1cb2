/*
 * Adds one entry, cmd 601, id 5, empty errorlog, to the list StatsPackage serializes into
 * jsonparam on send.
 */
package com.zenlanor.sdk.stats;

import java.util.ArrayList;
import java.util.HashMap;

/**错误日志包*/
public class ErrorLogPackage5 extends StatsPackage {

	@Override
	public void fillParams(ArrayList<HashMap<String, Object>> params) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("cmd", 601);
		param.put("id", 5);
		param.put("errorlog", "");
		params.add(param);
	}

}
