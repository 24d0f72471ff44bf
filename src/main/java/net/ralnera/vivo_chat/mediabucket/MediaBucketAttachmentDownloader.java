/*
 * Downloads attachments and fills their metadata from the media bucket service. Both paths first
 * resolve Media details through getMedia. getMedia tries the StorageHelper cache, then the
 * service, and stores what the service returns. download checks the attachment's media type
 * against the server's MIME type and saves the content into the directory for that type.
 * fetchMetadata copies the server size and saves the medium thumbnail under a "Camera" folder on
 * external storage.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ralnera.vivo_chat.models.MediaType;
import net.ralnera.vivo_chat.utils.StorageHelper;

public class MediaBucketAttachmentDownloader implements AttachmentDownloader, AttachmentMetadataProvider {
    private static final String TAG = MediaBucketAttachmentDownloader.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect and read timeouts.
     */
    public static final int TIMEOUT = 30000;

    @Override
    public boolean canDownload(@NonNull Attachment attachment) {
        // The remote id is the key getMedia uses for both the cache and the service lookup.
        return attachment.getRemoteUri() != null && attachment.getRemoteId() != null;
    }

    @Nullable
    @Override
    public File download(@NonNull Attachment attachment) throws IOException {
        Media media = getMedia(attachment);
        File file = null;

        if (media != null && media.getContentDirectLink() != null) {
            // Throws when the attachment has no media type or when it differs from the type parsed
            // from the server's MIME type.
            if (attachment.getMediaType() == null || !attachment.getMediaType().equals(MediaType.parseFromMimeType(media.mimetype))) {
                throw new IllegalArgumentException("The attachment media type is invalid or incompatible with the server MIME type");
            }

            // false selects the media-type directory instead of the thumbnail folder.
            file = getFileFromUrl(media.getContentDirectLink(), attachment.getMediaType(), false);
        } else {
            Log.e(TAG, "An invalid response was received while downloading media information");
        }

        return file;
    }

    @Override
    public boolean canFetchMetadata(@NonNull Attachment attachment) {
        return canDownload(attachment);
    }

    @Nullable
    @Override
    public Attachment fetchMetadata(@NonNull Attachment attachment) {
        Media media = getMedia(attachment);

        File file = null;

        if (media != null) {
            // The server's size replaces whatever size the attachment had.
            attachment.setSize(media.size);
            if (media.thumbnail != null) {
                file = getFileFromUrl(media.getMediumThumbnailLink(), MediaType.Image, true);
                // A non-200 response gives a null file, which leaves the thumbnail URI unchanged.
                if (file != null && file.exists()) {
                    attachment.setThumbnailUri(Uri.parse(file.getAbsolutePath()));
                }
            }
        } else {
            Log.e(TAG, "An invalid response was received while downloading media information");
            // A null return is how callers detect that no media details were found.
            attachment = null;
        }

        return attachment;
    }

    private Media getMedia(@NonNull Attachment attachment) {
        // Checks cached details first; only a cache miss triggers a network call.
        Media media = StorageHelper.getMediaDetails(attachment.getRemoteId());
        if (media == null) {
            // Errors from the service call are not caught here and reach the caller.
            MediaBasic mediaBasicResponse = MediaBucketClientFactory.create().getMedia(attachment.getRemoteId());
            if (mediaBasicResponse != null) {
                media = mediaBasicResponse.data;
                StorageHelper.saveMediaDetails(attachment.getRemoteId(), media);
            }
        }
        return media;
    }

    private static File getFileFromUrl(String url, MediaType mediaType, boolean isThumbnail) {

        HttpURLConnection urlConnection = null;
        try {
            URL mediaUrl = new URL(url);

            urlConnection = (HttpURLConnection) mediaUrl
                    .openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            // Reading the response code sends the request and waits for the status.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "An error HTTP status code was received while downloading attachment: " + statusCode);
            } else {
                String path;
                if (isThumbnail) {
                    // Thumbnails go to one fixed folder whatever the media type.
                    path = new File(Environment.getExternalStorageDirectory(), "Camera").getPath();
                } else {
                    path = StorageHelper.getDirectory(mediaType);
                }
                // The stream must be fully read inside fileFromStream, because the finally block
                // disconnects once this returns.
                return StorageHelper.fileFromStream(
                        path,
                        StorageHelper.getFileNameFromUrl(url),
                        urlConnection.getInputStream());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error getting attachment", ex);
            // Every failure, including file writing, is rethrown unchecked.
            throw new RuntimeException(ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reached only when the status was not 200.
        return null;
    }
}
