/*
 * Drives MainActivity's login, auto login, logout and game info flows, HttpManger's callbacks and
 * the CYouSDK calls before and after init under Robolectric, against a stub server started for
 * each test. setUp puts a Rec in place of VqsManager's private loginListener. Rec records every
 * callback into got and passes login success on to the listener it replaced, so MainActivity's own
 * success handling still runs. start taps the login button and builds whatever activity that tap
 * launched. waitFor alternates running the main looper with short sleeps, because server replies
 * arrive from other threads. tearDown stops the server and resets the session and the identity
 * switch, static state that would otherwise leak into the next test.
 */
package com.dalreno.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;
import com.sun.net.httpserver.HttpServer;
import com.zenlanor.account.UserCache;
import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.activity.AutoLoginActivity;
import com.zenlanor.sdk.activity.LoginActivity;
import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.api.online.CYouSDK;
import com.zenlanor.sdk.core.CrashReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.util.ResourceIds;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import testsupport.SdkTestSupport;

/** Issue 4: login, auto login, logout, game info and the SDK's calls, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Stub HTTP server for one test: started in setUp, stopped in tearDown; tests set its switches
	 * and read the requests it received.
	 */
	private StubServer server;
	private MainActivity main;
	/**
	 * Installed into VqsManager as its login listener in setUp; tests read the last callback from
	 * rec.got.
	 */
	private final Rec rec = new Rec();
	/**
	 * Controller of the activity last opened by start, kept so a test can drive that screen's
	 * lifecycle, as loginErrorPaths does when it pauses the login screen.
	 */
	private ActivityController<?> screen;

	@Before
	public void setUp() throws Exception {
		server = SdkTestSupport.startServer();
		// Clears session state and the logging-in flag that an earlier test may have left behind,
		// so that MainActivity starts logged out with no login underway.
		UserSession.clear();
		SdkContext.isLoggingIn = false;
		// Permissions are granted before MainActivity is built; StartJobTest shows that
		// MainActivity finishes when they are denied.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The original listener is saved in rec.app before being replaced, because
		// Rec.LoginSuccess forwards to it.
		Field f = VqsManager.class.getDeclaredField("loginListener");
		f.setAccessible(true);
		rec.app = (LoginListener) f.get(VqsManager.getInstance());
		f.set(VqsManager.getInstance(), rec);
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.clear();
		SdkSwitches.identityCheckEnabled = 0;
	}

	@Test
	public void loginFromMainActivity() throws Exception {
		// With the stub's identityCheck switch at 1, a successful login is expected to leave
		// SdkSwitches.identityCheckEnabled at 1, as checked further down.
		server.setSwitch("identityCheck", 1);
		LoginActivity la = start(LoginActivity.class);
		submit(la, "player1", "pass123");
		// The login request completes off the main thread, so the test polls until the screen
		// finishes instead of asserting right after the click.
		waitFor(() -> la.isFinishing());
		assertEquals("ok", rec.got[0]);
		JSONObject json = new JSONObject(rec.got[1]);
		assertEquals("10001", json.getString("userid"));
		// The result JSON carries an empty password, while the cached user below still holds
		// "pass123".
		assertEquals("", json.getString("password"));
		assertEquals("10001", rec.got[2]);
		assertEquals("player1", rec.got[3]);
		// logintime is in seconds, so it is compared with currentTimeMillis divided by 1000,
		// allowing up to 60 seconds of difference.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(rec.got[4])) < 60);
		assertFalse(rec.got[5].isEmpty());
		assertEquals("10001", UserSession.getUserId());
		assertEquals("pass123", UserCache.getCachedUser().getPassword());
		assertFalse(SdkContext.isLoggingIn);
		assertEquals(1, SdkSwitches.identityCheckEnabled);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
		// MainActivity's LoginSuccess posts the game info
		waitFor(() -> !server.received("game/set").isEmpty());
		assertEquals("10001", server.received("game/set").get(0).get("userid"));
	}

	@Test
	public void loginErrorPaths() {
		LoginActivity la = start(LoginActivity.class);
		// Tapping login again while LoginActivity is open must toast and start no second screen.
		main.login(null); // a second tap while the screen is open
		assertToast(ResourceIds.string.loginInProgress);
		assertNull(shadowOf(main).getNextStartedActivity());
		// An empty password is refused on the screen itself: a toast appears and no user/login
		// request reaches the server.
		submit(la, "player1", "");
		assertToast(ResourceIds.string.loginFieldEmpty);
		assertTrue(server.received("user/login").isEmpty());
		submit(la, "player1", "wrong");
		// The server's refusal text is shown as a toast; the screen stays open and the SDK stays
		// logged out.
		waitFor(() -> "wrong user name or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(la.isFinishing());
		assertFalse(CYouSDK.isLogin());
		// Backing out and pausing the screen must report LoginFailure, which rec records as
		// "fail", and must clear the logging-in flag.
		la.onBackPressed();
		screen.pause();
		idle();
		assertEquals("fail", rec.got[0]);
		assertFalse(SdkContext.isLoggingIn);
		// the crash handler keeps the previous handler's behaviour
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		AtomicInteger calls = new AtomicInteger();
		// The counting handler is set before CrashReporter is constructed, so it is the previous
		// handler that the report must reach exactly once; the old handler is restored before the
		// assertion, so a failing test cannot leave the counter installed.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.incrementAndGet());
		new CrashReporter().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertEquals(1, calls.get());
		// no network
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login tap must toast networkUnavailable and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.login(null);
		assertToast(ResourceIds.string.networkUnavailable);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void autoLoginWithCachedUserOrLoginScreen() {
		// Cached credentials that the stub accepts, so the auto login screen finishes without
		// opening the login screen.
		UserCache.save(new User("10001", "player1", "", "pass123", null));
		AutoLoginActivity auto = start(AutoLoginActivity.class);
		waitFor(() -> auto.isFinishing());
		assertEquals("ok", rec.got[0]);
		assertEquals("player1", UserSession.getUserName());
		// refused credentials open the login screen
		UserCache.save(new User("10001", "player1", "", "changed", null));
		AutoLoginActivity refused = start(AutoLoginActivity.class);
		waitFor(() -> refused.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SdkContext.isLoggingIn);
	}

	@Test
	public void logoutClearsSessionAndCache() {
		// The logged-in user is saved to the cache so there is something for logout to clear.
		UserCache.save(SdkTestSupport.login(server));
		// Registers rec so that the LogOut callback lands in rec.got.
		VqsManager.getInstance().setLogOutListerner(rec);
		main.cancel(null);
		assertEquals("logout", rec.got[0]);
		assertFalse(CYouSDK.isLogin());
		assertNull(UserCache.getCachedUser());
		// After logout, the login button opens LoginActivity again; start asserts the screen's
		// type.
		start(LoginActivity.class);
	}

	@Test
	public void gameInfoRoundTrip() {
		SdkTestSupport.login(server);
		VqsManager vqs = VqsManager.getInstance();
		// No game info has been set yet for this user, so the stub is expected to answer with the
		// failure "no game info".
		vqs.getGameInfo(rec);
		waitFor(() -> rec.got != null);
		assertArrayEquals(new String[] { "gameFail", "no game info" }, rec.got);
		vqs.setGameInfo("p1", "nick", "mage", "9", "g", "100", "3", "game", "s1");
		waitFor(() -> !server.received("game/set").isEmpty());
		// got is reset so that the next waitFor waits for the second reply rather than seeing the
		// first.
		rec.got = null;
		vqs.getGameInfo(rec);
		waitFor(() -> rec.got != null);
		assertArrayEquals(new String[] { "game", "p1", "nick", "mage", "9", "g", "100", "3", "game", "s1" }, rec.got);
	}

	@Test
	public void httpMangerDeliversOnMainThreadAndFails() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port; each request is counted and answered with 503
		// and no body.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		bad.start();
		String badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
		try {
			HttpManger http = HttpManger.getInstance();
			String[] r = new String[4];
			// Four posts run at once: a valid game/get, two to the 503 server (key and value pair,
			// then entity) and one to loopback port 1, which the test expects to fail; every
			// callback must arrive on the main looper.
			http.post(server.getUrl() + "game/get", cb(r, 0), new StringEntity("userid=10001"));
			http.post(badUrl, cb(r, 1), "a", "1");
			http.post(badUrl, cb(r, 2), new StringEntity("a=1"));
			http.post("http://127.0.0.1:1/", cb(r, 3), "a", "1");
			waitFor(() -> r[0] != null && r[1] != null && r[2] != null && r[3] != null);
			assertTrue(r[0], r[0].startsWith("ok:main:") && r[0].contains("no game info"));
			assertEquals("fail:main:", r[1]);
			assertEquals("fail:main:", r[2]);
			assertEquals("fail:main:", r[3]);
			// The expected count of 3 is one hit for the pair post plus two for the entity post.
			assertEquals(3, hits.get()); // the entity post tries twice
		} finally {
			bad.stop(0);
		}
	}

	@Test
	public void sdkCallsBeforeAndAfterInit() {
		// After release the SDK counts as uninitialised, so each listed call, including release
		// itself, must throw the SDK's not-initialised message.
		CYouSDK.release(false);
		assertFalse(CYouSDK.isLogin());
		Runnable[] calls = { () -> CYouSDK.getCurrentUser(), () -> CYouSDK.getVersionName(),
				() -> CYouSDK.getSDKConfig(), () -> CYouSDK.release(false), () -> CYouSDK.invokeLogin(main) };
		for (Runnable call : calls) {
			RuntimeException e = assertThrows(RuntimeException.class, call::run);
			assertEquals("sdk还没有初始化.", e.getMessage());
		}
		// Building MainActivity again initialises the SDK, after which the version, the config and
		// initLE work.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("1.6.6", CYouSDK.getVersionName());
		assertEquals(10086L, CYouSDK.getSDKConfig().getAppId());
		assertTrue(CYouSDK.initLE("player1", "pass123", 10086));
		// get(1) expects exactly one user/login request before the refused one, namely the one
		// from the initLE call made with app 10086.
		assertFalse(CYouSDK.initLE("player1", "pass123", 1)); // unknown app
		assertEquals("1", server.received("user/login").get(1).get("appid"));
		assertEquals("10001", CYouSDK.getCurrentUser().getUserId());
		// The current user exposes an empty password, matching the login result JSON.
		assertEquals("", CYouSDK.getCurrentUser().getPassword());
	}

	/** Taps MainActivity's login button and opens the screen it starts. */
	private <T extends Activity> T start(Class<T> type) {
		main.login(null);
		// Runs any work posted by the tap before reading the intent it started.
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		// Kept so that a test can later pause or resume this screen.
		screen = c;
		return c.get();
	}

	/**
	 * Only fills the fields and clicks, without waiting; callers wait for the outcome themselves.
	 */
	private static void submit(LoginActivity la, String name, String password) {
		((EditText) la.findViewById(ResourceIds.id.loginAccount)).setText(name);
		((EditText) la.findViewById(ResourceIds.id.loginPassword)).setText(password);
		la.findViewById(ResourceIds.id.loginButton).performClick();
	}

	private static void assertToast(int resId) {
		// Idles first, since the toast may be posted to the main looper from another thread.
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Writes "ok:" or "fail:", then the thread marker, then the payload into slot i; for example,
	 * a success "x" delivered on the main looper gives "ok:main:x".
	 */
	private static HttpCallBackInterface cb(String[] r, int i) {
		return new HttpCallBackInterface() {
			public void onSuccess(String s) {
				r[i] = "ok:" + where() + s;
			}

			public void onFailure(String s) {
				r[i] = "fail:" + where() + s;
			}
		};
	}

	private static String where() {
		return Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 300 times, idling the main looper and sleeping 20 ms each round (about six
	 * seconds), then idles once more and asserts, so a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Keeps the last callback's name and arguments in got; got is volatile because callbacks may
	 * be written from other threads while waitFor polls on the test thread.
	 */
	static class Rec implements LoginListener, LogOutListener, PlayerCallBackInterface {
		LoginListener app;
		volatile String[] got;

		public void LoginSuccess(String result, String userID, String username, String logintime, String sign) {
			got = new String[] { "ok", result, userID, username, logintime, sign };
			// Forwarding keeps MainActivity's own success handling, which posts game/set as
			// loginFromMainActivity checks.
			app.LoginSuccess(result, userID, username, logintime, sign);
		}

		public void LoginFailure(String errorID) {
			got = new String[] { "fail", errorID };
		}

		public void LogOut(String result) {
			got = new String[] { "logout", result };
		}

		public void onSuccess(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
			got = new String[] { "game", a, b, c, d, e, f, g, h, i };
		}

		public void onFailure(String errorID) {
			got = new String[] { "gameFail", errorID };
		}
	}
}
