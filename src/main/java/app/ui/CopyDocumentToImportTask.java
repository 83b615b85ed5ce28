package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Copies AppState.copySourceDoc into the directory AppState.targetDoc (FUNZIONE 318, one Import item
 * pasted into another Import folder), reports the outcome in operationSucceeded and closes the
 * progress screen. The source document is kept.
 */
public final class CopyDocumentToImportTask implements Runnable {

    public final FileProgressActivity activity;

    public CopyDocumentToImportTask(FileProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppState.operationSucceeded = activity.copiaDocumentToDocument(AppState.copySourceDoc, AppState.targetDoc);
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
