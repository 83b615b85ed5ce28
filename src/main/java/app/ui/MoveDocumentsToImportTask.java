/*
 * Moves each selected import entry into the import target folder. The activity copies the entry,
 * then its source is deleted, and the loop stops at the first entry that fails. The activity's
 * hasError and movedCount collect the outcome. They are copied into AppState.operationSucceeded
 * and AppState.movedCount before the progress dialog closes and the activity finishes.
 */
package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Background move of the entries in {@code AppState.selectedImportItems} to
 * {@code AppState.targetDoc}; stops at the first entry that is not moved.
 */
public final class MoveDocumentsToImportTask implements Runnable {
    public final FileProgressActivity activity;

    public MoveDocumentsToImportTask(FileProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (FileItem fileItem : AppState.selectedImportItems) {
            AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_IMPDD");
            // Because of the short-circuit, delete runs only after a copy returned true. A copy
            // that succeeds followed by a failed delete leaves the entry in both places,
            // uncounted.
            if (!activity.copiaDocumentToDocument(fileItem.source, AppState.targetDoc) || !fileItem.source.delete()) {
                Log.e("MMM_FileProgressActivity",
                        StringMenuUtils.newBuilderWith("spostaFiles, ERRORE: file non spostato : ").append(fileItem.name).toString());
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_FileProgressActivity")
                        .append(" spostaFiles, ERRORE: file non spostato : "), fileItem.name);
                activity.hasError = true;
                break;
            }
            activity.movedCount++;
        }
        if (activity.hasError) {
            AppState.operationSucceeded = false;  // controllo errore
        } else {
            AppState.operationSucceeded = true;  // controllo errore
        }
        AppState.movedCount = activity.movedCount;
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
