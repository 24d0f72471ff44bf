/*
 * Subclass that fills the listener's fields by hand. getInstance_ builds a new instance on each
 * call, and init_ copies the context into the inherited field and obtains a P2PFakeRoom_ for it.
 * rebind repeats that wiring for another context.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import net.ralnera.vivo_chat.utils.P2PFakeRoom_;

public final class BroadcastLimeListener_ extends BroadcastLimeListener {

    private Context context_;


    private BroadcastLimeListener_(Context context) {
        context_ = context;
        init_();
    }

    public static BroadcastLimeListener_ getInstance_(Context context) {
        return new BroadcastLimeListener_(context);
    }

    private void init_() {
        context = context_;
        p2PFakeRoom = P2PFakeRoom_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
