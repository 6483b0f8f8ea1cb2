/*
 * Persists failed receipt reports as a JSON array string in private SharedPreferences and later
 * replays them through CertificateReportRequest. Saving, and each load and store step of a resend,
 * synchronize on the class, so two threads never read and rewrite the array at the same time. A
 * second lock runs resend passes one at a time. A pass removes only the reports whose exact JSON
 * text it sent successfully, so reports saved during the pass survive.
 */
package com.zenlanor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.CertificateReportRequest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the purchase receipts that could not be reported to the server in SharedPreferences and
 * sends them again later (at the next login); each one the server takes is dropped.
 */
public class CertificateFailureReporter {

	private static final String PREFS = "certificate_reports";
	private static final String KEY_REPORTS = "reports";
	/**
	 * Held for a whole resend pass, so two passes never send the same reports at the same time.
	 */
	private static final Object SENDING = new Object();

	public static synchronized void saveFailedReport(String userId, String userName, int payType,
			String orderId, String certificateData, int retryCount) {
		try {
			JSONObject report = new JSONObject();
			report.put("userId", userId);
			report.put("userName", userName);
			report.put("payType", payType);
			report.put("orderId", orderId);
			report.put("data", certificateData);
			report.put("retryCount", retryCount);
			// Load, append and store all happen under the class lock. If the stored text is
			// corrupt, load returns an empty array, so the store ends up holding only this report.
			JSONArray reports = load();
			reports.put(report);
			store(reports);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Sends the kept reports off the main thread and keeps only those the server refused. */
	public static void resendSaved() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// resendSavedNow makes blocking network calls one after another, which is why it
				// runs on a new thread.
				resendSavedNow();
			}
		}).start();
	}

	private static void resendSavedNow() {
		synchronized (SENDING) {
			JSONArray reports;
			synchronized (CertificateFailureReporter.class) {
				reports = load();
			}
			Set<String> sent = new HashSet<String>();
			// Reports are sent one by one. A null entry is skipped and stays in the store.
			for (int i = 0; i < reports.length(); i++) {
				JSONObject report = reports.optJSONObject(i);
				if (report == null) {
					continue;
				}
				CertificateReportRequest.CertificateReportResponse resp = new CertificateReportRequest()
						.request(report.optString("userName"), report.optInt("payType"),
								report.optString("orderId"), report.optString("data"));
				// Refused or failed reports are not added to sent, so they remain stored and are
				// tried again on the next pass.
				if (resp != null && resp.isSuccess()) {
					LogUtil.d("cysdk", "补发IAB凭证成功：" + report.optString("orderId"));
					// Reports are matched by their full JSON text. If two stored reports are
					// identical, sending one removes both.
					sent.add(report.toString());
				}
			}
			// Reports saved while these were being sent stay as well.
			synchronized (CertificateFailureReporter.class) {
				// The array is reloaded rather than reusing reports, so anything saveFailedReport
				// appended while the requests were running is kept.
				JSONArray now = load();
				JSONArray kept = new JSONArray();
				for (int i = 0; i < now.length(); i++) {
					if (!sent.contains(String.valueOf(now.opt(i)))) {
						kept.put(now.opt(i));
					}
				}
				store(kept);
			}
		}
	}

	private static JSONArray load() {
		try {
			// An empty store reads as "[]". Unparsable text gives an empty array, so callers never
			// get null.
			return new JSONArray(prefs().getString(KEY_REPORTS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static void store(JSONArray reports) {
		// commit writes synchronously, so the new array is saved before the class lock is
		// released.
		prefs().edit().putString(KEY_REPORTS, reports.toString()).commit();
	}

	private static SharedPreferences prefs() {
		// Requires SdkContext to hold a context already. Every call reads the same private
		// preferences file.
		return SdkContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
