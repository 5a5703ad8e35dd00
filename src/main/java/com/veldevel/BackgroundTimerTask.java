/*
 * Periodic work on MyNotificationService's shared fields, in whole seconds. It ends a background
 * period after 300 s, shows due notifications every 120 s and advances the sync timestamp every
 * 240 s.
 */
package com.veldevel;

import android.util.Log;

import java.util.TimerTask;

class BackgroundTimerTask extends TimerTask {

    final MyNotificationService service;

    BackgroundTimerTask(MyNotificationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis() / 1000;
        if (service.inBackground && service.backgroundSince + 300 <= now) {
            service.inBackground = false;
            service.backgroundSince = now;
            Log.d("System.out", "background run terminate");
        }
        if (service.lastCheckTime + 120L <= now) {
            service.showDueNotifications(now);
            // The check time is updated after the call, so if showDueNotifications throws, the
            // check runs again on the next tick.
            service.lastCheckTime = now;
        }
        if (240L + service.lastSyncTime <= now) {
            service.lastSyncTime = now;
        }
    }
}
