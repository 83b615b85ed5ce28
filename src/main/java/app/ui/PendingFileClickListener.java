package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

/**
 * Confirms sending {@link #file} to FileProgressActivity.
 */
public final class PendingFileClickListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final File file;

    public PendingFileClickListener(DirActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppState.resetFileProgress();
        AppState.targetFile = file;
        Intent requestIntent = new Intent(activity, FileProgressActivity.class);
        requestIntent.putExtra("FUNZIONE", 308);
        requestIntent.putExtra("REQUEST", 125);
        activity.activityLauncher.launch(requestIntent);
    }
}
