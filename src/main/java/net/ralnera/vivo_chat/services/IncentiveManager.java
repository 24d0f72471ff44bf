/*
 * Schedules three repeating incentive notifications through AlarmManager broadcasts and decides
 * whether to show each one when its alarm fires. init schedules them only if the usage alarm is
 * not already registered. Each alarm starts at 17:00 today plus a delay. When an alarm fires,
 * processNotificationFor shows the usage notification only if the app has not been opened for more
 * than 48 hours. For the recharge notifications it stores the id and notification in fields and
 * asks subscriptionManager for the subscription; endGetSubscription then shows the stored
 * notification only for a PENDING subscription.
 */
package net.ralnera.vivo_chat.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.receivers.NotificationPublisher;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class IncentiveManager implements SubscriptionManager.SubscriptionManagerListener {

    @RootContext
    Context context;

    @Bean
    SubscriptionManager subscriptionManager;

    @Pref
    ChatPreferences_ preferences;

    @SystemService
    NotificationManager notificationManager;

    /**
     * The tag takes NotificationPublisher's name, so this class logs under that tag.
     */
    private static final String TAG = NotificationPublisher.class.getSimpleName();

    /**
     * Each id is both the notification id and the request code of its broadcast PendingIntent, so
     * the three alarms stay distinct.
     */
    private static final int USAGE_INCENTIVE_NOTIFICATION_ID = 1000;
    private static final int RECHARGE_INCENTIVE_NOTIFICATION_ID = 5000;
    private static final int RECHARGE_DATA_INCENTIVE_NOTIFICATION_ID = 7000;

    /**
     * 48 h = 48 × 3,600,000 = 172,800,000 ms; 72 h = 259,200,000 ms; 7 days = 604,800,000 ms.
     */
    private static final long FORTY_EIGHT_HOURS_IN_MILLISECONDS = 172800000;
    private static final long SEVENTY_TWO_HOURS_IN_MILLISECONDS = 259200000;
    private static final long ONE_WEEK_IN_MILLISECONDS = 604800000;

    /**
     * Carries the id from processNotificationFor to the asynchronous endGetSubscription callback;
     * it is reset to 0 after a delivery attempt.
     */
    private int currentNotificationIdToProcess;

    private Notification currentNotificationToProcess;

    public void init() {
        // FLAG_NO_CREATE returns null instead of creating anything when no matching broadcast
        // exists; only the usage request code is checked, and it stands for all three alarms.
        boolean alarmUp = (PendingIntent.getBroadcast(context, USAGE_INCENTIVE_NOTIFICATION_ID,
                new Intent("net.ralnera.notification.NOTIFY"), PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            // Skipping this when an alarm exists keeps repeated init calls from re-registering the
            // alarms and moving their first fire time.
            scheduleNotifications();
        }
    }

    public void processNotificationFor(int notificationId, Notification notification) {

        if (notificationId == USAGE_INCENTIVE_NOTIFICATION_ID) {
            long lastSocketOpen = preferences.lastTimeOpenApplicationTimestamp().get();
            long now = System.currentTimeMillis();
            // Example: last open at 100,000,000 and now 300,000,000 give 200,000,000, which is
            // above 172,800,000, so the notification is shown.
            long diffInMilliseconds = now - lastSocketOpen;
            Log.d(TAG,
                    "48H alarm. Last Time App Opened: " + lastSocketOpen + " now:  " + now + " diff: "
                            + diffInMilliseconds);
            if (diffInMilliseconds > FORTY_EIGHT_HOURS_IN_MILLISECONDS) {
                notificationManager.notify(notificationId, notification);
            }
        } else {
            // Only one pending pair is held, so a second call before the callback arrives
            // overwrites the first.
            currentNotificationToProcess = notification;
            currentNotificationIdToProcess = notificationId;
            subscriptionManager.getSubscriptionFromCacheOrFetchAsync(this);
        }
    }

    @Override
    public void endGetSubscription(Subscription subscription, boolean userCanHaveTrial, Exception exception) {
        // If the subscription is null or not PENDING, nothing is shown and the fields keep their
        // values.
        if (currentNotificationIdToProcess != USAGE_INCENTIVE_NOTIFICATION_ID && subscription != null
                && subscription.getStatus().equals(Subscription.SubscriptionStatus.PENDING)) {
            try {
                notificationManager.notify(currentNotificationIdToProcess, currentNotificationToProcess);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send incentive notification Id " + currentNotificationIdToProcess, e);
            }
            // Cleared after the attempt, whether or not notify threw.
            currentNotificationIdToProcess = 0;
            currentNotificationToProcess = null;
        }
    }

    private Notification getNotification(String content, Intent intent) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_vivo_chat);

        // All activity PendingIntents here use request code 0 and no flags.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(content).setLargeIcon(bm)
                .setSmallIcon(R.drawable.ic_small_vivo_chat).setAutoCancel(true).setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] { 0, 500 })
                .build();
    }

    private void scheduleNotifications() {
        Intent mainActivityIntent = MainActivity_.intent(context)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();

        Notification usageNotification = getNotification(getString(R.string.usage_notification_message), mainActivityIntent);

        //Do not alarm first notification but waits FORTY_EIGHT_HOURS_IN_MILLISECONDS to do it
        scheduleNotification(usageNotification, FORTY_EIGHT_HOURS_IN_MILLISECONDS, FORTY_EIGHT_HOURS_IN_MILLISECONDS,
                USAGE_INCENTIVE_NOTIFICATION_ID);

        // One ACTION_VIEW intent on the recharge URI is shared by both recharge notifications.
        Intent rechargeAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.recharge_uri)));

        Notification rechargeNotification = getNotification(getString(R.string.recharge_notification_message), rechargeAppIntent);

        scheduleNotification(rechargeNotification, SEVENTY_TWO_HOURS_IN_MILLISECONDS, SEVENTY_TWO_HOURS_IN_MILLISECONDS,
                RECHARGE_INCENTIVE_NOTIFICATION_ID);

        Notification rechargeDataNotification = getNotification(getString(R.string.data_recharge_notification_message), rechargeAppIntent);

        // Two weeks: 2 × 604,800,000 = 1,209,600,000 ms, used as both the first delay and the
        // repeat interval.
        scheduleNotification(rechargeDataNotification, ONE_WEEK_IN_MILLISECONDS * 2, ONE_WEEK_IN_MILLISECONDS * 2,
                RECHARGE_DATA_INCENTIVE_NOTIFICATION_ID);
    }

    private void scheduleNotification(Notification notification, long initalDelay, long delay, int notificationId) {

        Intent notificationIntent = new Intent("net.ralnera.notification.NOTIFY");
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The base becomes 17:00:00 today in local time, with milliseconds left as they were; even
        // after 17:00 the base stays today. Example: now 20:00 on day 1 with a 48 h delay gives a
        // first alarm at 17:00 on day 3.
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long futureInMilliseconds = initalDelay + calendar.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device; the alarm then repeats every
        // delay ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureInMilliseconds, delay, pendingIntent);
    }

    private String getString(int resId) {
        return context.getString(resId);
    }
}
