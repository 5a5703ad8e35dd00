/*
 * Shows the same in-app browser as a Dialog over a Cocos2dxActivity instead of as a separate
 * Activity, sized by the caller and capped to the screen. The constructor clamps and stores the
 * size. onCreate inflates the layout, applies the size to the window, wires the toolbar and close
 * button, and then configures the WebView and loads the URL. closeDialog, which the back key
 * calls, reports the stored frame rate to native code before dismissing. The toolbar buttons move
 * through history, reload the starting URL or hand it to Cocos2dxHelper.openURL.
 */
package com.miratra;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qingliu.mhyxz.R;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WebBrowserDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Translucent theme without a title bar, passed to the Dialog superclass for every instance.
	 */
	private static int defaultTheme = android.R.style.Theme_Translucent_NoTitleBar;
	private String url;
	private WebView webView;
	private Button backButton, forwardButton, refreshButton, browserButton;
    private boolean navBarVisible;
    private boolean toolBarVisible;
    private boolean hideCloseButton;
    private int origFps = 60;
	private RelativeLayout topLayout = null;
	private RelativeLayout bottomLayout = null;
	private RelativeLayout backgroundLayout = null;
	TextView titleView;
	/**
	 * Requested width and height after clamping to the screen; used both for the window size and
	 * for placing the close button.
	 */
	private int windowWidth;
	private int windowHeight;
	/**
	 * Held weakly so an open dialog does not by itself keep the owning activity reachable.
	 */
	WeakReference<Cocos2dxActivity> ownerActivity;
	
	public WebBrowserDialog(final Cocos2dxActivity owner, String url, int width, int height,
			boolean navBarOn, boolean toolBarOn, int origFPS, boolean hideCloseBtn) {
		super(owner, defaultTheme);

		navBarVisible = navBarOn;
		toolBarVisible = toolBarOn;
		hideCloseButton = hideCloseBtn;
		this.url = url;
		Window window = getWindow();
		int screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
		int ww = width;
		int wh = height;
		// Each dimension is capped on its own: a 2000 by 800 request on a 1280 by 720 screen
		// becomes 1280 by 720, while 600 by 400 is kept as given.
		if (wh > screenHeight) wh = screenHeight;
		if (width >  screenWidth) ww = screenWidth;
		windowWidth = ww;
		windowHeight = wh;
		ownerActivity = new WeakReference<Cocos2dxActivity>(owner);
		origFps = origFPS;
	}
	
	private void applyWindowSize()
	{
		Window window=getWindow();
		// Writes the clamped size into the window's layout attributes, which sizes the dialog
		// itself.
		WindowManager.LayoutParams wl=window.getAttributes();             
		wl.width=windowWidth;             
		wl.height=windowHeight;             
		window.setAttributes(wl);
	}

	/**
	 * Needs the layout inflated first, since every view is looked up in it.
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

		backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
		backButton.setOnClickListener(this);
		
		forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
		forwardButton.setOnClickListener(this);
		
		refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
		refreshButton.setOnClickListener(this);
		
		browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
		browserButton.setOnClickListener(this);
		
		if(!navBarVisible) {
			topLayout.setVisibility(View.GONE);
		}
		
		if(!toolBarVisible) {
			bottomLayout.setVisibility(View.GONE);
		}
		
		// Called last, once backgroundLayout has been looked up, because the button is added to
		// it.
		addCloseButton();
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
		// Clearing before the load keeps an earlier page's history, form data and cache out of
		// this dialog.
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		webView.requestFocus();
		webView.setDownloadListener(new DownloadListenerDialog(this));
		webView.setWebChromeClient(new ChromeClientDialog(this));
		webView.setWebViewClient(new ViewClientDialog(this));
		// Loaded only after the settings and callbacks are set, so the first page already uses
		// them.
		webView.loadUrl(url);
	}
	private void addCloseButton()
	{
		// Dialog is not a Context, so the button is built from getContext().
		Button close = new Button(getContext());
		close.setWidth(60);
		close.setHeight(60);
		backgroundLayout.addView(close);
		backgroundLayout.requestLayout();
		// A hidden close button still takes clicks; only its drawing is transparent.
		if(hideCloseButton)
			close.setBackgroundColor(Color.TRANSPARENT);
		else
			close.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setOnClickListener(new CloseClickListenerDialog(this));
		ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(close.getLayoutParams());
		// Placed from the dialog's width rather than the display's: for a 1000-pixel-wide dialog
		// the left margin is 1000 - 60 - 16 = 924, which leaves 16 pixels to the right edge.
		mp.leftMargin = windowWidth-60-16;
		mp.topMargin = 8;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mp);
		close.setLayoutParams(layoutParams);
		close.requestLayout();
	}
	
	protected void closeDialog()
	{
		// Native code is told the frame rate before the dialog is dismissed.
		Cocos2dxHelper.nativeWebBrowserCloseClick(origFps);
		dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BackBtn:
			webView.goBack();
			break;

		case R.id.ForwardBtn:
			webView.goForward();
			break;

		case R.id.RefrashBtn:
			// Refresh reloads the starting URL, not the page now shown; the browser button opens
			// that same starting URL.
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
		setContentView(R.layout.web_browser);
		// The layout must exist before views are looked up, and the WebView is configured only
		// after initViews has found it.
		applyWindowSize();
		initViews();
		setupWebView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back closes the dialog, and the key event still passes to the superclass afterwards.
			closeDialog();
		}
		return super.onKeyDown(keyCode, event);
	}
}
