package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

public final class FileActionDialogListener implements DialogInterface.OnClickListener {

    public final DirActivity s;
    public final File nomeFile;

    public FileActionDialogListener(DirActivity activityChiamante, File nomeFileInput) {
        s = activityChiamante;
        nomeFile = nomeFileInput;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        AppState.resetFileProgress();
        // The file reaches FileProgressActivity through the static AppState.targetFile, not the
        // intent. It must be set before launch, and a later click replaces it.
        AppState.targetFile = nomeFile; // static
        Intent intent = new Intent(s, FileProgressActivity.class);
        intent.putExtra("FUNZIONE",304);
        intent.putExtra("REQUEST",121);
        s.activityLauncher.launch(intent);
    }

}
