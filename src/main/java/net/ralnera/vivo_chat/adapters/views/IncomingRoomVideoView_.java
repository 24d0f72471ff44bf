/*
 * Subclass that wires the incoming video row to its layout, beans and threads. The constructors
 * fetch the VideoManager, PermissionManager and AvatarLoader singletons. onFinishInflate inflates
 * the layout once and notifies onViewChanged, which looks up each view and attaches the tap
 * handlers. The overrides post callPermissionDialog and showProgressBar to the main looper, and
 * run clickOnImage through BackgroundExecutor, so the base methods run on those threads. Every
 * view field is null until onFinishInflate has run, which build does before returning.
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

public final class IncomingRoomVideoView_ extends IncomingRoomVideoView implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and the views are bound only once, even if onFinishInflate is
     * called more than once.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Holds this view as its listener, so notifyViewChanged on it calls onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Tied to the main looper, so posts from any thread run on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public IncomingRoomVideoView_(Context context) {
        super(context);
        init_();
    }

    public IncomingRoomVideoView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Constructs and inflates in one step, so the returned view has its fields bound and is ready
     * for bind.
     */
    public static IncomingRoomVideoView build(Context context) {
        IncomingRoomVideoView_ instance = new IncomingRoomVideoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Attaches the layout's children directly to this view group.
            inflate(getContext(), R.layout.list_item_incoming_video_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps in this view's notifier so the listener registers with it, then restores the previous
     * notifier so other views' registrations are unaffected. The singletons are set before any
     * inflation.
     */
    private void init_() {
        OnViewChangedNotifier    previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        videoManager = VideoManager_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static IncomingRoomVideoView build(Context context, Integer themeId) {
        IncomingRoomVideoView_ instance = new IncomingRoomVideoView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        // Each cast must match the layout's widget type, or a ClassCastException is thrown. A
        // missing id leaves the field null.
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        videoSize = (TextView) hasViews.findViewById(R.id.video_size);
        senderTextView = ((TextView) hasViews.findViewById(R.id.incoming_message_sender));
        downloadingVideo = (ProgressBar) hasViews.findViewById(R.id.download_video_loading);
        placeHolder = (ImageView) hasViews.findViewById(R.id.place_holder);
        videoPlayButton = (ImageView) hasViews.findViewById(R.id.incoming_video_play_button);
        incommingVideoMessage = (ImageView) hasViews.findViewById(R.id.incomming_video_message);

        // The thumbnail and the play button get the same tap handler. A view missing from the
        // layout is skipped.
        View view = hasViews.findViewById(R.id.incomming_video_message);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickOnImage();
                }
            });
        }

        view = hasViews.findViewById(R.id.incoming_video_play_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickOnImage();
                }
            });
        }
    }

    @Override
    public void callPermissionDialog() {
        // Posting defers the dialog until after the current main-thread work, even when the caller
        // is already on the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                IncomingRoomVideoView_.super.callPermissionDialog();
            }
        });
    }

    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                IncomingRoomVideoView_.super.showProgressBar(progressBar);
            }
        });
    }

    @Override
    public void clickOnImage() {
        // The task has an empty id and serial and zero delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    IncomingRoomVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    // Hands any failure to the default uncaught handler, so it surfaces as an
                    // uncaught exception instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
