/*
 * Handles the confirm button of a delete dialog. It deletes the given file and, when asked, also
 * deletes a same-named copy under the app's CODIFICATI folder. It then shows the outcome in a
 * snackbar, flags AppState for a rescan and closes the contextual action mode.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import java.io.File;

import app.tasks.StringMenuUtils;

public final class DeleteFileClickListener implements DialogInterface.OnClickListener {

    public final boolean deleteEncrypted;
    public final File file;
    public final String fileName;
    public final DirActivity activity;
    public final ActionMode actionMode;

    public DeleteFileClickListener(DirActivity dirActivity, File file, boolean deleteEncrypted, String fileName, ActionMode actionMode) {
        activity = dirActivity;
        this.file = file;
        this.deleteEncrypted = deleteEncrypted;
        this.fileName = fileName;
        this.actionMode = actionMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DirActivity dirActivity;
        int messageRes;

        if (file.delete()) {
            // The extra copy is removed only after the main delete succeeds, and the result of
            // that second delete is ignored.
            if (deleteEncrypted) {
                // Also removes the copy kept under the app's "CODIFICATI" folder
                new File(activity.getFilesDir() + File.separator + "CODIFICATI" + File.separator + fileName).delete();
            }
            dirActivity = activity;
            messageRes = R.string.cab_cancellato_file;
        } else {
            dirActivity = activity;
            messageRes = R.string.cab_errore_cancella;
        }

        StringMenuUtils.showSnackbar(dirActivity, messageRes, activity.coordinatorLayout);
        // rescanPending becomes 1 whether or not the delete succeeded.
        AppState.rescanPending = 1;
        // Ending the action mode closes the contextual bar after both a successful and a failed
        // delete.
        actionMode.finish();
    }
}
