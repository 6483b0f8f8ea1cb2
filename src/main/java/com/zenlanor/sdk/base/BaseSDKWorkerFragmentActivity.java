/*
 * Gives each activity a HandlerThread named after its class and a Handler on the main looper, both
 * created in onCreate. Subclasses send what codes with the send methods and receive them in
 * handleBackgroundMessage on the worker thread or in handleUiMessage on the main thread; both are
 * empty by default. For a round trip, the background side does the slow work and fills a message
 * from obtainUiMessage. The send, obtain and remove methods need onCreate to have run first,
 * because the handlers are null before it.
 */
package com.zenlanor.sdk.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Activity with a background worker thread and a UI handler; subclasses send messages to either
 * side and handle them in handleBackgroundMessage / handleUiMessage.
 */
public class BaseSDKWorkerFragmentActivity extends Activity {

	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleUiMessage(msg);
			}
		};
		backgroundThread = new HandlerThread(getClass().getSimpleName());
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleBackgroundMessage(msg);
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued messages are removed from both handlers. A message already being handled on the
		// worker thread is not stopped, though, and can still send to the UI handler.
		uiHandler.removeCallbacksAndMessages(null);
		backgroundHandler.removeCallbacksAndMessages(null);
		// quit ends the worker's looper. The thread cannot be started again, so backgroundHandler
		// delivers nothing after onDestroy.
		backgroundThread.quit();
	}

	public void handleUiMessage(Message msg) {
	}

	public void handleBackgroundMessage(Message msg) {
	}

	public Message obtainUiMessage() {
		// The message's target is uiHandler, so sendToTarget delivers it to handleUiMessage on the
		// main thread.
		return uiHandler.obtainMessage();
	}

	public Message obtainBackgroundMessage() {
		// The message's target is backgroundHandler, so sendToTarget delivers it to
		// handleBackgroundMessage on the worker thread.
		return backgroundHandler.obtainMessage();
	}

	public void sendEmptyUiMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}

	public void sendEmptyUiMessageDelayed(int what, long delayMillis) {
		uiHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void sendEmptyBackgroundMessage(int what) {
		backgroundHandler.sendEmptyMessage(what);
	}

	public void sendEmptyBackgroundMessageDelayed(int what, long delayMillis) {
		backgroundHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void removeBackgroundMessages(int what) {
		backgroundHandler.removeMessages(what);
	}
}
