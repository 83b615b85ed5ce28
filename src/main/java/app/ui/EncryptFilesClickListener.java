/*
 * Starts encryption of the current selection when the dialog button is clicked. It launches
 * CriptoActivity with purpose CRIPTO, a title built from the number of selected entries, the
 * estimated seconds and request 116. The selected files themselves are not put in the intent.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

public final class EncryptFilesClickListener implements DialogInterface.OnClickListener {

    /**
     * Passed unchanged as the DURATA extra.
     */
    public final int estimatedSeconds;
    public final DirActivity activity;

    public EncryptFilesClickListener(DirActivity dirActivity, int estimatedSeconds) {
        activity = dirActivity;
        this.estimatedSeconds = estimatedSeconds;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(activity, CriptoActivity.class);
        intent.putExtra("SCOPO", "CRIPTO");
        // The title counts every entry in AppState.selectedEntries. With 3 entries it ends with " 3
        // Files".
        intent.putExtra("TITOLO", activity.getString(R.string.cab_criptografia) + ' ' + AppState.selectedEntries.size() + " Files");
        intent.putExtra("DURATA", estimatedSeconds);
        // EncryptFileClickListener sends the same request 116 for a single file.
        intent.putExtra("REQUEST", 116);
        activity.activityLauncher.launch(intent);
    }
}
