/*
 * Drives the in-game browser in both its forms, the activity and the dialog, through Robolectric
 * shadows. The WebView shadow records loads, history calls and the clients set on it, and the
 * application and activity shadows record started intents. Each test starts from a launched game
 * with the engine's call log cleared. It then checks what the screen shows and what it reports to
 * the engine on close.
 */
package com.miratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.qingliu.mhyxz.R;
import com.veldevel.AppStart;
import com.veldevel.GameActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	/**
	 * Never fetched; the shadow WebView only records it.
	 */
	private static final String URL = "http://127.0.0.1:8080/news.html";
	private final Application app = RuntimeEnvironment.getApplication();
	private GameActivity game;

	@Before
	public void startGame() throws Exception {
		// The dialog needs a running GameActivity. Clearing the log leaves only this test's engine
		// calls.
		game = AppStart.Host.launch().game.get();
		Cocos2dxHelper.nativeCalls.clear();
	}

	private MyWebBrowserActivity open(boolean navBarOn, boolean toolBarOn) {
		// origFPS is the number the engine gets back when the browser closes.
		Intent intent = new Intent(app, MyWebBrowserActivity.class).putExtra("url", URL)
				.putExtra("navBarOn", navBarOn).putExtra("toolBarOn", toolBarOn)
				.putExtra("hideCloseBtn", false).putExtra("origFPS", 30);
		// setup() runs create, start and resume, so the views and the WebView's clients are in
		// place.
		return Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();
	}

	private void assertOpensInSystemBrowser(String url) {
		// Each call takes the next recorded start, so two checks in a row see two separate
		// intents.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void browserActivityLoadsNavigatesAndClosesTellingTheEngine() {
		// With navBarOn false the top bar is hidden; with toolBarOn true the bottom bar shows.
		MyWebBrowserActivity browser = open(false, true);
		WebView web = browser.findViewById(R.id.webshow);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(URL, shadow.getLastLoadedUrl());
		assertEquals(View.GONE, browser.findViewById(R.id.MyLayout_top).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.MyLayout_bottom).getVisibility());

		shadow.getWebChromeClient().onReceivedTitle(web, "News");
		assertEquals("News", ((TextView) browser.findViewById(R.id.WebTitle)).getText().toString());
		// true means the link was taken over, and the shadow shows it loaded in the same WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, URL + "#more"));
		assertEquals(URL + "#more", shadow.getLastLoadedUrl());

		// Two history entries give the back and forward buttons somewhere to go.
		shadow.pushEntryToHistory(URL);
		shadow.pushEntryToHistory(URL + "#more");
		browser.findViewById(R.id.BackBtn).performClick();
		browser.findViewById(R.id.ForwardBtn).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		browser.findViewById(R.id.RefrashBtn).performClick();
		assertEquals(URL, shadow.getLastLoadedUrl());
		// The page button and a page download both go out as ACTION_VIEW intents to the system
		// browser.
		browser.findViewById(R.id.BrowserBtn).performClick();
		assertOpensInSystemBrowser(URL);
		shadow.getDownloadListener().onDownloadStart(URL + ".zip", "", "", "application/zip", 10);
		assertOpensInSystemBrowser(URL + ".zip");

		ViewGroup background = browser.findViewById(R.id.RelativeLayout_bg);
		// The close button is the last child of the background layout.
		background.getChildAt(background.getChildCount() - 1).performClick();
		assertTrue(browser.isFinishing());
		assertTrue(Cocos2dxHelper.nativeCalls.contains("nativeWebBrowserCloseClick(30)"));

		MyWebBrowserActivity second = open(true, false);
		assertEquals(View.GONE, second.findViewById(R.id.MyLayout_bottom).getVisibility());
		// The back key closes this freshly opened screen.
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(second.isFinishing());
	}

	@Test
	public void aPagesFileChooserIsAnsweredThroughRequest100() {
		MyWebBrowserActivity browser = open(true, true);
		WebView web = browser.findViewById(R.id.webshow);
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		// The array gives the lambda a slot it can write into.
		final Uri[][] chosen = new Uri[1][];
		// true means the picker was started and the page's callback will be answered.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value,
				new WebChromeClient.FileChooserParams() {
					public int getMode() { return MODE_OPEN; }
					public String[] getAcceptTypes() { return new String[] { "image/*" }; }
					public boolean isCaptureEnabled() { return false; }
					public CharSequence getTitle() { return null; }
					public String getFilenameHint() { return null; }
					public Intent createIntent() { return pick; }
				}));
		ShadowActivity shadow = shadowOf(browser);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		Uri photo = Uri.parse("content://media/photo/1");
		// The shadow passes the result to the activity, whose parked handler answers the page.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertArrayEquals(new Uri[] { photo }, chosen[0]);
	}

	@Test
	public void browserDialogFitsTheScreenAndClosesTellingTheEngine() {
		// A size of 100000 by 100000 is beyond any screen, so the dialog shrinks to the screen
		// width. The 45 comes back on close.
		WebBrowserDialog dialog = new WebBrowserDialog(game, URL, 100000, 100000, true, false, 45, true);
		dialog.show();
		WebView web = dialog.findViewById(R.id.webshow);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		int screenWidth = game.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(screenWidth, dialog.getWindow().getAttributes().width);
		// With these flags the top bar shows and the bottom one is hidden, the reverse of the
		// first activity above.
		assertEquals(View.GONE, dialog.findViewById(R.id.MyLayout_bottom).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.MyLayout_top).getVisibility());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Notice");
		assertEquals("Notice", ((TextView) dialog.findViewById(R.id.WebTitle)).getText().toString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URL + "?p=2"));
		assertEquals(URL + "?p=2", shadowOf(web).getLastLoadedUrl());

		ViewGroup background = dialog.findViewById(R.id.RelativeLayout_bg);
		background.getChildAt(background.getChildCount() - 1).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Cocos2dxHelper.nativeCalls.contains("nativeWebBrowserCloseClick(45)"));
	}
}
