/*
 * Lists one storage folder and lets the user open, create, capture, import, copy, move and share
 * its files. onCreate reads the folder path and item count from the launching intent, then
 * startScan writes the path into AppState and starts a DirScanTimer for the scan. Copy and move
 * run through a paste action mode (ActionModeCallback), which reads its choices from AppState
 * statics and hands confirmed work to FileProgressActivity or to listener classes. Child screens
 * start through four launchers registered in the constructor, and most of their results come back
 * through CallbackDispatcher. Options-menu toggles write AppState fields, persist them through
 * AppState.prefsEditor and, where the list content depends on them, trigger a rescan.
 */
package com.zenrotia.my_memo;

import androidx.appcompat.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;

import app.ui.AppState;
import app.ui.CancelCopyFilesToDirListener;
import app.ui.CancelMoveFilesToDirListener;
import app.ui.CallbackDispatcher;
import app.ui.CancelCopySharedToDirListener;
import app.ui.CancelCopyDocumentsToDirListener;
import app.ui.CancelCopyDocumentToDirListener;
import app.ui.CancelMoveDocumentToDirListener;
import app.ui.CancelMoveDocumentsToDirListener;
import app.ui.CopyDocumentToDirListener;
import app.ui.MoveDocumentsToDirListener;
import app.ui.DirItemClickListener;
import app.ui.MoveDocumentToDirListener;
import app.ui.DirScanTimer;
import app.ui.DirSelectionCallback;
import app.ui.CopyFilesToDirListener;
import app.ui.FileEntry;
import app.ui.FileItem;
import app.ui.DirAdapter;
import app.ui.FileTypes;
import app.ui.MediaRecoveryTask;
import app.ui.CopySharedToDirListener;
import app.ui.MoveFilesToDirListener;
import app.ui.CopyDocumentsToDirListener;
import app.ui.ShutdownJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shows one folder, named by the NOME_DIR extra, and is started again for each subfolder.
 * Selection and paste state lives in AppState statics, so stacked instances share it. The instance
 * whose dirPath equals AppState.mainFolderPath is the main folder and differs in onCreate and
 * onBackPressed.
 */
