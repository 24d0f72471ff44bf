/*
 * Carries out the user's answer to chat invitations. Accepting a P2P invite first leaves any open
 * room and any other P2P conversation, then accepts asynchronously and opens the peer screen.
 * Accepting a geo-room invite does the same clean-up and then opens the room screen, while
 * refusing only sends the denial.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.utils.IntentHelper;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class InvitationManager {

    @Bean
    ChatManager chatManager;

    @Bean
    IrisChatManager irisChatManager;

    @App
    ChatApplication chatApplication;

    private void leaveCurrentRoomIfAny() {
        if (chatApplication.getCurrentRoom() != null) {
            chatManager.exitRoomAsync();
            // The current room is cleared right after the asynchronous exit is requested, without
            // waiting for it to finish.
            chatApplication.setCurrentRoom(null);
        }
    }

    private void leaveCurrentP2PConversationIfAny(String jid) {
        String currentP2PConversationUsernameJid = chatApplication.getCurrentP2PUsername();
        // No leave is sent when the current conversation is with the same jid, so accepting that
        // peer's invite keeps the conversation.
        if (currentP2PConversationUsernameJid != null && !currentP2PConversationUsernameJid.equals(jid)) {
            irisChatManager.leaveP2PConversationAsync(currentP2PConversationUsernameJid, null);
        }
    }

    public void acceptP2PInvite(String jid, Context context) {
        leaveCurrentRoomIfAny();
        leaveCurrentP2PConversationIfAny(jid);
        irisChatManager.acceptP2PConversationAsync(jid, null);
        IntentHelper.startPeerConversation(context, jid, true);
    }

    public void acceptGeoRoomInvite(String roomJid, Context context, int geoRoomId) {
        leaveCurrentRoomIfAny();
        // The room jid is compared with the current P2P username, so any P2P conversation is left
        // unless the two are equal.
        leaveCurrentP2PConversationIfAny(roomJid);
        IntentHelper.startGeoRoomConversation(context, roomJid, geoRoomId);
    }

    public void refuseP2PInvite(String jid) {
        irisChatManager.denyP2PConversationAsync(jid, null);
    }



}
