/*
 * Turns a Uri from a picker into a filesystem path. getPath decides by the Uri's scheme and, for
 * document Uris, by the provider authority. Every content-provider lookup goes through
 * getDataColumn, which reads the DATA column of the first matching row and closes the cursor on
 * every path out.
 */
package com.cyvonia.blld.android.company.module.set.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class Tools {

    /**
     * File path of a picked image: file uris, document uris of external storage, downloads and
     * media, and plain content uris (through the DATA column). Null when none is found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form "type:rest". split[0] selects the volume or media type,
            // and split[1] holds the relative path or row id; for example "image:42" becomes a
            // media-images query with _id=42.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path: "primary:DCIM/a.jpg" becomes the
                // external storage dir + "/DCIM/a.jpg". Any other volume gives null.
                return "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id carries the file path itself after the colon.
                if ("raw".equals(split[0])) {
                    return split[1];
                }
                // Takes the last piece, so an id with no colon, such as "123", is parsed whole as
                // the row id.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(split[split.length - 1]));
                return getDataColumn(context, contentUri, null, null);
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // Any type other than video or audio, "image" included, is looked up in the images
                // table.
                Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        // Tested after the document case, because document Uris also use the content scheme.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, args, null);
            // moveToFirst is false for an empty result, and that case falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // A failed query or a missing column is only printed; the method then returns null,
            // and finally still closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
