/*
 * Thin wrappers over framework setters: one centers the layer at index 1 of a LayerDrawable, the
 * other sets a media description's media URI.
 */
package platform.compat;

import android.graphics.drawable.LayerDrawable;
import android.media.MediaDescription;
import android.net.Uri;
import android.view.Gravity;

public final class DrawableMediaCompat {
    public static void applyLayerGravity(LayerDrawable drawable) {
        drawable.setLayerGravity(1, Gravity.CENTER);
    }

    public static void applyMediaUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }
}
