/*
 * Concrete GeoObjectsAdapter that gives each instance its own AvatarLoader_ for the context;
 * rebind makes a new loader for another context.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;

public final class GeoObjectsAdapter_ extends GeoObjectsAdapter {

	private Context context_;

	public static GeoObjectsAdapter_ getInstance_(Context context) {
		return new GeoObjectsAdapter_(context);
	}

	private GeoObjectsAdapter_(Context context) {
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
