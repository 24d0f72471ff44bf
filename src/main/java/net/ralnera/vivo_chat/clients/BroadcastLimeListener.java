/*
 * Receives LIME protocol messages and re-broadcasts them inside the app. onReceiveMessage picks a
 * branch by the message's MIME type, casts the content to the matching class, and sends an Intent
 * with a per-type action. Each intent carries the sender's instance as userName plus fields for
 * that type. Content types other than the four handled ones produce no broadcast, and
 * notifications are accepted but ignored. The context and p2PFakeRoom fields are injected through
 * @RootContext and @Bean.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.clients.models.RoomEvent;
import net.ralnera.vivo_chat.utils.P2PFakeRoom;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.limeprotocol.Message;
import org.limeprotocol.Notification;
import org.limeprotocol.messaging.contents.PlainText;
import org.limeprotocol.network.MessageChannel;
import org.limeprotocol.network.NotificationChannel;

@EBean
public class BroadcastLimeListener implements MessageChannel.MessageChannelListener, NotificationChannel.NotificationChannelListener {

    public static final String TAG = BroadcastLimeListener.class.getSimpleName();

    @RootContext
    Context context;

    @Bean
    P2PFakeRoom p2PFakeRoom;

    @Override
    public void onReceiveMessage(Message message) {
        try {
            Log.d(TAG, "onReceiveMessage - from: " + message.getFrom() + " - to: " + message.getTo() + " - type: " + message.getType());

            // The type is matched by exact string equality against the four literals below.
            String contentMimeType = message.getType().toString();
            if (contentMimeType.equals("text/plain")) {
                // The cast relies on the LIME deserializer having produced a PlainText for this
                // type. A mismatch throws ClassCastException, which the catch block logs.
                PlainText plainTextMessage = (PlainText) message.getContent();
                Intent intent = new Intent("net.ralnera.vivo_chat.MultimediaTextMessage");
                intent.putExtra("userName", message.getFrom().getInstance());
                // roomName comes from the sender node's name, while userName comes from its
                // instance part.
                intent.putExtra("roomName", message.getFrom().getName());
                intent.putExtra("text", plainTextMessage.getText());
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else if (contentMimeType.equals("application/vnd.takenet.chat.event+json")) {
                RoomEvent roomEvent = (RoomEvent) message.getContent();
                Intent intent = new Intent("net.ralnera.vivo_chat.MultimediaRoomEvent");
                intent.putExtra("userName", message.getFrom().getInstance());
                intent.putExtra("roomName", message.getFrom().getName());
                intent.putExtra("roomEvent", roomEvent.getEvent());
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else if (contentMimeType.equals("application/vnd.takenet.chat.invitation+json")) {
                PeerConversation peerConversation = (PeerConversation) message.getContent();

                // Only ACCEPT invitations trigger the p2PFakeRoom check, and it runs before the
                // broadcast is sent.
                if (peerConversation.getType() == PeerConversation.EventType.ACCEPT)
                    p2PFakeRoom.checkUserStillThere(message.getFrom().getInstance());

                Intent intent = new Intent("net.ralnera.vivo_chat.MultimediaPeerConversation");
                intent.putExtra("userName", message.getFrom().getInstance());
                // The EventType enum value is stored as a Serializable extra.
                intent.putExtra("peerConversationType", peerConversation.getType());
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else if (contentMimeType.equals("application/vnd.takenet.chat.roominvitation+json")) {
                GeoRoomConversation geoConversation = (GeoRoomConversation) message.getContent();

                Intent intent = new Intent("net.ralnera.vivo_chat.MultimediaGeoConversation");
                intent.putExtra("userName", message.getFrom().getInstance());
                intent.putExtra("geoConversationType", geoConversation.getType());
                // The room id comes from the invitation content, not from the sender address as in
                // the other branches.
                intent.putExtra("idRoom", geoConversation.getIdRoom());
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            }

        } catch (Exception ex) {
            // Any exception, such as a null sender or content or a bad cast, is logged and
            // dropped, so it does not propagate back into the message channel.
            Log.e(TAG, "An error occurred while receiving a message", ex);
        }
    }

    /**
     * Notifications are received but produce no broadcast.
     */
    @Override
    public void onReceiveNotification(Notification notification) {
    }
}
