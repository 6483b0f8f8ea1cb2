/*
 * Asks the system for a list of permissions in a window of its own, then finishes with
 * PERMISSIONS_GRANTED or PERMISSIONS_DENIED as its result code. Callers start it through
 * startActivityForResult and read that code in their own onActivityResult.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 权限获取页面: 全部授权时结果为PERMISSIONS_GRANTED, 有拒绝时为PERMISSIONS_DENIED
 */
public class PermissionsActivity extends Activity {

    public static final int PERMISSIONS_GRANTED = 0; // 权限授权
    public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

    private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    private static final String EXTRA_PERMISSIONS = "com.dalreno.sdk.permission.extra_permission"; // 权限参数

    /**
     * The caller's requestCode comes back with the result, and the permissions travel as a
     * string-array extra.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity, with savedInstanceState set, does not ask again, so one launch
        // shows one request.
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            requestPermissions(permissions == null ? new String[0] : permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // 请求被打断时grantResults为空, 按拒绝处理
        int result = grantResults.length < permissions.length ? PERMISSIONS_DENIED : PERMISSIONS_GRANTED;
        // A single denial is enough to make the whole result denied.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = PERMISSIONS_DENIED;
            }
        }
        setResult(result);
        finish();
    }
}
