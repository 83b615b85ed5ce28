package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

//classe CancelPasteDocumentsToImportListener
public final class CancelPasteDocumentsToImportListener implements DialogInterface.OnClickListener 
{
    public final ImportActivity importActivity;
    public final ActionMode actionMode;
    
    //costruttore CancelPasteDocumentsToImportListener
    public CancelPasteDocumentsToImportListener(ImportActivity importActivity, ActionMode actionMode) {
        this.importActivity = importActivity;
        this.actionMode = actionMode;
        return;
    }//fine costruttore CancelPasteDocumentsToImportListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        // On cancel, a long toast confirms, AppState.keepSelection returns to zero, and the action
        // mode is finished, which closes the selection bar.
        Toast.makeText(this.importActivity, this.importActivity.getString(R.string.cab_azione_annullata), 
                Toast.LENGTH_LONG).show();
        //AppState
        AppState.keepSelection = 0;
        this.actionMode.finish();
        return;
    }//fine onClick
}//fine classe CancelPasteDocumentsToImportListener
