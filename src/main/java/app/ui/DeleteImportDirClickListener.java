package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

/**
 * Delete-confirm Si (confirm click) for IMPORT selected folder delete.
 */
public final class DeleteImportDirClickListener implements DialogInterface.OnClickListener {

    public final ImportActivity activity;
    public final DocumentFile folder;
    public final ActionMode mode;

    /**
     * The argument order (mode, target, activity) differs from the field order, so watch it at
     * call sites.
     */
    public DeleteImportDirClickListener(ActionMode mode, DocumentFile folder, ImportActivity activity) {
        this.activity = activity;
        this.folder = folder;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // rescanPending is set even when the delete fails. ImportSelectionCallback.onDestroyActionMode,
        // run by mode.finish(), then clears it and calls startScan.
        boolean deleted = folder.delete();
        Toast toast = deleted
                ? Toast.makeText(activity, activity.getString(R.string.cab_cancellato_dir), Toast.LENGTH_SHORT)
                : Toast.makeText(activity, activity.getString(R.string.cab_errore_cancella), Toast.LENGTH_LONG);
        toast.show();
        AppState.rescanPending = 1;
        mode.finish();
    }
}
