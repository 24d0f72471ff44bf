/*
 * Concrete FacebookPhotosAdapter that fills its injected fields from a context: the pixel size of
 * avatar_slot_size, the context itself and a new FacebookClient_. rebind recomputes all three for
 * another context.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.FacebookClient_;

public final class FacebookPhotosAdapter_ extends FacebookPhotosAdapter {

	private Context context_;

	public static FacebookPhotosAdapter_ getInstance_(Context context) {
		return new FacebookPhotosAdapter_(context);
	}

	private FacebookPhotosAdapter_(Context context) {
		super(context);
		context_ = context;
		init_();
	}

	private void init_() {
		avatarNormalSize = context_.getResources().getDimensionPixelSize(R.dimen.avatar_slot_size);
		context = context_;
		facebookClient = FacebookClient_.getInstance_(context_);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
