package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import androidx.documentfile.provider.DocumentFile;

//classe CopyFilesToImportListener
public final class CopyFilesToImportListener implements DialogInterface.OnClickListener 
{
    public final ImportActivity importActivity;
    public final DocumentFile targetDir;
    
    //costruttore CopyFilesToImportListener
    public CopyFilesToImportListener(ImportActivity importActivity, DocumentFile targetDir) {
        this.importActivity = importActivity;
        this.targetDir = targetDir;
        return;
    }//fine costruttore CopyFilesToImportListener
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress();
        // Only the targetDir is handed over, in AppState.targetDoc after resetFileProgress. No file or
        // char is set here.
        AppState.targetDoc = this.targetDir;
        Intent intent = new Intent(this.importActivity, FileProgressActivity.class);
        //COSTANTE
        final int MV_PROGR_IMPFP_REQ = 134; 
        // FUNZIONE and REQUEST are the only intent extras, and the result returns through
        // resultLauncher.
        intent.putExtra("FUNZIONE", 316);
        intent.putExtra("REQUEST", MV_PROGR_IMPFP_REQ);
        //ACTIVITY FOR RESULT
        this.importActivity.resultLauncher.launch(intent);
        return;
    }//fine onClick
}//fine classe CopyFilesToImportListener
