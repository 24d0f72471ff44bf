/*
 * Concrete receiver that wires InvitationReceiver's fields and routes intents to its handlers.
 * onReceive stores the context, builds the preferences and application references, then matches
 * the action against the two action constants. It reads the extras named by the other constants
 * before calling the handler. Any other action is ignored.
 */
package net.ralnera.vivo_chat.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ralnera.vivo_chat.ChatApplication_;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;

public final class InvitationReceiver_ extends InvitationReceiver {

  public static final String ACTION_ON_GEO_INVITATION_MESSAGE = "net.ralnera.vivo_chat.MultimediaGeoConversation";

  public static final String ACTION_ON_INVITATION_MESSAGE = "net.ralnera.vivo_chat.MultimediaPeerConversation";

  public static final String ID_ROOM_EXTRA = "idRoom";

  public static final String GEO_CONVERSATION_TYPE_EXTRA = "geoConversationType";

  public static final String USER_NAME_EXTRA = "userName";

  public static final String PEER_CONVERSATION_TYPE_EXTRA = "peerConversationType";

  private Context context_;

  /**
   * Must run before dispatch, since both handlers read preferences.
   */
  private void init_() {
    preferences = new ChatPreferences_(context_);
    chatApplication = ChatApplication_.getInstance();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    this.context_ = context;
    init_();
    super.onReceive(context, intent);

    String action = intent.getAction();
    intent.getScheme();
    if (ACTION_ON_INVITATION_MESSAGE.equals(action)) {
      Bundle extras_;
      // With no extras an empty Bundle is read, so getString and getSerializable return null. A
      // null event type never equals REQUEST, so nothing is forwarded.
      if (intent.getExtras()!=null) {
        extras_ = intent.getExtras();
      } else {
        extras_ = new Bundle();
      }
      String userName = extras_.getString("userName");
      PeerConversation.EventType eventType = ((PeerConversation.EventType) extras_.getSerializable("peerConversationType"));
      onInvitationMessage(userName, eventType, context);
    } else
    if (ACTION_ON_GEO_INVITATION_MESSAGE.equals(action)) {
      Bundle extras;
      if (intent.getExtras()!=null) {
        extras = intent.getExtras();
      } else {
        extras = new Bundle();
      }
      String userName = extras.getString("userName");
      // A missing room id reads as 0 from getInt.
      int idRoom = extras.getInt("idRoom");
      GeoRoomConversation.GeoEventType eventType = ((GeoRoomConversation.GeoEventType) extras.getSerializable("geoConversationType"));
      onGeoInvitationMessage(userName, idRoom, eventType, context);
    }
  }
}
