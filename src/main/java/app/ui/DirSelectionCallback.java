/*
 * Runs the contextual action bar over the directory list. It tracks which entries the user checks
 * and keeps each selection to either one folder or any number of files. It also updates the bar's
 * title, hint and visible items, and turns each menu item into an action. onCreateActionMode
 * resets the selection fields in AppState and stores the menu and title views on the DirActivity.
 * onItemCheckedStateChanged then keeps selectedEntries, selectedFileCount, cabState and
 * cabSelectionKind in step with the list checks, and onActionItemClicked reads them to launch
 * activities, share intents or confirmation dialogs. onDestroyActionMode clears that state unless
 * keepSelection is 1, and rescans when rescanPending is 1.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.NewDFActivity;
import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.VideoThumbActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Contextual action bar for the directory list. Shared state lives in AppState. cabState is the
 * phase: 1 means nothing is picked and 2 means a selection is in progress. cabSelectionKind is the
 * selection kind: 0 none, 1 one folder, 2 files. selectedFileCount counts selected files only, and
 * selectedEntries holds the selected entries.
 */
public final class DirSelectionCallback implements AbsListView.MultiChoiceModeListener {

    /**
     * The owning screen. The list, launchers and layout come from it, and this callback writes
     * cabMenu, titleView, hintView, selectionLabel, selectedSize, selectionActionMode and
     * scanTimer back onto it.
     */
    public final DirActivity activity;
    // skips the callback fired by our own setItemChecked(position, false)
    public boolean suppressCheck;

