/*
 * Each getInstance_ call makes a new IncentiveManager and fills in its preferences, notification
 * service, context and subscription manager from the given Context; rebind fills them in again
 * from another Context.
 */
package net.ralnera.vivo_chat.services;

import android.app.NotificationManager;
import android.content.Context;

import net.ralnera.vivo_chat.ChatPreferences_;

public final class IncentiveManager_
    extends IncentiveManager
{

    private Context context_;

    private IncentiveManager_(Context context) {
        context_ = context;
        init_();
    }

    public static IncentiveManager_ getInstance_(Context context) {
        return new IncentiveManager_(context);
    }

    private void init_() {
        preferences = new ChatPreferences_(context_);
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        // The base class's context gets the passed Context itself, not its application context.
        context = context_;
        subscriptionManager = SubscriptionManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
