/*
 * Lazily creates one instance bound to the application context and injects the chat manager into
 * it.
 */
package net.ralnera.vivo_chat.utils;

import android.content.Context;

import net.ralnera.vivo_chat.services.IrisChatManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class P2PFakeRoom_
    extends P2PFakeRoom
{

    private static P2PFakeRoom_ instance_;
    private Context context_;

    private P2PFakeRoom_(Context context) {
        context_ = context;
    }

    public static P2PFakeRoom_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is detached during construction and restored after,
            // leaving it unchanged for the caller.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the singleton from holding an Activity.
            instance_ = new P2PFakeRoom_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        irisChatManager = IrisChatManager_.getInstance_(context_);
    }

}
