/*
 * Cancel handler for a DirActivity dialog. A snackbar reports the cancelled action and the action
 * mode finishes, so nothing is moved.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

public final class CancelMoveFilesToDirListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final ActionMode actionMode;

    public CancelMoveFilesToDirListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        this.actionMode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        // keepSelection is zeroed before finish(), so code run as the mode ends already reads 0.
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
