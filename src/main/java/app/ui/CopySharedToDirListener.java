/*
 * Dialog button handler that clears the shared file progress, stores the directory shown by
 * DirActivity as the share target and starts FileProgressActivity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

public final class CopySharedToDirListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;

    public CopySharedToDirListener(DirActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppState.resetFileProgress();
        // The directory goes through AppState.shareTargetDir, set after the reset, and
        // FileProgressActivity starts with FUNZIONE 310 and REQUEST 127.
        AppState.shareTargetDir = activity.dirPath;
        Intent intent = new Intent(activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 310);
        intent.putExtra("REQUEST", 127);
        // The launch goes through activityLauncher rather than startActivity, so the outcome
        // returns to DirActivity's result handling.
        activity.activityLauncher.launch(intent);
    }
}
