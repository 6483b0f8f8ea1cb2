/*
 * Robolectric tests that pay through MainActivity's pay button while the server's pay/config
 * answer lists only pay type 19, then check the outcome reported to the pay listener, the toast,
 * the order and certificate reports the server recorded, and the reports saved on the device.
 * setUp starts the server, builds MainActivity and puts the seeded user into UserSession. It then
 * wraps VqsManager's private listener, so each callback is written to got and then passed on.
 * payAndWait drives one payment from the button tap to the callback, and waitFor moves the main
 * looper forward in steps until a condition holds.
 */
package com.zenlanor.pay.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalreno.sdk.MainActivity;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.PayListener;
import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.online.CYouSDK;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.OrderQueryRequest;
import com.zenlanor.sdk.util.ResourceIds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import stubs.store.StubStore;
import testsupport.SdkTestSupport;

/** Issue 7: Google Play billing from MainActivity's pay button when only pay type 19 is offered. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
	private static final String SKU = "产品名称"; // MainActivity's product name, carried in ext2
	private StubServer server;
	private MainActivity main;
	/**
	 * The last outcome as "success:", "failure:" or "cancel:" followed by the callback's argument;
	 * null until a callback arrives, and set back to null by payAndWait before each payment.
	 */
	private String got;

	@Before
	public void setUp() throws Exception {
		server = SdkTestSupport.startServer();
		// The server then answers pay/config only with configs whose paytype is 19.
		server.setPayTypes(19);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sets user 10001 and its current server coins straight into UserSession; no login request
		// is sent.
		SdkTestSupport.login(server);
		Field f = VqsManager.class.getDeclaredField("payListener");
		f.setAccessible(true);
		// The app's own listener is kept so that every callback still reaches it after got is set.
		final PayListener app = (PayListener) f.get(VqsManager.getInstance());
		f.set(VqsManager.getInstance(), new PayListener() {
			public void PaySuccess(String result) {
				got = "success:" + result;
				app.PaySuccess(result);
			}

			public void PayFailure(String errorID) {
				got = "failure:" + errorID;
				app.PayFailure(errorID);
			}

			public void PayCancel(String errorID) {
				got = "cancel:" + errorID;
				app.PayCancel(errorID);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.clear();
	}

	@Test
	public void noStoreFailsPayment() {
		// With a null store nothing answers the store's setup, so only the failure path can end
		// the payment.
		assertEquals(failed(), payAndWait(null));
		assertEquals(str(ResourceIds.string.iab_setup_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("19", server.received("order/create").get(0).get("paytype"));
	}

	@Test
	public void storePurchaseIsPaidAndReported() throws Exception {
		StubStore store = StubStore.install();
		store.own(SKU); // an earlier copy, consumed before the new purchase
		store.delayConsume(1500); // longer than the old one-second wait before buying
		store.setPurchase(SKU, true);
		String result = payAndWait(store);
		// The success argument is the SDK's own order id from SdkContext, not the server's trade
		// number.
		assertEquals("success:" + SdkContext.getPayInfo().getOrderId(), result);
		Map<String, String> report = server.received("certificate/report").get(0);
		assertEquals(server.lastTradeNo(), report.get("orderid"));
		assertEquals("19", report.get("paytype"));
		// The report's data is Base64 of a UTF-8 JSON receipt; its jsonPurchaseInfo is itself a
		// JSON string, and its developerPayload must be the server's trade number.
		JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(report.get("data")),
				StandardCharsets.UTF_8));
		assertEquals(SKU, receipt.getString("itemid"));
		assertEquals(server.lastTradeNo(),
				new JSONObject(receipt.getString("jsonPurchaseInfo")).getString("developerPayload"));
		// The accepted report marked the order paid on the server, which is why the query
		// succeeds.
		assertTrue(new OrderQueryRequest().query(server.lastTradeNo()).isSuccess());
		// Consumption of the bought copy is delayed 1500 ms, so this has to wait rather than check
		// at once.
		waitFor(() -> !store.owns(SKU));
	}

	@Test
	public void refusedReportIsKeptAndSentAtNextLogin() throws Exception {
		StubStore store = StubStore.install();
		store.setPurchase(SKU, true);
		// The first three reports are refused, and the test expects exactly three attempts before
		// the payment is reported as failed.
		server.refuseCertificateReports(3);
		assertEquals(failed(), payAndWait(store));
		String tradeNo = server.lastTradeNo();
		assertEquals(3, server.received("certificate/report").size());
		assertTrue(savedReports().contains(tradeNo));
		// Signing in again with the seeded account and app id 10086 sends the saved report a
		// fourth time, and the server now accepts it.
		assertTrue(CYouSDK.initLE(SdkTestSupport.USER_NAME, SdkTestSupport.PASSWORD, 10086));
		waitFor(() -> !savedReports().contains(tradeNo));
		assertEquals(4, server.received("certificate/report").size());
		// The resent report must carry the same receipt data as the first attempt.
		assertEquals(server.received("certificate/report").get(0).get("data"),
				server.received("certificate/report").get(3).get("data"));
		assertTrue(new OrderQueryRequest().query(tradeNo).isSuccess());
	}

	@Test
	public void cancelledPurchaseCancelsAndBadlySignedOrEmptyKeyFails() throws Exception {
		StubStore store = StubStore.install();
		assertEquals("cancel:", payAndWait(store)); // no purchase set: the user cancels
		server.setGooglePlayKey("");
		assertEquals(failed(), payAndWait(null)); // setup refused before the store is asked
		assertFalse(store.isBuying());
		// With null, type 19 orders carry the store's default public key again.
		server.setGooglePlayKey(null);
		store.setPurchase(SKU, false);
		assertEquals(failed(), payAndWait(store));
		// A cancelled purchase, a refused setup and a badly signed purchase must each end without
		// any report.
		assertTrue(server.received("certificate/report").isEmpty());
	}

	/** Taps MainActivity's pay button, opens the screen it starts and lets the store answer. */
	private String payAndWait(StubStore store) {
		got = null;
		shadowOf(main).clearNextStartedActivities(); // the store's screen of an earlier payment
		main.pay(null);
		// The pay button starts BillingActivity asynchronously, so the started intent is polled
		// for.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
		// Built from the captured intent and taken through its lifecycle, so it receives the same
		// extras MainActivity passed.
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, next).setup().get();
		if (store != null) {
			// Either the store starts a purchase or a callback has already ended the payment, as
			// when setup is refused.
			waitFor(() -> store.isBuying() || got != null);
			if (got == null) {
				try {
					store.answer(billing);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		waitFor(() -> got != null);
		// BillingActivity must have finished itself by the time any outcome arrives.
		assertTrue(billing.isFinishing());
		return got;
	}

	private static String savedReports() {
		// The raw JSON text under "reports", or "[]" when nothing is saved; callers look for a
		// trade number as a substring.
		return RuntimeEnvironment.getApplication().getSharedPreferences("certificate_reports",
				Context.MODE_PRIVATE).getString("reports", "[]");
	}

	private static String failed() {
		return "failure:" + str(ResourceIds.string.pay_failed);
	}

	private static String str(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static void waitFor(BooleanSupplier condition) {
		// At most 200 rounds, each moving the main looper 100 ms and sleeping 20 ms of real time:
		// up to 20 s of looper time and about 4 s of real time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}
}
