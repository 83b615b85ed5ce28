package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import androidx.annotation.NonNull;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

/**
 * Listener per l'interruzione al ritorno alla fase cab.
 * L'operazione non viene eseguita.
 */
public final class CancelCopyDocumentsToDirListener implements DialogInterface.OnClickListener
{
    public final DirActivity activity;
    public final ActionMode actionMode;

    /**
     * Costruttore parametrico.
     * @param activity activity chiamante
     * @param mode ActionMode
     */
    public CancelCopyDocumentsToDirListener(@NonNull DirActivity activity, @NonNull ActionMode mode)
    {
        this.activity = activity;
        this.actionMode = mode;
    }

    /**
     * Cancelling shows a snackbar and clears keepSelection before finishing the action mode.
     * Anything that runs when the mode ends therefore sees 0, and the contextual bar closes
     * without the operation.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
        AppState.keepSelection = 0;
        actionMode.finish();
    }
}
