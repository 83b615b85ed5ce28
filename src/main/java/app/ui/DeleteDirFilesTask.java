/*
 * Deletes every entry in AppState.selectedEntries, counting successes on the activity and logging
 * each failure. It then publishes the outcome and the count to AppState, dismisses the progress
 * dialog and finishes the activity.
 */
package app.ui;

import android.util.Log;

import com.zenrotia.my_memo.FileProgressActivity;

public final class DeleteDirFilesTask implements Runnable {
    public final FileProgressActivity activity;

    @Override
    public final void run() {

        // A failed delete does not stop the loop, so later entries are still tried, and hasError
        // stays true once set.
        for (FileEntry fileEntry:AppState.selectedEntries) {
            if (fileEntry.file.delete()) {
                activity.deletedCount++;
            } else {
                activity.hasError = true;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("deleteFiles, ERRORE: file non cancellato : ");
                stringBuilder.append(fileEntry.file);
                Log.e("MMM_FileProgressActivity", stringBuilder.toString());
                AppState.addLog("MMM_FileProgressActivity deleteFiles, ERRORE: file non cancellato : " + fileEntry.file);
            }
        }

        // operationSucceeded is true only if no delete failed; deletedCount gets the count of deleted
        // files.
        if (activity.hasError) {
            AppState.operationSucceeded = false;
        } else {
            AppState.operationSucceeded = true;
        }
        activity.progressDialog.dismiss();
        // The activity's counter is copied only after the loop, so AppState sees the final total.
        AppState.deletedCount = activity.deletedCount;
        activity.finish();
    }

    public DeleteDirFilesTask(FileProgressActivity activity) {
        this.activity = activity;
    }
}
