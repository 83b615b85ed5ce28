package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

public final class MoveDocumentsToDirListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final File targetDir;

    public MoveDocumentsToDirListener(DirActivity activity, File targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target file goes through AppState.targetFile rather than the intent, set after
        // resetFileProgress(); FUNZIONE 309 and REQUEST 126 are the only extras.
        AppState.resetFileProgress();
        AppState.targetFile = targetDir;
        Intent intent = new Intent(activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 309);
        intent.putExtra("REQUEST", 126);
        activity.activityLauncher.launch(intent);
    }
}
