/*
 * Shows the password recovery web page in a WebView with JavaScript enabled, and followed links
 * load inside the same view.
 */
package com.norsalio.mobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsalio.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordWebActivity extends NavigationDrawerActivity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.activity_forgot_password_web);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

		});

		// The query string is built and loaded only on first creation.
		if (savedInstanceState == null) {
			final String changeKey = getIntent().getStringExtra("change_key");
			final String username = getIntent().getStringExtra("username");
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			// When a "change_key" extra is present it is sent alone and the username is left out;
			// otherwise the username is sent. Either value is URL-encoded as UTF-8 into the query
			// string.
			if (changeKey != null) {

				parms.add(new BasicNameValuePair("ChangeKey", changeKey));
			} else {
				parms.add(new BasicNameValuePair("username", username));
			}
			final String url = "https://account.payments.example/login/forgotpassword.aspx?"
					+ URLEncodedUtils.format(parms, "UTF-8");
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
