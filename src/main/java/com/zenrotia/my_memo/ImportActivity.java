/*
 * Lets the user browse a folder granted through the Storage Access Framework, list what it holds,
 * and paste copies or moves into it from selections made elsewhere. onCreate either reuses the
 * stored tree grant or launches the folder picker, and both routes end in setupImport, which sets
 * the title and list and calls startScan. startScan starts FileTypes.initThread(324) and polls in
 * waitForScan until AppState.scanFinished, then rebuilds the adapter and calls setupActionMenu.
 * The paste mode reads selection state held in static AppState fields, asks for confirmation, and
 * launches FileProgressActivity. myOnActivityResult routes the returned REQUEST extra to a toast
 * and then resets AppState.keepSelection and rescanPending before finishing the mode, so
 * onDestroyActionMode clears the state and rescans.
 */
package com.zenrotia.my_memo;

import androidx.appcompat.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import app.tasks.StringMenuUtils;

import app.ui.AppState;
import app.ui.DocumentListAdapter;
import app.ui.FileEntry;
import app.ui.FileItem;
import app.ui.FileTypes;
import app.ui.CancelPasteDocumentsToImportListener;
import app.ui.CancelCopyFileToImportListener;
import app.ui.CancelMoveFileToImportListener;
import app.ui.CancelCopyFilesToImportListener;
import app.ui.CancelMoveFilesToImportListener;
import app.ui.ImportSelectAllTask;
import app.ui.CopyDocumentsToImportListener;
import app.ui.CopyFileToImportListener;
import app.ui.CopyFilesToImportListener;
import app.ui.MoveDocumentsToImportListener;
import app.ui.ImportListItemClickListener;
import app.ui.MoveFilesToImportListener;
import app.ui.MoveFileToImportListener;
import app.ui.ImportSelectionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import static app.tasks.StringMenuUtils.appendAndLog;
import static app.tasks.StringMenuUtils.appendTwoAndLog;
import static app.tasks.StringMenuUtils.newBuilderWith;
import static app.tasks.StringMenuUtils.setMenuItemsChecked;

/**
 * The listeners in app.ui are built with this activity as their first argument, and its fields are
 * public, so any of them may read or write this state alongside the static AppState fields.
 */
public class ImportActivity extends AppCompatActivity {

    /**
     * Used as the index of the first selected entry and as the "equal" result of
     * compareToIgnoreCase in the paste code.
     */
    public static final int ZERO = 0;
    /**
     * The folder being listed and pasted into. It comes from AppState.importStartFolder in
     * onCreate or from the picked tree URI, and startScan copies it into
     * AppState.importScanFolder.
     */
    public DocumentFile currentFolder;
    /**
     * Display name of currentFolder. setupImport takes the part after the last File.separator as
     * the action bar title.
     */
    public String currentPath;
    /**
     * Backing list for DocumentListAdapter. It holds the same FileItem references that
     * AppState.importScanItems held when the last 324 poll completed.
     */
    public ArrayList<FileItem> entries = new ArrayList<>();
    /**
     * Stays null until setupImport looks up R.id.id_FileListView, so code that can run before
     * that, such as setupActionMenu and case 141, checks it for null first.
     */
    public ListView fileListView;
    /**
     * True from construction until setupImport attaches the item click listener, so later calls to
     * setupImport do not attach another one.
     */
    public boolean listenerPending;
    /**
     * Prefix for every log line. setupImport appends "<title>" to it on each call.
     */
    public String logTag = "MMM_ImportActivity";
    /**
     * Launcher for the system folder picker. It is registered in the constructor, and its callback
     * either stores the picked tree or opens the error screen.
     */
    public androidx.activity.result.ActivityResultLauncher<Uri> folderPickerLauncher;
    /**
     * Number of children in currentFolder when setupImport ran. onBackPressed compares it with
     * fileCount.
     */
    public int initialCount;
    public TextView hintView;
    /**
     * Item count used as the maximum of the next scan's progress dialog. After a non-empty scan it
     * becomes the number of folders plus documents found.
     */
    public int fileCount;
    /**
     * A single launcher serves every child activity. Each intent carries a REQUEST extra, and the
     * callback routes on that extra instead of on a framework request code.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> resultLauncher;
    // menu CAB
    public android.view.ActionMode selectionActionMode;
    /**
     * Text shown in titleView after a select-all, for example "3 <dir_files>" when showFileSizes
     * is not 1.
     */
    public String selectionText;
    /**
     * True while a select-all thread and its 326 poll run. The poll sets it back to false in both
     * of its completion branches.
     */
    public boolean selecting = false;
    /**
     * Receives selectionText when a select-all poll finishes with at least one selected item.
     */
    public TextView titleView;
    /**
     * A new dialog is built by each waitForScan call that has more than 50 items. Use it only
     * while progressShown is true.
     */
    public ProgressDialog progressDialog;
    /**
     * True only between showing and dismissing progressDialog. Every setProgress and dismiss call
     * in the poll checks it.
     */
    public boolean progressShown;
    /**
     * The active paste mode, or null. setupActionMenu starts a mode only while this is null, and
     * onDestroyActionMode sets it back to null.
     */
    public android.view.ActionMode pasteActionMode;
    /**
     * Holds the timer from the latest waitForScan call. Each timer cancels itself, so this field
     * is not used to stop it.
     */
    public CountDownTimer pollTimer;

