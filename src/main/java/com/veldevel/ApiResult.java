/*
 * Parses the account server's JSON reply, or carries an error made locally.
 */
package com.veldevel;

import org.json.JSONException;
import org.json.JSONObject;

/** The account server's answer: {"code":0,"message":"","account":"…","password":"…"}. */
class ApiResult {
	int code;
	String message;
	String account;
	String password;

	ApiResult(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		// A missing or non-integer code throws JSONException; a missing text field becomes "".
		code = json.getInt("code");
		message = json.optString("message");
		account = json.optString("account");
		password = json.optString("password");
	}

	/**
	 * account and password stay null here.
	 */
	ApiResult(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
