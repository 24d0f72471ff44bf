/*
 * Starts conversation screens through implicit intents identified by action strings, passing the
 * peer or room as extras whose keys the receiving activity must read.
 */
package net.ralnera.vivo_chat.utils;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {

    public static void startPeerConversation(Context context, String peerUserName){
        // Defaults alreadyAccepted to false.
        startPeerConversation(context, peerUserName, false);
    }

    public static void startPeerConversation(Context context, String peerUserName, boolean peerConversationAccepted){
        Intent peerConversationIntent = new Intent("net.ralnera.vivo_chat.MultimediaPeerConversationStarting");

        // NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP drops activities above
        // an existing instance of it.
        peerConversationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        peerConversationIntent.putExtra("peerUsername", peerUserName);
        peerConversationIntent.putExtra("alreadyAccepted", peerConversationAccepted);

        context.startActivity(peerConversationIntent);
    }

    public static void startGeoRoomConversation(Context context, String roomName, int idRoom) {
        Intent geoRoomConversationIntent = new Intent("net.ralnera.vivo_chat.MultimediaGeoRoomConversationStarting");

        geoRoomConversationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        geoRoomConversationIntent.putExtra("roomName", roomName);
        // roomId is stored as an int extra, so the reader must use getIntExtra.
        geoRoomConversationIntent.putExtra("roomId", idRoom);

        context.startActivity(geoRoomConversationIntent);
    }
}
