// Stand-in for the channel SDK's lifecycle helper: it keeps each lifecycle call it is given.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SFOnlineHelper {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void onDestroy(Activity activity) {
		calls.add("onDestroy");
	}

	public static void onPause(Activity activity) {
		calls.add("onPause");
	}

	public static void onRestart(Activity activity) {
		calls.add("onRestart");
	}

	public static void onResume(Activity activity) {
		calls.add("onResume");
	}

	public static void onStop(Activity activity) {
		calls.add("onStop");
	}
}