    /**
     * suppressCheck starts false, so the first check callback after construction is processed
     * normally.
     */
    public DirSelectionCallback(DirActivity activity) {
        this.activity = activity;
        this.suppressCheck = false;
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Every item looked up below by id must exist in menu_cab6, because each findItem result
        // is dereferenced at once with setVisible.
        mode.getMenuInflater().inflate(R.menu.menu_cab6, menu);

        // inizializzazione
        AppState.cabState = 1;
        // The selection fields are reset on every new mode, whatever an earlier mode left in them,
        // so the first check lands in phase 1 with an empty selectedEntries and selectedFileCount
        // 0.
        AppState.cabSelectionKind = 0;
        AppState.cabAction = 0;
        AppState.selectedEntries.clear();
        AppState.selectedFileCount = 0;

        // Rendi gli elementi del menu Cab visibili
        activity.cabMenu = menu;
        // All ten items start visible. onItemCheckedStateChanged narrows them once it knows
        // whether a folder, one file or several files are selected; cut, copy, cancel and delete
        // are never hidden there.
        activity.cabMenu.findItem(R.id.cab_copia).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_taglia).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_rename).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_cripto).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_decode).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_annulla6).setVisible(true);
        activity.cabMenu.findItem(R.id.cab_elimina).setVisible(true);

        // ActionBar Personalizzata
        View customView = activity.getLayoutInflater().inflate(R.layout.custom_text_cab, null);
        // The custom layout replaces the default title area of the mode, so the selection label
        // and hint are shown in its two text views.
        mode.setCustomView(customView);

        // Both views are looked up after setCustomView and stored on the activity.
        // onItemCheckedStateChanged writes into them on every callback, so they must be set before
        // the first item is checked.
        activity.titleView = activity.findViewById(R.id.id_custom_cab_title);
        activity.hintView = activity.findViewById(R.id.id_custom_cab_subtitle);

        // Returning true lets the framework start the action mode with the inflated menu.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed here. Visibility is instead
        // changed directly on activity.cabMenu from onItemCheckedStateChanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        {
            // selectionLabel holds whatever onItemCheckedStateChanged last built, so the log shows
            // the current count and size text.
            AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, selezionati n. " + activity.selectionLabel);
            // The active mode is kept on the activity so that code outside this callback can reach
            // the open bar.
            activity.selectionActionMode = mode;
            // Every case first sets cabState to 3 and a cabAction code. Most cases then call
            // mode.finish(), which runs onDestroyActionMode and so decides, through keepSelection
            // and rescanPending, whether the selection is cleared and the folder rescanned.
            switch (item.getItemId()) {
                case R.id.cab_taglia:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, TAGLIA");
                    AppState.cabState = 3;
                    // Cut and copy run the same steps and differ only in cabAction: 2 here, 1 for
                    // copy. The other actions also leave a distinct cabAction (rename 3, share 4,
                    // cancel/thumbnail/frames 5, delete 6, crypto 7, decode 8).
                    AppState.cabAction = 2;
                    // cabState ends at 0, which matches neither case 1 nor case 2 in
                    // onItemCheckedStateChanged. Any check callback from here on falls into the
                    // default branch and is only logged.
                    AppState.cabState = 0;
                    // keepSelection must be set to 1 before mode.finish(). finish() runs
                    // onDestroyActionMode, which clears selectedEntries only when keepSelection is 0, so
                    // the selection survives for the DirActivity launched next.
                    AppState.keepSelection = 1;
                    // pasteSource is reset to 0 only inside the keepSelection == 0 branch of
                    // onDestroyActionMode, so with keepSelection 1 it stays 1 after the bar
                    // closes.
                    AppState.pasteSource = 1;
                    mode.finish(); // Chiude il CAB
                    // DirActivity is launched after the bar is finished. The kept selectedEntries
                    // and cabAction are still in AppState when the new screen starts.
                    activity.launchDirActivity(AppState.mainFolderPath, 0);
                    return true;

                // Same steps as cut, with cabAction 1 as the only difference.
                case R.id.cab_copia:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, COPIA");
                    AppState.cabState = 3;
                    AppState.cabAction = 1;
                    AppState.cabState = 0;
                    AppState.keepSelection = 1;
                    AppState.pasteSource = 1;
                    mode.finish(); // Chiude il CAB
                    activity.launchDirActivity(AppState.mainFolderPath, 0);
                    return true;


                case R.id.cab_rename:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, RENAME");
                    AppState.cabState = 3;
                    AppState.cabAction = 3;

                    // Only a selection of exactly one entry opens the rename screen. Any other
                    // size is logged, and the bar is closed anyway below.
                    if (AppState.selectedEntries.size() == 1) {
                        File vecchiFile = AppState.selectedEntries.get(0).file;
                        // The intent carries the purpose string, the current directory, the old
                        // File as a serializable extra and 115 as an extra. The result comes back
                        // through activity.activityLauncher.
                        Intent intentDirRename = new Intent(activity, NewDFActivity.class);
                        intentDirRename.putExtra("SCOPO", "RENAME");
                        intentDirRename.putExtra("PATH", activity.dirPath);
                        intentDirRename.putExtra("OLD_FILE", vecchiFile);
                        intentDirRename.putExtra("REQUEST", 115);
                        activity.activityLauncher.launch(intentDirRename);
                    } else {
                        Log.e(activity.logTag, "onActionItemClicked, Rename, ERRORE: Elementi Selezionati > 1 ");
                        AppState.addLog(activity.logTag + " onActionItemClicked, Rename, ERRORE: Elementi Selezionati > 1 :" + AppState.selectedEntries.size());
                    }
                    // keepSelection is not set in this case, so whatever value it already holds
                    // decides whether onDestroyActionMode clears the selection.
                    mode.finish(); // Chiude il CAB
                    return true;


                case R.id.cab_condividi:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, CONDIVIDI");
                    AppState.cabState = 3;
                    AppState.cabAction = 4;

                    // **** Condivide più di un file ****
                    if (AppState.selectedEntries.size() != 1) {
                        AppState.addLog(activity.logTag + " condividiPiuFile");
                        ArrayList<Uri> uriList = new ArrayList<>(AppState.selectedEntries.size());
                        for (FileEntry fileToShare : AppState.selectedEntries) {
                            // FileProvider.getUriForFile maps each File to a content URI under the
                            // app's provider authority. It throws IllegalArgumentException for a
                            // file outside the provider's configured paths.
                            uriList.add(FileProvider.getUriForFile(activity.getApplicationContext(), "com.zenrotia.my_memo.fileprovider", fileToShare.file));
                        }
                        // SEND_MULTIPLE with a STREAM list of URIs lets the receiving app read
                        // every selected file through the provider.
                        Intent intentShare = new Intent("android.intent.action.SEND_MULTIPLE");
                        // The message/rfc822 type limits the candidate receivers to apps that
                        // declare that MIME type.
                        intentShare.setType("message/rfc822");
                        intentShare.putParcelableArrayListExtra("android.intent.extra.STREAM", uriList);
                        // resolveActivity returning null means no installed app accepts the
                        // intent. In that case callMessageActivity(80, 9) is called instead of
                        // starting the share launcher.
                        if (intentShare.resolveActivity(activity.getPackageManager()) == null) {
                            activity.callMessageActivity(80, 9);
                        } else {
                            activity.shareLauncher.launch(intentShare);
                        }

                    } else {
                        // **** Condivide un file ****
                        AppState.addLog(activity.logTag + " condividiUnFile");
                        // Exactly one entry uses a plain SEND with a single STREAM URI in place of
                        // a list.
                        File fileToShare = AppState.selectedEntries.get(0).file;
                        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.zenrotia.my_memo.fileprovider", fileToShare);
                        Intent intentShare = new Intent("android.intent.action.SEND");
                        intentShare.setType("message/rfc822");
                        intentShare.putExtra("android.intent.extra.STREAM", uri);
                        if (intentShare.resolveActivity(activity.getPackageManager()) == null) {
                            activity.callMessageActivity(80, 9);
                        } else {
                            activity.shareLauncher.launch(intentShare);
                        }

                    }
                    // The bar closes right after the share is started or refused. keepSelection is
                    // left as it was.
                    mode.finish(); // Chiude il CAB
                    return true;


                case R.id.cab_cripto:
                    AppState.addLog(activity.logTag + " GestioneMenuCab6, CRIPTO");
                    AppState.cabState = 3;
                    AppState.cabAction = 7;
                    // keepSelection 0 makes onDestroyActionMode clear the selection, and
                    // rescanPending 0 stops it from rescanning, unless later code sets either flag
                    // again.
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 0;
                    // A conflict stops the check at the first offending entry, so at most one
                    // snackbar is shown.
                    boolean conflict = false;
                    // Verifica file vuoti o file .cripto già esistenti
                    for (FileEntry sourceEntry : AppState.selectedEntries) {
                        // An empty file is rejected before its name is checked. The break leaves
                        // the outer loop at once.
                        if (sourceEntry.file.length() == 0) {
                            conflict = true;
                            AppState.addLog(activity.logTag + " fileCriptoEsistente, ERRORE file vuoto");
                            String messaggio = activity.getString(R.string.riga_file_vuoto);
                            Snackbar.make(activity.coordinatorLayout, messaggio, Snackbar.LENGTH_LONG).show();
                            break;
                        }

                        // The target name is the entry name plus ".cripto", compared
                        // case-insensitively with every name in the current listing. For example,
                        // selecting "a.txt" conflicts with an existing "A.TXT.cripto".
                        String criptoName = sourceEntry.name + ".cripto";
                        for (FileEntry nextFile : activity.dirEntries) {
                            if (criptoName.compareToIgnoreCase(nextFile.name) == 0) {
                                conflict = true;
                                AppState.addLog(activity.logTag + " fileCriptoEsistente, ERRORE file già esistente : " + nextFile.name);
                                String messaggio = activity.getString(R.string.cab_cripto_esiste_cripto) + " " + criptoName;
                                Snackbar.make(activity.coordinatorLayout, messaggio, Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // The inner break only leaves the directory loop, so this second break is
                        // needed to stop checking the remaining selected entries.
                        if (conflict) break;
                    }
                    // On any conflict the bar closes without a dialog, and with keepSelection 0
                    // the selection is cleared.
                    if (conflict) {
                        mode.finish();
                        return true;
                    }


                    // **************************** Cripto un file **********************************
                    if (AppState.selectedEntries.size() == 1) {
                        // With one file, the dialog title names that file and the message gives
                        // the time estimate.
                        AppState.addLog(activity.logTag + " alertCripto");

                        // Dati per Alert Dialog
                        String nomeFileOrigine = AppState.selectedEntries.get(0).name;
                        // File.length() is read live from disk, not from a cached size.
                        long lunghezza = AppState.selectedEntries.get(0).file.length();
                        // The time estimate is bytes divided by AppState.cryptoMeanSpeed, in whole seconds.
                        // For example, 5,000,000 bytes with cryptoMeanSpeed 1,000,000 gives 5. Any file
                        // smaller than cryptoMeanSpeed gives 0, which is raised to 1.
                        int stima = (int) (lunghezza / AppState.cryptoMeanSpeed);
                        if (stima == 0) stima = 1; // arrotondamento ad un secondo
                        // formatSeconds turns the whole-second estimate into the display text for
                        // the message.
                        String txtStima = AppState.formatSeconds(stima);
                        String testo = activity.getString(R.string.cab_criptografia) + "\n" + nomeFileOrigine;


                        // Pattern Istanza Alert Dialog
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                        dialogBuilder.setTitle(testo);
                        testo = activity.getString(R.string.cab_cripto_alert_stima) + " " + txtStima;
                        dialogBuilder.setMessage(testo);
                        dialogBuilder.setCancelable(false);

                        // Definizione Pulsanti di Comando Alert Dialog
                        dialogBuilder.setPositiveButton(R.string.mrf_si, new EncryptFileClickListener(activity, nomeFileOrigine, stima));
                        dialogBuilder.setNegativeButton(R.string.cab_annulla, new CancelEncryptFileListener(activity, mode));
                        // Apertura Alert Dialog
                        dialogBuilder.show();
                    }

                    // ******************************** Cripto multiplo ****************************************
                    if (AppState.selectedEntries.size() > 1) {
                        // With more than one file, the estimate uses the total size of the whole
                        // selection.
                        AppState.addLog(activity.logTag + " alertCriptoMultiplo");

                        // Cerco la lunghezza TOTALE di tutti i file selezionati
                        long lunghezza = 0;
                        // For example, two files of 4,000,000 and 1,000,000 bytes with
                        // cryptoMeanSpeed 1,000,000 give a total of 5,000,000 and an estimate of 5
                        // seconds.
                        for (FileEntry nextFile : AppState.selectedEntries)
                            lunghezza += nextFile.file.length();

                        // Dialog Gestione Multipli, Dati per Alert Dialog
                        int stima = (int) (lunghezza / AppState.cryptoMeanSpeed);
                        if (stima == 0) stima = 1; // arrotondamento ad un secondo
                        String txtStima = AppState.formatSeconds(stima);

                        // Pattern Istanza Alert Dialog
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                        // The title shows the count instead of a name, for example the
                        // cab_criptografia text followed by "3 Files".
                        String testo = activity.getString(R.string.cab_criptografia) + " " + AppState.selectedEntries.size() + " Files";
                        dialogBuilder.setTitle(testo);
                        testo = activity.getString(R.string.cab_cripto_alert_stima) + " " + txtStima;
                        dialogBuilder.setMessage(testo);
                        dialogBuilder.setCancelable(false);

                        // Definizione Pulsanti di Comando Alert Dialog
                        dialogBuilder.setPositiveButton(R.string.mrf_si, new EncryptFilesClickListener(activity, stima));
                        dialogBuilder.setNegativeButton(R.string.cab_cripto_alert_annulla, new CancelEncryptFilesListener(activity, mode));
                        // Apertura Alert Dialog
                        dialogBuilder.show();
                    }
                    // The bar is left open here. With an empty selection neither dialog is built
                    // and nothing else happens.
                    return true;


                case R.id.cab_decode:
                    AppState.addLog(activity.logTag + " GestioneMenuCab6, DECODE");
                    AppState.cabState = 3;
                    AppState.cabAction = 8;
                    // As for encryption, the selection is cleared and no rescan is requested when
                    // the bar later closes.
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 0;
                    boolean decodeConflict = false;
                    // ********************************** Verifica esistenza file decode ******
                    for (FileEntry decodeEntry : AppState.selectedEntries) {
                        // String.replace removes every case-sensitive occurrence of ".cripto" from
                        // the name. For example, "doc.pdf.cripto" becomes "doc.pdf", which is then
                        // compared case-insensitively with each listed name.
                        String decodeName = decodeEntry.name.replace(".cripto", "");
                        for (FileEntry dirEntry : activity.dirEntries) {
                            if (decodeName.compareToIgnoreCase(dirEntry.name) == 0) {
                                decodeConflict = true;
                                AppState.addLog(activity.logTag + " fileDecodeEsistente, ERRORE file già esistente : " + dirEntry.name);
                                String messaggio = activity.getString(R.string.cab_cripto_esiste_decode) + " " + decodeName;
                                Snackbar.make(activity.coordinatorLayout, messaggio, Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // Leaves the outer loop once the inner loop has found a clash.
                        if (decodeConflict) break;
                    }
                    if (decodeConflict) {
                        mode.finish();
                        return true;
                    }

                    // ********************************************************************************************* Un file
                    if (AppState.selectedEntries.size() == 1) {
                        // Only an entry of kind 'X' may be decoded. Any other kind shows the
                        // cancelled message and closes the bar.
                        AppState.addLog(activity.logTag + " alertDecode");
                        // Controllo prerequisiti
                        File fileCriptato = AppState.selectedEntries.get(0).file;
                        if (AppState.selectedEntries.get(0).kind != 'X') {
                            String messaggio = activity.getString(R.string.cab_azione_annullata);
                            Snackbar.make(activity.coordinatorLayout, messaggio, Snackbar.LENGTH_LONG).show();
                            mode.finish();
                            return true;
                        }
                        // For example, a 3,500,000-byte file with decodeMeanSpeed 1,000,000 gives
                        // 3 seconds, because the integer division drops the fraction.
                        long lunghezza = fileCriptato.length();
                        // The decode estimate uses AppState.decodeMeanSpeed as the divisor. For example,
                        // 3,000,000 bytes with decodeMeanSpeed 1,000,000 gives 3 seconds, and anything
                        // under decodeMeanSpeed rounds up to 1.
                        int stima = (int) (lunghezza / AppState.decodeMeanSpeed);
                        if (stima == 0) stima = 1; // arrotondamento ad un secondo
                        String txtStima = AppState.formatSeconds(stima);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                        String testo = activity.getString(R.string.cab_decodifica) + " " + fileCriptato.getName();
                        dialogBuilder.setTitle(testo);
                        testo = activity.getString(R.string.cab_cripto_alert_stima) + " " + txtStima;
                        dialogBuilder.setMessage(testo);
                        dialogBuilder.setCancelable(false);

                        // ********************************************************* Bottoni di scelta *******
                        dialogBuilder.setPositiveButton(R.string.mrf_si, new DecodeFileClickListener(activity, fileCriptato, stima));
                        dialogBuilder.setNegativeButton(R.string.cab_cripto_alert_annulla, new CancelDecodeFileListener(activity, mode));
                        // Apertura Alert Dialog
                        dialogBuilder.show();
                    }

                    // ***************************************** Decode multiplo
                    if (AppState.selectedEntries.size() > 1) {
                        AppState.addLog(activity.logTag + " alertDecodeMultiplo");
                        // Controllo prerequisiti
                        if (AppState.selectedEntries.get(0).kind != 'X') {
                            String messaggio = activity.getString(R.string.cab_azione_annullata);
                            Snackbar.make(activity.coordinatorLayout, messaggio, Snackbar.LENGTH_LONG).show();
                            mode.finish();
                            return true;
                        }
                        long lunghezza = 0;
                        // The lengths are summed over all selected entries, as for multi-file
                        // encryption.
                        for (FileEntry nextFile : AppState.selectedEntries)
                            lunghezza += nextFile.file.length();
                        int stima = (int) (lunghezza / AppState.decodeMeanSpeed);
                        if (stima == 0) stima = 1; // arrotondamento ad un secondo
                        String txtStima = AppState.formatSeconds(stima);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                        String testo = activity.getString(R.string.cab_decodifica) + " " + AppState.selectedEntries.size() + " Files";
                        dialogBuilder.setTitle(testo);
                        testo = activity.getString(R.string.cab_cripto_alert_stima) + " " + txtStima;
                        dialogBuilder.setMessage(testo);
                        dialogBuilder.setCancelable(false);

                        // Definizione Pulsanti di Comando Alert Dialog
                        dialogBuilder.setPositiveButton(R.string.mrf_si, new DecodeFilesClickListener(activity, stima));
                        dialogBuilder.setNegativeButton(R.string.cab_annulla, new CancelDecodeFilesListener(activity, mode));
                        // Apertura Alert Dialog
                        dialogBuilder.show();
                    }
                    // As with encryption, the bar stays open while a dialog is shown, and nothing
                    // happens for an empty selection.
                    return true;

                case R.id.cab_annulla6:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, ANNULLA");
                    AppState.cabState = 3;
                    // Cancel only records cabAction 5 and closes the bar. keepSelection and
                    // rescanPending keep their current values.
                    AppState.cabAction = 5;
                    mode.finish(); // Chiude il CAB
                    return true;


                case R.id.cab_cambia_miniatura:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, CAMBIA MINIATURA");
                    AppState.cabState = 3;
                    AppState.cabAction = 5;
                    // The selection is cleared and no rescan is requested when the bar closes
                    // after the launch.
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 0;

                    if (AppState.selectedEntries.size() == 1) {
                        File videoFile = AppState.selectedEntries.get(0).file;
                        // call VideoThumbActivity
                        Intent intentVideo = new Intent(activity, VideoThumbActivity.class);
                        // Function code 311 with request 129 separates this launch from frame
                        // extraction, which sends 312 and 130. VideoThumbActivity gets the
                        // directory path and the bare file name rather than the File.
                        intentVideo.putExtra("FUNZIONE", 311);
                        intentVideo.putExtra("NOME_DIR", activity.dirPath);
                        intentVideo.putExtra("NOME_VIDEO", videoFile.getName());
                        intentVideo.putExtra("REQUEST", 129);
                        activity.activityLauncher.launch(intentVideo);
                    } else {
                        Log.e(activity.logTag, "onActionItemClicked, Cambia Miniatura, ERRORE: Elementi Selezionati > 1 ");
                        AppState.addLog(activity.logTag + " onActionItemClicked, Cambia Miniatura, ERRORE: Elementi Selezionati > 1 :" + AppState.selectedEntries.size());
                    }
                    // The bar closes whether or not the activity was launched.
                    mode.finish(); // Chiude il CAB
                    return true;


                case R.id.cab_estrazione_fotogrammi:

                    AppState.addLog(activity.logTag + " GestioneMenuCab6, Estrazione Fotogrammi");
                    AppState.cabState = 3;
                    AppState.cabAction = 5;
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 0;

                    // Same single-entry rule as the thumbnail case, with its own function and
                    // request codes.
                    if (AppState.selectedEntries.size() == 1) {
                        File videoFile = AppState.selectedEntries.get(0).file;
                        // call VideoThumbActivity
                        Intent intentVideo = new Intent(activity, VideoThumbActivity.class);
                        intentVideo.putExtra("FUNZIONE", 312);
                        intentVideo.putExtra("NOME_DIR", activity.dirPath);
                        intentVideo.putExtra("NOME_VIDEO", videoFile.getName());
                        intentVideo.putExtra("REQUEST", 130);
                        activity.activityLauncher.launch(intentVideo);
                    } else {
                        Log.e(activity.logTag, "onActionItemClicked, Estrazione Fotogrammi, ERRORE: Elementi Selezionati > 1 ");
                        AppState.addLog(activity.logTag + " onActionItemClicked, Estrazione Fotogrammi, ERRORE: Elementi Selezionati > 1 :" + AppState.selectedEntries.size());
                    }
                    mode.finish(); // Chiude il CAB
                    return true;


                case R.id.cab_elimina:

                    // ELIMINA ********************************************************
                    AppState.cabState = 3;
                    // The branch is chosen by cabSelectionKind, which onItemCheckedStateChanged
                    // set from the first checked entry: 1 for a folder and 2 for files.
                    AppState.cabAction = 6;

                    switch (AppState.cabSelectionKind) {

                        // ********************************************************************* Elimina cartella *****
                        case 1:
                            AppState.addLog(activity.logTag + " GestioneMenuCab6, ELIMINA cartella");
                            AppState.addLog(activity.logTag + " deleteCartellaDirFF");
                            AppState.rescanPending = 0;

                            // A folder selection holds exactly one entry, so the first element is
                            // that folder.
                            FileEntry cartella = AppState.selectedEntries.get(0);
                            int contenuti = cartella.childCount;
                            char tipoCartella = cartella.kind;
                            String nomeCartella = cartella.name;
                            File dirFile = cartella.file;

                            // Only kind 'A' passes. A folder is then offered for deletion only
                            // when its stored childCount is at most 0 and File.list() on disk
                            // returns an empty array, so a stale childCount of 0 does not allow
                            // deleting a folder that now has files.
                            if (tipoCartella != 'A') {
                                Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_errore_cancella), Snackbar.LENGTH_LONG).show();
                                AppState.addLog(activity.logTag + " deleteCartellaDirFF, ERRORE non è una cartella");
                            } else {
                                // Si cancellano solo cartelle vuote
                                if (contenuti <= 0 && dirFile.list().length <= 0) {
                                    // Pattern Istanza Alert Dialog chiedi conferma cancellazione
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                    dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                                    String titolo = activity.getString(R.string.cab_conferma_cancella_dir);
                                    dialogBuilder.setTitle(titolo);
                                    dialogBuilder.setMessage(nomeCartella);
                                    dialogBuilder.setCancelable(false);

                                    // Bottoni Alert Dialog chiedi conferma cancellazione
                                    dialogBuilder.setPositiveButton(activity.getString(R.string.mrf_si), new DeleteDirClickListener(activity, dirFile, mode));
                                    dialogBuilder.setNegativeButton(activity.getString(R.string.mrf_no), new CancelDeleteDirListener(activity, mode));
                                    dialogBuilder.show();
                                    return true;
                                }
                                // A folder with contents only gets a snackbar and then falls
                                // through to close the bar.
                                Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_cartella_piena), Snackbar.LENGTH_LONG).show();
                            }
                            mode.finish();
                            return true;

                        // ********************************************************************* Elimina files *****
                        case 2:

                            AppState.addLog(activity.logTag + " GestioneMenuCab6, ELIMINA file");
                            AppState.addLog(activity.logTag + " deleteFilesDirFF");
                            AppState.rescanPending = 0;
                            // The number of selected entries picks the single-file or multi-file
                            // dialog.
                            int selezionati = AppState.selectedEntries.size();

                            // Verifico se sono stati selezionati files criptati
                            boolean fileCriptati = false;
                            // If any selected entry has kind 'X', both dialogs add the
                            // dir_cripto_delete warning to their message.
                            for (FileEntry selectedEntry : AppState.selectedEntries) {
                                if (selectedEntry.kind == 'X') {
                                    fileCriptati = true;
                                    break;
                                }
                            }

                            // Array Files a selezione singola
                            if (selezionati == 1) {
                                FileEntry fileEntrySingolo = AppState.selectedEntries.get(0);
                                String nomeFileSingolo = fileEntrySingolo.name;
                                // For example, a file named "note.txt" gives the message "note.txt
                                // ?", or "note.txt ? " followed by the warning when it has kind
                                // 'X'.
                                String messaggio = nomeFileSingolo + " ?";
                                if (fileCriptati) {
                                    messaggio = nomeFileSingolo + " ? " + activity.getString(R.string.dir_cripto_delete);
                                }
                                File fileDaDeletare = fileEntrySingolo.file;
                                // Pattern Istanza Alert Dialog chiedi conferma cancellazione
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                                String titolo = activity.getString(R.string.cab_conferma_cancella_file);
                                dialogBuilder.setTitle(titolo);
                                dialogBuilder.setMessage(messaggio);
                                dialogBuilder.setCancelable(false);

                                // Bottoni Alert Dialog chiedi conferma cancellazione
                                dialogBuilder.setPositiveButton(activity.getString(R.string.mrf_si), new DeleteFileClickListener(activity, fileDaDeletare, fileCriptati, nomeFileSingolo, mode));
                                dialogBuilder.setNegativeButton(activity.getString(R.string.mrf_no), new CancelDeleteFileListener(activity, mode));
                                dialogBuilder.show();
                                return true;

                            } else {
                                // Alert Dialog cancellazione Files multipli
                                // Prepara il messaggio con il numero di files selezionati
                                String messaggioFiles = String.format(Locale.getDefault(), "%d %s", selezionati, activity.getString(R.string.cab_conferma_n_files));
                                if (fileCriptati) {
                                    messaggioFiles = messaggioFiles + "  " + activity.getString(R.string.dir_cripto_delete);
                                }
                                // Costruzione Alert Dialog msg Files
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setIcon(R.drawable.ic_svg_dialog_alert);
                                String titolo = activity.getString(R.string.cab_conferma_cancella_files);
                                dialogBuilder.setTitle(titolo);
                                dialogBuilder.setMessage(messaggioFiles);
                                dialogBuilder.setCancelable(false);

                                // Definizione Pulsanti di Comando Alert Dialog
                                dialogBuilder.setPositiveButton(activity.getString(R.string.mrf_si), new DeleteFilesClickListener(activity, fileCriptati));
                                dialogBuilder.setNegativeButton(activity.getString(R.string.mrf_no), new CancelDeleteFilesListener(activity, mode));
                                // Apertura Alert Dialog
                                dialogBuilder.show();

                                return true;
                            }

                    }
                    // **************************************************************************************** ERRORE in Cancellazione ************
                    Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_errore_cancella), Snackbar.LENGTH_LONG).show();
                    // This is reached only when cabSelectionKind is neither 1 nor 2. The error is
                    // reported, and the bar is left open.
                    Log.e(activity.logTag, "onActionItemClicked, ERRORE menuCab6Selezione = " + AppState.cabSelectionKind);
                    // The same message is sent both to the system log and to the app log.
                    AppState.addLog(activity.logTag + " onActionItemClicked, ERRORE menuCab6Selezione = " + AppState.cabSelectionKind);
                    return true;

                // Unknown item ids return false, so the framework is told the click was not
                // handled here.
                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs after every mode.finish() in onActionItemClicked and whenever the user closes the
        // bar.
        AppState.addLog(activity.logTag + " GestioneMenuCab6, onDestroyActionMode");
        // Clears the selection state unless cut or copy set keepSelection to 1, so those two actions
        // keep selectedEntries after the bar closes.
        if (AppState.keepSelection == 0) {
            AppState.selectedFileCount = 0;
            AppState.selectedEntries.clear();
            // Phase 1 with kind 0 is the state that makes the next checked item start a new
            // selection.
            AppState.cabState = 1;
            AppState.cabAction = 0;
            AppState.cabSelectionKind = 0;
            // pasteSource goes back to 0 only together with the rest, so cut and copy keep it at
            // 1.
            AppState.pasteSource = 0;
        }
        // A rescan happens only when rescanPending is 1. It is cleared before startScan() so that the
        // next destroy of the mode does not scan again.
        if (AppState.rescanPending == 1) {
            AppState.rescanPending = 0;
            // The flag is cleared before startScan(), so a rescan triggered from startScan cannot
            // cause a second scan from here.
            activity.startScan();
        }
    }

    // onItemCheckedStateChanged vale per la selezione multipla
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // While activity.selecting is true every callback is ignored, so checks made during that
        // time leave AppState and the bar unchanged.
        if (activity.selecting) {
            return;
        }
        // A one-shot skip: it swallows the single callback produced by the rejecting
        // setItemChecked below, then rearms itself.
        if (suppressCheck) {
            suppressCheck = false;
            return;
        }
        // The list adapter must hold FileEntry objects, since the item at the checked position is
        // cast directly.
        FileEntry fileSelezionato = ((FileEntry) activity.fileListView.getItemAtPosition(position));

        // Decisore stato del processo di selezione Files/Dir
        switch (AppState.cabState) {
            case 1:

                // The first checked entry decides the selection kind for the rest of the phase.
                if (checked) {
                    // primo elemento selezionato
                    AppState.selectedEntries.add(fileSelezionato);
                    AppState.cabState = 2;
                    char selezioneTipo = fileSelezionato.kind;
                    // A folder sets cabSelectionKind to 1 and is not counted in selectedFileCount, so selectedFileCount
                    // stays 0 for a folder selection.
                    if (selezioneTipo == 'A') {
                        AppState.cabSelectionKind = 1;
                    } else {
                        AppState.cabSelectionKind = 2;
                        AppState.selectedFileCount++;
                    }
                } else {
                    // An uncheck in phase 1 has no matching entry, so it is only logged and the
                    // state stays unchanged.
                    Log.e(activity.logTag, "onItemCheckedStateChanged, ERRORE elemento deselezionato in STATO 0");
                    AppState.addLog(activity.logTag + " onItemCheckedStateChanged, ERRORE elemento deselezionato in STATO 0");
                }
                break;

            // state cartelle e file selezionati
            case 2:
                // In phase 2 a second folder, or a mix of folder and files, is refused by
                // unchecking the item again. Only another file joining a file selection is added.
                if (checked) {
                    char selezioneTipo = fileSelezionato.kind;
                    if (selezioneTipo == 'A') {
                        if (AppState.cabSelectionKind == 1) {
                            // errore: si può selezionare una sola cartella
                            Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_solo_una_dir), Snackbar.LENGTH_LONG).show();
                            // Deseleziona l'elemento appena selezionato
                            suppressCheck = true;
                            // setItemChecked calls back into onItemCheckedStateChanged with
                            // checked false before it returns. The suppressCheck flag set just
                            // above makes that nested call return at once, so a rejected item is
                            // never removed from selectedEntries and selectedFileCount is not decremented.
                            activity.fileListView.setItemChecked(position, false);
                        }
                        if (AppState.cabSelectionKind == 2) {
                            // errore: cartella selezionata mentre sono selezionati dei file
                            Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_separa_df), Snackbar.LENGTH_LONG).show();
                            suppressCheck = true;
                            activity.fileListView.setItemChecked(position, false);
                        }
                    } else {
                        // A file checked while a folder is selected is unchecked again and never
                        // added.
                        if (AppState.cabSelectionKind == 1) {
                            // errore: file selezionato mentre è selezionata una cartella
                            Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.cab_separa_df), Snackbar.LENGTH_LONG).show();
                            suppressCheck = true;
                            activity.fileListView.setItemChecked(position, false);
                        }
                        if (AppState.cabSelectionKind == 2) {
                            // ok sono sui files
                            AppState.selectedEntries.add(fileSelezionato);
                            AppState.selectedFileCount++;
                        }
                    }
                } else {
                    // il file è deselezionato
                    AppState.selectedEntries.remove(fileSelezionato);
                    char selezioneTipo = fileSelezionato.kind;
                    // Removing a file returns to phase 1 only when selectedFileCount reaches 0. Removing
                    // the folder returns there at once, since at most one folder is ever selected.
                    if (selezioneTipo != 'A') {
                        // non è una cartella
                        AppState.selectedFileCount--;
                        // se la selezione è vuota si torna allo stato iniziale
                        if (AppState.selectedFileCount == 0) {
                            AppState.cabState = 1;
                            AppState.cabSelectionKind = 0;
                        }
                    } else {
                        // è una cartella
                        AppState.cabState = 1;
                        AppState.cabSelectionKind = 0;
                    }
                }
                break;
            // Phases 0 and 3, which the menu actions set, land here, so checks after an action are
            // only logged and the label code below still runs.
            default:
                Log.e(activity.logTag, "onItemCheckedStateChanged, ERRORE menuCab6Stato = " + AppState.cabState);
                AppState.addLog(activity.logTag + " onItemCheckedStateChanged, ERRORE menuCab6Stato = " + AppState.cabState);
                break;
        }


        // Azzera l'etichetta e la dimensione della selezione
        activity.selectionLabel = "";
        activity.selectedSize = 0;

        // etichetta per il file singolo
        if (AppState.selectedFileCount == 1) {
            // With exactly one file, the first entry is that file, because a file selection never
            // holds a folder.
            FileEntry fileSel = AppState.selectedEntries.get(0);
            // The file size is read and shown only when AppState.showFileSizes is 1. Otherwise the
            // label carries the count alone.
            if (AppState.showFileSizes == 1) {
                activity.selectedSize = fileSel.file.length();
                // Example: a single file gives "1 " plus the dir_file text plus the size text from
                // formatFileSize with 2 as its first argument.
                activity.selectionLabel = String.format(Locale.getDefault(), "1 %s %s", activity.getString(R.string.dir_file), AppState.formatFileSize(2, activity.selectedSize));
            } else {
                activity.selectionLabel = String.format(Locale.getDefault(), "1 %s", activity.getString(R.string.dir_file));
            }
            activity.titleView.setText(activity.selectionLabel);

            // The kind of the single file picks the hint and items. 'X' allows share and decode
            // only; 'L' allows rename, share, crypto, thumbnail and frame extraction; any other
            // kind allows rename, share and crypto.
            char selezioneTipo = fileSel.kind;
            switch (selezioneTipo) {
                case 'X':
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 62));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);
                    break;
                case 'L':
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 9));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(true);
                    break;
                default:
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 7));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);
                    break;
            }
        }

        // verifica multipli files
        if (AppState.selectedFileCount > 1) {
            // With several files, the size is summed over all of selectedEntries. For example, 3 files
            // of 1,000, 2,000 and 500 bytes give selectedSize 3,500.
            if (AppState.showFileSizes == 1) {
                for (FileEntry selectedEntry : AppState.selectedEntries) {
                    // somma la lunghezza dei files nelle label del CAB
                    activity.selectedSize += selectedEntry.file.length();
                }

                // Example: 3 files totalling 3,500 bytes give "3 " plus the dir_files text plus
                // the formatted size of 3,500.
                activity.selectionLabel = String.format(Locale.getDefault(), "%d %s %s", AppState.selectedFileCount, activity.getString(R.string.dir_files), AppState.formatFileSize(2, activity.selectedSize));
            } else {
                activity.selectionLabel = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, activity.getString(R.string.dir_files));
            }

            activity.titleView.setText(activity.selectionLabel);

            // These two flags record whether the selection holds any entry that is not 'X' and any
            // entry that is 'X'.
            boolean decodeAllowed = false;
            boolean cryptAllowed = false;

            for (FileEntry dirEntry : AppState.selectedEntries) {
                if (dirEntry.kind != 'X') cryptAllowed = true;
                else decodeAllowed = true;
            }

            // A mixed selection gives 1: both flags are set, so the code overwrites 2 with 3 and
            // then with 1. For example, two 'X' files plus one other file hide crypto and decode
            // together.
            int azioniAmmesse = 0;
            if (cryptAllowed) azioniAmmesse = 2; // Cripto Enabled
            if (decodeAllowed) azioniAmmesse = 3; // Decode Enabled
            if (cryptAllowed && decodeAllowed) azioniAmmesse = 1;
            // Each case sets the hint and the rename, share, crypto and decode items; rename is
            // hidden in all three.
            switch (azioniAmmesse) {
                case 1:
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 52));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(false);
                    break;

                case 2:
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 61));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(true);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(false);
                    break;

                case 3:
                    activity.hintView.setText(AppState.buildCabMenuLabel(activity, 62));
                    activity.cabMenu.findItem(R.id.cab_rename).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_condividi).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_cripto).setVisible(false);
                    activity.cabMenu.findItem(R.id.cab_decode).setVisible(true);
                    break;
            }
            // Thumbnail and frame extraction need exactly one file, so any multi-file selection
            // hides them.
            activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(false);
            activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);

        }

        // verifica se ho selezionato una cartella
        if (AppState.cabState == 2 && AppState.cabSelectionKind == 1) {
            // For a folder with itemCount 1, the folder is handed to AppState.measuredFolder and a
            // DirSelectionSizeTimer bound to this screen is started. Otherwise the title just reads as
            // a folder.
            if (AppState.showFileSizes == 1) {
                // When sizes are shown, the folder is handed over through AppState.measuredFolder
                // with measuredSizeReady false, FileTypes.initThread(323) is called, and a new
                // DirSelectionSizeTimer built with this callback is started. This block runs on
                // every callback while a folder is selected, including a refused extra check, and
                // each run starts another timer.
                File textFile = AppState.selectedEntries.get(0).file;
                AppState.measuredSizeReady = false;
                AppState.measuredFolder = textFile;
                FileTypes.initThread(323);
                activity.scanTimer = new DirSelectionSizeTimer(this);
                activity.scanTimer.start();
            } else {
                activity.selectionLabel = String.format(Locale.getDefault(), "%s", activity.getString(R.string.dir_cartella));
            }
            // In the size branch, selectionLabel is still the string reset above when it is
            // written to the title here.
            activity.titleView.setText(activity.selectionLabel);
            activity.hintView.setText(AppState.buildCabMenuLabel(activity, 51));
            // A folder selection shows rename and hides share, crypto, decode, thumbnail and frame
            // extraction. Cut, copy, cancel and delete stay visible from onCreateActionMode.
            activity.cabMenu.findItem(R.id.cab_rename).setVisible(true);
            activity.cabMenu.findItem(R.id.cab_condividi).setVisible(false);
            activity.cabMenu.findItem(R.id.cab_cripto).setVisible(false);
            activity.cabMenu.findItem(R.id.cab_decode).setVisible(false);
            activity.cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(false);
            activity.cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);
        }
    }

}
