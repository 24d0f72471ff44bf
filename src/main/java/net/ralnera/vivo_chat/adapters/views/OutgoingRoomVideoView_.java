/*
 * Connects OutgoingRoomVideoView to its layout, helpers and threads. The constructor runs init_,
 * which fetches the permission, video and avatar helpers before any view exists. build then calls
 * onFinishInflate, which inflates the layout once and triggers onViewChanged to fill the view
 * fields and route taps on the preview and play button to clickOnImage. clickOnImage moves the
 * parent's click handling to a background thread. showProgressBar and callPermissionDialog, which
 * that handling calls, are posted back to the main thread.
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

public final class OutgoingRoomVideoView_
    extends OutgoingRoomVideoView
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered in init_ so that the notification after inflation reaches
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Guards against inflating the layout twice when onFinishInflate is called by both build and
     * the framework.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Main-looper handler that the UI-thread overrides post to.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public OutgoingRoomVideoView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Use this rather than the constructor: the parent's bind reads the view fields right away and
     * would fail on the nulls left without inflation.
     */
    public static OutgoingRoomVideoView build(Context context, Integer themeId) {
        OutgoingRoomVideoView_ instance = new OutgoingRoomVideoView_(context, themeId);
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
        // The shared current notifier is swapped for this view's own while it registers, then
        // restored, so the registration affects only this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The helpers are in place before inflation, so bind can use them as soon as build
        // returns.
        permissionManager = PermissionManager_.getInstance_(getContext());
        videoManager = VideoManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These lookups fill the parent's @ViewById fields; any id missing from the layout leaves
        // its field null.
        peerNotice = ((ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice));
        videoSize = ((TextView) hasViews.findViewById(R.id.video_size));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.download_video_loading));
        timeView = ((TextView) hasViews.findViewById(R.id.message_time));
        peerMessageText = ((TextView) hasViews.findViewById(R.id.peer_outgoing_notice_video_message));
        videoPlayButton = ((ImageView) hasViews.findViewById(R.id.video_preview_play_button));
        avatarImageView = ((ImageView) hasViews.findViewById(R.id.userAvatar));
        containerContenvideo = ((ViewGroup) hasViews.findViewById(R.id.container_content_video));
        videoPreview = ((ImageView) hasViews.findViewById(R.id.outgoing_video_preview));
        // Both the preview and the play button lead to the same background click path.
        if (videoPreview != null) {
            videoPreview.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    OutgoingRoomVideoView_.this.clickOnImage();
                }

            });
        }
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    OutgoingRoomVideoView_.this.clickOnImage();
                }

            });
        }
    }

    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        // The parent's exibitVideo calls this from the worker thread; posting moves the visibility
        // changes onto the main thread.
        handler_.post(new Runnable() {


            public void run() {
                OutgoingRoomVideoView_.super.showProgressBar(progressBar);
            }

        });
    }

    @Override
    public void callPermissionDialog() {
        // Called from the parent's clickOnImage on the worker thread; the dialog is shown later on
        // the main thread.
        handler_.post(new Runnable() {


            public void run() {
                OutgoingRoomVideoView_.super.callPermissionDialog();
            }

        });
    }

    @Override
    public void clickOnImage() {
        // Permission checks, the download call and starting the viewer all run here, away from the
        // UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    OutgoingRoomVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    // A failure in the background work goes to the default uncaught exception
                    // handler instead of being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
