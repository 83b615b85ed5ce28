// Stand-in for the system's MediaStore provider ("media"): the picture and video rows a device has
// indexed, found by display name, and a thumbnail for each, as ContentResolver.loadThumbnail asks.
package com.zenrotia.my_memo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreRows extends ContentProvider {

    /** Indexed media: display name to row id. */
    public final Map<String, Long> rows = new LinkedHashMap<>();
    /** The picture served as the thumbnail of every row. */
    public File thumbnail;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Long id = selectionArgs != null ? rows.get(selectionArgs[0]) : null;
        if (id != null) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.MediaColumns.DISPLAY_NAME, selectionArgs[0]).add(MediaStore.MediaColumns._ID, id);
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
