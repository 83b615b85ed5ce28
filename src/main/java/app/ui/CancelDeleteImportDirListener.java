package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

/**
 * Delete-confirm No (cancel) click for action-mode.
 */
public final class CancelDeleteImportDirListener implements DialogInterface.OnClickListener {

    public final ImportActivity activity;
    public final ActionMode mode;

    /**
     * Constructs this listener for the current action-mode state.
     *
     * @param activity owning ImportActivity
     * @param mode     current ActionMode
     */
    public CancelDeleteImportDirListener(ImportActivity activity, ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Cancel path for the import delete dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        // keepSelection must be 0 before mode.finish(), so
        // ImportSelectionCallback.onDestroyActionMode clears selectedImportItems and returns to state
        // 1.
        AppState.keepSelection = 0;
        mode.finish();
    }
}
