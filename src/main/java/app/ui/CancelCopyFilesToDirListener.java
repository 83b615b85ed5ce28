package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

public final class CancelCopyFilesToDirListener implements DialogInterface.OnClickListener {
    public CancelCopyFilesToDirListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        actionMode = mode;
    }

    public final DirActivity activity;
    public final ActionMode actionMode;

    /**
     * Shows the cancellation snackbar and resets AppState.keepSelection to 0, and only then closes
     * the action mode.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {

        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        AppState.keepSelection = 0;
        actionMode.finish(); // Chiude il ActionMode
    }
}
