/*
 * Application-wide holder of the current peer username, used to leave a P2P conversation with
 * someone who is no longer the peer.
 */
package net.ralnera.vivo_chat.utils;

import android.content.Context;

import net.ralnera.vivo_chat.services.IrisChatManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class P2PFakeRoom {
    @RootContext
    Context context;
    @Bean
    IrisChatManager irisChatManager;

    public P2PFakeRoom() {
        super();
    }

    public String getPeerUsername() {
        return peerUsername;
    }

    public void setPeerUsername(String peerUsername) {
        this.peerUsername = peerUsername;
    }

    public String peerUsername;

    /**
     * Leaves the conversation with the given user when the stored peer differs, including when
     * none is stored; the argument must be non-null.
     */
    public void checkUserStillThere(String userNameYouAreSpeakingTo) {
        if (!userNameYouAreSpeakingTo.equals(peerUsername))
            irisChatManager.leaveP2PConversationAsync(userNameYouAreSpeakingTo, null);
    }

}
