package com.calrolia.forums;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Shows the forum's login page. Its fnc://MID@home?SESSIONID hand-back stores the session, then
 * returns RESULT_OK (extra "autoReLogin") or opens home.
 */
public class Login extends ActionBarActivity {
	protected Helper helper;
	protected WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new Helper(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					URI uri = new URI(url);
					if ("fnc".equals(uri.getScheme()) && "home".equals(uri.getHost())) {
						helper.getSession().setMID(uri.getUserInfo());
						helper.getSession().setSessionID(uri.getQuery());
						helper.getSession().save();
						// The session is saved first, so the caller or the new home page already
						// sees it.
						if (getIntent().getBooleanExtra("autoReLogin", false)) {
							setResult(RESULT_OK);
						} else {
							startActivity(new Intent(Login.this, ZionForums.class));
						}
						finish();
						// Returning true keeps the WebView from trying to load the fnc address;
						// any other address returns false and loads normally.
						return true;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(helper.getSession().getServerHost() + "/login.php?skin=android");
	}
}
