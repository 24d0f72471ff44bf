/*
 * Strategy for fetching an attachment's content into a local file; callers check canDownload
 * first.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public interface AttachmentDownloader {
    boolean canDownload(@NonNull Attachment attachment);

    @Nullable
    File download(@NonNull Attachment attachment) throws IOException;
}
