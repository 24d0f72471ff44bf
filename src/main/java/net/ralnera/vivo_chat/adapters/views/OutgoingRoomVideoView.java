/*
 * Shows a video message that the local user sent in a room. bind resets the row to a placeholder
 * state, loads the user's own avatar and calls downloadVideo. On Android M and later,
 * downloadVideo lets executeDownload run only when storage permission is granted. executeDownload
 * either uses cached media details and a stored file or fetches the details with
 * MediaBucketDownloaderTask to show the thumbnail and size. Taps go through clickOnImage to
 * exibitVideo, which downloads the video or opens the viewer. The fields message, videoFile,
 * urlToLoad and videoDetail carry state between bind, the download callbacks and the click
 * handling.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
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

@EViewGroup(R.layout.list_item_outgoing_video_message)
class OutgoingRoomVideoView extends RoomMessageView {

    private static String TAG = OutgoingRoomVideoView.class.getName();

    /**
     * Local copy of the video; exibitVideo treats non-null as playable and null as still to be
     * downloaded.
     */
    private File videoFile;
    /**
     * Direct content link, set by bindImageOnView and cleared by bind; non-null together with a
     * null videoFile is the state in which a tap starts a download.
     */
    private String urlToLoad;
    @Bean
    VideoManager videoManager;
    @Bean
    PermissionManager permissionManager;

    @ViewById(R.id.video_preview_play_button)
    ImageView videoPlayButton;

    @ViewById(R.id.peer_outgoing_notice_video_message)
    TextView peerMessageText;

    @ViewById(R.id.message_time)
    TextView timeView;

    @ViewById(R.id.peer_outgoing_notice)
    ViewGroup peerNotice;

    @ViewById(R.id.userAvatar)
    ImageView avatarImageView;

    @Bean
    AvatarLoader avatarLoader;

    @ViewById(R.id.container_content_video)
    ViewGroup containerContenvideo;

    @ViewById(R.id.download_video_loading)
    ProgressBar progressBar;

    @ViewById(R.id.outgoing_video_preview)
    ImageView videoPreview;


    @ViewById(R.id.video_size)
    TextView videoSize;

    /**
     * The message currently shown; download callbacks compare their captured message against it to
     * spot a row that has been rebound.
     */
    RoomMessageModel message;


    Bitmap thumbnail;
    Media videoDetail;
    /**
     * Passed on to the video viewer when the video is opened.
     */
    private Integer themeId;

    public OutgoingRoomVideoView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }


    /**
     * Every visual element is reset before the new message loads, so nothing from a previously
     * bound message stays visible while details are fetched.
     */
    public void bind(RoomMessageModel message) {

        this.message = message;
        urlToLoad = null;
        videoPlayButton.setImageResource(R.drawable.bt_download_videos);
        videoPlayButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        videoSize.setVisibility(View.VISIBLE);
        videoPlayButton.setImageResource(R.drawable.bt_download_videos);
        videoPreview.setImageResource(R.drawable.image_placeholder);

        setBackgroundSafely(containerContenvideo, R.drawable.balloon_white_my);

        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        peerMessageText.setText(null);
        peerNotice.setVisibility(View.INVISIBLE);

        avatarLoader.loadMyAvatarAsync(avatarImageView);

        downloadVideo();

    }


    public void downloadVideo() {

        // Runtime storage permission exists only from Android M; older versions get it at install
        // and download directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (permissionManager.checkPermission((Activity) getContext(),
                    PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                executeDownload();

            } else {
                // Without permission nothing is fetched; the controls are hidden and a
                // not-permitted placeholder stands in for the preview.
                videoPlayButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                videoPreview.setImageResource(R.drawable.image_place_holder_not_permitted);
            }

        } else {
            executeDownload();
        }


    }

    public void executeDownload() {
        // Captured so the callbacks can check by identity whether the row still shows this message
        // when they fire.
        final RoomMessageModel message = this.message;
        // The id taken from the message text is the key for both the stored details and the stored
        // file.
        String idMedia = MediaBucketUrlPatternUtil.getIdVideoFromUrl(message.getMessage());
        videoDetail = StorageHelper.getMediaDetails(idMedia);

        videoFile = StorageHelper.getVideoFile(getContext(), MediaBucketUrlPatternUtil.getIdVideoFromUrl(message.getMessage()));

        // Both are needed for the offline path: the details give the thumbnail and size, and the
        // file makes the video playable. If either is missing, the details are fetched again even
        // when the other exists.
        if (videoDetail != null && videoFile != null) {
            bindImageOnView(videoDetail);

            videoSize.setVisibility(View.GONE);
            videoPlayButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);

        } else {

            new MediaBucketDownloaderTask(new MediaBucketDownloaderTask.MediaBucketDownloaderListener() {
                @Override
                public void onMediaDownloaded(Media image) {
                    // Details are stored first so later binds of this message find them and skip
                    // the network. A row reused for another message by now keeps that message's
                    // preview.
                    StorageHelper.saveMediaDetails(image.id, image);
                    if (message != OutgoingRoomVideoView.this.message) {
                        return;
                    }
                    videoDetail = StorageHelper.getMediaDetails(image.id);
                    bindImageOnView(image);
                }

                @Override
                public void onMediaDownloadFailed() {
                    if (message != OutgoingRoomVideoView.this.message) {
                        return;
                    }
                    // Only the preview changes on failure, so urlToLoad stays null and a tap does
                    // nothing until details arrive.
                    videoPreview.setImageResource(R.drawable.error_image_download);
                }
            }).execute(idMedia);

        }
    }

    @Background
    @Click({
            R.id.outgoing_video_preview,
            R.id.video_preview_play_button,
    })
    void clickOnImage() {

        // Same permission gate as downloadVideo, but a denial here shows the permission dialog
        // instead of a placeholder.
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
     * The cases are checked in order. A known link with no file starts a download; for example,
     * the first tap after the thumbnail loads shows the progress bar and stores the returned file.
     * Any file opens the viewer. With neither, as when details never arrived, the tap is ignored.
     */
    void exibitVideo() {
        if (urlToLoad != null && videoFile == null) {
            showProgressBar(progressBar);
            // The progress bar and play button are handed to VideoManager, and the returned file
            // becomes videoFile, so the next tap opens the viewer.
            videoFile = videoManager.downloadVideoAttachement(message.getMessage(), progressBar, videoPlayButton);

        } else if (videoFile != null) {

            // The viewer receives the file path and the media id under the keys shown, plus this
            // row's theme.
            VideoViewerActivity_.intent(getContext())
                    .extra("URI_VIDEO", videoFile.getPath())
                    .extra("externalStorageVideoId", videoDetail.id)
                    .themeId(themeId)
                    .start();
        }
    }

    /**
     * Runs on the main thread because exibitVideo calls it from the background click handling.
     */
    @UiThread
    public void showProgressBar(ProgressBar progressBar) {

        progressBar.setVisibility(View.VISIBLE);

        videoSize.setVisibility(View.GONE);
        videoPlayButton.setVisibility(View.GONE);

    }

    @UiThread
    public void callPermissionDialog() {
        permissionManager.showDialogPermissionDenied((Activity) getContext(), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * A null detail leaves the row unchanged. urlToLoad is set only after the size text and the
     * thumbnail request succeed; if either throws, the Glide request on the preview is cleared and
     * the link stays as it was.
     */
    protected void bindImageOnView(Media videoDetail) {
        if (videoDetail != null) {
            try {
                videoSize.setText(getSizeDescription(videoDetail.size));

                Glide.with(getContext())
                        .load(videoDetail.getMediumThumbnailLink())
                        .asBitmap()
                        .placeholder(R.drawable.image_placeholder)
                        .error(R.drawable.error_image_download)
                        .into(videoPreview);
                urlToLoad = videoDetail.getContentDirectLink();
            } catch (Exception e) {
                e.printStackTrace();
                Glide.clear(videoPreview);
            }
        }
    }

    private String getSizeDescription(Long size) {
        // Converts bytes to megabytes with one decimal, for example 5,242,880 / 1,048,576 gives
        // "5.0MB". Formatting uses the default locale, so the separator may be a comma. A null
        // size throws, which the try in bindImageOnView catches.
        float sizeInMegabytes = size.floatValue() / (1024 * 1024);
        return String.format("%.1f", sizeInMegabytes) + "MB";
    }

}
