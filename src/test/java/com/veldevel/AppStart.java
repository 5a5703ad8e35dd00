/*
 * Test harness whose Host the other tests share. launch() builds, starts and resumes GameActivity.
 * deliver() then pumps the main looper and passes each queued startService on to the notification
 * service. The start test walks through pause, resume and destroy and prints what the services
 * saw.
 */
package com.veldevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.miratra.MyDownloadService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, doing Android's part and no more: GameActivity is launched
 * from the manifest's launcher entry, MyNotificationService is created once and given each
 * startService the activity makes, and MyDownloadService's binder is handed to bindService.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** Android's side of the running app. */
	public static class Host {
		final Application app = RuntimeEnvironment.getApplication();
		public final ActivityController<GameActivity> game;
		/**
		 * Created on the first startService aimed at it, then reused.
		 */
		ServiceController<MyNotificationService> notifications;
		/**
		 * The SERVICE_START_TYPE of each delivered start, or -1 when it is missing.
		 */
		final List<Integer> startTypes = new ArrayList<Integer>();
		/**
		 * Rises with each start, as Android's start ids do.
		 */
		private int startId = 0;

		@SuppressWarnings("unchecked")
		Host() throws ClassNotFoundException {
			// Created here so that its binder is ready before the activity binds.
			MyDownloadService downloads = Robolectric.buildService(MyDownloadService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, MyDownloadService.class), downloads.onBind(null));
			// The manifest's launcher entry decides which class runs; the cast assumes it is
			// GameActivity or a subclass.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<?> activity = Class.forName(launch.getComponent().getClassName());
			game = Robolectric.buildActivity((Class<GameActivity>) activity, launch);
		}

		/** Runs what waits on the main thread, then hands each startService to the service. */
		Host deliver() {
			// Idled first so that work posted by the activity, including its startService calls,
			// has run.
			shadowOf(Looper.getMainLooper()).idle();
			// Each call takes one recorded start until none is left.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (!intent.getComponent().getClassName().equals(MyNotificationService.class.getName())) {
					continue; // the record of a bindService
				}
				if (notifications == null) {
					notifications = Robolectric.buildService(MyNotificationService.class, intent).create();
				}
				// withIntent is given each time, so every start sees its own extras.
				notifications.withIntent(intent).startCommand(0, ++startId);
				startTypes.add(intent.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
			}
			return this;
		}

		/** The game as it runs after its start: created, started and resumed. */
		public static Host launch() throws ClassNotFoundException {
			Host host = new Host();
			// The same create, start, resume order that Android uses.
			host.game.create().start().resume();
			return host.deliver();
		}
	}

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		System.out.println("GameActivity resumed; download service bound: " + (GameActivity.downloadService != null));
		// Each lifecycle step is followed by deliver, so its service starts arrive in order.
		host.game.pause();
		host.deliver();
		System.out.println("paused; notification service in background: " + host.notifications.get().inBackground);
		host.game.resume();
		host.deliver();
		host.game.pause().stop().destroy();
		host.deliver();
		System.out.println("start types the notification service got: " + host.startTypes
				+ " (1 from game, 7 foreground, 6 background, 3 destroy)");
	}
}
