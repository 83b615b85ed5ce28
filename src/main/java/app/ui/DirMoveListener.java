package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe DirMoveListener
public final class DirMoveListener implements DialogInterface.OnClickListener 
{
    public final DirActivity dirActivity;
    public final DocumentFile entry;
    public final java.io.File file;
    public final char charValue;
    
    //costruttore DirMoveListener
    public DirMoveListener(DirActivity dirActivity, DocumentFile entry, 
            java.io.File file, char charValue) {
        this.dirActivity = dirActivity;
        this.entry = entry;
        this.file = file;
        this.charValue = charValue;
        return;
    }//fine costruttore DirMoveListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // The entry goes to AppState.moveSourceDoc and the file to targetFile, both set after
        // resetFileProgress. The intent carries only FUNZIONE and REQUEST.
        AppState.moveSourceDoc = this.entry;
        AppState.targetFile = this.file;
        AppState.sourceKind = this.charValue;
        //apre schermata FileProgressActivity x file progress task
        Intent intent = new Intent(this.dirActivity, FileProgressActivity.class);
        //COSTANTE
        final int MV_PROGR_IMPFS_REQ = 124; 
        intent.putExtra("FUNZIONE", 307);
        intent.putExtra("REQUEST", MV_PROGR_IMPFS_REQ);
        //ACTIVITY FOR RESULT
        this.dirActivity.activityLauncher.launch(intent);
        return;
    }//fine onClick
}//fine classe DirMoveListener
