/*
 * Wires SubscriptionManager's collaborators from a Context and moves the async fetch onto a
 * background executor.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.SubscriptionClient_;

import org.androidannotations.api.BackgroundExecutor;

public final class SubscriptionManager_
    extends SubscriptionManager
{

    private Context context_;

    private SubscriptionManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Creates a new instance on every call; only the parent's static cache is shared between them.
     */
    public static SubscriptionManager_ getInstance_(Context context) {
        return new SubscriptionManager_(context);
    }

    private void init_() {
        preferences = new ChatPreferences_(context_);
        subscriptionClient = new SubscriptionClient_(context_);
        sessionManager = SessionManagerImpl_.getInstance_(context_);
    }

    /**
     * Swaps the context and rebuilds preferences, client and session manager.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void getSubscriptionFromCacheOrFetchAsync(final SubscriptionManagerListener listener) {
        // Runs the parent logic off the caller's thread, so the listener is called on a background
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SubscriptionManager_.super.getSubscriptionFromCacheOrFetchAsync(listener);
                } catch (Throwable e) {
                    // Throwables, including ones from the listener, are handed to the default
                    // uncaught handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
