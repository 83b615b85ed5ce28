package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

/**
 * Same cancel path as the folder screen, but shown as a Toast. keepSelection goes back to 0 before
 * the action mode ends.
 */
public final class CancelCopyFilesToImportListener implements DialogInterface.OnClickListener
{
    public final ImportActivity activity;
    public final ActionMode mode;
    
    public CancelCopyFilesToImportListener(final ImportActivity activity, final ActionMode mode) {
        this.activity = activity;
        this.mode = mode;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        Toast.makeText(this.activity, this.activity.getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
        AppState.keepSelection = 0;
        this.mode.finish();
    }
}
