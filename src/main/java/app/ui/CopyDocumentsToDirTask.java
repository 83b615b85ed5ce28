/*
 * Copies each selected import item into one target through the progress activity, stopping at the
 * first copy that fails. The results are kept in the activity's hasError and copiedCount fields,
 * then published to AppState before the dialog closes and the activity finishes.
 */
package app.ui;

import android.util.Log;

import com.zenrotia.my_memo.FileProgressActivity;

import app.tasks.StringMenuUtils;

/**
 * Copies each entry of AppState.selectedImportItems into AppState.targetFile, then dismisses the
 * progress dialog and finishes the activity.
 */
public final class CopyDocumentsToDirTask implements Runnable {

    public final FileProgressActivity activity;

    public CopyDocumentsToDirTask(FileProgressActivity fileProgressActivity) {
        activity = fileProgressActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        for (FileItem item : AppState.selectedImportItems) {
            // On failure the loop breaks, so the items after the failed one are neither copied nor
            // counted.
            if (!activity.copiaFileDirDF(item.kind, item.source, AppState.targetFile)) {
                Log.e("MMM_FileProgressActivity", StringMenuUtils.newBuilderWith("copia_piu_files_DIRDF, ERRORE: file non copiato : ").append(item.name).toString());
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_FileProgressActivity").append(" copia_piu_files_DIRDF, ERRORE: file non copiato : "), item.name);
                activity.hasError = true;
                break;
            }
            // Counts only successful copies: if the third of five items fails, copiedCount grows
            // by 2 in this run.
            activity.copiedCount++;
        }

        if (activity.hasError) {
            AppState.operationSucceeded = false;
        } else {
            AppState.operationSucceeded = true;
        }

        activity.progressDialog.dismiss();
        AppState.copiedCount = activity.copiedCount;
        activity.finish();
    }
}
