package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * Cancel button of the dialog. It reports the cancelled action in a snackbar, sets keepSelection to
 * 0 and ends the action mode.
 */
public final class CancelMoveDocumentToDirListener implements DialogInterface.OnClickListener
{
    public final DirActivity activity;
    public final ActionMode mode;
    
    public CancelMoveDocumentToDirListener(final DirActivity activity, final ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        StringMenuUtils.showSnackbar(this.activity, R.string.cab_azione_annullata, this.activity.coordinatorLayout);
        AppState.keepSelection = 0;
        this.mode.finish();
    }
}
