/*
 * Decrypts one file of a batch and reports the batch outcome once every file is done. run builds a
 * DecodeOperation, closes its input stream, then branches on the result: 0 counts a completion,
 * folds the speed into the stored mean and deletes the source, while -1 logs an error. Counters on
 * the activity are updated under the activity's lock and pick the last task. That task sets the
 * result code and message, then closes the dialog and the activity.
 */
package app.ui;

import android.util.Log;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class DecodeTask implements Runnable {
    public final CriptoActivity activity;
    public final File file;
    public final String password;
    public final File outFile;
    /**
     * threadId is handed to DecodeOperation unchanged; startTime is the millisecond mark that the
     * speed below is measured from.
     */
    public final int threadId;
    public final long startTime;

    @Override
    public final void run() {

        DecodeOperation decodifica = new DecodeOperation(file, password, outFile, threadId);
        int esito = decodifica.decode();
        // The stream is closed whatever the result; a close failure is only logged and does not
        // change esito.
        if (decodifica.inStream != null) {
            try {
                decodifica.inStream.close();
            } catch (IOException e) {
                Log.e("MMM_CriptoActivity", "decodeForeGround, ERRORE close : " + e);
            }
        }

        switch (esito) {
            case 0:
                // completedFiles is shared with the other files' tasks, so it is only changed
                // under the activity's lock.
                synchronized (activity) {
                    activity.completedFiles++;
                }
                long endTime = System.currentTimeMillis(), elapsedTime = endTime - startTime;
                // Speed is in bytes per second: 2,000,000 bytes in 500 ms gives 1000 * 2000000 /
                // 500 = 4,000,000. Math.max keeps a 0 ms run from dividing by zero.
                int velocitaMedia = (int) (1000 * file.length() / Math.max(elapsedTime, 1));
                // Running mean over decodeMeanSamples earlier samples, then persisted. A mean of 400000 over
                // 3 samples plus 500000 gives (400000*3 + 500000) / 4 = 425000.
                velocitaMedia = (int) (((long) AppState.decodeMeanSpeed * AppState.decodeMeanSamples + velocitaMedia) / (AppState.decodeMeanSamples + 1));
                AppState.decodeMeanSamples++;
                AppState.decodeMeanSpeed = velocitaMedia;
                AppState.prefsEditor.putInt("key_decodeVelocitaMedia", AppState.decodeMeanSpeed);
                AppState.prefsEditor.putInt("key_decodeElementiMedia", AppState.decodeMeanSamples);
                AppState.prefsEditor.apply();
                // The source file is removed only after success. If the delete fails, the file
                // still counts as completed and only the message is recorded.
                if (!file.delete()) {
                    activity.errorMessage = "decodeForeGround, ERRORE delete fallita fileDaDecodificare : " + file.getName();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("MMM_CriptoActivity");
                    stringBuilder.append(" ");
                    AppState.addLog(stringBuilder.append(activity.errorMessage).toString());
                    Log.e("MMM_CriptoActivity", activity.errorMessage);
                }
                break;
            // Any other result, such as -2, matches neither case, so nothing is counted or logged
            // here.
            case -1:
                activity.errorMessage = "decodeForeGround, ERRORE: risultato -1";
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("MMM_CriptoActivity");
                stringBuilder.append(" ");
                AppState.addLog(stringBuilder.append(activity.errorMessage).toString());
                Log.e("MMM_CriptoActivity", activity.errorMessage);
                break;
        }

        // Incremented for every outcome, so the batch ends when it reaches totalFiles. The files'
        // threads finish side by side: each is counted once, and only the last reports.
        boolean last;
        synchronized (activity) {
            last = ++activity.finishedFiles == activity.totalFiles;
        }
        if (last) {
            String risultato;
            // A lone file with result -2 only gets a snackbar with its name; no result is set and
            // the activity stays open.
            if (activity.totalFiles == 1 && esito == -2) {
                activity.determinateProgress = false;
                activity.progressDialog.dismiss();
                Snackbar.make(activity.rootLayout, file.getName() + " : " + activity.getString(R.string.cri_cripto_pswerr3), Snackbar.LENGTH_LONG).show();
            } else {
                // A single file reports the output name on success with code 203, or the input
                // name on failure with 204.
                if (activity.totalFiles == 1) {
                    if (activity.completedFiles == 1) {
                        risultato = String.format(Locale.getDefault(), "%s : %s", activity.getString(R.string.cri_decode_ok_uno), outFile.getName());
                        activity.setResult(203, activity.requestIntent);
                    } else {
                        risultato = String.format(Locale.getDefault(), "%s : %s", activity.getString(R.string.cri_decode_ko_uno), file.getName());
                        activity.setResult(204, activity.requestIntent);
                    }
                } else {
                    // Several files report counts: 5 files with 3 completed give code 204 and a
                    // message showing 3 against the ok text and 2 against the ko text.
                    if (activity.completedFiles == activity.totalFiles) {
                        risultato = String.format(Locale.getDefault(), "%s : %d/%d", activity.getString(R.string.cri_decode_ok_piu), activity.completedFiles, activity.totalFiles);
                        activity.setResult(203, activity.requestIntent);
                    } else {
                        risultato = String.format(Locale.getDefault(), "%s : %d / %s : %d", activity.getString(R.string.cri_decode_ok_piu), activity.completedFiles, activity.getString(R.string.cri_decode_ko_piu), activity.totalFiles - activity.completedFiles);
                        activity.setResult(204, activity.requestIntent);
                    }
                }
                // The message goes into requestIntent, the same object passed to setResult above.
                activity.requestIntent.putExtra("RISULTATO", risultato);
                activity.determinateProgress = false;
                activity.progressDialog.dismiss();
                activity.finish();
            }
        }
    }

    public DecodeTask(CriptoActivity activity, File file, String password, File outFile, int threadId, long startTime) {
        this.activity = activity;
        this.file = file;
        this.password = password;
        this.outFile = outFile;
        this.threadId = threadId;
        this.startTime = startTime;
    }
}
