/*
 * Deletes one document from the import list when the dialog button wired to this listener is
 * clicked. It shows a short toast on success or a long error toast on failure, then sets
 * AppState.rescanPending and closes the action mode that opened the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

import androidx.documentfile.provider.DocumentFile;

public final class DeleteImportFileClickListener implements DialogInterface.OnClickListener {

    public final DocumentFile document;
    public final ImportActivity activity;
    public final ActionMode actionMode;

    public DeleteImportFileClickListener(ActionMode actionMode, DocumentFile targetFile, ImportActivity importActivity) {
        activity = importActivity;
        document = targetFile;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Toast toast;
        // A false result from delete() selects the error toast.
        if (document.delete()) {
            toast = Toast.makeText(activity, activity.getString(R.string.cab_cancellato_file), Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity, activity.getString(R.string.cab_errore_cancella), Toast.LENGTH_LONG);
        }
        toast.show();
        // rescanPending becomes 1 after either outcome, before the action mode closes.
        AppState.rescanPending = 1;
        // Finishing the action mode ends the selection after the rescan flag is set.
        actionMode.finish();
    }
}
