/*
 * The dialog's download listener; downloads behave exactly as they do in the browser activity.
 */
package com.miratra;

public class DownloadListenerDialog extends DownloadListenerImpl {
	public DownloadListenerDialog(WebBrowserDialog dialog) {
	}
}
