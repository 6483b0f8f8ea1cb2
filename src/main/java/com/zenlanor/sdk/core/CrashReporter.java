/*
 * Logs each uncaught exception with its thread name and stack trace, then passes it to the default
 * handler captured when this reporter was built, so the usual crash handling still follows.
 */
package com.zenlanor.sdk.core;

import android.util.Log;

import com.zenlanor.framework.base.LogUtil;

/**
 * 记录未捕获的异常, 然后交给之前的处理器
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public CrashReporter() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.d("cycrash", thread.getName() + ": " + Log.getStackTraceString(ex));
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			// With no earlier handler, prints the thread name and trace in the JVM's default
			// style.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace(System.err);
		}
	}
}
