package app.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zenrotia.my_memo.AudioRecActivity;

import java.util.Locale;

//classe RecordingTimer
public final class RecordingTimer extends CountDownTimer
{
    public final AudioRecActivity audioActivity;
    
    //costruttore RecordingTimer
    public RecordingTimer(AudioRecActivity audioActivity) {
        // Long.MAX_VALUE makes the countdown effectively endless, ticking every 1000 ms, so
        // onFinish is not expected to run.
        super(Long.MAX_VALUE, 1000);
        this.audioActivity = audioActivity;
        return;
    }//fine costruttore RecordingTimer
    
    //overrides
    //onTick
    public final void onTick(long millisUntilFinished) {
        //aggiorna il tempo trascorso ore:minuti:secondi
        this.audioActivity.requestCode++;
        TextView statusText = this.audioActivity.statusText;
        // Each field rolls over at 60 into the next, for example 00:59:59 plus one tick gives
        // 01:00:00.
        if (this.audioActivity.requestCode == 60) {
            this.audioActivity.stopReason++;
            this.audioActivity.requestCode = 0;
        }
        if (this.audioActivity.stopReason == 60) {
            this.audioActivity.recordingStatus++;
            this.audioActivity.stopReason = 0;
        }
        statusText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", 
                this.audioActivity.recordingStatus, this.audioActivity.stopReason, 
                this.audioActivity.requestCode));
        return;
    }//fine onTick
    //onFinish
    public final void onFinish() {
        return;
    }//fine onFinish
    //fine overrides
}//fine classe RecordingTimer
