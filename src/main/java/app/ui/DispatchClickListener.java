package app.ui;

import android.media.MediaRecorder;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.zenrotia.my_memo.AudioRecActivity;
import com.zenrotia.my_memo.MessageActivity;
import com.zenrotia.my_memo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import textfield.ButtonHandler;
import textfield.PasswordToggleHolder;
import textfield.TextFieldHolder;

/**
 * kind decides how target is cast: 0 AudioRecActivity, 1 MessageActivity, 2 TextFieldHolder, 3
 * ButtonHandler, and any other value PasswordToggleHolder. A target of the wrong type throws
 * ClassCastException on click.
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
                activity.recordButton.setEnabled(false);
                activity.recordButton.setBackgroundResource(R.drawable.ic_svg_microfono_pres);
                activity.deleteButton.setEnabled(false);
                activity.stopButton.setEnabled(true);
                activity.stopButton.setBackgroundResource(R.drawable.round_shape);
                activity.stopButton.setImageResource(R.drawable.ic_stop_black_35dp);
                activity.deleteButton.setBackgroundResource(R.drawable.normal_background);
                activity.deleteButton.setImageResource(R.drawable.normal_delete);
                // The name has one-second resolution, so two recordings started in the same second
                // get the same path.
                activity.recordingFileName = "REC_"
                        + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                        + ".mp3";
                activity.recordingFilePath = activity.recordingDir + File.separator + activity.recordingFileName;
                AppState.addLog("MMM_AudioRecActivity startAudioRecorder");
                try {
                    activity.mediaRecorder = new MediaRecorder();
                    // 7200000 ms is 120 minutes, and 12977400 bytes is about 12.4 MiB.
                    activity.mediaRecorder.setMaxDuration(7200000);
                    activity.mediaRecorder.setMaxFileSize(12977400L);
                    // MediaRecorder needs this order: source, then output format, then encoder and
                    // output file, then prepare before start.
                    activity.mediaRecorder.setAudioSource(1);
                    activity.mediaRecorder.setOutputFormat(1);
                    activity.mediaRecorder.setAudioEncoder(1);
                    activity.mediaRecorder.setOutputFile(activity.recordingFilePath);
                    activity.mediaRecorder.prepare();
                    activity.mediaRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.recordingThread = new RecordingThread(activity);
                activity.recordingThread.start();
                break;
            }
            case 1: {
                ComponentActivity activity = (MessageActivity) target;
                activity.onBackPressed();
                break;
            }
            case 2: {
                TextFieldHolder holder = (TextFieldHolder) target;
                if (holder.editText != null) {
                    Editable text = holder.editText.getText();
                    if (text != null) {
                        // The Editable is cleared in place, which notifies its text watchers.
                        // afterClear runs whenever editText is not null, even if the text was
                        // null.
                        text.clear();
                    }
                    holder.afterClear();
                }
                break;
            }
            case 3: {
                ButtonHandler holder = (ButtonHandler) target;
                holder.handleClick();
                break;
            }
            default: {
                PasswordToggleHolder holder = (PasswordToggleHolder) target;
                if (holder.passwordField != null) {
                    // Changing the transformation method can move the cursor, so the selection end
                    // is read first. A value of -1 means no selection and is not restored.
                    int cursor = holder.passwordField.getSelectionEnd();
                    boolean isHidden = holder.passwordField != null
                            && holder.passwordField.getTransformationMethod()
                            instanceof PasswordTransformationMethod;
                    if (isHidden) {
                        holder.passwordField
                                .setTransformationMethod(null);
                    } else {
                        holder.passwordField
                                .setTransformationMethod(PasswordTransformationMethod
                                        .getInstance());
                    }
                    if (cursor >= 0) {
                        holder.passwordField.setSelection(cursor);
                    }
                    holder.refreshVisibility();
                }
                break;
            }
        }
    }
}
