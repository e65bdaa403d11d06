/*
 * Opens the URL passed in the "luurl" extra in a WebView that keeps link navigation inside itself,
 * and closes on the back button. It registers with ActivityManagerUtils and reports resume and
 * pause to MobclickAgent.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.MyLog;

/**
 * 显示聊天中推荐房间的网页，地址由 extra "luurl" 传入
 */
public class RecomWebActivity extends Activity {
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recomweb);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		webview = (WebView) findViewById(R.id.webview);
		// 页面内的跳转仍在本页面打开
		webview.setWebViewClient(new WebViewClient());
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String luurl = getIntent().getStringExtra("luurl");
		MyLog.i("RecomWebActivity luurl", luurl + "");
		// A missing or empty extra leaves the page blank; otherwise the URL is trimmed before
		// loading.
		if (luurl != null && !"".equals(luurl)) {
			webview.loadUrl(luurl.trim());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
