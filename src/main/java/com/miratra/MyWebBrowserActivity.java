/*
 * Shows a full-screen in-app browser as its own Activity, configured entirely by the extras of the
 * launching intent. onCreate reads those extras and inflates the layout, then wires the toolbar
 * buttons and adds a close button. Only then does it configure the WebView and load the URL, so
 * the views exist before they are used. closeBrowser, which the back key calls, finishes the
 * activity and passes the stored frame rate back through
 * Cocos2dxHelper.nativeWebBrowserCloseClick. The toolbar buttons move through history, reload the
 * starting URL or hand it to Cocos2dxHelper.openURL.
 */
package com.miratra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qingliu.mhyxz.R;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebBrowserActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Starting address from the intent; refresh and the external-browser button always use this
	 * value, not the page currently shown.
	 */
	private String url;
	/**
	 * When set, receives the results of activities started with request code 100.
	 */
	ResultCallback resultHandler;
	private WebView webView;
	private Button backButton, forwardButton, refreshButton, browserButton;
    private boolean navBarVisible;
    private boolean toolBarVisible;
    private boolean hideCloseButton;
    /**
     * Frame rate handed back to native code when the browser closes; 60 unless the intent supplies
     * origFPS.
     */
    private int origFps;
	private RelativeLayout topLayout = null;
	private RelativeLayout bottomLayout = null;
	private RelativeLayout backgroundLayout = null;
	TextView titleView;
	
	public MyWebBrowserActivity() {
		origFps = 60;
	}
	
	/**
	 * Requires setContentView to have run, since every findViewById here searches the inflated
	 * web_browser layout.
	 */
	private void initViews() {
		webView = (WebView) findViewById(R.id.webshow);
		backButton = (Button) findViewById(R.id.BackBtn);
		forwardButton = (Button) findViewById(R.id.ForwardBtn);
		refreshButton = (Button) findViewById(R.id.RefrashBtn);
		browserButton = (Button) findViewById(R.id.BrowserBtn);
		titleView = (TextView) findViewById(R.id.WebTitle);

		topLayout = (RelativeLayout)findViewById(R.id.MyLayout_top);
		bottomLayout = (RelativeLayout)findViewById(R.id.MyLayout_bottom);
		backgroundLayout = (RelativeLayout)findViewById(R.id.RelativeLayout_bg);

		// Each button uses a system drawable as its background and routes its clicks to onClick.
		backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
		backButton.setOnClickListener(this);
		
		forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
		forwardButton.setOnClickListener(this);
		
		refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
		refreshButton.setOnClickListener(this);
		
		browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
		browserButton.setOnClickListener(this);
		
		// GONE removes a hidden bar from the layout as well as from view.
		if(!navBarVisible) {
			topLayout.setVisibility(View.GONE);
		}
		
		if(!toolBarVisible) {
			bottomLayout.setVisibility(View.GONE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setupWebView() {
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setAllowFileAccess(true);
		s.setDomStorageEnabled(true);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setUseWideViewPort(true);
		s.setSupportZoom(true);
		
		// Further settings, applied through reflection
		DownloadChecker.invoke(webView, "removeJavascriptInterface", new Class[]{String.class}, new Object[]{"searchBoxJavaBridge_"});
		DownloadChecker.invoke(s, "setLoadWithOverviewMode", new Class[]{boolean.class}, new Object[]{true});
		DownloadChecker.invoke(s, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
		DownloadChecker.invoke(s, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
		DownloadChecker.invoke(s, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
		DownloadChecker.invoke(s, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
		DownloadChecker.invoke(s, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// History, form data and cache are cleared before loading, so nothing from an earlier page
		// carries into this session.
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		webView.requestFocus();
		webView.setDownloadListener(new DownloadListenerImpl(this));
		webView.setWebChromeClient(new ChromeClientImpl(this));
		webView.setWebViewClient(new ViewClientImpl(this));
		// Loaded last, after all settings and callbacks are in place, so they already apply to the
		// first page.
		webView.loadUrl(url);
	}
	@SuppressWarnings("deprecation")
	private void addCloseButton()
	{
		// The 60 by 60 pixel button is added to the background layout first, and its position is
		// set afterwards.
		Button close = new Button(this);
		close.setWidth(60);
		close.setHeight(60);
		backgroundLayout.addView(close);
		backgroundLayout.requestLayout();
		// A hidden close button still takes clicks; it is only drawn transparent.
		if(hideCloseButton)
			close.setBackgroundColor(Color.TRANSPARENT);
		else
			close.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setOnClickListener(new CloseClickListener(this));
		ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(close.getLayoutParams());
		// Puts the button's right edge 16 pixels from the display's right edge: on a
		// 1280-pixel-wide display the left margin is 1280 - 60 - 16 = 1204.
		mp.leftMargin = this.getWindowManager().getDefaultDisplay().getWidth()-60-16;
		mp.topMargin = 8;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mp);
		close.setLayoutParams(layoutParams);
		close.requestLayout();
	}
	
	protected void closeBrowser()
	{
		finish();
		// finish only schedules the activity's end, so this native call still runs with the stored
		// frame rate.
		Cocos2dxHelper.nativeWebBrowserCloseClick(origFps);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other request codes, or a missing handler, go only to the superclass.
      if(requestCode == 100 && resultHandler != null) {
        resultHandler.onResult(resultCode, data);
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by their view IDs from the layout.
		switch (v.getId()) {
		case R.id.BackBtn:
			webView.goBack();
			break;

		case R.id.ForwardBtn:
			webView.goForward();
			break;

		case R.id.RefrashBtn:
			webView.loadUrl(url);
			break;
		case R.id.BrowserBtn:
			Cocos2dxHelper.openURL(url);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views use it.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras; missing booleans read as false, so both bars are hidden
		// and the close button is drawn unless the caller asks otherwise.
		url = bundle.getString("url");
		navBarVisible = bundle.getBoolean("navBarOn");
		toolBarVisible = bundle.getBoolean("toolBarOn");
		hideCloseButton = bundle.getBoolean("hideCloseBtn");
		origFps = bundle.getInt("origFPS", 60);
		setContentView(R.layout.web_browser);
		initViews();
		addCloseButton();
		setupWebView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back closes through closeBrowser, and the key event still reaches the superclass
			// afterwards.
			closeBrowser();
		}
		return super.onKeyDown(keyCode, event);
	}
}
