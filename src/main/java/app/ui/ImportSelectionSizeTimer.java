package app.ui;

import android.os.CountDownTimer;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * CountDownTimer that checks every 50 ms whether the folder size is ready,
 * then shows it in the action-mode title.
 */
public final class ImportSelectionSizeTimer extends CountDownTimer {

    /** owning ImportSelectionCallback instance */
    public final ImportSelectionCallback owner;

    /**
     * Constructs this timer for the given action-mode callback owner.
     *
     * @param owner ImportSelectionCallback instance
     */
    public ImportSelectionSizeTimer(ImportSelectionCallback owner) {
        // With a Long.MAX_VALUE duration the timer never runs out in practice. It ticks every 50
        // ms until cancelled, which is why onFinish does nothing.
        super(Long.MAX_VALUE, 50);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (AppState.measuredSizeReady) {
            // This stops the polling through activity.pollTimer, the field that
            // ImportSelectionCallback sets to this timer. The title is written only once, on the
            // first tick that sees measuredSizeReady true.
            owner.activity.pollTimer.cancel();
            owner.activity.selectionText =
                    String.format(Locale.getDefault(), "%s %s",
                            owner.activity.getString(R.string.dir_cartella), AppState.measuredSizeText);
            owner.activity.titleView.setText(owner.activity.selectionText);
        }
    }

    @Override
    public void onFinish() { }
}
