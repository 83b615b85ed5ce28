package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

import s0.a_2;

/**
 * Moves AppState.photoInfo into the directory AppState.videoInfo, reports the outcome in
 * fileProgressDone and closes the progress screen.
 */
public final class FileMoveTask2 implements Runnable
{
    public final FileProgressActivity activity;
    
    public FileMoveTask2(final FileProgressActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final FileProgressActivity activity = this.activity;
        final a_2 sourceDoc = AppState.photoInfo;
        final a_2 targetDir = AppState.videoInfo;
        AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_IMPDD");
        // Move: copy first, then remove the source only if the copy succeeded
        AppState.fileProgressDone = (activity.copyDocumentToDocument(sourceDoc, targetDir) && sourceDoc.a());
        // Dismiss and finish run on success and failure alike. Callers learn the outcome only from
        // fileProgressDone.
        this.activity.progressDialog.dismiss();
        this.activity.finish();
    }
}
