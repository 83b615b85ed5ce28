package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Copies one document to the target directory.
 */
public final class CopyDocumentToDirTask implements Runnable {

    /** owning FileProgressActivity instance */
    public final FileProgressActivity activity;

    /**
     * Constructs this task for the given activity.
     *
     * @param activity the owning FileProgressActivity
     */
    public CopyDocumentToDirTask(FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        // Copy only: the source document is kept. The result is stored before the dialog is
        // dismissed and the activity finishes.
        AppState.operationSucceeded = activity.copiaFileDirDF(AppState.sourceKind,
                AppState.copySourceDoc, AppState.targetFile);
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
