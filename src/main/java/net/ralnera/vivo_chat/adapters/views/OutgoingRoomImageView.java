/*
 * Binds an outgoing image message row. Each bind resets the row to a placeholder, hides the peer
 * notice, loads the user's avatar and then resolves the image. The media id is parsed from the
 * message text and looked up through StorageHelper. A cached Media is shown at once; otherwise a
 * MediaBucketDownloaderTask fetches it, saves it, and binds it only if the row still shows the
 * same message. On Android M and later nothing loads without storage permission. Once an image is
 * bound, tapping it opens the image viewer with its direct link and this row's theme id.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.ImageViewerActivity_;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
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

@EViewGroup(R.layout.list_item_outgoing_image_message)
class OutgoingRoomImageView extends RoomMessageView {

    /**
     * Media that StorageHelper returned for the bound message's id; null when the cache had no
     * entry at lookup time.
     */
    Media imageDetail;
    /**
     * Null from each bind until that message's image is bound; while null, tapping the image does
     * nothing.
     */
    private String urlToLoad;

    /**
     * The message this row shows now; a metadata result for any other message is dropped.
     */
    private RoomMessageModel message;

    @ViewById(R.id.content_image)
    ImageView contentImage;

    @ViewById(R.id.peer_outgoing_notice_image_message)
    TextView peerMessageText;

    @ViewById(R.id.image_size)
    TextView imageSize;

    @ViewById(R.id.container_content_image)
    ViewGroup containerContenImage;

    @Bean
    AvatarLoader avatarLoader;

    @ViewById(R.id.userAvatar)
    ImageView avatarImageView;

    @ViewById(R.id.message_time)
    TextView timeView;

    @ViewById(R.id.peer_outgoing_notice)
    ViewGroup peerNotice;

    @Bean
    PermissionManager permissionManager;

    /**
     * Passed to the image viewer so it opens with this row's theme.
     */
    private Integer themeId;

    private static String TAG = OutgoingRoomImageView.class.getName();

    public OutgoingRoomImageView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }

    @Override
    public void bind(RoomMessageModel message) {
        // Stored first so download callbacks from an earlier bind can tell they are stale.
        this.message = message;
        // Cleared so a tap before this message's image is bound can't open the previous message's
        // image.
        urlToLoad = null;
        contentImage.setImageResource(R.drawable.image_placeholder);
        // Base balloon; the private subclass replaces it after calling this bind.
        setBackgroundSafely(containerContenImage, R.drawable.balloon_white_my);
        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        peerMessageText.setText(null);
        // INVISIBLE rather than GONE, so the notice still takes up its layout space.
        peerNotice.setVisibility(View.INVISIBLE);

        avatarLoader.loadMyAvatarAsync(avatarImageView);
        imageDownload(message);
    }

    // From Android M on, the image is only loaded once storage permission is granted
    private void imageDownload(RoomMessageModel message) {
        // Runtime permission checks apply only from M on; older versions go straight to the
        // download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The cast requires the row to be built with an Activity context; any other context
            // throws ClassCastException.
            if (permissionManager.checkPermission((Activity) getContext(),
                    PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                executeDownload(message);
            } else {
                // Without permission, the size label is hidden and a not-permitted placeholder is
                // shown; urlToLoad stays null, so taps do nothing.
                imageSize.setVisibility(View.GONE);
                contentImage.setImageResource(R.drawable.image_place_holder_not_permitted);
            }
        } else {
            executeDownload(message);
        }
    }

    private void executeDownload(RoomMessageModel message) {
        // The media id is taken from the message text, which is passed as the URL to parse.
        String idMedia = MediaBucketUrlPatternUtil.getIdImageFromUrl(message.getMessage());
        imageDetail = StorageHelper.getMediaDetails(idMedia);
        // A cache hit binds synchronously, with no download task.
        if (imageDetail != null) {
            bindImageOnView(imageDetail);
        } else {
            // The listener captures this bind's message parameter, which both callbacks compare
            // with the field to detect that the row was reused.
            new MediaBucketDownloaderTask(new MediaBucketDownloaderTask.MediaBucketDownloaderListener() {
                @Override
                public void onMediaDownloaded(Media image) {
                    // Saving under image.id lets the next bind of the same id take the cached
                    // path. A row reused for another message by now keeps that message's image.
                    StorageHelper.saveMediaDetails(image.id, image);
                    // The check is by reference, so it passes only while the field still holds the
                    // very object passed to this bind.
                    if (message != OutgoingRoomImageView.this.message) {
                        return;
                    }
                    // imageDetail takes the entry just stored, while the view is bound from the
                    // downloaded object itself.
                    imageDetail = StorageHelper.getMediaDetails(image.id);
                    bindImageOnView(image);
                }

                @Override
                public void onMediaDownloadFailed() {
                    // On failure only the image changes; urlToLoad stays null.
                    if (message != OutgoingRoomImageView.this.message) {
                        return;
                    }
                    contentImage.setImageResource(R.drawable.error_image_download);
                }
            }).execute(idMedia);
        }
    }

    @Click(R.id.content_image)
    void clickOnImage() {
        if (urlToLoad != null) {
            // The viewer receives the direct link under the "URI_IMAGE" extra, together with this
            // row's theme id.
            ImageViewerActivity_.intent(getContext()).extra("URI_IMAGE", urlToLoad).themeId(themeId).start();
        }
    }

    protected void bindImageOnView(Media imageDetail) {
        // A null Media leaves both the current image and urlToLoad unchanged.
        if (imageDetail != null) {
            // Glide loads the direct link as a bitmap into contentImage, showing the placeholder
            // while loading and the error drawable if loading fails.
            Glide.with(getContext())
                    .load(imageDetail.getContentDirectLink())
                    .asBitmap()
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.error_image_download)
                    .into(contentImage);

            // Set as soon as the load request is issued, so a tap opens the viewer even while
            // Glide is still loading or after it has failed.
            urlToLoad = imageDetail.getContentDirectLink();
        }
    }
}
