/*
 * Concrete AvatarLoader that wires its preferences, inner loader, chat manager and Facebook client
 * from a context. It runs the two lookup methods as tasks on AndroidAnnotations'
 * BackgroundExecutor.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.widget.ImageView;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.FacebookClient_;
import net.ralnera.vivo_chat.services.ChatManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class AvatarLoader_ extends AvatarLoader {

	private Context context_;

	/**
	 * Each call builds a new instance with new dependencies; nothing is shared between callers.
	 */
	public static AvatarLoader_ getInstance_(Context context) {
		return new AvatarLoader_(context);
	}

	private AvatarLoader_(Context context) {
		context_ = context;
		init_();
	}

	private void init_() {
		preferences = new ChatPreferences_(context_);
		innerAvatarLoader = InnerAvatarLoader_.getInstance_(context_);
		chatManager = ChatManager_.getInstance_(context_);
		facebookClient = FacebookClient_.getInstance_(context_);
	}

	/**
	 * Swaps the context and re-creates every dependency against it, replacing the previous ones.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void loadLargerAvatarAsync(final String userName, final int roomId, final ImageView imageView) {
		// Returns at once; the superclass body runs later as a background task with zero delay.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					AvatarLoader_.super.loadLargerAvatarAsync(userName, roomId, imageView);
				} catch (Throwable e) {
					// Anything escaping the superclass method is handed to the default
					// uncaught-exception handler instead of being lost inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}
		);
	}

	@Override
	public void loadSmallAvatarAsync(final String userName, final int roomId, final ImageView imageView) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					AvatarLoader_.super.loadSmallAvatarAsync(userName, roomId, imageView);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}
		);
	}
}
