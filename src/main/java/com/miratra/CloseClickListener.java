/*
 * Click handler that closes the browser activity through its closeBrowser method.
 */
package com.miratra;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
	private final MyWebBrowserActivity activity;

	public CloseClickListener(MyWebBrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.closeBrowser();
	}
}
