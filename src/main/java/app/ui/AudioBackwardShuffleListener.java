/*
 * Handles clicks for two buttons of the audio player activity, chosen by the action code given at
 * construction: code 0 moves playback back five seconds, and any other code toggles shuffle mode.
 * Both paths read and write public fields of the passed AudioRipActivity directly. The activity's
 * media player, buttons, playlist and shuffle flags must therefore exist before a click arrives.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.zenrotia.my_memo.AudioRipActivity;
import com.zenrotia.my_memo.R;

//classe AudioBackwardShuffleListener
public final class AudioBackwardShuffleListener implements View.OnClickListener 
{
    /**
     * Selects the branch in onClick; only 0 is tested, so every other value behaves as shuffle.
     */
    public final int actionCode;
    public final AudioRipActivity audioActivity;
    
    //costruttore AudioBackwardShuffleListener
    public AudioBackwardShuffleListener(AudioRipActivity audioActivity, int actionCode) {
        this.actionCode = actionCode;
        this.audioActivity = audioActivity;
        return;
    }//fine costruttore AudioBackwardShuffleListener
    
    //onClick
    public final void onClick(View view) {
        switch (this.actionCode) {
            //rewindButton
            case 0:
                AppState.addLog("MMM_AudioRipActivity onClick BACKWARD");
                // The target is five seconds before the current position, clamped to zero; for
                // example, at 3200 ms this gives -1800 and seeks to 0.
                int millisecondi = this.audioActivity.mediaPlayer.getCurrentPosition() - 5000;
                this.audioActivity.mediaPlayer.seekTo(millisecondi >= 0 ? millisecondi : 0);
                break;
            //shuffleButton
            default:
                AppState.addLog("MMM_AudioRipActivity onClick SHUFFLE");
                int ix;
                // Turning shuffle off clears the per-track flags in place. Turning it on also
                // switches repeat off and allocates a fresh flag array sized to the current
                // playlist, so this button leaves repeat off whenever it turns shuffle on.
                if (this.audioActivity.shuffleEnabled) {
                    this.audioActivity.shuffleEnabled = false;
                    this.audioActivity.shuffleButton.setImageResource(R.drawable.btn_shuffle);
                    Toast.makeText(this.audioActivity.getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    for (ix = 0; ix < this.audioActivity.playlist.size(); ix++) {
                        this.audioActivity.shuffleFlags[ix] = 0;
                    }
                } else {
                    this.audioActivity.shuffleEnabled = true;
                    this.audioActivity.shuffleButton.setImageResource(R.drawable.ic_svg_btn_shuffle_pres);
                    Toast.makeText(this.audioActivity.getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
                    this.audioActivity.repeatSameSong = false;
                    this.audioActivity.repeatButton.setImageResource(R.drawable.btn_repeat);
                    this.audioActivity.shuffleFlags = new int[this.audioActivity.playlist.size()];
                    for (ix = 0; ix < this.audioActivity.playlist.size(); ix++) {
                        this.audioActivity.shuffleFlags[ix] = 0;
                    }
                }
                break;
        }
        return;
    }//fine onClick
}//fine classe AudioBackwardShuffleListener
