/*
 * Hosts the Cocos2d-x game screen and gives native code a set of static entry points. Those static
 * methods work through currentActivity, which onCreate sets, so onCreate must run before any of
 * them. Downloads go to a MyDownloadService bound in onCreate. Its reference arrives later through
 * GameServiceConnection, and until then download requests do nothing or return false. Local
 * notifications go as Intents to MyNotificationService, each carrying a SERVICE_START_TYPE code,
 * and the lifecycle callbacks send it foreground, background and destroy codes. Payment, login and
 * account calls pass straight through to JniMgr.
 */
package com.veldevel;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.miratra.DownloadChecker;
import com.miratra.LocalNotification;
import com.miratra.MyDownloadService;
import com.game.sdk.jni.JniMgr;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity
{
	/**
	 * Set and cleared by GameServiceConnection; null until the bound service connects and again
	 * after it disconnects.
	 */
	static MyDownloadService downloadService = null;
	/**
	 * Becomes true once a mini download has started on the UI thread, and from then on image
	 * downloads skip the UI-thread hop. It is volatile because the UI thread writes it and
	 * whichever thread calls addAImageDownload reads it.
	 */
	static volatile boolean miniDownloadReady = false;

	private ServiceConnection serviceConnection;

	/**
	 * Set in onCreate; every static helper that posts to the UI thread or starts a service
	 * dereferences it.
	 */
	private static GameActivity currentActivity = null;

	public GameActivity() {
		serviceConnection = new GameServiceConnection(this);
	}


	/**
	 * Also serves as the extra key under which a LocalNotification is passed to
	 * MyNotificationService.
	 */
	public static final String MAIN_ACTIVITY_NAME = "com.veldevel.GameActivity";

	/**
	 * Extra key holding one of the codes below; MyNotificationService treats a missing key as
	 * SERVICE_START_FROM_INIT.
	 */
	public static final String SERVICE_START_TYPE = "startType";
	public static final int SERVICE_START_FROM_INIT = 0;
	public static final int SERVICE_START_FROM_GAME = 1;
	public static final int SERVICE_ADD_MSG_FROM_GAME = 2;
	public static final int SERVICE_DESTORY_ACTIVITY = 3;
	public static final int SERVICE_REMOVE_NOTIF_MSG = 4;
	public static final int SERVICE_REMOVE_ALL_NOTIFS_MSG = 5;
	public static final int SERVICE_ACTIVITY_BACKGROUND = 6;
	public static final int SERVICE_ACTIVITY_FOREGROUND = 7;

	public static final String SERVICE_REMOVE_TAG = "removeTag";


	// ====== Mini Download service ======
	private static class MiniDownloadTask implements Runnable {
		public int id;
		public String url;
		public String savePath;
		public String filename;

		public MiniDownloadTask(int id, String url, String savePath, String filename) {
			this.id = id;
			this.url = url;
			this.savePath = savePath;
			this.filename = filename;
		}

		@Override
		public void run() {
			// Runs on the UI thread; miniDownloadReady stays false when startDownload reports
			// false.
			boolean started = GameActivity.downloadService.startDownload(id, url, savePath, filename, true);
			if (started)
				GameActivity.miniDownloadReady = true;
		}
	}
	/**
	 * Returns false when DownloadChecker refuses or the service is not yet bound. A true result
	 * means only that the start was queued on the UI thread, not that the download began.
	 */
	public static boolean startMiniDownload(int id, String url, String savePath, String filename)
	{
		if (!DownloadChecker.canDownload(currentActivity, 0)) {
			return false;
		}

		if (downloadService != null) {
			currentActivity.runOnUiThread(new MiniDownloadTask(id, url, savePath, filename));
		} else
			return false;

		return true;
	}

	private static class StopDownloadTask implements Runnable {
		public StopDownloadTask() {

		}

		@Override
		public void run() {
			if (GameActivity.downloadService != null) {
				GameActivity.downloadService.stopDownLoadTask();
			}
		}
	}

	/**
	 * Clears miniDownloadReady at once, so later image downloads go back through the UI thread,
	 * while the stop itself is queued there. Always returns true, even with no service bound.
	 */
	public static boolean stopMiniDownload()
	{
		miniDownloadReady = false;
		if (downloadService != null) {
			currentActivity.runOnUiThread(new StopDownloadTask());
		}
		return true;
	}

	private static class ImageDownloadTask implements Runnable {
		public long id;
		public String url;
		public boolean cache;

		public ImageDownloadTask(long id, String url, boolean cache) {
			this.id = id;
			this.url = url;
			this.cache = cache;
		}

		@Override
		public void run() {
			if (GameActivity.downloadService != null) {
				GameActivity.downloadService.addImageDownload(id, url, cache);
			}
		}
	}
	/**
	 * Dropped silently when no service is bound. Once a mini download has started, the call goes
	 * straight to the service on the caller's thread; before that it is posted to the UI thread.
	 */
	public static void addAImageDownload(long id, String url, boolean cache) {
		if (GameActivity.downloadService == null) {
			return;
		}
		if (miniDownloadReady)
			downloadService.addImageDownload(id,url,cache);
		else
			currentActivity.runOnUiThread(new ImageDownloadTask(id, url, cache));
	}

	public static void addLocalNotification(int secDelay, int loopInterval, String title, String msg, boolean showSound, String soundFileName, int notifTag)
	{
		LocalNotification notif = new LocalNotification();
		notif.tag = notifTag;
		notif.title = title;
		notif.message = msg;
		// showTime is in whole seconds since the epoch, as the service compares it: secDelay 30 at
		// a clock of 1000 s gives 1030.
		notif.showTime = System.currentTimeMillis()/1000 + secDelay;
		// loopInterval becomes the repeat code the service reads: 3 reschedules daily, 5 every
		// minute, and 0 or any unlisted value shows only once.
		notif.repeatType = loopInterval;
		notif.playSound = showSound;
		notif.soundPath = soundFileName;

		Intent intent = new Intent();

		intent.setClass(currentActivity, MyNotificationService.class);
		// The service reads it back with getSerializableExtra under the same key.
		intent.putExtra(MAIN_ACTIVITY_NAME, notif);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ADD_MSG_FROM_GAME);

		currentActivity.startService(intent);
	}

	public static void removeLocalNotification(int notifTag)
	{
		Intent intent = new Intent();

		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_NOTIF_MSG);
		// The tag is also the id the service passes to NotificationManager, so a notification
		// already shown is cancelled too.
		intent.putExtra(SERVICE_REMOVE_TAG, notifTag);

		currentActivity.startService(intent);
	}

	public static void removeAllLocalNotifications()
	{
		Intent intent = new Intent();

		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_ALL_NOTIFS_MSG);

		currentActivity.startService(intent);
	}
	
	/**
	 * Tells the service the game is running; the service reloads its list from preferences when it
	 * holds none.
	 */
	private void startNotificationService()
	{
		Intent intent = new Intent();
		
		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_START_FROM_GAME);
		
		currentActivity.startService(intent);	
	}
	
	private void notifyActivityDestroyed()
	{
		Intent intent = new Intent();
		
		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_DESTORY_ACTIVITY);
		
		currentActivity.startService(intent);
	}

	/**
	 * Sent from onPause, after which the service switches to a 10-second timer;
	 * notifyActivityForeground sets it back to 60 seconds.
	 */
	private void notifyActivityBackground()
	{
		Intent intent = new Intent();

		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_BACKGROUND);

		currentActivity.startService(intent);
	}

	private void notifyActivityForeground()
	{
		Intent intent = new Intent();

		intent.setClass(currentActivity, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_FOREGROUND);

		currentActivity.startService(intent);
	}

	/**
	 * Returns true at the first listed asset missing under sResourcePath, and false when all exist
	 * or the list is empty.
	 */
	public static boolean checkNeedCopyAssets()
	{
        boolean flag = false;
        for (int index = 0; index < AssetList.files.length; index++) {
            String src = Cocos2dxHelper.sResourcePath + AssetList.files[index];
            File file = new File(src);
            if(!file.exists()){
                flag = true;
                break;
            }
        }
        return flag;
	}

	/**
	 * Passes the Resources folder name and the AssetList.files names, and returns whatever
	 * copyAssetsToDirInternal reports.
	 */
	public static long copyAssetsToDir(String dstDir)
	{
		return Cocos2dxHelper.copyAssetsToDirInternal(dstDir, "Resources", AssetList.files);
	}

	/**
	 * Maps 0, 1 and 2 to the app_name, copy_msg and recover_msg string resources, looked up by
	 * name; any other value gives an empty string. A name missing from the resources gives id 0,
	 * which getString rejects with an exception.
	 */
	public static String getProjectString(int i) {
		String str=null;
		switch(i)
		{
		case 0:
			int id = getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName() );
			str = getContext().getResources().getString(id);
			break;
		case 1:
			id = getContext().getResources().getIdentifier("copy_msg", "string", getContext().getPackageName() );
			str = getContext().getResources().getString(id);
			break;
		case 2:
			id = getContext().getResources().getIdentifier("recover_msg", "string", getContext().getPackageName() );
			str = getContext().getResources().getString(id);
			break;
		default:
			str = "";
			break;
		}
		return str;
	}

	/**
	 * Each SDK wrapper forwards to JniMgr; the boolean ones return true whatever JniMgr does.
	 */
	public static boolean initSDK(String linkbegin,int screen,String appid,String appkey)
	{
		JniMgr.initSDK(linkbegin, screen, appid, appkey);		
		return true;
	}

    public static boolean paySDK(float money,int payMethod,String serverId,String serverName,int amount,
			String roleid,String rolename,String extdata)
	{
		JniMgr.pay(money, payMethod, serverId, serverName, amount, roleid, rolename, extdata);
		return true;
	}

	public static String postInfoSDK(String roleId, String roleName, int rolelevel,
			int viplevel, String serverId, String servername)
	{
		return JniMgr.postInfoToPf(roleId, roleName, rolelevel, viplevel,
				serverId, servername);

	}

	public static String loginResultSDK()
	{
		return JniMgr.getLoginReturn();
	}

	public static void logoutSDK()
	{
		JniMgr.logout();
	}

	public static int isInvalidSDK()
	{
		return JniMgr.isUserInvalid();
	}

	public static void exitSDK()
	{
		JniMgr.exitSDK();
	}

	public static boolean isMusicEnabled(){
		return JniMgr.isMusicEnabled();
	}
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		// The name is turned into slash form, com/veldevel/GameActivity. It is registered before
		// super.onCreate so it is already in place while the base class sets up.
        Cocos2dxHelper.setGameActivityFullName(MAIN_ACTIVITY_NAME.replace(".", "/"));

        super.onCreate(savedInstanceState);

		// Assigned only after super.onCreate, so a static helper called during base-class setup
		// would still see the previous value or null.
		currentActivity = this;

		Cocos2dxHelper.retrieveAppWorkPath();
		
		org.cocos2dx.extensions.speech.f.a(this);

		resetScreenOriatation(0);

		// Writes the flag only when it is not already "true", so it is stored once.
		if (!Cocos2dxHelper.getStringForKey("shortcut_qingliu_1sdk", "").equals("true")) {
			Cocos2dxHelper.setStringForKey("shortcut_qingliu_1sdk", "true");
		}

		// The notification service is started and the download service bound here; downloadService
		// stays null until GameServiceConnection receives the binder.
		startNotificationService();
        bindService(new Intent(this, MyDownloadService.class), this.serviceConnection, android.content.Context.BIND_AUTO_CREATE);

		JniMgr.setCurrentActivity(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The colour sizes below ask for RGB565 with no alpha channel.
		final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// 16-bit depth buffer and 8-bit stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
	
	@Override
	protected void onDestroy() {
		// The service is told before super.onDestroy, while currentActivity still refers to this
		// activity, and it then switches to its 10-second timer.
		notifyActivityDestroyed();
		super.onDestroy();
        unbindService(this.serviceConnection);
		SFOnlineHelper.onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the one that brought the activity back,
		// such as a notification tap delivered with SINGLE_TOP.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// Background and foreground codes reach the service before the base class handles the
		// pause or resume.
		notifyActivityBackground();
		super.onPause();
		SFOnlineHelper.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}
	
	@Override
	protected void onResume() {
		notifyActivityForeground();
		super.onResume();
		SFOnlineHelper.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SFOnlineHelper.onStop(this);
	}

}
