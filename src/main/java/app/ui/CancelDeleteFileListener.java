package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * Delete-confirm No (cancel) click for DirActivity action mode.
 */
public final class CancelDeleteFileListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode mode;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param mode     current action mode
     */
    public CancelDeleteFileListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Same as CancelDeleteDirListener: snackbar, keepSelection reset to 0, then finish. Resetting
     * before finish lets a teardown that tests for 0 discard the selection.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        AppState.keepSelection = 0;
        mode.finish();
    }
}
