/*
 * Checks what the app posts to the notification manager and which screens it starts in answer to
 * server chat events, pushes, the end of a session, peer invitations, alarms and promotions. The
 * RoomsTest helpers (paid, mainScreen, entered, other, chat, preferences) set up a signed-in user
 * in a room on a StandInServer. Notifications are read back by id through the notification
 * manager's shadow: id 1 for chat and pushes, and 1000, 5000 and 7000 for re-engagement. Leaving
 * the app is imitated by pausing screens or by setting the top running task. Where nothing must
 * happen, idle() waits a fixed time before the test asserts.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.P2PRoomActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;
import net.ralnera.vivo_chat.activities.WebViewActivity_;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.services.SubscriptionManager_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;

import standin.CarrierApi;
import standin.StandInServer;

import static net.ralnera.vivo_chat.RoomsTest.*;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Notifications, pushes, the end of the session, invitations, re-engagement and promotions. */
@RunWith(StandInRunner.class)
public class NotificationsTest {
    /**
     * The Robolectric application; every system service in these tests is taken from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(int id) {
        Notification notification = notifications().getNotification(id);
        // Null when no notification has the id; a notification without text gives the string
        // "null", since String.valueOf turns a null CharSequence into it.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** What a tap on the notification starts. */
    private Intent tapped(int id) {
        // The pending intent's saved intent shows its target without sending it.
        return ((ShadowPendingIntent) Shadow.extract(notifications().getNotification(id).contentIntent)).getSavedIntent();
    }

    /** The user leaves the app: its screens are paused. */
    private static void toBackground(Activity... screens) {
        for (Activity screen : screens) {
            // Only pauses the screens, which is enough for the app to treat itself as not in
            // front.
            new Instrumentation().callActivityOnPause(screen);
        }
    }

    private static Intent nextIntent() {
        // A one-element array lets the lambda store the intent; the wait ends at the first
        // non-null one and keeps it.
        Intent[] intent = new Intent[1];
        Screens.waitUntil(() -> (intent[0] = Screens.nextIntent()) != null);
        return intent[0];
    }

    /** Lets background work run for a while, for what must not happen. */
    private static void idle() {
        // 1_500_000_000 nanoseconds is 1.5 seconds, measured with the monotonic clock.
        long end = System.nanoTime() + 1500_000_000L;
        Screens.waitUntil(() -> System.nanoTime() > end);
    }

    @Test
    public void roomEventsNotifyInTheBackground() throws Exception {
        paid("11980000001");
        Activity main = mainScreen("11980000001");
        Activity room = entered("Cinema e TV 1", 8);
        String me = preferences().userName().get();
        int idMe = idOf(me);
        int idRoom = roomNamed("Cinema e TV 1");
        UUID kim = other("Kim8001", "11980000002", "Cinema e TV 1");
        // The room's own notification text: the title string with the room name appended directly,
        // with no separator added.
        String inRoom = app.getString(R.string.nofitication_title_on_room) + "Cinema e TV 1";

        // In front, nothing is announced: the room's own notification stays.
        chat().sendPublicMessage(kim, idRoom, idMe, "oi");
        // While the room is in front, a message addressed to the user shows only in the room and
        // notification 1 keeps the room text.
        waitForRow(room, "IncomingPublicToMyselfMessage Kim8001: oi");
        assertEquals(inRoom, text(1));

        toBackground(main, room);
        chat().sendPublicMessage(kim, idRoom, idMe, "cadê você?");
        // In the background, a public message to the user reads "sender para user: text".
        Screens.waitUntil(() -> ("Kim8001 para " + me + ": cadê você?").equals(text(1)));
        chat().sendPrivateMessage(kim, idMe, "psiu");
        Screens.waitUntil(() -> ("Kim8001 reservadamente para " + me + ": psiu").equals(text(1)));
        // The public and private messages together give a summary of two messages.
        assertEquals("2 mensagens", String.valueOf(notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));

        // Room talk only when the user's settings ask for it.
        chat().sendRoomMessage(kim, idRoom, "pessoal");
        // Plain room talk leaves the room text while public notifications are off, and shows the
        // sender and text once they are on.
        Screens.waitUntil(() -> inRoom.equals(text(1)));
        preferences().showPublicNotifications().put(true);
        chat().sendRoomMessage(kim, idRoom, "pessoal?");
        Screens.waitUntil(() -> "Kim8001: pessoal?".equals(text(1)));
        chat().leaveRoom(kim, idRoom);
        Screens.waitUntil(() -> "Kim8001 saiu da conversa.".equals(text(1)));

        // A tap opens the room again.
        notifications().getNotification(1).contentIntent.send();
        Activity reopened = Screens.start(nextIntent());
        assertTrue(reopened instanceof RoomActivity_);
        titled(reopened, "Cinema e TV 1");
    }

