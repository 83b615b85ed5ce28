/*
 * Runs one copy: copyFileOrDir copies AppState.copySourceFile into AppState.targetFile, the
 * outcome goes into AppState.operationSucceeded, and then the dialog closes and the activity
 * finishes.
 */
package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

public final class CopyFileToDirTask implements Runnable {
    public final FileProgressActivity activity;

    @Override
    public final void run() {

        AppState.operationSucceeded = FileProgressActivity.copyFileOrDir(AppState.sourceKind, AppState.copySourceFile, AppState.targetFile);
        activity.progressDialog.dismiss();
        activity.finish();
    }

    public CopyFileToDirTask(FileProgressActivity activity) {
        this.activity = activity;
    }
}
