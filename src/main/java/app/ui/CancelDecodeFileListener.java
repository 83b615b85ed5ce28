package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import app.tasks.StringMenuUtils;

/**
 * Shows the cancelled snackbar and finishes the action mode. AppState is left alone, so
 * keepSelection keeps its value.
 */
public final class CancelDecodeFileListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode actionMode;

    public CancelDecodeFileListener(DirActivity dirActivity, ActionMode actionMode) {
        activity = dirActivity;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        actionMode.finish();
    }
}
