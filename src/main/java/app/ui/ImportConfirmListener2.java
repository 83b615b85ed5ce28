package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

//classe ImportConfirmListener2
public final class ImportConfirmListener2 implements DialogInterface.OnClickListener 
{
    /**
     * The confirmed file, entry and char are kept here until onClick hands them over through
     * AppState.
     */
    public final ImportActivity importActivity;
    public final java.io.File file;
    public final DocumentFile entry;
    public final char charValue;
    
    //costruttore ImportConfirmListener2
    public ImportConfirmListener2(ImportActivity importActivity, java.io.File file, 
            DocumentFile entry, char charValue) {
        this.importActivity = importActivity;
        this.file = file;
        this.entry = entry;
        this.charValue = charValue;
        return;
    }//fine costruttore ImportConfirmListener2
    
    //onClick
    public final void onClick(DialogInterface dialog, int which) {
        //appState
        AppState.resetFileProgress(); 
        // The file goes into AppState.copySourceFile and the entry into targetDoc. They are set after
        // resetFileProgress, and the intent itself carries only the FUNZIONE and REQUEST extras.
        AppState.copySourceFile = this.file;
        AppState.targetDoc = this.entry; 
        AppState.sourceKind = this.charValue;
        //apre schermata FileProgressActivity x file progress task
        Intent intent = new Intent(this.importActivity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 314);
        intent.putExtra("REQUEST", 132);
        // Launched through resultLauncher, so the result returns to ImportActivity.
        this.importActivity.resultLauncher.launch(intent);
        return;
    }//fine onClick
}//fine ImportConfirmListener2
