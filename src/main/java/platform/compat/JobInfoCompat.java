/*
 * Sets whether a scheduled job requires the battery not to be low.
 */
package platform.compat;

import android.app.job.JobInfo;

public final class JobInfoCompat {
    public static void applyRequiresBatteryNotLow(JobInfo.Builder builder, boolean enabled) {
        builder.setRequiresBatteryNotLow(enabled);
    }
}
