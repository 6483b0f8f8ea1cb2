/*
 * Collects a prepaid phone-card payment: onCreate reads target, amount and card details from the
 * launching Intent and, when all are present, posts a delayed start message to the background
 * handler. That handler sends one PhoneCardPayRequest and hands the response to the UI handler as
 * a message. The UI handler shows or hides a non-cancelable progress dialog, then either opens a
 * PayResultDialog on success or ends through finishWithResult, which returns the outcome to the
 * caller as Intent extras. The destroyed flag, set in onDestroy, makes both handlers drop messages
 * that arrive after teardown.
 */
package com.zenlanor.pay.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.request.PhoneCardPayRequest;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;

import java.util.UUID;

/**
 * 描述：手机充值卡支付界面
 */
public class PhoneCardPayActivity extends BaseSDKWorkerFragmentActivity {
    /**
     * Cleared to false by finish on every way out of this activity, including the parameter-check
     * failure in onCreate.
     */
    public static boolean payInProgress = false;

    private String outOrderId;// 支付订单id
    private String cardNum;// 卡号
    private String cardPwd;// 密码
    private String cardType;// 卡类型
    private int payTarget;// 支付目标
    /**
     * Whole yuan as passed in; it is multiplied by 100 only for the request, while the pay_money
     * result extra returns it unchanged.
     */
    private int inputMoney;// 输入金额,单位元

    /**
     * Set in onDestroy and checked by both message handlers, so a response that lands after
     * teardown returns early instead of touching dialogs.
     */
    private boolean destroyed;

    private ProgressDialog progressDialog;

    private final int msgShowProgress = 32;
    private final int msgPayResult = 33;

    private final int msgStartPay = 16;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        payTarget = getIntent().getIntExtra("key_pay_target", -1);
        inputMoney = getIntent().getIntExtra("key_input_money", -1);
        cardType = getIntent().getStringExtra("key_card_type");
        cardNum = getIntent().getStringExtra("key_card_num");
        cardPwd = getIntent().getStringExtra("key_card_pwd");
        // 检查参数
        if (payTarget == -1 || inputMoney == -1 || "-1".equals(cardType)
                || TextUtils.isEmpty(cardNum) || TextUtils.isEmpty(cardPwd)) {
            // A missing int extra fails here because -1 is its default, and a missing card number
            // or password counts as empty; cardType is rejected only when it is exactly the string
            // "-1".
            finishWithResult(2, "params is wrong.",
                    -1);
        } else {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // setFinishOnTouchOutside exists from API 11, hence the version check; with it, the
            // transparent window does not close on an outside tap.
            if (SdkDispatcher.getSdkInt() >= 11) {
                setFinishOnTouchOutside(false);
            }
            // Built here but shown only when the background handler posts msgShowProgress; both
            // cancel flags are off, so the user cannot dismiss it mid-request.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(ResourceIds.string.pay_progress));
            progressDialog.setCanceledOnTouchOutside(false);// 不接受取消
            progressDialog.setCancelable(false);
            sendEmptyBackgroundMessageDelayed(msgStartPay,
                    200L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // 如果还没有隐藏，则隐藏
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        // 如果页面已经退出，则不处理
        if (isFinishing() || destroyed) {
            finish();
            return;
        }
        switch (msg.what) {
            case msgShowProgress:
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                break;
            case msgPayResult:// 支付结果回来了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null or unexpected obj ends with the localized pay_failed text; for a real
                // response, success shows PayResultDialog and leaves this activity open, while
                // failure returns the server's message.
                if (msg.obj != null
                        && msg.obj instanceof PhoneCardPayRequest.PhoneCardPayResponse) {
                    PhoneCardPayRequest.PhoneCardPayResponse resp = (PhoneCardPayRequest.PhoneCardPayResponse) msg.obj;
                    if (resp != null) {
                        if (resp.isSuccess()) {// 显示对话框
                            PayResultDialog dialog = new PayResultDialog(this, resp.getResultData(),
                                    payTarget);
                            dialog.show();
                        } else {
                            finishWithResult(2,
                                    resp.getMessage(), -1);
                        }
                    } else {
                        finishWithResult(2,
                                getString(ResourceIds.string.pay_failed), -1);
                    }
                } else {
                    finishWithResult(2,
                            getString(ResourceIds.string.pay_failed), -1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        // 如果页面已经退出，则不处理
        if (isFinishing() || destroyed) {
            finish();
            return;
        }
        switch (msg.what) {
            case msgStartPay:// 请求支付
                sendEmptyUiMessage(msgShowProgress);
                String username = UserSession.getUserName();
                long appid = SdkContext.getAppId();
                int target = payTarget;
                // Yuan to hundredths for the request: 50 becomes 5000.
                int money = inputMoney * 100;
                String userid = UserSession.getUserId();
                // 下面是扩展字段
                outOrderId = "";
                String serverid = "";
                String roleId = "";
                String ext1 = "";
                String ext2 = "";
                String servername = "";
                String roleName = "";
                String rolelevel = "";
                PayInfo pi = SdkContext.getPayInfo();
                if (pi != null) {
                    serverid = pi.getServerId();
                    roleId = pi.getRoleId();
                    ext1 = pi.getExt1();
                    ext2 = pi.getExt2();
                    servername = pi.getServerName();
                    roleName = pi.getRoleName();
                    rolelevel = pi.getRoleLevel();
                }
                // Target 1 reuses the caller's order id from PayInfo, which stays empty when there
                // is no PayInfo; any other target gets a fresh random UUID. The chosen id stays in
                // outOrderId for the result extras.
                if (target == 1) {
                    if (pi != null) {
                        outOrderId = pi.getOrderId();
                    }
                } else {
                    outOrderId = UUID.randomUUID().toString();
                }
                PhoneCardPayRequest payRequest = new PhoneCardPayRequest();
                PhoneCardPayRequest.PhoneCardPayResponse resp = payRequest.request(
                        username, appid,
                        target, money, outOrderId,
                        serverid, roleId, ext1,
                        ext2, cardType, cardNum,
                        cardPwd, userid,
                        servername, rolelevel,
                        roleName);

                // A null response is handled on the UI side as pay_failed.
                Message newMsg = this.obtainUiMessage();
                newMsg.what = msgPayResult;
                newMsg.obj = resp;
                newMsg.sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Only resultCode 1 stores outOrderId in OrderStore first, and an empty or null msg becomes
     * "unknown msg". The activity result is always RESULT_OK, with the real outcome in the
     * pay_result extra, and the activity then finishes.
     */
    public void finishWithResult(int resultCode, String msg, int coinNum) {
        if (resultCode == 1) {
            OrderStore.getInstance().saveOrderId(outOrderId);
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "unknown msg";
        }
        Intent i = new Intent();
        i.putExtra("pay_result", resultCode);
        i.putExtra("pay_msg", msg);
        i.putExtra("pay_outorderid", outOrderId);
        i.putExtra("pay_target", payTarget);
        i.putExtra("pay_money", inputMoney);
        i.putExtra("pay_coin_num", coinNum);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void finish() {
        payInProgress = false;
        LogUtil.d("cysdk","phonecardpay finish");
        super.finish();
    }
}
