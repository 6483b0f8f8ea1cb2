/*
 * Bridges a game to the CYouSDK: init stores the activity and listeners, starts HttpManger and the
 * SDK with settings read from the manifest meta-data, and routes the SDK's numbered events to the
 * login and pay listeners. setGameInfo keeps the latest role fields so that Pay can fill PayInfo
 * with them, and it posts them to the server only while UserSession reports a login. getGameInfo
 * reads them back as JSON. LogOut clears the session and the cached user locally, then tells the
 * logout listener. init must run before login or Pay, since both pass the stored activity, and
 * onDestroy drops that activity again.
 */
package com.dalreno.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;
import com.dalreno.sdk.utils.OtherUtils;
import com.zenlanor.account.UserCache;
import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.AbsSDKConfig;
import com.zenlanor.sdk.api.ISDKEventHandler;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.api.online.CYouSDK;
import com.zenlanor.sdk.core.SdkContext;

import org.json.JSONObject;

/**
 * 游戏与SDK之间的桥: 初始化、登录、支付、注销和游戏信息
 */
public class VqsManager {
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static VqsManager instance = null;

    /**
     * Host activity from init. login and Pay pass it on, and onResume sets it as SdkContext's
     * activity. It is null after onDestroy.
     */
    private Activity activity;
    /**
     * The three listeners may be null. dispatchEvent and LogOut then skip the call instead of
     * failing.
     */
    private LoginListener loginListener;
    private PayListener payListener;
    private LogOutListener logOutListener;
    // 最近一次setGameInfo的角色信息, 支付时带上
    private String playerid;
    private String nickname;
    private String lvl;
    /**
     * Fills both the server id and the server name in Pay.
     */
    private String servicename;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static VqsManager getInstance() {
        if (instance == null) {
            synchronized (VqsManager.class) {
                if (instance == null) {
                    instance = new VqsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化HttpManger和SDK, SDK的配置取自manifest的meta-data
     */
    public void init(Activity activity, LoginListener loginListener, PayListener payListener) {
        this.activity = activity;
        this.loginListener = loginListener;
        this.payListener = payListener;
        HttpManger.getInstance().init();
        // The SDK gets the application context, not the activity. A null event Bundle is replaced
        // by an empty one, so the getString calls in dispatchEvent never act on null.
        CYouSDK.init(activity.getApplicationContext(), new ManifestConfig(activity), new ISDKEventHandler() {
            @Override
            public void onEvent(int code, Bundle data) {
                dispatchEvent(code, data == null ? new Bundle() : data);
            }
        });
        SdkContext.setActivity(activity);
    }

    /**
     * Maps SDK event codes to listener calls: 1 is login success with the user, userid, username,
     * logintime and token extras, and 2 is login failure. 3 is pay success with the out order id,
     * 4 is pay failure and 5 is pay cancel. Any other code is ignored. Missing error messages
     * become "", and other missing extras arrive as null.
     */
    private void dispatchEvent(int code, Bundle data) {
        switch (code) {
            case 1:
                if (loginListener != null) {
                    loginListener.LoginSuccess(data.getString("user"), data.getString("userid"),
                            data.getString("username"), data.getString("logintime"), data.getString("token"));
                }
                break;
            case 2:
                if (loginListener != null) {
                    loginListener.LoginFailure(data.getString("extra_error_message", ""));
                }
                break;
            case 3:
                if (payListener != null) {
                    payListener.PaySuccess(data.getString("extra_out_order_id"));
                }
                break;
            case 4:
                if (payListener != null) {
                    payListener.PayFailure(data.getString("extra_error_message", ""));
                }
                break;
            case 5:
                if (payListener != null) {
                    payListener.PayCancel(data.getString("extra_error_message", ""));
                }
                break;
        }
    }

    /**
     * Only LogOut reads this listener, so it may be set before or after init.
     */
    public void setLogOutListerner(LogOutListener logOutListener) {
        this.logOutListener = logOutListener;
    }

    public void login() {
        // Before init, or after onDestroy, this passes a null activity.
        CYouSDK.invokeLogin(activity);
    }

    /**
     * @param money       金额(元)
     * @param productName 商品名, 放在ext2
     * @param orderId     游戏订单号
     * @param customParam 自定义参数, 放在ext1
     */
    public void Pay(String money, String productName, String orderId, String customParam) {
        PayInfo payInfo = new PayInfo();
        // money must be a whole-number string: "6" gives 6, while "6.5" or "" throws
        // NumberFormatException before any payment starts.
        payInfo.setMoney(Integer.parseInt(money));
        payInfo.setOrderId(orderId);
        payInfo.setExt1(customParam);
        payInfo.setExt2(productName);
        // Role fields come from the last setGameInfo call; before any such call they are null.
        payInfo.setServerId(servicename);
        payInfo.setServerName(servicename);
        payInfo.setRoleId(playerid);
        payInfo.setRoleName(nickname);
        payInfo.setRoleLevel(lvl);
        CYouSDK.invokePayActivity(activity, payInfo);
    }

    /**
     * Logs out only locally: the in-memory session and the saved user are cleared, and the SDK
     * itself is not called.
     */
    public void LogOut() {
        UserSession.clear();
        UserCache.clear();
        if (logOutListener != null) {
            logOutListener.LogOut("success");
        }
    }

    /**
     * 把当前用户的游戏信息提交到服务器
     */
    public void setGameInfo(String playerid, String nickname, String profession, String lvl, String gang,
                            String diamonds, String viplvl, String gamename, String servicename) {
        // Stored before the login check, so Pay can use the role fields even when nothing is
        // posted.
        this.playerid = playerid;
        this.nickname = nickname;
        this.lvl = lvl;
        this.servicename = servicename;
        // Without a logged-in user nothing is sent, because the post needs UserSession's user id.
        if (!UserSession.isLogin()) {
            return;
        }
        // Parameters go as alternating names and values. With a null callback, the server's answer
        // is not read.
        HttpManger.getInstance().post(gameUrl("game/set"), null, "userid", UserSession.getUserId(),
                "playerid", playerid, "nickname", nickname, "profession", profession, "lvl", lvl,
                "gang", gang, "diamonds", diamonds, "viplvl", viplvl, "gamename", gamename,
                "servicename", servicename);
    }

    /**
     * 从服务器读取当前用户的游戏信息
     */
    public void getGameInfo(final PlayerCallBackInterface callBack) {
        // Posts the current user id, which is null when nobody is logged in, and turns the JSON
        // answer into PlayerCallBackInterface calls.
        HttpManger.getInstance().post(gameUrl("game/get"), new HttpCallBackInterface() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing or non-zero code counts as failure: {"code":1,"msg":"x"} gives
                    // onFailure("x"). Only code 0 goes on to read data.
                    if (json.optInt("code", -1) != 0) {
                        callBack.onFailure(json.optString("msg"));
                        return;
                    }
                    // getJSONObject throws when data is missing. The catch below then reports the
                    // raw response text as the failure.
                    JSONObject data = json.getJSONObject("data");
                    callBack.onSuccess(data.optString("playerid"), data.optString("nickname"),
                            data.optString("profession"), data.optString("lvl"), data.optString("gang"),
                            data.optString("diamonds"), data.optString("viplvl"), data.optString("gamename"),
                            data.optString("servicename"));
                } catch (Exception e) {
                    OtherUtils.showErrorMessage(e);
                    callBack.onFailure(result);
                }
            }

            @Override
            public void onFailure(String result) {
                callBack.onFailure(result);
            }
        }, "userid", UserSession.getUserId());
    }

    /**
     * Joins the manifest server url and the path with no separator added, so the meta-data value
     * needs a trailing slash for "game/set" to become its own path segment. An empty value leaves
     * only the bare path.
     */
    private String gameUrl(String path) {
        return SdkContext.getSdkConfig().getServerUrl() + path;
    }

    public void onResume() {
        // Makes this manager's activity SdkContext's current one again after another activity may
        // have replaced it.
        SdkContext.setActivity(activity);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Clears SdkContext's activity only if it is still this manager's activity, so one set
        // meanwhile by someone else stays.
        if (SdkContext.getActivity() == activity) {
            SdkContext.setActivity(null);
        }
        activity = null;
    }

    /**
     * manifest里meta-data的SDK配置
     */
    private static class ManifestConfig extends AbsSDKConfig {
        /**
         * The application's meta-data, or an empty Bundle when the package lookup failed or has
         * none, so get never meets null.
         */
        private final Bundle metaData;

        ManifestConfig(Context context) {
            Bundle data = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                data = info.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                OtherUtils.showErrorMessage(e);
            }
            metaData = data == null ? new Bundle() : data;
        }

        private String get(String name) {
            // Any stored type becomes text: an integer 3 gives "3", and a missing key gives "".
            Object value = metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        }

        @Override
        public long getAppId() {
            // A missing app id gives 0; a non-numeric value throws NumberFormatException.
            return TextUtils.isEmpty(get("zenlanor.app_id")) ? 0 : Long.parseLong(get("zenlanor.app_id"));
        }

        @Override
        public String getAppKey() {
            return get("zenlanor.app_key");
        }

        @Override
        public String getChannelId() {
            return get("zenlanor.channel_id");
        }

        @Override
        public int getOrientation() {
            // Defaults to 1 when the key is absent; a non-numeric value throws
            // NumberFormatException.
            return TextUtils.isEmpty(get("zenlanor.orientation")) ? 1 : Integer.parseInt(get("zenlanor.orientation"));
        }

        @Override
        public String getServerUrl() {
            // An absent key gives "", so gameUrl then returns the bare path.
            return get("zenlanor.server_url");
        }
    }
}
