/*
 * Confirm handler on DirActivity. It puts the destination directory into AppState and launches
 * FileProgressActivity with function code 308 through DirActivity's result launcher.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

/**
 * Confirms copying the documents in AppState.selectedImportItems into {@link #targetDir}.
 */
public final class CopyDocumentsToDirListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final File targetDir;

    public CopyDocumentsToDirListener(DirActivity activity, File targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppState.resetFileProgress();
        // Assigned after resetFileProgress so the reset cannot undo it; the intent carries no
        // path, only two int extras.
        AppState.targetFile = targetDir;
        Intent requestIntent = new Intent(activity, FileProgressActivity.class);
        requestIntent.putExtra("FUNZIONE", 308);
        requestIntent.putExtra("REQUEST", 125);
        activity.activityLauncher.launch(requestIntent);
    }
}
