/*
 * Runs off the progress screen and copies each queued import item through the activity's own copy
 * routine, counting successes on the activity. It then publishes the outcome and the count in
 * AppState, dismisses the dialog and finishes the activity.
 */
package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.FileProgressActivity;

import androidx.documentfile.provider.DocumentFile;

/**
 * Copies every entry of selectedImportItems into targetDoc and stops at the first failure. Example:
 * five entries with the third failing give copiedCount 2 and operationSucceeded false.
 */
public final class CopyDocumentsToImportTask implements Runnable
{
    public final FileProgressActivity activity;
    
    public CopyDocumentsToImportTask(final FileProgressActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        for (final FileItem fileItem : AppState.selectedImportItems) {
            final FileProgressActivity activity = this.activity;
            final DocumentFile source = fileItem.source;
            final DocumentFile targetDir = AppState.targetDoc;
            if (!activity.copiaDocumentToDocument(source, targetDir)) {
                Log.e("MMM_FileProgressActivity", StringMenuUtils.newBuilderWith("copia_piu_file_IMPDD, ERRORE: file non copiato : ").append(fileItem.name).toString());
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_FileProgressActivity").append(" copia_piu_file_IMPDD, ERRORE: file non copiato : "), fileItem.name);
                this.activity.hasError = true;
                break;
            }
            ++activity.copiedCount;
        }
        if (this.activity.hasError) {
            AppState.operationSucceeded = false;
        }
        else {
            AppState.operationSucceeded = true;
        }
        this.activity.progressDialog.dismiss();
        // Published only after the loop, so it holds the number copied before any failure.
        AppState.copiedCount = this.activity.copiedCount;
        this.activity.finish();
    }
}
