/*
 * Handles two more player controls of AudioRipActivity, selected by the action code: 0 jumps
 * forward five seconds, and any other value toggles repeat of the current song. The repeat toggle
 * updates the activity's shared flags and button icons. Switching repeat on also switches shuffle
 * off, mirroring how the shuffle listener clears repeat.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.zenrotia.my_memo.AudioRipActivity;
import com.zenrotia.my_memo.R;

//classe AudioSeekRepeatListener
public final class AudioSeekRepeatListener implements View.OnClickListener 
{
    public final int actionCode;
    public final AudioRipActivity audioActivity;
    
    //costruttore AudioSeekRepeatListener
    public AudioSeekRepeatListener(AudioRipActivity audioActivity, int actionCode) {
        this.actionCode = actionCode;
        this.audioActivity = audioActivity;
        return;
    }//fine costruttore AudioSeekRepeatListener
    
    //onClick
    public final void onClick(View view) {
        switch (this.actionCode) {
            //forwardButton
            case 0:
                AppState.addLog("MMM_AudioRipActivity onClick FORWARD");
                // The target is five seconds ahead, capped at the track duration; for example, at
                // 58000 ms of a 60000 ms track it seeks to 60000 rather than 63000.
                int millisecondi = this.audioActivity.mediaPlayer.getCurrentPosition() + 5000;
                if (millisecondi > this.audioActivity.mediaPlayer.getDuration()) {
                    millisecondi = this.audioActivity.mediaPlayer.getDuration();
                    this.audioActivity.mediaPlayer.seekTo(millisecondi);
                } else {
                    this.audioActivity.mediaPlayer.seekTo(millisecondi);
                }
                break;
            //repeatButton
            default:
                AppState.addLog("MMM_AudioRipActivity onClick REPEAT");
                // Only turning repeat on touches shuffleEnabled and its icon; the shuffle flag
                // array is left as it is.
                if (this.audioActivity.repeatSameSong) {
                    this.audioActivity.repeatSameSong = false;
                    Toast.makeText(this.audioActivity.getApplicationContext(), "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    this.audioActivity.repeatButton.setImageResource(R.drawable.btn_repeat);
                } else {
                    this.audioActivity.repeatSameSong = true;
                    this.audioActivity.repeatButton.setImageResource(R.drawable.ic_svg_btn_repeat_pres);
                    Toast.makeText(this.audioActivity.getApplicationContext(), "Repeat is ON", Toast.LENGTH_SHORT).show();
                    this.audioActivity.shuffleEnabled = false;
                    this.audioActivity.shuffleButton.setImageResource(R.drawable.btn_shuffle);
                }
                break;
        }
        return;
    }//fine onClick
}//fine classe AudioSeekRepeatListener
