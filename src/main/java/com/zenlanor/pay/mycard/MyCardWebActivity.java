/*
 * Shows one payment page in a WebView. The caller builds the start intent with createIntent, which
 * stores the URL under INTENT_KEY_URL and raises the static isOpen flag. onCreate reads the URL
 * back, configures the WebView and loads the page. finish lowers isOpen again, so the flag stays
 * up from intent creation until this screen closes, even when onCreate finds no URL.
 */
package com.zenlanor.pay.mycard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenlanor.sdk.base.BaseCommonTitleFragmentActivity;
import com.zenlanor.sdk.util.ResourceIds;

public class MyCardWebActivity extends BaseCommonTitleFragmentActivity {
	
	/**
	 * Public and static so it can be read without an instance; set by createIntent and cleared in
	 * finish.
	 */
	public static boolean isOpen;
	
	private static final String INTENT_KEY_URL = "INTENT_KEY_URL";
	private WebView webView;
	private ProgressBar progressBar;
	private String url;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.layout.activity_mycard_web);
		
		webView = (WebView) findViewById(ResourceIds.id.web_view);
		
		progressBar = (ProgressBar)findViewById(ResourceIds.id.progress_bar);
		
		
        url = getIntent().getStringExtra(INTENT_KEY_URL);
        // A missing or empty URL ends the screen at once, and since finish still runs, isOpen is
        // cleared.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
             setTitleText("MyCard Payment");
        	
             // Settings and clients are installed before loadUrl so the first page already uses
             // them.
             setupWebView();
            
             webView.loadUrl(url);
        }
	}
	
	@Override
	public void finish() {
		isOpen = false;
		super.finish();
	}
	
    @SuppressLint("NewApi")
	private void setupWebView() {
        webView.setBackgroundColor(0); // 设置背景色
        webView.setHorizontalScrollBarEnabled(false);// 取消水平滚动条
        // The vertical scroll bar is hidden only on API 10 and below.
        if(Build.VERSION.SDK_INT<=10){
            webView.setVerticalScrollBarEnabled(false); 
        }
		// setAcceptThirdPartyCookies exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView,true);
		}
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setDefaultTextEncodingName("utf-8");
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUserAgentString(setting.getUserAgentString());

		//设置缓存路径
		setting.setAppCachePath(getCacheDir().getAbsolutePath());
		// Each storage setup has its own try, so a failure is printed and the remaining settings
		// still apply.
		try {
			setting.setAppCacheEnabled(true);
			String cacheDirPath = getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
			setting.setAppCachePath(cacheDirPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//设置数据库路径
		try {
			setting.setDatabaseEnabled(true);
			String databasePath = getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
			setting.setDatabasePath(databasePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Automatic image loading is on from API 19; older versions load images once the page has
		// finished (onPageFinished below).
		if (Build.VERSION.SDK_INT >= 19) {
			setting.setLoadsImagesAutomatically(true);
		} else {
			setting.setLoadsImagesAutomatically(false);
		}
		
		setting.setDomStorageEnabled(true);

		//设置Cache模式
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Link navigation stays inside this WebView instead of being handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// The URL is loaded here, so the WebView is told not to load it again.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!view.getSettings().getLoadsImagesAutomatically()) {
					view.getSettings().setLoadsImagesAutomatically(true);
				}
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100: any value below 100 shows and updates the bar, and
				// 100 hides it, so a new navigation shows it again.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE); // 加载完网页进度条消失
				} else {
					progressBar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
					progressBar.setProgress(newProgress); // 设置进度值
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				//来自网页弹窗
				return super.onJsAlert(view, url, message, result);
			}
		});
	}
    
    /**
     * isOpen is raised as soon as the intent is built, before the activity is actually started.
     */
    public static Intent createIntent(Context context, String url) {
    	isOpen = true;
        Intent intent = new Intent(context, MyCardWebActivity.class);
        intent.putExtra(INTENT_KEY_URL, url);
        return intent;
    }
}
