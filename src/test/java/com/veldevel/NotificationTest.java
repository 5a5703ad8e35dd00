/*
 * Robolectric tests of local notifications. GameActivity's add and remove calls keep each
 * notification in the "EnginePrefsName_" preferences under per-tag notif_title_, notif_msg_,
 * notif_time_ and notif_repeat_ keys, plus an underscore-joined notif_alltags list.
 * MyNotificationService, through BackgroundTimerTask passes, shows the due ones, then drops
 * one-shots or moves repeating ones on. The tests read the preferences and Robolectric's shadow
 * NotificationManager to see the effect. Because the service runs its own first pass on its timer
 * thread, a test waits for that pass before running one by hand.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.qingliu.mhyxz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Set by each test's launch, so prefs() and shown() only work after it.
	 */
	private AppStart.Host host;

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return host.app.getSharedPreferences("EnginePrefsName_", 0);
	}

	private ShadowNotificationManager shown() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Waits for the service's own first timer pass, so that the pass the test runs is the next. */
	private MyNotificationService service() throws InterruptedException {
		MyNotificationService service = host.notifications.get();
		// Polls every 10 ms for at most 500 tries, about 5 s, while lastCheckTime is still 0; if
		// it never changes, the service is returned anyway.
		for (int i = 0; i < 500 && service.lastCheckTime == 0; i++) {
			Thread.sleep(10);
		}
		return service;
	}

	@Test
	public void scheduledNotificationsShowWhenDueRepeatAndAreRemoved() throws Exception {
		host = AppStart.Host.launch();
		// Delay 0 makes it due at once, and repeat 0 makes tag 3 a one-shot.
		GameActivity.addLocalNotification(0, 0, "Once", "one-shot", true, "", 3);
		// Repeat value 5 with false in the fifth place: the checks below expect no default sound
		// and a next time 60 s on.
		GameActivity.addLocalNotification(0, 5, "Every minute", "repeats", false, "", 17);
		host.deliver();
		// Tags are joined with "_" in the order added.
		assertEquals("3_17", prefs().getString("notif_alltags", ""));
		assertEquals("Once", prefs().getString("notif_title_3", ""));
		assertEquals("5", prefs().getString("notif_repeat_17", ""));

		MyNotificationService service = service();
		service.lastCheckTime = 0;
		// Seconds, the unit of the stored notif_time_ values; for example, before = 1000 bounds
		// next to between 1060 and the current second plus 60.
		long before = System.currentTimeMillis() / 1000;
		// Runs one pass on the test thread, so its effects are visible at once to the checks that
		// follow.
		new BackgroundTimerTask(service).run();
		Notification once = shown().getNotification(3);
		assertEquals("Once", once.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("one-shot", once.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, once.icon);
		assertEquals("Every minute", shown().getNotification(17).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, shown().getNotification(17).defaults & Notification.DEFAULT_SOUND);
		// Once shown, the one-shot tag 3 leaves the list and its keys are deleted, while the
		// repeating tag 17 stays.
		assertEquals("17", prefs().getString("notif_alltags", ""));
		assertFalse(prefs().contains("notif_msg_3"));
		long next = Long.parseLong(prefs().getString("notif_time_17", ""));
		assertTrue(next >= before + 60 && next <= System.currentTimeMillis() / 1000 + 60);

		GameActivity.removeLocalNotification(17);
		host.deliver();
		// Reading with a null default shows the key is kept with an empty value, not removed.
		assertEquals("", prefs().getString("notif_alltags", null));
		assertFalse(prefs().contains("notif_msg_17"));
		// Removing a tag also cancels its shown notification.
		assertNull(shown().getNotification(17));

		// A 600 s delay keeps this one pending, so removeAll is shown to clear entries that were
		// never displayed.
		GameActivity.addLocalNotification(600, 0, "Later", "later", true, "", 4);
		GameActivity.removeAllLocalNotifications();
		host.deliver();
		assertEquals("", prefs().getString("notif_alltags", null));
		assertFalse(prefs().contains("notif_msg_4"));
	}

	@Test
	public void addingATagAgainReplacesIt() throws Exception {
		host = AppStart.Host.launch();
		GameActivity.addLocalNotification(600, 0, "First", "a", true, "", 3);
		GameActivity.addLocalNotification(600, 0, "Other", "b", true, "", 17);
		GameActivity.addLocalNotification(900, 0, "Second", "c", true, "", 3);
		host.deliver();
		// Re-adding tag 3 moves it to the end of the list rather than listing it twice.
		assertEquals("17_3", prefs().getString("notif_alltags", ""));
		// The later add overwrites the stored fields of the same tag.
		assertEquals("Second", prefs().getString("notif_title_3", ""));
	}

	@Test
	public void aNewServiceRestoresSavedNotificationsAndSkipsBadOnes() throws Exception {
		host = AppStart.Host.launch();
		long now = System.currentTimeMillis() / 1000;
		// Tag 3 is due now with a message, 9 is due now with an empty message, 5 is two hours
		// late, and x has no keys at all.
		prefs().edit().putString("notif_alltags", "3_9_5_x")
				.putString("notif_title_3", "Kept").putString("notif_msg_3", "kept").putString("notif_time_3", "" + now)
				.putString("notif_title_9", "Empty").putString("notif_msg_9", "").putString("notif_time_9", "" + now)
				.putString("notif_title_5", "Stale").putString("notif_msg_5", "2 h late").putString("notif_time_5", "" + (now - 7200))
				.commit();
		// Built straight from the class, not through the host, so its creation reads the tags
		// saved above.
		Robolectric.buildService(MyNotificationService.class).create();
		// The tag list changing is the only sign the first pass has run; the wait gives up after
		// about 5 s.
		for (int i = 0; i < 500 && prefs().getString("notif_alltags", "").equals("3_9_5_x"); i++) {
			Thread.sleep(10); // its first timer pass runs at once on the timer's thread
		}
		assertEquals("Kept", shown().getNotification(3).extras.getString(Notification.EXTRA_TITLE));
		// Only tag 3 reaches the manager; the empty-message and stale entries are not shown.
		assertEquals(1, shown().size());
		// All four tags are dropped, including x, which had no data.
		assertEquals("", prefs().getString("notif_alltags", null));
		assertFalse(prefs().contains("notif_msg_5"));
	}
}
