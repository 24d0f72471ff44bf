/*
 * Uploads an attachment's local file to the media bucket service and returns the friendly link as
 * its remote URI. The remote id is taken from that URI's last path segment. Errors are logged and
 * turned into a null return.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.ralnera.vivo_chat.models.MediaType;

import retrofit.mime.TypedFile;

public class MediaBucketAttachmentUploader implements AttachmentUploader {
    private static final String TAG = MediaBucketAttachmentUploader.class.getSimpleName();

    @Override
    public boolean canUpload(@NonNull Attachment attachment) {
        return attachment.getLocalUri() != null;
    }

    @Nullable
    @Override
    public Uri upload(@NonNull Attachment attachment) throws IOException {
        try {
            Uri remoteUri = null;

            // These throws are caught below, so callers see null rather than an exception.
            if (attachment.getLocalUri() == null) {
                throw new IllegalArgumentException("Empty local URI");
            }

            File file = new File(attachment.getLocalUri().getPath());

            if (!file.exists()) {
                throw new IllegalArgumentException("The file doesn't exists");
            }

            // The MIME type comes from the file name or the attachment's media type.
            TypedFile typedFile = new TypedFile(MediaType.getMimeTypeFromNameOrMediaType(file.getName(), attachment.getMediaType()), file);

            // Title, description, album and account URL are left null; Retrofit leaves null query
            // values out of the request.
            MediaBasic mediaBasicResponse =
                    MediaBucketClientFactory.create().postMedia(null,
                            null,
                            null,
                            null,
                            typedFile);

            // A usable result needs the success flag, a payload and a friendly link.
            if (mediaBasicResponse.success && mediaBasicResponse.data != null && mediaBasicResponse.data.friendlylink != null) {
                remoteUri = Uri.parse(mediaBasicResponse.data.friendlylink);
            } else {
                Log.e(TAG, "An invalid response was received while uploading media");
            }

            return remoteUri;
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while uploading media", e);
        }

        return null;
    }

    @Override
    @Nullable
    public String parseRemoteId(@NonNull Uri remoteUri) {
        // A URI ending in "/media/abc123" gives "abc123".
        return remoteUri.getLastPathSegment();
    }
}
