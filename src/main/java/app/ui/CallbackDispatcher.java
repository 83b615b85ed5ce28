/*
 * Handles every result returned to a DirActivity, choosing a handler by the integer REQUEST extra
 * in the result Intent rather than by any launcher request code. Handlers work through static
 * fields of AppState. This class only reads operationSucceeded, the counts and sourceKind, so they
 * must be set before the result arrives. It writes keepSelection, rescanPending, reloadOnReturn,
 * recolorOnReturn and the selection fields. Most branches log the request and show a Snackbar
 * chosen from the result code or from AppState. They then either call startScan on the activity or
 * set rescanPending and finish one of its action modes. A result with no data Intent, or one
 * without REQUEST, is ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.ActionMode;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Callback condivisa: onActivityResult gestisce i risultati delle activity lanciate da DirActivity.
 */
public final class CallbackDispatcher implements ActivityResultCallback {
    /**
     * kind is not read. target is cast to DirActivity in onActivityResult.
     */
    public final int kind;
    public final Object target;

    /**
     * Both arguments are stored as given. target must be a DirActivity, or the cast in
     * onActivityResult throws ClassCastException on the first result.
     */
    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Casts the untyped result to ActivityResult and reads REQUEST from its data Intent. The
     * switch on that value takes each branch's action. For example, REQUEST 110 with result code
     * 205 logs, shows the cancelled Snackbar and rescans. The same request with 0 only logs and
     * rescans.
     */
    @Override
    public final void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        DirActivity dirActivity = (DirActivity) target;
        int request;
        int resultCode;
        String message;
        String resultText;
        StringBuilder sb;
        // data is read once so that one test covers both a null Intent and an Intent lacking
        // REQUEST. Either case skips logging and every handler.
        Intent data = activityResult.getData();
        if (data != null && data.hasExtra("REQUEST")) {
            // The request code comes from the Intent extras. The result code comes from the
            // ActivityResult itself, so the two are independent values.
            request = activityResult.getData().getExtras().getInt("REQUEST");
            resultCode = activityResult.getResultCode();
            // With request 110 and result 205, the logged text is logTag followed by "
            // myOnActivityResult, requestCode : 110, resultCode : 205", with digits formatted for
            // the default locale.
            AppState.addLog(dirActivity.logTag + String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", request, resultCode));
            // Handled requests run from 105 to 130. Any other value reaches the default branch,
            // which only logs it.
            switch (request) {
                case 105:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult, ritorno da DirActivity");
                    // Here the action mode is null-checked and finished only when keepSelection is
                    // 0. The later cases finish it unconditionally.
                    if (AppState.keepSelection == 0) {
                        ActionMode mode = dirActivity.pasteActionMode;
                        if (mode != null) {
                            mode.finish();
                        }
                    }
                    // reloadOnReturn and recolorOnReturn are cleared only by the instance whose
                    // dirPath equals mainFolderPath. Any other instance acts on them and leaves them
                    // set, so each returning level repeats the refresh or colour.
                    if (AppState.reloadOnReturn) {
                        // A raised reloadOnReturn rescans this directory on every return. Only the
                        // main folder instance clears the flag after rescanning.
                        dirActivity.startScan();
                        // compareTo equal to 0 is exact string equality of the two paths. A path
                        // that names the same folder but is spelled differently, for instance with
                        // a trailing slash, does not clear the flag.
                        if (dirActivity.dirPath.compareTo(AppState.mainFolderPath) == 0) {
                            AppState.reloadOnReturn = false;
                        }
                    }
                    if (AppState.recolorOnReturn) {
                        dirActivity.fileListView.setBackgroundColor(AppState.dirBackgroundColor);
                        if (dirActivity.dirPath.compareTo(AppState.mainFolderPath) == 0) {
                            AppState.recolorOnReturn = false;
                        }
                    }
                    // Asks the framework to rebuild the options menu, so the menu reflects the
                    // flags and action modes just changed above.
                    dirActivity.invalidateOptionsMenu();
                    break;
                case 106:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_RIGA_ACTIVITY");
                    // The list is reloaded only when the current file's length differs from the
                    // stored currentFileLength. An unchanged length means no refresh.
                    if (dirActivity.currentFileLength != dirActivity.currentFile.length()) {
                        dirActivity.startScan();
                    }
                    break;
                case 107:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_FILE_ACTIVITY");
                    // Same length test as request 106. With a stored length of 120 and a file now
                    // 135 bytes long, the list is rescanned. File.length returns 0 for a missing
                    // file, so a deleted file whose stored length was nonzero also triggers a
                    // rescan.
                    if (dirActivity.currentFileLength != dirActivity.currentFile.length()) {
                        dirActivity.startScan();
                    }
                    break;
                case 108:
                    // Requests 108 and 109 only log. They change no view and no shared state.
                    AppState.addLog(dirActivity.logTag + " onActivityResult Costanti.REQUEST_DIR_ERR_ACTIVITY");
                    break;
                case 109:
                    AppState.addLog(dirActivity.logTag + " onActivityResult Costanti.REQUEST_DIR_FOTO_ACTIVITY");
                    break;
                case 110:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_NEW_DIR");
                    // Result 205 only adds the cancelled Snackbar. The rescan below runs for every
                    // result code.
                    if (resultCode == 205) {
                        StringMenuUtils.showSnackbar(dirActivity, R.string.cab_azione_annullata, dirActivity.coordinatorLayout);
                    }
                    dirActivity.startScan();
                    break;
                case 111:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_NEW_FILE");
                    // Same shape as request 110: an optional cancelled Snackbar for 205, then an
                    // unconditional rescan.
                    if (resultCode == 205) {
                        StringMenuUtils.showSnackbar(dirActivity, R.string.cab_azione_annullata, dirActivity.coordinatorLayout);
                    }
                    dirActivity.startScan();
                    break;
                case 112:
                    sb = new StringBuilder();
                    sb.append(dirActivity.logTag);
                    StringMenuUtils.appendAndLog(sb, " onActivityResult Costanti.REQUEST_DIR_NEW_AUDIO_REC");
                    // Request 112 rescans for every result code and shows no message.
                    dirActivity.startScan();
                    break;
                case 113:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COLOR_SFONDO");
                    // For this request 0 means the colour was applied. When the colour belongs to
                    // a different directory, recolorOnReturn is raised so that the returning levels
                    // reapply it in case 105.
                    if (resultCode == 0) {
                        dirActivity.fileListView.setBackgroundColor(AppState.dirBackgroundColor);
                        if (dirActivity.dirPath.compareTo(AppState.mainFolderPath) != 0) {
                            AppState.recolorOnReturn = true;
                        }
                    } else {
                        // Any nonzero result code counts as cancelled here, not just one specific
                        // value.
                        StringMenuUtils.showSnackbar(dirActivity, R.string.cab_azione_annullata, dirActivity.coordinatorLayout);
                    }
                    break;
                case 114:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COLOR_GALLERIA");
                    // For request 114, only result code 1 produces feedback. Every other code
                    // shows nothing, and this branch never rescans.
                    if (resultCode == 1) {
                        StringMenuUtils.showSnackbar(dirActivity, R.string.cab_azione_annullata, dirActivity.coordinatorLayout);
                    }
                    break;
                case 115:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_RENAME");
                    // Rename follows the pattern of requests 110 and 111: the cancelled Snackbar
                    // for 205, and a rescan in every case.
                    if (resultCode == 205) {
                        StringMenuUtils.showSnackbar(dirActivity, R.string.cab_azione_annullata, dirActivity.coordinatorLayout);
                    }
                    dirActivity.startScan();
                    break;
                case 116:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult REQUEST_DIR_CRIPTO");
                    // 201 is success and triggers a rescan through rescanPending = 1, 202 is failure,
                    // and 206 is cancelled. Any other code shows nothing, but the crypto action
                    // mode is still finished.
                    switch (resultCode) {
                        case 201:
                            // The Snackbar shows whatever text the launched screen placed in the
                            // RISULTATO extra. The same text is appended to the log line.
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.make(dirActivity.coordinatorLayout, resultText, Snackbar.LENGTH_LONG).show();
                            // This callback never reads rescanPending. It only sets it, so the
                            // list is not refreshed in this branch.
                            AppState.rescanPending = 1;
                            sb = new StringBuilder();
                            sb.append(dirActivity.logTag);
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(sb, " onActivityResult, RISULTATO OK : ", resultText));
                            break;
                        case 202:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.make(dirActivity.coordinatorLayout, resultText, Snackbar.LENGTH_LONG).show();
                            sb = new StringBuilder();
                            sb.append(dirActivity.logTag);
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(sb, " onActivityResult, RISULTATO KO : ", resultText));
                            break;
                        case 206:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(new StringBuilder(), dirActivity.logTag, " onActivityResult, AZIONE ANNULLATA"));
                            break;
                    }
                    // Runs after the inner switch for every result code, so the selection action
                    // mode ends even when no message was shown.
                    dirActivity.selectionActionMode.finish();
                    break;
                case 117:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult REQUEST_DIR_DECODE");
                    // Mirrors request 116 with its own codes: 203 is success and sets
                    // rescanPending, 204 is failure, and 206 is cancelled.
                    switch (resultCode) {
                        case 203:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.make(dirActivity.coordinatorLayout, resultText, Snackbar.LENGTH_LONG).show();
                            AppState.rescanPending = 1;
                            sb = new StringBuilder();
                            sb.append(dirActivity.logTag);
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(sb, " onActivityResult, RISULTATO OK : ", resultText));
                            break;
                        case 204:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.make(dirActivity.coordinatorLayout, resultText, Snackbar.LENGTH_LONG).show();
                            sb = new StringBuilder();
                            sb.append(dirActivity.logTag);
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(sb, " onActivityResult, RISULTATO KO : ", resultText));
                            break;
                        case 206:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(StringMenuUtils.appendTwoAndGet(new StringBuilder(), dirActivity.logTag, " onActivityResult, AZIONE ANNULLATA"));
                            break;
                    }
                    dirActivity.selectionActionMode.finish();
                    break;
                case 118:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_DELETE_FILES_DIRFF");
                    // With operationSucceeded true and deletedCount 3, the message is "3 "
                    // followed by the deleted-files string. rescanPending is set to 1 whether or
                    // not the deletion succeeded.
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.deletedCount, dirActivity.getString(R.string.cab_cancellati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_cancella);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.rescanPending = 1;
                    dirActivity.selectionActionMode.finish();
                    break;
                case 119:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_1FILE_DIRFF");
                    if (AppState.operationSucceeded) {
                        // sourceKind 'A' selects the directory string. Any other character,
                        // including the default char, selects the file string.
                        message = dirActivity.getString((AppState.sourceKind == 'A') ? R.string.cab_copiato_dir : R.string.cab_copiato_file);
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    // Copy and move results end selection mode and set rescanPending to 1 before
                    // finishing the action mode.
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    // Unlike request 105, this finish call and the ones in the copy and move
                    // branches below have no null check on pasteActionMode.
                    dirActivity.pasteActionMode.finish();
                    break;
                case 120:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_1FILE_DIRFF");
                    if (AppState.operationSucceeded) {
                        message = dirActivity.getString((AppState.sourceKind == 'A') ? R.string.cab_spostato_dir : R.string.cab_spostato_file);
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 121:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_FILES_DIRFF");
                    if (AppState.operationSucceeded) {
                        // The count comes from copiedCount. With 5 it reads "5 " followed by the
                        // copied-files string. On failure, no count is shown.
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, dirActivity.getString(R.string.cab_copiati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 122:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_FILES_DIRFF");
                    if (AppState.operationSucceeded) {
                        // Same as request 121 but formatted from movedCount with the moved-files
                        // strings.
                        message = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, dirActivity.getString(R.string.cab_spostati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 123:
                    // Requests 123 to 126 repeat the handling of 119 to 122 exactly. Only the
                    // logged label differs.
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_1DOCUM_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = dirActivity.getString((AppState.sourceKind == 'A') ? R.string.cab_copiato_dir : R.string.cab_copiato_file);
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 124:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_1DOCUM_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = dirActivity.getString((AppState.sourceKind == 'A') ? R.string.cab_spostato_dir : R.string.cab_spostato_file);
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 125:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_DOCUMS_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, dirActivity.getString(R.string.cab_copiati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 126:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_DOCUMS_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, dirActivity.getString(R.string.cab_spostati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 127:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_CONDIVISI_DIRUP");
                    if (AppState.operationSucceeded) {
                        // Request 127 reports through copiedCount and the copy strings, like
                        // request 121.
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, dirActivity.getString(R.string.cab_copiati_files));
                    } else {
                        message = dirActivity.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.make(dirActivity.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    AppState.keepSelection = 0;
                    AppState.rescanPending = 1;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 128:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_ESPORTA");
                    // Export clears keepSelection like the copy and move branches, but reads no
                    // result code and no AppState outcome.
                    AppState.keepSelection = 0;
                    // Export resets rescanPending to 0 instead of 1 and shows no message.
                    AppState.rescanPending = 0;
                    dirActivity.pasteActionMode.finish();
                    break;
                case 129:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_CAMBIA_ICONA");
                    // Result codes -3, -2, -1 and 0 each show their own Snackbar. Only 0 rescans,
                    // and any other code does nothing. -1 and 0 also equal the platform's
                    // Activity.RESULT_OK and RESULT_CANCELED, so a screen finishing with those
                    // defaults lands in the cancelled and success branches.
                    switch (resultCode) {
                        case -3:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.video_nessun_fotogramma), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, nessun fotogramma selezionato");
                            break;
                        case -2:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.video_non_supportato), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, Video non supportato");
                            break;
                        case -1:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, AZIONE ANNULLATA");
                            break;
                        case 0:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.video_cambio_icona_ok), Snackbar.LENGTH_LONG).show();
                            sb = new StringBuilder();
                            sb.append(dirActivity.logTag);
                            StringMenuUtils.appendAndLog(sb, " onActivityResult, Cambio Icona OK");
                            dirActivity.startScan();
                            break;
                    }
                    break;
                case 130:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult Costanti.REQUEST_DIR_ESTRAZIONE_FOTO");
                    // Uses the same four result codes as request 129, but success pastes frames
                    // instead of rescanning.
                    switch (resultCode) {
                        case -3:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.video_nessun_fotogramma), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, nessun fotogramma selezionato");
                            break;
                        case -2:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.video_non_supportato), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, Video non supportato");
                            break;
                        case -1:
                            Snackbar.make(dirActivity.coordinatorLayout, dirActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                            AppState.addLog(dirActivity.logTag + " onActivityResult, AZIONE ANNULLATA");
                            break;
                        case 0:
                            // PATH_SELEZIONATI supplies the frame paths for the paste. Each one
                            // becomes one FileEntry.
                            ArrayList<String> paths = data.getStringArrayListExtra("PATH_SELEZIONATI");
                            // The selected frame paths replace the previous contents of selectedEntries.
                            // selectedFileCount must equal the new size.
                            AppState.selectedEntries.clear();
                            for (String path : paths) {
                                AppState.selectedEntries.add(new FileEntry(path));
                            }
                            StringMenuUtils.appendTwoAndLog(new StringBuilder(), dirActivity.logTag, " onActivityResult, REQUEST_DIR_ESTRAZIONE_FOTO, incolla Fotogrammi");
                            // All of these shared fields are written before launchDirActivity and
                            // finish are called. With three paths, selectedFileCount becomes 3.
                            AppState.cabSelectionKind = 2;
                            AppState.selectedFileCount = AppState.selectedEntries.size();
                            AppState.cabAction = 2;
                            AppState.cabState = 0;
                            AppState.keepSelection = 1;
                            AppState.pasteSource = 1;
                            // The main folder is launched first and this instance finished second.
                            // The paste therefore continues in a fresh DirActivity, and the
                            // current directory screen leaves the back stack.
                            dirActivity.launchDirActivity(AppState.mainFolderPath, 0);
                            dirActivity.finish();
                            break;
                    }
                    break;
                default:
                    // An unrecognised request is logged with its numeric value and otherwise
                    // ignored.
                    AppState.addLog(dirActivity.logTag + " onActivityResult, requestCode errato : " + request);
                    break;
            }
        }
    }
}
