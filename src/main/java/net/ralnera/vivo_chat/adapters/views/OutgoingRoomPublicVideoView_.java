/*
 * Wires the outgoing public video message row to its views and helpers. The constructor calls
 * init_, which fetches the avatar, video and permission helpers into fields of the parent class.
 * build then calls onFinishInflate, which inflates the layout once and fires onViewChanged to look
 * up each child view and route taps on the preview or play button to clickOnImage. clickOnImage
 * runs the parent's click handling on a background executor. showProgressBar and
 * callPermissionDialog post the parent's versions to the main thread.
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

public final class OutgoingRoomPublicVideoView_
    extends OutgoingRoomPublicVideoView
    implements HasViews, OnViewChangedListener
{

    /**
     * Only listeners registered while this notifier is swapped in during init_ are called when
     * notifyViewChanged runs after inflation, so this view's onViewChanged is reached through it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * build calls onFinishInflate and the framework may call it again; this flag keeps the layout
     * from being inflated and the views re-bound a second time.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread even when posted from the
     * background executor.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public OutgoingRoomPublicVideoView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Callers should create the view here: the constructor alone never inflates the layout, so
     * every view field would stay null.
     */
    public static OutgoingRoomPublicVideoView build(Context context, Integer themeId) {
        OutgoingRoomPublicVideoView_ instance = new OutgoingRoomPublicVideoView_(context, themeId);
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
        // replaceNotifier swaps the shared current notifier, so the registration on the next line
        // lands in this view's own notifier; the earlier one is restored afterwards so other views
        // being built keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        videoManager = VideoManager_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null when the layout lacks an id, which is why the click listeners
        // below are attached only after a null check.
        videoPlayButton = ((ImageView) hasViews.findViewById(R.id.video_preview_play_button));
        peerMessageText = ((TextView) hasViews.findViewById(R.id.peer_outgoing_notice_video_message));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.download_video_loading));
        timeView = ((TextView) hasViews.findViewById(R.id.message_time));
        peerNotice = ((ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice));
        videoSize = ((TextView) hasViews.findViewById(R.id.video_size));
        videoPreview = ((ImageView) hasViews.findViewById(R.id.outgoing_video_preview));
        avatarImageView = ((ImageView) hasViews.findViewById(R.id.userAvatar));
        containerContenvideo = ((ViewGroup) hasViews.findViewById(R.id.container_content_video));
        if (videoPreview != null) {
            videoPreview.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    OutgoingRoomPublicVideoView_.this.clickOnImage();
                }

            });
        }
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    OutgoingRoomPublicVideoView_.this.clickOnImage();
                }

            });
        }
    }

    @Override
    public void callPermissionDialog() {
        // The parent method runs later on the main thread, whatever thread calls this; the call
        // itself returns at once.
        handler_.post(new Runnable() {


            public void run() {
                OutgoingRoomPublicVideoView_.super.callPermissionDialog();
            }

        });
    }

    @Override
    public void showProgressBar(final ProgressBar progressBar) {
        handler_.post(new Runnable() {


            public void run() {
                OutgoingRoomPublicVideoView_.super.showProgressBar(progressBar);
            }

        });
    }

    @Override
    public void clickOnImage() {
        // The parent's click handling runs off the UI thread with no delay; a Throwable there is
        // passed to the default uncaught exception handler instead of dying silently with the
        // worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    OutgoingRoomPublicVideoView_.super.clickOnImage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
