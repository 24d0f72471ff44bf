/*
 * Shows chat events as one system notification and keeps a short history of recent lines for it.
 * The room, public, private, join and leave handlers each ask shouldDisplayNotification whether to
 * alert. If so, the handler formats text from a string resource, records it through
 * getRoomNotification and posts an inbox-style notification. Otherwise resetDisplayMessages clears
 * the history and restores a quiet notification for the current state. All posts use
 * SessionService.NOTIFICATION_ID, so each one replaces the last. The history and counter are
 * static, so they persist across receiver instances.
 */
package net.ralnera.vivo_chat.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.P2PRoomActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;
import net.ralnera.vivo_chat.services.SessionService;
import net.ralnera.vivo_chat.utils.TagFormat;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.ReceiverAction;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Messages added since the last reset. Unlike displayMessages it is not capped, so it can
	 * exceed three.
	 */
	static int totalMessages;
    /**
     * Lines for the inbox style, newest first, holding at most MAX_MESSAGES_TO_DISPLAY entries.
     */
    static List<String> displayMessages = new ArrayList<String>();
    private static final int MAX_MESSAGES_TO_DISPLAY = 3;
    /**
     * Incremented for each PendingIntent, so the PendingIntents made by this instance do not share
     * a request code.
     */
    private int globalRequestCode;

    @SystemService
    NotificationManager notificationManager;

    @App
    ChatApplication chatApplication;

    @Pref
    ChatPreferences_ preferences;

	/**
	 * Left empty; NotificationBroadcastReceiver_ calls it and then routes the intent to the
	 * handlers below.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{		
	}

    /*
        REGISTERED RECEIVER EVENTS
     */
    @ReceiverAction("com.google.android.c2dm.intent.RECEIVE")
    void onPushNotification(
            Intent intent,
            Context context)
    {
        // The push's "message" extra is the text; a push without it shows none.
        String notificationText = intent.getStringExtra("message");
        // Posted without any display check, unlike the room handlers, so it appears whether or not
        // the app is in the foreground.
        Notification notification = getPushNotification(context, notificationText);
        notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
    }

    @ReceiverAction("net.ralnera.vivo_chat.RoomMessage")
    void onRoomMessage(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra String text,
            @ReceiverAction.Extra Integer idRoom,
            Context context)
    {
	    // Room messages count as not directed to the user, so the public-notification preference
	    // decides.
	    if(shouldDisplayNotification(idRoom, false))
	    {
		    String notificationText = TagFormat.from(context.getString(R.string.notification_room_message))
				    .with("userName", userName)
				    .with("text", text)
				    .format();
		    Notification notification = getRoomNotification(context, notificationText, idRoom);
		    notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
	    }
	    // Si no se visualiza la notificacion, borrar todos los mensajes queyhabia
	    else {
		    // Any event that is not shown wipes the history, so the next shown notification counts
		    // from 1 again.
		    resetDisplayMessages(context);
	    }
    }

    @ReceiverAction("net.ralnera.vivo_chat.PublicMessage")
    void onPublicMessage(
		    @ReceiverAction.Extra String userName,
		    @ReceiverAction.Extra String accountDestinationUserName,
		    @ReceiverAction.Extra String text,
		    @ReceiverAction.Extra Integer idRoom,
		    Context context)
    {
	    // The message counts as directed when its destination equals the stored user name, and
	    // then the directed-notification preference decides instead of the public one.
	    // accountDestinationUserName must not be null here.
	    if(shouldDisplayNotification(idRoom, accountDestinationUserName.equals(preferences.userName().get())))
	    {
		    String notificationText = TagFormat.from(context.getString(R.string.notification_public_message))
				    .with("userName", userName)
				    .with("accountDestinationUserName", accountDestinationUserName)
				    .with("text", text)
				    .format();
		    Notification notification = getRoomNotification(context, notificationText, idRoom);
		    notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
	    }
	    // Si no se visualiza la notificacion, borrar todos los mensajes queyhabia
	    else {
		    resetDisplayMessages(context);
	    }
    }


    @ReceiverAction("net.ralnera.vivo_chat.PrivateMessage")
    void onPrivateMessage(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra String accountDestinationUserName,
            @ReceiverAction.Extra String text,
            Context context)
    {
	    // Private messages carry no room, so the current room id is passed. The room test then
	    // passes whenever a room is open, and the message is always treated as directed.
	    if(shouldDisplayNotification(chatApplication.getCurrentRoomId(), true))
	    {
		    String notificationText = TagFormat.from(context.getString(R.string.notification_private_message))
				    .with("userName", userName)
				    .with("accountDestinationUserName", accountDestinationUserName).with("text", text).format();
		    Notification notification = getRoomNotification(context, notificationText,
				    chatApplication.getCurrentRoomId());
		    notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
	    }
	    // Si no se visualiza la notificacion, borrar todos los mensajes queyhabia
	    else {
		    resetDisplayMessages(context);
	    }
    }


    @ReceiverAction("net.ralnera.vivo_chat.JoinRoom")
    void onJoinRoom(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra Integer idRoom,
            Context context)
    {
	    // Join and leave events are treated as public events, the same as room messages.
	    if(shouldDisplayNotification(idRoom, false))
	    {
		    String notificationText = TagFormat.from(context.getString(R.string.notification_join_room)).with("userName", userName).format();
		    Notification notification = getRoomNotification(context, notificationText, idRoom);
		    notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
	    }
	    // Si no se visualiza la notificacion, borrar todos los mensajes queyhabia
	    else {
		    resetDisplayMessages(context);
	    }
    }

    @ReceiverAction("net.ralnera.vivo_chat.LeaveRoom")
    void onLeaveRoom(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra Integer idRoom,
            Context context)
    {
	    if(shouldDisplayNotification(idRoom, false))
	    {
		    String notificationText = TagFormat.from(context.getString(R.string.notification_leave_room)).with("userName", userName).format();
		    Notification notification = getRoomNotification(context, notificationText, idRoom);
		    notificationManager.notify(SessionService.NOTIFICATION_ID, notification);
	    }
	    // Si no se visualiza la notificacion, borrar todos los mensajes queyhabia
	    else {
		    resetDisplayMessages(context);
	    }
    }

	 /*
        NOTIFICATION PREPARATION
     */
    private Notification getPushNotification(Context context, String notificationText)
    {
        // Opens MainActivity, and CLEAR_TOP with SINGLE_TOP reuses an existing instance on the
        // task instead of stacking a new one.
        Intent notificationIntent = MainActivity_.intent(context).flags(
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                |   Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                |   Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, globalRequestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap logoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_vivo_chat);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setLargeIcon(logoIcon)
                    .setSmallIcon(R.drawable.ic_small_vivo_chat)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(new Date().getTime())
                    .setAutoCancel(true);

	    // The push text is not added to displayMessages. The inbox lines therefore show only the
	    // room messages stored since the last reset, and the summary count leaves the push out.
	    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
				    .setTicker(notificationText)
				    .setContentText(notificationText)
				    .setStyle(createNotificationStyle(context));

        return notificationBuilder.build();
    }

    /**
     * The text is recorded before the style is built, so the style already lists it and counts it.
     */
    private Notification getRoomNotification(Context context, String notificationText, Integer idRoom)
    {
        addDisplayMessage(notificationText);
        NotificationCompat.Builder notificationBuilder = getBaseNotification(context, idRoom);

        notificationBuilder
				.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
				.setTicker(notificationText)
				.setContentText(notificationText)
				.setStyle(createNotificationStyle(context));

        return notificationBuilder.build();
    }

    /**
     * Built without sound, vibration or ticker, so posting it after a reset replaces the alert
     * quietly. getCurrentRoom() must not be null.
     */
    private Notification getSilentRoomNotification(Context context, Integer idRoom)
    {
        String notificationText = context.getString(R.string.nofitication_title_on_room) + chatApplication.getCurrentRoom().name;
        NotificationCompat.Builder notificationBuilder = getBaseNotification(context, idRoom);

        notificationBuilder.setContentText(notificationText);

        return notificationBuilder.build();
    }
    
    /**
     * P2P variant: it reads the room name the same way but opens P2PRoomActivity without a room
     * id.
     */
    private Notification getSilentP2PRoomNotification(Context context)
    {
        String notificationText = context.getString(R.string.nofitication_title_on_room) + chatApplication.getCurrentRoom().name;
        NotificationCompat.Builder notificationBuilder = getP2PBaseNotification(context);

        notificationBuilder.setContentText(notificationText);

        return notificationBuilder.build();
    }

    private NotificationCompat.Builder getBaseNotification(Context context, Integer idRoom)
    {
        // Opens the room given by idRoom with the last saved room theme.
        Intent notificationIntent = RoomActivity_.intent(context).roomId(idRoom).themeId(preferences.lastRoomThemeId().get()).flags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                |   Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                |   Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, globalRequestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap logoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_vivo_chat);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setLargeIcon(logoIcon)
                    .setSmallIcon(R.drawable.ic_small_vivo_chat)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(new Date().getTime())
                    .setAutoCancel(true);

        return notificationBuilder;
    }
    
    private NotificationCompat.Builder getP2PBaseNotification(Context context)
    {
        Intent notificationIntent = P2PRoomActivity_.intent(context).themeId(preferences.lastRoomThemeId().get()).flags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                |   Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                |   Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, globalRequestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap logoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_vivo_chat);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setLargeIcon(logoIcon)
                    .setSmallIcon(R.drawable.ic_small_vivo_chat)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(new Date().getTime())
                    .setAutoCancel(true);

        return notificationBuilder;
    }
    
    /**
     * True only when all of these hold: the app is not in the foreground, a room is open, the
     * event is for that room, and the relevant preference is on. For example, with the app in the
     * background, current room 7, an undirected event for room 7 and public notifications on, the
     * result is true. The same event for room 8, or any event with a null idRoom, gives false.
     */
    private boolean shouldDisplayNotification(Integer idRoom, boolean isDirectedToMe)
    {
		Integer currentRoomId = chatApplication.getCurrentRoomId();

		boolean notificationPreferenceIsEnabled;

	    // Evaluacion de preferencias de usuario
		if((!isDirectedToMe && preferences.showPublicNotifications().get())
				|| (isDirectedToMe && preferences.showDirectedToUserNotifications().get()))
		{
			notificationPreferenceIsEnabled = true;
		}
		else
		{
			notificationPreferenceIsEnabled = false;
		}

		return
			  !chatApplication.isForeground()
			  && currentRoomId != null
			  && currentRoomId.equals(idRoom)
			  && notificationPreferenceIsEnabled;
    }

	/*
        MESSAGE COUNT VISUALIZATION
     */
    private synchronized void addDisplayMessage(String message) 
    {
        // When three lines are already stored, the oldest one at the end is dropped before the new
        // one goes to the front. After messages A, B, C and D the list is D, C, B, and
        // totalMessages is 4.
        if(displayMessages.size() >= MAX_MESSAGES_TO_DISPLAY)
        {
            displayMessages.remove(displayMessages.size() - 1);
        }

        displayMessages.add(0, message);
        totalMessages++;
    }

    /**
     * Also bound to the reset action, so any component can clear the history and restore the quiet
     * notification by sending that broadcast.
     */
    @ReceiverAction("net.ralnera.vivo_chat.ResetNotifications")
    synchronized void resetDisplayMessages(Context context)
    {
        displayMessages.clear();
        totalMessages = 0;

        // Si no estoy en ninguna sala, muestro la notificacion de la sesion
        if(chatApplication.getCurrentRoomId() == null)
        {
	        // With no room open, the session's own notification takes the place of the message
	        // notification.
	        notificationManager.notify(SessionService.NOTIFICATION_ID, SessionService.getNotification(context));
        }
        // Si estoy en una sala
        else
        {
            // P2P
            if(chatApplication.getCurrentRoomId() < 0)
            {
                notificationManager.notify(SessionService.NOTIFICATION_ID, getSilentP2PRoomNotification(context));
            }
            // En otro caso, asumo que es una sala GEO
            else
            {
	            notificationManager.notify(SessionService.NOTIFICATION_ID, getSilentRoomNotification(context, chatApplication.getCurrentRoomId()));
            }
        }
    }

    private NotificationCompat.InboxStyle createNotificationStyle(Context context)
    {
        String messageText = context.getString(R.string.message);
        // The plural resource is used only for more than one message; a count of 0 or 1 uses the
        // singular.
        if(totalMessages > 1) 
        {
            messageText = context.getString(R.string.messages);
        }

	    // The count is joined directly to the resource text, for example 4 followed by the plural
	    // messages string.
	    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                              .setBigContentTitle(context.getString(R.string.app_name))
                              .setSummaryText(totalMessages + messageText);

        // Refresca la vista del mensaje
        for(String message : displayMessages)
        {
            style.addLine(message);
        }

        return style;
    }
}
