package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

public final class DirEncryptListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final File file;

    public DirEncryptListener(DirActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target file goes through AppState.targetFile rather than the intent, set after
        // resetFileProgress(); FUNZIONE 309 and REQUEST 126 are the only extras.
        AppState.resetFileProgress();
        AppState.targetFile = file;
        Intent fileIntent = new Intent(activity, FileProgressActivity.class);
        fileIntent.putExtra("FUNZIONE", 309);
        fileIntent.putExtra("REQUEST", 126);
        activity.activityLauncher.launch(fileIntent);
    }
}
