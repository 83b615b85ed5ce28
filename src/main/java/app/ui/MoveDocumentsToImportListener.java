/*
 * Confirms a move into an import folder. On a dialog click it clears the file-progress state,
 * stores the chosen folder in AppState and starts FileProgressActivity through ImportActivity's
 * result launcher, so the move runs there and its result returns to ImportActivity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;
import androidx.documentfile.provider.DocumentFile;

public final class MoveDocumentsToImportListener implements DialogInterface.OnClickListener {
    public final ImportActivity activity;
    public final DocumentFile targetDir;

    public MoveDocumentsToImportListener(ImportActivity activity, DocumentFile targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen targetDir travels in AppState.targetDoc rather than the imporIntent, set after the
        // progress reset and before FileProgressActivity starts with FUNZIONE 321.
        AppState.resetFileProgress();
        AppState.targetDoc = targetDir;
        final Intent imporIntent = new Intent(activity, FileProgressActivity.class);
        imporIntent.putExtra("FUNZIONE", 321);
        imporIntent.putExtra("REQUEST", 139);
        // Neither dialog nor which is read, so every click does the same launch.
        activity.resultLauncher.launch(imporIntent);
    }
}
