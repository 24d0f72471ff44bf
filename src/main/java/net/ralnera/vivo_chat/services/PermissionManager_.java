/*
 * Generated AndroidAnnotations subclass that builds PermissionManager from a Context. init_
 * injects nothing, so rebind only replaces the stored context.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;

public final class PermissionManager_
    extends PermissionManager
{

    private Context context_;

    private PermissionManager_(Context context) {
        context_ = context;
        init_();
    }

    public static PermissionManager_ getInstance_(Context context) {
        return new PermissionManager_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
