package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import java.io.File;

/**
 * Delete-confirm Si (confirm click) for DirActivity delete dialog.
 */
public final class DeleteDirClickListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final File file;
    public final ActionMode mode;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param file     file to delete
     * @param mode     current action mode
     */
    public DeleteDirClickListener(DirActivity activity, File file, ActionMode mode) {
        this.activity = activity;
        this.file = file;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // For a directory, File.delete succeeds only when it is empty. On failure, only the error
        // snackbar is shown.
        final boolean deleted = file.delete();
        StringMenuUtils.showSnackbar(activity, deleted ? R.string.cab_cancellato_dir : R.string.cab_errore_cancella, activity.coordinatorLayout);
        // rescanPending is set whatever the delete result, and before mode.finish(), so the teardown
        // can trigger a rescan.
        AppState.rescanPending = 1;
        mode.finish();
    }
}
