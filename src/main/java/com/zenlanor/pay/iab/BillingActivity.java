/*
 * Runs an in-app store purchase for the SKU named by PayInfo's ext2 field. The background handler
 * first creates a server order: its trade number becomes payOrderId, and its pay data supplies the
 * billing public key. The UI handler then sets up BillingHelper, queries inventory, consumes any
 * owned copy and launches the purchase flow with payOrderId as developer payload. A completed
 * purchase is reported to the server as an encoded certificate, retried every 2 seconds up to
 * three tries and then saved. Every outcome ends in finishWithResult, which reports through
 * ResultReporter and finishes.
 */
package com.zenlanor.pay.iab;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.pay.iab.util.BillingHelper;
import com.zenlanor.pay.iab.util.IabResult;
import com.zenlanor.pay.iab.util.Inventory;
import com.zenlanor.pay.iab.util.Purchase;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.CertificateReportRequest;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.util.CertificateFailureReporter;
import com.zenlanor.sdk.util.PayDataCodec;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ToastUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends BaseSDKWorkerFragmentActivity {

    /**
     * Reset to false in finish, on every exit path.
     */
    public static boolean payInProgress = false;

    /**
     * Third code handled by finishWithResult besides 1 and 2; used only when the purchase flow
     * reports a user cancel.
     */
    private final int resultCancelled = 3;

    private String skuId;
    /**
     * Server trade number from the order response, sent as the purchase's developer payload;
     * before reporting, it is overwritten with the payload read back from the purchase.
     */
    private String payOrderId;
    /**
     * Caller's order id from PayInfo, because payTarget is always 1; passed to ResultReporter on
     * success.
     */
    private String outOrderId;
    private int payTarget;

    /**
     * Read from the order's pay data; BillingHelper is created only when it is non-empty.
     */
    private String publicKey;

    /**
     * Encoded report payload, kept in a field so that the give-up path saves exactly what was
     * sent.
     */
    private String certificateData;

    /**
     * Guards startPurchase, which can be reached from the inventory answer and from each consume
     * callback; only the first call launches the flow.
     */
    private boolean purchaseStarted;

    private ProgressDialog progressDialog;

    private BillingHelper billingHelper;
    /**
     * Counts report responses handled on the UI side; reset to 0 after the third failure.
     */
    private int reportAttempts;
    /**
     * Purchase from the flow's callback; the report step reads SKU, original JSON, signature and
     * payload from it, and skips the request while it is null.
     */
    private Purchase pendingPurchase;

    /**
     * Whole units from PayInfo, multiplied by 100 for the order request, so 6 becomes 600.
     */
    private int money;// 单位元
    private final int msgShowProgress = 32;
    private final int msgDismissProgress = 33;
    private final int msgOrderReady = 34;
    private final int msgOrderFailed = 35;
    private final int msgReportResult = 36;

    // 开始下单的消息
    private final int msgStartOrder = 16;
    // 开始上报IAB凭证的消息
    private final int msgReportCertificate = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Orientation follows the SDK config: 0 locks landscape, and any other value locks
	    // portrait.
	    if (SdkContext.getSdkConfig().getOrientation() == 0) {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PayInfo payInfo = SdkContext.getPayInfo();
        skuId = payInfo.getExt2();
        money = payInfo.getMoney();
        // Fixed at 1, which makes msgStartOrder take the caller's order id from PayInfo instead of
        // a random UUID.
        payTarget = 1;
        // 检查参数
        if (TextUtils.isEmpty(skuId) || payTarget == -1 || money == -1) {
            finishWithResult(2, "payTarget or money is wrong.");
        } else {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (SdkDispatcher.getSdkInt() >= 11) {
                setFinishOnTouchOutside(false);
            }
            // Shown and hidden only through msgShowProgress and msgDismissProgress; it is not
            // cancelable, so the user cannot dismiss it while requests run.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(ResourceIds.string.pay_progress));
            progressDialog.setCanceledOnTouchOutside(false);// 不接受取消
            progressDialog.setCancelable(false);
            // The order request starts 200 ms later in the background handler.
            sendEmptyBackgroundMessageDelayed(msgStartOrder, 200L);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        // 如果页面已经退出，则不处理
        if (isFinishing()) {
            finish();
            return;
        } else if (SdkDispatcher.getSdkInt() >= 17 && this.isDestroyed()) {
            finish();
            return;
        }
        switch (msg.what) {
            case msgShowProgress:
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                break;
            case msgDismissProgress:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case msgOrderReady:// 下单成功
                if (msg.obj != null && msg.obj instanceof String) {
                    try {
                        // The pay data is a JSON string; an absent or empty googleplay_public_key
                        // yields an empty key, and startSetup then fails the payment.
                        JSONObject json = new JSONObject((String) msg.obj);
                        publicKey = json.optString("googleplay_public_key");
                        LogUtil.d("cysdk", "IAB请求下单成功，PublicKey="+publicKey);
                        startSetup(publicKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finishWithResult(2, getString(ResourceIds.string.pay_failed));
                    }
                } else {
                    finishWithResult(2, getString(ResourceIds.string.pay_failed));
                }
                break;
            case msgOrderFailed:// 下单失败
                String errMsg;
                if (msg.obj != null && msg.obj instanceof String) {
                    errMsg = (String) msg.obj;
                } else {
                    errMsg = getString(ResourceIds.string.pay_failed);
                }
                finishWithResult(2, errMsg);
                break;
            case msgReportResult:// 上报凭证结果
                // Counted before the result is checked. Failed responses 1 and 2 schedule another
                // report after 2000 ms; failed response 3 saves the report and fails the payment.
                reportAttempts++;
                if (msg.obj != null
                        && msg.obj instanceof CertificateReportRequest.CertificateReportResponse) {
                    CertificateReportRequest.CertificateReportResponse resp
                            = (CertificateReportRequest.CertificateReportResponse) msg.obj;
                    if (resp != null && resp.isSuccess()) {// 成功
                        finishWithResult(1,
                                getString(ResourceIds.string.pay_success));
                        sendEmptyUiMessage(msgDismissProgress);
                        LogUtil.d("cysdk", "上报IAB凭证成功");
                        break;
                    }
                }
                if (reportAttempts < 3) {
                    LogUtil.d("cysdk", "上报IAB凭证失败，2S后继续上报");
                    sendEmptyBackgroundMessageDelayed(msgReportCertificate,
                            2000L);
                } else {
                    LogUtil.d("cysdk", "多次上报IAB凭证失败，保存凭证下次上报");
                    reportAttempts = 0;
                    sendEmptyUiMessage(msgDismissProgress);
                    // The encoded certificate and trade number are handed to
                    // CertificateFailureReporter with the user identity and the same 19 used in
                    // the report request.
                    CertificateFailureReporter.saveFailedReport(UserSession.getUserId(),
                            UserSession.getUserName(), 19,
                            payOrderId, certificateData, 0);
                    finishWithResult(2, getString(ResourceIds.string.pay_failed));
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        // 如果页面已经退出，则不处理
        if (isFinishing()) {
            finish();
            return;
        } else if (SdkDispatcher.getSdkInt() >= 17 && this.isDestroyed()) {
            finish();
            return;
        }
        switch (msg.what) {
            case msgStartOrder:// 开始下单
                // Progress is posted to the UI handler; the order request below returns its
                // response directly.
                sendEmptyUiMessage(msgShowProgress);
                int paytype = 19;
                String username = UserSession.getUserName();
                long appid = SdkContext.getAppId();
                int target = payTarget;
                int price = money * 100;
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
                if (target == 1) {
                    if (pi != null) {
                        outOrderId = pi.getOrderId();
                    }
                } else {
                    outOrderId = UUID.randomUUID().toString();
                }
                OrderRequest order = new OrderRequest();
                // paytype 19 is the same value the certificate report sends.
                OrderRequest.OrderResponse resp = order.createOrder(paytype, username, appid, target,
                        price, outOrderId, serverid, roleId,
                        ext1, ext2, userid, servername, rolelevel, roleName);
                // The dialog is hidden before the outcome is posted. msgOrderReady carries the pay
                // data string; msgOrderFailed carries the server message, or pay_failed when there
                // is no response.
                sendEmptyUiMessage(msgDismissProgress);
                if (resp != null) {
                    if (resp.isSuccess()) {
                        // 下单成功
                        payOrderId = resp.getTradeNo();
                        String payInfo = resp.getPayData();
                        Message newMsg = obtainUiMessage();
                        newMsg.what = msgOrderReady;
                        newMsg.obj = payInfo;
                        newMsg.sendToTarget();
                    } else {
                        // 下单失败
                        Message newMsg = obtainUiMessage();
                        newMsg.what = msgOrderFailed;
                        newMsg.obj = resp.getMessage();
                        newMsg.sendToTarget();
                    }
                } else {
                    // 下单失败
                    Message newMsg = obtainUiMessage();
                    newMsg.what = msgOrderFailed;
                    newMsg.obj = getString(ResourceIds.string.pay_failed);
                    newMsg.sendToTarget();
                }
                break;
            case msgReportCertificate:// 上报调用支付消息,每次失败的消息先驱时间2秒
                sendEmptyUiMessage(msgShowProgress);
                if (pendingPurchase != null) {
                    try {
                        LogUtil.d("cysdk", "上报IAB凭证请求开始："+reportAttempts);
                        JSONObject json = new JSONObject();
                        // The certificate bundles the SKU, the store's original purchase JSON and
                        // its signature, which PayDataCodec then encodes as one string.
                        json.put("itemid", pendingPurchase.getSku());
                        json.put("jsonPurchaseInfo",
                                pendingPurchase.getOriginalJson());
                        json.put("signature",
                                pendingPurchase.getSignature());
                        certificateData = PayDataCodec.encode(json.toString());
                        // The trade number is read back from the purchase payload, so the report
                        // names the order the purchase was launched for.
                        payOrderId = pendingPurchase.getDeveloperPayload();

                        CertificateReportRequest reportRequest = new CertificateReportRequest();
                        CertificateReportRequest.CertificateReportResponse response
                                = reportRequest.request(UserSession.getUserName(),
                                19, payOrderId, certificateData);
                        LogUtil.d("cysdk", "上报IAB凭证请求结束："+reportAttempts);
                        // The response, successful or not, goes to msgReportResult, which decides
                        // whether to retry.
                        Message newMsg = obtainUiMessage();
                        newMsg.what = msgReportResult;
                        newMsg.obj = response;
                        newMsg.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finishWithResult(2, getString(ResourceIds.string.pay_failed));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates BillingHelper only with a non-empty key. If setup succeeds but the inventory query
     * cannot start, the purchase is launched directly; a setup failure shows a toast and fails the
     * payment.
     */
    private void startSetup(String publicKey) {
        if (!TextUtils.isEmpty(publicKey)) {
            LogUtil.d("cysdk", "开始初始化IAB");
            billingHelper = new BillingHelper(BillingActivity.this, publicKey);
            billingHelper.enableDebugLogging(true);
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    // Setup success starts the inventory query; its answer, or the consume of an
                    // owned copy, starts the purchase.
                    if (result.isSuccess() && billingHelper != null) {
                        LogUtil.d("cysdk", "初始化IAB成功");
                        try {
                            billingHelper.queryInventoryAsync(inventoryListener);
                        } catch (BillingHelper.BillingException e) {
                            e.printStackTrace();
                            startPurchase(skuId, payOrderId);
                        }
                    } else {
                        LogUtil.d("cysdk", "初始化IAB失败:"+result);
                        ToastUtil.show(getString(ResourceIds.string.iab_setup_failed));
                        finishWithResult(2, getString(ResourceIds.string.pay_failed));
                    }
                }
            });
        } else {
            finishWithResult(2, getString(ResourceIds.string.pay_failed));
        }
    }

    /**
     * Runs after a successful setup. With a successful query and an owned copy of skuId,
     * consumption takes over and returns early; a failed query, no owned copy, or a consume that
     * cannot start all fall through to startPurchase.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (billingHelper != null && !result.isFailure()) {
                LogUtil.d("cysdk", "IAB查询库存成功");
                // An already-owned copy of the SKU blocks a new purchase until it is consumed;
                // the consume callback then starts the purchase.
                Purchase ownedPurchase = inv.getPurchase(skuId);
                if (ownedPurchase != null) {
                    try {
                        billingHelper.consumeAsync(ownedPurchase, consumeListener);
                        return;
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.d("cysdk", "IAB查询库存失败");
            }
            LogUtil.d("cysdk", "IAB开始购买，IabSku=" + skuId);
            startPurchase(skuId, payOrderId);
        }
    };

    /**
     * On a completed purchase, it starts the certificate report and, for the expected SKU,
     * consumes the purchase so the SKU can be bought again. The report, not the consume, decides
     * the result. A cancel response finishes with resultCancelled; anything else finishes with
     * code 2.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (billingHelper != null && purchase != null && !result.isFailure()) {
                LogUtil.d("cysdk", "IAB购买成功："+skuId);
                pendingPurchase = purchase;
                sendEmptyBackgroundMessage(msgReportCertificate);
                if (purchase.getSku().equals(skuId)) {
                    try {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.getResponse() == BillingHelper.IABHELPER_USER_CANCELLED) {
                finishWithResult(resultCancelled, null);
            } else {
                finishWithResult(2, getString(ResourceIds.string.pay_failed));
                LogUtil.d("cysdk", "IAB购买失败："+skuId);
            }
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (billingHelper != null && result.isSuccess()) {
                LogUtil.d("cysdk", "IAB消费产品成功："+skuId);
            } else {
                LogUtil.d("cysdk", "IAB消费产品失败："+skuId);
            }
            // Starts the purchase once an owned copy is consumed (the store refuses it when the
            // consume failed). After the purchase itself purchaseStarted is already true, so this
            // call does nothing.
            startPurchase(skuId, payOrderId);
        }
    };

    /**
     * purchaseStarted turns every call after the first into a no-op, even when the first failed,
     * and a missing SKU or payload fails the payment. Request code 10001 comes back through
     * onActivityResult to handleActivityResult.
     */
    private void startPurchase(String sku, String payLoad) {
        if (!purchaseStarted && billingHelper != null) {
            purchaseStarted = true;
            if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(payLoad)) {
                try {
                    billingHelper.launchPurchaseFlow(this, skuId, 10001,
                            purchaseListener, payLoad);
                } catch (BillingHelper.BillingException e) {
                    e.printStackTrace();
                    finishWithResult(2, getString(ResourceIds.string.pay_failed));
                }
            } else {
                finishWithResult(2, getString(ResourceIds.string.pay_failed));
            }
        }
    }

    /**
     * Maps 1, 2 and resultCancelled to ResultReporter codes 3, 4 and 5; success sends outOrderId,
     * failure sends msg, and any other code reports nothing. Every call finishes the activity.
     */
    private void finishWithResult(int resultCode, String msg) {
        switch (resultCode) {
            case 1:
                Bundle bundle1 = new Bundle();
                bundle1.putString("extra_out_order_id", outOrderId);
                ResultReporter.report(3, bundle1);
                LogUtil.d("cysdk", "IAB支付流程结果：成功");
                break;
            case 2:
                Bundle bundle2 = new Bundle();
                bundle2.putString("extra_error_message", msg);
                ResultReporter.report(4, bundle2);
                LogUtil.d("cysdk", "IAB支付流程结果：失败");
                break;
            case resultCancelled:
                ResultReporter.report(5, null);
                LogUtil.d("cysdk", "IAB支付流程结果：取消");
                break;
            default:
                break;
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingHelper gets first claim on activity results; only results it does not handle go
        // to super, and only while a helper exists.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 如果还没有隐藏，则隐藏
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Disposed and nulled, so later billing callbacks that test billingHelper take their
        // non-success branches, and startPurchase does nothing.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void finish() {
        payInProgress = false;
        LogUtil.d("cysdk","iab pay finish");
        super.finish();
    }
}
