/*
 * Runs the pay activities for Weixin, web pages, the Weixin plugin and phone cards, each reached
 * by a 6 yuan game order from VqsManager.Pay through a pay center offering a single pay type.
 * payFromCenter opens the center and taps pay. run builds the activity from the recorded intent,
 * keeping its controller in pay and the intent in payIntent so that a test can repeat the same
 * payment. result waits for the activity to finish and feeds its result back to the center.
 * orderCreated uses orders to check each new order/create request in turn. await and idle advance
 * the main looper by 100 ms per round while sleeping, which lets server replies and delayed
 * messages through.
 */
package com.zenlanor.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalreno.sdk.MainActivity;
import com.dalreno.sdk.VqsManager;
import com.zenlanor.account.UserSession;
import com.zenlanor.pay.card.PhoneCardPayActivity;
import com.zenlanor.pay.weixin.WeixinIPaynowActivity;
import com.zenlanor.pay.weixin.WeixinPayActivity;
import com.zenlanor.pay.weixin.WeixinPluginActivity;
import com.zenlanor.sdk.activity.RechargeActivity;
import com.zenlanor.sdk.core.CoreConstants;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import testsupport.SdkTestSupport;

/** Issue 6: the Weixin, Alipay and phone card activities, each started from its pay center tab. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPayTest {
	private StubServer server;
	private MainActivity main;
	private RechargeActivity center;
	private Intent payIntent;
	private ActivityController<? extends Activity> pay;
	/**
	 * Number of order/create requests already checked; orderCreated looks at the request at this
	 * index and then increments it.
	 */
	private int orders;

	@Before
	public void setUp() {
		server = SdkTestSupport.startServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SdkTestSupport.login(server);
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.clear();
	}

	/** The game pays its 6 yuan order in the pay center, which offers only payType; starts its activity. */
	private Activity payFromCenter(int payType) {
		server.setPayTypes(payType);
		// Clears earlier starts so that the peek below only sees the center this Pay call opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		VqsManager.getInstance().Pay("6", "sku1", "game-order-1", "x");
		// Pay does not open the center synchronously, so the test waits until MainActivity has
		// started something.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		center = Robolectric.buildActivity(RechargeActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		await(() -> center.findViewById(ResourceIds.id.payButton) != null);
		// Pay type 30 is the phone card form: card type, number and password must be filled before
		// paying.
		if (payType == 30) {
			((Spinner) center.findViewById(ResourceIds.id.chanCardType)).setSelection(1);
			((EditText) center.findViewById(ResourceIds.id.chanCardNum)).setText("1234567890");
			((EditText) center.findViewById(ResourceIds.id.chanCardPwd)).setText("9999");
		}
		center.findViewById(ResourceIds.id.payButton).performClick();
		// The pay activity is started for a result; its intent is kept so run can restart the same
		// payment.
		payIntent = shadowOf(center).getNextStartedActivityForResult().intent;
		return run(payIntent);
	}

	private Activity run(Intent intent) {
		try {
			// Loads the class named by the intent's component, so one helper builds any pay
			// activity.
			pay = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return pay.get();
	}

	/** Waits for the activity's result and hands it back to the pay center; returns pay_result. */
	private int result(Activity a) {
		await(a::isFinishing);
		Intent data = shadowOf(a).getResultIntent();
		// Tests that run an activity directly have no pay center, so there the result is only
		// read.
		if (center != null) {
			shadowOf(center).receiveResult(payIntent, Activity.RESULT_OK, data);
			idle();
		}
		// Returns -1 when the result carries no pay_result.
		return data.getIntExtra("pay_result", -1);
	}

	/** Waits for the activity's order and checks that it carries the activity's own pay type. */
	private void orderCreated(String payType) {
		await(() -> server.received("order/create").size() > orders);
		assertEquals(payType, server.received("order/create").get(orders++).get("paytype"));
		idle();
	}

	private boolean statsSent(int id) {
		for (Map<String, String> m : server.received("stats")) {
			// Matches the text "id": followed by the number inside each stats request's jsonparam.
			if (m.get("jsonparam").contains("\"id\":" + id)) return true;
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void await(BooleanSupplier done) {
		// Up to 250 rounds of 100 ms of looper time and 20 ms of sleep, then fails with "timed
		// out".
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Plays the payment app: checks that a handed it the order's url, then answers (null: no answer data). */
	private void answerPaymentApp(Activity a, String resultCode) {
		await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent app = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		// The payment app must be given the stub's pay page for the newest trade number.
		assertEquals(server.getUrl() + "pay/page?tradeno=" + server.lastTradeNo(), app.getDataString());
		// A null resultCode sends no data at all, the case of an app that answers without a
		// result.
		shadowOf(a).receiveResult(app, Activity.RESULT_OK,
				resultCode == null ? null : new Intent().putExtra("resultCode", resultCode));
	}

	@Test
	public void paymentAppScreensHandOverTheOrderUrlAndReadTheAnswer() {
		server.creditCoins("player1", 5);
		// Types 3 and 13 expect the Weixin failure text, and 8 and 12 the general one; even
		// indexes answer "fail" and odd ones send no data, and both cases end in pay_result 2.
		int[] types = { 3, 13, 8, 12 };
		int[] failures = { ResourceIds.string.weixin_pay_failed, ResourceIds.string.weixin_pay_failed,
				ResourceIds.string.payFailed, ResourceIds.string.payFailed };
		for (int i = 0; i < types.length; i++) {
			Activity a = payFromCenter(types[i]);
			orderCreated(String.valueOf(types[i]));
			answerPaymentApp(a, i % 2 == 0 ? "fail" : null);
			assertEquals(2, result(a));
			assertEquals(a.getString(failures[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(center.isFinishing());

			// Reruns the same intent, which makes a new order; the "success" answer gives
			// pay_result 1 and the 5 credited coins.
			a = run(payIntent);
			orderCreated(String.valueOf(types[i]));
			answerPaymentApp(a, "success");
			assertEquals(1, result(a));
			assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("pay_coin_num", 0));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof PayResultDialog);
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("PaySuccess", ShadowToast.getTextOfLatestToast());
			assertEquals("game-order-1", OrderStore.getInstance().getLastOrderId());
		}
		// A stats report with id 8 is expected once the payments have run.
		await(() -> statsSent(8));
	}

	@Test
	public void weixinSyfEndsOnTwoBackPresses() {
		Activity a = payFromCenter(8);
		orderCreated("8");
		assertFalse(a.isFinishing());
		// Type 8 shows a progress dialog; one back press leaves the activity running and a second
		// ends it as cancelled with pay_result 2.
		Dialog progress = ShadowDialog.getLatestDialog();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		progress.dispatchKeyEvent(back);
		assertFalse(a.isFinishing());
		progress.dispatchKeyEvent(back);
		assertEquals(2, result(a));
		assertEquals(a.getString(ResourceIds.string.payCancelledByUser), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPaysOpenTheOrderAndCheckItOnReturn() {
		for (int type : new int[] { 202, 201 }) {
			Activity a = payFromCenter(type);
			orderCreated(String.valueOf(type));
			String tradeNo = server.lastTradeNo();
			// Type 202 opens an intent whose data ends with the trade number, while 201 loads the
			// page into its own webView set as the content view.
			if (type == 202) {
				assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith(tradeNo));
			} else {
				WebView web = ReflectionHelpers.getField(a, "webView");
				assertSame(web, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
				assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(tradeNo));
			}
			// Coming back without payment gives pay_result 2.
			pay.pause().resume();
			assertEquals(2, result(a));

			server.creditCoins("player1", 3);
			a = run(payIntent);
			orderCreated(String.valueOf(type));
			// On the second run the order is paid before the return, so pay_result is 1 and
			// pay_coin_num equals the stub's balance.
			server.markOrderPaid(server.lastTradeNo());
			pay.pause().resume();
			assertEquals(1, result(a));
			assertEquals(server.getCoins("player1"), shadowOf(a).getResultIntent().getIntExtra("pay_coin_num", 0));
		}
	}

	@Test
	public void installedPluginPaysAndItsBroadcastsEndThePayment() {
		installPlugin();
		Activity a = payFromCenter(16);
		orderCreated("16");
		Intent launched = shadowOf(a).getNextStartedActivity();
		assertEquals("com.zenlanor.weixinplugin.PayActivity", launched.getComponent().getClassName());
		assertEquals("paytype.wx", launched.getAction());
		assertTrue(launched.getStringExtra("payinfo").contains("plugurl"));
		// Once the plugin is installed, type 16 launches its PayActivity; a result broadcast with
		// resultCode 0 ends the payment with 1.
		a.sendBroadcast(new Intent("pay.weixin.plugin.payresult").putExtra("resultCode", 0));
		assertEquals(1, result(a));

		a = payFromCenter(20);
		orderCreated("20");
		assertEquals("paytype.wx.ipaynow.miniprogram", shadowOf(a).getNextStartedActivity().getAction());
		// For type 20, respCode "02" gives pay_result 3, and the activity brings
		// WeixinPluginActivity to the front with FLAG_ACTIVITY_CLEAR_TOP.
		a.sendBroadcast(new Intent("pay.weixin.ipaynow.miniprogram.plugin.payresult").putExtra("respCode", "02"));
		assertEquals(3, result(a));
		Intent toFront = shadowOf(a).getNextStartedActivity();
		assertEquals(WeixinPluginActivity.class.getName(), toFront.getComponent().getClassName());
		assertTrue((toFront.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		await(() -> statsSent(7));
	}

	@Test
	public void missingPluginIsDownloadedInstalledAndLaunched() throws Exception {
		// Without the plugin, type 20 downloads the apk into pluginDir and opens one installer
		// session, leaving the activity running.
		Activity a = payFromCenter(20);
		await(() -> RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
				.getAllSessions().size() == 1);
		File apk = new File(CoreConstants.pluginDir + "weixinplugin.apk");
		assertEquals("stub file files/weixinplugin.apk", new String(Files.readAllBytes(apk.toPath())));
		assertFalse(a.isFinishing());
		installPlugin(); // the user confirms the installer's screen and comes back
		// On resume after the install, the activity launches the plugin's PayActivity.
		pay.pause().resume();
		assertEquals("com.zenlanor.weixinplugin.PayActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static void installPlugin() {
		// Registers the plugin package with the shadow PackageManager at versionCode 1, which the
		// type 16 and 20 payments look for.
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.zenlanor.weixinplugin";
		plugin.versionCode = 1;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
	}

	@Test
	public void phoneCardIsSentToTheServer() {
		// The stub refuses phone cards at first, giving pay_result 2 and the server's text as a
		// toast.
		Activity a = payFromCenter(30);
		assertEquals("1234567890", payIntent.getStringExtra("key_card_num"));
		assertEquals(2, result(a));
		assertEquals("phone card refused", ShadowToast.getTextOfLatestToast());

		// Once cards are accepted, the rerun shows a result dialog that carries the trade number,
		// and the second card/pay request sends the game order id as outorderid.
		server.acceptPhoneCards(true);
		run(payIntent);
		await(() -> ShadowDialog.getLatestDialog() instanceof PayResultDialog);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(shown).getMessage().toString().contains(server.lastTradeNo()));
		assertEquals("game-order-1", server.received("card/pay").get(1).get("outorderid"));
	}

	@Test
	public void wrongExtrasAndRefusedOrdersEndInFailure() {
		// With no extras the activity fails at once with pay_result 2 and the message "payTarget
		// or money is wrong.".
		Intent noExtras = new Intent(RuntimeEnvironment.getApplication(), WeixinPayActivity.class);
		Activity a = run(noExtras);
		assertEquals(2, result(a));
		assertEquals("payTarget or money is wrong.", shadowOf(a).getResultIntent().getStringExtra("pay_msg"));

		// A card password without a card number is refused as "params is wrong.".
		a = run(new Intent(RuntimeEnvironment.getApplication(), PhoneCardPayActivity.class)
				.putExtra("key_pay_target", 2).putExtra("key_input_money", 6).putExtra("key_card_pwd", "9"));
		assertEquals(2, result(a));
		assertEquals("params is wrong.", shadowOf(a).getResultIntent().getStringExtra("pay_msg"));

		// Money 0 passes the extras check, but the stub refuses the order, whose message is
		// returned in pay_msg.
		a = run(new Intent(RuntimeEnvironment.getApplication(), WeixinIPaynowActivity.class)
				.putExtra("key_pay_target", 2).putExtra("key_input_money", 0));
		assertEquals(2, result(a));
		assertEquals("order refused", shadowOf(a).getResultIntent().getStringExtra("pay_msg"));
		await(() -> statsSent(8));
	}
}
