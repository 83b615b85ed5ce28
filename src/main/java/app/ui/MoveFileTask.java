package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe MoveFileTask
public final class MoveFileTask implements Runnable 
{
    public final FileProgressActivity fileActivity;
    
    //costruttore MoveFileTask
    public MoveFileTask(FileProgressActivity fileActivity) {
        this.fileActivity = fileActivity;
        return;
    }//fine costruttore MoveFileTask
    
    //run
    public final void run() {
        // The source is read from AppState.moveSourceFile, the field ImportMoveListener sets, and the
        // destination from targetDoc.
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final File srcFile = AppState.moveSourceFile;
        final DocumentFile fileEntry = AppState.targetDoc;
        AppState.addLog(new StringBuilder().append("MMM_").append("FileProgressActivity").append(
                " sposta_file_e_cartelle_IMPFD").toString());
        // The source is deleted only after a successful copy. operationSucceeded is true only when
        // both steps succeed.
        if (finalFileActivity.copiaFileImpFD2(srcFile, fileEntry)) {
            final boolean deleteDocumentDirResult = FileProgressActivity.deleteDocumentDirFD(srcFile);
            AppState.operationSucceeded = deleteDocumentDirResult;
        } else {
            AppState.operationSucceeded = false;
        }
        finalFileActivity.progressDialog.dismiss();
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe MoveFileTask
