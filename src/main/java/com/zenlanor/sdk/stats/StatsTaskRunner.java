/*
 * Runs each stats package's send on a shared cached thread pool so network work stays off the
 * caller's thread; null tasks are ignored.
 */
package com.zenlanor.sdk.stats;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsTaskRunner {
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static void submit(final StatsPackage staticsTask) {
		if (staticsTask != null) {
			executor.execute(new Runnable() {
				public void run() {
					staticsTask.send();
				}
			});
		}
	}
}
