// Stand-in for the system's MediaStore provider ("media"): the picture and video rows a device has
// indexed, oldest first, found by kind or by display name, and a thumbnail for each, made from that
// row's own file, as ContentResolver.loadThumbnail asks.
package com.zenrotia.my_memo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreRows extends ContentProvider {

    /** Indexed media in the order the scanner found them: the kind ("images", "video") and the file. */
    private final List<Object[]> rows = new ArrayList<>();

    /** Indexes a file as the media scanner does; its row id and date added are its place in the index. */
    public synchronized void add(String kind, File file) {
        rows.add(new Object[] {kind, file});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows of the URI's kind, or those with the display name given as the selection's argument. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            File file = (File) rows.get(i)[1];
            boolean wanted = selectionArgs != null ? file.getName().equals(selectionArgs[0])
                    : rows.get(i)[0].equals(uri.getPathSegments().get(1));
            if (!wanted) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                if (MediaStore.MediaColumns.DATA.equals(projection[c])) {
                    row[c] = file.getAbsolutePath();
                } else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[c])) {
                    row[c] = file.getName();
                } else {
                    row[c] = (long) (i + 1);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The thumbnail of the row the URI's id names: a picture serves itself, a video a frame of its own. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Object[] row;
        synchronized (this) {
            row = rows.get((int) ContentUris.parseId(uri) - 1);
        }
        File file = "video".equals(row[0]) ? frame((File) row[1]) : (File) row[1];
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** A frame of the video, as the media framework reads it, written as a picture into the cache folder. */
    private File frame(File video) throws FileNotFoundException {
        File picture = new File(getContext().getCacheDir(), video.getName() + ".png");
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileOutputStream out = new FileOutputStream(picture)) {
            retriever.setDataSource(video.getPath());
            Bitmap frame = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                throw new FileNotFoundException("no frame in " + video);
            }
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | IllegalArgumentException e) {
            throw new FileNotFoundException(video + ": " + e.getMessage());
        }
        return picture;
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
