/*
 * Handles a click according to kind: 0 starts a microphone recording for AudioRecActivity, 1 sends
 * a back press to MessageActivity, and other values do nothing. For a recording it switches the
 * buttons to their recording state, stores the new file name and path on the activity, and
 * configures and starts the activity's recorder. Only after that does it create and start the
 * RecordingTimer; a failure frees the recorder and restores the idle controls.
 */
package app.ui;

import android.media.MediaRecorder;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.zenrotia.my_memo.AudioRecActivity;
import com.zenrotia.my_memo.MessageActivity;
import com.zenrotia.my_memo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * kind decides how target is cast: 0 AudioRecActivity, 1 MessageActivity. A target of the wrong
 * type throws ClassCastException on click.
 */
public final class DispatchClickListener implements View.OnClickListener  {

    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                AudioRecActivity activity = (AudioRecActivity) target;
                AppState.addLog("MMM_AudioRecActivity Recording on Click");
                // Start and delete are disabled, and stop enabled, before the recorder exists, so
                // a second tap on start cannot begin another recording.
                activity.startButton.setEnabled(false);
                activity.startButton.setBackgroundResource(R.drawable.ic_svg_microfono_pres);
                activity.deleteButton.setEnabled(false);
                activity.stopButton.setEnabled(true);
                activity.stopButton.setBackgroundResource(R.drawable.round_shape);
                activity.stopButton.setImageResource(R.drawable.ic_stop_black_35dp);
                activity.deleteButton.setBackgroundResource(R.drawable.normal_background);
                activity.deleteButton.setImageResource(R.drawable.normal_delete);
                // The name is "REC_" plus the current local time as yyyyMMdd_HHmmss, so two
                // recordings started within the same second get the same name.
                activity.recordingFileName = "REC_"
                        + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                        + ".mp3";
                activity.recordingFilePath = activity.dirName + File.separator + activity.recordingFileName;
                AppState.addLog("MMM_AudioRecActivity startAudioRecorder");
                try {
                    activity.recorder = new MediaRecorder();
                    // The limits work out to 7,200,000 ms, which is two hours, and 12,977,400
                    // bytes, which is about 12.4 MiB.
                    activity.recorder.setMaxDuration(7200000);
                    activity.recorder.setMaxFileSize(12977400L);
                    // MediaRecorder needs this order: source, output format, encoder, output file,
                    // then prepare and start. Calling them out of order throws
                    // IllegalStateException.
                    activity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    activity.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    activity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    activity.recorder.setOutputFile(activity.recordingFilePath);
                    activity.recorder.prepare();
                    activity.recorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing records: the recorder is freed and the buttons are ready to record again.
                    activity.recorder.release();
                    activity.recorder = null;
                    activity.setupRecorderViews();
                    activity.startButton.setEnabled(true);
                    return;
                }
                // The timer is created only once start has succeeded.
                activity.recordingTimer = new RecordingTimer(activity);
                activity.recordingTimer.start();
                break;
            }
            case 1: {
                ComponentActivity activity = (MessageActivity) target;
                activity.onBackPressed();
                break;
            }
        }
    }
}
