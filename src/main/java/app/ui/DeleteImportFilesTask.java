package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.FileProgressActivity;

import java.util.ArrayList;
import java.util.Iterator;

//classe DeleteImportFilesTask
public final class DeleteImportFilesTask implements Runnable 
{
    public final FileProgressActivity fileActivity;
    
    //costruttore DeleteImportFilesTask
    public DeleteImportFilesTask(FileProgressActivity fileActivity) {
        this.fileActivity = fileActivity;
        return;
    }//fine costruttore DeleteImportFilesTask
    
    //run
    public final void run() {
        final FileProgressActivity finalFileActivity = this.fileActivity;
        //->AppState
        final ArrayList<FileItem> items = AppState.selectedImportItems;
        //delete documents dei files della lista
        final Iterator<FileItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            final FileItem item = iterator.next();
            //delete source
            if (item.source.delete()) {
                finalFileActivity.deletedCount++;
            } else {
                //ERRORE exit
                Log.e("MMM_FileProgressActivity", 
                    StringMenuUtils.newBuilderWith("delete_documents_IMPDD, ERRORE: file non cancellato : ")
                    .append(item.name).toString());
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_FileProgressActivity").append(
                    " delete_documents_IMPDD, ERRORE: file non cancellato : "), item.name);
                finalFileActivity.hasError = true;
                break;
            }
        }//fine while
        // deletedCount covers only files removed before a failure. For example, 5 files with the
        // fourth failing gives deletedCount 3 and operationSucceeded false.
        if (finalFileActivity.hasError) {
            AppState.operationSucceeded = false;
        } else {
            AppState.operationSucceeded = true;
        }
        finalFileActivity.progressDialog.dismiss();
        //->AppState
        AppState.deletedCount = finalFileActivity.deletedCount;
        finalFileActivity.finish();
        return;
    }//fine run
}//fine classe DeleteImportFilesTask
