/*
 * Drives the pay button of MainActivity and coin recharge against the stub server: the identity
 * and phone-binding gates, routing by server pay types, coin, UnionPay, PayPal and MyCard
 * payments, the recharge bonus, and CoinPresentCalculator's ranges. setUp logs in and applies the
 * switches from a SwitchRequest query. tearDown resets the static switches and each pay screen's
 * static isPaying flag so no test inherits them. openPayCenter, tab, payAtPage and
 * closeResultDialog chain the common path: open RechargeActivity, pick a tab, run the started pay
 * screen to its page, mark the order paid at the stub, then return the screen's result intent to
 * the caller. The waits advance the main looper's clock as well as idling, because the pay screens
 * post delayed messages.
 */
package com.dalreno.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenlanor.account.UserSession;
import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.pay.iab.BillingActivity;
import com.zenlanor.pay.mycard.MyCardWebActivity;
import com.zenlanor.pay.mycard.MyCardWebBridgeActivity;
import com.zenlanor.pay.paypal.PaypalActivity;
import com.zenlanor.pay.union.UnionPayActivity;
import com.zenlanor.sdk.activity.RechargeActivity;
import com.zenlanor.sdk.api.online.CYouSDK;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.BindPhoneDialog;
import com.zenlanor.sdk.dialog.CoinNotEnoughDialog;
import com.zenlanor.sdk.dialog.IdentityBeforePayActivity;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.request.PayConfigRequest;
import com.zenlanor.sdk.request.SwitchRequest;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import testsupport.SdkTestSupport;

