/*
 * Shows a short toast from any thread: off the main looper it hands a runnable to
 * ResultReporter.post, and that runnable calls show(text) again, where the looper check is
 * repeated.
 */
package com.zenlanor.sdk.util;

import android.os.Looper;
import android.widget.Toast;

import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;

/**
 * 显示Toast; 不在主线程时转到主线程
 */
public class ToastUtil {

	public static void show(final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(SdkContext.getContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			ResultReporter.post(new Runnable() {
				@Override
				public void run() {
					show(text);
				}
			});
		}
	}

	public static void show(int resId) {
		show(SdkContext.getContext().getString(resId));
	}

	public static void show(CharSequence line1, CharSequence line2) {
		// Joins the two lines with a newline into one toast; by Java string concatenation a null
		// line shows as the text "null".
		show(line1 + "\n" + line2);
	}
}
