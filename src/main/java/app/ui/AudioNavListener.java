/*
 * Handles three player controls of AudioRipActivity, selected by the action code: 0 toggles play
 * and pause, 1 skips to the next track, and any other value opens the playlist screen for a
 * result. The skip path drops pending progress updates on the activity handler, then chooses the
 * next index and calls playSong. The playlist path passes the current directory through the
 * intent.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.zenrotia.my_memo.AudioPlayListActivity;
import com.zenrotia.my_memo.AudioRipActivity;
import com.zenrotia.my_memo.R;

//classe AudioNavListener
public final class AudioNavListener implements View.OnClickListener 
{
    public final int actionCode;
    public final AudioRipActivity audioActivity;
    
    //costruttore AudioNavListener
    public AudioNavListener(AudioRipActivity audioActivity, int actionCode) {
        this.actionCode = actionCode;
        this.audioActivity = audioActivity;
        return;
    }//fine costruttore AudioNavListener
    
    //overrides
    //onClick
    public final void onClick(View view) {
        switch (this.actionCode) {
            //playButton
            case 0:
                AppState.addLog("MMM_AudioRipActivity onClick PLAY");
                // Pauses when playing and starts otherwise, swapping the play button icon to show
                // what the next tap will do; with no media player nothing happens.
                if (this.audioActivity.mediaPlayer != null && this.audioActivity.mediaPlayer.isPlaying()) {
                    if (this.audioActivity.mediaPlayer == null) {
                      return;
                    }
                    this.audioActivity.mediaPlayer.pause();
                    this.audioActivity.playButton.setImageResource(R.drawable.btn_play);
                } else if (this.audioActivity.mediaPlayer != null) {
                    this.audioActivity.mediaPlayer.start();
                    this.audioActivity.playButton.setImageResource(R.drawable.btn_pause);
                }
                break;
            //skipNextButton
            case 1:
                AppState.addLog("MMM_AudioRipActivity onClick NEXT");
                // Removes any queued progressUpdater run before the track changes.
                this.audioActivity.handler.removeCallbacks(this.audioActivity.progressUpdater);
                // With shuffle on, the activity picks the index; otherwise the index advances and
                // wraps, so with 4 tracks, index 3 goes to 0.
                this.audioActivity.currentIndex = this.audioActivity.shuffleEnabled ? 
                    this.audioActivity.nextShuffleIndex() : 
                    this.audioActivity.currentIndex < this.audioActivity.playlist.size() - 1 ? 
                    this.audioActivity.currentIndex + 1 : 0;
                this.audioActivity.playSong(this.audioActivity.currentIndex);
                break;
            //playlistButton
            default:
                AppState.addLog("MMM_AudioRipActivity onClick PLAYLIST");
                // Launches AudioPlayListActivity through gridLauncher so its result comes back to
                // the audio activity; NOME_BRANO set to NESSUNO and REQUEST 144 travel as extras
                // alongside the directory.
                Intent intent = new Intent(this.audioActivity.getApplicationContext(), AudioPlayListActivity.class);
                intent.putExtra("NOME_DIR", this.audioActivity.dirPath);
                intent.putExtra("NOME_BRANO", "NESSUNO");
                //codice identificativo dell'intent
                intent.putExtra("REQUEST", 144);
                //ACTIVITY FOR RESULT
                this.audioActivity.gridLauncher.launch(intent);
                break;
        }
        return;
    }//fine onClick
    //fine overrides
}//fine classe AudioNavListener
