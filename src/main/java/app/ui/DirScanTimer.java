package app.ui;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * Controlla costantemente la lettura delle sottocartelle e file della cartella corrente.
 * Quando termina la lettura, copia i dati negli elenchi della DirActivity e
 * visualizza la videata della DirActivity con i dati aggiornati.
 */
public final class DirScanTimer extends CountDownTimer
{
    /**
     * The owning activity is both the progress display and the target of the copied lists; the
     * timer cancels itself through dirActivity.scanTimer.
     */
    public final DirActivity dirActivity;

    public DirScanTimer(@NonNull DirActivity dirActivity)
    {
        // A Long.MAX_VALUE duration means the timer never runs out on its own. It ticks every 100
        // ms until onTick sees scanFinished and cancels it, so onFinish is never reached in
        // practice.
        super(Long.MAX_VALUE, 100);

        this.dirActivity = dirActivity;
    }

    /**
     * Visualizza lo status della lettura delle cartelle e file nel ProgressDialog.
     * @param l informazione non usata
     */
    @Override
    public void onTick(long l)
    {
        // The progress value is the same directory + file total that scansioneDirDopo later splits
        // into the subtitle.
        if(dirActivity.progressShown) { dirActivity.progressDialog.setProgress(AppState.scannedDirCount + AppState.scannedFileCount); }

        if(AppState.scanFinished)
        {
            // The timer is cancelled before the lists are rebuilt so that a later tick cannot run
            // scansioneDirDopo a second time.
            dirActivity.scanTimer.cancel();

            scansioneDirDopo();
        }
    }

    /**
     * Questo metodo non fa niente.
     */
    @Override
    public void onFinish() { }

    /**
     * Recupera le cartelle e i files letti, copiandoli negli elenchi della DirActivity.
     * Aggiorna il sottotitolo con il numero di cartelle e di files.
     * Dopo di che, visualizza l'elenco e chiude il ProgressDialog, se aperto.
     */
    private void scansioneDirDopo()
    {
        boolean fileTrovato = false;
        int totDirs, totFiles;
        String totDirsString = "", totFilesString = "";
        DirAdapter dirAdapter;

        AppState.addLog(dirActivity.logTag + " scansioneDirDopo");
        // Both lists are cleared first so that a rescan replaces the previous entries instead of
        // appending to them.
        dirActivity.dirEntries.clear();
        dirActivity.photoEntries.clear();

        if(AppState.dirScanEntries.size() == 0) { dirActivity.getSupportActionBar().setSubtitle(dirActivity.getString(R.string.dir_cartella_vuota)); }
        if(AppState.dirScanEntries.size() > 0)
        {
            /* firstPhotoPosition conta gli elementi che precedono il primo file */

            dirActivity.firstPhotoPosition = 0;
            // Every entry goes into dirEntries, and only 'F' entries also go into photoEntries.
            // firstPhotoPosition stops growing at the first file: for D, D, F, D it ends at 2.
            for(FileEntry fileEntry : AppState.dirScanEntries)
            {
                dirActivity.dirEntries.add(fileEntry);
                if(fileEntry.kind == 'F')
                {
                    dirActivity.photoEntries.add(fileEntry);
                    fileTrovato = true;
                }
                if (!fileTrovato) { dirActivity.firstPhotoPosition++; }
            }

            // The totals come from the AppState counters, not from the list sizes.
            totDirs = AppState.scannedDirCount;
            totFiles = AppState.scannedFileCount;
            dirActivity.itemCount = totDirs + totFiles;
            if(totDirs == 1) { totDirsString = String.format(Locale.getDefault(), "%d %s", totDirs, dirActivity.getString(R.string.dir_cartella)); }
            if(totDirs > 1) { totDirsString = String.format(Locale.getDefault(), "%d %s", totDirs, dirActivity.getString(R.string.dir_cartelle)); }
            if(totFiles == 1) { totFilesString = String.format(Locale.getDefault(), "%d %s", totFiles, dirActivity.getString(R.string.dir_file)); }
            if(totFiles > 1) { totFilesString = String.format(Locale.getDefault(), "%d %s", totFiles, dirActivity.getString(R.string.dir_files)); }
            // If both totals are zero while the list is not empty, the subtitle ends up as an
            // empty string.
            if(totDirs == 0) { dirActivity.getSupportActionBar().setSubtitle(totFilesString); }
            if(totFiles == 0) { dirActivity.getSupportActionBar().setSubtitle(totDirsString); }
            if(totDirs > 0 && totFiles > 0) { dirActivity.getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s - %s", totDirsString, totFilesString)); }
        }
        else
        {
            dirActivity.itemCount = 0;
        }

        // A new adapter is built over dirEntries on every scan, so folders and files appear in one
        // list.
        dirAdapter = new DirAdapter(dirActivity, dirActivity.dirEntries);
        dirActivity.listAdapter = dirAdapter;
        dirActivity.fileListView.setAdapter(dirAdapter);
        dirActivity.setupActionMode();
        if(dirActivity.progressShown) { dirActivity.progressDialog.dismiss(); dirActivity.progressShown = false; }
    }
}
