/*
 * Counts the seconds CriptoActivity spends working and shows the running count in that activity's
 * progress dialog.
 */
package app.ui;

import android.os.CountDownTimer;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.R;

public final class CriptoProgressTimer extends CountDownTimer {

    public final CriptoActivity activity;

    public CriptoProgressTimer(CriptoActivity activity) {
        // Long.MAX_VALUE ms never runs out, so this ticks every second until cancelled; elapsedSeconds
        // counts the seconds.
        super(Long.MAX_VALUE, 1000L);
        this.activity = activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        activity.elapsedSeconds++;
        activity.progressDialog.setMessage(activity.getString(R.string.fpa_incorso) + " ... " + activity.elapsedSeconds);
        // The bar moves only in determinate mode, where elapsedSeconds is used directly as the
        // progress value; otherwise only the message text changes.
        if (activity.determinateProgress) {
            activity.progressDialog.setProgress(activity.elapsedSeconds);
        }
    }

    @Override
    public final void onFinish() {
    }
}
