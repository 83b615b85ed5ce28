package app.ui;

import android.util.Log;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.FileProgressActivity;

/**
 * Runnable per lo spostamento dei file e delle cartelle selezionati nella cartella di destinazione.
 */
public final class MoveDocumentsToDirTask implements Runnable
{
    public final FileProgressActivity activity;

    public MoveDocumentsToDirTask(@NonNull FileProgressActivity activity) { this.activity = activity; }

    @Override
    public void run()
    {
        androidx.documentfile.provider.DocumentFile source;
        char kind;

        /* sposta ogni elemento nella nuova destinazione: lo copia e poi elimina l'originale; al primo errore si ferma */

        for(FileItem fileItem : AppState.selectedImportItems)
        {
            kind = fileItem.kind;
            source = fileItem.source;
            AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_DIRDF");
            // Thanks to the ||, source.delete() is called only after the copy returned true. A
            // failed copy never reaches it.
            if(!activity.copiaFileDirDF(kind, source, AppState.targetFile) || !source.delete())
            {
                Log.e("MMM_FileProgressActivity", "spostaFiles, ERRORE: file non spostato : " + fileItem.name);
                AppState.addLog("MMM_FileProgressActivity" + " spostaFiles, ERRORE: file non spostato : " + fileItem.name);
                activity.hasError = true;
                // The loop stops at the first failure. Later items are left untouched, and
                // movedCount holds only the items that completed.
                break;
            }
            activity.movedCount++;
        }
        // hasError is only ever set here, never cleared, so it must be false when the task starts.
        if(activity.hasError) { AppState.operationSucceeded = false; }
        else { AppState.operationSucceeded = true; }
        // The count is published before finish so that the caller can report how many items were
        // moved.
        AppState.movedCount = activity.movedCount;
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