    /**
     * Both launchers are registered here, in the constructor. The AndroidX result API needs them
     * registered before the activity is started, and a call from a later lifecycle step would
     * throw.
     */
    public ImportActivity() {
        this.fileListView = null;
        this.listenerPending = true;
        // The callback drops any result without data or without a REQUEST extra. For routing to
        // happen, the child activity must send an intent back that still holds REQUEST, as
        // onBackPressed here does for its own caller.
        androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult> callback = result -> {
            Intent data = result.getData();
            if (data != null) {
                if (data.hasExtra("REQUEST")) {
                    // Only the result code travels with the request. The outcome of copy, move and
                    // delete is read afterwards from AppState.operationSucceeded and the count
                    // fields.
                    myOnActivityResult(result.getData().getExtras().getInt("REQUEST"), result.getResultCode());
                }
            }
        };
        this.resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), callback);
        // OpenDocumentTree hands back a null Uri when the user leaves the picker without choosing,
        // and that case goes to the error screen further down.
        androidx.activity.result.ActivityResultCallback<Uri> folderCallback = uri -> {
            appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, REQUEST_SCELTA_CARTELLA");
            if (uri != null) {
                // Taking the persistable read and write grant lets the same tree be reused after a
                // restart. The URI string is kept in authorizedTreeUri and in preferences so that onCreate
                // can skip the picker next time.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                AppState.authorizedTreeUri = uri.toString();
                AppState.prefsEditor.putString("key_stringUriAutorizzata", AppState.authorizedTreeUri);
                AppState.prefsEditor.apply();
                // fromTreeUri gives a DocumentFile for the root of the granted tree. Its name then
                // becomes currentPath, and so the title.
                this.currentFolder = DocumentFile.fromTreeUri(ImportActivity.this, uri);
                this.currentPath = this.currentFolder.getName();
                // Picking a folder leads to the same setupImport and scan as a valid stored folder
                // in onCreate.
                setupImport();
                return;
            }
            final String TAG = " callErrorActivity";
            AppState.addLog(this.logTag + TAG);
            AppState.addLog(this.logTag + TAG);
            // Opens MessageActivity with FUNZIONE 80, ERRORE 3 and REQUEST 140. When it returns,
            // case 140 calls onBackPressed and this activity closes, because there is no folder to
            // show.
            final Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("FUNZIONE", 80);
            intent.putExtra("ERRORE", 3);
            intent.putExtra("REQUEST", 140);
            this.resultLauncher.launch(intent);
        };
        // callFolderPicker launches this with a null starting location, which leaves the first
        // folder up to the system picker.
        this.folderPickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(), folderCallback);
    }

    /**
     * Called only from the resultLauncher callback. requestCode is the REQUEST extra read from the
     * result intent, and resultCode is used only by case 141.
     */
    private void myOnActivityResult(int requestCode, int resultCode) {
        String messaggio;
        AppState.addLog(this.logTag + String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode));

        switch (requestCode) {
            case 142: // IMPORT
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_IMP_ACTIVITY");
                // The paste mode is finished only when no paste is pending. When
                // AppState.reloadOnReturn is set, the folder is rescanned.
                if (AppState.keepSelection == 0) {
                    if (this.pasteActionMode != null) {
                        this.pasteActionMode.finish();
                    }
                }
                if (AppState.reloadOnReturn) {
                    startScan();
                }
                return;
            // ColorActivity is launched with REQUEST 141 from the imp_colore_import menu item.
            case 141: // COLORE_SFONDO
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_COLOR_SFONDO");
                if (resultCode == RESULT_CANCELED) {
                    // With RESULT_CANCELED, the list gets AppState.importBackgroundColor again.
                    // With any other result code only the cab_azione_annullata toast is shown. The
                    // null check covers a return before setupImport found the list.
                    if (this.fileListView != null) {
                        this.fileListView.setBackgroundColor(AppState.importBackgroundColor);
                    }
                    return;
                }
                Toast.makeText(this, getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
                return;
            // Reached after MessageActivity, which the picker callback opens when no folder was
            // chosen. onBackPressed finishes with RESULT_CANCELED, so the user goes back to the
            // caller.
            case 140: // ERR_ACTIVITY
                final String TAG = " onActivityResult, Costanti.REQUEST_IMP_ERR_ACTIVITY";
                AppState.addLog(this.logTag + TAG);
                onBackPressed();
                return;
            case 139: // SPOSTA_DOCUM_IMPDD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_SPOSTA_DOCUM_IMPDD");
                // AppState.operationSucceeded picks between a short toast with the moved count and
                // a long error toast that is also written to the log.
                if (AppState.operationSucceeded) {
                    // Multi-item move reports AppState.movedCount, copy reports copiedCount and
                    // delete deletedCount, e.g. "3 <cab_spostati_files>".
                    messaggio = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, getString(R.string.cab_spostati_files));
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_sposta), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_SPOSTA_DOCUM_IMPDD, "), getString(R.string.cab_errore_sposta));
                }
                // Clearing keepSelection before finishing makes onDestroyActionMode empty the paste
                // state, and rescanPending 1 makes it rescan the folder so the new items show up. Every
                // copy and move case below closes with the same pair.
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                // Finishing the mode runs onDestroyActionMode. With keepSelection 0 and
                // rescanPending 1 it clears the paste state and starts startScan.
                this.pasteActionMode.finish();
                return;
            // Multi-document copy: the same flow as 139, but the toast uses AppState.copiedCount
            // and cab_copiati_files.
            case 138: // COPIA_DOCUM_IMPDD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_COPIA_DOCUM_IMPDD");
                if (AppState.operationSucceeded) {
                    messaggio = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, getString(R.string.cab_copiati_files));
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_COPIA_DOCUM_IMPDD, "), getString(R.string.cab_errore_copia));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // confirmMoveDocument launches FileProgressActivity with REQUEST 137 after storing
            // AppState.sourceKind, and that kind picks the message below.
            case 137: // SPOSTA_1DOCUM_IMPDD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_SPOSTA_1DOCUM_IMPDD");
                if (AppState.operationSucceeded) {
                    // sourceKind holds the kind stored by the confirm dialog. 'A' picks the
                    // folder message and any other value picks the file message.
                    if (AppState.sourceKind == 'A') {
                        messaggio = getString(R.string.cab_spostato_dir);
                    } else {
                        messaggio = getString(R.string.cab_spostato_file);
                    }
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_sposta), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_SPOSTA_1DOCUM_IMPDD, "), getString(R.string.cab_errore_sposta));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // confirmCopyDocument launches FileProgressActivity with REQUEST 136, so a single
            // copied document or folder ends here.
            case 136: // COPIA_1DOCUM_IMPDD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_COPIA_1DOCUM_IMPDD");
                if (AppState.operationSucceeded) {
                    if (AppState.sourceKind == 'A') {
                        messaggio = getString(R.string.cab_copiato_dir);
                    } else {
                        messaggio = getString(R.string.cab_copiato_file);
                    }
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_COPIA_1DOCUM_IMPDD, "), getString(R.string.cab_errore_copia));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // Move of several File entries into the import folder: moved count on success, the
            // cab_errore_sposta toast and log on failure, then the same reset and finish.
            case 135: // SPOSTA_FILES_IMPFD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_SPOSTA_FILES_IMPFD");
                if (AppState.operationSucceeded) {
                    messaggio = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, getString(R.string.cab_spostati_files));
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_sposta), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_SPOSTA_FILES_IMPFD, "), getString(R.string.cab_errore_sposta));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // Copy of several File entries: copied count on success, the cab_errore_copia toast
            // and log on failure.
            case 134: // COPIA_FILES_IMPFD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_COPIA_FILES_IMPFD");
                if (AppState.operationSucceeded) {
                    messaggio = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, getString(R.string.cab_copiati_files));
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_COPIA_FILES_IMPFD, "), getString(R.string.cab_errore_copia));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // Move of a single File entry. sourceKind 'A' gives the folder message, as in 137.
            case 133: // SPOSTA_1FILE_IMPFD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_SPOSTA_1FILE_IMPFD");
                if (AppState.operationSucceeded) {
                    if (AppState.sourceKind == 'A') {
                        messaggio = getString(R.string.cab_spostato_dir);
                    } else {
                        messaggio = getString(R.string.cab_spostato_file);
                    }
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_sposta), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_SPOSTA_1FILE_IMPFD, "), getString(R.string.cab_errore_sposta));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // Copy of a single File entry. sourceKind 'A' gives the folder message, as in 136.
            case 132: // COPIA_1FILE_IMPFD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_COPIA_1FILE_IMPFD");
                if (AppState.operationSucceeded) {
                    if (AppState.sourceKind == 'A') {
                        messaggio = getString(R.string.cab_copiato_dir);
                    } else {
                        messaggio = getString(R.string.cab_copiato_file);
                    }
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
                    appendAndLog(new StringBuilder().append(this.logTag).append(" onActivityResult, Costanti.REQUEST_IMP_COPIA_1FILE_IMPFD, "), getString(R.string.cab_errore_copia));
                }
                AppState.keepSelection = 0;
                AppState.rescanPending = 1;
                this.pasteActionMode.finish();
                return;
            // The delete result counts from AppState.deletedCount, for example "2
            // <cab_cancellati_files>" after two items were deleted.
            case 131: // DELETE_DOCUM_IMPDD
                appendTwoAndLog(new StringBuilder(), this.logTag, " onActivityResult, Costanti.REQUEST_IMP_DELETE_DOCUM_IMPDD");
                if (AppState.operationSucceeded) {
                    messaggio = String.format(Locale.getDefault(), "%d %s", AppState.deletedCount, getString(R.string.cab_cancellati_files));
                    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.cab_errore_cancella), Toast.LENGTH_LONG).show();
                    AppState.addLog((this.logTag + " onActivityResult, Costanti.REQUEST_IMP_DELETE_DOCUM_IMPDD, ") + getString(R.string.cab_errore_cancella));
                }
                // Delete leaves keepSelection as it is and finishes selectionActionMode rather than
                // pasteActionMode. rescanPending 1 still asks for a rescan.
                AppState.rescanPending = 1;
                this.selectionActionMode.finish();
                return;
            // Unknown request codes are only logged. No action mode is finished and no rescan is
            // asked for.
            default:
                AppState.addLog(this.logTag + " onActivityResult, requestCode errato : " + requestCode);
        }
    }

    /**
     * Needs currentFolder and currentPath to be set, as both onCreate and the picker callback do
     * first. For example, currentPath "Download/Memo" gives lastIndexOf 8, start 9 and the title
     * "Memo". A path with no separator gives -1 + 1 = 0, so the whole name is used.
     */
    public final void setupImport() {
        int inizioNome = this.currentPath.lastIndexOf(File.separator) + 1;
        String titolo = this.currentPath.substring(inizioNome);
        final String PRIMARY = "primary";
        final String PRIMARY2 = "primary%3A";
        final String REPLACE2 = "Primary";
        final String ZERO = "0";

        // Only names that contain "primary" are touched, and only the exact "primary%3A" text is
        // replaced with "Primary". Any other text stays as it is.
        if (titolo.contains(PRIMARY)) {
            titolo = titolo.replace(PRIMARY2, REPLACE2);
        }
        if (titolo.contains(ZERO)) {
            titolo.replace(ZERO, REPLACE2);
        }

        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        getSupportActionBar().setTitle(titolo);
        // Each call adds another "<title>" to logTag. Picking a new folder in the same instance
        // makes it longer, for example "MMM_ImportActivity<Memo>".
        this.logTag += "<" + titolo + ">";
        AppState.addLog(this.logTag + " gestioneImport");
        this.fileListView = findViewById(R.id.id_FileListView);
        // The stored import color is applied before the first scan, so the list shows it from the
        // start.
        this.fileListView.setBackgroundColor(AppState.importBackgroundColor);
        // initialCount and fileCount start equal, both taken from the length of currentFolder.listFiles().
        // onBackPressed treats any later difference as a change.
        int numDocumenti = this.currentFolder.listFiles().length;
        this.fileCount = numDocumenti;        //numero documenti in cartella
        this.initialCount = numDocumenti;
        if (this.fileListView != null) {
            appendTwoAndLog(new StringBuilder(), this.logTag, " selezionaRiga");
            // The click listener gets this activity, and it is attached once no matter how many
            // times setupImport runs.
            if (this.listenerPending) {
                this.listenerPending = false;
                this.fileListView.setOnItemClickListener(new ImportListItemClickListener(this));
            }
        }
        // The first scan uses the count just read as its progress maximum, so a folder with more
        // than 50 children shows the dialog.
        startScan();
    }

    /**
     * aggiorna menu CAB, abilita CAB2
     */
    public final void setupActionMenu() {
        appendTwoAndLog(new StringBuilder(), this.logTag, " gestioneMenuCab");
        // Multi-choice selection is set up only while cabState is 1. select-all sets cabState to
        // 2, and onDestroyActionMode sets it back to 1.
        if (AppState.cabState == 1) {
            if (this.fileListView != null) {
                appendTwoAndLog(new StringBuilder(), this.logTag, " GestioneMenuCab6");
                // In CHOICE_MODE_MULTIPLE_MODAL a long press starts a selection action mode, which
                // ImportSelectionCallback handles. That mode is what case 131 finishes through
                // selectionActionMode.
                this.fileListView.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE_MODAL);
                this.fileListView.setMultiChoiceModeListener(new ImportSelectionCallback(this));
            }
        }
        // The paste mode starts only when keepSelection is 1 and pasteActionMode is still null.
        if (!(AppState.keepSelection != 1 || this.pasteActionMode != null)) {
            // The returned mode is kept so that result handling can finish it later.
            // ActionModeCallback.onCreateActionMode builds its title from
            // AppState.selectedFileCount.
            this.pasteActionMode = startActionMode(new ActionModeCallback());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dir);
        findViewById(R.id.idDirCoordinatorLayout);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which opens
        // DirActivity instead of going back.
        getSupportActionBar().setHomeButtonEnabled(true);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        appendTwoAndLog(new StringBuilder(), this.logTag, " onCreate");
        boolean permessoOK = false;
        // "VUOTA" in authorizedTreeUri means no folder is stored. In that case, or when the stored folder
        // fails the checks below, the user is sent to the folder picker.
        if (AppState.authorizedTreeUri.compareTo("VUOTA") != 0) {
            // The stored folder object is read from AppState.importStartFolder and not rebuilt
            // from the URI string. It must exist and be both readable and writable to be used.
            this.currentFolder = AppState.importStartFolder;
            if (this.currentFolder.exists() && this.currentFolder.canRead() && this.currentFolder.canWrite()) {
                // read and write access to the authorized tree document
                permessoOK = true;
            }
            if (permessoOK) {
                this.currentPath = this.currentFolder.getName();
                setupImport();
                return;
            }
            // A stored folder that fails any check is logged and the picker is opened. The stored
            // URI string itself is not cleared here.
            AppState.addLog((this.logTag + " onCreate, ERRORE: cartella non autorizzata ") + this.currentFolder.getName());
        }
        // Reached when no folder is stored or when the stored one failed a check.
        callFolderPicker();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final String TAG = " onCreateOptionsMenu";
        AppState.addLog(this.logTag + TAG);
        this.getMenuInflater().inflate(R.menu.menu_import, menu);

        if (AppState.sortOrderImport == 0) {
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_az, true, R.id.dir_ordine_data_meno, false);
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_za, false, R.id.dir_ordine_data_piu, false);
        }
        if (AppState.sortOrderImport == 1) {
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_az, false, R.id.dir_ordine_data_meno, true);
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_za, false, R.id.dir_ordine_data_piu, false);
        }
        if (AppState.sortOrderImport == 2) {
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_az, false, R.id.dir_ordine_data_meno, false);
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_za, true, R.id.dir_ordine_data_piu, false);
        }
        if (AppState.sortOrderImport == 3) {
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_az, false, R.id.dir_ordine_data_meno, false);
            setMenuItemsChecked(menu, R.id.dir_ordine_nome_za, false, R.id.dir_ordine_data_piu, true);
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        appendTwoAndLog(new StringBuilder(), this.logTag, " onBackPressed");
        // reloadOnReturn tells the caller whether the item count changed since setupImport. The 142
        // case reads it to decide on a rescan.
        if (this.initialCount == this.fileCount) {
            AppState.reloadOnReturn = false;
        } else {
            AppState.reloadOnReturn = true;
        }
        // The launching intent is sent back as the result data, so a REQUEST extra the caller set
        // comes back to its result callback for routing.
        final Intent data = getIntent();
        if (data != null) {
            String REQUEST = "REQUEST";
            if (data.hasExtra(REQUEST)) {
                data.putExtra(REQUEST, getIntent().getExtras().getInt(REQUEST));
            }
        }
        // The result code is always RESULT_CANCELED. Whether anything changed is reported through
        // AppState.reloadOnReturn, not through the code.
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Logs are flushed on every pause, so lines added by this activity are handed to
        // AppState.flushLogs even if the process is later killed.
        AppState.flushLogs(this, 510);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        AppState.addLog(this.logTag + " onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case android.R.id.home");
                // Going home starts DirActivity directly and finishes, so onBackPressed does not
                // run and AppState.reloadOnReturn is not updated on this path.
                intent = new Intent(this, DirActivity.class);
                // DirActivity is opened on AppState.mainFolderPath, not on the import folder.
                intent.putExtra("NOME_DIR", AppState.mainFolderPath);
                startActivity(intent);
                finish();
                return true;
            case R.id.dir_ordine_nome_za:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case R_id_dir_ordine_nome_za");
                // Order 2 matches the dir_ordine_nome_za item, as in onCreateOptionsMenu.
                AppState.setSortOrderImport(2);
                invalidateOptionsMenu();
                startScan();
                return true;
            case R.id.dir_ordine_data_piu:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case R_id_dir_ordine_data_piu");
                // Order 3 matches dir_ordine_data_piu.
                AppState.setSortOrderImport(3);
                invalidateOptionsMenu();
                startScan();
                return true;
            case R.id.dir_ordine_nome_az:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case R_id_dir_ordine_nome_az");
                // Order 0 matches dir_ordine_nome_az.
                AppState.setSortOrderImport(0);
                invalidateOptionsMenu();
                startScan();
                return true;
            case R.id.dir_ordine_data_meno:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case R_id_dir_ordine_data_meno");
                // Order 1 matches dir_ordine_data_meno.
                AppState.setSortOrderImport(1);
                invalidateOptionsMenu();
                startScan();
                return true;
            case R.id.imp_colore_import:
                AppState.addLog(this.logTag + " onOptionsItemSelected, case R_id_imp_colore_import");
                intent = new Intent(this, ColorActivity.class);
                // The color screen gets OGGETTO 6 and REQUEST 141, and its result is handled by
                // case 141.
                intent.putExtra("OGGETTO", 6);
                intent.putExtra("REQUEST", 141);
                this.resultLauncher.launch(intent);
                return true;
            case R.id.imp_importa:
                appendTwoAndLog(new StringBuilder(), this.logTag, " onOptionsItemSelected, case R_id_imp_importa");
                // Storing "VUOTA" makes the new instance's onCreate skip the stored folder and
                // open the picker, so the user can choose another import folder.
                AppState.authorizedTreeUri = "VUOTA";
                AppState.prefsEditor.putString("key_stringUriAutorizzata", "VUOTA");
                AppState.prefsEditor.apply();
                intent = new Intent(this, ImportActivity.class);
                // The new instance is started before this one finishes, so the picker opens in a
                // fresh activity with a fresh logTag and fresh counts.
                startActivity(intent);
                finish();
                return true;
            case R.id.dir_seleziona_files:
                appendTwoAndLog(new StringBuilder(), this.logTag, " onOptionsItemSelected, case R_id_dir_seleziona_files");
                // Select-all runs only when the list has rows. scanFinished is cleared before the
                // thread starts so the 326 poll waits for it.
                int rowCount = 0;
                if (this.fileListView != null) {
                    rowCount = this.fileListView.getCount();
                }
                if (rowCount != 0) {
                    this.selecting = true;
                    AppState.scanFinished = false;
                    // The select-all work runs on its own thread over the current list, while the
                    // 326 poll updates the UI on the main thread.
                    new Thread(new ImportSelectAllTask(this.fileListView)).start();
                    // rowCount becomes the dialog maximum. For example, 120 rows show a dialog
                    // whose progress follows AppState.selectedFileCount up to 120.
                    waitForScan(326, rowCount);
                    return true;
                }
                return true;
            default:
                appendTwoAndLog(new StringBuilder(), this.logTag, " onOptionsItemSelected, ERRORE case ignoto");
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * funzione 324 refreshes the list after startScan, and 326 checks the selected rows after
     * select-all. maxCount becomes the dialog's maximum.
     */
    public final void waitForScan(int funzione, int maxCount) {
        final String TAG = " attesaScansione";
        appendTwoAndLog(new StringBuilder(), this.logTag, TAG);
        this.progressShown = false;
        // The progress dialog is shown only above 50 items: 51 shows it, 50 does not. progressShown
        // records whether it exists, and every later use of progressDialog is guarded by that
        // flag.
        if (maxCount > 50) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setTitle(getString(R.string.fpa_attesa));
            this.progressDialog.setMessage(getString(R.string.fpa_incorso));
            this.progressDialog.setMax(maxCount);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
            // Making the dialog non-cancelable after show() still applies, so the user cannot
            // dismiss it before the poll does.
            this.progressDialog.setCancelable(false);
            this.progressShown = true;
        }
        // With Long.MAX_VALUE as the duration, the timer never finishes on its own. It ticks every
        // 50 ms until onTick cancels it, and that happens only once AppState.scanFinished is true.
        // Callers must set scanFinished to false before starting the work, or the first tick ends
        // the poll at once.
        this.pollTimer = new CountDownTimer(Long.MAX_VALUE, 50L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (funzione == 324) {
                    if (ImportActivity.this.progressShown) {
                        // For 324, progress is the sum of AppState.scannedDirCount and
                        // AppState.scannedFileCount, the same two counters read below as the folder and
                        // document counts.
                        ImportActivity.this.progressDialog.setProgress(AppState.scannedDirCount + AppState.scannedFileCount);
                    }
                }
                // For 326, progress follows AppState.selectedFileCount, the number of rows the
                // select-all has taken so far.
                if (funzione == 326) {
                    if (ImportActivity.this.progressShown) {
                        ImportActivity.this.progressDialog.setProgress(AppState.selectedFileCount);
                    }
                }
                if (!AppState.scanFinished) {
                    return;
                }

                // Cancelling first makes the completion work below run only once per scan.
                // The timer cancels itself: pollTimer may already hold a newer scan's timer.
                cancel();

                // Completion of a scan: rebuild entries, set the subtitle, attach a new adapter,
                // and set up the action menus again.
                if (funzione == 324) {
                    final String TAG_DOPO = " scansioneImpDopo";
                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, TAG_DOPO);
                    // entries is rebuilt from AppState.importScanItems on every scan. With an empty
                    // result it stays empty and the adapter shows an empty list.
                    ImportActivity.this.entries.clear();
                    String EMPTY = "";
                    // An empty result sets the empty-folder subtitle and leaves fileCount as it
                    // was.
                    if (AppState.importScanItems.size() == 0) {
                        ImportActivity.this.getSupportActionBar().setSubtitle(getString(R.string.dir_cartella_vuota)); //cartella vuota
                    }
                    if (AppState.importScanItems.size() > 0) {
                        for (FileItem fileEntry : AppState.importScanItems) {
                            // The scanned FileItem objects are added as they are, so entries and
                            // AppState.importScanItems share the same items.
                            ImportActivity.this.entries.add(fileEntry);
                        }
                        int numDirs = AppState.scannedDirCount;
                        int numDocs = AppState.scannedFileCount;
                        // fileCount changes only for a non-empty result. onBackPressed compares it
                        // with maxCount, and startScan uses it to decide on the next progress
                        // dialog.
                        ImportActivity.this.fileCount = numDirs + numDocs;
                        // Each part is empty for a count of 0, singular for 1 and plural above 1.
                        // For example, 1 folder and 3 documents give "1 <dir_cartella> - 3
                        // <dir_files>", while 2 folders and no documents give just "2
                        // <dir_cartelle>".
                        String dirString = EMPTY;
                        if (numDirs == 1) {
                            dirString = String.format(Locale.getDefault(), "%d %s", numDirs, getString(R.string.dir_cartella));
                        }
                        if (numDirs > 1) {
                            dirString = String.format(Locale.getDefault(), "%d %s", numDirs, getString(R.string.dir_cartelle));
                        }
                        String filesString = EMPTY;
                        if (numDocs == 1) {
                            filesString = String.format(Locale.getDefault(), "%d %s", numDocs, getString(R.string.dir_file));
                        }
                        if (numDocs > 1) {
                            filesString = String.format(Locale.getDefault(), "%d %s", numDocs, getString(R.string.dir_files));
                        }
                        if (numDirs == 0) {
                            ImportActivity.this.getSupportActionBar().setSubtitle(filesString);
                        }
                        if (numDocs == 0) {
                            ImportActivity.this.getSupportActionBar().setSubtitle(dirString);
                        }
                        if (numDirs > 0 && numDocs > 0) {
                            ImportActivity.this.getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s - %s", dirString, filesString));
                        }
                    }
                    // A new adapter is built for every scan, so the list always reflects the
                    // latest entries.
                    final DocumentListAdapter adapter = new DocumentListAdapter(ImportActivity.this, ImportActivity.this.entries);
                    ImportActivity.this.fileListView.setAdapter(adapter);
                    // Calling setupActionMenu here sets up multi-choice on the fresh list, and it
                    // can start the paste mode once the folder is shown.
                    setupActionMenu();

                    if (ImportActivity.this.progressShown) {
                        ImportActivity.this.progressDialog.dismiss();
                        ImportActivity.this.progressShown = false;
                    }
                }
                if (funzione == 326) {
                    // When nothing was selected, no rows are checked and the title is left alone.
                    // Only the flag and the dialog are reset.
                    if (AppState.selectedFileCount == 0) {
                        ImportActivity.this.selecting = false;
                        if (ImportActivity.this.progressShown) {
                            ImportActivity.this.progressDialog.dismiss();
                            ImportActivity.this.progressShown = false;
                        }
                        return;
                    }
                    for (Integer idx : AppState.selectedIds) {
                        // AppState.selectedIds holds list positions, and each one is checked on
                        // the list view.
                        ImportActivity.this.fileListView.setItemChecked(idx, true);
                    }
                    // The word depends on the count: 1 gives dir_file and any other count gives
                    // dir_files.
                    String paroleString = getString(AppState.selectedFileCount == 1 ? R.string.dir_file : R.string.dir_files);
                    // select-all sets cabState and cabSelectionKind to 2, and onDestroyActionMode
                    // resets them to 1 and 0.
                    AppState.cabState = 2;
                    AppState.cabSelectionKind = 2;
                    ImportActivity.this.selectionText = "";
                    if (AppState.showFileSizes == 1) {
                        // With one item, the text also carries AppState.formatFileSize(2,
                        // AppState.selectedTotalSize), e.g. "1 <dir_file> <size>".
                        ImportActivity.this.selectionText = String.format(Locale.getDefault(), "%d %s %s", AppState.selectedFileCount, paroleString, AppState.formatFileSize(2, AppState.selectedTotalSize));
                    } else {
                        // For example, 12 selected items give "12 <dir_files>".
                        ImportActivity.this.selectionText = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, paroleString);
                    }
                    ImportActivity.this.titleView.setText(ImportActivity.this.selectionText);
                    ImportActivity.this.selecting = false;

                    if (ImportActivity.this.progressShown) {
                        ImportActivity.this.progressDialog.dismiss();
                        ImportActivity.this.progressShown = false;
                    }
                }
            }

            // With a Long.MAX_VALUE duration this is never reached in practice. Each timer ends
            // through cancel() in onTick.
            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Launching with null gives the picker no starting location. The result reaches folderCallback
     * from the constructor.
     */
    public final void callFolderPicker() {
        appendTwoAndLog(new StringBuilder(), this.logTag, " callSceltaCartella");
        this.folderPickerLauncher.launch(null);
    }


    /**
     * Runs the paste mode that setupActionMenu starts while AppState.keepSelection is 1. It checks
     * the destination for name clashes, asks for confirmation, and clears or keeps the selection
     * when the mode ends.
     */
    public final class ActionModeCallback implements android.view.ActionMode.Callback {

        @Override
        public final boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_cab2, menu);
            appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestionMenuCab3 onCreateActionMode");
            String titolo = "";
            if (AppState.selectedFileCount == 1) {
                titolo = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, getString(R.string.dir_file));
            }
            if (AppState.selectedFileCount > 1) {
                titolo = String.format(Locale.getDefault(), "%d %s", AppState.selectedFileCount, getString(R.string.dir_files));
            }
            if (AppState.selectedFileCount == 0) {
                titolo = String.format(Locale.getDefault(), "1 %s", getString(R.string.dir_cartella));
            }
            mode.setTitle(titolo);
            menu.findItem(R.id.cab_esporta).setVisible(false);
            mode.setSubtitle(R.string.cab_subtitle2);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change, since nothing here
            // needs updating after creation.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            AppState.addLog(ImportActivity.this.logTag + " GestionMenuCab3 onActionItemClicked");
            switch (item.getItemId()) {
                case R.id.cab_annulla2:
                    // Clearing keepSelection first makes onDestroyActionMode empty the selection
                    // lists and reset the cab fields to their defaults.
                    AppState.keepSelection = 0;
                    mode.finish();
                    return true;
                case R.id.cab_incolla: {
                    int numEntries;

                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla");
                    // pasteSource picks the source: 1 takes File entries from AppState.selectedEntries
                    // and 3 takes entries from AppState.selectedImportItems; any other value ends the
                    // mode. cabSelectionKind then picks a single folder (1) or a set of files (2), and
                    // cabAction picks copy (1) or move (2); any other cabAction ends the mode.
                    switch (AppState.pasteSource) {
                        case 1:
                            appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla, Costanti.MENU_CAB3_ATTIVATO_DIR");
                            if (AppState.selectedEntries.size() == ZERO) {
                                Log.e(ImportActivity.this.logTag, "IMP3 onActionItemClicked, ERRORE: non vi sono file da copiare, spostare dalla DIR!");
                                appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla, ERRORE: non vi sono file da copiare, spostare dalla DIR!");
                                AppState.keepSelection = 0;
                            } else {
                                // Single-folder paste from a File entry. Only the first selected
                                // entry is used.
                                if (AppState.cabSelectionKind == 1) {
                                    final DocumentFile toFolder = ImportActivity.this.currentFolder;
                                    final String TAG = " incollaCartellaImpFD";
                                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, TAG);
                                    FileEntry fileEntry = AppState.selectedEntries.get(ZERO);
                                    final char kind = fileEntry.kind;
                                    final String docName = fileEntry.name;
                                    final String DEBUG_ESISTE = " incollaCartellaImpDF, cartella già esistente : ";
                                    String DEBUG_NON_CARTELLA = " incollaCartellaImpDF, ERRORE: non è una cartella : ";
                                    final String DEBUG_LOG = "incollaCartellaImpDF, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    final String DEBUG = " incollaCartellaImpDF, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    // Kind 'A' marks a folder. Any other kind is refused with the
                                    // copy-error toast, because this branch pastes folders only.
                                    if (kind == 'A') {
                                        File dir = fileEntry.file;
                                        final DocumentFile[] files = toFolder.listFiles();
                                        boolean esiste = false;
                                        for (DocumentFile file : files) {
                                            final String nomeFile = file.getName();
                                            // Name clashes are checked case-insensitively, and
                                            // only against folders.
                                            if (file.isDirectory() && nomeFile.compareToIgnoreCase(docName) == ZERO) {
                                                AppState.addLog(ImportActivity.this.logTag + DEBUG_ESISTE + nomeFile);
                                                esiste = true;
                                                break;
                                            }
                                        }
                                        if (esiste) {
                                            Toast.makeText(ImportActivity.this, getString(R.string.cab_esiste_dir), Toast.LENGTH_LONG).show();
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        } else if (AppState.cabAction == 1) {
                                            // With no clash, copy or move goes to a confirmation
                                            // dialog. The mode stays open until the user answers
                                            // or the result comes back.
                                            ImportActivity.this.confirmCopyFile(kind, mode, toFolder, dir);
                                        } else if (AppState.cabAction == 2) {
                                            ImportActivity.this.confirmMoveFile(kind, mode, toFolder, dir);
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }
                                    } else {
                                        AppState.addLog(ImportActivity.this.logTag + DEBUG_NON_CARTELLA + docName);
                                        Toast.makeText(ImportActivity.this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                }
                                // Both cabSelectionKind checks run in turn. Only one can match a given
                                // value, so at most one branch acts.
                                if (AppState.cabSelectionKind == 2) {
                                    final DocumentFile toFolder = ImportActivity.this.currentFolder;
                                    final String TAG = " incollaFilesImpFD";
                                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, TAG);

                                    // The loop walks a copy so that entries can be removed from
                                    // AppState.selectedEntries while it iterates. Here every child
                                    // is compared, files and folders alike. For example, sources
                                    // "a.txt" and "B.txt" with an existing "b.txt" drop "B.txt"
                                    // and leave one entry, which then gets the single-file dialog.
                                    for (FileEntry fileEntry : new ArrayList<>(AppState.selectedEntries)) {
                                        final String nome = fileEntry.file.getName();
                                        final DocumentFile[] files = toFolder.listFiles();
                                        for (DocumentFile file : files) {
                                            final String nomeFile = file.getName();
                                            if (nomeFile.compareToIgnoreCase(nome) == ZERO) {
                                                Toast.makeText(ImportActivity.this, getString(R.string.cab_esiste_file) + " - " + nome, Toast.LENGTH_LONG).show();
                                                AppState.selectedEntries.remove(fileEntry);
                                            }
                                        }
                                    }
                                    // The count after removing clashes picks the path: 0 ends the
                                    // mode, 1 opens the single-file dialog, and more than 1 opens
                                    // the batch dialog.
                                    final int numFiles = AppState.selectedEntries.size();
                                    final String DEBUG_LOG = "incollaFilesImpDF, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    if (numFiles == 0) {
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                    if (numFiles == 1) {
                                        final FileEntry fileEntry = AppState.selectedEntries.get(ZERO);
                                        final char kind = fileEntry.kind;
                                        final File file = fileEntry.file;
                                        final String DEBUG = " incollaFilesImpDF, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                        if (AppState.cabAction == 1) {
                                            ImportActivity.this.confirmCopyFile(kind, mode, toFolder, file);
                                        } else if (AppState.cabAction == 2) {
                                            ImportActivity.this.confirmMoveFile(kind, mode, toFolder, file);
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }
                                    }
                                    if (numFiles > 1) {
                                        String DEBUG = " incollaFilesImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                        if (AppState.cabAction == 1) {
                                            // The batch dialog names the destination in its title
                                            // and shows the count, for example "4
                                            // <cab_conferma_n_files>". It cannot be cancelled, so
                                            // one of the two buttons must be chosen. Copy and move
                                            // use different listeners for both buttons.
                                            androidx.appcompat.app.AlertDialog.Builder builderFiles =
                                                    new androidx.appcompat.app.AlertDialog.Builder(ImportActivity.this);
                                            builderFiles.setIcon(R.drawable.ic_svg_dialog_alert);
                                            builderFiles.setTitle(ImportActivity.this.getString(R.string.cab_conferma_copia) + " " + toFolder.getName());
                                            String testoMess = String.format(Locale.getDefault(), "%d %s", numFiles, getString(R.string.cab_conferma_n_files));
                                            builderFiles.setMessage(testoMess);
                                            builderFiles.setCancelable(false);
                                            builderFiles.setPositiveButton(ImportActivity.this.getString(R.string.mrf_si), new CopyFilesToImportListener(ImportActivity.this, toFolder));
                                            builderFiles.setNegativeButton(ImportActivity.this.getString(R.string.mrf_no), new CancelCopyFilesToImportListener(ImportActivity.this, mode));
                                            builderFiles.show();
                                        } else if (AppState.cabAction == 2) {
                                            androidx.appcompat.app.AlertDialog.Builder builderFiles =
                                                    new androidx.appcompat.app.AlertDialog.Builder(ImportActivity.this);
                                            builderFiles.setIcon(R.drawable.ic_svg_dialog_alert);
                                            builderFiles.setTitle(ImportActivity.this.getString(R.string.cab_conferma_sposta) + " " + toFolder.getName());
                                            String testoMess = String.format(Locale.getDefault(), "%d %s", numFiles, getString(R.string.cab_conferma_n_files));
                                            builderFiles.setMessage(testoMess);
                                            builderFiles.setCancelable(false);
                                            builderFiles.setPositiveButton(ImportActivity.this.getString(R.string.mrf_si), new MoveFilesToImportListener(ImportActivity.this, toFolder));
                                            builderFiles.setNegativeButton(ImportActivity.this.getString(R.string.mrf_no), new CancelMoveFilesToImportListener(ImportActivity.this, mode));
                                            builderFiles.show();
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }
                                    }
                                }
                            }
                            break;
                        // Paste from DocumentFile sources in AppState.selectedImportItems. It runs
                        // the same checks and dispatch as case 1, but uses the document confirm
                        // methods and document listeners.
                        case 3: {
                            appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla, Costanti.MENU_CAB3_ATTIVATO_IMPORT");
                            numEntries = AppState.selectedImportItems.size();
                            if (numEntries == 0) {
                                Log.e(ImportActivity.this.logTag, "IMP3 onActionItemClicked, ERRORE: non vi sono file da importare dalla Import!");
                                AppState.addLog(ImportActivity.this.logTag + " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla, ERRORE: non vi sono file da importare dalla Import!");
                                AppState.keepSelection = 0;
                                mode.finish();
                            } else {
                                if (AppState.cabSelectionKind == 1) {
                                    final DocumentFile toFolder = ImportActivity.this.currentFolder;
                                    final String TAG = " incollaCartellaImpDD";
                                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, TAG);
                                    // Only the first selected item is used. Its name is compared
                                    // case-insensitively with the folders already in the
                                    // destination.
                                    final FileItem entry = AppState.selectedImportItems.get(ZERO);
                                    final char kind = entry.kind;
                                    final DocumentFile source = entry.source;
                                    final String sourceName = source.getName();
                                    final String DEBUG_LOG = "incollaCartellaImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    final String DEBUG = " incollaCartellaImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    boolean esiste = false;
                                    DocumentFile[] children = toFolder.listFiles();
                                    for (DocumentFile child : children) {
                                        // Only folders are compared with the
                                        // source name.
                                        if (child.isDirectory() == false) continue;
                                        final String childName = child.getName();
                                        if (childName.compareToIgnoreCase(sourceName) == 0) {
                                            esiste = true;
                                            Toast.makeText(ImportActivity.this, getString(R.string.cab_esiste_dir), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                    }
                                    // With no clash, the choice goes to confirmCopyDocument or
                                    // confirmMoveDocument. With a clash, the toast has already
                                    // been shown and the mode ends.
                                    if (esiste == false) {
                                        if (AppState.cabAction == 1) {
                                            ImportActivity.this.confirmCopyDocument(kind, source, toFolder, mode);
                                        } else if (AppState.cabAction == 2) {
                                            ImportActivity.this.confirmMoveDocument(kind, source, toFolder, mode);
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }
                                    } else {
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                }
                                if (AppState.cabSelectionKind == 2) {
                                    final DocumentFile toFolder = ImportActivity.this.currentFolder;
                                    final String TAG = " incollaDocumentsImpDD";
                                    appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, TAG);

                                    // The loop walks a copy so that clashing items can be removed
                                    // from AppState.selectedImportItems while it runs. Every
                                    // child, file or folder, is compared with the source name
                                    // ignoring case.
                                    for (FileItem entry : new ArrayList<>(AppState.selectedImportItems)) {
                                        final DocumentFile sourceDoc = entry.source;
                                        final String nome = sourceDoc.getName();
                                        final DocumentFile[] files = toFolder.listFiles();
                                        for (DocumentFile file : files) {
                                            final String nomeFile = file.getName();
                                            if (nomeFile.compareToIgnoreCase(nome) == 0) {
                                                Toast.makeText(ImportActivity.this, getString(R.string.cab_esiste_file) + " - " + nome, Toast.LENGTH_LONG).show();
                                                AppState.selectedImportItems.remove(entry);
                                            }
                                        }
                                    }
                                    final int numElementi = AppState.selectedImportItems.size();
                                    final String DEBUG_LOG = "incollaDocumentsImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                    if (numElementi == 0) {
                                        AppState.keepSelection = 0;
                                        mode.finish();
                                    }
                                    if (numElementi == 1) {
                                        final String DEBUG = " incollaDocumentsImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                        final FileItem entry = AppState.selectedImportItems.get(0);
                                        final char kind = entry.kind;
                                        final DocumentFile source = entry.source;
                                        if (AppState.cabAction == 1) {
                                            ImportActivity.this.confirmCopyDocument(kind, source, toFolder, mode);
                                        } else if (AppState.cabAction == 2) {
                                            ImportActivity.this.confirmMoveDocument(kind, source, toFolder, mode);
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }

                                    }
                                    // The batch dialog uses CopyDocumentsToImportListener or
                                    // MoveDocumentsToImportListener for yes. Both actions share
                                    // CancelPasteDocumentsToImportListener for no.
                                    if (numElementi > 1) {

                                        final String DEBUG = " incollaDocumentsImpDD, ERRORE: Opzioni.menuCab6Azione non previsto : ";
                                        if (AppState.cabAction == 1) {
                                            androidx.appcompat.app.AlertDialog.Builder builderFiles =
                                                    new androidx.appcompat.app.AlertDialog.Builder(ImportActivity.this);
                                            builderFiles.setIcon(R.drawable.ic_svg_dialog_alert);
                                            builderFiles.setTitle(ImportActivity.this.getString(R.string.cab_conferma_copia) + " " + toFolder.getName());
                                            String testoMess = String.format(Locale.getDefault(), "%d %s", numElementi, getString(R.string.cab_conferma_n_files));
                                            builderFiles.setMessage(testoMess);
                                            builderFiles.setCancelable(false);
                                            builderFiles.setPositiveButton(ImportActivity.this.getString(R.string.mrf_si), new CopyDocumentsToImportListener(ImportActivity.this, toFolder));
                                            builderFiles.setNegativeButton(ImportActivity.this.getString(R.string.mrf_no), new CancelPasteDocumentsToImportListener(ImportActivity.this, mode));
                                            builderFiles.show();
                                        } else if (AppState.cabAction == 2) {
                                            androidx.appcompat.app.AlertDialog.Builder builderFiles =
                                                    new androidx.appcompat.app.AlertDialog.Builder(ImportActivity.this);
                                            builderFiles.setIcon(R.drawable.ic_svg_dialog_alert);
                                            builderFiles.setTitle(ImportActivity.this.getString(R.string.cab_conferma_sposta) + " " + toFolder.getName());
                                            String testoMess = String.format(Locale.getDefault(), "%d %s", numElementi, getString(R.string.cab_conferma_n_files));
                                            builderFiles.setMessage(testoMess);
                                            builderFiles.setCancelable(false);
                                            builderFiles.setPositiveButton(ImportActivity.this.getString(R.string.mrf_si), new MoveDocumentsToImportListener(ImportActivity.this, toFolder));
                                            builderFiles.setNegativeButton(ImportActivity.this.getString(R.string.mrf_no), new CancelPasteDocumentsToImportListener(ImportActivity.this, mode));
                                            builderFiles.show();
                                        } else {
                                            Log.e(ImportActivity.this.logTag, newBuilderWith(DEBUG_LOG).append(AppState.cabAction).toString());
                                            StringMenuUtils.logAndResetBuilder(new StringBuilder().append(ImportActivity.this.logTag).append(DEBUG), AppState.cabAction);
                                            AppState.keepSelection = 0;
                                            mode.finish();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // An unexpected pasteSource is logged, and the mode ends with its
                        // selection cleared.
                        default:
                            Log.e(ImportActivity.this.logTag, newBuilderWith("IMP3 onActionItemClicked, ERRORE: Opzioni.menuCab3Attivato non previsto : ").append(AppState.pasteSource).toString());
                            AppState.addLog(ImportActivity.this.logTag + " GestioneMenuCab3 onActionItemClicked, case R_id_cab_incolla, ERRORE: Opzioni.menuCab3Attivato non previsto : " + AppState.pasteSource);
                            AppState.keepSelection = 0;
                            mode.finish();
                            break;
                    }
                    // Paste always reports the item as handled, whichever branch ran.
                    return true;
                }
                default:
                    return false;
            }
        }

        @Override
        public final void onDestroyActionMode(android.view.ActionMode mode) {
            appendTwoAndLog(new StringBuilder(), ImportActivity.this.logTag, " GestionMenuCab3 onDestroyActionMode");
            // The mode has ended: setupActionMenu may start a new one for the next paste.
            ImportActivity.this.pasteActionMode = null;
            // Paste state is cleared only when keepSelection is 0; with any other value the selected
            // entries survive the end of the mode. rescanPending is read before it is reset, so a
            // finished copy, move or delete rescans the folder instead of calling setupActionMenu
            // directly.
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
                    setupActionMenu();
                }
            }
            // The rescan happens even when keepSelection is not 0, so kept selections still see
            // the refreshed folder.
            if(AppState.rescanPending == 1) {
                AppState.rescanPending = 0;
                startScan();
            }
        }
    }

    /**
     * Scans currentFolder through AppState.importScanFolder and polls for the end with request 324.
     */
    public final void startScan() {
        final String TAG = " scansioneImpPrima";
        appendTwoAndLog(new StringBuilder(), this.logTag, TAG);
        AppState.importScanFolder = this.currentFolder;
        // scanFinished must be reset before FileTypes.scan starts. Otherwise a true left over from
        // the previous scan would end the poll on its first tick and show the old list.
        AppState.scanFinished = false;
        // The scan is started with the same code 324 that the poll uses for its completion work.
        FileTypes.initThread(324);
        waitForScan(324, this.fileCount);
    }

    /**
     * Opens DirActivity on targetDir with NUM_ELEMENTI 0. This activity keeps running.
     */
    public static void startDirActivity(ImportActivity activity, String targetDir) {
        AppState.addLog(activity.logTag + " callDirActivity");
        Intent intent = new Intent(activity, DirActivity.class);
        intent.putExtra("NOME_DIR", targetDir);
        intent.putExtra("NUM_ELEMENTI", 0);
        activity.startActivity(intent);
    }

    /**
     * conferma COPIA documento da Import
     */
    public final void confirmCopyDocument(final char kind, final DocumentFile item, final DocumentFile dest, final android.view.ActionMode mode) {
        final String TAG = " copiaSingoloDocumentImpDD";
        AppState.addLog(ImportActivity.this.logTag + TAG);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);

        String category = getString(kind == 'A' ? R.string.cab_conferma_dir : R.string.cab_conferma_file);

        String title = getString(R.string.cab_conferma_copia) + ' ' + dest.getName() + ' ' + category;
        builder.setTitle(title);
        String message = item.getName();
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.mrf_si), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(android.content.DialogInterface dialog, int which) {
                // Progress counters are reset before each new operation, so the progress screen
                // starts from zero.
                AppState.resetFileProgress();
                AppState.copySourceDoc = item;
                // The target is currentFolder. Every caller in this file passes currentFolder as
                // dest, so it is the same folder named in the title.
                AppState.targetDoc = ImportActivity.this.currentFolder;
                // The kind is stored so that case 136 can choose the folder or file message.
                AppState.sourceKind = kind;
                Intent intent = new Intent(ImportActivity.this, FileProgressActivity.class);
                // FUNZIONE 318 with REQUEST 136, whose result is handled by case 136.
                intent.putExtra("FUNZIONE", 318);
                intent.putExtra("REQUEST", 136);
                ImportActivity.this.resultLauncher.launch(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.mrf_no), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(android.content.DialogInterface dialog, int which) {
                Toast.makeText(ImportActivity.this, getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
                // Clearing keepSelection before finishing the mode makes onDestroyActionMode discard
                // the pending paste.
                AppState.keepSelection = 0;
                mode.finish();
            }
        });
        builder.show();
    }

    /**
     * conferma SPOSTA documento da Import
     */
    public final void confirmMoveDocument(final char kind, final DocumentFile item, final DocumentFile dest, final android.view.ActionMode mode) {
        final String TAG = " spostaSingoloDocumentImpDD";
        AppState.addLog(ImportActivity.this.logTag + TAG);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        String category = getString(kind == 'A' ? R.string.cab_conferma_dir : R.string.cab_conferma_file);
        String title = getString(R.string.cab_conferma_sposta) + ' ' + dest.getName() + ' ' + category;
        builder.setTitle(title);
        String message = item.getName();
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AppState.resetFileProgress();
                // Move stores the item in AppState.moveSourceDoc and uses FUNZIONE 319 with REQUEST
                // 137, whose result reaches the 137 case.
                AppState.moveSourceDoc = item;
                AppState.targetDoc = ImportActivity.this.currentFolder;
                AppState.sourceKind = kind;
                Intent intent = new Intent(ImportActivity.this, FileProgressActivity.class);
                intent.putExtra("FUNZIONE", 319);
                intent.putExtra("REQUEST", 137);
                ImportActivity.this.resultLauncher.launch(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.mrf_no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ImportActivity.this, getString(R.string.cab_azione_annullata), Toast.LENGTH_LONG).show();
                // Clearing keepSelection before finishing makes onDestroyActionMode discard the
                // pending move.
                AppState.keepSelection = 0;
                mode.finish();
            }
        });
        builder.show();
    }

    /**
     * conferma COPIA file nella cartella di Import
     */
    public final void confirmCopyFile(final char kind, final android.view.ActionMode mode, final DocumentFile dest, final File file) {
        final String TAG = " copiaSingoloImpFD";
        AppState.addLog(ImportActivity.this.logTag + TAG);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        String category = getString(kind == 'A' ? R.string.cab_conferma_dir : R.string.cab_conferma_file);
        String title = getString(R.string.cab_conferma_copia) + ' ' + dest.getName() + ' ' + category;
        builder.setTitle(title);
        String message = file.getName();
        builder.setMessage(message);
        builder.setCancelable(false);
        // Yes goes to CopyFileToImportListener with the file, destination and kind.
        builder.setPositiveButton(getString(R.string.mrf_si), new CopyFileToImportListener(ImportActivity.this, file, dest, kind));
        builder.setNegativeButton(getString(R.string.mrf_no), new CancelCopyFileToImportListener(ImportActivity.this, mode));
        builder.show();
    }

    /**
     * conferma SPOSTA file nella cartella di Import
     */
    public final void confirmMoveFile(final char kind, final android.view.ActionMode mode, final DocumentFile dest, final File file) {
        final String TAG = " spostaSingoloImpFD";
        AppState.addLog(ImportActivity.this.logTag + TAG);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        String category = getString(kind == 'A' ? R.string.cab_conferma_dir : R.string.cab_conferma_file);
        String title = getString(R.string.cab_conferma_sposta) + ' ' + dest.getName() + ' ' + category;
        builder.setTitle(title);
        String message = file.getName();
        builder.setMessage(message);
        builder.setCancelable(false);
        // The move listener gets the same arguments as the copy listener, in the same order: file,
        // destination and kind.
        builder.setPositiveButton(getString(R.string.mrf_si), new MoveFileToImportListener(ImportActivity.this, file, dest, kind));
        builder.setNegativeButton(getString(R.string.mrf_no), new CancelMoveFileToImportListener(ImportActivity.this, mode));
        builder.show();
    }
}
