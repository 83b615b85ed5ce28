/*
 * Sends a click to one of five activity actions chosen by kind. They are: reset the recording
 * buttons and delete the recorded file, go back from a message screen, save answers and go back
 * from a quiz, go back from another quiz, or show video frames. The target is held as a plain
 * Object and cast only inside onClick, so a wrong pairing shows up only when the button is
 * clicked.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.AudioRecActivity;
import com.zenrotia.my_memo.MessageActivity;
import com.zenrotia.my_memo.QuizActivity2;
import com.zenrotia.my_memo.QuizActivity4;
import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.VideoThumbActivity;

import java.io.File;

/**
 * Listener per gli eventi di tipo click.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * kind selects the target type: 0 AudioRecActivity, 1 MessageActivity, 2 QuizActivity2, 3
     * QuizActivity4, 4 VideoThumbActivity; any other value does nothing. A mismatched target throws
     * ClassCastException.
     */
    public ButtonClickListener(int kind, @NonNull Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        AudioRecActivity audioRecActivity;
        File file;

        switch (kind) {
            case 0:
                audioRecActivity = (AudioRecActivity) target;

                AppState.addLog("MMM_AudioRecActivity getDelete onClick");
                // The buttons take the same state as after stopping a recording, with delete
                // enabled. Delete is disabled further down only once the file is actually removed.
                audioRecActivity.startButton.setEnabled(true);
                audioRecActivity.startButton.setBackgroundResource(R.drawable.ic_svg_microfono);
                audioRecActivity.deleteButton.setEnabled(true);
                audioRecActivity.stopButton.setEnabled(false);
                audioRecActivity.stopButton.setBackgroundResource(R.drawable.normal_background);
                audioRecActivity.stopButton.setImageResource(R.drawable.normal_stop);
                audioRecActivity.deleteButton.setBackgroundResource(R.drawable.round_shape);
                audioRecActivity.deleteButton.setImageResource(R.drawable.ic_baseline_delete_forever_35);
                // A missing path, a directory or a failed delete all leave the delete button
                // enabled and show no toast.
                file = new File(audioRecActivity.recordingFilePath);
                if (file.exists()) {
                    if (file.isFile()) {
                        if (file.delete()) {
                            // Once the file is gone there is nothing left to delete, so the button
                            // gets its disabled look.
                            audioRecActivity.deleteButton.setEnabled(false);
                            audioRecActivity.deleteButton.setBackgroundResource(R.drawable.normal_background);
                            audioRecActivity.deleteButton.setImageResource(R.drawable.normal_delete);
                            Toast.makeText(audioRecActivity, audioRecActivity.getString(R.string.cab_cancellato_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 1:
                MessageActivity messageActivity = (MessageActivity) target;
                messageActivity.onBackPressed();
                break;
            case 2:
                QuizActivity2 quizActivity2 = (QuizActivity2) target;
                // Answers are saved before leaving, so they are stored while the activity is still
                // active.
                quizActivity2.saveAnswers();
                quizActivity2.onBackPressed();
                break;
            case 3:
                QuizActivity4 quizActivity4 = (QuizActivity4) target;
                quizActivity4.onBackPressed();
                break;
            case 4:
                VideoThumbActivity videoThumbActivity = (VideoThumbActivity) target;
                // This case performs no casts or checks beyond the type of the target.
                videoThumbActivity.showFrames();
                break;
        }
    }
}
