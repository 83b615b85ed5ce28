package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe MoveDocumentToDirListener
public final class MoveDocumentToDirListener implements DialogInterface.OnClickListener 
{
    public final DirActivity dirActivity;
    public final DocumentFile document;
    public final java.io.File targetDir;
    public final char kind;
    
    //costruttore MoveDocumentToDirListener
    public MoveDocumentToDirListener(DirActivity dirActivity, DocumentFile document, 
            java.io.File targetDir, char kind) {
        this.dirActivity = dirActivity;
        this.document = document;
        this.targetDir = targetDir;
        this.kind = kind;
        return;
    }//fine costruttore MoveDocumentToDirListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // The entry goes to AppState.moveSourceDoc and the file to targetFile, both set after
        // resetFileProgress. The intent carries only FUNZIONE and REQUEST.
        AppState.moveSourceDoc = this.document;
        AppState.targetFile = this.targetDir;
        AppState.sourceKind = this.kind;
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
}//fine classe MoveDocumentToDirListener
