/*
 * Adds one to FileProgressActivity.elapsedSeconds on each tick and rewrites the dialog message
 * with it; the activity owns both the counter and the dialog.
 */
package app.ui;

import android.os.CountDownTimer;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.R;

/**
 * Ticks every second and shows the elapsed count in FileProgressActivity's
 * progress dialog.
 */
public final class FileProgressTimer extends CountDownTimer {
    public final FileProgressActivity activity;

    public FileProgressTimer(FileProgressActivity activity) {
        // A Long.MAX_VALUE duration never runs out in practice, so ticking only stops when the
        // timer is cancelled.
        super(Long.MAX_VALUE, 1000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The count rises before it is shown, so a counter starting at 0 shows 1 after the first
        // second.
        activity.elapsedSeconds++;
        activity.progressDialog.setMessage(activity.getString(R.string.fpa_incorso) + " ... " + activity.elapsedSeconds);
    }

    @Override
    public void onFinish() {
    }
}
