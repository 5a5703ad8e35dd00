/*
 * Title-only chrome client for the browser dialog; with no activity, page file choosers are
 * declined.
 */
package com.miratra;

public class ChromeClientDialog extends ChromeClientImpl {
	public ChromeClientDialog(WebBrowserDialog dialog) {
		super(dialog.titleView, null);
	}
}
