/*
 * Counts recording time for AudioRecActivity in whole seconds and shows it as
 * hours:minutes:seconds in the activity's status text. The countdown is given Long.MAX_VALUE, so
 * it effectively never finishes and ticks once per second until cancelled. The elapsed counters
 * live on the activity.
 */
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
        super(Long.MAX_VALUE, 1000);
        this.audioActivity = audioActivity;
        return;
    }//fine costruttore RecordingTimer
    
    //overrides
    //onTick
    public final void onTick(long millisUntilFinished) {
        //aggiorna il tempo trascorso ore:minuti:secondi
        this.audioActivity.elapsedSeconds++;
        TextView statusText = this.audioActivity.statusText;
        // Carries seconds into minutes and minutes into hours; for example, 0:59:59 plus one tick
        // becomes 1:00:00.
        if (this.audioActivity.elapsedSeconds == 60) {
            this.audioActivity.elapsedMinutes++;
            this.audioActivity.elapsedSeconds = 0;
        }
        if (this.audioActivity.elapsedMinutes == 60) {
            this.audioActivity.elapsedHours++;
            this.audioActivity.elapsedMinutes = 0;
        }
        statusText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", 
                this.audioActivity.elapsedHours, this.audioActivity.elapsedMinutes, 
                this.audioActivity.elapsedSeconds));
        return;
    }//fine onTick
    //onFinish
    public final void onFinish() {
        return;
    }//fine onFinish
    //fine overrides
}//fine classe RecordingTimer
