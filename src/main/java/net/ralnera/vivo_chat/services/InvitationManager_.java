/*
 * Each getInstance_ call makes a new InvitationManager and injects the application object and both
 * chat managers; rebind injects them again for another Context.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;

import net.ralnera.vivo_chat.ChatApplication_;

public final class InvitationManager_
    extends InvitationManager
{

    private Context context_;

    private InvitationManager_(Context context) {
        context_ = context;
        init_();
    }

    public static InvitationManager_ getInstance_(Context context) {
        return new InvitationManager_(context);
    }

    private void init_() {
        // The application object comes from a static accessor, not from context_.
        chatApplication = ChatApplication_.getInstance();
        irisChatManager = IrisChatManager_.getInstance_(context_);
        chatManager = ChatManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
