/*
 * Subclass of InnerAvatarLoader that holds a Context. getInstance_ makes a new instance on every
 * call, and rebind swaps the Context; each of them runs the empty init_.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;

public final class InnerAvatarLoader_
    extends InnerAvatarLoader
{

    private Context context_;

    private InnerAvatarLoader_(Context context) {
        context_ = context;
        init_();
    }

    public static InnerAvatarLoader_ getInstance_(Context context) {
        return new InnerAvatarLoader_(context);
    }

    private void init_() {

    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
