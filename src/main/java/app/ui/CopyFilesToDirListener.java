package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

public final class CopyFilesToDirListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final File targetDir;

    public CopyFilesToDirListener(DirActivity dirActivity, File destination) {
        activity = dirActivity;
        targetDir = destination;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        AppState.resetFileProgress();
        // The file reaches FileProgressActivity through the static AppState.targetFile, not the
        // intent. It must be set before launch, and a later click replaces it.
        AppState.targetFile = targetDir; // static
        Intent intent = new Intent(activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE",304);
        intent.putExtra("REQUEST",121);
        activity.activityLauncher.launch(intent);
    }

}