public class DirActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Base tag only: onCreate appends "<dirName>", so an instance showing folder Trips logs as
     * "MMM_DirActivity<Trips>" and lines from stacked instances can be told apart.
     */
    public String logTag = "MMM_DirActivity";

    // Oggetti della UI
    public View coordinatorLayout;
    /**
     * titleView and hintView are written by the select-all branch of onOptionsItemSelected but are
     * not assigned anywhere in this class, so they must already be set when that menu item is
     * used.
     */
    public TextView titleView;
    public TextView hintView;

    // Gestione della Activity
    public String dirPath;
    /**
     * Last path segment after the final separator: "/storage/emulated/0/MyMemo/Trips" gives
     * "Trips". With no separator, lastIndexOf returns -1 and substring(0) keeps the whole path.
     */
    public String dirName;
    /**
     * initialCount is the NUM_ELEMENTI value at creation and is never reassigned in this class.
     * onBackPressed compares it with itemCount. This itemCount field is not AppState.showFileSizes,
     * which is the show-file-size switch.
     */
    public int initialCount;
    /**
     * Seeded from NUM_ELEMENTI. startScan uses it both as the threshold for the progress dialog
     * (more than 100) and as the dialog's maximum.
     */
    public int itemCount;
    public int firstPhotoPosition;
    /**
     * The confirmCopyFile and confirmMoveFile parameters share this name and shadow the field, so
     * those methods neither read nor change it.
     */
    public File currentFile;

    // Gestione della Dialog di attesa
    public ProgressDialog progressDialog;
    /**
     * Reset to false by every startScan and set to true only after a dialog is shown. This flag,
     * not a null test on progressDialog, tells whether the current scan has a dialog.
     */
    public boolean progressShown;
    public long currentFileLength;

    /**
     * Both lists are final, so code that refreshes them must clear and refill these same instances
     * rather than replace them. Nothing in this class fills them.
     */
    public final ArrayList<FileEntry> dirEntries = new ArrayList<>();
    public final ArrayList<FileEntry> photoEntries = new ArrayList<>();
    /**
     * Stays null until some other code sets it. The select-all branch treats null as an empty list
     * and returns without selecting anything.
     */
    public DirAdapter listAdapter = null;
    /**
     * Found in onCreate before the first scan. setupActionMode and onCreate both test it for null
     * before setting the choice mode or the click listener.
     */
    public ListView fileListView = null;

    /**
     * registerForActivityResult must be called before the activity reaches STARTED. Calling it in
     * the constructor meets that rule, and it is also why the four launcher fields can be final.
     */
    public DirActivity() {
        super();
        // activityLauncher serves every child started with a REQUEST code (105, 108, 110 to 114,
        // 119, 120, 128) and is built with CallbackDispatcher. Each of the other three launchers
        // handles one kind of external result.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(0, this));
        // Receives the result of both the still-camera and the video intent started from the
        // options menu. The result code and data are ignored.
        newMediaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                AppState.addLog(logTag + " activityResultLauncher_new_foto_video, ex Costanti.REQUEST_DIR_NEW_FOTO e Costanti.REQUEST_DIR_NEW_VIDEO");
                try {
                    // This sleep blocks the main thread for 400 ms before the rescan. If the sleep
                    // is interrupted, the exception is only printed and the code carries on to the
                    // rescan.
                    Thread.sleep(400);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // cameraOpen is set to true when the camera or video intent is launched and
                // cleared here. It stays true from that launch until this result arrives.
                AppState.cameraOpen = false;
                // The rescan of dirPath runs for every result, including a capture the user
                // cancelled.
                startScan();
            }
        });
        // Not launched anywhere in this class. Whatever result it gets, it shows the share
        // snackbar.
        shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                AppState.addLog(logTag + " activityResultLauncher_condividi, ex Costanti.REQUEST_DIR_CONDIVIDI");
                Snackbar.make(coordinatorLayout, getString(R.string.dir_toast_condividi), Snackbar.LENGTH_LONG).show();
            }
        });
        // Launched only by the feedback menu item. A sent mail and a cancelled one both show the
        // same snackbar, because the result is not inspected.
        feedbackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                AppState.addLog(logTag + " activityResultLauncher_feedback, ex Costanti.REQUEST_DIR_FEEDBACK");
                Snackbar.make(coordinatorLayout, getString(R.string.dir_toast_feedback), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    // Avvia la scansione della cartella corrente (scansioneDirPrima)
    public final void startScan() {

        // The shared scan path and scanFinished flag are written before FileTypes.initThread runs
        // and before the new DirScanTimer is created. Any reader that starts from those calls
        // therefore sees this scan's values, not the previous ones.
        AppState.addLog(logTag + " scansioneDirPrima ");

        AppState.dirScanPath = dirPath;
        AppState.scanFinished = false;
        FileTypes.initThread(322);
        AppState.addLog(logTag + " attesaScansione ");

        // Cleared on every call, so a scan of 100 items or fewer that follows a larger one reports
        // no dialog.
        progressShown = false;
        // Se vi sono più di 100 elementi mostro il progressDialog
        if (itemCount > 100) {
            // Example: itemCount 150 shows a horizontal bar with a maximum of 150. itemCount 100
            // shows none, because the test is strictly greater than 100. The dialog is made
            // non-cancelable right after show(), so back presses cannot dismiss it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.fpa_attesa));
            progressDialog.setMessage(getString(R.string.fpa_incorso));
            progressDialog.setMax(itemCount);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressShown = true;
        }

        // A new timer is created and started on each call and receives this activity. The field
        // then refers only to the most recent timer.
        scanTimer = new DirScanTimer(this);
        scanTimer.start();
    }

    /**
     * Holds the timer of the last startScan call. Each call replaces the reference.
     */
    public CountDownTimer scanTimer;

    // Chiede conferma per copiare l'elemento della Import nella cartella "targetDir" (copiaSingoloDirDF)
    public final void confirmCopyDocument(char kind, ActionMode actionModeCab, DocumentFile entry, File targetDir) {
        // kind 'A' selects the folder wording and any other char selects the file wording. For a
        // target folder Trips the title reads "<copy> Trips <folder>" and the message is
        // entry.getName(). The dialog is not cancelable, so only its buttons can close it, and the
        // paste action mode stays open until one of them is pressed.
        AppState.addLog(logTag + " copiaSingoloDirDF");
        int messageResId = (kind == 'A')
                ? R.string.cab_conferma_dir
                : R.string.cab_conferma_file;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        builder.setTitle(getString(R.string.cab_conferma_copia) + ' ' + targetDir.getName() + ' ' + getString(messageResId));
        builder.setMessage(entry.getName());
        builder.setCancelable(false);
        // The yes listener receives the document, the target and the kind directly, unlike the
        // multi-file dialogs whose listeners read AppState lists. The no listener receives the
        // action mode so that it can end it.
        builder.setPositiveButton(getString(R.string.mrf_si), new CopyDocumentToDirListener(this, entry, targetDir, kind));
        builder.setNegativeButton(getString(R.string.mrf_no), new CancelCopyDocumentToDirListener(this, actionModeCab));
        builder.show();
    }

    // Chiede conferma per spostare l'elemento della Import nella cartella "targetDir" (spostaSingoloDirDF)
    public final void confirmMoveDocument(char kind, ActionMode actionModeCab, DocumentFile entry, File targetDir) {
        // Same as confirmCopyDocument, but with the move prompt. The yes and no buttons get
        // MoveDocumentToDirListener and CancelMoveDocumentToDirListener.
        AppState.addLog(logTag + " spostaSingoloDirDF");
        int messageResId = (kind == 'A')
                ? R.string.cab_conferma_dir
                : R.string.cab_conferma_file;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        builder.setTitle(getString(R.string.cab_conferma_sposta) + ' ' + targetDir.getName() + ' ' + getString(messageResId));
        builder.setMessage(entry.getName());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.mrf_si), new MoveDocumentToDirListener(this, entry, targetDir, kind));
        builder.setNegativeButton(getString(R.string.mrf_no), new CancelMoveDocumentToDirListener(this, actionModeCab));
        builder.show();
    }

    // Chiede conferma per copiare "currentFile" della DIR nella cartella "targetDir" (copiaSingoloDirFF)
    public final void confirmCopyFile(char kind, final File currentFile, final File targetDir, final ActionMode actionModeCab) {
        // The intent to FileProgressActivity carries only FUNZIONE and REQUEST. The file to copy,
        // its target and its kind therefore travel through AppState and are stored before the
        // launch.
        AppState.addLog(logTag + " copiaSingoloDirFF");
        int messageResId = (kind == 'A')
                ? R.string.cab_conferma_dir
                : R.string.cab_conferma_file;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        builder.setTitle(getString(R.string.cab_conferma_copia) + ' ' + targetDir.getName() + ' ' + getString(messageResId));
        builder.setMessage(currentFile.getName());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // Reset before the new source and target are stored, so the progress state starts
                // fresh for this copy.
                AppState.resetFileProgress();
                AppState.copySourceFile = currentFile;
                AppState.targetFile = targetDir;
                AppState.sourceKind = kind;

                Intent intent = new Intent(DirActivity.this, FileProgressActivity.class);
                // FUNZIONE 302 goes with REQUEST 119 and with AppState.copySourceFile. The move
                // dialog below uses its own pair of codes and its own source field.
                intent.putExtra("FUNZIONE", 302);
                intent.putExtra("REQUEST", 119);
                // Launched through activityLauncher, so the finished copy returns to
                // CallbackDispatcher under REQUEST 119.
                activityLauncher.launch(intent);
            }
        });
        // The no button shows the cancelled snackbar and then ends the paste mode with the
        // selection dropped.
        builder.setNegativeButton(getString(R.string.mrf_no), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                Snackbar.make(coordinatorLayout, getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                // keepSelection is zeroed before finish(), so onDestroyActionMode takes its
                // full-reset branch and the pending selection is dropped. The other cancel paths
                // here do the same.
                AppState.keepSelection = 0;
                // finish() triggers onDestroyActionMode, which performs the reset because
                // keepSelection was zeroed just above.
                actionModeCab.finish();
            }
        });
        builder.show();
    }

    // Chiede conferma per spostare "currentFile" della DIR nella cartella "targetDir" (spostaSingoloDirFF)
    public final void confirmMoveFile(char kind, final File currentFile, final File targetDir, final ActionMode actionModeCab) {
        // The move stores its source in AppState.moveSourceFile, while the copy uses
        // AppState.copySourceFile. It uses FUNZIONE 303 with REQUEST 120, against 302 with 119 for
        // the copy. Keep each field paired with its codes.
        AppState.addLog(logTag + " spostaSingoloDirFF");
        int messageResId = (kind == 'A')
                ? R.string.cab_conferma_dir
                : R.string.cab_conferma_file;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        builder.setTitle(getString(R.string.cab_conferma_sposta) + ' ' + targetDir.getName() + ' ' + getString(messageResId));
        builder.setMessage(currentFile.getName());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                AppState.resetFileProgress();
                // Only moveSourceFile is written here, and copySourceFile is left as it was.
                // FileProgressActivity tells copy from move by FUNZIONE.
                AppState.moveSourceFile = currentFile;
                AppState.targetFile = targetDir;
                AppState.sourceKind = kind;

                Intent intent = new Intent(DirActivity.this, FileProgressActivity.class);
                intent.putExtra("FUNZIONE", 303);
                intent.putExtra("REQUEST", 120);
                activityLauncher.launch(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.mrf_no), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                Snackbar.make(coordinatorLayout, getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                AppState.keepSelection = 0;
                actionModeCab.finish();
            }
        });
        builder.show();
    }

    /**
     * Paste menu (menu_cab2), started by setupActionMode when AppState.keepSelection is 1. Its
     * branches depend on three AppState statics. pasteSource gives the source: 1 DIR, 2 MAIN shared
     * URIs, 3 Import. cabSelectionKind gives what was picked: 1 one folder, 2 files. cabAction gives
     * the operation: 1 copy, 2 move.
     */
    public final class ActionModeCallback implements ActionMode.Callback {

        /**
         * Returning false tells the framework that the menu did not change, so menu_cab2 is shown
         * exactly as inflated.
         */
        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // Questo metodo è chiamato quando si crea la CAB MENU selezionata
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_cab2, menu);
            String selectionName = "";
            if (AppState.selectedFileCount == 1) {
                selectionName = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, getString(R.string.dir_file));
            }
            if (AppState.selectedFileCount > 1) {
                selectionName = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, getString(R.string.dir_files));
            }
            if (AppState.selectedFileCount == 0) {
                selectionName = String.format(Locale.getDefault(), "%d %s", 1, getString(R.string.dir_cartella));
            }
            mode.setTitle(selectionName);
            mode.setSubtitle(R.string.cab_subtitle3);
            // Returning true lets the action mode start and show this menu.
            return true;
        }

        // Azioni effettuate quando viene chiusa la Action Mode
        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the paste mode ends: through the Cancel item, a failed paste, a
            // dialog's no button, or any other finish() of this mode.
            AppState.addLog(logTag + " GestionMenuCab3, onDestroyActionMode");
            // The paste bar is over: a later paste in this folder screen opens a new one.
            pasteActionMode = null;
            // With keepSelection at 0, every selection list and counter returns to its idle value:
            // cabState 1, the others 0. Because cabState is then 1, setupActionMode re-arms
            // multi-choice on the list, unless a rescan is due. With keepSelection still 1, the
            // lists and counters are left as they are.
            if (AppState.keepSelection == 0) {
                AppState.selectedFileCount = 0;
                AppState.selectedEntries.clear();
                AppState.selectedImportItems.clear();
                AppState.selectedUris.clear();
                AppState.cabState = 1;
                AppState.cabAction = 0;
                AppState.cabSelectionKind = 0;
                AppState.pasteSource = 0;
                if (AppState.rescanPending == 0) {
                    DirActivity.this.setupActionMode();
                }
            }
            // rescanPending 1 means a rescan is due. It is reset before startScan, so a later destroy
            // does not rescan again. When this branch runs, setupActionMode is not called above.
            if (AppState.rescanPending == 1) {
                AppState.rescanPending = 0;
                startScan();
            }
        }

        // Azioni effettuate quando viene cliccato un rigo della Action Mode
        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the paste, export and cancel items are handled here. Any other id returns false
            // so that the framework can handle it.
            switch (item.getItemId()) {
                case R.id.cab_incolla:
                    // Return rule: a branch that opens a confirmation dialog returns true and
                    // leaves the action mode open for the dialog's buttons to close. Every other
                    // outcome sets keepSelection to 0 and calls finish(). That includes clashes, an
                    // empty list and unexpected state values.
                    switch (AppState.pasteSource) { //  menuCab3Attivato:
                        // da DIR, copio o sposto in DIR
                        case 1:
                            // Paste from a DIR selection held in AppState.selectedEntries.
                            // cabSelectionKind 1 pastes one folder and 2 pastes files. Each of the
                            // two branches is tested on its own.
                            AppState.addLog(logTag + " GestionMenuCab3, INCOLLA DIR");
                            if (AppState.selectedEntries.size() > 0) {
                                if (AppState.cabSelectionKind == 1) {
                                    AppState.addLog(logTag + " incollaCartellaDirFF");
                                    // Only the first entry matters for a folder paste. If its kind
                                    // is 'A', the entry is the folder itself. Otherwise its parent
                                    // is used: a file /x/Trips/a.jpg makes /x/Trips the folder to
                                    // paste.
                                    FileEntry entry = AppState.selectedEntries.get(0);
                                    File fileOrigine;
                                    char kind = entry.kind;
                                    if (kind == 'A') fileOrigine = entry.file;
                                    else fileOrigine = entry.file.getParentFile();
                                    // The destination is always this screen's folder. Example for
                                    // the test below: origin /x/Trips refuses /x/Trips and
                                    // /x/Trips/2020 but accepts /x/Trips2, because a separator is
                                    // appended before the startsWith check.
                                    File fileDestinazione = new File(dirPath);
                                    boolean dialogShown = false;
                                    // The paths are compared exactly and case-sensitively. Only a
                                    // paste into the very folder being pasted, or into one of its
                                    // subfolders, is refused here.
                                    if (fileOrigine.getPath().compareTo(fileDestinazione.getPath()) != 0
                                            && !fileDestinazione.getPath().startsWith(fileOrigine.getPath() + File.separator)) {
                                        String cartellaCopiata = fileOrigine.getName();
                                        boolean exists = false;
                                        // Only subdirectories count as a clash, and case is
                                        // ignored: an existing "trips" folder blocks pasting
                                        // "Trips", but a plain file named Trips does not.
                                        for (File child : fileDestinazione.listFiles()) {
                                            if (child.isDirectory()) {
                                                if (child.getName().compareToIgnoreCase(cartellaCopiata) == 0) {
                                                    exists = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (exists) {
                                            Snackbar.make(coordinatorLayout, getString(R.string.cab_esiste_dir), Snackbar.LENGTH_LONG).show();
                                        } else if (AppState.cabAction == 1) {
                                            // Receives the resolved folder fileOrigine, not the
                                            // entry's own file, together with the entry's kind.
                                            confirmCopyFile(kind, fileOrigine, fileDestinazione, mode);
                                            dialogShown = true;
                                        } else if (AppState.cabAction == 2) {
                                            confirmMoveFile(kind, fileOrigine, fileDestinazione, mode);
                                            dialogShown = true;
                                        } else {
                                            Log.e(logTag, "incollaCartellaDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                            AppState.addLog(logTag + " incollaCartellaDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                        }
                                    } else Snackbar.make(coordinatorLayout, getString(R.string.cab_cartella_errata), Snackbar.LENGTH_LONG).show();
                                    // dialogShown stays false on a name clash, on the same-folder
                                    // refusal and on an unexpected cabAction. All three end the
                                    // action mode.
                                    if (!dialogShown) {
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                }
                                if (AppState.cabSelectionKind == 2) {
                                    AppState.addLog(logTag + " incollaFilesDirFF");
                                    // The same-folder test uses only the first entry's parent, so
                                    // every selected file is treated as coming from that one
                                    // folder.
                                    FileEntry firstEntry = AppState.selectedEntries.get(0);
                                    File fileOrigine = firstEntry.file.getParentFile();
                                    File fileDestinazione = new File(dirPath);
                                    // Only an exact path match is refused here. Unlike the folder
                                    // paste, files may be pasted into a subfolder of their own
                                    // folder.
                                    if (fileOrigine.getPath().compareTo(fileDestinazione.getPath()) != 0) {
                                        ArrayList<FileEntry> clashes;
                                        clashes = new ArrayList<>();
                                        // Clashes are collected in clashes and removed only
                                        // after the loop. Removing from AppState.selectedEntries while
                                        // iterating it would throw
                                        // ConcurrentModificationException. The test covers files
                                        // and folders alike and ignores case. Each clash shows its
                                        // own snackbar.
                                        for (FileEntry entry : AppState.selectedEntries) {
                                            // Se il file esiste già nella destinazione, lo tolgo dalla lista
                                            String filename = entry.file.getName();

                                            // There is no break, so an entry matching two children
                                            // that differ only in case is added to clashes twice.
                                            // This does no harm, because remove(Object) on an
                                            // element that is already gone just returns false.
                                            for (File child : fileDestinazione.listFiles()) {
                                                if (child.getName().compareToIgnoreCase(filename) == 0) {
                                                    Snackbar.make(coordinatorLayout, getString(R.string.cab_esiste_file) + " - " + filename, Snackbar.LENGTH_LONG).show();
                                                    clashes.add(entry);
                                                }
                                            }
                                        }
                                        // Example: 5 files selected and 2 names already present
                                        // give two snackbars and leave 3 entries, so the
                                        // multi-file dialog shows "3 <files>".
                                        if (clashes.size() > 0) {
                                            for (FileEntry clash : clashes) {
                                                AppState.selectedEntries.remove(clash);
                                            }
                                        }
                                        // If every entry clashed, the size is 0 and no dialog
                                        // opens. Control then falls through to the finish() below.
                                        int nuovaDimensione = AppState.selectedEntries.size();
                                        // Confermo e copio i file
                                        if (nuovaDimensione != 0) {
                                            // A single surviving file gets the single-file dialog,
                                            // which shows its name and passes its kind on.
                                            if (nuovaDimensione == 1) {
                                                FileEntry entry = AppState.selectedEntries.get(0);
                                                char kind = entry.kind;
                                                File currentFile = entry.file;

                                                if (AppState.cabAction == 1) {
                                                    confirmCopyFile(kind, currentFile, fileDestinazione, mode);
                                                    return true;
                                                } else if (AppState.cabAction == 2) {
                                                    confirmMoveFile(kind, currentFile, fileDestinazione, mode);
                                                    return true;
                                                } else {
                                                    Log.e(logTag, "incollaFilesDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                    AppState.addLog(logTag + " incollaFilesDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                }
                                            } else {
                                                // For several files the yes listener receives only
                                                // the destination. The files themselves stay in
                                                // AppState.selectedEntries, so that list must not change
                                                // before the dialog is answered.
                                                if (AppState.cabAction == 1) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(DirActivity.this);
                                                    builder.setIcon(R.drawable.ic_svg_dialog_alert);
                                                    builder.setTitle(getString(R.string.cab_conferma_copia) + ' ' + fileDestinazione.getName());
                                                    builder.setMessage(String.format(Locale.getDefault(), "%d %s", nuovaDimensione, getString(R.string.cab_conferma_n_files)));
                                                    builder.setCancelable(false);
                                                    // The yes listener receives only the activity and
                                                    // the destination. The files to copy are the ones
                                                    // left in AppState.selectedEntries after the clashes
                                                    // were removed.
                                                    builder.setPositiveButton(getString(R.string.mrf_si), new CopyFilesToDirListener(DirActivity.this, fileDestinazione));
                                                    builder.setNegativeButton(getString(R.string.mrf_no), new CancelCopyFilesToDirListener(DirActivity.this, mode));
                                                    builder.show();
                                                    return true;
                                                } else if (AppState.cabAction == 2) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(DirActivity.this);
                                                    builder.setIcon(R.drawable.ic_svg_dialog_alert);
                                                    builder.setTitle(getString(R.string.cab_conferma_sposta) + ' ' + fileDestinazione.getName());
                                                    builder.setMessage(String.format(Locale.getDefault(), "%d %s", nuovaDimensione, getString(R.string.cab_conferma_n_files)));
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(getString(R.string.mrf_si), new MoveFilesToDirListener(DirActivity.this, fileDestinazione));
                                                    builder.setNegativeButton(getString(R.string.mrf_no), new CancelMoveFilesToDirListener(DirActivity.this, mode));
                                                    builder.show();
                                                    return true;
                                                } else {
                                                    Log.e(logTag, "incollaFilesDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                    AppState.addLog(logTag + " incollaFilesDirFF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                }
                                            }
                                        }
                                    } else Snackbar.make(coordinatorLayout, getString(R.string.cab_cartella_errata), Snackbar.LENGTH_LONG).show();
                                    // Reached by every files-paste path that did not return: all
                                    // entries clashed, same folder, or an unexpected cabAction.
                                    AppState.keepSelection = 0;
                                    mode.finish();
                                }
                            } else {
                                // Reached when the DIR list is empty. Both the folder and the
                                // files branches need at least one entry.
                                Log.e(logTag, "GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da copiare, spostare dalla DIR!");
                                AppState.addLog(logTag + " GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da copiare, spostare dalla DIR!");
                                AppState.keepSelection = 0;
                                mode.finish();
                            }
                            break;
                        // da IMP, copio file importati in DIR
                        case 3:
                            AppState.addLog(logTag + " GestionMenuCab3, INCOLLA IMP");
                            // Paste from the Import screen. The picked items are FileItem objects
                            // whose source is a DocumentFile, and they are held in
                            // AppState.selectedImportItems.
                            if (AppState.selectedImportItems.size() != 0) {
                                // An Import entry is not a File, so there is no same-folder check.
                                // The clash test compares subdirectory names with entry.getName(),
                                // ignoring case.
                                if (AppState.cabSelectionKind == 1) {
                                    AppState.addLog(logTag + " incollaCartellaDirDF");
                                    // Only the first picked item is used for a folder paste. Its
                                    // kind chooses the folder or file wording in the confirmation
                                    // dialog.
                                    FileItem picked = AppState.selectedImportItems.get(0);
                                    char kind = picked.kind;
                                    DocumentFile entry = picked.source;
                                    File fileDestinazione = new File(dirPath);
                                    String cartellaCopiata = entry.getName();
                                    boolean exists = false;
                                    for (File child : fileDestinazione.listFiles()) {
                                        if (child.isDirectory()) {
                                            if (child.getName().compareToIgnoreCase(cartellaCopiata) == 0) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Follows the same rule as the DIR folder paste: a clash or an
                                    // unexpected cabAction leaves dialogShown false, and the mode
                                    // ends.
                                    boolean dialogShown = false;
                                    if (exists) {
                                        Snackbar.make(coordinatorLayout, getString(R.string.cab_esiste_dir), Snackbar.LENGTH_LONG).show();
                                    } else if (AppState.cabAction == 1) {
                                        confirmCopyDocument(kind, mode, entry, fileDestinazione);
                                        dialogShown = true;
                                    } else if (AppState.cabAction == 2) {
                                        confirmMoveDocument(kind, mode, entry, fileDestinazione);
                                        dialogShown = true;
                                    } else {
                                        Log.e(logTag, "incollaCartellaDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                        AppState.addLog(logTag + " incollaCartellaDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                    }
                                    if (!dialogShown) {
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                }
                                if (AppState.cabSelectionKind == 2) {
                                    AppState.addLog(logTag + " incollaFilesDirDF");
                                    FileItem picked;
                                    File fileDestinazione = new File(dirPath);
                                    // I file già presenti nella destinazione vengono tolti dopo la scansione della lista
                                    ArrayList<FileItem> clashes = new ArrayList<>();
                                    // Every picked name is compared with every child of the
                                    // destination, files and folders alike, ignoring case. Each
                                    // hit shows its own snackbar and is queued for removal.
                                    for (FileItem candidate : AppState.selectedImportItems) {
                                        picked = candidate;
                                        String filename = picked.source.getName();
                                        for (File child : fileDestinazione.listFiles()) {
                                            if (child.getName().compareToIgnoreCase(filename) == 0) {
                                                Snackbar.make(coordinatorLayout, getString(R.string.cab_esiste_file) + " - " + filename, Snackbar.LENGTH_LONG).show();
                                                clashes.add(candidate);
                                            }
                                        }
                                    }
                                    // The clashes are removed only after the loop has finished, so
                                    // AppState.selectedImportItems is not changed while it is
                                    // being iterated.
                                    for (FileItem candidate : clashes) {
                                        AppState.selectedImportItems.remove(candidate);
                                    }
                                    // Example: 4 picked documents with 1 clash leave 3, so the
                                    // multi-document dialog names 3 files. With 1 left, the
                                    // single-document dialog is used instead.
                                    int numeroFiles = AppState.selectedImportItems.size();
                                    if (numeroFiles != 0) {
                                        if (numeroFiles == 1) {
                                            picked = AppState.selectedImportItems.get(0);
                                            char kind = picked.kind;
                                            DocumentFile entry = picked.source;
                                            if (AppState.cabAction == 1) {
                                                confirmCopyDocument(kind, mode, entry, fileDestinazione);
                                                return true;
                                            } else if (AppState.cabAction == 2) {
                                                confirmMoveDocument(kind, mode, entry, fileDestinazione);
                                                return true;
                                            } else {
                                                Log.e(logTag, "incollaFilesDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                AppState.addLog(logTag + " incollaFilesDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                            }
                                        } else {
                                            if (AppState.cabAction == 1) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(DirActivity.this);
                                                builder.setIcon(R.drawable.ic_svg_dialog_alert);
                                                builder.setTitle(getString(R.string.cab_conferma_copia) + ' ' + fileDestinazione.getName());
                                                builder.setMessage(String.format(Locale.getDefault(), "%d %s", numeroFiles, getString(R.string.cab_conferma_n_files)));
                                                builder.setCancelable(false);
                                                // As with the DIR paste, the files to copy or move
                                                // stay in AppState.selectedImportItems while the dialog
                                                // is open. The listeners get only the activity and
                                                // the destination.
                                                builder.setPositiveButton(getString(R.string.mrf_si), new CopyDocumentsToDirListener(DirActivity.this, fileDestinazione));
                                                builder.setNegativeButton(getString(R.string.mrf_no), new CancelCopyDocumentsToDirListener(DirActivity.this, mode));
                                                builder.show();
                                                return true;
                                            } else if (AppState.cabAction == 2) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(DirActivity.this);
                                                builder.setIcon(R.drawable.ic_svg_dialog_alert);
                                                builder.setTitle(getString(R.string.cab_conferma_sposta) + ' ' + fileDestinazione.getName());
                                                builder.setMessage(String.format(Locale.getDefault(), "%d %s", numeroFiles, getString(R.string.cab_conferma_n_files)));
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(getString(R.string.mrf_si), new MoveDocumentsToDirListener(DirActivity.this, fileDestinazione));
                                                builder.setNegativeButton(getString(R.string.mrf_no), new CancelMoveDocumentsToDirListener(DirActivity.this, mode));
                                                builder.show();
                                                return true;
                                            } else {
                                                Log.e(logTag, "incollaFilesDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                                AppState.addLog(logTag + " incollaFilesDirDF, ERRORE: Opzioni.menuCab6Azione non previsto : " + AppState.cabAction);
                                            }
                                        }
                                    }
                                    // Reached when all picks clashed or cabAction was unexpected.
                                    // The mode ends and the selection is dropped.
                                    AppState.keepSelection = 0;
                                    mode.finish();
                                }
                            } else {
                                Log.e(logTag, "GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da importare dalla Import!");
                                AppState.addLog(logTag + " GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da importare dalla Import!");
                                AppState.keepSelection = 0;
                                mode.finish();
                            }
                            break;
                        // da MAIN, copio file della MAIN nella DIR
                        case 2:
                            // Paste of shared URIs from the main screen. There is no clash check
                            // and no copy-or-move choice: this path only ever offers a copy.
                            AppState.addLog(logTag + " GestionMenuCab3, INCOLLA CONDIVISI");
                            // The count shown is AppState.selectedUris.size() and the target named
                            // is dirName. CopySharedToDirListener gets only the activity, so the URIs
                            // stay in AppState until the dialog is answered.
                            if (AppState.selectedUris.size() != 0) {
                                AppState.addLog(logTag + " incollaCondivisiDirUP");
                                AlertDialog.Builder builder = new AlertDialog.Builder(DirActivity.this);
                                builder.setIcon(R.drawable.ic_svg_dialog_alert);
                                builder.setTitle(getString(R.string.cab_conferma_copia) + ' ' + dirName);
                                builder.setMessage(String.format(Locale.getDefault(), "%d %s", AppState.selectedUris.size(), getString(R.string.cab_conferma_n_files)));
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.mrf_si), new CopySharedToDirListener(DirActivity.this));
                                builder.setNegativeButton(getString(R.string.mrf_no), new CancelCopySharedToDirListener(DirActivity.this, mode));
                                // After show() the switch breaks and the method returns true, so
                                // the paste mode stays open until a dialog button closes it.
                                builder.show();
                            } else {
                                Log.e(logTag, "GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da condividere dal MAIN!");
                                AppState.addLog(logTag + " GestionMenuCab3 onActionItemClicked, ERRORE: non vi sono file da condividere dal MAIN!");
                                AppState.keepSelection = 0;
                                mode.finish();
                            }
                            break;
                        // Reached when pasteSource is 0 or any value other than 1, 2 or 3. The
                        // mode ends with a full reset.
                        default:
                            Log.e(logTag, "GestionMenuCab3 onActionItemClicked, ERRORE: Opzioni.menuCab3Attivato non previsto : " + AppState.pasteSource);
                            AppState.addLog(logTag + " GestionMenuCab3 onActionItemClicked, ERRORE: Opzioni.menuCab3Attivato non previsto : " + AppState.pasteSource);
                            AppState.keepSelection = 0;
                            mode.finish();
                    }
                    break;
                // The export item starts ImportActivity through activityLauncher with REQUEST 128.
                // It does not call finish(), so the paste mode stays open while that screen runs.
                case R.id.cab_esporta:
                    AppState.addLog(logTag + " GestionMenuCab3, ESPORTA");
                    Intent intent = new Intent(DirActivity.this, ImportActivity.class);
                    // "VUOTA" stands for no stored URI; the reset writes it under
                    // key_stringUriAutorizzata. Any other value is parsed as a URI and passed to
                    // DocumentFile.fromTreeUri, and the result is kept in importStartFolder.
                    if (AppState.authorizedTreeUri.compareTo("VUOTA") != 0)
                        AppState.importStartFolder = DocumentFile.fromTreeUri(DirActivity.this, Uri.parse(AppState.authorizedTreeUri));
                    intent.putExtra("REQUEST", 128);
                    activityLauncher.launch(intent);
                    break;
                // An explicit cancel zeroes keepSelection, so onDestroyActionMode clears every
                // selection list and counter.
                case R.id.cab_annulla2:
                    AppState.addLog(logTag + " GestionMenuCab3, ANNULLA");
                    AppState.keepSelection = 0;
                    mode.finish();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    // Gestione della action mode, attivata solo nella DIR
    public final void setupActionMode() {
        // Two independent checks. cabState 1 (idle) enables modal multi-choice with
        // DirSelectionCallback. keepSelection 1 opens the paste menu, and the null check on
        // pasteActionMode stops a second one being started while one is held.
        AppState.addLog(logTag + " gestioneMenuCab");
        if (AppState.cabState == 1) {
            if (fileListView != null) {
                AppState.addLog(logTag + " GestioneMenuCab6");
                fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                fileListView.setMultiChoiceModeListener(new DirSelectionCallback(this));
            }
        }
        if (AppState.keepSelection == 1) {
            // The mode returned by startActionMode is stored so that onDestroyActionMode can null
            // it, which lets a later call open the paste bar again.
            if (pasteActionMode == null) pasteActionMode = startActionMode(new ActionModeCallback());
        }
    }

    /**
     * Not null while the paste bar started by setupActionMode is showing.
     */
    public ActionMode pasteActionMode;
    public ActionMode selectionActionMode;
    /**
     * The select-all branch sets this to true before calling setItemChecked on rows and back to
     * false afterwards. In modal multi-choice mode, setItemChecked can reach the multi-choice
     * listener, and this flag marks checks made by the code.
     */
    public boolean selecting = false;
    /**
     * Read by the select-all branch to show or hide selection items, so it must already hold the
     * menu of the current selection mode when that item is used.
     */
    public Menu cabMenu;
    /**
     * Running byte total for select-all. It is reset to 0 at the start of the loop and grows by
     * each checked file's length.
     */
    public long selectedSize;
    /**
     * Title text built by select-all, for example "3 <files> <size>". It is rebuilt from scratch
     * on each use.
     */
    public String selectionLabel;

    // Launcher per i risultati delle Activity
    public final ActivityResultLauncher<Intent> activityLauncher;
    public final ActivityResultLauncher<Intent> newMediaLauncher;
    public final ActivityResultLauncher<Intent> shareLauncher;
    public final ActivityResultLauncher<Intent> feedbackLauncher;

    @Override
    public final void onPause() {
        // The log is flushed every time this screen leaves the foreground, so entries are written
        // even if the process ends later.
        super.onPause();
        AppState.flushLogs(this, 505);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dir);
        coordinatorLayout = findViewById(R.id.idDirCoordinatorLayout);

        // Controllo se è avvenuto passaggio di parametri dal MAIN
        if (getIntent().getExtras().getString("NOME_DIR") == null) {
            // Without NOME_DIR the screen cannot work. After logging and flushing, finishAffinity
            // closes this activity and those below it in the task, and the return keeps the rest
            // of onCreate from running.
            Log.e(logTag, "onCreate, ERRORE: Campo MAIN NOME_DIR assente!");
            AppState.addLog(logTag + " onCreate, ERRORE: Campo MAIN NOME_DIR assente!");
            AppState.flushLogs(this, 505);
            finishAffinity();
            return;
        }

        // Controllo se il campo Opzioni.getPathCartellaPrincipale() è diventato NULL
        if (AppState.mainFolderPath == null) {
            // Same shutdown as above when AppState.mainFolderPath is null. That path is needed
            // below to tell the main folder from a subfolder.
            Log.e(logTag, "onCreate, ERRORE: Opzioni.getPathCartellaPrincipale() == null!");
            AppState.addLog(logTag + " onCreate, ERRORE: Opzioni.getPathCartellaPrincipale() == null!");
            AppState.flushLogs(this, 505);
            finishAffinity();
            return;
        }

        // Acquisisco il nome della cartella corrente
        // Aggiornamento di logTag in modo da differenziare la riga
        dirPath = getIntent().getExtras().getString("NOME_DIR");
        // Bundle.getInt returns 0 when NUM_ELEMENTI is absent. The home intent sends only
        // NOME_DIR, so a main folder opened that way starts with itemCount 0 and its first scan
        // shows no progress dialog.
        itemCount = getIntent().getExtras().getInt("NUM_ELEMENTI");
        // The value at creation is kept so that onBackPressed can later tell whether the count
        // changed while this screen was open.
        initialCount = itemCount;
        int lastSlash = dirPath.lastIndexOf(File.separator);
        dirName = dirPath.substring(lastSlash + 1);
        // The tag is extended after the error checks above, so those two early-exit messages carry
        // the plain tag.
        logTag += "<" + dirName + ">";

        AppState.addLog("----------------------------------------------------------------------------------------------------");
        AppState.addLog(logTag + " onCreate");
        // The action bar shows dirName, for example "Trips", and never the full path.
        getSupportActionBar().setTitle(dirName);
        // Only subfolders get the home button and the up arrow. The main folder gets only the
        // title dirName.
        if (dirPath.compareTo(AppState.mainFolderPath) != 0) {
            // setHomeButtonEnabled together with setDisplayHomeAsUpEnabled makes the icon
            // clickable. The click arrives as android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set del colore sfondo
        fileListView = findViewById(R.id.id_FileListView);
        // The stored colour is applied when the screen opens. The reset menu item applies it again
        // after changing it.
        fileListView.setBackgroundColor(AppState.dirBackgroundColor);

        // fileListView has already been looked up when the first scan starts. The row click
        // listener is attached only after the scan has started.
        startScan();

        // Listener per il click sulla riga della lista
        if (fileListView != null) {
            AppState.addLog(logTag + " selezionaRiga");
            fileListView.setOnItemClickListener(new DirItemClickListener(this));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Dichiaro che la action bar conterrà il menu menu_dir
        AppState.addLog(logTag + " onCreateOptionsMenu");
        // Each time invalidateOptionsMenu is called in onOptionsItemSelected, this method runs
        // again. It rebuilds every checked state from the current AppState values.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_dir, menu);

        // Dimensione file
        if (AppState.showFileSizes == 0) {
            // showFileSizes 0 checks the "no size" item. Any other value checks the "show size"
            // item.
            menu.findItem(R.id.dir_dimensione_assente).setChecked(true);
            menu.findItem(R.id.dir_dimensione_presente).setChecked(false);
        } else {
            menu.findItem(R.id.dir_dimensione_assente).setChecked(false);
            menu.findItem(R.id.dir_dimensione_presente).setChecked(true);
        }

        // Imposto i vari parametri del SORT ORDER
        if (AppState.sortOrderDir == 0) {
            // sortOrderDir 0 checks name A–Z, 1 date "meno", 2 name Z–A and 3 date "piu".
            // onOptionsItemSelected writes the same mapping. Any other value leaves all four items
            // as inflated.
            menu.findItem(R.id.dir_ordine_nome_az).setChecked(true);
            menu.findItem(R.id.dir_ordine_data_meno).setChecked(false);
            menu.findItem(R.id.dir_ordine_nome_za).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_piu).setChecked(false);
        }
        if (AppState.sortOrderDir == 1) {
            menu.findItem(R.id.dir_ordine_nome_az).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_meno).setChecked(true);
            menu.findItem(R.id.dir_ordine_nome_za).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_piu).setChecked(false);
        }
        if (AppState.sortOrderDir == 2) {
            menu.findItem(R.id.dir_ordine_nome_az).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_meno).setChecked(false);
            menu.findItem(R.id.dir_ordine_nome_za).setChecked(true);
            menu.findItem(R.id.dir_ordine_data_piu).setChecked(false);
        }
        if (AppState.sortOrderDir == 3) {
            menu.findItem(R.id.dir_ordine_nome_az).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_meno).setChecked(false);
            menu.findItem(R.id.dir_ordine_nome_za).setChecked(false);
            menu.findItem(R.id.dir_ordine_data_piu).setChecked(true);
        }

        // Presentazione didascalie
        if (AppState.showCaptions == 0) {
            // showCaptions 0 checks "hidden" and any other value checks "shown".
            menu.findItem(R.id.dir_didascalie_nascoste).setChecked(true);
            menu.findItem(R.id.dir_didascalie_presenti).setChecked(false);
        } else {
            menu.findItem(R.id.dir_didascalie_nascoste).setChecked(false);
            menu.findItem(R.id.dir_didascalie_presenti).setChecked(true);
        }

        // Conta foto
        if (AppState.showPhotoCounter == 0) {
            // showPhotoCounter 0 checks the "absent" item and any other value checks the "present"
            // item.
            menu.findItem(R.id.dir_conta_foto_presente).setChecked(false);
            menu.findItem(R.id.dir_conta_foto_assente).setChecked(true);
        } else {
            menu.findItem(R.id.dir_conta_foto_presente).setChecked(true);
            menu.findItem(R.id.dir_conta_foto_assente).setChecked(false);
        }

        // Tipo di scroll delle foto
        if (AppState.photoAutoScroll == 0) {
            // The seconds submenu is visible only in automatic mode, so the delay can be chosen
            // only after automatic scrolling is enabled.
            menu.findItem(R.id.dir_scroll_manuale).setChecked(true);
            menu.findItem(R.id.dir_scroll_automatico).setChecked(false);
            menu.findItem(R.id.dir_scroll_secondi).setVisible(false);
        } else {
            menu.findItem(R.id.dir_scroll_manuale).setChecked(false);
            menu.findItem(R.id.dir_scroll_automatico).setChecked(true);
            menu.findItem(R.id.dir_scroll_secondi).setVisible(true);
        }

        // Setto i secondi di Rotazione salvati nel campo AppState.timeScroll
        menu.findItem(R.id.dir_scroll_1).setChecked(false);
        menu.findItem(R.id.dir_scroll_2).setChecked(false);
        menu.findItem(R.id.dir_scroll_3).setChecked(false);
        menu.findItem(R.id.dir_scroll_4).setChecked(false);
        menu.findItem(R.id.dir_scroll_5).setChecked(false);
        menu.findItem(R.id.dir_scroll_6).setChecked(false);
        menu.findItem(R.id.dir_scroll_7).setChecked(false);
        menu.findItem(R.id.dir_scroll_8).setChecked(false);
        menu.findItem(R.id.dir_scroll_9).setChecked(false);

        if (AppState.timeScroll == 1) menu.findItem(R.id.dir_scroll_1).setChecked(true);
        if (AppState.timeScroll == 2) menu.findItem(R.id.dir_scroll_2).setChecked(true);
        if (AppState.timeScroll == 3) menu.findItem(R.id.dir_scroll_3).setChecked(true);
        if (AppState.timeScroll == 4) menu.findItem(R.id.dir_scroll_4).setChecked(true);
        if (AppState.timeScroll == 5) menu.findItem(R.id.dir_scroll_5).setChecked(true);
        if (AppState.timeScroll == 6) menu.findItem(R.id.dir_scroll_6).setChecked(true);
        if (AppState.timeScroll == 7) menu.findItem(R.id.dir_scroll_7).setChecked(true);
        if (AppState.timeScroll == 8) menu.findItem(R.id.dir_scroll_8).setChecked(true);
        if (AppState.timeScroll == 9) menu.findItem(R.id.dir_scroll_9).setChecked(true);

        // Returning true makes the inflated menu appear.
        return true;
    }

    // Gestisco le azioni multiple della Action Bar
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        AppState.addLog(logTag + " onOptionsItemSelected");
        // These projections are used only to count rows in MediaStore before a capture. Their
        // column values are never read.
        final String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media._ID};
        final String[] videoProj = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media._ID};

        int id = item.getItemId();
        switch (id) {
            // Torna alla cartella principale ----------------------
            case android.R.id.home:
                // Home starts a fresh DirActivity for the main folder with startActivity, on top
                // of this one. No NUM_ELEMENTI or REQUEST is passed and this screen is not
                // finished.
                AppState.addLog(logTag + " onOptionsItemSelected home");
                Intent homeIntent = new Intent(this, DirActivity.class);
                homeIntent.putExtra("NOME_DIR", AppState.mainFolderPath);
                startActivity(homeIntent);
                break;

            // Apre la ImportActivity
            case R.id.imp_importa:
                // Import uses a plain startActivity, so no result comes back to this screen.
                AppState.addLog(logTag + " onOptionsItemSelected importa");
                Intent intent;
                intent = new Intent(this, ImportActivity.class);
                // A stored tree URI (anything other than "VUOTA") is turned into the folder that
                // ImportActivity starts from. Otherwise AppState.importStartFolder keeps its
                // previous value.
                if (AppState.authorizedTreeUri.compareTo("VUOTA") != 0)
                    AppState.importStartFolder = DocumentFile.fromTreeUri(this, Uri.parse(AppState.authorizedTreeUri));
                startActivity(intent);
                break;

            case R.id.dir_colore_sfondo:
                AppState.addLog(logTag + " onOptionsItemSelected colore sfondo DIR");
                // The colour screen is started through activityLauncher. REQUEST 113 here and 114
                // for the gallery let CallbackDispatcher tell the two results apart.
                Intent colorIntent = new Intent(this, ColorActivity.class);
                colorIntent.putExtra("OGGETTO", 5);
                colorIntent.putExtra("REQUEST", 113);
                activityLauncher.launch(colorIntent);
                break;

            case R.id.dir_sfondo_galleria:
                AppState.addLog(logTag + " onOptionsItemSelected colore sfondo galleria");
                Intent intentGalleria = new Intent(this, ColorActivity.class);
                intentGalleria.putExtra("OGGETTO", 4);
                intentGalleria.putExtra("REQUEST", 114);
                activityLauncher.launch(intentGalleria);
                break;

            // Ripristino parametri di default
            case R.id.dir_ripristino:
                // Restores the default settings. Fields written directly are followed by a put and
                // apply(), so memory and SharedPreferences agree. apply() writes asynchronously,
                // but the static fields already hold the new values, so code below reads them at
                // once.
                AppState.addLog(logTag + " onOptionsItemSelected ripristino");
                AppState.addLog(AppState.TAG + " setDefaultParametri");
                AppState.setAudioPhotoTimeScroll(5);
                AppState.setAudioPathDirFixed("VUOTO");
                AppState.setAudioPathDirScrolling("VUOTO");
                AppState.setAudioPathPhotoFixed("VUOTO");
                AppState.setAudioPhotoType(331);
                AppState.foldersWrittenFlag = 0;
                AppState.prefsEditor.putInt("key_cartelleScritte", 0);
                AppState.prefsEditor.apply();

                AppState.dirBackgroundColor = -983056;
                AppState.prefsEditor.putInt("key_coloreSfondoDir", AppState.dirBackgroundColor);
                AppState.prefsEditor.apply();

                AppState.galleryBackgroundColor = -13876952;
                AppState.prefsEditor.putInt("key_coloreSfondoGalleria", AppState.galleryBackgroundColor);
                AppState.prefsEditor.apply();

                AppState.importBackgroundColor = -16;
                AppState.prefsEditor.putInt("key_coloreSfondoImp", AppState.importBackgroundColor);
                AppState.prefsEditor.apply();

                AppState.showPhotoCounter = 1;
                AppState.prefsEditor.putInt("key_contaFoto", AppState.showPhotoCounter);
                AppState.prefsEditor.apply();

                AppState.openCount = 1;
                AppState.prefsEditor.putInt("key_contaOpen", AppState.openCount);
                AppState.prefsEditor.apply();

                AppState.closeCount = 0;
                AppState.prefsEditor.putInt("key_contaClose", AppState.closeCount);
                AppState.prefsEditor.apply();
                AppState.setInstructionsWrittenFlag(0);

                AppState.showCaptions = 0;
                AppState.prefsEditor.putInt("key_mostraDidascalie", AppState.showCaptions);
                AppState.prefsEditor.apply();

                AppState.setSortOrderDir(0);
                AppState.setSortOrderImport(3);
                AppState.returnToDir = 0;

                // The return path is set to AppState.currentPath and persisted together with
                // key_ritornoDir at 0.
                AppState.returnDirPath = AppState.currentPath;
                AppState.prefsEditor.putInt("key_ritornoDir", 0);
                AppState.prefsEditor.putString("key_pathDirRitorno", AppState.returnDirPath);
                AppState.prefsEditor.apply();

                AppState.setReturnToFile(0);
                AppState.photoAutoScroll = 0;
                AppState.prefsEditor.putInt("key_scrollFoto", AppState.photoAutoScroll);
                AppState.prefsEditor.apply();

                AppState.showFileSizes = 0;
                AppState.prefsEditor.putInt("key_dirDimensioneFile", AppState.showFileSizes);
                AppState.prefsEditor.apply();

                // Once the URI is reset to "VUOTA", the import and export items no longer rebuild
                // AppState.importStartFolder until a new URI is stored.
                AppState.authorizedTreeUri = "VUOTA";
                AppState.prefsEditor.putString("key_stringUriAutorizzata", AppState.authorizedTreeUri);
                AppState.prefsEditor.apply();

                AppState.setTimeScroll(5);

                // The reset rescans so that the list reflects the default size display and sort
                // order. The default background colour is then applied to the list.
                startScan();

                // Set del colore sfondo
                fileListView.setBackgroundColor(AppState.dirBackgroundColor);

                // reloadOnReturn and recolorOnReturn are raised only from a subfolder, never from the
                // main folder.
                if (dirPath.compareTo(AppState.mainFolderPath) != 0) {
                    AppState.reloadOnReturn = true;
                    AppState.recolorOnReturn = true;
                }
                break;

            // Nasconde la dimensione dei file
            case R.id.dir_dimensione_assente:
                // Hiding sizes is persisted, the menu is refreshed and the folder is rescanned. A
                // subfolder also raises reloadOnReturn, which onBackPressed leaves set.
                AppState.addLog(logTag + " onOptionsItemSelected dimensione_assente");
                AppState.showFileSizes = 0;
                AppState.prefsEditor.putInt("key_dirDimensioneFile", AppState.showFileSizes);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                startScan();
                if (dirPath.compareTo(AppState.mainFolderPath) != 0) {
                    AppState.reloadOnReturn = true;
                }
                break;

            // Mostra la dimensione dei file
            case R.id.dir_dimensione_presente:
                // Same as the branch above with showFileSizes 1, so file sizes appear after the
                // rescan.
                AppState.addLog(logTag + " onOptionsItemSelected dimensione_presente");
                AppState.showFileSizes = 1;
                AppState.prefsEditor.putInt("key_dirDimensioneFile", AppState.showFileSizes);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                startScan();
                if (dirPath.compareTo(AppState.mainFolderPath) != 0) {
                    AppState.reloadOnReturn = true;
                }
                break;

            // Modalità di scroll delle foto
            case R.id.dir_scroll_manuale:
                // Changes only the setting and the menu. There is no rescan.
                AppState.addLog(logTag + " onOptionsItemSelected scroll_manuale");
                AppState.photoAutoScroll = 0;
                AppState.prefsEditor.putInt("key_scrollFoto", AppState.photoAutoScroll);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;
            // Switching to automatic scrolling makes the seconds submenu visible on the next
            // onCreateOptionsMenu.
            case R.id.dir_scroll_automatico:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_automatico");
                AppState.photoAutoScroll = 1;
                AppState.prefsEditor.putInt("key_scrollFoto", AppState.photoAutoScroll);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;
            // Each of the nine seconds items passes its own number to setTimeScroll, and
            // onCreateOptionsMenu then checks the matching item.
            case R.id.dir_scroll_1:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_1");
                AppState.setTimeScroll(1);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_2:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_2");
                AppState.setTimeScroll(2);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_3:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_3");
                AppState.setTimeScroll(3);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_4:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_4");
                AppState.setTimeScroll(4);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_5:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_5");
                AppState.setTimeScroll(5);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_6:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_6");
                AppState.setTimeScroll(6);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_7:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_7");
                AppState.setTimeScroll(7);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_8:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_8");
                AppState.setTimeScroll(8);
                invalidateOptionsMenu();
                break;
            case R.id.dir_scroll_9:
                AppState.addLog(logTag + " onOptionsItemSelected scroll_9");
                AppState.setTimeScroll(9);
                invalidateOptionsMenu();
                break;

            // Impostazione ordine di visualizzazione in DIR
            case R.id.dir_ordine_nome_az:
                // Each sort item stores its code (name A–Z 0, Z–A 2, date "meno" 1, date "piu" 3)
                // and rescans, so the list is rebuilt in the new order.
                AppState.addLog(logTag + " onOptionsItemSelected ordine_nome_az");
                AppState.setSortOrderDir(0);
                invalidateOptionsMenu();
                startScan();
                break;
            case R.id.dir_ordine_nome_za:
                AppState.addLog(logTag + " onOptionsItemSelected ordine_nome_za");
                AppState.setSortOrderDir(2);
                invalidateOptionsMenu();
                startScan();
                break;
            case R.id.dir_ordine_data_meno:
                AppState.addLog(logTag + " onOptionsItemSelected ordine_data_meno");
                AppState.setSortOrderDir(1);
                invalidateOptionsMenu();
                startScan();
                break;
            case R.id.dir_ordine_data_piu:
                AppState.addLog(logTag + " onOptionsItemSelected ordine_data_piu");
                AppState.setSortOrderDir(3);
                invalidateOptionsMenu();
                startScan();
                break;

            // Visualizzazione didascalie
            case R.id.dir_didascalie_nascoste:
                // Captions affect only how items are displayed, so the list is not rescanned.
                AppState.addLog(logTag + " onOptionsItemSelected didascalie_nascoste");
                AppState.showCaptions = 0;
                AppState.prefsEditor.putInt("key_mostraDidascalie", AppState.showCaptions);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;
            case R.id.dir_didascalie_presenti:
                AppState.addLog(logTag + " onOptionsItemSelected didascalie_presenti");
                AppState.showCaptions = 1;
                AppState.prefsEditor.putInt("key_mostraDidascalie", AppState.showCaptions);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;

            // Conteggio foto
            case R.id.dir_conta_foto_assente:
                // Toggles the photo counter setting and refreshes the menu. There is no rescan.
                AppState.addLog(logTag + " onOptionsItemSelected conta_foto_assente");
                AppState.showPhotoCounter = 0;
                AppState.prefsEditor.putInt("key_contaFoto", AppState.showPhotoCounter);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;
            case R.id.dir_conta_foto_presente:
                AppState.addLog(logTag + " onOptionsItemSelected conta_foto_presente");
                AppState.showPhotoCounter = 1;
                AppState.prefsEditor.putInt("key_contaFoto", AppState.showPhotoCounter);
                AppState.prefsEditor.apply();
                invalidateOptionsMenu();
                break;

            // Statistiche ----------------------
            case R.id.dir_statistiche:
                // The statistics screen is a MessageActivity started with FUNZIONE 81 and ERRORE
                // 0. Its result returns under REQUEST 108.
                AppState.addLog(logTag + " onOptionsItemSelected Statistiche");
                callMessageActivity(81, 0);
                break;

            // Invio feedback via e-mail
            case R.id.dir_feedbak:
                // Builds an ACTION_SEND mail with the rfc822 type, a fixed recipient, subject and
                // body, and attaches the log file when it exists.
                AppState.addLog(logTag + " onOptionsItemSelected feedbak");
                String[] recipients = {"info@mail.example"};

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedbak App MyMeMo");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Please insert here your notes on app My MeMo .....");
                try {
                    // Allego il file, se presente
                    if (AppState.logFile != null) {
                        if (AppState.logFile.exists()) {
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // file is outside the provider's configured paths. The generic catch
                            // below logs this as a URI error, and no mail is sent.
                            Uri logFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.zenrotia.my_memo.fileprovider", AppState.logFile);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
                        }
                    }
                    // With no mail app, the user is shown MessageActivity with 80 and 10. Both
                    // catches below only log, and the user sees nothing.
                    if (emailIntent.resolveActivity(getPackageManager()) == null) {
                        callMessageActivity(80, 10);
                    } else {
                        feedbackLauncher.launch(emailIntent);
                    }
                } catch (ActivityNotFoundException ex) {
                    AppState.addLog(logTag + " onOptionsItemSelected, feedbak, ERRORE: ActivityNotFoundException ");
                    Log.e(logTag, "onOptionsItemSelected, feedbak, ERRORE: ActivityNotFoundException ");
                } catch (Exception e) {
                    AppState.addLog(logTag + " onOptionsItemSelected, feedbak, ERRORE: URI Exception ");
                    Log.e(logTag, "onOptionsItemSelected, feedbak, ERRORE: URI Exception ");
                }
                break;

            // Nuova cartella
            case R.id.dir_new_dir:
                // NewDFActivity receives the purpose "DIR", the parent path, the literal "NULL "
                // (including the trailing space) and REQUEST 110. The new-file item sends "FILE"
                // and 111.
                AppState.addLog(logTag + " onOptionsItemSelected new_dir");
                Intent newDirIntent = new Intent(this, NewDFActivity.class);
                newDirIntent.putExtra("SCOPO", "DIR");
                newDirIntent.putExtra("PATH", dirPath);
                newDirIntent.putExtra("OLD_FILE", "NULL ");
                newDirIntent.putExtra("REQUEST", 110);
                activityLauncher.launch(newDirIntent);
                break;

            case R.id.dir_new_file:
                AppState.addLog(logTag + " onOptionsItemSelected new_file");
                Intent newFileIntent = new Intent(this, NewDFActivity.class);
                newFileIntent.putExtra("SCOPO", "FILE");
                newFileIntent.putExtra("PATH", dirPath);
                newFileIntent.putExtra("OLD_FILE", "NULL ");
                newFileIntent.putExtra("REQUEST", 111);
                activityLauncher.launch(newFileIntent);
                break;

            case R.id.dir_new_audio:
                // The recorder receives this folder as NOME_DIR, and its result returns under
                // REQUEST 112.
                AppState.addLog(logTag + " onOptionsItemSelected new_audio");
                Intent audioIntent = new Intent(this, AudioRecActivity.class);
                audioIntent.putExtra("NOME_DIR", dirPath);
                audioIntent.putExtra("REQUEST", 112);
                activityLauncher.launch(audioIntent);
                break;

            // Scatto foto con la fotocamera ----------
            case R.id.dir_new_foto:
                // The image and video counts are taken before the camera starts, so they describe
                // MediaStore as it was before the capture. Both counts and dirPath go to
                // MediaRecoveryTask.
                AppState.addLog(logTag + " onOptionsItemSelected new_foto");
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
                int camFoto = cursor.getCount();
                cursor.close();
                Cursor cursorVideo = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProj, null, null, MediaStore.Video.Media.DATE_ADDED);
                int camVideo = cursorVideo.getCount();
                cursorVideo.close();

                Intent intentCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                if (intentCamera.resolveActivity(getPackageManager()) != null) {
                    newMediaLauncher.launch(intentCamera);
                    // launch() returns at once, so cameraOpen is already true when the task starts
                    // and before any result can reach newMediaLauncher. The task runs on
                    // AppState.executor, off the main thread.
                    AppState.cameraOpen = true;
                    AppState.executor.execute(new MediaRecoveryTask(camFoto, camVideo, this, dirPath));
                } else {
                    // With no camera app, neither count is used. The user sees MessageActivity
                    // 80/11 and the log records the miss.
                    callMessageActivity(80, 11);
                    AppState.addLog(logTag + " onOptionsItemSelected: dir_new_foto, nessuna app disponibile");
                }
                break;

            case R.id.dir_new_video:
                // Same flow as the photo item, with the video intent. Here the video count is
                // taken first, and a missing app shows MessageActivity 80/12.
                AppState.addLog(logTag + " onOptionsItemSelected new_video");
                Cursor cursorVideo2 = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProj, null, null, MediaStore.Video.Media.DATE_ADDED);
                int camVideo2 = cursorVideo2.getCount();
                cursorVideo2.close();

                Cursor cursor2 = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
                int camFoto2 = cursor2.getCount();
                cursor2.close();

                Intent intentVideo = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
                if (intentVideo.resolveActivity(getPackageManager()) != null) {
                    newMediaLauncher.launch(intentVideo);
                    AppState.cameraOpen = true;
                    AppState.executor.execute(new MediaRecoveryTask(camFoto2, camVideo2, this, dirPath));
                } else
                    callMessageActivity(80, 12);
                break;

            // Seleziona tutti i file della lista, escluse le cartelle
            case R.id.dir_seleziona_files:
                AppState.addLog(logTag + " onOptionsItemSelected seleziona_tutto");
                // No adapter or an empty list ends the branch at once without touching the
                // selection state.
                int rowCount = listAdapter != null ? listAdapter.getCount() : 0;
                if (rowCount == 0) {
                    return true;
                }
                boolean hasImages = false;
                boolean hasVideo = false;
                selecting = true;
                // selectedSize starts from 0, but AppState.selectedFileCount and
                // AppState.selectedEntries are not reset here, so this loop adds to whatever they
                // already hold.
                selectedSize = 0;
                // Folders ('A') are never checked. Each file is appended to AppState.selectedEntries,
                // increments selectedFileCount and adds its length to selectedSize. 'X' counts as video
                // and any other kind as image.
                for (int row = 0; row < rowCount; row++) {
                    // Rows are read through the list view and cast to FileEntry, so the adapter
                    // must supply FileEntry items.
                    FileEntry rowEntry = (FileEntry) fileListView.getItemAtPosition(row);
                    char kind = rowEntry.kind;
                    if (kind != 'A') {
                        fileListView.setItemChecked(row, true);
                        AppState.selectedEntries.add(rowEntry);
                        AppState.selectedFileCount++;
                        selectedSize += rowEntry.file.length();
                        if (kind == 'X') hasVideo = true;
                        else hasImages = true;
                    }
                }
                // If no file was counted, for example when only folders are listed, the branch
                // returns without changing the CAB state or the labels.
                if (AppState.selectedFileCount == 0) {
                    return true;
                }
                // Attivo il menu delle Utilities dei file da DIR
                AppState.cabState = 2;
                AppState.cabSelectionKind = 2;
                selectionLabel = "";
                String fileWord = AppState.selectedFileCount == 1 ? getString(R.string.dir_file) : getString(R.string.dir_files);
                // Example: 3 files with AppState.showFileSizes 1 give "3 <files> <size>"; with sizes
                // hidden, "3 <files>".
                if (AppState.showFileSizes == 1)
                    selectionLabel = String.format(Locale.getDefault(), "%d %s %s", AppState.selectedFileCount, fileWord, AppState.formatFileSize(2, selectedSize));
                else selectionLabel = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, fileWord);
                titleView.setText(selectionLabel);
                // For a select-all of files, rename, thumbnail change and frame extraction are
                // hidden and share is shown.
                cabMenu.findItem(R.id.cab_rename).setVisible(false);
                cabMenu.findItem(R.id.cab_condividi).setVisible(true);
                cabMenu.findItem(R.id.cab_cambia_miniatura).setVisible(false);
                cabMenu.findItem(R.id.cab_estrazione_fotogrammi).setVisible(false);
                // Mixed video and images give 1, only video gives 3 and only images give 2.
                // Example: two photos and one 'X' row give 1, which hides both cripto and decode.
                // A value of 0 matches no case and leaves hint and items unchanged.
                int mixedSelection;
                if (hasVideo && hasImages) mixedSelection = 1;
                else if (hasVideo) mixedSelection = 3;
                else if (hasImages) mixedSelection = 2;
                else mixedSelection = 0;
                switch (mixedSelection) {
                    case 1:
                        hintView.setText(AppState.buildCabMenuLabel(DirActivity.this, 52));
                        cabMenu.findItem(R.id.cab_cripto).setVisible(false);
                        cabMenu.findItem(R.id.cab_decode).setVisible(false);
                        break;
                    case 2:
                        hintView.setText(AppState.buildCabMenuLabel(DirActivity.this, 61));
                        cabMenu.findItem(R.id.cab_cripto).setVisible(true);
                        cabMenu.findItem(R.id.cab_decode).setVisible(false);
                        break;
                    case 3:
                        hintView.setText(AppState.buildCabMenuLabel(DirActivity.this, 62));
                        cabMenu.findItem(R.id.cab_cripto).setVisible(false);
                        cabMenu.findItem(R.id.cab_decode).setVisible(true);
                        break;
                }
                // Cleared once the labels and items are set, so later check changes again count as
                // made by the user.
                selecting = false;
                break;

            default:
                // Items not handled here go to the superclass, which returns false for unknown
                // ids.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        // The separator line marks in the log where a back press begins.
        AppState.addLog("----------------------------------------------------------------------------------------------------");
        AppState.addLog(logTag + " onBackPressed");
        // Only the main folder, where dirPath equals AppState.mainFolderPath, takes this branch. It
        // clears all CAB state, schedules ShutdownJob("BACK") 5 seconds later and closes every
        // activity of the task.
        if (dirPath.compareTo(AppState.mainFolderPath) == 0) {
            // Reset del menu CAB
            AppState.addLog(AppState.TAG + " resetMenuCAB");
            AppState.cabState = 1;
            AppState.cabSelectionKind = 0;
            AppState.cabAction = 0;
            AppState.keepSelection = 0;
            AppState.pasteSource = 0;
            AppState.rescanPending = 0;
            AppState.selectedFileCount = 0;
            AppState.selectedEntries.clear();
            AppState.selectedImportItems.clear();
            AppState.selectedUris.clear();
            // A single-thread scheduler runs ShutdownJob once. shutdown() right after schedule
            // does not cancel it, because by default a ScheduledThreadPoolExecutor still runs
            // delayed tasks that were queued before shutdown.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new ShutdownJob(this, "BACK"), 5, TimeUnit.SECONDS);
            scheduler.shutdown();
            // finishAffinity closes every activity in this task, including stacked subfolder
            // screens.
            finishAffinity();
        } else {
            // Example: opened with NUM_ELEMENTI 40 and itemCount now 41 raises reloadOnReturn. A flag
            // already true is never cleared here.
            if (!AppState.reloadOnReturn) {
                if (initialCount != itemCount) {
                    AppState.reloadOnReturn = true;
                }
            }
            // The launching intent is reused as the result, with its own REQUEST echoed back. A
            // missing REQUEST yields 0. The result is always RESULT_CANCELED.
            Intent intent = getIntent();
            Bundle extras = getIntent().getExtras();
            int requestCode = extras.getInt("REQUEST");
            intent.putExtra("REQUEST", requestCode);
            setResult(RESULT_CANCELED, intent);
            // super.onBackPressed finishes this activity, and the parent receives the result
            // through its activityLauncher.
            super.onBackPressed();
        }
    }

    /**
     * Starts MessageActivity with the given FUNZIONE and ERRORE codes (this class uses 81/0 and 80
     * with 10, 11 or 12). REQUEST 108 routes its result to CallbackDispatcher.
     */
    public final void callMessageActivity(int funzione, int errore) {
        AppState.addLog(logTag + " callMessageActivity");
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("FUNZIONE", funzione);
        intent.putExtra("ERRORE", errore);
        intent.putExtra("REQUEST", 108);
        activityLauncher.launch(intent);
    }

    /**
     * Opens a subfolder in a new DirActivity. The child reads NOME_DIR and NUM_ELEMENTI in
     * onCreate and, on back, echoes REQUEST 105 with RESULT_CANCELED to this screen's
     * activityLauncher.
     */
    public final void launchDirActivity(String path, int numeroElementi) {
        AppState.addLog(logTag + " callDirActivity");
        Intent intent = new Intent(this, DirActivity.class);
        intent.putExtra("NOME_DIR", path);
        intent.putExtra("NUM_ELEMENTI", numeroElementi);
        intent.putExtra("REQUEST", 105);
        activityLauncher.launch(intent);
    }
}
