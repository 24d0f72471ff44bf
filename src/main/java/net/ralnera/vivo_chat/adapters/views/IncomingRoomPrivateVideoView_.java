/*
 * Builds the incoming private video message row on top of IncomingRoomPrivateVideoView by
 * inflating list_item_incoming_video_message into itself and binding its child views to the
 * superclass fields. Construction fills in the permission, avatar and video singletons, and
 * build() then inflates the layout. Inflation fires this object's notifier, which calls
 * onViewChanged to look up the views and wire clicks. A tap on the thumbnail or play button runs
 * the superclass clickOnImage on a background executor. The permission dialog and progress bar
 * calls are posted back to the main thread.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader_;
import net.ralnera.vivo_chat.mediahandlers.VideoManager_;
import net.ralnera.vivo_chat.services.PermissionManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncomingRoomPrivateVideoView_
        extends IncomingRoomPrivateVideoView
        implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice: build() calls onFinishInflate once directly, so any later
     * call skips the inflate and view lookup and only runs the superclass hook.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier that init_ registers this view on, so notifyViewChanged reaches only
     * this view's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPrivateVideoView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Preferred way to create the row in code, because only the onFinishInflate call here inflates
     * the layout and fills the view fields before the caller binds data.
     */
    public static IncomingRoomPrivateVideoView build(Context context, Integer themeId) {
        IncomingRoomPrivateVideoView_ instance = new IncomingRoomPrivateVideoView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly under this view
            // group.
            inflate(getContext(), R.layout.list_item_incoming_video_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs on every call, including the repeat calls that skip inflation.
        super.onFinishInflate();
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private void init_() {
        // Swaps in this view's notifier as the static current one, so the registration on the next
        // line goes to it and not to an outer view still being built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionManager = PermissionManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        videoManager = VideoManager_.getInstance_(getContext());
        // Restores the notifier that was current before, leaving outer construction unaffected.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may return null if the id is missing from the layout; the listener wiring
        // below checks for that.
        placeHolder = ((ImageView) hasViews.findViewById(R.id.place_holder));
        avatarImageView = ((ImageView) hasViews.findViewById(R.id.avatarImageView));
        balloon = ((ViewGroup) hasViews.findViewById(R.id.messageBalloon));
        videoSize = ((TextView) hasViews.findViewById(R.id.video_size));
        videoPlayButton = ((ImageView) hasViews.findViewById(R.id.incoming_video_play_button));
        downloadingVideo = ((ProgressBar) hasViews.findViewById(R.id.download_video_loading));
        timeView = ((TextView) hasViews.findViewById(R.id.message_time));
        senderTextView = ((TextView) hasViews.findViewById(R.id.incoming_message_sender));
        incommingVideoMessage = ((ImageView) hasViews.findViewById(R.id.incomming_video_message));
        // Both the thumbnail and the play button lead to the same clickOnImage action.
        if (incommingVideoMessage != null) {
            incommingVideoMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    IncomingRoomPrivateVideoView_.this.clickOnImage();
                }

            }
            );
        }
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    IncomingRoomPrivateVideoView_.this.clickOnImage();
                }

            }
            );
        }
    }

    @Override
    public void callPermissionDialog() {
        // Posts the superclass dialog to the main thread, so it is safe to call from the
        // background clickOnImage task; the call returns before the dialog is shown.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                IncomingRoomPrivateVideoView_.super.callPermissionDialog();
            }
        });
    }

    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        // Same main-thread hop for the progress bar, which the background task cannot touch
        // directly.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                IncomingRoomPrivateVideoView_.super.showProgressBar(progressBar);
            }
        });
    }

    @Override
    public void clickOnImage() {
        // Runs the superclass click handling off the UI thread, so this method returns at once and
        // any UI work inside it must go through the posted overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    IncomingRoomPrivateVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    // A throwable from the background task is handed to the default uncaught
                    // exception handler on the worker thread, not back to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
