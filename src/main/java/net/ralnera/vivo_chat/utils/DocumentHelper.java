package net.ralnera.vivo_chat.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri a picker returns into a file path.
 */
public class DocumentHelper {

    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    /**
     * Handles file Uris, media store Uris such as content://media/external/images/media/12, and
     * the document Uris of the media and external storage providers ("image:12", "video:12",
     * "primary:DCIM/a.jpg"). Returns null for any other Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        // A document id is "<type or volume>:<id or path>".
        String[] documentId = DocumentsContract.getDocumentId(uri).split(":", 2);

        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority()) && "primary".equalsIgnoreCase(documentId[0])) {
            return Environment.getExternalStorageDirectory() + "/" + documentId[1];
        }

        if (MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
            Uri contentUri = null;
            if ("image".equals(documentId[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(documentId[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null) {
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{documentId[1]});
            }
        }

        return null;
    }

    /**
     * The media store's file path column of the first matching row, or null when there is none.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
