package app.ui;

import android.os.CountDownTimer;

import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * Ticks every 50 ms with no practical end (Long.MAX_VALUE) until a size task sets
 * AppState.measuredSizeReady. It then shows the folder label with measuredSizeText.
 */
public final class DirSelectionSizeTimer extends CountDownTimer {
    public final DirSelectionCallback owner;
    
    public DirSelectionSizeTimer(final DirSelectionCallback owner) {
        super(Long.MAX_VALUE, 50L);
        this.owner = owner;
    }
    
    @Override
    public final void onFinish() {
    }
    
    @Override
    public final void onTick(final long millisUntilFinished) {
        if (AppState.measuredSizeReady) {
            // onFinish is empty, so cancelling is the only way a timer like this stops. measuredSizeReady
            // is not cleared here.
            this.owner.activity.scanTimer.cancel();
            this.owner.activity.selectionLabel = String.format(Locale.getDefault(), "%s %s", this.owner.activity.getString(R.string.dir_cartella), AppState.measuredSizeText);
            this.owner.activity.titleView.setText(this.owner.activity.selectionLabel);
        }
    }
}
