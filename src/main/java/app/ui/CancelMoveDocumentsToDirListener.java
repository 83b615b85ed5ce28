/*
 * Cancel handler for a DirActivity dialog. Nothing is moved, a snackbar on the coordinator layout
 * says so, and the given action mode closes.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

public final class CancelMoveDocumentsToDirListener implements DialogInterface.OnClickListener {
    public final DirActivity activity;
    public final ActionMode mode;

    /**
     * onClick uses activity both as the snackbar context and as the source of coordinatorLayout,
     * so neither field may be null.
     */
    public CancelMoveDocumentsToDirListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        // Cancel path: the snackbar is shown, the skipped counter returns to 0, then the action
        // mode closes.
        AppState.keepSelection = 0;
        mode.finish();
    }
}
