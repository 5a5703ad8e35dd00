/*
 * Connects a WebView to the browser screen. Page titles go straight to the text view. A file
 * chooser request parks a one-shot handler on the activity, starts the picker, and answers the
 * page when the result comes back.
 */
package com.miratra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Puts the page title into the title view. With an activity, a page's file chooser is started as
 * request 100 and its result handed back to the page through the activity's resultHandler.
 */
public class ChromeClientImpl extends WebChromeClient {
	private final TextView titleView;
	private final MyWebBrowserActivity activity;

	public ChromeClientImpl(MyWebBrowserActivity activity) {
		this(activity.titleView, activity);
	}

	ChromeClientImpl(TextView titleView, MyWebBrowserActivity activity) {
		this.titleView = titleView;
		this.activity = activity;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		titleView.setText(title);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			final FileChooserParams fileChooserParams) {
		// There is no activity here, as in the dialog, so returning false tells the WebView that
		// no callback will come.
		if (activity == null) {
			return false;
		}
		activity.resultHandler = new ResultCallback() {
			@Override
			public void onResult(int resultCode, Intent data) {
				// Cleared first so that no later activity result reaches this page's callback.
				activity.resultHandler = null;
				// A cancel, a missing Intent or a missing Uri all give null, which tells the page
				// nothing was chosen.
				Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
				filePathCallback.onReceiveValue(picked == null ? null : new Uri[] { picked });
			}
		};
		try {
			activity.startActivityForResult(fileChooserParams.createIntent(), 100);
		} catch (ActivityNotFoundException e) {
			// With no picker app, the handler is dropped and the request goes back to the WebView.
			activity.resultHandler = null;
			return false;
		}
		return true;
	}
}
