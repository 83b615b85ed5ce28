/*
 * Confirm handler on ImportActivity. The destination is a DocumentFile, kept in
 * AppState.targetDoc, and FileProgressActivity is launched with function code 320 through
 * ImportActivity's result launcher.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;
import androidx.documentfile.provider.DocumentFile;

/**
 * Confirms copying the documents in AppState.selectedImportItems into {@link #targetDir}.
 */
public final class CopyDocumentsToImportListener implements DialogInterface.OnClickListener {
    public final ImportActivity activity;
    public final DocumentFile targetDir;

    public CopyDocumentsToImportListener(ImportActivity activity, DocumentFile targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppState.resetFileProgress();
        // Set after resetFileProgress so the reset cannot undo it; the intent holds only two int
        // extras, so the target travels via AppState.
        AppState.targetDoc = targetDir;
        Intent requestIntent = new Intent(activity, FileProgressActivity.class);
        requestIntent.putExtra("FUNZIONE", 320);
        requestIntent.putExtra("REQUEST", 138);  //REQUEST per FileProgressActivity
        activity.resultLauncher.launch(requestIntent);
    }
}
