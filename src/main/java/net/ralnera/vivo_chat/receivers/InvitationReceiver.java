/*
 * Turns incoming peer and geo-room conversation events into in-app invitation broadcasts. Each
 * handler is bound to one action and forwards an event only when three things hold: it is a
 * REQUEST, the application is not in the background, and the matching user preference allows it.
 * InvitationReceiver_ fills the injected fields and then calls these handlers from its onReceive,
 * so the fields are set before any handler runs.
 */
package net.ralnera.vivo_chat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.clients.models.PeerConversation;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.ReceiverAction;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class InvitationReceiver extends BroadcastReceiver {

    @App
    ChatApplication chatApplication;

    @Pref
    ChatPreferences_ preferences;


    /**
     * Left empty; the subclass calls this first and then routes the intent to the handlers below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }


    /*
        REGISTERED RECEIVER EVENTS
     */
    @ReceiverAction("net.ralnera.vivo_chat.MultimediaPeerConversation")
    void onInvitationMessage(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra("peerConversationType") PeerConversation.EventType eventType,
            Context context)
    {
        // Oculta notificacion si la aplicacion esta en background
        boolean isApplicationBackground = false;
        // If the check throws, the flag stays false and the invitation is handled as if the app
        // were in the foreground.
        try {
            isApplicationBackground = ChatApplication.isApplicationSentToBackground(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(eventType == PeerConversation.EventType.REQUEST && !isApplicationBackground && preferences.receiveP2PInvites().get())
        {
            // Rebroadcasts under a plain action carrying the sender's name, so a listener for that
            // action can present the invitation.
            Intent invitationReceivedIntent = new Intent("INVITE_P2P_CONVERSARTION");
            invitationReceivedIntent.putExtra("userName", userName);

            context.sendBroadcast(invitationReceivedIntent);
        }
    }

    @ReceiverAction("net.ralnera.vivo_chat.MultimediaGeoConversation")
    void onGeoInvitationMessage(
            @ReceiverAction.Extra String userName,
            @ReceiverAction.Extra int idRoom,
            @ReceiverAction.Extra("geoConversationType") GeoRoomConversation.GeoEventType eventType,
            Context context)
    {
        // Oculta notificacion si la aplicacion esta en background
        boolean isApplicationBackground = false;
        try {
            isApplicationBackground = ChatApplication.isApplicationSentToBackground(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Same gate as the peer handler, but checked against the geo-room preference.
        if(eventType == GeoRoomConversation.GeoEventType.REQUEST && !isApplicationBackground && preferences.receiveGeoRoomInvites().get())
        {
            Intent invitationReceivedIntent = new Intent("INVITE_GEO_ROOM_CONVERSARTION");
            invitationReceivedIntent.putExtra("userName", userName);
            // Carries the room id so the receiver of this broadcast knows which geo room the
            // invitation is for.
            invitationReceivedIntent.putExtra("idRoom", idRoom);

            context.sendBroadcast(invitationReceivedIntent);
        }
    }
}
