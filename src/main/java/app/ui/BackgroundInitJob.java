/*
 * Runs one of several start-up jobs, chosen by taskId, on whatever thread executes it, and then
 * writes buffered log lines to AppState.logFile. Job 327 fills static lookup tables from three
 * files in app-private storage: answer sheets keyed by label, media durations keyed by path, and a
 * thumbnail label index keyed by path. Job 328 copies two raw resources into the app-specific
 * external folder when they are not already there, and raises the instructions-written flag in
 * AppState. Messages go through addLog into logLines, and writeLog, called at the end of run,
 * drains either that buffer or one of AppState's pending lists, depending on logTarget.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.zenrotia.my_memo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public final class BackgroundInitJob implements Runnable {

    /**
     * Prefix on every line this class logs, so entries can be traced back here.
     */
    public static final String TAG = "MMM_" + BackgroundInitJob.class.getSimpleName();

    public final Context context;
    /**
     * Filled only by addLog and emptied only by writeLog when logTarget is 522. The three-argument
     * constructor leaves it null.
     */
    public ArrayList<String> logLines;
    /**
     * Selects the buffer that writeLog drains: 500 to 521 pick one of AppState's pending lists,
     * 522 picks logLines, and any other value writes nothing.
     */
    public int logTarget;
    /**
     * The values run handles are 327, 328 and 329. Any other value only logs an error and returns
     * without writing the log.
     */
    public int taskId;  // int FUNZIONE

    /**
     * Job constructor: the job's own messages collect in logLines and are written through target
     * 522.
     */
    public BackgroundInitJob(Context context, int taskId) {
        this.context = context;
        this.taskId = taskId;
        this.logLines = new ArrayList<>();
        this.logTarget = 522;
    }

    /**
     * Flush-only constructor: taskId 329 makes run go straight to writeLog. With logLines null,
     * the target must be one of the pending lists 500 to 521, since 522 reads the null buffer.
     */
    public BackgroundInitJob(Context context, int logTarget, int ignora) {
        this.context = context;
        this.taskId = 329;
        this.logTarget = logTarget;
    }

    @Override
    public final void run() {

        switch (taskId) {
            case 327: {
                // 327 Inizializzazioni Proprietà Pubbliche all' avvio App
                final long runtime = System.currentTimeMillis();
                addLog(TAG + " letturaFileRisposte");

                String strRecord;
                char valore;
                int i, d, riga, nElementi, ordine, visuale, spazia;
                String etichetta;
                // Counts the lines reached in the current file, including one that throws, and is
                // reset before each file.
                riga = 0;
                String nomeFileRisposte = context.getResources().getString(R.string.nome_file_risposte);
                BufferedReader risposteBR = null;
                try {
                    // openFileInput reads from the app's private files folder. If the file is
                    // absent, the answer-sheet map is left as it was: unlike the other two tables
                    // it is not cleared first, so existing labels are only overwritten.
                    FileInputStream risposteFIS = context.openFileInput(nomeFileRisposte);
                    InputStreamReader risposteISR = new InputStreamReader(risposteFIS);
                    risposteBR = new BufferedReader(risposteISR);
                    strRecord = risposteBR.readLine();
                    while (strRecord != null) {
                        riga++;
                        // Each record starts with three digit flags, then the label between
                        // FILE_RISPOSTE tags, then the answers between RISPOSTE tags. For example,
                        // "211<FILE_RISPOSTE>quiz</FILE_RISPOSTE><RISPOSTE>abc</RISPOSTE>" gives
                        // order 2, visible 1, spaced 1, label "quiz" and answers a, b, c. A line
                        // shorter than three characters, or one missing a closing tag, throws
                        // inside the loop; the generic catch then ends the read, so earlier
                        // records stay loaded and later ones are skipped.
                        valore=strRecord.charAt(0);
                        switch (valore){
                            case '1' : ordine = 1;
                                break;
                            case '2' : ordine = 2;
                                break;
                            case '3' : ordine = 3;
                                break;
                            // An unknown first digit is logged, but the record is still stored,
                            // with order 1.
                            default: ordine=1;
                                addLog(TAG + " letturaFileRisposte, ERRORE recupero ORDINE : " + valore);
                        }
                        valore=strRecord.charAt(1);
                        switch (valore){
                            case '0' : visuale = 0;
                                break;
                            case '1' : visuale = 1;
                                break;
                            // An unknown visibility digit is logged and stored as 0.
                            default: visuale=0;
                                addLog(TAG + " letturaFileRisposte, ERRORE recupero VISUALE: " + valore);
                        }
                        valore=strRecord.charAt(2);
                        switch (valore){
                            case '0' : spazia = 0;
                                break;
                            case '1' : spazia = 1;
                                break;
                            // An unknown spacing digit is logged and stored as 0.
                            default: spazia=0;
                                addLog(TAG + " letturaFileRisposte, ERRORE recupero SPAZIA: " + valore);
                        }
                        // The start index lands just past the opening tag, and substring stops
                        // just before the closing tag.
                        i = strRecord.indexOf("<FILE_RISPOSTE>")
                                + "<FILE_RISPOSTE>".length();
                        d = strRecord.indexOf("</FILE_RISPOSTE>");
                        etichetta = strRecord.substring(i, d);
                        AnswerSheet testoLetto = new AnswerSheet();
                        i = strRecord.indexOf("<RISPOSTE>")
                                + "<RISPOSTE>".length();
                        d = strRecord.indexOf("</RISPOSTE>");
                        String stringaLetta = strRecord.substring(i, d);
                        // "ASSENTE" stores the label alone. answers and answersSaved stay as a new
                        // AnswerSheet leaves them, but the three flags are still copied below.
                        if (stringaLetta.compareTo("ASSENTE") != 0) {
                            // One array slot for each answer character, in file order.
                            nElementi = stringaLetta.length();
                            char[] cbuf = new char[nElementi];
                            for (int x = 0; x < stringaLetta.length(); x++) {
                                cbuf[x] = stringaLetta.charAt(x);
                            }
                            testoLetto.answers = cbuf;
                            testoLetto.answersSaved = true;
                        } // altrimenti solo etichetta
                        // The three flags are stored as rowOrder, visibleRowFile and spacedRows, and readers of
                        // the map see them under those names.
                        testoLetto.rowOrder = ordine;
                        testoLetto.visibleRowFile = visuale;
                        testoLetto.spacedRows=spazia;
                        // Keyed by label, so a later record with the same label replaces the
                        // earlier one.
                        AppState.answerSheets.put(etichetta, testoLetto);  // pathFileRisposte è static
                        strRecord = risposteBR.readLine();
                    }
                    // The finally block closes the reader again, which has no effect on a reader
                    // that is already closed.
                    risposteBR.close();
                }
                catch (FileNotFoundException e) {
                    addLog(TAG + " letturaFileRisposte: File Not Found Exception");
                } catch (IOException e) {
                    addLog(TAG + " letturaFileRisposte: IO Exception");
                    e.printStackTrace();
                } catch (Exception e) {
                    addLog(TAG + " letturaFileRisposte: Exception");
                    e.printStackTrace();
                } finally {
                    try {
                        if (risposteBR != null) risposteBR.close();
                    } catch (IOException ignored) { }
                }
                addLog(TAG + String.format(Locale.getDefault(), " run, letturaFileRisposte, n. Righe Lette %d", riga));
                int j;
                addLog(TAG + " letturaTempiAudio");
                // Cleared before reading, so a missing or unreadable file leaves no stale
                // durations behind.
                AppState.mediaDurations.clear();   // static
                String nomeFileTempiAudio = context.getResources().getString(R.string.nome_file_tempi_audio);
                riga = 0;
                try {
                    FileInputStream tempiAudioFIS = context.openFileInput(nomeFileTempiAudio);
                    InputStreamReader tempiAudioISR = new InputStreamReader(tempiAudioFIS);
                    BufferedReader tempiAudioBR = new BufferedReader(tempiAudioISR);
                    strRecord = tempiAudioBR.readLine();
                    riga = 0;
                    while (strRecord != null) {
                        riga++;
                        // Each line is a duration text followed by a path that begins with the
                        // separator, and only a separator at index 5 or 7 is accepted. For
                        // example, "12345/music/a.mp3" stores key "/music/a.mp3" with value
                        // "12345", while a line with no separator gives -1 and is only logged.
                        j = strRecord.indexOf(File.separator);
                        String tempo;
                        String pathFileAudio;
                        if (j == 5 || j == 7) {
                            tempo = strRecord.substring(0, j);
                            // The key keeps the leading separator, so lookups must use the same
                            // form.
                            pathFileAudio = strRecord.substring(j);
                            AppState.mediaDurations.put(pathFileAudio, tempo);  // static
                        } else {
                            // riga malformata: non viene memorizzata
                            addLog(TAG + " letturaTempiAudio, ERRORE formato riga = " + strRecord);
                            addLog(TAG + " letturaTempiAudio, ERRORE posizSlash   = " + j);
                        }
                        strRecord = tempiAudioBR.readLine();
                    }
                    tempiAudioBR.close();
                }
                catch (FileNotFoundException e) {
                    addLog(TAG + " letturaTempiAudio, File Not Found Exception: tempi Audio o Video mai attivato!");
                } catch (IOException e) {
                    addLog(TAG + " letturaTempiAudio: IO Exception");
                    e.printStackTrace();
                } catch (Exception e) {
                    addLog(TAG + " letturaTempiAudio: Exception");
                    e.printStackTrace();
                }
                addLog(TAG + String.format(Locale.getDefault(), " run, letturaTempiAudio,   n. Righe Lette %d", riga));
                addLog(TAG + " letturaMiniature");

                // Cleared first, like the duration table, so only entries from this read remain.
                PhotoThumbnails.miniatureIndex.clear();
                String nomeFileMiniature = context.getResources().getString(R.string.nome_file_miniature);
                riga = 0;
                BufferedReader miniatureBR = null;
                try {
                    FileInputStream miniatureFIS = context.openFileInput(nomeFileMiniature);
                    InputStreamReader miniatureISR = new InputStreamReader(miniatureFIS);
                    miniatureBR = new BufferedReader(miniatureISR);
                    strRecord = miniatureBR.readLine();
                    riga = 0;
                    while (strRecord != null) {
                        riga++;
                        // The first 11 characters are the label and the rest is the path key. A
                        // line shorter than 11 characters throws, which ends the read with earlier
                        // lines kept.
                        etichetta = strRecord.substring(0, 11);
                        String path = strRecord.substring(11);
                        PhotoThumbnails.miniatureIndex.put(path, etichetta);
                        // Set for each stored line and reset to false only after the whole file
                        // has been read, so a read that stops partway leaves it true.
                        PhotoThumbnails.miniatureChanged = true;
                        strRecord = miniatureBR.readLine();
                    }
                    miniatureBR.close();
                    PhotoThumbnails.miniatureChanged = false;
                }
                catch (FileNotFoundException e) {
                    addLog(TAG + " letturaMiniature, File Not Found Exception: Miniature.txt mai attivato!");
                } catch (IOException e) {
                    addLog(TAG + " letturaMiniature: IO Exception");
                    e.printStackTrace();
                } catch (Exception e) {
                    addLog(TAG + " letturaMiniature: Exception");
                    e.printStackTrace();
                } finally {
                    try {
                        if (miniatureBR != null) miniatureBR.close();
                    } catch (IOException ignored) { }
                }
                addLog(TAG + String.format(Locale.getDefault(), " run, letturaMiniature,    n. Righe Lette %d", riga));
                addLog(TAG + " run, durata JobInizialiBG in ms = " + (System.currentTimeMillis() - runtime));
                break;
            }
            case 329: {
                // Nothing to do here, so run goes straight to writeLog.
                break;
            }
            case 328: {
                String logPrefix;
                String percorsoDettaglio;
                File outputFile;

                // App-specific external folder named by a string resource. Both copy targets are
                // built under it.
                File sdAppPath = this.context.getExternalFilesDir(this.context.getString(R.string.nome_cartella_principale));
                logPrefix = TAG + " scritturaDescrizioneApp, ";
                addLog(logPrefix);
                percorsoDettaglio = sdAppPath.getPath() + File.separator
                          + this.context.getString(R.string.nome_file_istruzioni);
                outputFile = new File(percorsoDettaglio);
                // An existing file is never overwritten, and the flag is raised just as after a
                // fresh copy, so the flag records that the file is present.
                if (outputFile.exists()) {
                    addLog(logPrefix + "File già presente " + outputFile.getName());
                    AppState.setInstructionsWrittenFlag(1); // istruzioniFileScritto
                } else {
                    FileOutputStream fOut = null;
                    InputStream fIn = null;
                    try {
                        // Creates or truncates the target. An error here or during the copy is
                        // logged and leaves the flag unchanged.
                        fOut = new FileOutputStream(outputFile);
                        fIn = this.context.getResources().openRawResource(R.raw.descrizione_app);
                        byte[] buffer = new byte[1024];
                        int size;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // resource.
                        while ((size = fIn.read(buffer)) > 0) {
                            fOut.write(buffer, 0, size);
                        }
                        fOut.flush();
                        fOut.close();
                        addLog(logPrefix + "scritto : " + outputFile.getPath());
                        AppState.setInstructionsWrittenFlag(1); // istruzioniFileScritto
                    } catch (Exception e) {
                        addLog(logPrefix + "ERRORE: Exception " + e);
                        Log.e(TAG, "scritturaDescrizioneApp, ERRORE: Exception " + e);
                    } finally {
                        try {
                            if (fIn != null) fIn.close();
                            if (fOut != null) fOut.close();
                        } catch (IOException ignored) { }
                    }
                }
                logPrefix = TAG + " scritturaDomandeCapitali, ";
                addLog(logPrefix);
                // This target sits in the study subfolder, which this method does not create. If
                // that folder is absent, opening the output throws and the copy is only logged as
                // an error.
                percorsoDettaglio = sdAppPath.getPath() + File.separator
                                   + this.context.getString(R.string.nome_cartella_studio) + File.separator
                                   + this.context.getString(R.string.nome_file_domande_capitali);
                outputFile = new File(percorsoDettaglio);
                if (outputFile.exists()){
                    addLog(logPrefix + "File già presente " + outputFile.getName());
                    // Both copies raise the same flag, so it becomes 1 once either file exists or
                    // is written.
                    AppState.setInstructionsWrittenFlag(1); // istruzioniFileScritto
                } else {
                    FileOutputStream fOut = null;
                    InputStream fIn = null;
                    try {
                        fOut = new FileOutputStream(outputFile);
                        fIn = this.context.getResources().openRawResource(R.raw.capitali_ue);
                        byte[] buffer = new byte[1024];
                        int size;
                        while ((size = fIn.read(buffer)) > 0) {
                            fOut.write(buffer, 0, size);
                        }
                        fOut.flush();
                        fOut.close();
                        addLog(logPrefix + "scritto : " + outputFile.getPath());
                        AppState.setInstructionsWrittenFlag(1); // istruzioniFileScritto
                    } catch (Exception e) {
                        addLog(logPrefix + "ERRORE: Exception " + e);
                        Log.e(TAG, "scritturaDomandeCapitali, ERRORE: Exception " + e);
                    } finally {
                        try {
                            if (fIn != null) fIn.close();
                            if (fOut != null) fOut.close();
                        } catch (IOException ignored) { }
                    }
                }
                break;
            }
            default: {
                // funzione sconosciuta: il log non viene scritto
                addLog(TAG + String.format(Locale.getDefault(), " run, ERRORE funzione errata : %d", taskId));
                return;
                }

        }
        // Reached by every handled taskId, after its job has finished.
        writeLog();
    }

    public final void addLog(String nuovoLog) {
        // Every line gets the same five-wide field holding 0, for example "    0 " followed by the
        // message.
        String logDaScrivere = String.format("%5d %s", 0, nuovoLog);
        logLines.add(logDaScrivere);
    }

    /**
     * Copies the selected list into a local one and clears the source before the file is opened,
     * so each line is written at most once. If the write fails, those lines are not put back. An
     * empty selection opens no file.
     */
    public final void writeLog() {
        // ScrivoLog
        ArrayList<String> scriviLog = new ArrayList<>();
        // Cases 500 to 521 each drain the AppState pending list that carries the same number.
        switch (logTarget) {
            case 500: {
                scriviLog.addAll(AppState.pendingLog500);
                AppState.pendingLog500.clear();
                break;
            }
            case 501: {
                scriviLog.addAll(AppState.pendingLog501);
                AppState.pendingLog501.clear();
                break;
            }
            case 502: {
                scriviLog.addAll(AppState.pendingLog502);
                AppState.pendingLog502.clear();
                break;
            }
            case 503: {
                scriviLog.addAll(AppState.pendingLog503);
                AppState.pendingLog503.clear();
                break;
            }
            case 504: {
                scriviLog.addAll(AppState.pendingLog504);
                AppState.pendingLog504.clear();
                break;
            }
            case 505: {
                scriviLog.addAll(AppState.pendingLog505);
                AppState.pendingLog505.clear();
                break;
            }
            case 506: {
                scriviLog.addAll(AppState.pendingLog506);
                AppState.pendingLog506.clear();
                break;
            }
            case 507: {
                scriviLog.addAll(AppState.pendingLog507);
                AppState.pendingLog507.clear();
                break;
            }
            case 508: {
                scriviLog.addAll(AppState.pendingLog508);
                AppState.pendingLog508.clear();
                break;
            }
            case 509: {
                scriviLog.addAll(AppState.pendingLog509);
                AppState.pendingLog509.clear();
                break;
            }
            case 510: {
                scriviLog.addAll(AppState.pendingLog510);
                AppState.pendingLog510.clear();
                break;
            }
            case 511: {
                scriviLog.addAll(AppState.pendingLog511);
                AppState.pendingLog511.clear();
                break;
            }
            case 512: {
                scriviLog.addAll(AppState.pendingLog512);
                AppState.pendingLog512.clear();
                break;
            }
            case 513: {
                scriviLog.addAll(AppState.pendingLog513);
                AppState.pendingLog513.clear();
                break;
            }
            case 514: {
                scriviLog.addAll(AppState.pendingLog514);
                AppState.pendingLog514.clear();
                break;
            }
            case 515: {
                scriviLog.addAll(AppState.pendingLog515);
                AppState.pendingLog515.clear();
                break;
            }
            case 516: {
                scriviLog.addAll(AppState.pendingLog516);
                AppState.pendingLog516.clear();
                break;
            }
            case 517: {
                scriviLog.addAll(AppState.pendingLog517);
                AppState.pendingLog517.clear();
                break;
            }
            case 518: {
                scriviLog.addAll(AppState.pendingLog518);
                AppState.pendingLog518.clear();
                break;
            }
            case 519: {
                scriviLog.addAll(AppState.pendingLog519);
                AppState.pendingLog519.clear();
                break;
            }
            case 520: {
                scriviLog.addAll(AppState.pendingLog520);
                AppState.pendingLog520.clear();
                break;
            }
            case 521: {
                scriviLog.addAll(AppState.pendingLog521);
                AppState.pendingLog521.clear();
                break;
            }
            case 522: {
                scriviLog.addAll(logLines);
                logLines.clear();
                break;
            }
            default: {
                // vado in errore e non scrivo
            }
        }
        // Scrivo su LogFile
        if (scriviLog.size() > 0) {
            // Scrivo log "logList" su LogFile & pulisco log
            try {
                // FileWriter is opened in append mode, so each call adds to the end of the log
                // file.
                BufferedWriter out = new BufferedWriter(new FileWriter(AppState.logFile, true));
                for (String tempLog : scriviLog) {
                    out.append(tempLog);
                    out.newLine();
                }
                out.close();
            } catch (IOException e) {
                // The failure notice goes to AppState's log, not to this job's buffer.
                AppState.addLog(TAG + " scritturaLog, IOException scrittura LogFile");
                Log.e(TAG, "scritturaLog, IOException scrittura LogFile");
                e.printStackTrace();
            }
        }
    }

}
