package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.User;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Shared by every area's tests: the server stand-in on a free port, and the seeded account. */
public class SdkTestSupport {
	public static final String USER_NAME = "player1";
	public static final String PASSWORD = "pass123";

	/** Starts the stand-in and points the app's zenlanor.server_url setting at it. */
	public static StubServer startServer() {
		// Port 0 lets the system choose a free port. getUrl() reports the port actually bound.
		StubServer server = StubServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// The URL is written into both ApplicationInfo objects so whichever one is read finds it.
		for (ApplicationInfo ai : new ApplicationInfo[] { info, app.getApplicationInfo() }) {
			// metaData is null when the manifest declares none.
			if (ai.metaData == null) {
				ai.metaData = new Bundle();
			}
			ai.metaData.putString("zenlanor.server_url", server.getUrl());
		}
		return server;
	}

	/** Puts the seeded account (as the stand-in holds it) into UserSession. */
	public static User login(StubServer server) {
		// No login request is sent. The user is built locally, with no token.
		User user = new User("10001", USER_NAME, "Player One", PASSWORD, null);
		// Coins are read from the stub so the session matches the server.
		user.setCoinNum(server.getCoins(USER_NAME));
		UserSession.setUser(user);
		return user;
	}
}
