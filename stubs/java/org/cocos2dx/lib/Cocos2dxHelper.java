// Stand-in for the Cocos2d-x engine's Java helper: the members the app calls, working on the
// running activity. The native calls that would reach the game are kept in nativeCalls instead.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
	public static String sResourcePath;
	public static String gameActivityFullName;
	/** Each native call as "name(arg,arg)", in the order made. */
	public static final List<String> nativeCalls = Collections.synchronizedList(new ArrayList<String>());

	public static void setGameActivityFullName(String name) {
		gameActivityFullName = name;
	}

	public static void retrieveAppWorkPath() {
		sResourcePath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/";
	}

	private static SharedPreferences prefs() {
		return Cocos2dxActivity.getContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/** Copies assetDir/name of each listed file to dstDir/name; returns the bytes copied. */
	public static long copyAssetsToDirInternal(String dstDir, String assetDir, String[] files) {
		long copied = 0;
		byte[] buffer = new byte[8192];
		for (String name : files) {
			File target = new File(dstDir, name);
			target.getParentFile().mkdirs();
			try (InputStream in = Cocos2dxActivity.getContext().getAssets().open(assetDir + "/" + name);
					OutputStream out = new FileOutputStream(target)) {
				for (int n; (n = in.read(buffer)) != -1; copied += n) {
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return copied;
	}

	public static void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Cocos2dxActivity.getContext().startActivity(intent);
	}

	private static void keep(String call) {
		nativeCalls.add(call);
	}

	public static void nativeWebBrowserCloseClick(int origFps) {
		keep("nativeWebBrowserCloseClick(" + origFps + ")");
	}

	public static void nativeMiniDownloadProgress(int id, int offset, int total) {
		keep("nativeMiniDownloadProgress(" + id + "," + offset + "," + total + ")");
	}

	public static void nativeMiniDownloadEnd(int id, boolean success) {
		keep("nativeMiniDownloadEnd(" + id + "," + success + ")");
	}

	public static void nativeImageDownloadEnd(long id, String path) {
		keep("nativeImageDownloadEnd(" + id + "," + path + ")");
	}
}
