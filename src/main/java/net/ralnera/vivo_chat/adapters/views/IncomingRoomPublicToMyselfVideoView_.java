/*
 * Builds the row for an incoming video message addressed to the current user. Construction injects
 * the avatar loader, permission manager and video manager. Inflation then fills the view, and
 * onViewChanged binds the child views and sends taps on the thumbnail and the play button to
 * clickOnImage. Three superclass methods are moved across threads: clickOnImage runs on a
 * background thread, while showProgressBar and callPermissionDialog are posted to the main thread,
 * so those two can be called from any thread.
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

public final class IncomingRoomPublicToMyselfVideoView_ extends IncomingRoomPublicToMyselfVideoView
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread whichever
     * thread posts them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public IncomingRoomPublicToMyselfVideoView_(Context context, Integer theme) {
        super(context, theme);
        init_();
    }

    public static IncomingRoomPublicToMyselfVideoView build(Context context, Integer theme) {
        IncomingRoomPublicToMyselfVideoView_ instance = new IncomingRoomPublicToMyselfVideoView_(context, theme);
        // A view created in code never gets onFinishInflate from the framework, so build calls it;
        // without this call the child view fields would stay null.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_video_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        videoManager = VideoManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        incommingVideoMessage = (ImageView) hasViews.findViewById(R.id.incomming_video_message);
        placeHolder = (ImageView) hasViews.findViewById(R.id.place_holder);
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        downloadingVideo = (ProgressBar) hasViews.findViewById(R.id.download_video_loading);
        videoSize = (TextView) hasViews.findViewById(R.id.video_size);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        videoPlayButton = (ImageView) hasViews.findViewById(R.id.incoming_video_play_button);
        // The thumbnail and the play button both lead to the same clickOnImage, so a tap on either
        // starts the same background work.
        if (incommingVideoMessage != null) {
            incommingVideoMessage.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicToMyselfVideoView_.this.clickOnImage();
                }
            });
        }
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicToMyselfVideoView_.this.clickOnImage();
                }
            });
        }
    }

    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        // post returns at once, so the progress bar is shown later on the main thread, and a
        // caller cannot assume it is visible when this method returns.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                IncomingRoomPublicToMyselfVideoView_.super.showProgressBar(progressBar);
            }
        });
    }

    @Override
    public void callPermissionDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                IncomingRoomPublicToMyselfVideoView_.super.callPermissionDialog();
            }
        });
    }

    @Override
    public void clickOnImage() {
        // Moves the superclass click handling off the main thread; anything it does to views
        // should go through the main-thread methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    IncomingRoomPublicToMyselfVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    // Throwables are handed to the default uncaught exception handler, so a
                    // failure in the background task is reported like any uncaught exception
                    // instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
