package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe MoveFileToImportListener
public final class MoveFileToImportListener implements DialogInterface.OnClickListener 
{
    public final ImportActivity importActivity;
    public final java.io.File source;
    public final DocumentFile targetDir;
    public final char kind;
    
    //costruttore MoveFileToImportListener
    public MoveFileToImportListener(ImportActivity importActivity, java.io.File source, 
            DocumentFile targetDir, char kind) {
        this.importActivity = importActivity;
        this.source = source;
        this.targetDir = targetDir;
        this.kind = kind;
        return;
    }//fine costruttore MoveFileToImportListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // The file goes into AppState.moveSourceFile and the entry into targetDoc, the two fields
        // MoveFileToImportTask reads as source and destination. Both are set after resetFileProgress.
        AppState.moveSourceFile = this.source;
        AppState.targetDoc = this.targetDir; 
        AppState.sourceKind = this.kind;
        //apre schermata FileProgressActivity x file progress task
        Intent intent = new Intent(this.importActivity, FileProgressActivity.class);
        //COSTANTE
        final int MV_PROGR_IMPFD_REQ = 133; 
        // FUNZIONE and REQUEST are the only intent extras. The rest travels in AppState.
        intent.putExtra("FUNZIONE", 315);
        intent.putExtra("REQUEST", MV_PROGR_IMPFD_REQ);
        //ACTIVITY FOR RESULT
        this.importActivity.resultLauncher.launch(intent);
        return;
    }//fine onClick
}//fine classe MoveFileToImportListener
