/*
 * Passes a destination import folder to FileProgressActivity through AppState rather than the
 * intent. It clears file progress, stores the folder and starts function 317 with request 135
 * through ImportActivity's result launcher.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import androidx.documentfile.provider.DocumentFile;

/**
 * Dialog choice handler. It makes the chosen folder the target in AppState.targetDoc and opens
 * FileProgressActivity for it.
 */
public final class MoveFilesToImportListener implements DialogInterface.OnClickListener
{
    public final ImportActivity activity;
    public final DocumentFile targetDir;
    
    public MoveFilesToImportListener(final ImportActivity activity, final DocumentFile targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Progress is reset before the destination is stored, as in the other move listeners.
        AppState.resetFileProgress();
        AppState.targetDoc = this.targetDir;
        final Intent intent = new Intent(this.activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 317);
        intent.putExtra("REQUEST", 135);
        // Because ImportActivity's launcher is used, the result tagged 135 returns to the import
        // screen.
        this.activity.resultLauncher.launch(intent);
    }
}
