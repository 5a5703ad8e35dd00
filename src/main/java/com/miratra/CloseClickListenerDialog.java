/*
 * Click handler that closes the browser dialog through its closeDialog method.
 */
package com.miratra;

import android.view.View;

public class CloseClickListenerDialog implements View.OnClickListener {
	private final WebBrowserDialog dialog;

	public CloseClickListenerDialog(WebBrowserDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.closeDialog();
	}
}
