/*
 * Logs a throwable at error level under one tag, with its stack trace; a null message is logged as
 * "null".
 */
package com.dalreno.sdk.utils;

import android.util.Log;

public class OtherUtils {
    private static final String TAG = "dalreno";

    /**
     * 输出异常信息
     */
    public static void showErrorMessage(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
