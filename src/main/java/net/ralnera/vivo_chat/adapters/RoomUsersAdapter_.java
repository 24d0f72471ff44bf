/*
 * Subclass of RoomUsersAdapter built only through getInstance_, which stores the context and fills
 * the inherited avatarLoader field from AvatarLoader_ for that context.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;

public final class RoomUsersAdapter_
    extends RoomUsersAdapter
{

    private Context context_;

    private RoomUsersAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static RoomUsersAdapter_ getInstance_(Context context) {
        return new RoomUsersAdapter_(context);
    }

    private void init_() {
        avatarLoader = AvatarLoader_.getInstance_(context_);
    }

    /**
     * Replaces the stored context and re-runs init_, so avatarLoader is fetched again for the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
