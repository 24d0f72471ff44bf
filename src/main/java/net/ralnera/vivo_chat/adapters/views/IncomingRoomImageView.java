/*
 * Shows an incoming room image message with sender, time, avatar and the image, which moves
 * through three stages. A full bitmap already stored is shown at once. Otherwise the media
 * metadata is fetched and a thumbnail is shown with a size label and download button. On tap,
 * Glide downloads the full image and it is saved to external storage, after which a tap opens the
 * image viewer. On Android 6.0 and up, write-storage permission is checked before any of this. The
 * message field ties async callbacks to the row's current message, since a reused row can be
 * rebound before a result arrives.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.ImageViewerActivity_;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.mediabucket.Media;
import net.ralnera.vivo_chat.mediabucket.MediaBucketDownloaderTask;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.utils.StorageHelper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * View representing an incoming room image message
 */
@EViewGroup(R.layout.list_item_incoming_peer_image_msg)
public class IncomingRoomImageView extends RoomMessageView {

    @ViewById(R.id.messageBalloon)
    ViewGroup balloon;

    @ViewById(R.id.incoming_message_sender)
    TextView senderTextView;

    @ViewById(R.id.message_time)
    TextView timeView;

    @Bean
    PermissionManager permissionManager;

    @ViewById(R.id.incomming_image_message)
    ImageView incommingImageMessage;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @ViewById(R.id.image_size)
    TextView imageSize;

    @ViewById(R.id.place_holder)
    ImageView placeHolder;

    @ViewById(R.id.download_image_loading)
    ProgressBar downloadingImage;

    @Bean
    AvatarLoader avatarLoader;

    private String TAG = IncomingRoomImageView.class.getName();

    /**
     * Last bitmap read from external storage for the current media id; null means none is saved
     * yet.
     */
    Bitmap bitmapImage;

    Bitmap bitmapThumb;

    /**
     * Metadata of the bound message's media. downloadAndExibit needs its id and direct link, and
     * targetImage saves the full bitmap under its id.
     */
    Media imageDetail;

    private Integer themeId;

    /**
     * Direct content link handed to the viewer; only the thumbnail branch of bindImageOnView sets
     * it.
     */
    String urlToLoad;

    /**
     * The message this row shows now; a metadata result for any other message is dropped.
     */
    private RoomMessageModel message;

    public IncomingRoomImageView(Context context) {
        super(context);
    }

