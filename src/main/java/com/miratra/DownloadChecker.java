/*
 * Two static helpers for the game: a connectivity check made before downloading, and a reflective
 * call that returns null instead of throwing when the method is missing.
 */
package com.miratra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class DownloadChecker {
	/** True when a network is connected. The int is the game's own argument and asks nothing more. */
	public static boolean canDownload(Context context, int type) {
		// Without a ConnectivityManager or an active network, the answer is false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Calls a method that a device may lack. A missing or failing method is logged and skipped:
	 * the result is then null.
	 */
	public static Object invoke(Object target, String methodName, Class[] types, Object[] args) {
		try {
			// getMethod sees only public methods, inherited ones included. A void method also
			// yields null, so null alone does not mean the call failed.
			return target.getClass().getMethod(methodName, types).invoke(target, args);
		} catch (Exception e) {
			Log.d("DownloadChecker", "skipped " + methodName + ": " + e);
			return null;
		}
	}
}
