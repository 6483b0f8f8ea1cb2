/*
 * Starts MainActivity against the stub server and checks its three buttons, the SDK config
 * pointing at the stub's URL, and the permission round trip through PermissionsActivity. answer
 * plays the system's reply to that request and returns the result code PermissionsActivity sets,
 * which the test expects to be 1 after a denial and 0 after a grant. The controller started second
 * must stay open and start nothing more when resumed.
 */
package com.dalreno.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalreno.sdk.activity.PermissionsActivity;
import com.zenlanor.sdk.api.online.CYouSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stubs.server.StubServer;
import testsupport.SdkTestSupport;

/** Issue 2's start job: MainActivity, the SDK it initialises and the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void startShowsButtonsInitsSdkAndAsksPermissions() {
		StubServer server = SdkTestSupport.startServer();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			for (int id : new int[] { R.id.login, R.id.pay, R.id.cancel }) {
				assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
			}
			assertFalse(CYouSDK.isLogin());
			assertEquals(server.getUrl(), CYouSDK.getSDKConfig().getServerUrl());
			// denied: MainActivity finishes
			Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(1, answer(ask, PackageManager.PERMISSION_DENIED));
			// Feeds the denial's result code back to MainActivity, which must then finish.
			shadowOf(main).receiveResult(ask, 1, null);
			assertTrue(main.isFinishing());
			// granted: it stays open and does not ask again
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
			// Granting at application level as well means that the later resume finds the
			// permissions held.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
			assertEquals(0, answer(ask, PackageManager.PERMISSION_GRANTED));
			shadowOf(c.get()).receiveResult(ask, 0, null);
			// Clears earlier starts so that the final check sees only what the resume starts.
			shadowOf(c.get()).clearNextStartedActivities();
			c.pause().resume();
			assertFalse(c.get().isFinishing());
			assertNull(shadowOf(c.get()).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}

	private static int answer(Intent ask, int grant) {
		assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
		PermissionsActivity p = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
		PermissionsRequest r = shadowOf(p).getLastRequestedPermission();
		assertArrayEquals(MainActivity.PERMISSIONS, r.requestedPermissions);
		// Answers with the same grant value for each of the two requested entries, then expects
		// the screen to finish.
		p.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { grant, grant });
		assertTrue(p.isFinishing());
		return shadowOf(p).getResultCode();
	}
}
