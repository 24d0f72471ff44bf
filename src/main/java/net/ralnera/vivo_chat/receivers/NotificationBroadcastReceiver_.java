/*
 * Concrete receiver for NotificationBroadcastReceiver. onReceive stores the context, fills in
 * preferences, the notification manager and the application reference, then routes the intent by
 * action to one handler. Message, join and leave actions read their extras from the intent's
 * Bundle, and the reset action calls resetDisplayMessages directly. Actions that match none of the
 * constants are ignored.
 */
package net.ralnera.vivo_chat.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ralnera.vivo_chat.ChatApplication_;
import net.ralnera.vivo_chat.ChatPreferences_;

public final class NotificationBroadcastReceiver_ extends NotificationBroadcastReceiver {

  public static final String ACTION_ON_PUSH_NOTIFICATION = "com.google.android.c2dm.intent.RECEIVE";

  public static final String ACTION_RESET_DISPLAY_MESSAGES = "net.ralnera.vivo_chat.ResetNotifications";

  public static final String ACTION_ON_LEAVE_ROOM = "net.ralnera.vivo_chat.LeaveRoom";

  public static final String ACTION_ON_JOIN_ROOM = "net.ralnera.vivo_chat.JoinRoom";

  public static final String ID_ROOM_EXTRA = "idRoom";

  public static final String ACCOUNT_DESTINATION_USER_NAME_EXTRA = "accountDestinationUserName";

  public static final String ACTION_ON_PRIVATE_MESSAGE = "net.ralnera.vivo_chat.PrivateMessage";

  public static final String ACTION_ON_PUBLIC_MESSAGE = "net.ralnera.vivo_chat.PublicMessage";

  public static final String TEXT_EXTRA = "text";

  public static final String USER_NAME_EXTRA = "userName";

  public static final String ACTION_ON_ROOM_MESSAGE = "net.ralnera.vivo_chat.RoomMessage";

  private Context context_;

  /**
   * Must run before dispatch, since every handler uses notificationManager and most also use
   * preferences and chatApplication.
   */
  private void init_() {
    preferences = new ChatPreferences_(context_);
    notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
    chatApplication = ChatApplication_.getInstance();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    this.context_ = context;
    init_();
    super.onReceive(context, intent);

    String action = intent.getAction();
    intent.getScheme();
    if (ACTION_ON_PRIVATE_MESSAGE.equals(action)) {
      Bundle extras_;
      // Without extras an empty Bundle is read, so the strings come back null.
      if (intent.getExtras()!=null) {
        extras_ = intent.getExtras();
      } else {
        extras_ = new Bundle();
      }
      String userName = extras_.getString("userName");
      String accountDestinationUserName = extras_.getString("accountDestinationUserName");
      String text = extras_.getString("text");
      // Private messages read no room id; the handler uses the current room instead.
      onPrivateMessage(userName, accountDestinationUserName, text, context);
    } else
    if (ACTION_ON_PUSH_NOTIFICATION.equals(action)) {
      // This passes the raw intent, and the handler reads the extras itself.
      onPushNotification(intent, context);
    } else
    if (ACTION_ON_ROOM_MESSAGE.equals(action)) {
      Bundle extras_;
      if (intent.getExtras()!=null) {
        extras_ = intent.getExtras();
      } else {
        extras_ = new Bundle();
      }
      String userName = extras_.getString("userName");
      String text = extras_.getString("text");
      // Read with getSerializable and cast, so a missing room id becomes null rather than 0. A
      // null room never matches in shouldDisplayNotification, so such an event resets the history
      // instead of alerting.
      Integer idRoom = ((Integer) extras_.getSerializable("idRoom"));
      onRoomMessage(userName, text, idRoom, context);
    } else
    if (ACTION_RESET_DISPLAY_MESSAGES.equals(action)) {
      // Reset needs no extras; only the context is passed on.
      resetDisplayMessages(context);
    } else
    if (ACTION_ON_JOIN_ROOM.equals(action)) {
      Bundle extras_;
      if (intent.getExtras()!=null) {
        extras_ = intent.getExtras();
      } else {
        extras_ = new Bundle();
      }
      String userName = extras_.getString("userName");
      Integer idRoom = ((Integer) extras_.getSerializable("idRoom"));
      onJoinRoom(userName, idRoom, context);
    } else
    if (ACTION_ON_PUBLIC_MESSAGE.equals(action)) {
      Bundle extras_;
      if (intent.getExtras()!=null) {
        extras_ = intent.getExtras();
      } else {
        extras_ = new Bundle();
      }
      String userName = extras_.getString("userName");
      String accountDestinationUserName = extras_.getString("accountDestinationUserName");
      String text = extras_.getString("text");
      Integer idRoom = ((Integer) extras_.getSerializable("idRoom"));
      onPublicMessage(userName, accountDestinationUserName, text, idRoom, context);
    } else
    if (ACTION_ON_LEAVE_ROOM.equals(action)) {
      Bundle extras;
      if (intent.getExtras()!=null) {
        extras = intent.getExtras();
      } else {
        extras = new Bundle();
      }
      String userName = extras.getString("userName");
      Integer idRoom = ((Integer) extras.getSerializable("idRoom"));
      onLeaveRoom(userName, idRoom, context);
    }
  }
}
