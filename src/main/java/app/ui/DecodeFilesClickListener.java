/*
 * Confirm handler for decoding several selected files: it opens CriptoActivity in decode mode
 * through DirActivity's activityLauncher, passing a title, the time estimate and REQUEST 117.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * Dialog button handler that opens CriptoActivity in decode mode for the entries currently held in
 * AppState.selectedEntries.
 */
public final class DecodeFilesClickListener implements DialogInterface.OnClickListener {

    public DecodeFilesClickListener(DirActivity activity, int estimatedSeconds) {
        this.activity = activity;
        this.estimatedSeconds = estimatedSeconds;
    }

    public final DirActivity activity;
    public final int estimatedSeconds;

    @Override
    public final void onClick(DialogInterface dialog, int id) {

        Intent intent = new Intent(activity, CriptoActivity.class);
        intent.putExtra("SCOPO", "DECODE");
        // The title is the cab_decodifica label plus the selection size, so with three entries in
        // AppState.selectedEntries it ends in " 3 Files"; the entries themselves are not put in
        // the intent.
        intent.putExtra("TITOLO", (activity.getString(R.string.cab_decodifica) +
                " " + AppState.selectedEntries.size() + " Files"));
        intent.putExtra("DURATA", estimatedSeconds);
        intent.putExtra("REQUEST", 117);
        activity.activityLauncher.launch(intent);
    }
}
