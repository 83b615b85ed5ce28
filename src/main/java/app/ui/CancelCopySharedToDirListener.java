package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

//classe CancelCopySharedToDirListener
public final class CancelCopySharedToDirListener implements DialogInterface.OnClickListener 
{
    public final DirActivity dirActivity;
    public final ActionMode actionMode;
    
    //costruttore CancelCopySharedToDirListener
    public CancelCopySharedToDirListener(DirActivity dirActivity, ActionMode actionMode) {
        this.dirActivity = dirActivity;
        this.actionMode = actionMode;
        return;
    }//fine costruttore CancelCopySharedToDirListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        // On cancel, a snackbar confirms, AppState.keepSelection is reset to zero, and the action
        // mode is finished so the selection bar closes.
        StringMenuUtils.showSnackbar(this.dirActivity, 
            R.string.cab_azione_annullata, this.dirActivity.coordinatorLayout);
        //AppState
        AppState.keepSelection = 0;
        this.actionMode.finish();
        return;
    }//fine onClick
}//fine classe CancelCopySharedToDirListener
