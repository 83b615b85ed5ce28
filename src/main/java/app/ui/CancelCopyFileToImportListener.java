package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

/**
 * Listener per l'interruzione al ritorno alla fase cab.
 * L'operazione non viene eseguita.
 */
public final class CancelCopyFileToImportListener implements DialogInterface.OnClickListener
{
    public final ImportActivity activity;
    public final ActionMode actionMode;

    public CancelCopyFileToImportListener(@NonNull ImportActivity activity, @NonNull ActionMode mode)
    {
        this.activity = activity;
        this.actionMode = mode;
    }

    /**
     * Cancelling shows a toast and clears keepSelection before the action mode ends, closing the
     * contextual bar without running the operation.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        Toast.makeText(activity, activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
