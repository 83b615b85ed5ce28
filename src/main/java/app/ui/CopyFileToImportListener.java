package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe CopyFileToImportListener
public final class CopyFileToImportListener implements DialogInterface.OnClickListener 
{
    /**
     * The confirmed file, entry and char are kept here until onClick hands them over through
     * AppState.
     */
    public final ImportActivity importActivity;
    public final java.io.File source;
    public final DocumentFile targetDir;
    public final char kind;
    
    //costruttore CopyFileToImportListener
    public CopyFileToImportListener(ImportActivity importActivity, java.io.File source, 
            DocumentFile targetDir, char kind) {
        this.importActivity = importActivity;
        this.source = source;
        this.targetDir = targetDir;
        this.kind = kind;
        return;
    }//fine costruttore CopyFileToImportListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress(); 
        // The file goes into AppState.copySourceFile and the entry into targetDoc. They are set after
        // resetFileProgress, and the intent itself carries only the FUNZIONE and REQUEST extras.
        AppState.copySourceFile = this.source;
        AppState.targetDoc = this.targetDir; 
        AppState.sourceKind = this.kind;
        //apre schermata FileProgressActivity x file progress task
        Intent intent = new Intent(this.importActivity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 314);
        intent.putExtra("REQUEST", 132);
        // Launched through resultLauncher, so the result returns to ImportActivity.
        this.importActivity.resultLauncher.launch(intent);
        return;
    }//fine onClick
}//fine CopyFileToImportListener
