/*
 * Cancel handler for an ImportActivity dialog. A long toast reports the cancelled action, the
 * shared selection state is reset, and the action mode ends, so the contextual bar closes without
 * the operation.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

public final class CancelDeleteImportFilesListener implements DialogInterface.OnClickListener {

    public final ImportActivity activity;
    public final ActionMode actionMode;

    public CancelDeleteImportFilesListener(ImportActivity importActivity, ActionMode actionMode) {
        activity = importActivity;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Toast.makeText(activity, activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        // Unlike the other cancel handlers, this one also empties AppState.selectedImportItems, so no
        // queued entry survives the cancel.
        AppState.selectedImportItems.clear();
        // Set after the list is emptied and before finish(), so the mode's teardown sees an empty
        // list and 0.
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
