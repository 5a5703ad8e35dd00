/*
 * WebView client shared by the browser activity and the browser dialog.
 */
package com.miratra;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Links open inside the WebView, not in another app. */
public class ViewClientImpl extends WebViewClient {
	ViewClientImpl() {
	}

	public ViewClientImpl(MyWebBrowserActivity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true after loading stops the WebView from handling the url a second time.
		view.loadUrl(url);
		return true;
	}
}
