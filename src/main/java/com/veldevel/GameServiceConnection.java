/*
 * Receives the MyDownloadService binder and publishes the service through GameActivity's static
 * fields.
 */
package com.veldevel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miratra.MyDownloadService;

class GameServiceConnection implements ServiceConnection {
    final GameActivity activity;

    GameServiceConnection(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        GameActivity.downloadService = ((MyDownloadService.ServiceBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing both makes download calls return false or do nothing until the service
        // reconnects.
        activity.downloadService = null;
        activity.miniDownloadReady = false;
    }
}
