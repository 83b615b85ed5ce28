package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

import androidx.documentfile.provider.DocumentFile;

/**
 * Moves AppState.moveSourceDoc into the directory AppState.targetDoc, reports the outcome in
 * operationSucceeded and closes the progress screen.
 */
public final class MoveDocumentToImportTask implements Runnable
{
    public final FileProgressActivity activity;
    
    public MoveDocumentToImportTask(final FileProgressActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final FileProgressActivity activity = this.activity;
        final DocumentFile sourceDoc = AppState.moveSourceDoc;
        final DocumentFile targetDir = AppState.targetDoc;
        AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_IMPDD");
        // Move: copy first, then remove the source only if the copy succeeded
        AppState.operationSucceeded = (activity.copiaDocumentToDocument(sourceDoc, targetDir) && sourceDoc.delete());
        // Dismiss and finish run on success and failure alike. Callers learn the outcome only from
        // operationSucceeded.
        this.activity.progressDialog.dismiss();
        this.activity.finish();
    }
}
