// Stand-in for the Cocos2d-x engine's Java activity: an Activity that keeps the running instance
// and shows the view that onCreateView() gives. No engine is started.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	/** The running activity, as the engine keeps it. */
	private static Cocos2dxActivity current;

	public static Context getContext() {
		return current;
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		// The engine nests this view in a layout with an edit box.
		setContentView(onCreateView());
	}

	/** The engine's own orientation reset; the stand-in keeps the orientation it has. */
	public void resetScreenOriatation(int orientation) {
	}
}
