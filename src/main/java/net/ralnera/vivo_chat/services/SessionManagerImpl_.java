/*
 * Singleton SessionManagerImpl that fills its fields by hand: preferences, the three resource
 * integers, the application instance, both REST clients, the context and the IrisChatManager
 * instance. getInstance_ builds it on the first call and returns the same object afterwards.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;
import android.content.res.Resources;

import net.ralnera.vivo_chat.ChatApplication_;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.ChatClient_;
import net.ralnera.vivo_chat.clients.SubscriptionClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SessionManagerImpl_
    extends SessionManagerImpl
{

    private static SessionManagerImpl_ instance_;
    private Context context_;

    private SessionManagerImpl_(Context context) {
        context_ = context;
    }

    public static SessionManagerImpl_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while init_ runs and restored
            // afterwards, so building the singleton does not touch a caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the long-lived
            // singleton holds no activity.
            instance_ = new SessionManagerImpl_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Must finish before any SessionManagerImpl method runs, since those methods use these fields
     * without null checks.
     */
    private void init_() {
        preferences = new ChatPreferences_(context_);
        Resources resources_ = context_.getResources();
        idProfileType = resources_.getInteger(R.integer.id_profile_type);
        idInterface = resources_.getInteger(R.integer.id_interface);
        idStore = resources_.getInteger(R.integer.id_store);
        chatApplication = ChatApplication_.getInstance();
        chatClient = new ChatClient_(context_);
        subscriptionClient = new SubscriptionClient_(context_);
        applicationContext = context_;
        irisChatManager = IrisChatManager_.getInstance_(context_);
    }

}
