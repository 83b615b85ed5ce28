package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Moves one document to the target directory (copy + delete).
 */
public final class MoveDocumentToDirTask implements Runnable {

    /** owning FileProgressActivity instance */
    public final FileProgressActivity activity;

    /**
     * Constructs this task for the given activity.
     *
     * @param activity the owning FileProgressActivity
     */
    public MoveDocumentToDirTask(FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run() {

        AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_DIRDF");

        final boolean ok = activity.copiaFileDirDF(AppState.sourceKind,
                AppState.moveSourceDoc, AppState.targetFile);

        // The source entry is deleted only after the copy returns true. If the copy succeeds but
        // delete fails, the stored result is false even though the target was written.
        AppState.operationSucceeded = ok && AppState.moveSourceDoc.delete();
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