    public IncomingRoomImageView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }

    @Override
    public void bind(RoomMessageModel message) {
        // executeDownload goes first because it sets imageDetail, which the tap handlers later
        // read; without permission it stays null.
        if (message != null) {
            // Loads still running for another message this row showed before would land here,
            // and its full image would be saved under this message's id.
            if (message != this.message) {
                // Glide.clear cancels a pending request on each shared target, so neither target's
                // callback runs for the old message.
                Glide.clear(targetThumb);
                Glide.clear(targetImage);
            }
            this.message = message;
            // Cleared so that taps ignore the previous message's metadata until this message's
            // metadata arrives.
            imageDetail = null;
            executeDownload(message);
            setStyles();
            setTime(message);
            setSenderNotice(message);
            setAvatar(message);
        }
    }

    /**
     * The first tap with no stored bitmap fetches the full image, which targetImage saves; once
     * stored, a tap opens the viewer instead. Until downloadImage has set imageDetail, a tap does
     * nothing.
     */
    public void downloadAndExibit() {
        if (imageDetail == null) {
            return;
        }
        // Storage is read again on each tap rather than relying on bitmapImage, because
        // targetImage may have saved the file after bind.
        bitmapImage = StorageHelper.getBitmapExternalStorage(imageDetail.id);
        if (bitmapImage == null) {
            imageSize.setVisibility(GONE);
            Glide.with(getContext())
                    .load(imageDetail.getContentDirectLink())
                    .asBitmap()
                    .error(R.drawable.error_image_download)
                    .into(targetImage);

            // The download button hides and the spinner shows right away. targetImage's
            // onLoadStarted also shows the spinner, and its onResourceReady hides it again.
            placeHolder.setVisibility(GONE);
            downloadingImage.setVisibility(VISIBLE);
            downloadingImage.bringToFront();
        } else {
            // A stored bitmap opens the viewer with the media id, the direct link and the theme
            // passed to the constructor. themeId is null if the one-argument constructor was used.
            ImageViewerActivity_.intent(getContext())
                    .extra("URI_IMAGE", urlToLoad)
                    .imageId(imageDetail.id)
                    .themeId(themeId)
                    .start();
        }
    }

    /**
     * When image is clicked
     */
    @Click(R.id.incomming_image_message)
    void clickOnImage() {

        // Below Android 6.0, storage permission is granted at install, so only newer versions
        // check at runtime. The download button and size label handlers below follow the same
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (permissionManager.checkPermission(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                downloadAndExibit();
            } else {
                permissionManager.showDialogPermissionDenied(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            downloadAndExibit();
        }

    }

    /**
     * When download button is clicked
     */

    @Click(R.id.place_holder)
    void clickOnButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (permissionManager.checkPermission(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                downloadAndExibit();
            } else {
                permissionManager.showDialogPermissionDenied(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            downloadAndExibit();
        }
    }

    /**
     * When image size label is clicked
     */
    @Click(R.id.image_size)
    void clickOnSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (permissionManager.checkPermission(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                downloadAndExibit();
            } else {
                permissionManager.showDialogPermissionDenied(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            downloadAndExibit();
        }
    }

    private void executeDownload(RoomMessageModel message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (permissionManager.checkPermission(((Activity) getContext()), PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                downloadImage(message);
            } else {
                // Without permission, the row shows the not-permitted placeholder, hides the size
                // label and spinner, and fetches nothing.
                imageSize.setVisibility(GONE);
                downloadingImage.setVisibility(GONE);
                incommingImageMessage.setImageResource(R.drawable.image_place_holder_not_permitted);
            }
        } else {
            downloadImage(message);
        }
    }

    private void downloadImage(RoomMessageModel message) {
        // INVISIBLE hides the spinner but keeps its space in the layout.
        downloadingImage.setVisibility(View.INVISIBLE);
        String idMedia = MediaBucketUrlPatternUtil.getIdImageFromUrl(message.getMessage());
        // Metadata and bitmap are both looked up in storage by the id parsed from the message's
        // URL. A stored bitmap skips the network entirely.
        this.imageDetail = StorageHelper.getMediaDetails(idMedia);
        bitmapImage = StorageHelper.getBitmapExternalStorage(idMedia);
        if (bitmapImage != null) {
            bindImageOnView(this.imageDetail, bitmapImage);
        } else {
            // The listener keeps the message it was started for and compares it with the field to
            // tell whether the row has been rebound since.
            MediaBucketDownloaderTask mediaBucketDownloaderTask = new MediaBucketDownloaderTask(new MediaBucketDownloaderTask.MediaBucketDownloaderListener() {
                @Override
                public void onMediaDownloaded(Media image) {
                    // Details are stored first so a later bind for the same id can read them from
                    // storage; imageDetail is re-read from there for later taps. A row reused for
                    // another message by now keeps that message's image.
                    StorageHelper.saveMediaDetails(image.id, image);
                    if (message != IncomingRoomImageView.this.message) {
                        return;
                    }
                    IncomingRoomImageView.this.imageDetail = StorageHelper.getMediaDetails(image.id);
                    bindImageOnView(image, null);
                }

                @Override
                public void onMediaDownloadFailed() {
                    Log.e(TAG, "Error downloading info for media");
                    if (message != IncomingRoomImageView.this.message) {
                        return;
                    }
                    incommingImageMessage.setImageResource(R.drawable.error_image_download);
                }
            });
            mediaBucketDownloaderTask.execute(idMedia);
        }
    }

    /**
     * Used when only metadata is known. It puts the thumbnail in the image view and raises the
     * download button and size label above it, so they stay visible and tappable.
     */
    private Target targetThumb = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            incommingImageMessage.setImageBitmap(bitmap);
            placeHolder.setImageResource(R.drawable.bt_download_images);
            placeHolder.setScaleType(ImageView.ScaleType.CENTER);
            placeHolder.bringToFront();
            imageSize.bringToFront();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            incommingImageMessage.setImageResource(R.drawable.error_image_download);
        }

    };

    /**
     * Handles the full-size load that a tap starts. The bitmap is saved under imageDetail.id as
     * read when the load completes, which is what lets the next tap find it and open the viewer.
     */
    private Target targetImage = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            downloadingImage.setVisibility(View.INVISIBLE);
            incommingImageMessage.setImageBitmap(bitmap);
            if (imageDetail.id != null) {
                StorageHelper.saveBitmapExternalStorage(getContext(), bitmap, imageDetail.id);
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            incommingImageMessage.setImageResource(R.drawable.error_image_download);
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            // The spinner is shown and raised above the image as soon as Glide begins the request.
            downloadingImage.setVisibility(View.VISIBLE);
            downloadingImage.bringToFront();
        }
    };

    /**
     * Each call replaces the avatar and sender click listeners, so calling it on every bind keeps
     * the callbacks on the message passed last.
     */
    public void bindClicks(final RoomMessagesArrayAdapter.RoomMessagesAdapterListener listener, final RoomMessageModel message) {
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarImageClick(message);
            }
        });

        senderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClick(message);
            }
        });
    }

    protected void setAvatar(RoomMessageModel message) {
        // The default avatar goes in first, so a reused row does not keep the previous sender's
        // picture while the async load runs.
        avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        avatarLoader.loadSmallAvatarAsync(message.getUserName(), message.getRoomId(), avatarImageView);
    }

    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(),
                R.string.message_notice_text, null, false);

        senderTextView.setText(senderText);
    }

    protected void setStyles() {
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
    }

    protected void setTime(RoomMessageModel message) {
        if (message != null) {
            timeView.setText(message.getTime());
        } else {
            timeView.setText("");
        }
    }

    /**
     * A null bitmap means only metadata is known: the medium thumbnail is loaded into targetThumb,
     * and the size label and download button are shown. A given bitmap is shown directly, with
     * both controls hidden.
     */
    protected void bindImageOnView(Media imageDetail, Bitmap bitmap) {
        if (bitmap == null) {
            Glide.with(getContext())
                    .load(imageDetail.getMediumThumbnailLink())
                    .asBitmap()
                    .into(targetThumb);
            urlToLoad = imageDetail.getContentDirectLink();
            imageSize.setText(getSizeDescription(imageDetail.size));
            imageSize.setVisibility(VISIBLE);
            placeHolder.setVisibility(VISIBLE);
        } else {
            incommingImageMessage.setImageBitmap(bitmap);
            imageSize.setVisibility(GONE);
            placeHolder.setVisibility(GONE);
        }
    }

    private String getSizeDescription(Long size) {
        // Dividing the byte count by 1048576 gives mebibytes, formatted with one decimal in the
        // default locale. For example, 1572864 gives '1.5MB' and 524288 gives '0.5MB'.
        return String.format("%.1f", (size / 1048576F)) + "MB";
    }
}
