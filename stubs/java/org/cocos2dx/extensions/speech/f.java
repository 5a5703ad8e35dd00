// Stand-in for the engine's speech extension: it only keeps the context it is set up with.
package org.cocos2dx.extensions.speech;

import android.content.Context;

public class f {
	public static Context context;

	public static void a(Context c) {
		context = c;
	}
}
