package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe MoveFileToImportTask
public final class MoveFileToImportTask implements Runnable 
{
    public final FileProgressActivity fileActivity;
    
    //costruttore MoveFileToImportTask
    public MoveFileToImportTask(FileProgressActivity fileActivity) {
        this.fileActivity = fileActivity;
        return;
    }//fine costruttore MoveFileToImportTask
    
    //run
    public final void run() {
        // The source is read from AppState.moveSourceFile, the field MoveFileToImportListener sets, and the
        // destination from targetDoc.
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final File srcFile = AppState.moveSourceFile;
        final DocumentFile targetDir = AppState.targetDoc;
        AppState.addLog(new StringBuilder().append("MMM_").append("FileProgressActivity").append(
                " sposta_file_e_cartelle_IMPFD").toString());
        // The source is deleted only after a successful copy. operationSucceeded is true only when
        // both steps succeed.
        if (finalFileActivity.copiaFileImpFD(srcFile, targetDir)) {
            AppState.operationSucceeded = FileProgressActivity.deleteDocumentDirFD(srcFile);
        } else {
            AppState.operationSucceeded = false;
        }
        finalFileActivity.progressDialog.dismiss();
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe MoveFileToImportTask
