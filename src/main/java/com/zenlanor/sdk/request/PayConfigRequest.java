/*
 * Fetches the server's list of pay methods. Each entry becomes a PayConfig holding its pay type,
 * state, fixed amounts, and two lists of amount ranges, each range with its present.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.pay.PayConfig;
import com.zenlanor.sdk.pay.PayRangeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取支付方式配置
 */
public class PayConfigRequest {

	public PayConfigResponse query() {
		JSONObject answer = ServerCall.post(UrlConfig.getPayConfigUrl());
		PayConfigResponse resp = ServerCall.fill(answer, new PayConfigResponse());
		// Entries are parsed even when code is non-zero. A missing answer or data array leaves
		// payConfigs empty, never null.
		JSONArray list = answer == null ? null : answer.optJSONArray("data");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			PayConfig config = new PayConfig();
			config.setPayType(item.optInt("paytype"));
			config.setState(item.optInt("state"));
			JSONArray moneys = item.optJSONArray("moneys");
			// A missing moneys array gives a zero-length array, so setMoneys never receives null.
			int[] values = new int[moneys == null ? 0 : moneys.length()];
			for (int j = 0; j < values.length; j++) {
				values[j] = moneys.optInt(j);
			}
			config.setMoneys(values);
			config.setPayRangeInfos(ranges(item.optJSONArray("ranges")));
			config.setCoinRangeInfos(ranges(item.optJSONArray("coinranges")));
			resp.payConfigs.add(config);
		}
		return resp;
	}

	/**
	 * Turns an array of {min, max, present} objects into PayRangeInfo, keeping their order. A null
	 * array gives an empty list, and any absent field reads as 0.
	 */
	private static ArrayList<PayRangeInfo> ranges(JSONArray array) {
		ArrayList<PayRangeInfo> ranges = new ArrayList<PayRangeInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject r = array.optJSONObject(i);
			ranges.add(new PayRangeInfo(r.optInt("min"), r.optInt("max"), r.optInt("present")));
		}
		return ranges;
	}

	public static class PayConfigResponse extends BaseResult {
		private ArrayList<PayConfig> payConfigs = new ArrayList<PayConfig>();

		public ArrayList<PayConfig> getPayConfigs() {
			return payConfigs;
		}
	}
}
