package app.ui;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Runnable per la copia di un file ad un'altra posizione.
 */
public final class CopyFileToImportTask implements Runnable
{
    public final FileProgressActivity activity;

    public CopyFileToImportTask(@NonNull FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run()
    {
        // The result is stored in operationSucceeded before finishing. The dialog is dismissed and
        // the activity finished whether the copy succeeded or not.
        AppState.operationSucceeded = activity.copiaFileImpFD(AppState.copySourceFile, AppState.targetDoc);
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
