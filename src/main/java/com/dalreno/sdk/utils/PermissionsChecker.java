/*
 * Tells whether the app's process lacks any of the given permissions, checking them in order and
 * stopping at the first denied one.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检测
 */
public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        // Keeps only the application context, so holding the checker does not keep an activity
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * @return 缺少其中任一权限时为true
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            // Checks against this process's own pid and uid. With no permissions passed, the loop
            // never runs and the answer is false.
            if (mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
}
