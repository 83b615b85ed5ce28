/*
 * Handles a click in one of two ways, chosen by mode when the listener is built. Mode 0 ends an
 * audio recording on an AudioRecActivity, and any other mode applies white on a ColorActivity. The
 * listener keeps no state of its own: it reads and writes the target activity's public fields and
 * views directly.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.AudioRecActivity;
import com.zenrotia.my_memo.ColorActivity;
import com.zenrotia.my_memo.R;

/**
 * Listener per gli eventi di tipo click.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * 0 selects stopping the recording; every other value selects the color branch.
     */
    public final int mode;
    public final AppCompatActivity target;

    public ActionClickListener(@NonNull AppCompatActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                // The cast assumes the target passed with mode 0 is an AudioRecActivity; any other
                // type throws ClassCastException here.
                AudioRecActivity audioRecActivity = (AudioRecActivity) target;

                AppState.addLog("MMM_AudioRecActivity stopRecording onClick");
                audioRecActivity.recordingTimer.cancel();

                // After the stop, start and delete are usable again and stop is disabled with its
                // normal look.
                audioRecActivity.startButton.setEnabled(true);
                audioRecActivity.startButton.setBackgroundResource(R.drawable.ic_svg_microfono);
                audioRecActivity.deleteButton.setEnabled(true);
                audioRecActivity.stopButton.setEnabled(false);
                audioRecActivity.stopButton.setBackgroundResource(R.drawable.normal_background);
                audioRecActivity.stopButton.setImageResource(R.drawable.normal_stop);
                audioRecActivity.deleteButton.setBackgroundResource(R.drawable.round_shape);
                audioRecActivity.deleteButton.setImageResource(R.drawable.ic_baseline_delete_forever_35);
                // Hours, minutes and seconds (elapsedHours, elapsedMinutes, elapsedSeconds) are turned into
                // milliseconds for formatDuration. They are read before being reset.
                AppState.putMediaDuration(audioRecActivity.recordingFilePath, AppState.formatDuration((audioRecActivity.elapsedHours * 3600L + audioRecActivity.elapsedMinutes * 60L + audioRecActivity.elapsedSeconds) * 1000L), true);
                // The reset comes only after the duration was stored. For example, 1 h 2 min 5 s
                // gives (3600 + 120 + 5) * 1000 = 3,725,000 ms.
                audioRecActivity.elapsedSeconds = -1;
                audioRecActivity.elapsedMinutes = 0;
                audioRecActivity.elapsedHours = 0;
                audioRecActivity.statusText.setText("00:00:00");

                MediaRecorder recorder = audioRecActivity.recorder;
                if (recorder != null) {
                    try {
                        // If stop throws IllegalStateException, reset is skipped and only a log
                        // entry is left. The UI and the stored duration have already been updated
                        // by then.
                        recorder.stop();
                        audioRecActivity.recorder.reset();
                    } catch (IllegalStateException e) {
                        Log.e("MMM_AudioRecActivity", "stopRecording, onClick : IllegalStateException");
                        AppState.addLog("MMM_AudioRecActivity stopRecording, onClick : IllegalStateException");
                        e.printStackTrace();
                    }

                }
                break;
            default:
                // This cast assumes the target is a ColorActivity.
                ColorActivity colorActivity = (ColorActivity) target;
                colorActivity.applyColor(Color.WHITE);
                break;
        }
    }
}
