package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

import androidx.documentfile.provider.DocumentFile;

/**
 * Deletes the confirmed import entry and reports the result in a toast.
 */
public final class DeleteImportClickListener implements DialogInterface.OnClickListener {

    public final DocumentFile copyItem;
    public final ImportActivity activity;
    public final ActionMode actionMode;

    public DeleteImportClickListener(ActionMode actionMode, DocumentFile fileEntry, ImportActivity importActivity) {
        activity = importActivity;
        copyItem = fileEntry;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Toast makeText;
        // Success shows a short toast (duration 0) and failure a long one (duration 1).
        if (copyItem.delete()) {
            makeText = Toast.makeText(activity, activity.getString(R.string.cab_cancellato_file), 0);
        } else {
            makeText = Toast.makeText(activity, activity.getString(R.string.cab_errore_cancella), 1);
        }
        makeText.show();
        // rescanPending becomes 1 after either outcome, before the action mode closes.
        AppState.rescanPending = 1;
        actionMode.finish();
    }
}
