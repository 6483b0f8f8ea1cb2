/*
 * Runs tasks on the main thread through one shared Handler; report wraps an event code and its
 * data in such a task for the game's handler.
 */
package com.zenlanor.sdk.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenlanor.sdk.api.ISDKEventHandler;

/**
 * 在主线程上执行任务, 并把SDK事件交给游戏的ISDKEventHandler
 */
public class ResultReporter {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void post(Runnable runnable) {
		handler.post(runnable);
	}

	public static void report(final int code, final Bundle data) {
		post(new Runnable() {
			@Override
			public void run() {
				// Read when the task runs, so events posted after release are dropped.
				ISDKEventHandler eventHandler = SdkContext.getEventHandler();
				if (eventHandler != null) {
					eventHandler.onEvent(code, data);
				}
			}
		});
	}
}
