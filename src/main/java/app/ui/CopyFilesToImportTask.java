/*
 * Copies each entry of AppState.selectedEntries into the document folder AppState.targetDoc, using
 * the progress activity's copy routine for each file. The first failed copy logs the file, sets
 * the activity's hasError and stops the loop, so later files are not attempted. Afterwards the
 * outcome and copiedCount are published to AppState, and the progress dialog and activity are
 * closed.
 */
package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.FileProgressActivity;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.documentfile.provider.DocumentFile;

//classe CopyFilesToImportTask
public final class CopyFilesToImportTask implements Runnable 
{
    public final FileProgressActivity fileActivity;
    
    //costruttore CopyFilesToImportTask
    public CopyFilesToImportTask(FileProgressActivity fileActivity) {
        this.fileActivity = fileActivity;
        return;
    }//fine costruttore CopyFilesToImportTask
    
    //run
    public final void run() {
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final ArrayList<FileEntry> selectedEntries = AppState.selectedEntries;
        final DocumentFile targetDir = AppState.targetDoc;
        //copia i file della lista nella destinazione
        final Iterator<FileEntry> iterator = selectedEntries.iterator();
        while (iterator.hasNext()) {
            final FileEntry item = iterator.next();
            // copiedCount is raised only after a successful copy; for example, 5 files with the
            // third failing leaves 2.
            if (! finalFileActivity.copiaFileImpFD(item.file, targetDir)) {
                //ERRORE exit
                Log.e("MMM_FileProgressActivity", 
                    StringMenuUtils.newBuilderWith("copia_piu_file_IMPFD, ERRORE: file non copiato : ")
                    .append(item.file).toString());
                AppState.addLog(new StringBuilder().append("MMM_").append("FileProgressActivity").append(
                    " copia_piu_file_IMPFD").append(
                    ", ERRORE: file non copiato : ").append(item.file).toString());
                finalFileActivity.hasError = true;
                break;
            }
            finalFileActivity.copiedCount++;
        }
        // hasError is read from the activity, so a flag already set before this run also reports
        // failure.
        if (finalFileActivity.hasError) {
            AppState.operationSucceeded = false;
        } else {
            AppState.operationSucceeded = true;
        }
        finalFileActivity.progressDialog.dismiss();
        //->AppState
        AppState.copiedCount = finalFileActivity.copiedCount;
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe CopyFilesToImportTask
