package app.ui;

import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.documentfile.provider.DocumentFile;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * Multi-choice action-mode callback for the import list.
 */
public final class ImportSelectionCallback implements AbsListView.MultiChoiceModeListener {

    public final ImportActivity activity;

    /** flag to prevent recursive callback during illegal state revert */
    public boolean suppressCheck;

    /**
     * Constructs this callback for the given activity.
     *
     * @param activity the owning ImportActivity
     */
    public ImportSelectionCallback(ImportActivity activity) {
        this.activity = activity;
        suppressCheck = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, boolean checked) {
        // While activity.selecting is true, check changes are ignored completely: no list, state
        // or count update.
        if (activity.selecting)           { return; }
        // This swallows exactly one callback: the one caused by setItemChecked(position, false)
        // below, which re-enters this method. The flag must be set before that call, or the revert
        // would be handled as a real deselection.
        if (suppressCheck) {
            suppressCheck = false;
            return;
        }

        AbsListView listView = activity.fileListView;
        FileItem item = (FileItem) (listView.getItemAtPosition(position));

        // cabState 1 means nothing is selected, 2 means at least one item is selected, and 3 or 0
        // is set by an action; other values are only logged. cabSelectionKind is 0 for none, 1 for a
        // folder and 2 for files. selectedFileCount counts files only.
        switch (AppState.cabState) {

            // stato 1, nessun elemento ancora selezionato
            case 1:
                if (checked) {
                    AppState.selectedImportItems.add(item);  // salva l'elemento selezionato
                    AppState.cabState = 2;

                    if (item.kind == 'A') {
                        AppState.cabSelectionKind = 1;   // scelta di una cartella
                    } else {
                        AppState.cabSelectionKind = 2;   // scelta di un file
                        AppState.selectedFileCount++;
                    }

                } else {
                    // Unchecking in state 1 is only logged; no state changes.
                    Log.e(activity.logTag, "onItemCheckedStateChanged, ERRORE elemento deselezionato in STATO 0");
                    AppState.addLog(activity.logTag + " GestioneMenuCab6 onItemCheckedStateChanged, ERRORE elemento deselezionato in STATO 0");
                }
                break;

            // stato 2, già selezionato almeno un elemento. Può essere una cartella o un file
            case 2:
                if (!checked) {
                    AppState.selectedImportItems.remove(item);
                    // Deselecting a folder resets at once and leaves selectedFileCount alone. Deselecting
                    // a file decrements selectedFileCount and resets only when it reaches 0. For example,
                    // two files give selectedFileCount 2; unchecking one leaves 1 and state 2.
                    if ((item.kind == 'A') || (--AppState.selectedFileCount == 0)) {
                        AppState.cabState = 1;   // reset stato
                        AppState.cabSelectionKind = 0;
                    }
                    break;
                }

                // In state 2, only more files after files are accepted. A second folder, or a mix
                // of folder and files, gets a toast and a reverted check, and nothing is added to
                // selectedImportItems.
                if (item.kind == 'A') {
                    if (AppState.cabSelectionKind == 1) {
                        Toast.makeText(activity, activity.getString(R.string.cab_solo_una_dir), Toast.LENGTH_LONG).show();
                        suppressCheck = true;
                        listView.setItemChecked(position, false);
                    }
                    if (AppState.cabSelectionKind == 2) {
                        Toast.makeText(activity, activity.getString(R.string.cab_separa_df), Toast.LENGTH_LONG).show();
                        suppressCheck = true;
                        listView.setItemChecked(position, false);
                    }
                } else {
                    if (AppState.cabSelectionKind == 1) {
                        Toast.makeText(activity, activity.getString(R.string.cab_separa_df), Toast.LENGTH_LONG).show();
                        suppressCheck = true;
                        listView.setItemChecked(position, false);
                    }
                    if (AppState.cabSelectionKind == 2) {
                        AppState.selectedImportItems.add(item);
                        AppState.selectedFileCount++;
                    }
                }
                break;

            default:
                Log.e(activity.logTag, "GestioneMenuCab6 onItemCheckedStateChanged, ERRORE menuCab6Stato = " + AppState.cabState);
                AppState.addLog(activity.logTag + " GestioneMenuCab6 onItemCheckedStateChanged, ERRORE menuCab6Stato = " + AppState.cabState);
                break;
        }

        // The title text is rebuilt from scratch on every change.
        activity.selectionText = "";

        long totalSize;
        // A file size is queried only when showFileSizes is 1. A missing "_size" counts as 0.
        if (AppState.selectedFileCount == 1) {
            if (AppState.showFileSizes == 1) {
                DocumentFile entry = AppState.selectedImportItems.get(0).source;
                totalSize = entry.length();
                activity.selectionText = String.format(java.util.Locale.getDefault(), "%d %s %s",
                        AppState.selectedFileCount, activity.getString(R.string.dir_file), AppState.formatFileSize(2, totalSize));
            } else {
                activity.selectionText = String.format(java.util.Locale.getDefault(), "%d %s",
                        AppState.selectedFileCount, activity.getString(R.string.dir_file));
                totalSize = 0L;
            }
            activity.titleView.setText(activity.selectionText);
        } else {
            // totalSize starts at 0 for the multi-file sum below.
            totalSize = 0L;
        }

        // Sizes of all selected entries are summed. For example, files of 1000, 2000 and a missing
        // size give 3000, which is passed to formatFileSize(2, 3000).
        if (AppState.selectedFileCount > 1) {
            if (AppState.showFileSizes == 1) {
                for (FileItem selected : AppState.selectedImportItems) {
                    totalSize += selected.source.length();
                }
                activity.selectionText = String.format(java.util.Locale.getDefault(), "%d %s %s",
                        AppState.selectedFileCount, activity.getString(R.string.dir_files),
                        AppState.formatFileSize(2, totalSize));
            } else {
                activity.selectionText = String.format(java.util.Locale.getDefault(), "%d %s",
                        AppState.selectedFileCount, activity.getString(R.string.dir_files));
            }
            activity.titleView.setText(activity.selectionText);
        }

        // For a folder, the size is not queried here. measuredSizeReady is cleared before the timer starts,
        // so a stale true from an earlier selection is not shown. ImportSelectionSizeTimer then polls
        // every 50 ms and writes the title when measuredSizeReady becomes true.
        if ((AppState.cabState == 2) && (AppState.cabSelectionKind == 1)) {
            if (AppState.showFileSizes == 1) {
                DocumentFile fileSelected = AppState.selectedImportItems.get(0).source;
                AppState.measuredSizeReady = false;
                AppState.measuredFolderDoc = fileSelected;

                FileTypes.initThread(325);
                activity.pollTimer = new ImportSelectionSizeTimer(this);
                activity.pollTimer.start();             // controlla ogni 50 msec
            } else {
                activity.selectionText = String.format(java.util.Locale.getDefault(), "%s", activity.getString(R.string.dir_cartella));
            }
            // In the showFileSizes 1 branch selectionText is still empty, so the title stays blank
            // until the timer writes it.
            activity.titleView.setText(activity.selectionText);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, selezionati n. " + activity.selectionText);
        activity.selectionActionMode = mode;

        switch (item.getItemId()) {
            case R.id.cab_annulla6:
                AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, case R_id_cab_annulla6");

                // Cancel leaves keepSelection as it is. When it is 0, onDestroyActionMode clears the
                // selection.
                AppState.cabState = 3;
                AppState.cabAction = 5;
                mode.finish();
                return true;
            case R.id.cab_copia:
                AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, case R_id_cab_copia");

                // cabState ends at 0, not 3. Copy and cut differ only in cabAction, 1 or 2.
                // keepSelection must be 1 before mode.finish(), or onDestroyActionMode clears
                // selectedImportItems before DirActivity can use it.
                AppState.cabState = 3;
                AppState.cabAction = 1;                 // azione = 1
                AppState.cabState = 0;
                AppState.keepSelection = 1;               // conserva la selezione in onDestroyActionMode
                AppState.pasteSource = 3;
                mode.finish();
                ImportActivity.startDirActivity(activity, AppState.mainFolderPath);
                activity.finish();
                return true;
            case R.id.cab_taglia:
                AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, case R_id_cab_taglia");

                AppState.cabState = 3;
                AppState.cabAction = 2;                 // azione = 2
                AppState.cabState = 0;
                AppState.keepSelection = 1;               // conserva la selezione in onDestroyActionMode
                AppState.pasteSource = 3;
                mode.finish();
                ImportActivity.startDirActivity(activity, AppState.mainFolderPath);
                activity.finish();
                return true;
            case R.id.cab_elimina:
                // The dialog path depends on cabSelectionKind: 2 for files, 1 for a single folder.
                AppState.cabState = 3;
                AppState.cabAction = 6;
                switch (AppState.cabSelectionKind) {
                    case 2: {   // selezione di file
                        AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, case R_id_cab_elimina: Costanti.MENU_CAB6_SELEZIONE_FILE");
                        AppState.addLog(activity.logTag + " deleteDocumentsImpDD");

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(R.drawable.ic_svg_dialog_alert);

                        // One file gets a dialog naming it and a delete of that entry. Several
                        // files get a count message instead, for example "3 " followed by the
                        // cab_conferma_n_files text. Both dialogs are not cancelable, so back or
                        // an outside touch cannot close them; a button must be pressed.
                        if (AppState.selectedImportItems.size() == 1) {

                            FileItem onlyItem = AppState.selectedImportItems.get(0);

                            final DocumentFile targetFile = onlyItem.source;
                            final String fileName = onlyItem.name;
                            builder.setTitle(activity.getString(R.string.cab_conferma_cancella_file));
                            builder.setMessage(fileName);
                            builder.setCancelable(false);
                            builder.setPositiveButton(activity.getString(R.string.mrf_si),
                                    new DeleteImportFileClickListener(mode, targetFile, activity));
                            // necessario mode
                            builder.setNegativeButton(activity.getString(R.string.mrf_no),
                                    new CancelDeleteImportFileListener(activity, mode));

                        } else {
                            builder.setTitle(activity.getString(R.string.cab_conferma_cancella_files));
                            builder.setCancelable(false);
                            final int itemCount = AppState.selectedImportItems.size();
                            String message = String.format(java.util.Locale.getDefault(),
                                    "%d %s", itemCount, activity.getString(R.string.cab_conferma_n_files));
                            builder.setMessage(message);
                            builder.setPositiveButton(activity.getString(R.string.mrf_si),
                                    new DeleteImportFilesClickListener(activity));
                            builder.setNegativeButton(activity.getString(R.string.mrf_no),
                                    new CancelDeleteImportFilesListener(activity, mode));
                        }

                        builder.show();
                        break;
                    }
                    case 1: {   // selezione di una cartella
                        AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, case R_id_cab_elimina: Costanti.MENU_CAB6_SELEZIONE_CARTELLA");
                        AppState.addLog(activity.logTag + " deleteCartellaDocumentImpDD");

                        // With cabSelectionKind 1 the list holds exactly one folder, because every
                        // later folder or file is rejected above.
                        final FileItem folderItem = AppState.selectedImportItems.get(0);
                        final DocumentFile targetFile = folderItem.source;
                        final int childCount = folderItem.childCount;
                        final char itemKind = folderItem.kind;
                        final String folderName = folderItem.name;
                        if (itemKind == 'A') {
                            // A folder whose childCount field is above 0 is refused with a toast. Only
                            // size 0 reaches the confirmation dialog.
                            if (childCount > 0) {
                                Toast.makeText(activity, activity.getString(R.string.cab_cartella_piena), Toast.LENGTH_LONG).show();
                                mode.finish();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setIcon(R.drawable.ic_svg_dialog_alert);

                                builder.setTitle(activity.getString(R.string.cab_conferma_cancella_dir));
                                builder.setMessage(folderName);
                                builder.setCancelable(false);
                                builder.setPositiveButton(activity.getString(R.string.mrf_si),
                                        new DeleteImportDirClickListener(mode, targetFile, activity));
                                builder.setNegativeButton(activity.getString(R.string.mrf_no),
                                        new CancelDeleteImportDirListener(activity, mode));
                                builder.show();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.cab_errore_cancella), Toast.LENGTH_LONG).show();
                            mode.finish();
                        }
                        break;
                    }
                    // For any other cabSelectionKind the error toast is shown but the mode is not
                    // finished here.
                    default:
                        Toast.makeText(activity, activity.getString(R.string.cab_errore_cancella), Toast.LENGTH_LONG).show();
                        Log.e(activity.logTag, "onActionItemClicked, ERRORE menuCab6Selezione = " + AppState.cabSelectionKind);
                        AppState.addLog(activity.logTag + " GestioneMenuCab6 onActionItemClicked, ERRORE menuCab6Selezione = " + AppState.cabSelectionKind);
                }
                // All delete paths report the click as handled, even though the outcome is decided
                // later in a dialog.
                return true;

            default:
                AppState.addLog(activity.logTag + " GestioneMenuCab6, onActionItemClicked, ERRORE item.getItemId() = " + item.getItemId());
                // Unknown ids return false, so the click is not consumed.
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        AppState.addLog(activity.logTag + " GestioneMenuCab6, onCreateActionMode");

        // After inflating, the items not offered here are hidden. This method and
        // onActionItemClicked handle only cab_annulla6, cab_copia, cab_taglia and cab_elimina.
        mode.getMenuInflater().inflate(R.menu.menu_cab6, menu);
        menu.findItem(R.id.cab_rename).setVisible(false);
        menu.findItem(R.id.cab_condividi).setVisible(false);
        menu.findItem(R.id.cab_cripto).setVisible(false);
        menu.findItem(R.id.cab_decode).setVisible(false);
        menu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);
        menu.findItem(R.id.cab_cambia_miniatura).setVisible(false);

        // custom view con titolo e sottotitolo
        mode.setCustomView(activity.getLayoutInflater().inflate(R.layout.custom_text_cab, null));

        // These views exist only after setCustomView. The selection logic and ImportSelectionSizeTimer
        // write the title through titleView.
        activity.titleView = activity.findViewById(R.id.id_custom_cab_title);
        activity.hintView = activity.findViewById(R.id.id_custom_cab_subtitle);
        activity.hintView.setText(AppState.buildCabMenuLabel(activity, 4));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        AppState.addLog(activity.logTag + " GestioneMenuCab6, onDestroyActionMode");

        // keepSelection 1, set by copy and cut, keeps the selection for the next screen. Any other
        // value resets the list and counters to state 1.
        if (AppState.keepSelection == 0) {
            AppState.selectedFileCount = 0;                 // azzera il count per la prossima selezione
            AppState.selectedImportItems.clear();   // reinizializza lista e riparti da capo per la prossima selezione
            AppState.cabState = 1;
            AppState.cabAction = 0;
            AppState.cabSelectionKind = 0;
            AppState.pasteSource = 0;
        }
        // rescanPending is set by the delete confirmations. It is cleared before startScan, so the
        // rescan runs once per delete.
        if (AppState.rescanPending == 1) {
            AppState.rescanPending = 0;
            activity.startScan();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        AppState.addLog(activity.logTag + " GestioneMenuCab6, onPrepareActionMode");
        // Returning false tells the framework the menu was not changed after creation.
        return false;
    }
}
