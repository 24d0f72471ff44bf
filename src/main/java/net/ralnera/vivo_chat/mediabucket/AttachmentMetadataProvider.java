/*
 * Strategy that fills in attachment details such as size; callers check canFetchMetadata first.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public interface AttachmentMetadataProvider {
    boolean canFetchMetadata(@NonNull Attachment attachment);

    @Nullable
    Attachment fetchMetadata(@NonNull Attachment attachment) throws IOException;
}
