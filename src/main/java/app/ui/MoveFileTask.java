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
        // The source is read from AppState.audioFile, the field ImportMoveListener sets, and the
        // destination from videoInfo.
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final File srcFile = AppState.audioFile;
        final DocumentFile fileEntry = AppState.videoInfo;
        AppState.addLog(new StringBuilder().append("MMM_").append("FileProgressActivity").append(
                " sposta_file_e_cartelle_IMPFD").toString());
        // The source is deleted only after a successful copy. fileProgressDone is true only when
        // both steps succeed.
        if (finalFileActivity.copiaFileImpFD(srcFile, fileEntry)) {
            final boolean deleteDocumentDirResult = FileProgressActivity.deleteDocumentDirFD(srcFile);
            AppState.fileProgressDone = deleteDocumentDirResult;
        } else {
            AppState.fileProgressDone = false;
        }
        finalFileActivity.progressDialog.dismiss();
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe MoveFileTask
