/*
 * Turns this service into a foreground service with an ongoing low-importance notification, and
 * later drops it back, removing that notification. On Android 8 and above a notification channel
 * must exist before the notification is posted, so applyNotiKeepMech creates the channel first.
 */
package com.brivono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.example.runfastpeisong.R;

/**
 * A service that can keep itself alive in the foreground with an ongoing notification.
 */
public class NotiService extends Service {
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "location";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: a client that binds gets no binder.
        return null;
    }

    public void applyNotiKeepMech() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not add a second channel, so
            // repeated calls keep one "location" channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "定位服务",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在定位")
                .setOngoing(true)
                .build();
        // NOTIFICATION_ID ties this notification to the stopForeground(true) call below, which
        // removes it.
        startForeground(NOTIFICATION_ID, notification);
    }

    public void unApplyNotiKeepMech() {
        stopForeground(true);
    }
}
