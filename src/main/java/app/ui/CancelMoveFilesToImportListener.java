/*
 * Cancel handler for moving files into the Import screen: a long toast reports the cancelled
 * action, keepSelection is cleared and the action mode ends.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

public final class CancelMoveFilesToImportListener implements DialogInterface.OnClickListener {
    public final ImportActivity activity;
    public final ActionMode mode;

    public CancelMoveFilesToImportListener(ImportActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        // Cleared before finish, so the mode's teardown sees 0 and does not keep the selection.
        AppState.keepSelection = 0;
        mode.finish();
    }
}
