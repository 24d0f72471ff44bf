/*
 * Persisted attachment row, mapped to the "attachments" table through ORMLite and also
 * Serializable. URIs are kept as strings and converted to and from Uri in the getters and setters.
 * Setting the MIME type also derives the media type. Equality and hash are based on the generated
 * database id.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.ralnera.vivo_chat.models.MediaType;

/**
 * Column name constants let queries refer to the same names the field annotations use.
 */
@DatabaseTable(tableName = Attachment.TABLE_NAME)
public class Attachment implements Serializable {
    public static final String TABLE_NAME = "attachments";
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_MESSAGE_ID = "message_id";
    public static final String COLUMN_NAME_REMOTE_ID = "remote_id";
    public static final String COLUMN_NAME_LOCAL_URI = "local_uri";
    public static final String COLUMN_NAME_REMOTE_URI = "remote_uri";
    public static final String COLUMN_NAME_THUMBNAIL_URI = "thumbnail_uri";
    public static final String COLUMN_NAME_MIME_TYPE = "mime_type";
    public static final String COLUMN_NAME_MEDIA_TYPE = "media_type";
    public static final String COLUMN_NAME_SIZE = "size";

    /**
     * ORMLite fills this on insert, so it is null for an attachment that has not been saved.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = COLUMN_NAME_REMOTE_ID)
    @Nullable
    private String remoteId;

    /**
     * Kept as text; getLocalUri parses a new Uri on each call and returns null when nothing is
     * stored.
     */
    @DatabaseField(columnName = COLUMN_NAME_LOCAL_URI)
    @Nullable
    private String localUri;

    @DatabaseField(columnName = COLUMN_NAME_REMOTE_URI)
    @Nullable
    private String remoteUri;

    @DatabaseField(columnName = COLUMN_NAME_THUMBNAIL_URI)
    @Nullable
    private String thumbnailUri;

    @DatabaseField(columnName = COLUMN_NAME_MIME_TYPE)
    @Nullable
    private String mimeType;

    /**
     * ENUM_INTEGER stores the enum ordinal, so reordering MediaType constants changes how existing
     * rows read back.
     */
    @DatabaseField(columnName = COLUMN_NAME_MEDIA_TYPE, dataType = DataType.ENUM_INTEGER)
    @Nullable
    private MediaType mediaType;

    @DatabaseField(columnName = COLUMN_NAME_SIZE)
    @Nullable
    private Long size;

    public Attachment() {
    }

    /**
     * Order matters: setMimeType overwrites mediaType, and setMediaType then overwrites it again.
     * A mimeType of "image/png" with a null mediaType therefore ends with a null media type.
     */
    public Attachment(@Nullable String remoteId, @Nullable Uri localUri, @Nullable Uri remoteUri, @Nullable String mimeType, @Nullable MediaType mediaType, @Nullable Uri thumbnailUri, @Nullable Long size) {
        setRemoteId(remoteId);
        setLocalUri(localUri);
        setRemoteUri(remoteUri);
        setMimeType(mimeType);
        setMediaType(mediaType);
        setThumbnailUri(thumbnailUri);
        setSize(size);
    }

    @Nullable
    public Long getId() {
        return id;
    }

    public void setId(@Nullable Long id) {
        this.id = id;
    }

    @Nullable
    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(@Nullable String remoteId) {
        this.remoteId = remoteId;
    }

    @Nullable
    public Uri getLocalUri() {
        return localUri != null ? Uri.parse(localUri) : null;
    }

    public void setLocalUri(@Nullable Uri localUri) {
        this.localUri = localUri != null ? localUri.toString() : null;
    }

    @Nullable
    public Uri getRemoteUri() {
        return remoteUri != null ? Uri.parse(remoteUri): null;
    }

    public void setRemoteUri(@Nullable Uri remoteUri) {
        this.remoteUri = remoteUri != null ? remoteUri.toString() : null;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Replaces the media type with one parsed from the new MIME type; a null MIME type clears it.
     */
    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
        if (mimeType != null) {
            mediaType = MediaType.parseFromMimeType(mimeType);
        } else {
            mediaType = null;
        }
    }

    @Nullable
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Sets the media type independently, so it can differ from what the MIME type implies.
     */
    public void setMediaType(@Nullable MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Nullable
    public Uri getThumbnailUri() {
        return thumbnailUri != null ? Uri.parse(thumbnailUri) : null;
    }

    public void setThumbnailUri(@Nullable Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri != null ? thumbnailUri.toString() : null;
    }

    @Nullable
    public Long getSize() {
        return size;
    }

    public void setSize(@Nullable Long size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        // Two attachments are equal when their database ids are equal; one not yet inserted (no id)
        // equals only itself.
        return o == this || o instanceof Attachment && getId() != null && getId().equals(((Attachment)o).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: saved attachments hash by id, unsaved ones by identity.
        return getId() != null ? getId().hashCode() : super.hashCode();
    }
}
