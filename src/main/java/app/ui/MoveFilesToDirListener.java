package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

/**
 * Listener per la conferma dello spostamento nella DirActivity.
 * Prepara i parametri per lo spostamento.
 * Apre la videata attendi di FileProgressActivity, per lo spostamento del file.
 */
public final class MoveFilesToDirListener implements DialogInterface.OnClickListener
{
    public final DirActivity activity;
    public final File targetDir;

    /**
     * Costruttore parametrico.
     *
     * @param activity activity chiamante
     * @param targetDir cartella di destinazione dello spostamento
     */
    public MoveFilesToDirListener(@NonNull DirActivity activity, @NonNull File targetDir) {
        this.activity = activity;
        this.targetDir = targetDir;
    }

    /**
     * Chiama l'activity per lo spostamento.
     *
     * @param dialog dialog chiamante
     * @param which  informazione non usata
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Progress state is reset before the destination is stored. photoFile is the destination
        // that MoveFilesToDirTask copies into.
        AppState.resetFileProgress();
        AppState.targetFile = targetDir;
        Intent intent = new Intent(activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 305);
        intent.putExtra("REQUEST", 122);
        activity.activityLauncher.launch(intent);
    }
}
