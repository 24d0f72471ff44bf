/*
 * Builds outgoing private video rows and routes selected work to the right thread. The constructor
 * injects the permission manager, avatar loader and video manager. build() inflates the video
 * layout once, and onViewChanged assigns the child views and sends taps on both the preview and
 * the play button to clickOnImage. clickOnImage runs the inherited logic on a background executor.
 * callPermissionDialog and showProgressBar are posted to the main looper, so that background work
 * can call them and still touch the UI safely.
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

public final class OutgoingRoomPrivateVideoView_
        extends OutgoingRoomPrivateVideoView
        implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and the views are bound only on the first onFinishInflate
     * call.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Tied to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public OutgoingRoomPrivateVideoView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    public static OutgoingRoomPrivateVideoView build(Context context, Integer themeId) {
        OutgoingRoomPrivateVideoView_ instance = new OutgoingRoomPrivateVideoView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_outgoing_video_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to this instance's notifier only, and the previous global notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionManager = PermissionManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        videoManager = VideoManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these lookups can be null if the id is missing; the two clickable views are
        // checked before listeners are set.
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_video_message);
        containerContenvideo = (ViewGroup) hasViews.findViewById(R.id.container_content_video);
        videoPlayButton = (ImageView) hasViews.findViewById(R.id.video_preview_play_button);
        videoSize = (TextView) hasViews.findViewById(R.id.video_size);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        progressBar = (ProgressBar) hasViews.findViewById(R.id.download_video_loading);
        videoPreview = (ImageView) hasViews.findViewById(R.id.outgoing_video_preview);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        // The preview and the play button both lead to the same clickOnImage, so a tap on either
        // starts the same handling.
        if (videoPreview != null) {
            videoPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutgoingRoomPrivateVideoView_.this.clickOnImage();
                }
            });
        }
        if (videoPlayButton!= null) {
            videoPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutgoingRoomPrivateVideoView_.this.clickOnImage();
                }
            });
        }
    }

    /**
     * Posts instead of calling directly. The inherited dialog call always runs later on the main
     * thread, even when this method is invoked from the UI thread itself.
     */
    @Override
    public void callPermissionDialog() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                OutgoingRoomPrivateVideoView_.super.callPermissionDialog();
            }
        });
    }

    /**
     * The argument is final so the posted runnable can capture it; the inherited display runs on
     * the main thread after this returns.
     */
    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                OutgoingRoomPrivateVideoView_.super.showProgressBar(progressBar);
            }
        });
    }

    /**
     * Runs the inherited click handling on BackgroundExecutor with zero delay, so the work stays
     * off the UI thread. Any UI step inside it must go through the posting overrides above.
     */
    @Override
    public void clickOnImage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    OutgoingRoomPrivateVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    // Any Throwable from the background work is handed to the default
                    // uncaught-exception handler instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
