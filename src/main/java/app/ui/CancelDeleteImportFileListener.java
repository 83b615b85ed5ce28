package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

/**
 * Cancels the import action: shows the cancelled message as a long toast (duration 1), resets
 * AppState.keepSelection to 0 and finishes the action mode.
 */
public final class CancelDeleteImportFileListener implements DialogInterface.OnClickListener {

    public final ImportActivity activity;
    public final ActionMode actionMode;

    public CancelDeleteImportFileListener(ImportActivity importActivity, ActionMode actionMode) {
        activity = importActivity;
        this.actionMode = actionMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Toast.makeText(activity, activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
