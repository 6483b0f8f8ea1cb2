/*
 * Installs an APK file as a separate package: loadPlugin copies it into a full-install
 * PackageInstaller session and commits it with a PendingIntent that broadcasts the session's
 * status back to this app. A receiver, registered on the first loadPlugin, logs each status and,
 * when the installer asks for the user's consent, starts the confirmation screen the installer
 * supplies. An IOException at any step is logged and, once a session exists, abandons it.
 */
package com.zenlanor.sdk.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.zenlanor.framework.base.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded pay plug-in (an APK of its own) through the system's package installer.
 */
public class PluginManager {

	private static final String ACTION_INSTALL_STATUS = "com.zenlanor.sdk.action_plugin_install_status";
	/**
	 * Created lazily under the class lock by getInstance, so one instance serves the process.
	 */
	private static PluginManager instance;

	/**
	 * Guarded by the synchronized registerStatusReceiver, so a second loadPlugin does not register
	 * a second receiver.
	 */
	private boolean receiverRegistered;

	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}

	/**
	 * Writes the APK into an installer session and commits it; the installer then asks the user to
	 * confirm, through the status broadcast below.
	 */
	public void loadPlugin(String apkPath) {
		Context context = SdkContext.getContext();
		registerStatusReceiver(context);
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		PackageInstaller.Session session = null;
		try {
			int sessionId = installer.createSession(new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			session = installer.openSession(sessionId);
			InputStream in = new FileInputStream(apkPath);
			// Length -1 tells the session the size is not known in advance.
			OutputStream out = session.openWrite("plugin.apk", 0, -1);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				// Flushes the written bytes to storage before commit reads them.
				session.fsync(out);
			} finally {
				out.close();
				in.close();
			}
			Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
			// The session id as request code gives each session its own PendingIntent; the mutable
			// flag lets the installer add its status extras.
			PendingIntent pi = PendingIntent.getBroadcast(context, sessionId, status,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			session.commit(pi.getIntentSender());
			session.close();
		} catch (IOException e) {
			LogUtil.d("cysdk", "plugin install failed: " + e);
			if (session != null) {
				session.abandon();
			}
		}
	}

	private synchronized void registerStatusReceiver(Context context) {
		if (receiverRegistered) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				LogUtil.d("cysdk", "plugin install status=" + status);
				// The installer needs the user's consent: show its confirmation screen.
				if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
					if (confirm != null) {
						confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(confirm);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		receiverRegistered = true;
	}
}
