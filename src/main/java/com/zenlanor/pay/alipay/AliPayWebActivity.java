/*
 * Runs an Alipay payment inside a full-screen WebView and reports the outcome to the caller
 * through the activity result. On launch it creates an order through the background message
 * handler and passes the returned HTML to the UI handler for rendering. Each time the screen
 * resumes after that, it queries the order status, logs in again to read the coin balance, and
 * then finishes. Network calls run in handleBackgroundMessage and post their results to
 * handleUiMessage as message codes, so orderToken, outOrderId and htmlLoaded carry state from one
 * step to the next. Every exit goes through finishWithResult and finish, and finish clears the
 * static isPaying flag.
 */
package com.zenlanor.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.request.OrderQueryRequest;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;

import java.util.UUID;

import org.json.JSONObject;

public class AliPayWebActivity extends BaseSDKWorkerFragmentActivity {

	/**
	 * Codes understood by handleUiMessage. Background work posts these to return results to the UI
	 * side.
	 */
	private final int MSG_SHOW_PROGRESS = 32;
	private final int MSG_DISMISS_PROGRESS = 33;
	private final int MSG_HTML_LOADED = 34;
	private final int MSG_ERROR = 35;
	private final int MSG_QUERY_RESULT = 36;
	private final int MSG_CHECK_RESULT = 37;
	
	/**
	 * Codes understood by handleBackgroundMessage. BG_QUERY is also cancelled and rescheduled from
	 * onResume.
	 */
	private final int BG_PAY = 16;
	private final int BG_LOGIN = 17;
	private final int BG_QUERY = 18;
	
	private Activity activity;
	private ProgressDialog progressDialog;
	
	private String outOrderId;
	private int payTarget;
	private int money;
	
	/**
	 * Shared across instances. The shown code only clears it, in finish, on every exit.
	 */
	public static boolean isPaying = false;
	
	private WebView webView;
	/**
	 * Trade number from a successful order response; BG_QUERY sends it, and it stays null if order
	 * creation failed.
	 */
	private String orderToken;
	
