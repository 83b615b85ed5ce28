/*
 * Cancel handler for an encrypt dialog on the folder screen: a snackbar on the activity's
 * coordinator layout reports the cancelled action, then the action mode is finished.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import app.tasks.StringMenuUtils;

public final class CancelEncryptFilesListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode actionMode;

    public CancelEncryptFilesListener(DirActivity dirActivity, ActionMode actionMode) {
        activity = dirActivity;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        // No keepSelection reset comes before finish, so the teardown sees the value it already
        // held.
        actionMode.finish();
    }
}
