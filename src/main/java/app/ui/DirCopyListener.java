package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe DirCopyListener
public final class DirCopyListener implements DialogInterface.OnClickListener 
{
    public final DirActivity dirActivity;
    public final DocumentFile entry;
    public final java.io.File file;
    public final char charValue;
    
    //costruttore DirCopyListener
    public DirCopyListener(DirActivity dirActivity, DocumentFile entry, 
            java.io.File file, char charValue) {
        this.dirActivity = dirActivity;
        this.entry = entry;
        this.file = file;
        this.charValue = charValue;
        return;
    }//fine costruttore DirCopyListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // The entry, file and char go through AppState, set after resetFileProgress. The intent
        // carries only FUNZIONE and REQUEST.
        AppState.copySourceDoc = this.entry;
        AppState.targetFile = this.file;
        AppState.sourceKind = this.charValue;
        Intent intent = new Intent(this.dirActivity, FileProgressActivity.class);
        //COSTANTE
        final int CP_PROGR_IMPFS_REQ = 123; 
        intent.putExtra("FUNZIONE", 306);
        intent.putExtra("REQUEST", CP_PROGR_IMPFS_REQ);
        //ACTIVITY FOR RESULT
        this.dirActivity.activityLauncher.launch(intent);
        return;
    }//fine onClick
}//fine classe DirCopyListener
