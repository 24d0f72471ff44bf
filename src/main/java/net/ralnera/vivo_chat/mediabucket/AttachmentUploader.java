/*
 * Strategy that sends an attachment and returns its remote URI, plus parsing a remote id from it.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public interface AttachmentUploader {
    boolean canUpload(@NonNull Attachment attachment);

    @Nullable
    Uri upload(@NonNull Attachment attachment) throws IOException;

    @Nullable
    String parseRemoteId(@NonNull Uri remoteUri);
}
