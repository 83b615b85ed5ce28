// Stand-in for two platform parts of ContentResolver that Robolectric lacks: a device hands every
// query to the provider in the Bundle form (since Android O), the only form a DocumentsProvider
// answers, and loadThumbnail decodes the provider's thumbnail, which Robolectric's ImageDecoder
// cannot do from a file descriptor: here BitmapFactory decodes it, scaled to the size asked.
package com.zenrotia.my_memo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class HostResolverShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        if (provider == null) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
        }
        Bundle args = new Bundle();
        if (selection != null) {
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        }
        if (selectionArgs != null) {
            args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }
        if (sortOrder != null) {
            args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        }
        return provider.query(uri, projection, args, signal);
    }

    @Implementation
    protected Bitmap loadThumbnail(Uri uri, Size size, CancellationSignal signal) throws IOException {
        Bundle opts = new Bundle();
        opts.putParcelable(ContentResolver.EXTRA_SIZE, new Point(size.getWidth(), size.getHeight()));
        try (AssetFileDescriptor file = ShadowContentResolver.getProvider(uri).openTypedAssetFile(uri, "image/*", opts, signal);
                InputStream in = file.createInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("no picture: " + uri);
            }
            // As the platform does, a picture larger than the size asked is scaled down by a whole factor.
            int sample = Math.max(bitmap.getWidth() / size.getWidth(), bitmap.getHeight() / size.getHeight());
            return sample > 1 ? Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sample, bitmap.getHeight() / sample, true) : bitmap;
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
    }
}
