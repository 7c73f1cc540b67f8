/*
 * Shows a web page whose URL and title string resource come from intent extras. JavaScript, DOM
 * storage, web databases and geolocation are turned on. Links open inside the same view, except
 * tel: links, which open the phone dialer. Location access is granted only to origins whose host
 * matches the starting URL's host, and the choice is not remembered. The back key steps back
 * through page history before closing the screen.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.xuanxin.R;

/* 内嵌网页 */
public class Wed extends Activity {
	WebView webView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wed);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.textView_Title);
		titleView.setText(getIntent().getIntExtra("title", 0));
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDatabaseEnabled(true);
		// A private app directory named "database" is created if needed and used as the store for
		// geolocation data.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath(); 
		webView.getSettings().setGeolocationEnabled(true);	//启用地理定位
		webView.getSettings().setGeolocationDatabasePath(dir);		//设置定位的数据库路径
		webView.requestFocus();
		final String url = getIntent().getStringExtra("url");
		// The host is taken once from the starting URL and does not change as the user follows
		// links. A null URL gives a null host, and then no origin gets location access.
		final String pageHost = url == null ? null : Uri.parse(url).getHost();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The dialer only opens with the number filled in; the user still has to place the
				// call.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {    
			@Override    
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback geolocationPermissionsCallback) {    
				// The third argument, false, means the decision is not kept, so it is asked and
				// decided again on the next request.
				geolocationPermissionsCallback.invoke(origin, isPageHost(origin, pageHost), false);    
				super.onGeolocationPermissionsShowPrompt(origin, geolocationPermissionsCallback);    
			}   
		});
		webView.loadUrl(url);
	}

	private static boolean isPageHost(String origin, String pageHost) {
		if (origin == null || pageHost == null) {
			return false;
		}
		String host = Uri.parse(origin).getHost();
		return host != null && host.equalsIgnoreCase(pageHost);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while there is history; only on the first page does it
		// fall through and close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
