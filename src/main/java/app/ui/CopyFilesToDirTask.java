package app.ui;

import android.util.Log;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Copies all entries from AppState.selectedEntries to the target directory.
 * Stops at first failure and signals error via hasError flag.
 */
public final class CopyFilesToDirTask implements Runnable {


    /** owning FileProgressActivity instance */
    public final FileProgressActivity activity;

    /**
     * Constructs this task for the given activity.
     *
     * @param activity the owning FileProgressActivity
     */
    public CopyFilesToDirTask(FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        // Entries are copied in list order. After the first failure the remaining entries are
        // never tried, so copiedCount counts only the successes before it.
        for (FileEntry entry : AppState.selectedEntries) {
            if (!FileProgressActivity.copyFileOrDir(entry.kind, entry.file, AppState.targetFile)) {
                Log.e("MMM_FileProgressActivity", "copiaFiles, ERRORE: file non copiato : " + entry.file);
                AppState.addLog("MMM_FileProgressActivity copiaFiles, ERRORE: file non copiato : " + entry.file);
                activity.hasError = true;
                break;
            }
            activity.copiedCount++;
        }

        // The result is true only while hasError is false. An empty list leaves hasError
        // untouched, and copiedCount stays 0.
        AppState.operationSucceeded = !activity.hasError;
        activity.progressDialog.dismiss();
        AppState.copiedCount = activity.copiedCount;
        activity.finish();
    }
}
