/*
 * The dialog's WebView client; links load in place, as they do in the activity.
 */
package com.miratra;

public class ViewClientDialog extends ViewClientImpl {
	public ViewClientDialog(WebBrowserDialog dialog) {
	}
}
