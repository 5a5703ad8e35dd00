/*
 * Receives an activity's result code and Intent once an activity started for a result returns.
 */
package com.miratra;

import android.content.Intent;

public interface ResultCallback {
	void onResult(int resultCode, Intent data);
}
