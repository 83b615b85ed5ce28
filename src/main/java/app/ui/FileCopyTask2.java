package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.FileProgressActivity;

import androidx.documentfile.provider.DocumentFile;

/**
 * Copies every entry of selectedImportItems into targetDoc and stops at the first failure. Example:
 * five entries with the third failing give copiedCount 2 and operationSucceeded false.
 */
public final class FileCopyTask2 implements Runnable
{
    public final FileProgressActivity activity;
    
    public FileCopyTask2(final FileProgressActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        for (final FileItem fileItem : AppState.selectedImportItems) {
            final FileProgressActivity activity = this.activity;
            final DocumentFile fromDir = fileItem.source;
            final DocumentFile toDir = AppState.targetDoc;
            if (!activity.copiaDocumentToDocument(fromDir, toDir)) {
                Log.e("MMM_FileProgressActivity", StringMenuUtils.newBuilderWith("copia_piu_file_IMPDD, ERRORE: file non copiato : ").append(fileItem.name).toString());
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_FileProgressActivity").append(" copia_piu_file_IMPDD, ERRORE: file non copiato : "), fileItem.name);
                this.activity.hasError = true;
                // Later entries are not tried after a failure.
                break;
            }
            final FileProgressActivity activity2 = this.activity;
            ++activity2.copiedCount;
        }
        if (this.activity.hasError) {
            AppState.operationSucceeded = false;
        }
        else {
            AppState.operationSucceeded = true;
        }
        this.activity.progressDialog.dismiss();
        // copiedCount is published before finish so the caller can report how many files were
        // copied.
        AppState.copiedCount = this.activity.copiedCount;
        this.activity.finish();
    }
}
