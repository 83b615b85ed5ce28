/*
 * Thin wrappers over framework calls that build an adaptive-bitmap icon, set a job's
 * storage-not-low requirement and clip a rectangle out of a canvas.
 */
package platform.compat;

import android.app.job.JobInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Icon;

public final class GraphicsCompat {
    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    public static void applyRequiresStorageNotLow(JobInfo.Builder builder, boolean enabled) {
        builder.setRequiresStorageNotLow(enabled);
    }

    public static void clipOut(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }
}
