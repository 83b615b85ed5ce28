package callbacks;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.ui.AppState;

import com.zenrotia.my_memo.AudioRipActivity;

import java.util.ArrayList;

/**
 * Results of the screens AudioRipActivity opens, told apart by the REQUEST extra: 144 the
 * playlist, 145 the fixed photo and 146 the scrolling photos. A result without REQUEST is dropped.
 */
public final class AudioRipResultCallback implements ActivityResultCallback<ActivityResult> {

    public final int kind;
    public final AudioRipActivity activity;

    public AudioRipResultCallback(int kind, AudioRipActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (data == null || !data.hasExtra("REQUEST")) {
            return;
        }
        int resultCode = result.getResultCode();
        switch (data.getExtras().getInt("REQUEST")) {
            case 144:
                AppState.addLog("MMM_AudioRipActivity onActivityResult PLAYLIST : " + resultCode);
                if (resultCode == 0) {
                    // A tapped row: its position in the whole folder.
                    activity.playlist = new ArrayList<>(activity.playlistCopy);
                    activity.currentIndex = data.getIntExtra("POSIZ_BRANO", 0);
                } else if (resultCode == 1) {
                    // The tracks picked in the bar, played from the first one.
                    activity.playlist = data.getStringArrayListExtra("NOMI_BRANI");
                    activity.currentIndex = 0;
                } else {
                    return;
                }
                activity.shuffleFlags = new int[activity.playlist.size()];
                activity.handler.removeCallbacks(activity.progressUpdater);
                if (activity.playlist.size() > 0) {
                    activity.playSong(activity.currentIndex);
                }
                break;
            case 145:
                // The chosen photo is already stored by GridViewActivity.
                if (resultCode == 0) {
                    AppState.setAudioPhotoType(332);
                    AppState.setAudioPathDirFixed(activity.fixedDirPath);
                }
                activity.gestioneFotoAudio();
                activity.invalidateOptionsMenu();
                break;
            case 146:
                if (resultCode == 0) {
                    AppState.setAudioPhotoType(333);
                    AppState.setAudioPathDirScrolling(activity.scrollDirPath);
                }
                activity.gestioneFotoAudio();
                activity.invalidateOptionsMenu();
                break;
        }
    }
}
