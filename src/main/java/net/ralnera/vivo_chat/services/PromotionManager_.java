/*
 * Generated AndroidAnnotations subclass that wires the promotion bean's preferences, REST client
 * and root context from one Context, and moves checkPromotion onto a background task.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;

import net.ralnera.vivo_chat.PromotionPreferences_;
import net.ralnera.vivo_chat.clients.PromotionClient_;

import org.androidannotations.api.BackgroundExecutor;

public final class PromotionManager_
    extends PromotionManager
{

    private Context context_;

    private PromotionManager_(Context context) {
        context_ = context;
        init_();
    }

    public static PromotionManager_ getInstance_(Context context) {
        return new PromotionManager_(context);
    }

    /**
     * rebind runs this again, so new preference and client objects built on the new context
     * replace the old ones.
     */
    private void init_() {
        preferences = new PromotionPreferences_(context_);
        promotionClient = new PromotionClient_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void checkPromotion() {
        // Queues the parent's check with no delay. Any throwable it raises is passed to the
        // default uncaught exception handler instead of ending silently on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PromotionManager_.super.checkPromotion();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        });
    }

}
