/*
 * Handles a dialog's cancel button in DirActivity. A snackbar on the activity's coordinator layout
 * reports the cancelled action, and the stored action mode is finished, which closes the
 * contextual bar.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import app.tasks.StringMenuUtils;

/**
 * Like the plain DirActivity cancel, but it also resets AppState.keepSelection to 0 before finishing
 * the action mode.
 */
public final class CancelDeleteFilesListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode actionMode;

    /**
     * Both references are stored unchecked, and onClick dereferences each, so neither may be null.
     */
    public CancelDeleteFilesListener(DirActivity dirActivity, ActionMode actionMode) {
        activity = dirActivity;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
