package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;
import androidx.documentfile.provider.DocumentFile;

public final class ImportFileListener implements DialogInterface.OnClickListener {
    public final ImportActivity activity;
    public final DocumentFile item;

    public ImportFileListener(ImportActivity activity, DocumentFile item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen item travels in AppState.targetDoc rather than the intent, set after the
        // progress reset and before FileProgressActivity starts with FUNZIONE 321.
        AppState.resetFileProgress();
        AppState.targetDoc = item;
        final Intent imporIntent = new Intent(activity, FileProgressActivity.class);
        imporIntent.putExtra("FUNZIONE", 321);
        imporIntent.putExtra("REQUEST", 139);
        activity.resultLauncher.launch(imporIntent);
    }
}
