/*
 * Fills in metadata for an attachment whose local file exists by setting its size from the file
 * length. canFetchMetadata checks both the local URI and the file's existence. fetchMetadata
 * itself only rejects a missing URI. It modifies and returns the same attachment.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import net.ralnera.vivo_chat.utils.StorageHelper;

public class FileAttachmentMetadataProvider implements AttachmentMetadataProvider {
    @Override
    public boolean canFetchMetadata(@NonNull Attachment attachment) {
        return attachment.getLocalUri() != null && StorageHelper.fileExists(attachment.getLocalUri().getPath());
    }

    @Nullable
    @Override
    public Attachment fetchMetadata(@NonNull Attachment attachment) throws IOException {
        if (attachment.getLocalUri() == null) {
            throw new IllegalArgumentException("The attachment should have a localUri");
        }

        File file = new File(attachment.getLocalUri().getPath());
        // File.length() gives 0 when the file is missing, rather than failing.
        attachment.setSize(file.length());

        return attachment;
    }
}
