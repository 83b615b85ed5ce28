package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe ImportMoveListener
public final class ImportMoveListener implements DialogInterface.OnClickListener 
{
    public final ImportActivity importActivity;
    public final java.io.File file;
    public final DocumentFile entry;
    public final char charValue;
    
    //costruttore ImportMoveListener
    public ImportMoveListener(ImportActivity importActivity, java.io.File file, 
            DocumentFile entry, char charValue) {
        this.importActivity = importActivity;
        this.file = file;
        this.entry = entry;
        this.charValue = charValue;
        return;
    }//fine costruttore ImportMoveListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // The file goes into AppState.moveSourceFile and the entry into targetDoc, the two fields
        // MoveFileTask reads as source and destination. Both are set after resetFileProgress.
        AppState.moveSourceFile = this.file;
        AppState.targetDoc = this.entry; 
        AppState.sourceKind = this.charValue;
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
}//fine classe ImportMoveListener
