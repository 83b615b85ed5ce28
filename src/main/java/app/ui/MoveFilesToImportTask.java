package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.FileProgressActivity;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.documentfile.provider.DocumentFile;

//classe MoveFilesToImportTask
public final class MoveFilesToImportTask implements Runnable 
{
    public final FileProgressActivity fileActivity;
    
    //costruttore MoveFilesToImportTask
    public MoveFilesToImportTask(FileProgressActivity fileActivity) {
        this.fileActivity = fileActivity;
        return;
    }//fine costruttore MoveFilesToImportTask
    
    //run
    public final void run() {
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final ArrayList<FileEntry> selectedEntries = AppState.selectedEntries;
        final DocumentFile targetDir = AppState.targetDoc;
        //sposta i file della lista nella destinazione: copia e poi cancella l'originale
        final Iterator<FileEntry> iterator = selectedEntries.iterator();
        while (iterator.hasNext()) {
            final FileEntry item = iterator.next();
            AppState.addLog(new StringBuilder().append("MMM_").append("FileProgressActivity").append(
                " sposta_file_e_cartelle_IMPFD").toString());
            // Each file is copied, then its source deleted. Because of short-circuit evaluation,
            // the delete runs only after a successful copy. A failed delete ends the loop with
            // that copy already at the destination.
            if (! finalFileActivity.copiaFileImpFD(item.file, targetDir)
                    || ! FileProgressActivity.deleteDocumentDirFD(item.file)) {
                //ERRORE exit
                Log.e("MMM_FileProgressActivity", 
                    StringMenuUtils.newBuilderWith("spostaFiles, ERRORE: file non spostato : ")
                    .append(item.file).toString());
                AppState.addLog(new StringBuilder().append("MMM_").append(
                    "FileProgressActivity").append(" spostaFiles").append(
                    ", ERRORE: file non spostato : ").append(item.file).toString());
                finalFileActivity.hasError = true;
                break;
            }
            // Counts only files whose copy and delete both succeeded.
            finalFileActivity.movedCount++;
        }//fine while
        // hasError comes from the activity, so a flag set before this run also fails it. For
        // example, 4 files with the third failing gives movedCount 2.
        if (finalFileActivity.hasError) {
            AppState.operationSucceeded = false;
        } else {
            AppState.operationSucceeded = true;
        }
        //->AppState
        AppState.movedCount = finalFileActivity.movedCount;
        finalFileActivity.progressDialog.dismiss();
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe MoveFilesToImportTask
