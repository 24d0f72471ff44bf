/*
 * Shows one incoming video message in a chat row. Binding a message resets the download icon and
 * size label, then, when storage write permission is granted or the SDK is below M, looks up the
 * video id from the message URL in local storage. If both the details and the file are stored, the
 * thumbnail and a play icon appear; otherwise a MediaBucketDownloaderTask fetches the details and
 * fills in the thumbnail, size and content link. A tap runs on a background thread. It either
 * starts the attachment download through VideoManager or opens VideoViewerActivity_ with the
 * stored file path. The fields message, urlToLoad, videoFile and videoDetail carry state between
 * bind, the download callbacks and the tap handler.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.VideoViewerActivity_;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.mediabucket.Media;
import net.ralnera.vivo_chat.mediabucket.MediaBucketDownloaderTask;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.VideoManager;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.utils.StorageHelper;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_incoming_video_message)
public class IncomingRoomVideoView extends RoomMessageView {

    /**
     * Log tag for a failed detail fetch.
     */
    private String TAG = IncomingRoomVideoView.class.getName();

    @ViewById(R.id.messageBalloon)
    ViewGroup balloon;

    @ViewById(R.id.message_time)
    TextView timeView;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @ViewById(R.id.video_size)
    TextView videoSize;

    @ViewById(R.id.incoming_message_sender)
    TextView senderTextView;

    private RoomMessageModel message;

    /**
     * Direct content link of the current video. It is null until bindImageOnView succeeds for the
     * bound message, and exibitVideo starts a download only when it is set.
     */
    String urlToLoad;

    /**
     * Local file as StorageHelper returns it. Null means the video is not stored yet, so a tap
     * downloads instead of playing.
     */
    private File videoFile;

    @ViewById(R.id.download_video_loading)
    ProgressBar downloadingVideo;

    @ViewById(R.id.place_holder)
    ImageView placeHolder;

    @ViewById(R.id.incoming_video_play_button)
    ImageView videoPlayButton;

    @ViewById(R.id.incomming_video_message)
    ImageView incommingVideoMessage;

    @Bean
    VideoManager videoManager;

    @Bean
    PermissionManager permissionManager;

    @Bean
    AvatarLoader avatarLoader;

    /**
     * Theme handed to VideoViewerActivity_. It stays null when the one-argument constructor is
     * used.
     */
    private Integer themeId;

    /**
     * Stored details of the current video. exibitVideo reads its id when opening the viewer.
     */
    Media videoDetail;

    public IncomingRoomVideoView(Context context) {
        super(context);
    }

    public IncomingRoomVideoView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }


    /**
     * A null message leaves the row as it was. The link, the size label and the download button are
     * reset before executeDownload because downloadVideo hides the size and switches to the play
     * icon when the video is already stored, and a missing permission or a tap hides the button.
     */
    @Override
    public void bind(RoomMessageModel message) {
        if (message != null) {
            videoSize.setVisibility(View.VISIBLE);
            // Stored before executeDownload so the download callbacks can compare against it and
            // drop results that belong to an earlier bind.
            this.message = message;
            // Cleared so exibitVideo does not treat the details as known until bindImageOnView
            // runs for this message.
            urlToLoad = null;
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.bt_download_videos);
            executeDownload(message);
            setStyles();
            setTime(message);
            setSenderNotice(message);
            setAvatar(message);
        }
    }

    /**
     * From Android M, the lookup runs only with the write storage permission. Without it, the row
     * shows the not-permitted placeholder and hides both the button and the progress bar. Below M
     * the permission comes with installation, so the lookup always runs.
     */
    private void executeDownload(RoomMessageModel message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getContext() must be an Activity here, or the cast throws.
            if (permissionManager.checkPermission((Activity) getContext(),
                    PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                downloadVideo(message);
            } else {
                videoPlayButton.setVisibility(View.GONE);
                downloadingVideo.setVisibility(View.GONE);
                incommingVideoMessage.setImageResource(R.drawable.video_place_holder_not_permitted);
            }
        } else {
            downloadVideo(message);
        }
    }

    /**
     * The row counts as ready only when both the stored details and the stored file exist. If the
     * details are missing, they are fetched again even when the file is present, and videoFile
     * stays set, so a tap can still play.
     */
    private void downloadVideo(RoomMessageModel message) {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
        downloadingVideo.setVisibility(View.INVISIBLE);
        // The same id keys both the stored details and the stored file.
        String idVideo = MediaBucketUrlPatternUtil.getIdVideoFromUrl(message.getMessage());
        videoDetail = StorageHelper.getMediaDetails(idVideo);
        videoFile = StorageHelper.getVideoFile(this.getContext(), MediaBucketUrlPatternUtil.getIdVideoFromUrl(message.getMessage()));
        if (videoDetail != null && videoFile != null) {
            bindImageOnView(videoDetail);
            videoPlayButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            videoSize.setVisibility(View.GONE);
        } else {
            // The task is asynchronous, so the row may be bound to another message by the time a
            // callback fires. The anonymous listener captures this call's message parameter, and
            // the callbacks compare it with the field by reference.
            new MediaBucketDownloaderTask(new MediaBucketDownloaderTask.MediaBucketDownloaderListener() {

                @Override
                public void onMediaDownloaded(Media image) {
                    // The details are saved before being read back, so videoDetail holds the
                    // stored copy and a later bind finds it without a fetch. A row reused for
                    // another message by now keeps that message's details.
                    StorageHelper.saveMediaDetails(image.id, image);
                    if (message != IncomingRoomVideoView.this.message) {
                        return;
                    }
                    videoDetail = StorageHelper.getMediaDetails(image.id);
                    // The fetched object, not the stored copy, supplies the thumbnail, the size
                    // and the link.
                    bindImageOnView(image);
                }

                @Override
                public void onMediaDownloadFailed() {
                    Log.e(TAG, "Error downloading info for media");
                    if (message != IncomingRoomVideoView.this.message) {
                        return;
                    }
                    incommingVideoMessage.setImageResource(R.drawable.error_image_download);
                }
            }).execute(idVideo);
        }
    }

    /**
     * Both listeners capture the message passed here, not the field. A reused row therefore needs
     * this call again with its new message.
     */
    public void bindClicks(final RoomMessagesArrayAdapter.RoomMessagesAdapterListener listener, final RoomMessageModel message) {
        avatarImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onAvatarImageClick(message);
            }
        });

        senderTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onUsernameClick(message);
            }
        });
    }

    protected void setAvatar(RoomMessageModel message) {
        // The default image goes in first so a reused row does not show the previous sender's
        // avatar while the async load runs.
        avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        avatarLoader.loadSmallAvatarAsync(message.getUserName(), message.getRoomId(), avatarImageView);
    }

    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.message_notice_text, null, false);
        senderTextView.setText(senderText);
    }

    protected void setStyles() {
        // Incoming balloon background, set through the base class helper.
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
    }

    /**
     * A null message clears the label. bind checks for null before calling, so that case arises
     * only from other callers.
     */
    protected void setTime(RoomMessageModel message) {
        if (message != null) {
            timeView.setText(message.getTime());
        } else {
            timeView.setText("");
        }
    }

    /**
     * Any exception, such as a size that Long.valueOf cannot parse, is printed and the thumbnail
     * load is cleared. Because the link is assigned last, urlToLoad then keeps the null that bind
     * set.
     */
    protected void bindImageOnView(Media videoDetail) {
        try {
            // For example, 5242880 bytes shows as 5.0MB.
            this.videoSize.setText(getSizeDescription(Long.valueOf(videoDetail.size)));
            Glide.with(getContext()).load(videoDetail.getMediumThumbnailLink()).asBitmap().into(incommingVideoMessage);
            urlToLoad = videoDetail.getContentDirectLink();
        } catch (Exception e) {
            e.printStackTrace();
            Glide.clear(incommingVideoMessage);
        }
    }

    /**
     * Both the thumbnail and the play button lead here. The body runs off the UI thread, so its
     * view changes go through the UiThread methods showProgressBar and callPermissionDialog.
     */
    @Click({R.id.incomming_video_message, R.id.incoming_video_play_button})
    @Background
    void clickOnImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionManager.checkPermission((Activity) getContext(),
                    PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                exibitVideo();
            } else {
                callPermissionDialog();
            }
        } else {
            exibitVideo();
        }
    }

    /**
     * There are three cases. A known link with no file starts the attachment download, a stored
     * file opens the viewer, and with neither, such as a tap before the details arrive, nothing
     * happens.
     */
    private void exibitVideo() {
        if (urlToLoad != null && videoFile == null) {
            showProgressBar(downloadingVideo);
            // videoFile keeps the returned file, so if it is non-null the next tap opens the
            // viewer instead of downloading again.
            videoFile = videoManager.downloadVideoAttachement(message.getMessage(), downloadingVideo, videoPlayButton);
        } else if (videoFile != null) {
            // The path is looked up again from StorageHelper rather than read from videoFile. The
            // viewer also receives the media id from videoDetail.
            VideoViewerActivity_.intent(getContext())
                    .extra("URI_VIDEO", StorageHelper.getVideoFile(this.getContext(), MediaBucketUrlPatternUtil.getIdVideoFromUrl(message.getMessage())).getPath())
                    .extra("externalStorageVideoId", videoDetail.id)
                    .themeId(themeId).start();
        }
    }

    /**
     * Swaps the size label and play button for the given progress bar. It is marked for the UI
     * thread because the background tap handler calls it.
     */
    @UiThread
    public void showProgressBar(ProgressBar component) {
        videoSize.setVisibility(View.GONE);
        component.setVisibility(View.VISIBLE);
        videoPlayButton.setVisibility(View.GONE);
    }

    /**
     * Divides bytes by 1048576 (1024 × 1024) and keeps one decimal, so 1572864 gives 1.5MB.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private String getSizeDescription(Long size) {
        String unit = "MB";
        float res;
        res = size.floatValue() / 1048576f;
        String resString =  String.format("%.1f", res);
        return resString + unit;
    }

    /**
     * Shown on the UI thread because the background tap handler calls it.
     */
    @UiThread
    public void callPermissionDialog(){
        permissionManager.showDialogPermissionDenied((Activity) getContext(),
                PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
    }

}
