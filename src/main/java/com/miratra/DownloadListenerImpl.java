/*
 * Hands every download a page starts to the engine's URL opener instead of saving it inside the
 * app.
 */
package com.miratra;

import android.webkit.DownloadListener;

import org.cocos2dx.lib.Cocos2dxHelper;

/** A download link from the page goes to the system browser, as the BrowserBtn does. */
public class DownloadListenerImpl implements DownloadListener {
	/**
	 * Used by the dialog subclass, which has no activity to pass.
	 */
	DownloadListenerImpl() {
	}

	public DownloadListenerImpl(MyWebBrowserActivity activity) {
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		Cocos2dxHelper.openURL(url);
	}
}
