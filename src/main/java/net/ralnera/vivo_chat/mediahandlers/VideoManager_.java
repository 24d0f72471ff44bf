/*
 * Generated singleton subclass of VideoManager. getInstance_ lazily creates one instance bound to
 * the application context. updateView is overridden to post the base method to a main-looper
 * handler, so the view changes happen on the UI thread.
 */
package net.ralnera.vivo_chat.mediahandlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoManager_
        extends VideoManager {


    private static VideoManager_ instance_;

    private Context context_;
    /**
     * The handler is bound to the main looper, so posted work runs on the UI thread whatever
     * thread calls updateView.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private VideoManager_(Context context) {
        context_ = context;
    }

    public static VideoManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards, so construction does not attach to a view that is being set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored instead of the caller's, so the singleton does not
            // keep an activity alive.
            instance_ = new VideoManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void updateView(final ProgressBar progressBar, final ImageView playButton) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                VideoManager_.super.updateView(progressBar, playButton);
            }
        });
    }


}
