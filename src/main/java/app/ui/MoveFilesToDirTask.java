package app.ui;

import android.util.Log;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Moves all entries from AppState.selectedEntries to the target directory.
 * Stops at first failure and signals error via hasError flag.
 */
public final class MoveFilesToDirTask implements Runnable {


    /** owning FileProgressActivity instance */
    public final FileProgressActivity activity;

    /**
     * Constructs this task for the given activity.
     *
     * @param activity the owning FileProgressActivity
     */
    public MoveFilesToDirTask(FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run() {

        // Each entry is copied, then its source deleted. The loop stops at the first entry whose
        // copy or delete fails. Entries moved before it stay moved and are counted in movedCount.
        // An entry copied but not deleted exists in both places and is not counted.
        for (FileEntry entry : AppState.selectedEntries) {
            AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_DIRFF");
            boolean ok = FileProgressActivity.copyFileOrDir(entry.kind, entry.file, AppState.targetFile);
            boolean failed = ok ? (!FileProgressActivity.deleteFileDirFF(entry.file)) : true;

            if (failed) {
                Log.e("MMM_FileProgressActivity", "spostaFiles, ERRORE: file non spostato : " + entry.file);
                AppState.addLog("MMM_FileProgressActivity spostaFiles, ERRORE: file non spostato : " + entry.file);
                activity.hasError = true;
                break;
            }
            activity.movedCount++;
        }

        AppState.operationSucceeded = !activity.hasError;

        // The count is stored before the dialog is dismissed and the activity finishes.
        AppState.movedCount = activity.movedCount;
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
