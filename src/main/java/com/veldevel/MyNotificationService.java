/*
 * Keeps a list of scheduled local notifications, stores it in the EnginePrefsName_ preferences,
 * and shows each one once its time in seconds has come. Commands arrive as Intents in onStart,
 * keyed by SERVICE_START_TYPE, to add, remove or clear entries and to report the game moving to
 * the background or foreground. Each entry is stored under four per-tag keys, plus an
 * underscore-joined tag list in notif_alltags, and restoreNotificationsFromPrefs rebuilds the list
 * from them. A Timer runs BackgroundTimerTask at once and then every 60 seconds in the foreground
 * or every 10 seconds in the background. showDueNotifications shows due entries, moves repeating
 * ones forward and drops one-shot ones.
 */
package com.veldevel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.miratra.LocalNotification;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MyNotificationService extends Service {
	/**
	 * Static, so it outlives a single service instance; scheduleNotification keeps at most one
	 * entry per tag.
	 */
	private static List<LocalNotification> pendingNotifications = new ArrayList<LocalNotification>();
	private Timer timer = null;
	long lastCheckTime = 0;
	long lastSyncTime = 0;
	/**
	 * Set by onStart: true, with the time in seconds, when the game goes to the background or is
	 * destroyed; false and 0 when it returns.
	 */
	boolean inBackground = false;
	long backgroundSince = 0; // 0 means foreground

	public MyNotificationService() {
	}

	public MyNotificationService(Context context) {
	}


	public void removePreference(String key) {

        // Each preference helper opens the same file, and commit writes synchronously before
        // returning.
        SharedPreferences settings = getSharedPreferences("EnginePrefsName_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
        return;
	}
	
	public void savePreference(String key, String value) {
    	SharedPreferences settings = getSharedPreferences("EnginePrefsName_", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, value);
	    editor.commit();
	    return;
	}
	
	public String loadPreference(String key, String defaultValue) {
        SharedPreferences settings = getSharedPreferences("EnginePrefsName_", Context.MODE_PRIVATE); 
        return settings.getString(key, defaultValue);
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// load all pending notifications data from prefs
		restoreNotificationsFromPrefs();

		startTimer(60); // run every 60 seconds at first
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}

	}


	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			boolean bSave = true;

			LocalNotification lastNotification = null;

			// A missing code falls back to SERVICE_START_FROM_INIT. After the switch, bSave and
			// lastNotification decide whether one entry and the tag list are written.
			int startType = intent
					.getIntExtra(GameActivity.SERVICE_START_TYPE,
							GameActivity.SERVICE_START_FROM_INIT);
			switch (startType) {
				// With entries in memory the newest is saved again; with none, the list is
				// reloaded from preferences and nothing is written back.
				case GameActivity.SERVICE_START_FROM_GAME: {
					int nNotifs = pendingNotifications.size();
					if (nNotifs > 0) {
						lastNotification = pendingNotifications.get(nNotifs-1);
					} else {
						restoreNotificationsFromPrefs();
						bSave = false;
					}
				}
				break;
				case GameActivity.SERVICE_START_FROM_INIT: {
					int nNotifs = pendingNotifications.size();
					if (nNotifs > 0) {
						lastNotification = pendingNotifications.get(nNotifs-1);
					} else {
						restoreNotificationsFromPrefs();
						bSave = false;
					}
				}
				break;
				case GameActivity.SERVICE_ADD_MSG_FROM_GAME: {
					// scheduleNotification replaces any entry with the same tag, so adding tag 5
					// twice leaves one entry holding the second data.
					LocalNotification notif = (LocalNotification)intent.getSerializableExtra(GameActivity.MAIN_ACTIVITY_NAME);
					if ( notif != null ) {
						scheduleNotification(notif);
						lastNotification = notif;
					}
				}
				break;
				// Both branches switch to background mode with a 10-second timer; only a non-empty
				// list saves its newest entry again.
				case GameActivity.SERVICE_DESTORY_ACTIVITY: {
					int nNotifs = pendingNotifications.size();
					if (nNotifs > 0) {
						lastNotification = pendingNotifications.get(nNotifs-1);
						bSave = true;

						inBackground = true;
						backgroundSince = System.currentTimeMillis()/1000; // record the backgroundSince
						startTimer(10);
					} else {
						restoreNotificationsFromPrefs();

						inBackground = true;
						backgroundSince = System.currentTimeMillis()/1000; // record the backgroundSince
						startTimer(10);

						lastNotification = null;
						bSave = false;
					}
				} break;
				// lastNotification stays null, so nothing is written even though bSave is true.
				case GameActivity.SERVICE_ACTIVITY_BACKGROUND: {
					lastNotification = null;
					bSave = true;

					inBackground = true;
					backgroundSince = System.currentTimeMillis()/1000; // record the backgroundSince
					startTimer(10);
				} break;
				case GameActivity.SERVICE_ACTIVITY_FOREGROUND: {
					inBackground = false;
					backgroundSince = 0;
					bSave = false;
					startTimer(60);
				} break;
				// The tag is dropped from memory and preferences, and its shown notification is
				// cancelled by the same id that showNotification uses. notif_alltags is then
				// rewritten from the remaining list.
				case GameActivity.SERVICE_REMOVE_NOTIF_MSG: {
					int removeTag = intent.getIntExtra(GameActivity.SERVICE_REMOVE_TAG, 0);
					removeNotificationByTag(removeTag);
					String tagStr = "";
					try {
						tagStr = String.valueOf(removeTag);
					}catch (Exception e) {
					}
					if (!tagStr.isEmpty()) {
						deleteNotificationData(tagStr);
					}
					NotificationManager manager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
					manager.cancel(removeTag);
					bSave = false;
					saveNotificationTags();
				}
				break;
				// Clears the list and each stored tag's data, then empties notif_alltags;
				// lastNotification stays null, so nothing is saved after the switch.
				case GameActivity.SERVICE_REMOVE_ALL_NOTIFS_MSG: {
					pendingNotifications.clear();
					String allTags = loadPreference("notif_alltags", "");
					if (allTags != null && !allTags.equals("")) {
						String[] tagArr = allTags.split("_");
						for (String notifTag : tagArr) {
							if (notifTag != null && !notifTag.equals("")) {
								deleteNotificationData(notifTag);
							}
						}
						savePreference("notif_alltags", "");
						bSave = false;
					}
					break;
				}
			}

			if (bSave && lastNotification != null) {
				saveNotification(lastNotification);
				saveNotificationTags();
			}
		}
	}


	/**
	 * Rebuilds the list from preferences, dropping whatever it held. For notif_alltags "3_x_17", x
	 * is skipped as not a number while 3 and 17 are loaded. A tag with an empty message or time is
	 * skipped too, though its keys stay in preferences.
	 */
	private void restoreNotificationsFromPrefs() {

		int notifTag;
		String title, msg;
		long showTime;
		int repeatType;
		pendingNotifications.clear();

		String allTags = loadPreference("notif_alltags", "");
		if (allTags != null && !allTags.equals("")) {
			String[] tagArr = allTags.split("_");
			for (String tagStr : tagArr) {
				if (tagStr != null && !tagStr.equals("")) {
					try {
						notifTag = Integer.parseInt(tagStr);
					} catch (NumberFormatException e) {
						Log.d("System.out", "notifTag:" + tagStr + "parseInt error");
						continue;
					}
					// get data and create a new Notification object to add to pendingNotifications
					title = loadPreference("notif_title_" + tagStr, "");
					msg = loadPreference("notif_msg_" + tagStr, "");
					if (msg == null || msg.equals("")) {
						continue;
					}

					String showTimeStr = loadPreference("notif_time_" + tagStr, "");
					if (showTimeStr == null || showTimeStr.equals("")) {
						continue;
					}
					try {
						showTime = Long.parseLong(showTimeStr);
					} catch (NumberFormatException e) {
						// showTimeStr created from String.valueOf(long), should not goto here
						showTime = System.currentTimeMillis()/1000;
					}

					String repeatTypeStr = loadPreference("notif_repeat_" + tagStr, "");
					if (repeatTypeStr == null || repeatTypeStr.equals("")) {
						repeatType = 0;
					}else {
						repeatType = 0;
						try {
							repeatType = Integer.parseInt(repeatTypeStr);
						} catch (NumberFormatException e) {
							// keep the default repeat type
						}
					}
					// Sound settings are not stored, so every restored entry plays the default
					// sound.
					LocalNotification notif = new LocalNotification(title, msg, showTime, repeatType, true, "", notifTag);

					scheduleNotification(notif);
			} }
		
		}
	}


	/**
	 * Replaces any running timer with a daemon Timer whose task runs at once and then every
	 * interval seconds: 10 gives a period of 10000 ms.
	 */
	private void startTimer(float interval) {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		timer = new Timer(true);

		long delayMillis = 0;
		long periodMillis = (long) (interval * 1000f);
		timer.schedule(new BackgroundTimerTask(this), delayMillis, periodMillis);
	}


	/**
	 * Removes only the first entry with the tag; the break also keeps the index loop valid after
	 * the list shrinks.
	 */
	private void removeNotificationByTag(int notifTag) {
		int nNotifs = pendingNotifications.size();
		if(nNotifs > 0) {
			for(int i=0; i<nNotifs; i++) {
				LocalNotification notif = pendingNotifications.get(i);
				if (notif != null && notifTag == notif.tag) {
					pendingNotifications.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * currentTime is in seconds like showTime, and an entry is due once currentTime reaches
	 * showTime.
	 */
	void showDueNotifications(long currentTime) {

		int nNotifs = pendingNotifications.size();
		if(nNotifs > 0) {
			List<LocalNotification> notifsNeedRemove = new ArrayList<LocalNotification>();
			for (int i=0; i<nNotifs; i++) {
				LocalNotification notif = pendingNotifications.get(i);
				long timespan = currentTime - notif.showTime;
				// A due notification is shown only while it is under an hour late. With showTime
				// 1000, any currentTime from 1000 to 4599 shows it. A later one is not shown, but
				// is still rescheduled or dropped below.
				if ( notif != null && 0<=timespan ) {
					if (timespan<3600) { // 1 hour
						showNotification(notif);
						Log.d("System.out", "showNotification");
					}
					// The next time counts from currentTime, not from the old showTime: a daily
					// entry due at 1000 but handled at 1500 next falls due at 87900.
					switch (notif.repeatType) {
						case 6: // every second
							notif.showTime = currentTime + 1;
							saveNotification(notif);
							break;
						case 5: // every minute
							notif.showTime = currentTime + 60;
							saveNotification(notif);
							break;
						case 4: // every hour
							notif.showTime = currentTime + 60*60;
							saveNotification(notif);
							break;
						case 3: // every day
							notif.showTime = currentTime + 60*60*24;
							saveNotification(notif);
							break;
						case 7: // every week
							notif.showTime = currentTime + 60*60*24*7;
							saveNotification(notif);
							break;
						case 2: // every 30 days
							notif.showTime = currentTime + 60*60*24*30;
							saveNotification(notif);
							break;
						case 8: // every 90 days
							notif.showTime = currentTime + 60*60*24*90;
							saveNotification(notif);
							break;
						case 1: // every 365 days
							notif.showTime = currentTime + 60*60*24*365;
							saveNotification(notif);
							break;
						// Data is deleted only when notif_alltags is non-empty and holds the tag's
						// text, but the entry leaves the list either way.
						default:
							// one-shot notification: remove its data
							String allTags = loadPreference("notif_alltags", "");
							if (!allTags.isEmpty()) {
								String tagStr = "";
								try {
									tagStr = String.valueOf(notif.tag);
								}catch (Exception e) {
								}
								if (!tagStr.isEmpty()) {
									// if contains, remove it
									if (allTags.contains(tagStr)) {
										deleteNotificationData(tagStr);
									}
								}
							}
							notifsNeedRemove.add(notif);
							break;
					} } 
				
			}
			
			// Removal waits until after the loop so the index walk over pendingNotifications is
			// not disturbed; the tag list is rewritten only when something was dropped.
			int num = notifsNeedRemove.size();			
			for(int i=0;i<num;i++) {
				LocalNotification notif = notifsNeedRemove.get(i);
				pendingNotifications.remove(notif);
			}

			if (num > 0) {
				saveNotificationTags();
			}
		}
		else {
			Log.d("System.out", "no push message");
		}
	
	}
	

	/**
	 * Writes the tags in list order joined by underscores: tags 3 and 17 give "3_17", and an empty
	 * list gives an empty string.
	 */
	private void saveNotificationTags() {

		int nNotifs = pendingNotifications.size();
		if(nNotifs != 0) {
			String allTags = "";
			for (int i=0; i<nNotifs; i++) {
				LocalNotification notif = pendingNotifications.get(i);
				if ( notif != null) {
					String notifTag = "";
					try {
						notifTag = String.valueOf(notif.tag);
					}catch (Exception e) {
						continue;
					}
					if (!allTags.isEmpty()) {
						allTags = allTags + "_";
					}
					allTags = allTags + notifTag;
				}
			}

			savePreference("notif_alltags", allTags);
		}
		else {
			savePreference("notif_alltags", "");
		}

	}

	/**
	 * Writes the four per-tag keys, each with its own commit; playSound and soundPath are not
	 * stored, and the tag list is left to saveNotificationTags.
	 */
	private void saveNotification(LocalNotification notif) {

		String notifTag = "";
		try {
			notifTag = String.valueOf(notif.tag);
		}catch (Exception e) {
			Log.d("System.out", "saveNotifMsg error");
			return;
		}

		try {
			savePreference( "notif_title_" + notifTag, notif.title);
			savePreference("notif_msg_" + notifTag, notif.message);
			savePreference("notif_time_" + notifTag, String.valueOf(notif.showTime));
			savePreference("notif_repeat_" + notifTag, String.valueOf(notif.repeatType));
		}catch (Exception e) {
		}

	}

	/**
	 * Removes only the per-tag keys; notif_alltags keeps listing the tag until
	 * saveNotificationTags or the caller rewrites it.
	 */
	private void deleteNotificationData(String notifTag) {
		removePreference("notif_title_" + notifTag );
		removePreference("notif_msg_" + notifTag );
		removePreference("notif_time_" + notifTag );
		removePreference("notif_repeat_" + notifTag );	

	}


	/**
	 * Removing before adding moves a re-added tag to the end, where onStart looks for the newest
	 * entry.
	 */
	private void scheduleNotification(LocalNotification notif) {

		removeNotificationByTag(notif.tag);
		pendingNotifications.add(notif);
	}


	@SuppressLint("NewApi")
	public void showNotification(LocalNotification notif) {

		// Tapping opens GameActivity; with SINGLE_TOP, an instance already on top receives it
		// through onNewIntent.
		final Intent notificationIntent = new Intent(this, GameActivity.class);

		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, updated in place.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String icon = "icon";
		// Looks up a drawable named icon through GameActivity's static context, so that context
		// must already be set.
		int iconId = GameActivity.getContext().getResources().getIdentifier(icon, "drawable", GameActivity.getContext().getPackageName());	
		
		Notification notification = null;
		// Below Jelly Bean the notification is filled in by hand, with setLatestEventInfo reached
		// through reflection; a failure there is only printed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			notification = new Notification();

			// setLatestEventInfo is called through reflection
			try {
				Method setLatestEventInfo = Notification.class.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				setLatestEventInfo.invoke(notification, this, notif.title, notif.message, pendingIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			notification.icon = iconId;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;			
			notification.tickerText = notif.message;

		}
		else {
			Notification.Builder builder = new Notification.Builder(this)
					.setAutoCancel(true)
					.setContentTitle(notif.title)
					.setContentText(notif.message)
					.setContentIntent(pendingIntent)
					.setSmallIcon(iconId)
					.setTicker(notif.message);

			notification = builder.build();
			
		}



		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notification.when = System.currentTimeMillis();

		if (notif.playSound) {
			if ( !TextUtils.isEmpty(notif.soundPath) ) {
				notification.sound = Uri.parse(notif.soundPath);
			} else {
				notification.defaults = Notification.DEFAULT_SOUND;
			}
		} else {
			// Without sound, only the DEFAULT_SOUND bit is cleared from defaults.
			notification.defaults &= ~Notification.DEFAULT_SOUND;
		}
		
		// The tag is the notification id, so a later notification with the same tag replaces the
		// one shown, and cancel(tag) removes it.
		mNotificationManager.notify(notif.tag, notification);		
	}
}
