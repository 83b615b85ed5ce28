package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.ActionMode;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;
import com.google.android.material.snackbar.Snackbar;

import encoding.EncodingException;
import events.MessageKind;
import functions.ApplyFunction;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import logging.Logger;
import model.EventPayload;
import model.JsonReader;
import storage.MessageRepository;
import transport.TransportBackend;
import util.PathUtils;
import v4.JsonConfig;
import v4.JsonWriter;

/**
 * Callback condivisa: onActivityResult gestisce i risultati delle activity lanciate da DirActivity,
 * in apply il valore di kind sceglie l'operazione da eseguire.
 */
public final class CallbackDispatcher implements MessageRepository.MessageCallback, ActivityResultCallback, ApplyFunction {
    /**
     * Only apply reads kind. target is cast to DirActivity in onActivityResult and to a
     * kind-specific type in apply.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The request code comes from the REQUEST extra of the returned Intent, not from the launcher.
     * A result with no data, or without that extra, is ignored completely: nothing is refreshed
     * and no action mode is finished. The result code meanings differ per request, as noted in
     * each case.
     */
    @Override
    public final void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        DirActivity outer = (DirActivity) target;
        int request;
        int ret1;
        String message;
        String resultText;
        StringBuilder sb;
        Intent data = activityResult.getData();
        if (data != null && data.hasExtra("REQUEST")) {
            request = activityResult.getData().getExtras().getInt("REQUEST");
            ret1 = activityResult.getResultCode();
            data = activityResult.getData();
            // This is logged before the switch, so unknown request codes are also recorded with
            // their result code.
            AppState.addLog(outer.logTag + String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", request, ret1));
            switch (request) {
                case 105:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult, ritorno da DirActivity");
                    // Here the action mode is null-checked and finished only when selectionMode is
                    // 0. The later cases finish it unconditionally.
                    if (AppState.selectionMode == 0) {
                        ActionMode mode = outer.actionMode;
                        if (mode != null) {
                            mode.finish();
                        }
                    }
                    // reloadPending and scrollDirSet are cleared only by the instance whose
                    // dirPath equals audioTarget. Any other instance acts on them and leaves them
                    // set, so each returning level repeats the refresh or colour.
                    if (AppState.reloadPending) {
                        outer.refreshList();
                        if (outer.dirPath.compareTo(AppState.audioTarget) == 0) {
                            AppState.reloadPending = false;
                        }
                    }
                    if (AppState.scrollDirSet) {
                        outer.fileListView.setBackgroundColor(AppState.audioPosK);
                        if (outer.dirPath.compareTo(AppState.audioTarget) == 0) {
                            AppState.scrollDirSet = false;
                        }
                    }
                    outer.invalidateOptionsMenu();
                    break;
                case 106:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_RIGA_ACTIVITY");
                    // The list is reloaded only when the current file's length differs from the
                    // stored elapsedTime. An unchanged length means no refresh.
                    if (outer.elapsedTime != outer.currentFile.length()) {
                        outer.refreshList();
                    }
                    break;
                case 107:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_FILE_ACTIVITY");
                    if (outer.elapsedTime != outer.currentFile.length()) {
                        outer.refreshList();
                    }
                    break;
                case 108:
                    AppState.addLog(outer.logTag + " onActivityResult Costanti.REQUEST_DIR_ERR_ACTIVITY");
                    break;
                case 109:
                    AppState.addLog(outer.logTag + " onActivityResult Costanti.REQUEST_DIR_FOTO_ACTIVITY");
                    break;
                case 110:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_NEW_DIR");
                    // In this request family 205 means cancelled. The list is refreshed in both
                    // outcomes.
                    if (ret1 == 205) {
                        StringMenuUtils.showSnackbar(outer, R.string.cab_azione_annullata, outer.coordinatorLayout);
                    }
                    outer.refreshList();
                    break;
                case 111:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_NEW_FILE");
                    if (ret1 == 205) {
                        StringMenuUtils.showSnackbar(outer, R.string.cab_azione_annullata, outer.coordinatorLayout);
                    }
                    outer.refreshList();
                    break;
                case 112:
                    sb = new StringBuilder();
                    sb.append(outer.logTag);
                    StringMenuUtils.appendAndLog(sb, " onActivityResult Costanti.REQUEST_DIR_NEW_AUDIO_REC");
                    outer.refreshList();
                    break;
                case 113:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COLOR_SFONDO");
                    // For this request 0 means the colour was applied. When the colour belongs to
                    // a different directory, scrollDirSet is raised so that the returning levels
                    // reapply it in case 105.
                    if (ret1 == 0) {
                        outer.fileListView.setBackgroundColor(AppState.audioPosK);
                        if (outer.dirPath.compareTo(AppState.audioTarget) != 0) {
                            AppState.scrollDirSet = true;
                        }
                    } else {
                        StringMenuUtils.showSnackbar(outer, R.string.cab_azione_annullata, outer.coordinatorLayout);
                    }
                    break;
                case 114:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COLOR_GALLERIA");
                    // This request shows the cancelled message on result code 1. No other code
                    // gives any feedback.
                    if (ret1 == 1) {
                        StringMenuUtils.showSnackbar(outer, R.string.cab_azione_annullata, outer.coordinatorLayout);
                    }
                    break;
                case 115:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_RENAME");
                    if (ret1 == 205) {
                        StringMenuUtils.showSnackbar(outer, R.string.cab_azione_annullata, outer.coordinatorLayout);
                    }
                    outer.refreshList();
                    break;
                case 116:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult REQUEST_DIR_CRIPTO");
                    // 201 is success and triggers a rescan through fScanCnt = 1, 202 is failure,
                    // and 206 is cancelled. Any other code shows nothing, but the crypto action
                    // mode is still finished.
                    switch (ret1) {
                        case 201:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.i(outer.coordinatorLayout, resultText).j();
                            AppState.fScanCnt = 1;
                            sb = new StringBuilder();
                            sb.append(outer.logTag);
                            AppState.addLog(PathUtils.concat(sb, " onActivityResult, RISULTATO OK : ", resultText));
                            break;
                        case 202:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.i(outer.coordinatorLayout, resultText).j();
                            sb = new StringBuilder();
                            sb.append(outer.logTag);
                            AppState.addLog(PathUtils.concat(sb, " onActivityResult, RISULTATO KO : ", resultText));
                            break;
                        case 206:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.cab_azione_annullata)).j();
                            AppState.addLog(PathUtils.concat(new StringBuilder(), outer.logTag, " onActivityResult, AZIONE ANNULLATA"));
                            break;
                    }
                    outer.cryptoActionMode.finish();
                    break;
                case 117:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult REQUEST_DIR_DECODE");
                    // Same pattern as encryption, with 203 as success, 204 as failure and 206 as
                    // cancelled.
                    switch (ret1) {
                        case 203:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.i(outer.coordinatorLayout, resultText).j();
                            AppState.fScanCnt = 1;
                            sb = new StringBuilder();
                            sb.append(outer.logTag);
                            AppState.addLog(PathUtils.concat(sb, " onActivityResult, RISULTATO OK : ", resultText));
                            break;
                        case 204:
                            resultText = data.getStringExtra("RISULTATO");
                            Snackbar.i(outer.coordinatorLayout, resultText).j();
                            sb = new StringBuilder();
                            sb.append(outer.logTag);
                            AppState.addLog(PathUtils.concat(sb, " onActivityResult, RISULTATO KO : ", resultText));
                            break;
                        case 206:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.cab_azione_annullata)).j();
                            AppState.addLog(PathUtils.concat(new StringBuilder(), outer.logTag, " onActivityResult, AZIONE ANNULLATA"));
                            break;
                    }
                    outer.cryptoActionMode.finish();
                    break;
                case 118:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_DELETE_FILES_DIRFF");
                    // The outcome of these requests is read from the shared AppState fields, not
                    // from the result code. The called activity must set operationSucceeded and
                    // the counts before returning.
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.deletedCount, outer.getString(R.string.cab_cancellati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_cancella);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.fScanCnt = 1;
                    outer.cryptoActionMode.finish();
                    break;
                case 119:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_1FILE_DIRFF");
                    if (AppState.operationSucceeded) {
                        // fileType 'A' selects the directory wording and any other value selects
                        // the file wording.
                        message = outer.getString((AppState.fileType == 'A') ? R.string.cab_copiato_dir : R.string.cab_copiato_file);
                    } else {
                        message = outer.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    // Copy and move results end selection mode and set fScanCnt to 1 before
                    // finishing the action mode.
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 120:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_1FILE_DIRFF");
                    if (AppState.operationSucceeded) {
                        message = outer.getString((AppState.fileType == 'A') ? R.string.cab_spostato_dir : R.string.cab_spostato_file);
                    } else {
                        message = outer.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 121:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_FILES_DIRFF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, outer.getString(R.string.cab_copiati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 122:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_FILES_DIRFF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, outer.getString(R.string.cab_spostati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 123:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_1DOCUM_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = outer.getString((AppState.fileType == 'A') ? R.string.cab_copiato_dir : R.string.cab_copiato_file);
                    } else {
                        message = outer.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 124:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_1DOCUM_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = outer.getString((AppState.fileType == 'A') ? R.string.cab_spostato_dir : R.string.cab_spostato_file);
                    } else {
                        message = outer.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 125:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_COPIA_DOCUMS_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, outer.getString(R.string.cab_copiati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 126:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_SPOSTA_DOCUMS_DIRDF");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.movedCount, outer.getString(R.string.cab_spostati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_sposta);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 127:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_CONDIVISI_DIRUP");
                    if (AppState.operationSucceeded) {
                        message = String.format(Locale.getDefault(), "%d %s", AppState.copiedCount, outer.getString(R.string.cab_copiati_files));
                    } else {
                        message = outer.getString(R.string.cab_errore_copia);
                    }
                    Snackbar.i(outer.coordinatorLayout, message).j();
                    AppState.selectionMode = 0;
                    AppState.fScanCnt = 1;
                    outer.actionMode.finish();
                    break;
                case 128:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_ESPORTA");
                    AppState.selectionMode = 0;
                    // Export resets fScanCnt to 0 instead of 1 and shows no message.
                    AppState.fScanCnt = 0;
                    outer.actionMode.finish();
                    break;
                case 129:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_CAMBIA_ICONA");
                    // -3 means no frame was chosen, -2 means the video is unsupported, -1 means
                    // cancelled, and 0 means success. Only success reloads the list.
                    switch (ret1) {
                        case -3:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.video_nessun_fotogramma)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, nessun fotogramma selezionato");
                            break;
                        case -2:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.video_non_supportato)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, Video non supportato");
                            break;
                        case -1:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.cab_azione_annullata)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, AZIONE ANNULLATA");
                            break;
                        case 0:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.video_cambio_icona_ok)).j();
                            sb = new StringBuilder();
                            sb.append(outer.logTag);
                            StringMenuUtils.appendAndLog(sb, " onActivityResult, Cambio Icona OK");
                            outer.refreshList();
                            break;
                    }
                    break;
                case 130:
                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult Costanti.REQUEST_DIR_ESTRAZIONE_FOTO");
                    switch (ret1) {
                        case -3:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.video_nessun_fotogramma)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, nessun fotogramma selezionato");
                            break;
                        case -2:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.video_non_supportato)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, Video non supportato");
                            break;
                        case -1:
                            Snackbar.i(outer.coordinatorLayout, outer.getString(R.string.cab_azione_annullata)).j();
                            AppState.addLog(outer.logTag + " onActivityResult, AZIONE ANNULLATA");
                            break;
                        case 0:
                            ArrayList<String> paths = data.getStringArrayListExtra("PATH_SELEZIONATI");
                            // The selected frame paths replace the previous contents of fEn.
                            // fDiCnt must equal the new size.
                            AppState.fEn.clear();
                            for (String path : paths) {
                                AppState.fEn.add(new FileEntry(path));
                            }
                            StringMenuUtils.appendTwoAndLog(new StringBuilder(), outer.logTag, " onActivityResult, REQUEST_DIR_ESTRAZIONE_FOTO, incolla Fotogrammi");
                            // All paste state is set before the new DirActivity is launched, so it
                            // starts in paste mode from index 0. This instance finishes, leaving
                            // the target directory on top.
                            AppState.pasteSource = 2;
                            AppState.fDiCnt = AppState.fEn.size();
                            AppState.pasteMode = 2;
                            AppState.pasteIndex = 0;
                            AppState.selectionMode = 1;
                            AppState.pasteStep = 1;
                            outer.launchDirActivity(AppState.audioTarget, 0);
                            outer.finish();
                            break;
                    }
                    break;
                default:
                    AppState.addLog(outer.logTag + " onActivityResult, requestCode errato : " + request);
                    break;
            }
        }
    }

    /**
     * kind selects what apply does and how target and input are cast. Kind 1 sends a request
     * through a TransportBackend and returns a Response. Kind 2 fills a Map from a Cursor and
     * returns null. Any other kind marks rows in a MessageRepository and returns null. A target or
     * input of the wrong type throws ClassCastException.
     */
    @Override
    public final Object apply(Object input) {
        Throwable ret;
        try {
            switch (kind) {
                case 1:
                    TransportBackend obj = (TransportBackend) target;
                    TransportBackend.Request request = (TransportBackend.Request) input;
                    URL url = request.url;
                    String tag = Logger.getTag("CctTransportBackend");
                    // This checks whether INFO logging is enabled before formatting, so the string
                    // is not built when logging is off.
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, String.format("Making request to: %s", url));
                    }
                    HttpURLConnection conn = (HttpURLConnection) request.url.openConnection();
                    // The connect timeout is fixed at 30000 ms, which is 30 s. The read timeout
                    // comes from the backend, so it can be tuned per backend.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(obj.readTimeout);
                    conn.setDoOutput(true);
                    // Redirects are not followed here. A 301, 302 or 307 is returned to the caller
                    // together with the Location URL, so the caller decides whether to resend.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.8"));
                    // The Content-Encoding header promises a gzip body, so everything written
                    // below must pass through GZIPOutputStream.
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                    String str = request.apiKey;
                    // The API key header is sent only when the request has a key. A null key means
                    // the header is omitted entirely.
                    if (str != null) {
                        conn.setRequestProperty("X-Goog-Api-Key", str);
                    }
                    try {
                        OutputStream outputStream = conn.getOutputStream();
                        try {
                            OutputStream gzipStream = new GZIPOutputStream(outputStream);
                            try {
                                JsonConfig jsonConfig = obj.config;
                                EventPayload eventPayload = request.payload;
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipStream));
                                JsonWriter jsonWriter = new JsonWriter(writer, jsonConfig.settings.encoder, jsonConfig.settings.indent, jsonConfig.settings.maxDepth, jsonConfig.settings.strict);
                                jsonWriter.writeEvent(eventPayload);
                                jsonWriter.finish();
                                // The BufferedWriter itself is never closed. Without this flush
                                // its buffered characters would never reach the gzip stream, and
                                // the server would get a truncated body.
                                jsonWriter.out.flush();
                            } catch (Throwable th5) {
                                try {
                                    gzipStream.close();
                                } catch (Throwable th6) {
                                    th5.addSuppressed(th6);
                                }
                                throw th5;
                            }
                            // The gzip stream is closed before the connection stream so that the
                            // gzip trailer is written. Skipping this close would send an
                            // incomplete gzip body.
                            gzipStream.close();
                        } catch (Throwable th7) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable th8) {
                                    th7.addSuppressed(th8);
                                }
                            }
                            throw th7;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (UnknownHostException | ConnectException e2) {
                        Logger.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e2);
                        return new TransportBackend.Response(500, null, 0);
                    } catch (EncodingException | IOException e22) {
                        Logger.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e22);
                        return new TransportBackend.Response(400, null, 0);
                    }
                    int responseCode = conn.getResponseCode();
                    Integer valueOf = responseCode;
                    String statusTag = Logger.getTag("CctTransportBackend");
                    if (Log.isLoggable(statusTag, Log.INFO)) {
                        Log.i(statusTag, String.format("Status Code: %d", valueOf));
                    }
                    Logger.logFormat("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
                    Logger.logFormat("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
                    // Only 301, 302 and 307 are treated as redirects. If the Location header is
                    // missing or malformed, new URL throws, and that exception propagates through
                    // rethrow.
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        String headerField = conn.getHeaderField("Location");
                        return new TransportBackend.Response(responseCode, new URL(headerField), 0);
                    }
                    // Every other non-200 code is returned as is, with no redirect URL and a body
                    // value of 0. The response body is not read.
                    if (responseCode != 200) {
                        return new TransportBackend.Response(responseCode, null, 0);
                    }
                    InputStream inputStream = conn.getInputStream();
                    TransportBackend.Response response;
                    try {
                        // The body is decompressed only when the server marks it gzip. Otherwise
                        // the raw stream is parsed as JSON, even though Accept-Encoding asked for
                        // gzip.
                        InputStream bufferedReader3 = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
                        try {
                            // The returned Response carries the status, no redirect URL, and the
                            // value field parsed from the JSON body.
                            response = new TransportBackend.Response(responseCode, null, JsonReader.read(new BufferedReader(new InputStreamReader(bufferedReader3))).value);
                        } catch (Throwable th) {
                            if (bufferedReader3 != null) {
                                try {
                                    bufferedReader3.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                        if (bufferedReader3 != null) {
                            bufferedReader3.close();
                        }
                    } catch (Throwable th3) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                        }
                        throw th3;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    return response;

                case 2:
                    Map map = (Map) target;
                    Cursor uCursor = (Cursor) input;
                    // Column 0 is the grouping key, and columns 1 and 2 become one MessageRow.
                    // Rows with the same key share one set. For example, rows (7,a,b) and (7,c,d)
                    // give map[7] = {row(a,b), row(c,d)}. An empty cursor leaves the map
                    // unchanged. The cursor is not closed here.
                    while (uCursor.moveToNext()) {
                        long userId = uCursor.getLong(0);
                        // The key is autoboxed to Long, so callers must look up the map with Long
                        // keys. An Integer 7 would not find the entry.
                        Set<MessageRepository.MessageRow> result = (Set) map.get(userId);
                        if (result == null) {
                            result = new HashSet();
                            map.put(userId, result);
                        }
                        result.add(new MessageRepository.MessageRow(uCursor.getString(1), uCursor.getString(2)));
                    }
                    return null;
                default:
                    MessageRepository repo = (MessageRepository) target;
                    Cursor cursor = (Cursor) input;
                    // Every row in the cursor is recorded with MAX_RETRIES_REACHED, using column 0
                    // as the id and column 1 as the payload. An empty cursor records nothing.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String payload = cursor.getString(1);
                        repo.addMessage(id, MessageKind.MessageKindLevel.MAX_RETRIES_REACHED, payload);
                    }
                    return null;
            }
        } catch (Throwable throwable) {
            ret = throwable;
        }
        // rethrow never returns normally. Writing throw here lets the compiler see that apply ends
        // at this point. The caught Throwable leaves apply unchanged, with its original type, even
        // when it is a checked IOException.
        throw rethrow(ret);
    }

    // Rilancia l'eccezione così com'è, senza doverla dichiarare nella firma di apply.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
