package net.ralnera.vivo_chat.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ralnera.vivo_chat.services.IncentiveManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

/**
 * Receives the re-engagement alarms that IncentiveManager schedules and hands each notification
 * back to it, which decides whether to show it.
 */
@EReceiver
public class NotificationPublisher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Bean
    IncentiveManager incentiveManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        incentiveManager.processNotificationFor(notificationId, notification);
    }
}
