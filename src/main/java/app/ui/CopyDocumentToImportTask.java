package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Copies AppState.audioInfo into the directory AppState.videoInfo (FUNZIONE 318, one Import item
 * pasted into another Import folder), reports the outcome in fileProgressDone and closes the
 * progress screen. The source document is kept.
 */
public final class CopyDocumentToImportTask implements Runnable {

    public final FileProgressActivity activity;

    public CopyDocumentToImportTask(FileProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppState.fileProgressDone = activity.copiaDocumentToDocument(AppState.audioInfo, AppState.videoInfo);
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
