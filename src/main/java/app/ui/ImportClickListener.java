package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;
import androidx.documentfile.provider.DocumentFile;

/**
 * Confirms sending the selected entry of ImportActivity to FileProgressActivity.
 */
public final class ImportClickListener implements DialogInterface.OnClickListener {
    public final ImportActivity activity;
    public final DocumentFile entry;

    public ImportClickListener(ImportActivity activity, DocumentFile entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppState.resetFileProgress();
        AppState.targetDoc = entry;
        Intent requestIntent = new Intent(activity, FileProgressActivity.class);
        requestIntent.putExtra("FUNZIONE", 320);
        requestIntent.putExtra("REQUEST", 138);  //REQUEST per FileProgressActivity
        activity.resultLauncher.launch(requestIntent);
    }
}
