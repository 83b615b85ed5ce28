package app.ui;

import android.os.CountDownTimer;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.R;

public final class CriptoProgressTimer extends CountDownTimer {

    public final CriptoActivity activity;

    public CriptoProgressTimer(CriptoActivity activity) {
        // Long.MAX_VALUE ms never runs out, so this ticks every second until cancelled; resultCode
        // counts the seconds.
        super(Long.MAX_VALUE, 1000L);
        this.activity = activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        activity.resultCode++;
        activity.progressDialog.setMessage(activity.getString(R.string.fpa_incorso) + " ... " + activity.resultCode);
        if (activity.isUpToDate) {
            activity.progressDialog.setProgress(activity.resultCode);
        }
    }

    @Override
    public final void onFinish() {
    }
}
