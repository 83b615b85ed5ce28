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
public final class OpenFileProgressListener implements DialogInterface.OnClickListener
{
    public final DirActivity activity;
    public final File file;

    /**
     * Costruttore parametrico.
     *
     * @param activity activity chiamante
     * @param file     file di destinazione dello spostamento
     */
    public OpenFileProgressListener(@NonNull DirActivity activity, @NonNull File file) {
        this.activity = activity;
        this.file = file;
    }

    /**
     * Chiama l'activity per lo spostamento.
     *
     * @param dialog dialog chiamante
     * @param i      informazione non usata
     */
    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Progress state is reset before the destination is stored. targetFile is the destination
        // that FileMoveTask copies into.
        AppState.resetFileProgress();
        AppState.targetFile = file;
        Intent intent = new Intent(activity, FileProgressActivity.class);
        intent.putExtra("FUNZIONE", 305);
        intent.putExtra("REQUEST", 122);
        activity.activityLauncher.launch(intent);
    }
}
