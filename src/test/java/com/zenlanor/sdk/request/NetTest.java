/*
 * Robolectric tests of the SDK's signed requests against the server started in setUp: a stats
 * error log, role info, login with coins, a wrong app key, an unreachable server and a missing
 * network. Each test sets up the SDK with app id 10086, channel 1000 and an app key, and a test
 * can set it up again with a different key. Requests sent in the background are waited for with
 * await, which polls what the server recorded. errorLog builds an error log that collects failure
 * messages into failures instead of handling them.
 */
package com.zenlanor.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.AbsSDKConfig;
import com.zenlanor.sdk.api.RoleInfo;
import com.zenlanor.sdk.api.online.CYouSDK;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;
import testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	private StubServer server;
	/**
	 * Failure messages in arrival order; a thread-safe list, so additions from other threads are
	 * seen by the assertions, and its toString gives text such as "[server error]".
	 */
	private final List<String> failures = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		server = SdkTestSupport.startServer();
		// The server checks every sign with its own app key, so only a matching key is accepted;
		// wrongSignIsRefused sets the SDK up again with another key.
		initSdk(server.getUrl(), "demo_app_key_0123456789");
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.clear();
	}

	private static void initSdk(final String url, final String appKey) {
		CYouSDK.init(RuntimeEnvironment.getApplication(), new AbsSDKConfig() {
			// Must equal the server's app id, or a correctly signed request is still answered with
			// "unknown app".
			public long getAppId() {
				return 10086;
			}

			public String getAppKey() {
				return appKey;
			}

			public String getChannelId() {
				return "1000";
			}

			public int getOrientation() {
				return 1;
			}

			public String getServerUrl() {
				return url;
			}
		}, null);
	}

	private List<Map<String, String>> await(String endpoint) throws Exception {
		// Up to 250 rounds of 20 ms, about 5 s; if nothing arrives the empty list is returned, and
		// a caller's get(0) then throws.
		for (int i = 0; i < 250 && server.received(endpoint).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return server.received(endpoint);
	}

	private ErrorLogPackage8 errorLog() {
		return new ErrorLogPackage8() {
			@Override
			public void handleFailure(String errormsg) {
				failures.add(errormsg);
			}
		};
	}

	@Test
	public void errorLogArrivesSignedWithDeviceFieldsAndParams() throws Exception {
		// Submitted to a task runner rather than sent directly, so the test waits for the server
		// to record it.
		StatsTaskRunner.submit(new ErrorLogPackage8());

		Map<String, String> got = await("stats").get(0);
		// jsonparam holds a JSON array with one object; stripping the leading "[" and trailing "]"
		// turns "[{...}]" into "{...}" so it parses as a JSONObject.
		JSONObject param = new JSONObject(got.get("jsonparam").replaceAll("^\\[|\\]$", ""));
		assertEquals(601, param.getInt("cmd"));
		assertEquals(8, param.getInt("id"));
		assertEquals("10086", got.get("appid"));
		assertEquals("1000", got.get("channelid"));
		assertEquals("1.6.6", got.get("sdkversionname"));
		assertEquals("2", got.get("nettype"));
	}

	@Test
	public void roleInfoArrivesSignedWithRoleAndUser() throws Exception {
		// Role info needs a signed-in user; the seeded one has user id 10001.
		SdkTestSupport.login(server);
		RoleInfo role = new RoleInfo();
		role.setServerId("s1");
		role.setServerName("Server One");
		role.setRoleId("r9");
		role.setRoleName("Hero");
		role.setRoleLevel("12");

		CYouSDK.submitRoleInfo(role);

		Map<String, String> got = await("role/submit").get(0);
		assertEquals("10001", got.get("userid"));
		assertEquals("s1", got.get("serverid"));
		assertEquals("Server One", got.get("servername"));
		assertEquals("r9", got.get("roleid"));
		assertEquals("Hero", got.get("rolename"));
		assertEquals("12", got.get("rolelevel"));
	}

	@Test
	public void loginGivesUserAndCoinsOnlyWithTheRightPassword() {
		// Coins are credited on the server before login, so the login answer has to report 25.
		server.creditCoins("player1", 25);

		LoginRequest.LoginResponse ok = new LoginRequest().login("player1", "pass123");
		assertTrue(ok.isSuccess());
		assertEquals("10001", ok.getUser().getUserId());
		assertEquals("player1", ok.getUser().getUserName());
		assertFalse(ok.getUser().getToken().isEmpty());
		assertEquals(25, ok.getCoinNum());

		LoginRequest.LoginResponse wrong = new LoginRequest().login("player1", "nope");
		assertFalse(wrong.isSuccess());
		assertEquals("wrong user name or password", wrong.getMessage());
		assertNull(wrong.getUser());
		// A refused login reports -1 coins and no user.
		assertEquals(-1, wrong.getCoinNum());
	}

	@Test
	public void wrongSignIsRefused() throws Exception {
		initSdk(server.getUrl(), "not_the_app_key");

		LoginRequest.LoginResponse resp = new LoginRequest().login("player1", "pass123");
		errorLog().send();

		assertFalse(resp.isSuccess());
		assertEquals("sign error", resp.getMessage());
		// The server records a request only after its sign checks out, so requests signed with the
		// wrong key leave no entry.
		assertTrue(server.received("user/login").isEmpty());
		assertTrue(server.received("stats").isEmpty());
	}

	@Test
	public void unreachableServerFailsWithoutThrowing() {
		// Stopping the server first makes every request fail to connect, and the test expects no
		// exception to escape.
		server.stop();

		LoginRequest.LoginResponse resp = new LoginRequest().login("player1", "pass123");
		errorLog().send();

		assertFalse(resp.isSuccess());
		assertNull(resp.getUser());
		assertEquals("[server error]", failures.toString());
	}

	@Test
	public void noNetworkSendsNoStats() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network the error log reports "network error" and sends nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		errorLog().send();

		assertEquals("[network error]", failures.toString());
		assertTrue(server.received("stats").isEmpty());
	}
}
