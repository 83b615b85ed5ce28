package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * DIALOG Cancel click for DirActivity action mode.
 */
public final class CancelEncryptFileListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final ActionMode mode;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param mode     current action mode
     */
    public CancelEncryptFileListener(DirActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Unlike CancelDeleteFileListener, this leaves keepSelection untouched, so whatever value it holds
     * decides what the action-mode teardown keeps.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        mode.finish();
    }
}