	/**
	 * Becomes true once the order HTML reaches the WebView, and only then does onResume start
	 * status queries.
	 */
	private boolean htmlLoaded;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        
        // A value of -1 marks a missing extra; the check runs before any view is built, so a bad
        // launch exits with code 2 straight away.
        payTarget = getIntent().getIntExtra("key_pay_target", -1);
        money = getIntent().getIntExtra("key_input_money", -1);
        if(payTarget == -1 || money == -1) {
        	finishWithResult(2, "payTarget or money is wrong.", -1);
        	return;
        }
        webView = new WebView(this);
        setupWebView();
        setContentView(webView);
        getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// setFinishOnTouchOutside only exists from API 11.
		if (SdkDispatcher.getSdkInt() >= 11) {
			setFinishOnTouchOutside(false);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(ResourceIds.string.loadingMessage));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
        // Starts the message chain; every later step is triggered by the message the previous step
        // posts.
        sendEmptyBackgroundMessageDelayed(BG_PAY, 200);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (webView != null) {
			webView.destroy();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// Once the activity is finishing or destroyed, late messages only call finish again and
		// never touch the dialog or WebView; isDestroyed needs API 17.
		if(isFinishing()){
			finish();
		}else if (SdkDispatcher.getSdkInt() >= 17 && isDestroyed()) {
			finish();
		}else{
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
				break;
			case MSG_DISMISS_PROGRESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case MSG_ERROR:
				String errMsg = null;
				// Uses the server's message when one was posted, otherwise the generic error
				// string, for example when the response had no message.
				if(msg.obj != null && msg.obj instanceof String) {
					errMsg = (String)msg.obj;
				}else{
					errMsg = getString(ResourceIds.string.errorMessage);
				}
				this.finishWithResult(2, errMsg, -1);
				break;
			case MSG_HTML_LOADED:
				if(msg.obj != null && msg.obj instanceof String) {
					String paydata = (String)msg.obj;
					try {
						// The pay data must be JSON. If the "html" key is missing, optString gives
						// empty text instead of throwing, while malformed JSON falls into the
						// catch and ends with code 2.
						JSONObject jpay = new JSONObject(paydata);
						String html = jpay.optString("html");
						webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
						htmlLoaded = true;
					} catch (Exception ex) {
						ex.printStackTrace();
						finishWithResult(2, getString(ResourceIds.string.errorMessage), -1);
					}
				}else{
					finishWithResult(2, getString(ResourceIds.string.errorMessage), -1);
				}
				break;
			case MSG_QUERY_RESULT:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Every branch here reports code 1, which also stores outOrderId. Only a
				// successful login supplies a real coin count, and the suffix tells a failed login
				// apart from no response at all.
				if(msg.obj != null && msg.obj instanceof LoginRequest.LoginResponse) {
					LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse)msg.obj;
					if(resp.isSuccess()){
						int coinNum = resp.getCoinNum();
						finishWithResult(1, this.getString(ResourceIds.string.paySuccess), coinNum);
					}else{
						finishWithResult(1, this.getString(ResourceIds.string.payFailed) + "(unknow)", -1);
					}
				}else{
					finishWithResult(1, this.getString(ResourceIds.string.payFailed) + "(network_error)", -1);
				}
				break;
			case MSG_CHECK_RESULT:
				// arg1 is 1 only when the status query succeeded, and that triggers a fresh login
				// to read the balance. Otherwise the query's message, possibly null, becomes the
				// error text.
				int result = msg.arg1;
				if(result == 1) {
					this.sendEmptyBackgroundMessage(BG_LOGIN);
				}else{
					finishWithResult(2, (String)msg.obj, -1);
				}
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if(isFinishing()){
			finish();
		}else if (SdkDispatcher.getSdkInt() >= 17 && isDestroyed()) {
			finish();
		}else{
			switch (msg.what) {
			case BG_PAY:
				sendEmptyUiMessage(MSG_SHOW_PROGRESS);
				// A fixed pay type for this channel. The amount is sent in hundredths, so money 6
				// becomes 600.
				int payType = 201;
				String username = UserSession.getUserName();
				long appid = SdkContext.getAppId();
				int target = this.payTarget;
				int amount = this.money * 100;
				outOrderId = "";
				String serverid = "";
				String roleId = "";
				String ext1 = "";
				String ext2 = "";
				String userid = UserSession.getUserId();
				String servername = "";
				String roleName = "";
				String rolelevel = "";
				PayInfo pi = SdkContext.getPayInfo();
				if(pi != null) {
					serverid = pi.getServerId();
					roleId = pi.getRoleId();
					ext1 = pi.getExt1();
					ext2 = pi.getExt2();
					servername = pi.getServerName();
					roleName = pi.getRoleName();
					rolelevel = pi.getRoleLevel();
				}
				// Target 1 reuses the order id supplied in PayInfo, which stays "" if there is
				// none. Any other target gets a new random UUID.
				if(target == 1) {
					if(pi != null) {
						outOrderId = pi.getOrderId();
					}
				}else{
					outOrderId = UUID.randomUUID().toString();
				}
				OrderRequest task = new OrderRequest();
				OrderRequest.OrderResponse response = task.createOrder(payType, username, appid, target, amount, 
						outOrderId, serverid, roleId, ext1, ext2, userid, servername, rolelevel, roleName);
				// A null response, a rejected order and a successful order each post a different
				// UI message; only success stores orderToken.
				if(response != null) {
					if(response.isSuccess()) {
						String paydata = response.getPayData();
						orderToken = response.getTradeNo();
						Message respMsg = this.obtainUiMessage();
						respMsg.what = MSG_HTML_LOADED;
						respMsg.obj = paydata;
						respMsg.sendToTarget();
					}else{
						Message respMsg = this.obtainUiMessage();
						respMsg.what = MSG_ERROR;
						respMsg.obj = response.getMessage();
						respMsg.sendToTarget();
					}
				}else{
					Message respMsg = this.obtainUiMessage();
					respMsg.what = MSG_ERROR;
					respMsg.obj = this.getString(ResourceIds.string.errorMessage);
					respMsg.sendToTarget();
				}
				break;
			case BG_LOGIN:
				sendEmptyUiMessage(MSG_SHOW_PROGRESS);
				String userName = UserSession.getUserName();
				String password = UserSession.getPassword();
				LoginRequest loginRequest = new LoginRequest();
				LoginRequest.LoginResponse resp = loginRequest.login(userName, password);
				Message newMsg = this.obtainUiMessage();
				newMsg.what = MSG_QUERY_RESULT;
				newMsg.obj = resp;
				newMsg.sendToTarget();
				break;
			case BG_QUERY:
				OrderQueryRequest statusQuery = new OrderQueryRequest();
				// Relies on orderToken from BG_PAY; when no response comes back, obj stays null
				// and arg1 is 0.
				OrderQueryRequest.QueryResponse statusResult = statusQuery.query(this.orderToken);
				Message respMsg = this.obtainUiMessage();
				respMsg.what = MSG_CHECK_RESULT;
				respMsg.obj = statusResult != null ? statusResult.getMessage() : null;
				if(statusResult != null && statusResult.isSuccess()) {
					respMsg.arg1 = 1;
				}else{
					respMsg.arg1 = 0;
				}
				respMsg.sendToTarget();
				break;
			}
		}
	}
	
	
    private void finishWithResult(int resultCode, String msg, int coinNum) {
    	// Code 1 stores the order id; codes 2 and 3 each submit a different error log package
    	// before the result is built.
    	if(resultCode == 1) {
    		OrderStore.getInstance().saveOrderId(outOrderId);
    	}
    	if(resultCode == 2) {
    		StatsTaskRunner.submit(new ErrorLogPackage8());
    	}else if(resultCode == 3) {
    		StatsTaskRunner.submit(new ErrorLogPackage7());
    	}
    	// A null or empty message becomes "unknown msg", so the caller always gets some text.
    	String displayMsg = TextUtils.isEmpty(msg) ? "unknown msg" : msg;
        Intent intent = new Intent();
        intent.putExtra("pay_result", resultCode);
        intent.putExtra("pay_msg", displayMsg);
        intent.putExtra("pay_outorderid", outOrderId);
        intent.putExtra("pay_target", this.payTarget);
        intent.putExtra("pay_money", this.money);
        intent.putExtra("pay_coin_num", coinNum);
        // Always RESULT_OK; the real outcome travels in the "pay_result" extra.
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
	public void finish() {
    	// Runs on every exit path, including the finish calls from the message handlers, so the
    	// flag cannot stay set.
    	isPaying = false;
		LogUtil.d("cysdk", "alipay web finish");
		super.finish();
	}
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setupWebView(){
    	// A transparent WebView lets the transparent window background show through.
    	webView.setBackgroundColor(0);
		webView.setHorizontalScrollBarEnabled(false);
		if(Build.VERSION.SDK_INT <= 10) {
			webView.setVerticalScrollBarEnabled(false);
		}
		// On API 21+ third-party cookies are off by default and must be allowed per WebView.
		if(Build.VERSION.SDK_INT >= 21) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDefaultTextEncodingName("utf-8");
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUserAgentString(setting.getUserAgentString());
		setting.setAppCachePath(this.getCacheDir().getAbsolutePath());
		// Failures while setting up the cache or database are only logged, so the WebView is still
		// shown. The second setAppCachePath replaces the cache-dir path set just above.
		try {
			setting.setAppCacheEnabled(true);
			String appCachePath = getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
			setting.setAppCachePath(appCachePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			setting.setDatabaseEnabled(true);
			String appDatabasePath = getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
			setting.setDatabasePath(appDatabasePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= 19) {
			setting.setLoadsImagesAutomatically(true);
		} else {
			setting.setLoadsImagesAutomatically(false);
		}
		setting.setDomStorageEnabled(true);
		// With LOAD_NO_CACHE the page content is always fetched again and never served from the
		// HTTP cache.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Below API 19 images are loaded once the page has finished.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only switches images on when they are still off, so on API 19+ this has no
				// effect.
				if (newProgress == 100 && !view.getSettings().getLoadsImagesAutomatically()) {
					view.getSettings().setLoadsImagesAutomatically(true);
				}
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Once the payment page was shown, check the order status whenever the user comes back
		if(htmlLoaded) {
			LogUtil.d("cysdk", "alipay web result query...");
			// Removing any pending query first means several resumes within 1.5 s lead to a single
			// query, scheduled from the last resume.
			removeBackgroundMessages(BG_QUERY);
			sendEmptyBackgroundMessageDelayed(BG_QUERY, 1500);
		}
	}
    
}
