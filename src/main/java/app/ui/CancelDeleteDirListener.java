package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * DIALOG Cancel click for DirActivity action mode.
 */
public final class CancelDeleteDirListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode mode;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param mode     current action mode
     */
    public CancelDeleteDirListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Cancel path: the snackbar reports the cancelled action.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        // keepSelection is cleared before mode.finish(), so a teardown that tests it for 0 discards
        // the selection rather than keeping it.
        AppState.keepSelection = 0;
        mode.finish();
    }
}