    @Test
    public void pushMessageNotifies() {
        // A push with no extras, then one with a message: the notification shows the message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Novidade8002"));
        Screens.waitUntil(() -> "Novidade8002".equals(text(1)));
        assertEquals(MainActivity_.class.getName(), tapped(1).getComponent().getClassName());
    }

    @Test
    public void sessionEndAndIdle() throws Exception {
        paid("11980000003");
        Activity main = mainScreen("11980000003");
        String me = preferences().userName().get();
        Activity room = entered("Cinema e TV 2", 8);
        try {
            // Silence in the room: first a nudge, then the session is ended and the app starts over.
            chat().idleIncentiveMillis = 0;
            waitForRow(room, "RoomInformation : " + app.getString(R.string.idle_room_message));
            assertEquals(0, (int) preferences().lastRoomId().get());
            chat().idleCloseMillis = 0;
            waitForToast(room, R.string.session_closed_idle);
            assertTrue(room.isFinishing());
        } finally {
            // Restores five and ten minutes even when an assertion above fails.
            chat().idleIncentiveMillis = 5 * 60 * 1000L;
            chat().idleCloseMillis = 10 * 60 * 1000L;
        }
        Intent home = nextIntent();
        // The home intent carries exactly these two flags, which start the app in a new task that
        // replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // The new task clears the old one.
        new Instrumentation().callActivityOnDestroy(main);
        Activity again = Screens.start(home);
        standin.SignalRHub hub = StandInServer.start().hub;
        // Waits for the main screen's title, a session for the user and that session's connection
        // to the hub.
        Screens.waitUntil(() -> shows(again, "Bate-papo") && latestSessionOf(me) != null && hub.isConnected(latestSessionOf(me)));

        // The server ends the session: the main screen makes a new one, and shows the categories again.
        UUID closed = latestSessionOf(me);
        // The fragment is kept so the test can check that the categories are shown by a new
        // fragment after the session ends.
        Object categories = ((android.support.v4.app.FragmentActivity) again).getSupportFragmentManager().findFragmentById(R.id.container);
        chat().closeSession(closed);
        Screens.waitUntil(() -> !closed.equals(latestSessionOf(me)) && hub.isConnected(latestSessionOf(me)) && shows(again, "Bate-papo")
                && ((android.support.v4.app.FragmentActivity) again).getSupportFragmentManager().findFragmentById(R.id.container) != categories);
    }

