/*
 * Concrete BlockedUsersAdapter that gives each instance its own AvatarLoader_ for the context;
 * rebind replaces that loader for a new context.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;

public final class BlockedUsersAdapter_ extends BlockedUsersAdapter {

	private Context context_;

	public static BlockedUsersAdapter_ getInstance_(Context context) {
		return new BlockedUsersAdapter_(context);
	}

	private BlockedUsersAdapter_(Context context) {
		super(context);
		context_ = context;
		init_();
	}

	private void init_() {
		avatarLoader = AvatarLoader_.getInstance_(context_);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
