/*
 * A demo screen for the SDK: on creation it builds login, pay and logout listeners and registers
 * them with the shared VqsManager instance. Three click handlers start login, a fixed test payment
 * and logout through that manager. Each lifecycle callback is forwarded to the manager. On every
 * resume it checks two runtime permissions, opens PermissionsActivity when any are missing, and
 * closes itself when that activity reports result code 1.
 */
package com.dalreno.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalreno.sdk.activity.PermissionsActivity;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;
import com.dalreno.sdk.utils.PermissionsChecker;

public class MainActivity extends Activity {

    private VqsManager vqsManager;
    private LoginListener loginListener;
    private PayListener payListener;
    private LogOutListener logOutListener;
    /**
     * Both entries must be granted; checked again on every resume, so revoking one later reopens
     * the permission screen.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    private static final int REQUEST_CODE = 0; // 请求码
    private PermissionsChecker mPermissionsChecker; // 权限检测器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPermissionsChecker = new PermissionsChecker(this);
        // Must run before init below, because the listeners are passed by value; swapping the
        // order would hand null listeners to the manager.
        initCallback();
        // The login callback reads this field when it fires, which happens after the assignment,
        // so the later use inside initCallback is valid.
        vqsManager = VqsManager.getInstance();
        vqsManager.init(this, loginListener, payListener);
        vqsManager.setLogOutListerner(logOutListener);
    }


    /**
     * 游戏信息传递
     */
    private void setGameInfo() {
        vqsManager.setGameInfo("playerid", "nickname", "profession", "lvl", "gang", "diamonds", "viplvl", "gamename", "servicename");
    }

    /**
     * 获取游戏信息
     */
    private void getGameInfo() {
        vqsManager.getGameInfo(new PlayerCallBackInterface() {

            @Override
            public void onSuccess(String playerid, String nickname,
                                  String profession, String lvl, String gang, String diamonds,
                                  String viplvl, String gamename, String servicename) {

            }

            @Override
            public void onFailure(String errorID) {

            }
        });
    }

    private void initCallback() {
        loginListener = new LoginListener() {

            @Override
            public void LoginSuccess(String result, String userID, String username,
                                     String logintime, String sign) {
                // Reports game info right after login with null as the ninth argument, while
                // setGameInfo passes all nine strings.
                vqsManager.setGameInfo("playerid", "nickname", "profession", "lvl", "gang", "diamonds", "viplvl", "gamename", null);
            }

            @Override
            public void LoginFailure(String errorID) {

            }
        };

        payListener = new PayListener() {

            @Override
            public void PaySuccess(String result) {
                Toast.makeText(MainActivity.this, "PaySuccess", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void PayFailure(String errorID) {

            }

            @Override
            public void PayCancel(String errorID) {
                Toast.makeText(MainActivity.this, "PayCancel", Toast.LENGTH_SHORT).show();
            }
        };

        logOutListener = new LogOutListener() {

            @Override
            public void LogOut(String result) {

            }
        };
    }

    /**
     * Public with a single View parameter, the signature a layout click attribute needs; the same
     * holds for pay and cancel.
     */
    public void login(View v) {
        vqsManager.login();
    }

    public void pay(View v) {
        // The third argument is the current time in milliseconds as text, so each tap sends a
        // different value, e.g. "1700000000000".
        vqsManager.Pay("1", "产品名称", System.currentTimeMillis() + "", "customparameter");
    }

    public void cancel(View v) {
        vqsManager.LogOut();
    }

    @Override
    protected void onResume() {
        vqsManager.onResume();
        // Also runs when returning from PermissionsActivity, so a user who still lacks a
        // permission is sent there again.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        }
        super.onResume();
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result code 1: permissions were denied
        if (requestCode == REQUEST_CODE && resultCode == 1) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The manager is notified before the framework call here and in onStop and onDestroy,
        // matching the order used in onResume.
        vqsManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        vqsManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        vqsManager.onDestroy();
        super.onDestroy();
    }
}
