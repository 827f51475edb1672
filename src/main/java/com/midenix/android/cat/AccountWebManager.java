/*
 * Opens a web account-management page for one passport inside a WebView. onCreate reads the
 * passport, prepares the progress dialog and WebView, then initWebParam starts
 * GetWebManagerPageTask. In the background, the task gets a sign code and an auth code, derives an
 * ssid and the page URL, then either loads the URL or reports failure and finishes. The
 * WebViewClient drives the dialog, the title and the unbind button as pages load. Back navigates
 * web history before leaving, and the unbind button hands off to UnbindApp.
 */
package com.midenix.android.cat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AccountWebManager extends Activity implements View.OnClickListener{
	public static final String TAG="AccountWebManager";

	/**
	 * the loading webPage 
	 */
	WebView webView;
	CookieSyncManager webCookieSync;
	/**
	 * Shown by initWebParam and at each page start. It is dismissed when a page finishes, on a
	 * load error, or when no URL is obtained.
	 */
	ProgressDialog pd;

	TextView title_view;
	Button unbind_btn;
	
	String passport=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cookie sync manager singleton is created before any cookie work in this activity.
		webCookieSync = CookieSyncManager.createInstance(this);  
		setContentView(R.layout.account_web);

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		title_view = (TextView)findViewById(R.id.title_view);
		unbind_btn = (Button)findViewById(R.id.unbind_btn);
		unbind_btn.setOnClickListener(this);
		
		Intent intent=getIntent();
		passport=intent.getStringExtra("passport");

		initWebView();
		initWebParam();

	}
	
	@SuppressLint("SetJavaScriptEnabled")
	void initWebView() {
		webView = (WebView) findViewById(R.id.webView1);   
		CookieManager webCookieManager = CookieManager.getInstance();  
		// Cookie acceptance is set on the shared CookieManager singleton, so it applies app-wide.
		webCookieManager.setAcceptCookie(true);  
		// Transparent, letting the layout background show through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		
		webSettings.setAppCacheEnabled(false);
		// With the app cache disabled and LOAD_NO_CACHE, every load is fetched from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// This reverses the earlier setScrollbarFadingEnabled(true), since the last call wins.
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient(){  
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activity.setProgress takes 0 to 10000 while WebView reports 0 to 100, so 50
				// becomes 5000. The dialog gets the raw value.
				AccountWebManager.this.setProgress(progress*100);
				pd.setProgress(progress);
			}
		});		
		webView.setWebViewClient(new WebViewClient(){
			// show/dismiss pd respectively when loading/load page finish
			
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
        		// On a load error the dialog is dismissed and the activity finishes.
        		if (null!=pd && pd.isShowing()) {
        			pd.dismiss();
				}
        		// Any reported load error closes the screen after dismissing the dialog.
        		finish();
        	}
        	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The check avoids calling show again when another page start arrives while the
				// dialog is already up.
				if (null!=pd && !pd.isShowing()) {
					pd.show();
				}
				CookieManager cookieManager = CookieManager.getInstance();
				String co = cookieManager.getCookie(url);
				// Only the presence of a cookie is logged, never its value.
				if(co != null)
					Log.e(TAG, "cookie present for page");
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view,
					String url) {
				if (null!=pd && pd.isShowing()) {
					pd.dismiss();
				}
				if (null!=title_view) {
					setTitle(view.getTitle());
					title_view.setText(view.getTitle());
				}
				if (null!=unbind_btn) {
					// The unbind button is visible only when there is no back history, that is, on
					// the first loaded page.
					if (webView.canGoBack()) {
						unbind_btn.setVisibility(View.INVISIBLE);
					}else {
						unbind_btn.setVisibility(View.VISIBLE);
					}	
				}
			}
		});	 
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it steps back in web history, or finishes when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			}else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetWebManagerPageTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... strings) {
			String strWebUrl = null;

			String signCode = UserWebManager.get_sign_code(AccountWebManager.this);
			Log.i(TAG, "sign_code: " + (signCode != null ? "received" : "null"));

			Log.i(TAG, "passport: " + AccountWebManager.this.passport);

			String authCode = UserWebManager.getAuthCodeAndSetCookies(AccountWebManager.this);
			// If either code is missing, the task returns null, which onPostExecute treats as
			// failure.
			if(signCode == null || authCode == null)
				return null;

			Log.i(TAG, "auth_code: received");

			//generate ssid
			String ssid = UserWebManager.get_ssid(AccountWebManager.this.passport, signCode, authCode, "UTF-8");
			if(ssid  != null){
				Log.i(TAG, "ssid: received");

				strWebUrl = UserWebManager.getWebAccountUrl(AccountWebManager.this, ssid);
				if(strWebUrl != null)
					Log.i(TAG, "url: received");
			}		
			return strWebUrl;
		}

		@Override
		protected void onPostExecute(String strWebUrl) 
		{
			// On failure, the dialog is dismissed, a toast explains it and the activity finishes.
			if(strWebUrl == null){
				if (null!=pd && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AccountWebManager.this, R.string.cannot_get_web_manager_page, Toast.LENGTH_SHORT).show();
				AccountWebManager.this.finish();
				return;
			}
			else{
				Log.d(TAG, "got website");
				webView.loadUrl(strWebUrl);
			}			
		}		
	}

	private void initWebParam() {
		// The dialog is shown before the task starts, so it covers both the fetch and the first
		// page load.
		pd.show();
		GetWebManagerPageTask gpt = new GetWebManagerPageTask();
		gpt.execute();
	}

	public void onClick(View view) {
		if (view.getId()==unbind_btn.getId()) {
			Intent intent=new Intent(this, UnbindApp.class);
			// This mirrors AccountDetails: it sets the default user, passes the passport and
			// finishes.
			UserManager.setDefaultUser(this, passport);
			intent.putExtra("passport", passport);
			startActivity(intent);
			finish();
		}
	}
}
