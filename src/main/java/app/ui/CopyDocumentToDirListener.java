/*
 * Confirm handler that copies one DocumentFile into a folder by handing the work to
 * FileProgressActivity. On click it runs resetFileProgress, stores the document, target folder and
 * kind char in static AppState fields, then launches the progress screen with FUNZIONE 306 and
 * REQUEST 123 through activityLauncher, so the result returns to DirActivity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe CopyDocumentToDirListener
public final class CopyDocumentToDirListener implements DialogInterface.OnClickListener 
{
    public final DirActivity dirActivity;
    public final DocumentFile document;
    public final java.io.File targetDir;
    public final char kind;
    
    //costruttore CopyDocumentToDirListener
    public CopyDocumentToDirListener(DirActivity dirActivity, DocumentFile document, 
            java.io.File targetDir, char kind) {
        this.dirActivity = dirActivity;
        this.document = document;
        this.targetDir = targetDir;
        this.kind = kind;
        return;
    }//fine costruttore CopyDocumentToDirListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // Set after resetFileProgress, since the intent carries none of these values and they
        // reach the progress screen only through AppState; a later click replaces them.
        AppState.copySourceDoc = this.document;
        AppState.targetFile = this.targetDir;
        AppState.sourceKind = this.kind;
        Intent intent = new Intent(this.dirActivity, FileProgressActivity.class);
        //COSTANTE
        final int CP_PROGR_IMPFS_REQ = 123; 
        intent.putExtra("FUNZIONE", 306);
        intent.putExtra("REQUEST", CP_PROGR_IMPFS_REQ);
        //ACTIVITY FOR RESULT
        this.dirActivity.activityLauncher.launch(intent);
        return;
    }//fine onClick
}//fine classe CopyDocumentToDirListener
