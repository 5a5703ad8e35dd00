// Stand-in for the game's sign-in and billing SDK bridge: it takes each call and keeps it, with
// its arguments, in calls. Nobody signs in here, and a payment never succeeds.
package com.game.sdk.jni;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JniMgr {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static Activity currentActivity;
	/** Whether a payment goes through; only a test sets it. */
	public static boolean paySucceeds = false;

	private static void keep(String name, Object... args) {
		calls.add(name + Arrays.toString(args));
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		keep("setCurrentActivity", activity.getClass().getName());
	}

	public static void initSDK(String linkbegin, int screen, String appid, String appkey) {
		keep("initSDK", linkbegin, screen, appid, appkey);
	}

	public static boolean pay(float money, int payMethod, String serverId, String serverName, int amount,
			String roleid, String rolename, String extdata) {
		keep("pay", money, payMethod, serverId, serverName, amount, roleid, rolename, extdata);
		return paySucceeds;
	}

	public static String postInfoToPf(String roleId, String roleName, int rolelevel, int viplevel,
			String serverId, String servername) {
		keep("postInfoToPf", roleId, roleName, rolelevel, viplevel, serverId, servername);
		return "";
	}

	/** No one is signed in: an empty answer. */
	public static String getLoginReturn() {
		keep("getLoginReturn");
		return "";
	}

	public static void logout() {
		keep("logout");
	}

	/** 1: no valid user, as nobody signs in here. */
	public static int isUserInvalid() {
		keep("isUserInvalid");
		return 1;
	}

	public static void exitSDK() {
		keep("exitSDK");
	}

	public static boolean isMusicEnabled() {
		keep("isMusicEnabled");
		return true;
	}
}