/** Issue 5: paying a game order from MainActivity's pay button, and recharging coins. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
	private StubServer server;
	private MainActivity main;

	@Before
	public void setUp() {
		server = SdkTestSupport.startServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SdkTestSupport.login(server);
		// Applies the switches as the stub reports them at start, so each test begins from the
		// server's defaults.
		SdkSwitches.apply(new SwitchRequest().query());
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.clear();
		// These statics persist across tests in the same process, so they are reset here.
		SdkSwitches.identityCheckEnabled = SdkSwitches.bindPhoneEnabled = SdkSwitches.payResultMode = 0;
		MyCardWebBridgeActivity.isPaying = UnionPayActivity.isPaying = PaypalActivity.isPaying = false;
	}

	@Test
	public void entryAsksIdentityThenPhoneThenOpensPayCenter() {
		// Both gates are switched on and the switches applied again, because setUp read them
		// before this change.
		server.setSwitch("identityCheck", 1);
		server.setSwitch("bindPhone", 1);
		SdkSwitches.apply(new SwitchRequest().query());
		main.pay(null);
		// A short identity number must be refused with a toast, and the screen stays open for
		// another attempt.
		IdentityBeforePayActivity id = build(started(main), IdentityBeforePayActivity.class).get();
		type(id, ResourceIds.id.realNameInput, "Li Lei");
		type(id, ResourceIds.id.idNumberInput, "12345");
		id.findViewById(ResourceIds.id.identitySubmit).performClick();
		waitFor(() -> "invalid identity".equals(ShadowToast.getTextOfLatestToast()));
		// An 18-character number is accepted; the screen finishes and the session's real-name
		// state becomes 1.
		type(id, ResourceIds.id.idNumberInput, "11010519491231002X");
		id.findViewById(ResourceIds.id.identitySubmit).performClick();
		waitFor(id::isFinishing);
		assertEquals(1, UserSession.getRealNameState());
		// The identity screen goes on to the phone-binding screen, which is built and submitted
		// the same way.
		BindPhoneDialog bind = build(started(id), BindPhoneDialog.class).get();
		type(bind, ResourceIds.id.phoneInput, "13800138000");
		bind.findViewById(ResourceIds.id.bindPhoneSubmit).performClick();
		waitFor(bind::isFinishing);
		assertEquals("13800138000", UserSession.getBindPhoneNum());
		// Once both gates pass, MainActivity opens the pay center with key_pay_target 1, whereas
		// the recharge flow further down asserts a different target.
		Intent center = started(main);
		assertEquals(RechargeActivity.class.getName(), center.getComponent().getClassName());
		assertEquals(1, center.getIntExtra("key_pay_target", 0));
		assertEquals("customparameter", SdkContext.getPayInfo().getExt1());
		// leaving the pay center without paying reports cancel
		build(center, RechargeActivity.class).get().findViewById(ResourceIds.id.rechargeClose).performClick();
		idle();
		assertEquals("PayCancel", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void entryRoutesByPayConfigsAndRefusesMissingPayInfo() {
		// Null pay info must toast payInfoMissing instead of opening any screen.
		CYouSDK.invokePayActivity(main, null);
		assertEquals(main.getString(ResourceIds.string.payInfoMissing), ShadowToast.getTextOfLatestToast());
		// With pay type 19 as the only option, the pay button goes straight to BillingActivity
		// instead of the pay center.
		server.setPayTypes(19);
		main.pay(null);
		assertEquals(BillingActivity.class.getName(), started(main).getComponent().getClassName());
		// With types 106 and 107 the MyCard bridge opens directly, carrying type 106 and the
		// order's money of 1.
		server.setPayTypes(106, 107);
		main.pay(null);
		Intent myCard = started(main);
		assertEquals(MyCardWebBridgeActivity.class.getName(), myCard.getComponent().getClassName());
		assertEquals(106, myCard.getIntExtra("key_pay_type", 0));
		assertEquals(1, myCard.getIntExtra("key_input_money", 0));
	}

	@Test
	public void coinPayShortThenPaid() {
		RechargeActivity center = openPayCenter();
		View tab = tab(center, ResourceIds.id.coinPayTab);
		// The coin tab hides the amount input, since the order fixes the amount.
		assertEquals(View.GONE, tab.findViewById(ResourceIds.id.payMoneyInput).getVisibility());
		// With no coins the tap shows CoinNotEnoughDialog and sends no coin/pay request.
		tab.findViewById(ResourceIds.id.payButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CoinNotEnoughDialog);
		assertTrue(server.received("coin/pay").isEmpty());
		server.creditCoins("player1", 5);
		// Logging in again refreshes the session's coin count after the stub credits 5.
		SdkTestSupport.login(server);
		tab.findViewById(ResourceIds.id.payButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayResultDialog);
		// The 5 credited coins minus the order's 1 leave 4, both at the stub and in the session.
		assertEquals(4, server.getCoins("player1"));
		assertEquals(4, UserSession.getCoinNum());
		closeResultDialog();
		assertEquals("PaySuccess", ShadowToast.getTextOfLatestToast());
		assertTrue(center.isFinishing());
	}

	@Test
	public void unionPaidAndPaypalUnpaid() {
		RechargeActivity center = openPayCenter();
		View tab = tab(center, ResourceIds.id.unionPayTab);
		tab.findViewById(ResourceIds.id.payButton).performClick();
		// While the union pay screen is open, a second tap only toasts payInProgress; payAtPage
		// then asserts that the static flag is cleared.
		Intent union = started(center);
		tab.findViewById(ResourceIds.id.payButton).performClick();
		assertEquals(center.getString(ResourceIds.string.payInProgress), ShadowToast.getTextOfLatestToast());
		Intent result = payAtPage(center, union, UnionPayActivity.class, true);
		assertFalse(UnionPayActivity.isPaying);
		// Hands the pay screen's result to the center, as onActivityResult would, which shows the
		// result dialog.
		shadowOf(center).receiveResult(union, Activity.RESULT_OK, result);
		closeResultDialog();
		assertEquals("PaySuccess", ShadowToast.getTextOfLatestToast());

		center = openPayCenter();
		tab = tab(center, ResourceIds.id.paypalPayTab);
		tab.findViewById(ResourceIds.id.payButton).performClick();
		Intent paypal = started(center);
		// The PayPal order stays unpaid: pay_result is 2, the server's message is toasted and the
		// center stays open.
		result = payAtPage(center, paypal, PaypalActivity.class, false);
		assertEquals(2, result.getIntExtra("pay_result", 0));
		shadowOf(center).receiveResult(paypal, Activity.RESULT_OK, result);
		assertEquals("order not paid", ShadowToast.getTextOfLatestToast());
		assertFalse(center.isFinishing());
	}

	@Test
	public void myCardReportsToItsCallerOrWithoutOneThroughTheSdk() {
		RechargeActivity center = openPayCenter();
		tab(center, ResourceIds.id.myCardPayTab).findViewById(ResourceIds.id.payButton).performClick();
		Intent bridge = started(center);
		Intent result = payAtPage(center, bridge, MyCardWebBridgeActivity.class, true);
		shadowOf(center).receiveResult(bridge, Activity.RESULT_OK, result);
		closeResultDialog();
		assertEquals("PaySuccess", ShadowToast.getTextOfLatestToast());
		// the only pay config is MyCard: started without a caller, it reports through ResultReporter
		server.setPayTypes(106);
		// Clears the earlier PaySuccess toast so that the assertion below sees only this payment's
		// report.
		ShadowToast.reset();
		main.pay(null);
		// A null caller leaves the bridge without a calling activity, which is the case the
		// comment above describes.
		payAtPage(null, started(main), MyCardWebBridgeActivity.class, true);
		idle();
		assertEquals("PaySuccess", ShadowToast.getTextOfLatestToast());
		// The paid order's id is stored in OrderStore as the last order.
		assertEquals(SdkContext.getPayInfo().getOrderId(), OrderStore.getInstance().getLastOrderId());
	}

	@Test
	public void rechargeEntryTakesEnteredMoneyAndShowsBonus() {
		RechargeActivity center = openPayCenter();
		View tab = tab(center, ResourceIds.id.myCardRechargeTab);
		// In the pay center, the MyCard recharge tab shows the recharge container; its button
		// opens a second RechargeActivity.
		assertEquals(View.VISIBLE, tab.findViewById(ResourceIds.id.rechargeContainer).getVisibility());
		tab.findViewById(ResourceIds.id.rechargeButton).performClick();
		RechargeActivity recharge = build(started(center), RechargeActivity.class).get();
		waitFor(() -> recharge.findViewById(ResourceIds.id.myCardRechargeTab) != null);
		idle();
		// The recharge center has no coin tab and opens on MyCard recharge with the recharge
		// container hidden.
		assertNull(recharge.findViewById(ResourceIds.id.coinPayTab));
		assertTrue(recharge.findViewById(ResourceIds.id.myCardRechargeTab).isSelected());
		View form = recharge.findViewById(ResourceIds.id.rechargeContent);
		assertEquals(View.GONE, form.findViewById(ResourceIds.id.rechargeContainer).getVisibility());
		form.findViewById(ResourceIds.id.payButton).performClick();
		// An empty amount is refused with payMoneyInvalid before any screen starts.
		assertEquals(recharge.getString(ResourceIds.string.payMoneyInvalid), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(ResourceIds.id.payMoneyInput)).setText("30");
		form.findViewById(ResourceIds.id.payButton).performClick();
		Intent bridge = started(recharge);
		// The entered 30 becomes key_input_money, with type 107 and a target other than 1.
		assertEquals(30, bridge.getIntExtra("key_input_money", 0));
		assertEquals(107, bridge.getIntExtra("key_pay_type", 0));
		assertNotEquals(1, bridge.getIntExtra("key_pay_target", 1));
		Intent result = payAtPage(recharge, bridge, MyCardWebBridgeActivity.class, true);
		shadowOf(recharge).receiveResult(bridge, Activity.RESULT_OK, result);
		// 30 paid plus a 3-coin bonus gives the 33 coins the session holds.
		assertEquals("Payment successful\nYou got 3 bonus coins, 33 coins in all", ShadowToast.getTextOfLatestToast());
		assertEquals(33, UserSession.getCoinNum());
		assertTrue(recharge.isFinishing());
		// the next pay center opens on the pay method used last
		RechargeActivity again = openPayCenter();
		assertTrue(again.findViewById(ResourceIds.id.myCardRechargeTab).isSelected());
	}

	@Test
	public void bonusRangesOfThePayConfigs() {
		// Loads the stub's pay configs, then checks calculate(type, money): type 1 gives 0 at 29
		// and 3 at 30, type 6 gives 3 at 99, type 106 gives 15 at 100, zero money gives 0, and
		// type 5 gives nothing at 100.
		CoinPresentCalculator.setPayConfigs(new PayConfigRequest().query().getPayConfigs());
		assertEquals(0, CoinPresentCalculator.calculate(1, 29));
		assertEquals(3, CoinPresentCalculator.calculate(1, 30));
		assertEquals(3, CoinPresentCalculator.calculate(6, 99));
		assertEquals(15, CoinPresentCalculator.calculate(106, 100));
		assertEquals(0, CoinPresentCalculator.calculate(106, 0));
		assertEquals(0, CoinPresentCalculator.calculate(5, 100));
	}

	private RechargeActivity openPayCenter() {
		main.pay(null);
		RechargeActivity center = build(started(main), RechargeActivity.class).get();
		// The tabs are not there right after setup, so the wait lasts until the coin tab exists.
		waitFor(() -> center.findViewById(ResourceIds.id.coinPayTab) != null);
		idle();
		return center;
	}

	private View tab(RechargeActivity center, int tabId) {
		// Every tab fills the same rechargeContent view, so the clicked tab's form is found there
		// after idling.
		center.findViewById(tabId).performClick();
		idle();
		return center.findViewById(ResourceIds.id.rechargeContent);
	}

	/** Runs a pay screen that caller (or none) started up to the payment page, then plays the user coming back, paid or not. */
	private <T extends Activity> Intent payAtPage(Activity caller, Intent intent, Class<T> type, boolean paid) {
		// The calling activity is set before setup, so the screen already sees its caller, or the
		// lack of one, while it is created.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		if (caller != null) {
			shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
		}
		screen.setup();
		Intent page = started(screen.get());
		if (type == MyCardWebBridgeActivity.class) {
			// The bridge opens a MyCard page, which is closed here; the other pay screens hand
			// their page to a VIEW intent, as checked below.
			build(page, MyCardWebActivity.class).get().finish(); // the user closes the MyCard page
		} else {
			assertEquals(Intent.ACTION_VIEW, page.getAction());
		}
		if (paid) {
			// Marks the order paid before the screen resumes, so the check made on return finds it
			// paid.
			server.markOrderPaid(server.lastTradeNo());
		}
		// Pause then resume plays the user coming back from the payment page.
		screen.pause().resume();
		waitFor(screen.get()::isFinishing);
		return shadowOf(screen.get()).getResultIntent();
	}

	/**
	 * Confirms the result dialog with its positive button, then idles so the resulting toast is
	 * shown.
	 */
	private void closeResultDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PayResultDialog);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static <T extends Activity> ActivityController<T> build(Intent intent, Class<T> type) {
		// Fails early if the intent targets another activity than the one the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static Intent started(Activity from) {
		Intent[] got = new Intent[1];
		// The one-element array lets the lambda keep the intent it took off the queue, since
		// getNextStartedActivity removes it.
		waitFor(() -> (got[0] = shadowOf(from).getNextStartedActivity()) != null);
		return got[0];
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each round advances the main looper's clock by 100 ms and sleeps 20 ms for worker threads;
	 * the test fails with "timed out" on round 500 (about 50 seconds of looper time).
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			// the clock moves too: the pay screens' workers send delayed messages
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}
}