    private static UUID latestSessionOf(String userName) {
        // Held on the chat lock while scanning; the result is the last matching session in the
        // map's iteration order, or null when the account has none.
        synchronized (chat()) {
            int account = chat().accountNamed(userName).idAccount;
            UUID latest = null;
            for (standin.ChatApi.Session session : chat().sessions.values()) {
                if (session.idAccount == account) {
                    latest = session.idSession;
                }
            }
            return latest;
        }
    }

    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Sets the shadow's running tasks to one whose top activity is in the given package, so
        // the app can be made to look in front or behind.
        task.topActivity = new ComponentName(packageName, "Top");
        ((ShadowActivityManager) Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE))).setTasks(Collections.singletonList(task));
    }

    /** The broadcasts of this action from now on. */
    private List<Intent> broadcasts(String action) {
        // A CopyOnWriteArrayList lets the waits read the list while the receiver appends to it;
        // the receiver stays registered for the rest of the test.
        List<Intent> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void invitationsOpenTheConversation() throws Exception {
        Users.signedIn(StandInServer.start(), "11980000004", true);
        preferences().keepAccountInformation().put(true);
        String me = preferences().userName().get();
        IrisPeer lia = new IrisPeer("Lia8004");
        PeerConversation request = new PeerConversation();
        request.setType(PeerConversation.EventType.REQUEST);
        // received counts every incoming invitation, while forwarded counts only the ones passed
        // on to be shown.
        List<Intent> received = broadcasts("net.ralnera.vivo_chat.MultimediaPeerConversation");
        List<Intent> forwarded = broadcasts("INVITE_P2P_CONVERSARTION");

        // Not shown while the app is not in front, nor when the settings refuse them.
        topTask("com.other.app");
        lia.send(me, request);
        // Each invitation is received even when it is not shown, which the counts of 1 and 2
        // confirm.
        Screens.waitUntil(() -> received.size() == 1);
        topTask(app.getPackageName());
        preferences().receiveP2PInvites().put(false);
        lia.send(me, request);
        Screens.waitUntil(() -> received.size() == 2);
        // Lets pending work run once more before checking that neither invitation was passed on.
        Screens.waitUntil(() -> true);
        assertTrue(forwarded.isEmpty());

        // Accepted: the other user is told, and the conversation opens ready to talk.
        preferences().receiveP2PInvites().put(true);
        lia.send(me, request);
        // Answers the invitation dialog with its positive button.
        answer("Lia8004 te convidou para uma conversa particular", BUTTON_POSITIVE);
        // Accepting must send ACCEPT back to the inviting peer.
        assertEquals(PeerConversation.EventType.ACCEPT, lia.await(PeerConversation.class).getType());
        Activity conversation = Screens.start(nextIntent());
        assertTrue(conversation instanceof P2PRoomActivity_);
        assertEquals("Lia8004", conversation.getTitle().toString());
        // An enabled message box means the conversation opens ready to talk.
        assertTrue(conversation.findViewById(R.id.room_message).isEnabled());

        GeoRoomConversation geoRoom = new GeoRoomConversation();
        geoRoom.setType(GeoRoomConversation.GeoEventType.REQUEST);
        geoRoom.setIdRoom(roomNamed("EncontroDeAmigos"));
        lia.send(me, geoRoom);
        answer("Lia8004 te convidou para uma sala geolocalizada", BUTTON_POSITIVE);
        Activity geo = Screens.start(nextIntent());
        assertTrue(geo instanceof RoomActivity_);
        titled(geo, "EncontroDeAmigos");
    }

    /** The system delivers the alarms the app set: three, repeating, from the start. */
    private void fireAlarms() {
        ShadowAlarmManager alarms = Shadow.extract(app.getSystemService(Context.ALARM_SERVICE));
        // Exactly three alarms must be set, each of type RTC_WAKEUP; every one is fired in turn.
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            alarms.fireAlarm(alarm);
        }
    }

    @Test
    public void reEngagementWhenAwayOrChargeFailed() throws Exception {
        // A line whose charge failed, and an app not opened since it was installed.
        CarrierApi.Subscription pending = new CarrierApi.Subscription();
        pending.hasToRenew = true;
        pending.isPending = true;
        pending.idPackage = 3613;
        // Keyed by the number with "55" in front; a pending charge that must be renewed is what
        // leads to the recharge notifications.
        StandInServer.start().carrier.subscriptions.put("5511980000005", pending);
        preferences().phoneNumber().put("11980000005");
        fireAlarms();
        // All three re-engagement notifications appear; they are posted asynchronously, so the
        // test waits for them.
        Screens.waitUntil(() -> text(1000) != null && text(5000) != null && text(7000) != null);
        assertEquals(app.getString(R.string.usage_notification_message), text(1000));
        assertEquals(app.getString(R.string.recharge_notification_message), text(5000));
        assertEquals(app.getString(R.string.data_recharge_notification_message), text(7000));
        assertEquals(MainActivity_.class.getName(), tapped(1000).getComponent().getClassName());
        // The recharge notification opens a VIEW intent, not a screen of the app.
        assertEquals(Intent.ACTION_VIEW, tapped(5000).getAction());
    }

    @Test
    public void noReEngagementForAPaidLineInUse() throws Exception {
        paid("11980000007");
        mainScreen("11980000007");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        fireAlarms();
        // Waits until the subscription is cached, so the alarms are checked once the app knows the
        // line is paid.
        Screens.waitUntil(() -> SubscriptionManager_.getInstance_(app).getSubscriptionFromCache() != null);
        idle();
        assertNull(text(1000));
        assertNull(text(5000));
        assertNull(text(7000));
    }

    @Test
    public void promotionShownOncePerDay() throws Exception {
        CarrierApi carrier = StandInServer.start().carrier;
        // One day in milliseconds, 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        long now = new java.util.Date().getTime();
        try {
            // Promotion 8006 runs from two days before now to two days after, so it is active
            // during the test.
            carrier.setPromotion(8006, now - 2 * day, now + 2 * day, 3);
            paid("11980000006");
            mainScreen("11980000006");
            Intent promotion = nextIntent();
            assertEquals(WebViewActivity_.class.getName(), promotion.getComponent().getClassName());
            // The page's URL ends with the promotion's id.
            assertEquals("https://messaging.example/api/promotion/page/8006", promotion.getStringExtra("url"));
            Activity page = Screens.start(promotion);
            assertEquals(promotion.getStringExtra("url"), ((org.robolectric.shadows.ShadowWebView) Shadow.extract(
                    page.findViewById(R.id.webView))).getLastLoadedUrl());

            // Already shown today; another promotion waits for tomorrow too.
            Screens.launch();
            carrier.setPromotion(8007, now - 2 * day, now + 2 * day, 3);
            Screens.launch();
            idle();
            assertNull(Screens.nextIntent());
        } finally {
            // Clears the promotion even when the test fails.
            carrier.clearPromotion();
        }
    }
}
