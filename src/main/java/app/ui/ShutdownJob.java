/*
 * Runs end-of-session maintenance. It drops answer entries whose file is gone or that hold only
 * defaults, then scans the main folder tree for counts and for relative photo, video and audio
 * paths. It reconciles the thumbnail index, the thumbnail cache folder and the audio durations
 * with disk by merging sorted lists. The answers, durations and thumbnail files are rewritten only
 * when shared change flags in AppState or PhotoThumbnails are set. A CLOSE request is then queued
 * with WorkManager and the close count is saved. Lines logged through addLog stay in memory until
 * scritturaLog, called last, trims the log file above 1,000,000 bytes and appends them.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.ServerWorker;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * One instance carries the scan results in public fields from fileTreeRecursiveScan to the merges
 * in run. The lists and the suffix map start out null and are only created in run's scan step, so
 * fileTreeRecursiveScan needs that step to run before it.
 */
public final class ShutdownJob implements Runnable {
    /**
     * Evaluates to "MMM_ShutdownJob" and prefixes every message this class puts in its own buffer
     * or in the Android log.
     */
    public static final String TAG = "MMM_" + ShutdownJob.class.getSimpleName();

    /**
     * Number of subdirectories met by fileTreeRecursiveScan; the scan only increments it, so run
     * sets it to zero before each scan.
     */
    public        int           folderCount;
    /**
     * Number of regular files seen by the scan, counted before the path check, so a file whose
     * path lacks the folder marker is still included.
     */
    public        int           fileCount;
    /**
     * Relative paths beginning with '/' for files whose extension code is 'F' or 'L'; run sorts
     * this list before merging it with the thumbnail index keys.
     */
    public        ArrayList<String> photoVideoPaths;
    /**
     * Relative paths for extension codes 'I' or 'L', so an 'L' file appears both here and in
     * photoVideoPaths; sorted in run before the duration merge.
     */
    public        ArrayList<String> audioPaths;
    /**
     * Lowercased extension mapped to its file count; being a TreeMap, the summary in run lists
     * extensions in alphabetical order.
     */
    public        TreeMap<String, Integer> suffixCounts;
    /**
     * Used for the resource file names, for openFileOutput on the app's private storage and to get
     * the WorkManager instance.
     */
    public final  Context       context;
    /**
     * Sent unchanged as the ATTORE value of the CLOSE request.
     */
    public        String        actor;
    /**
     * In-memory log buffer filled by addLog; scritturaLog writes it after the kept tail of the old
     * file and clears it only when the write succeeds.
     */
    public        ArrayList<String> elencoRigheLog;

    /** Costruttore
     *
     * @param context - contesto
     */
    public ShutdownJob(Context context, String actor ) {
        // The context is final and is used for the whole job; the actor can still be changed
        // before run.
        this.context = context;
        this.actor   = actor;

        // Each new job starts with an empty buffer and sets the shared AppState.logCount back to
        // 0.
        elencoRigheLog = new ArrayList<>();
        AppState.logCount = 0;
    }
    /**
     * Gets its result in two phases. When the log file is over 1,000,000 bytes it keeps only the
     * lines from the first separator found after the first 750,000 counted characters, then
     * deletes and recreates the file. It then adds the closing timestamp lines to the buffer and
     * appends the kept lines followed by the whole buffer. Messages logged during trimming go into
     * the buffer too, so they land after the kept tail.
     */
    public final void scritturaLog() {
        // accorciamento del File di Log e presa diretta delle righe da salvare
        ArrayList<String> righeDaSalvare = null;
        int               contaByte, contaRighe, saltaRighe;
        String            sLetta;

        // =========================================================================================
        // sfoltimento file Log di Backup in corso
        // =========================================================================================
        addLog(TAG + " scritturaLog");

        // Example: a 1,200,000-byte file triggers trimming, but a 900,000-byte one is left whole
        // and new lines are simply appended to it.
        if ( AppState.logFile.length() > 1000000) {
            addLog(String.format(Locale.getDefault(),
                    "sfoltimentoLogFile, INIZIO: LogFile.length = %,12d", AppState.logFile.length()));

            // contaByte sums line lengths up to the cut point; saltaRighe works as a 0/1 flag
            // meaning the separator was found and every later line is kept; contaRighe counts all
            // lines read, for the report.
            contaByte  = 0;
            saltaRighe = 0;
            contaRighe = 0;
            righeDaSalvare = new ArrayList<>();
            BufferedReader    buffer = null;
            try {
                FileInputStream   canale = new FileInputStream(AppState.logFile);
                InputStreamReader leggi2 = new InputStreamReader(canale);
                buffer = new BufferedReader(leggi2);

                // Lines before the cut point are only counted, never saved, so the oldest part of
                // the file is always dropped when trimming happens.
                sLetta = buffer.readLine();
                while (sLetta != null) {
                    contaRighe++;

                    if (saltaRighe != 0) {
                        righeDaSalvare.add(sLetta);
                    } else {
                        // Counts characters per line without their line terminators, so for plain
                        // ASCII text the cut falls somewhat past the 750,000-byte position in the
                        // file.
                        if (contaByte < 750000) {
                            contaByte += sLetta.length();
                        } else {
                            // Lines after the 750,000 mark but before a separator are dropped. If
                            // no separator follows, nothing is kept and the old content is lost
                            // when the file is deleted.
                            // The separator follows the 6-character line number addLog puts first.
                            if (sLetta.startsWith("+--------", 6)) {
                                addLog(TAG + " sfoltimentoLogFile, incontro +--- , contaByte = "+ contaByte);
                                righeDaSalvare.add(sLetta);
                                // From here on the else branch is never reached again, so every
                                // following line is copied whether or not it is a separator.
                                saltaRighe = 1;
                            }
                        }
                    }
                    sLetta = buffer.readLine();
                }
                // Closing here and again in finally is harmless, since closing an already closed
                // reader has no effect.
                buffer.close();
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "sfoltimentoLogFile: File Not Found Exception");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e(TAG, "sfoltimentoLogFile: I O Exception");
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.e(TAG, "sfoltimentoLogFile: Exception");
                ex.printStackTrace();
            } finally {
                try {
                    if (buffer != null) buffer.close();
                } catch (IOException ignored) { }
            }
            if (righeDaSalvare.size() == 0) {
                addLog(TAG +" sfoltimentoLogFile, ERRORE sfoltimento LofFile fallito");
            }

            addLog(String.format(Locale.getDefault(), "sfoltimentoLogFile, contaRighe File Originale = %,d", contaRighe));
            addLog(String.format(Locale.getDefault(), "sfoltimentoLogFile, salvaRigheLog.size        = %,d", righeDaSalvare.size()));

            // nessuna riga da salvare
            if ( righeDaSalvare.size() == 0 ) {
                righeDaSalvare = null;
            }

            // ==============================================
            // il LogFile viene ricreato vuoto, le righe salvate
            // vengono riscritte qui sotto
            // ==============================================
            String myPath = AppState.logFile.getPath();
            // The new File object only records the path; the file itself is created again by the
            // FileWriter below.
            AppState.logFile.delete();
            AppState.logFile = new File(myPath);
        }

        // Messaggio di Finale
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.getDefault());
        // The timestamp uses the device's default locale and local time zone.
        String sData = fmt.format(new Date());
        addLog( String.format(Locale.getDefault(), "%s                  JobFinaliBG   scritturaLog", sData));
        addLog( "====================================================================================================");

        // Scrittura delle Righe salvate e dell'intero elenco delle Righe di Log in memoria su file
        BufferedWriter buf = null;
        try {
            // Append mode adds to the existing file when no trimming happened; after trimming the
            // file was deleted, so the saved tail becomes its new start.
            buf = new BufferedWriter(new FileWriter(AppState.logFile, true));
            if (righeDaSalvare != null) {
                for (String sLine : righeDaSalvare) {
                    buf.append(sLine);
                    buf.newLine();
                }
            }
            for (String sLine : elencoRigheLog) {
                buf.append(sLine);
                buf.newLine();
            }
            buf.close();
            // The buffer is cleared only after a successful close; on IOException the lines stay
            // in memory and the failure is reported to AppState's separate log.
            elencoRigheLog.clear();
        } catch ( IOException e) {
            AppState.addLog(TAG + " scritturaLog, IOException scrittura LogFile");
            Log.e(TAG, "scritturaLog, IOException scrittura LogFile");
            e.printStackTrace();
        } finally {
            try {
                if (buf != null) buf.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * scritturaMiniatureTXT -   Scrive il File delle Miniature
     */
    public final int scritturaMiniatureTXT() {
        String nomeFileMiniature;
        int    contaScrittureFile;
        ArrayList<String>   elencoMiniatureOrdinato;

        // =========================================================================================
        // scrive il file delle Miniature
        // =========================================================================================
        addLog(TAG + " scritturaMiniatureTXT");
        // When the index is empty and unchanged the file is left as it is; an index emptied during
        // this run is written out empty.
        if (PhotoThumbnails.getMiniatureCount() == 0 && ! PhotoThumbnails.miniatureChanged) {
            // ========================================
            // elenco Miniature vuoto, non scriviamo nulla
            // ========================================
            addLog(TAG + " scritturaMiniatureTXT, elenco Miniature vuoto");
            return 0;
        }

        // Both early returns depend on miniatureChanged being false; the first one only chooses
        // the message logged when the index is also empty.
        if (  ! PhotoThumbnails.miniatureChanged ) {
            // ===========================================================
            // non ci sono state presenze di nuovo inserimento/Map Modiicato
            // non riscriviamo il file delle Miniature
            // ===========================================================
            addLog(TAG + " scritturaMiniatureTXT, Nessuna Variazione");
            return 0;
        }
        PhotoThumbnails.miniatureChanged = false;

        // ----------------------------
        // mappa ordinata per Chiave
        // body del programma
        // ----------------------------
        contaScrittureFile = 0;
        // Keys are copied into a list and sorted, because the file must be in path order whatever
        // iteration order the index map has.
        elencoMiniatureOrdinato = new ArrayList<>(PhotoThumbnails.getMiniatureCount());
        elencoMiniatureOrdinato.addAll(PhotoThumbnails.miniatureIndex.keySet());
        // String natural order compares UTF-16 code units, so uppercase letters sort before
        // lowercase, and "/B.jpg" comes before "/a.jpg".
        Collections.sort(elencoMiniatureOrdinato);

        nomeFileMiniature = context.getResources().getString(R.string.nome_file_miniature);
        OutputStreamWriter outputNew = null;
        try {
            // MODE_PRIVATE without the append flag replaces any previous file with this name in
            // the app's internal storage.
            outputNew = new OutputStreamWriter(context.openFileOutput(nomeFileMiniature ,
                    Context.MODE_PRIVATE));

            // -----------------------------------------------
            // body della scritura del File delle Miniature
            // -----------------------------------------------
            contaScrittureFile = 0;
            for (String pathFile : elencoMiniatureOrdinato) {
                // == conta le miniature presenti
                // scrittura sequenziale alfabetica
                outputNew.write(PhotoThumbnails.miniatureIndex.get(pathFile)+pathFile+"\n");
                contaScrittureFile++;

            }
            // end for

            // --------------------------------------
            // Chiude il file e libera la memoria
            // --------------------------------------
            outputNew.flush();
            outputNew.close();

            // Returning inside try still runs the finally block, whose second close has no effect.
            return contaScrittureFile;


        } catch (FileNotFoundException ex) {
            addLog(TAG + " scritturaMiniatureTXT, FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            addLog(TAG + " scritturaMiniatureTXT, IOException");
            ex.printStackTrace();
        } finally {
            try {
                if (outputNew != null) outputNew.close();
            } catch (IOException ignored) { }
        }
        // Reached only after an exception; it returns how many lines were written before the
        // failure, and the file can be left with only those lines.
        return contaScrittureFile;

    }

    /**
     * scritturaRisposteTXT -   Scrive il File delle Risposte
     */
    public final int scritturaRisposteTXT() {
        StringBuilder     testoRisposte;
        String            rigaRisposte;
        String            nomeFileRisposte;
        int               ordine, visuale, spazia;
        int               contaScrittureFile;
        char[]            sRisposte;
        AnswerSheet       risposta;

        // =========================================================================================
        // scrive il file delle Risposte
        // =========================================================================================
        addLog(TAG + " scritturaRisposteTXT");
        if (AppState.answerSheets == null) {
            addLog(TAG + " scritturaRisposteTXT, file risposte assente");
            return 0;
        }
        if (AppState.answerSheets.isEmpty() && ! AppState.answersReset) {
            // ========================================
            // fileRisposte vuoto, non scriviamo nulla
            // ========================================
            addLog(TAG + " scritturaRisposteTXT, fileRisposte vuoto");
            return 0;
        }

        // These two messages go to AppState's own log, not to this job's buffer, so they do not
        // appear among the lines written by scritturaLog.
        AppState.addLog(AppState.TAG + " checkChangeRisposte");
        // Any one of the four flags forces a full rewrite. Example: only rowOrderSet true passes
        // this check, and the flag is then cleared with the other three.
        if (! (AppState.answersReset || AppState.rowOrderSet || AppState.spacedRowsSet || AppState.visibleRowFileSet) ) {
            // ===========================================================
            // non ci sono state presenze di nuovo inserimento/Map Modiicato
            // non riscriviamo il file delle Risposte
            // ===========================================================
            addLog(TAG + " scritturaRisposteTXT, Nessuna Variazione");
            return 0;
        }
        AppState.addLog(AppState.TAG + " resetChangeRisposte");
        AppState.answersReset = false;
        AppState.rowOrderSet  = false;
        AppState.spacedRowsSet   = false;
        AppState.visibleRowFileSet  = false;

        // ----------------------------------
        // body del programma
        // ----------------------------------
        contaScrittureFile = 0;
        nomeFileRisposte = context.getResources().getString(R.string.nome_file_risposte);
        // The key set is iterated directly with no sort, so rows follow the map's own iteration
        // order.
        Set<String> elencoRisposteOrdinato = AppState.answerSheets.keySet();
        OutputStreamWriter outputNew = null;
        try {
            outputNew = new OutputStreamWriter(context.openFileOutput(nomeFileRisposte,
                    Context.MODE_PRIVATE));

            // -----------------------------------------------
            // body della scritura del File delle Risposte
            // -----------------------------------------------
            for (String pathFile : elencoRisposteOrdinato) {

                // The entry with the exact key "nomeFileFittizio" is never written and not
                // counted, so the returned number can be one less than the map size.
                if (pathFile.compareTo("nomeFileFittizio") == 0) continue;

                risposta = AppState.answerSheets.get(pathFile);

                // -----------------------------------------------------------
                // se le risposte sono assenti si scrive ASSENTE
                // -----------------------------------------------------------
                if ( ! risposta.answersSaved) {
                    testoRisposte = new StringBuilder();
                    testoRisposte.append("ASSENTE");
                } else {
                    // ------------------------
                    // Tutta la linea di Risposte
                    // ------------------------
                    testoRisposte = new StringBuilder();
                    sRisposte = risposta.answers;
                    for (char carattere : sRisposte) {
                        testoRisposte.append(carattere);
                    }
                }

                ordine = risposta.rowOrder;
                visuale = risposta.visibleRowFile;
                spazia = risposta.spacedRows;
                // Example: rowOrder 1, visibleRowFile 1, spacedRows 0, path "/a.txt" and answers
                // "AB" give "110<FILE_RISPOSTE>/a.txt</FILE_RISPOSTE><RISPOSTE>AB</RISPOSTE>". %1d
                // is only a minimum width, so a value of 10 would take two characters.
                rigaRisposte = String.format(Locale.getDefault(), "%1d%1d%1d", ordine, visuale, spazia);

                rigaRisposte += "<FILE_RISPOSTE>" + pathFile + "</FILE_RISPOSTE>";
                rigaRisposte += "<RISPOSTE>" + testoRisposte + "</RISPOSTE>";

                outputNew.write(rigaRisposte + "\n");

                // -- progressivo di Scrittura delle Righe nel file
                contaScrittureFile++;

                // ----------------------------
                // fine del "for" di scrittura
                // ----------------------------
            }

            // --------------------------------------
            // Chiude il file e libera la memoria
            // --------------------------------------
            outputNew.flush();
            outputNew.close();

            return contaScrittureFile;


        } catch (FileNotFoundException ex) {
            // Unlike the other two writers, these catches log no stack trace; the partial count
            // below is returned all the same.
            addLog(TAG + " scritturaRisposteTXT, FileNotFoundException");
        } catch (IOException ex) {
            addLog(TAG + " scritturaRisposteTXT, IOException");
        } finally {
            try {
                if (outputNew != null) outputNew.close();
            } catch (IOException ignored) { }
        }
        return contaScrittureFile;

    }

    /**
     * scritturaTempiAudioTXT -   Scrive il File dei Tempi dell'Audio
     */
    public final int scritturaTempiAudioTXT() {
        String nomeFileTempi;
        int    contaScrittureFile;
        ArrayList<String> elencoTempiOrdinato;

        // =========================================================================================
        // scrive il file dei Tempi Audio
        // =========================================================================================
        addLog(TAG + " scritturaTempiAudioTXT");
        if (AppState.mediaDurations.isEmpty() && ! AppState.mediaDurationsChanged) {
            // ========================================
            // fileTempiAudioVideo vuoto, non scriviamo nulla
            // ========================================
            addLog(TAG + " scritturaTempiAudioTXT, fileTempiAudioVideo vuoto");
            return 0;
        }

        // Like the thumbnail file, an empty map left unchanged keeps the existing file, and the flag
        // is cleared before writing.
        if (  ! AppState.mediaDurationsChanged ) {
            // ===========================================================
            // non ci sono state presenze di nuovo inserimento/Map Modiicato
            // non riscriviamo il file dei Tempi
            // ===========================================================
            addLog(TAG + " scritturaTempiAudioTXT, Nessuna Variazione");
            return 0;
        }
        AppState.mediaDurationsChanged = false;

        // ----------------------------
        // mappa ordinata per Chiave
        // body del programma
        // ----------------------------
        contaScrittureFile = 0;
        // Sorting a copy of the keys gives the file a stable path order, the same order used by
        // the duration merge in run.
        elencoTempiOrdinato = new ArrayList<>(AppState.mediaDurations.size());
        elencoTempiOrdinato.addAll(AppState.mediaDurations.keySet());
        Collections.sort(elencoTempiOrdinato);

        nomeFileTempi = context.getResources().getString(R.string.nome_file_tempi_audio);
        OutputStreamWriter outputNew = null;
        try {
            outputNew = new OutputStreamWriter(context.openFileOutput(nomeFileTempi ,
                    Context.MODE_PRIVATE));

            // -----------------------------------------------
            // body della scritura del File dei Tempi
            // -----------------------------------------------
            contaScrittureFile = 0;
            for (String pathFile : elencoTempiOrdinato) {
                // scrittura sequenziale alfabetica
                outputNew.write(AppState.mediaDurations.get(pathFile)+pathFile+"\n");
                contaScrittureFile++;

            }
            // end for

            // --------------------------------------
            // Chiude il file e libera la memoria
            // --------------------------------------
            outputNew.flush();
            outputNew.close();

            return contaScrittureFile;


        } catch (FileNotFoundException ex) {
            addLog(TAG + " scritturaTempiAudioTXT, FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            addLog(TAG + " scritturaTempiAudioTXT, IOException");
            ex.printStackTrace();
        } finally {
            try {
                if (outputNew != null) outputNew.close();
            } catch (IOException ignored) { }
        }
        // Reached only after an exception and returns the lines written before it, which may also
        // be what is left in the file.
        return contaScrittureFile;

    }

    /**
     * Only buffers the line, so nothing reaches disk until scritturaLog. Every line gets the same
     * six-character prefix, the number 0 right-aligned in five columns and a space, so "abc" is
     * stored as "    0 abc".
     */
    public final void addLog(String line) {
        @SuppressLint("DefaultLocale") String sLog = String.format("%5d %s", 0, line);
        elencoRigheLog.add(sLog);
    }

    /**
     * fileTreeRecursiveScan -   scansione ricorsiva della cartella, conta cartelle, file e suffissi
     * e raccoglie i path relativi di foto/video e audio; restituisce la dimensione totale
     */
    public final long fileTreeRecursiveScan(File dir) {
        File[] elencoFile = dir.listFiles();
        if (elencoFile == null) {
            return 0L;
        }
        long dimensioneTotale = 0L;
        for (File fileCorrente : elencoFile) {
            // Reset to 1 for every entry, so a new extension starts at 1 and a known one becomes
            // its old count plus one.
            int contaSuffisso = 1;
            if (fileCorrente.isDirectory()) {
                this.folderCount++;
                // The subtree's size is added to this level's running total; a subdirectory
                // returning 0 early contributes nothing.
                dimensioneTotale = fileTreeRecursiveScan(fileCorrente) + dimensioneTotale;
            } else {
                fileCount++;
                dimensioneTotale = fileCorrente.length() + dimensioneTotale;
                String name = fileCorrente.getName();
                // Takes the text after the last dot and lowercases it. Example: "IMG.JPG" gives
                // "jpg". A name without a dot gives the whole name, since lastIndexOf returns -1
                // and the substring starts at 0.
                String suffisso = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                Integer contaPrecedente = this.suffixCounts.get(suffisso);
                if (contaPrecedente != null) {
                    contaSuffisso = 1 + contaPrecedente;
                }
                suffixCounts.put(suffisso, contaSuffisso);
                // The one-letter code from FileTypes decides the lists: 'F' goes to photos and
                // videos, 'I' to audio, 'L' to both; any other code goes to neither.
                char tipo = FileTypes.extensionCode(suffisso);
                String path = fileCorrente.getPath();
                int posizTaglio = path.indexOf("/MY_MEMO/");
                // A path without the marker, or with it at position 0, ends this call at once with
                // 0. The remaining entries of this directory are skipped and the size summed so
                // far at this level is dropped from the total.
                if (posizTaglio <= 0) {
                    addLog(TAG + " scansioneRicorsiva, ERRORE posizTaglio = " + posizTaglio);
                    addLog(TAG + " scansioneRicorsiva, ERRORE    sul path = " + path);
                    return 0L;
                }
                // path relativo alla cartella MY_MEMO, con la barra iniziale
                if (tipo == 'F' || tipo == 'L') {
                    // Cutting at posizTaglio + 8 keeps the trailing slash of "/MY_MEMO/". Example:
                    // "/storage/x/MY_MEMO/a/b.jpg" has the marker at 10, so substring(18) gives
                    // "/a/b.jpg".
                    photoVideoPaths.add(path.substring(posizTaglio + 8));
                }
                if (tipo == 'I' || tipo == 'L') {
                    audioPaths.add(path.substring(posizTaglio + 8));
                }
            }
        }
        return dimensioneTotale;
    }

    // =============================================================================================
    // Istruzioni del Thread di Background
    // =============================================================================================
    @Override
    public final void run() {
        File dirMemo;
        int  contaScrittureFile;
        long tempoMillisecondi;
        OneTimeWorkRequest      oneTimeWorkRequest;
        Constraints             constraints = null;
        WorkManager workManager;

        ArrayList<String> elencoRigheDaCancellare;
        int   contaRigheCancellareIstanza;

        ArrayList<String>    elencoRigheMiniature;
        ArrayList<String>    elencoFileFoto;
        int countMiniatureInserite;
        int countMiniatureCancellate;
        int contaThumbnailNuove;
        int countRigheCancellareTotale;
        String fileNameStorage;
        File cachedFile;

        ArrayList<String>    pathFilePerTempi;
        String           sPath;
        String           durata;

        String      paFile, paMini;
        int         indiceSecondo, indicePrimo, compareFiles, corrispondenze;
        boolean     finF, finM, leggiFile, leggiMini;

        // Start time for the total duration logged just before scritturaLog.
        tempoMillisecondi = System.currentTimeMillis();

        addLog("====================================================================================================");

        addLog(TAG + " puliziaRisposte");
        // Both a missing map and an empty one skip pruning; only the logged message differs.
        if (AppState.answerSheets == null) {
            addLog(TAG + " puliziaRisposte, file risposte assente");
        }
        else if (AppState.answerSheets.isEmpty()) {
            addLog(TAG + " puliziaRisposte, file risposte vuoto");

        }
        else {
            // ========================
            // righe da rimuovere: file inesistenti o con sole risposte assenti
            // ========================
            elencoRigheDaCancellare = new ArrayList<>();
            // Keys are only collected here and removed in the loop below, because removing from
            // the map while iterating its keySet would throw ConcurrentModificationException. A
            // row goes when its file no longer exists, or when it has no saved answers with rowOrder 1,
            // visibleRowFile 1 and spacedRows 0.
            for (String pathFile : AppState.answerSheets.keySet()) {

                // se il file non esiste aggiungo nella lista da rimuovere
                if (( ! new File(pathFile).exists()) ||
                        // --------------------------------------------------------------------
                        // se sono rimasti solo gli asterischi lo cancelliamo
                        // --------------------------------------------------------------------
                        (   AppState.answerSheets.get(pathFile) != null
                                &&  ! AppState.answerSheets.get(pathFile).answersSaved
                                &&  AppState.answerSheets.get(pathFile).rowOrder  ==  1
                                &&  AppState.answerSheets.get(pathFile).visibleRowFile ==  1
                                &&  AppState.answerSheets.get(pathFile).spacedRows  == 0)   ){

                            elencoRigheDaCancellare.add(pathFile);
                }
            }

            addLog(TAG + " puliziaRisposte, righe da rimuovere : " + elencoRigheDaCancellare.size());
            // One try covers the whole loop, so an exception stops the remaining removals, while
            // the keys removed before it stay removed.
            try {
                for (String pathFile : elencoRigheDaCancellare) {
                    // -------------------------------------------------
                    // Rimuove l'intera riga dalla Mappa delle Risposte
                    // -------------------------------------------------
                    addLog(TAG + " puliziaRisposte, rimuovo    : " + pathFile);
                    AppState.answerSheets.remove(pathFile);
                    // Setting answersReset makes scritturaRisposteTXT rewrite the file even when
                    // no other flag changed and even if the map is now empty.
                    AppState.answersReset = true;
                }
            } catch ( Exception e) {
                addLog(TAG + " puliziaRisposte, ERRORE Exception in Opzioni.elencoRisposteFile.remove(pathFile)");
                Log.e(TAG, "puliziaRisposte, ERRORE : "+ e);
            }
        }


        // =============================================================================================
        // SCANSIONE RICORSIVA di tutti i FILE dell'ALBERO
        // =============================================================================================
        addLog(TAG + " scansioneCartelle");
        // The scan only adds to these fields, so they are reset here to start every run from zero.
        folderCount = 0;
        fileCount = 0;
        photoVideoPaths = new ArrayList<>();
        audioPaths = new ArrayList<>();
        suffixCounts = new TreeMap<>();

        // Only an existing directory is scanned; a missing or non-directory path leaves the
        // counters at zero and the lists empty.
        dirMemo = new File(AppState.mainFolderPath);
        // If the folder is missing, both path lists stay empty. Every thumbnail and audio-time
        // entry then compares greater than fineElenco's partner in the merges below and is removed.
        if (dirMemo.exists() && dirMemo.isDirectory()) {
            long totalSize = fileTreeRecursiveScan(dirMemo);
            addLog(TAG + " scansioneCartelle, ==========================================================");
            addLog(TAG + " scansioneCartelle, n. di Cartelle              : " + folderCount);
            addLog(TAG + " scansioneCartelle, n. di File                  : " + fileCount);
            addLog(TAG + String.format(Locale.getDefault(), " scansioneCartelle, n. Dimensione Totale        : %,d", totalSize));
            addLog(TAG + " scansioneCartelle, n. suffissi in treeMap      : " + suffixCounts.size());
            addLog(TAG + " scansioneCartelle, ==========================================================");
            // Iterating the TreeMap logs one line per extension in alphabetical order.
            for (String suffisso : suffixCounts.keySet()) {
                addLog(TAG + String.format(Locale.getDefault(), " scansioneCartelle, %-10s : %d", suffisso, suffixCounts.get(suffisso)));
            }
            addLog(TAG + " scansioneCartelle, ==========================================================");
        } else {
            addLog(TAG+" scansioneCartelle, dirMemo errata : "+ dirMemo.getPath());
            Log.e(TAG, "scansioneCartelle, dirMemo errata : "+ dirMemo.getPath());
        }

        // =================================================
        // Allineamento e Normalizzazione MAP, Lista e Dir
        // =================================================
        // valore sentinella maggiore di ogni path, segna la fine di un elenco
        String fineElenco = "ùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùùù";
        // Reset again in the audio section, where it counts matched duration entries.
        int nPathInseriti = 0;
        // The merge runs whenever either side has entries, so an empty folder with thumbnails
        // still removes all of them, and new files with no index still get thumbnails.
        if ( PhotoThumbnails.getMiniatureCount() == 0 && photoVideoPaths.size() == 0 ) {
            addLog(TAG + " allineaMiniature, Nessun File Foto o Video presente e Miniature assenti");
        }
        else {
            addLog(TAG + " allineaMiniature, n. di foto e video           : " + photoVideoPaths.size());
            addLog(TAG + " allineaMiniature, n. di Miniature              : " + PhotoThumbnails.getMiniatureCount());

            // Both lists must be sorted in the same String order, or the merge would mark matching
            // entries as new or stale.
            if (photoVideoPaths.size() > 0) Collections.sort(photoVideoPaths);

            if ( PhotoThumbnails.getMiniatureCount() > 0) {
                elencoRigheMiniature = new ArrayList<>(PhotoThumbnails.getMiniatureCount());
            }
            else {
                elencoRigheMiniature = new ArrayList<>();
            }
            elencoRigheMiniature.addAll(PhotoThumbnails.miniatureIndex.keySet());
            if (elencoRigheMiniature.size() > 0) Collections.sort(elencoRigheMiniature);

            // Each list has a read flag. A side is advanced only when its flag is true, so the
            // smaller of two unequal paths is consumed while the other is kept for the next
            // comparison. An exhausted side keeps yielding fineElenco, so the other side's
            // leftovers always compare as smaller or larger and are handled.
            int inseriti = 0;
            corrispondenze = 0;
            finF = false;
            finM = false;
            leggiFile = true;
            leggiMini = true;
            ArrayList<String> righeDaCancellare = new ArrayList<>();

            // -------------
            // body del programma
            paFile = "";
            paMini = "";
            indicePrimo     = 0;
            indiceSecondo = 0;
            int numElencoFileFoto = photoVideoPaths.size();
            int sizeElencoRigheMiniature = elencoRigheMiniature.size();

            // ---------------
            // body sequenziale di due Elenchi
            // ---------------

            // lista doppia di righe
            while (!finF || !finM) {

                if (leggiFile) {
                    // leggo il nome del file
                    if (indicePrimo < numElencoFileFoto) {
                        paFile = photoVideoPaths.get(indicePrimo);
                        indicePrimo++;
                    } else {
                        paFile = fineElenco;
                        finF = true;
                    }
                }

                if (leggiMini) {
                    // leggo il nome della miniatura
                    if (indiceSecondo < sizeElencoRigheMiniature) {
                        paMini = elencoRigheMiniature.get(indiceSecondo);
                        indiceSecondo++;
                    } else {
                        paMini = fineElenco;
                        finM = true;
                    }
                }

                // compareTo can return any negative or positive amount, so it is reduced to -1, 0
                // or 1 to fit the switch cases.
                compareFiles = paFile.compareTo(paMini);
                if (compareFiles < 0) compareFiles = -1;
                if (compareFiles > 0) compareFiles = 1;

                switch (compareFiles) {
                    case -1: {
                        // ===============================
                        // Nuova Riga: crea la nuova miniatura
                        // ===============================
                        AppState.addLog(PhotoThumbnails.tag + " nuovaMiniatura, " + paFile);
                        long inizioMiniatura = System.currentTimeMillis();
                        // Only code 'F' is decoded as a still image; any other code, including
                        // 'L', is treated as a video and gets a frame from the retriever.
                        char tipoFile = FileTypes.extensionCode(paFile.substring(paFile.lastIndexOf('.') + 1).toLowerCase());
                        // Relative paths start with '/' (see the scan), so appending one to
                        // mainFolderPath rebuilds the full path.
                        String pathMiniatura = AppState.mainFolderPath + paFile;
                        File fileMiniatura = new File(pathMiniatura);
                        if (!fileMiniatura.exists()) {
                            AppState.addLog(PhotoThumbnails.tag
                                    + " nuovaMiniatura, ERRORE file per nuova miniatura NON esiste : " + pathMiniatura);
                        } else {
                            Bitmap bitmap;
                            if (tipoFile == 'F') {
                                bitmap = BitmapFactory.decodeFile(fileMiniatura.getPath());
                            } else {
                                // fotogramma del video
                                String pathVideo = fileMiniatura.getPath();
                                AppState.addLog(PhotoThumbnails.tag + " getVideoFrame");
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(pathVideo);
                                    bitmap = retriever.getFrameAtTime();
                                } catch (IllegalArgumentException ex) {
                                    AppState.addLog(PhotoThumbnails.tag
                                            + " getVideoFrame: IllegalArgumentException sul path : " + pathVideo);
                                    Log.e(PhotoThumbnails.tag,
                                            "getVideoFrame: IllegalArgumentException sul path : " + pathVideo);
                                    ex.printStackTrace();
                                    bitmap = null;
                                } catch (RuntimeException ex) {
                                    AppState.addLog(PhotoThumbnails.tag
                                            + " getVideoFrame: RuntimeException sul path : " + pathVideo);
                                    Log.e(PhotoThumbnails.tag,
                                            "getVideoFrame: RuntimeException sul path : " + pathVideo);
                                    ex.printStackTrace();
                                    bitmap = null;
                                } finally {
                                    try {
                                        retriever.release();
                                    } catch (RuntimeException ex) {
                                        AppState.addLog(PhotoThumbnails.tag + " getVideoFrame: RuntimeException finally");
                                        Log.e(PhotoThumbnails.tag, "getVideoFrame: RuntimeException finally");
                                    } catch (IOException ex) {
                                        AppState.addLog(PhotoThumbnails.tag + "getVideoFrame: IOException finally");
                                        Log.e(PhotoThumbnails.tag, "getVideoFrame: IOException finally");
                                    }
                                }
                            }
                            if (bitmap == null) {
                                AppState.addLog(PhotoThumbnails.tag
                                        + " nuovaMiniatura, ERRORE Insert Miniatura fallito causa Bitmap NULL sul file : "
                                        + paFile);
                            } else {
                                // extractThumbnail scales and center-crops the image to exactly
                                // 140 by 140 pixels.
                                Bitmap miniatura = ThumbnailUtils.extractThumbnail(bitmap, 140, 140);
                                // Receives the full path rebuilt above, not the relative key used
                                // in the merge.
                                PhotoThumbnails.writeMiniature(fileMiniatura.getPath(), miniatura);
                            }
                            AppState.addLog(PhotoThumbnails.tag + " nuovaMiniatura, durata in ms : "
                                    + (System.currentTimeMillis() - inizioMiniatura));
                        }
                        // Counts every file that had no index entry, including those that were
                        // missing or gave a null bitmap, so it can exceed the thumbnails actually
                        // made.
                        inseriti++;
                        leggiFile = true;
                        leggiMini = false;
                        break;
                    }
                    case 0:
                        // ===============================
                        // Riga Presente
                        // ===============================
                        corrispondenze++;
                        leggiFile = true;
                        leggiMini = true;
                        break;
                    case 1:
                        // ===============================
                        // Riga Vecchia da cancellare
                        // ===============================
                        righeDaCancellare.add(paMini);
                        // Only the index side advances, so the same photo path is compared again
                        // against the next thumbnail key.
                        leggiFile = false;
                        leggiMini = true;
                        break;
                    default:
                        break;
                }
                if (finM && finF) break;
            }

            addLog(TAG + " allineaMiniature, num Miniature     Inserite = " + inseriti);
            // The loop always ends with both sides holding fineElenco, and that last comparison lands in
            // case 0, so one extra match is counted. For example, 3 photos that all have
            // thumbnails give corrispondenze = 4, and 3 is reported.
            contaRigheCancellareIstanza = corrispondenze - 1;
            addLog(TAG + " allineaMiniature, num Miniature     Presenti = " + contaRigheCancellareIstanza);
            addLog(TAG + " allineaMiniature, num Miniature da Eliminare = " + righeDaCancellare.size());


            countRigheCancellareTotale = 0;
            // Removals are applied after the merge. Each one deletes the cached image named by the
            // index value, then drops the key and marks the index changed so scritturaMiniatureTXT
            // rewrites the file.
            for (String pathFile : righeDaCancellare) {
                // -------------------------------------------------
                // Rimuove l'intera riga dalla Mappa delle Miniature
                // -------------------------------------------------

                fileNameStorage = PhotoThumbnails.miniatureIndex.get(pathFile);

                // Cancella  File Miniature su disco interno al Telefono
                cachedFile = new File(PhotoThumbnails.cacheDir +File.separator+ fileNameStorage);
                // A failed delete is logged, but the index entry is removed anyway and still
                // counted.
                if (cachedFile.delete()) {
                    AppState.addLog(PhotoThumbnails.tag + " removeMiniatura, Delete Miniatura : "+ fileNameStorage);
                } else {
                    AppState.addLog(PhotoThumbnails.tag + " removeMiniatura, ERRORE Delete Miniatura : "+ fileNameStorage);
                }

                // -------------------------------------------------
                // Cancellazione effettiva della riga Miniatura
                // -------------------------------------------------
                PhotoThumbnails.miniatureIndex.remove(pathFile);
                PhotoThumbnails.miniatureChanged = true;

                countRigheCancellareTotale++;
            }
            if (righeDaCancellare.size() > 0) PhotoThumbnails.miniatureChanged = true;
            addLog(TAG + " allineaMiniature, num Miniature Cancellate   = " + countRigheCancellareTotale);
            addLog(TAG + " allineaMiniature, ==========================================================");

        }

        // =============================================================================================
        // Allineamento Cartella Miniature
        // =============================================================================================


        // ----------------------------------------------------------------------
        // legge i nomi di tutte le Miniature presenti nella mappa
        // ----------------------------------------------------------------------
        if (PhotoThumbnails.getMiniatureCount() > 0) {
            // This second pass runs whether or not the first one did, and uses the index values
            // (stored file names), which already reflect the removals above.
            elencoRigheMiniature = new ArrayList<>(PhotoThumbnails.getMiniatureCount());
        } else {
            elencoRigheMiniature = new ArrayList<>();
        }
        elencoRigheMiniature.addAll(PhotoThumbnails.miniatureIndex.values());
        if (elencoRigheMiniature.size() > 0) Collections.sort(elencoRigheMiniature);

        // -----------------------------------------------------------------------------------------
        // Ora cancella tutti i file in .Thumbnail che non sono nella mappa delle Miniature
        // -----------------------------------------------------------------------------------------
        addLog(TAG + " puliziaThumbnail, n. Righe Miniature.txt : "+ elencoRigheMiniature.size());
        // Only plain files in the cache folder take part; subdirectories are left out of the list.
        cachedFile = new File(PhotoThumbnails.cacheDir);
        if  ( cachedFile.exists() && cachedFile.isDirectory() ) {
            File[] elencoFileCache = cachedFile.listFiles();
            // When the cache folder has no entries the pass ends here, so index values without a
            // file are not reported.
            if (elencoFileCache != null && elencoFileCache.length != 0) {
                elencoFileFoto = new ArrayList<>(elencoFileCache.length);
                for (File fileFotoCache : elencoFileCache) {
                    if (fileFotoCache.isFile()) {
                        elencoFileFoto.add(fileFotoCache.getName());
                    }
                }
                if (elencoFileFoto.size() > 0) Collections.sort(elencoFileFoto);

                addLog(TAG + " puliziaThumbnail, n. File in .Thumbnail : " + elencoFileFoto.size());
                contaThumbnailNuove = 0;
                corrispondenze = 0;
                countMiniatureCancellate = 0;

                // -------------
                // body del programma
                paFile = "";
                paMini = "";
                indicePrimo     = 0;
                indiceSecondo = 0;
                finF     = false;
                finM     = false;
                leggiFile = true;
                leggiMini = true;

                int numElencoFileCache = elencoFileFoto.size();
                int sizeElencoRigheMiniature = elencoRigheMiniature.size();

                // ---------------
                // body sequenziale di due Elenchi
                // ---------------

                // lista doppia di righe
                while (true) {
                    // Here paFile holds a stored file name from the index and paMini a file name
                    // found in the cache folder.
                    if (leggiFile) {
                        // leggo il nome della miniatura in mappa
                        if (indicePrimo < sizeElencoRigheMiniature) {
                            paFile = elencoRigheMiniature.get(indicePrimo);
                            indicePrimo++;
                        } else {
                            paFile = fineElenco;
                            finF = true;
                        }
                    }

                    if (leggiMini) {
                        // leggo il nome del file in .Thumbnail
                        if (indiceSecondo < numElencoFileCache) {
                            paMini = elencoFileFoto.get(indiceSecondo);
                            indiceSecondo++;
                        } else {
                            paMini = fineElenco;
                            finM = true;
                        }
                    }

                    compareFiles = paFile.compareTo(paMini);
                    if (compareFiles < 0) compareFiles = -1;
                    if (compareFiles > 0) compareFiles =  1;

                    switch (compareFiles) {
                        // A name in the index with no file is only logged and counted; no
                        // thumbnail is rebuilt here.
                        case -1:
                            // ===============================
                            // Miniatura mancante
                            // ===============================
                            Log.e(TAG, " puliziaThumbnail, ERRORE, Thumbnail mancante : " + paFile);
                            addLog(TAG + " puliziaThumbnail, ERRORE, Thumbnail mancante : " + paFile);
                            contaThumbnailNuove++;
                            leggiMini = false;
                            leggiFile = true;
                            break;
                        case 0:
                            // ===============================
                            // Thumbnail presente
                            // ===============================
                            corrispondenze++;
                            leggiMini = true;
                            leggiFile = true;
                            break;
                        // A cache file that no index value names is deleted. Example: index ["a",
                        // "c"] and files ["a", "b", "c"] give a match on "a", then "c" against "b"
                        // deletes "b", then "c" matches.
                        case 1:
                            // ===============================
                            // Thumbnail vecchia
                            // ===============================
                            cachedFile = new File(PhotoThumbnails.cacheDir + File.separator + paMini);
                            if (cachedFile.exists()) {
                                // The result of delete is not checked, and the counter below is
                                // incremented in either case.
                                cachedFile.delete();
                                addLog(TAG+" puliziaThumbnail, Thumbnail cancellata : "+ paMini);
                            } else {
                                addLog(TAG+" puliziaThumbnail, ERRORE, Thumbnail da cancellare insesistente : "+ paMini);
                            }

                            countMiniatureCancellate++;
                            leggiFile = false;
                            leggiMini = true;
                            break;
                        default:
                            break;
                    }
                    if (finM && finF) break;
                }

                addLog(TAG + " puliziaThumbnail, num ThumbnailMancanti   = " + contaThumbnailNuove);
                // As in the first merge, the closing fineElenco-against-fineElenco step is counted as a match, hence
                // the minus one.
                contaRigheCancellareIstanza = corrispondenze - 1;
                addLog(TAG + " puliziaThumbnail, num Corrispondenze      = " + contaRigheCancellareIstanza);
                addLog(TAG + " puliziaThumbnail, num ThumbnailCancellate = " + countMiniatureCancellate);
            }
            else {
                addLog(TAG + " puliziaThumbnail, ERRORE, cartella .Thumbnail vuota!");
            }

        }
        else {
            addLog(TAG+" puliziaThumbnail, ERRORE, cartella .Thumbnail inesistente!");
        }

        // ===========================================================
        // allineamento righe File Tempi con i file audio effettivamente esistenti
        // ===========================================================
        addLog(TAG + " allineaTempiAudio");
        // The merge runs when either side has entries; with no audio files found, every stored
        // duration is removed.
        if ((AppState.mediaDurations.isEmpty()) && audioPaths.size() == 0) {
            addLog(TAG + " allineaTempiAudio, Nessun File Audio presente e File Tempi vuoto o assente");
        } else  {
            // ---------------------
            // Lista doppia !!
            // ---------------------
            contaRigheCancellareIstanza = 0;
            addLog(TAG + " allineaTempiAudio, ==========================================================");
            addLog(TAG + " allineaTempiAudio, n. di File Audio         : " + audioPaths.size());
            addLog(TAG + " allineaTempiAudio, n. di Audio con tempo    : " + AppState.mediaDurations.size());

            if (audioPaths.size() > 0) Collections.sort(audioPaths);

            if ( AppState.mediaDurations.size() > 0) {
                pathFilePerTempi = new ArrayList<>(AppState.mediaDurations.size());
            } else {
                pathFilePerTempi = new ArrayList<>();
            }
            pathFilePerTempi.addAll(AppState.mediaDurations.keySet());
            if (pathFilePerTempi.size() > 0) Collections.sort(pathFilePerTempi);

            int nPrimoTotale   = audioPaths.size();
            int nSecondoTotale = pathFilePerTempi.size();
            MediaPlayer mediaPlayer;
            countMiniatureInserite = 0;
            nPathInseriti = 0;
            paFile = "";
            paMini = "";
            finF = false;
            finM = false;
            indicePrimo = 0;
            indiceSecondo = 0;
            leggiFile = true;
            leggiMini = true;
            elencoRigheDaCancellare = new ArrayList<>();
            // One player is reused for every new file and released once after the loop.
            mediaPlayer = new MediaPlayer();

            while (true) {
                if (leggiFile) {
                    // leggo il nome del file
                    if (indicePrimo < nPrimoTotale) {
                        paFile = audioPaths.get(indicePrimo);
                        indicePrimo++;
                    } else {
                        paFile = fineElenco;
                        finF = true;
                    }
                }
                if (leggiMini) {
                    // leggo il path con tempo
                    if (indiceSecondo < nSecondoTotale) {
                        paMini = pathFilePerTempi.get(indiceSecondo);
                        indiceSecondo++;
                    } else {
                        paMini = fineElenco;
                        finM = true;
                    }
                }

                compareFiles = paFile.compareTo(paMini);
                if (compareFiles < 0) compareFiles = -1;
                if (compareFiles > 0) compareFiles = 1;

                switch (compareFiles) {
                    case -1:
                        // ===============================
                        // Audio nuovo, lo aggiungiamo
                        // ===============================
                        sPath = AppState.mainFolderPath + paFile;
                        try {
                            // reset puts the player back in its Idle state, which setDataSource
                            // needs, so one file's failure does not block the next.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(sPath);
                            mediaPlayer.prepare();
                            // getDuration gives milliseconds, which AppState.formatDuration turns
                            // into the stored text.
                            durata = AppState.formatDuration(mediaPlayer.getDuration());
                            AppState.putMediaDuration(paFile, durata, false);
                            // Unlike the thumbnail count, this is incremented only when prepare
                            // and putMediaDuration succeed; a failing file is logged and gets no
                            // entry.
                            countMiniatureInserite++;
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "allineaTempiAudio, Media Player fallito causa IllegalArgumentException sul file : " + paFile);
                            addLog(TAG + " allineamentoTempiAudio,  Media Player fallito causa IllegalArgumentException sul file : " + paFile);
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "allineaTempiAudio, Media Player fallito causa IllegalStateException sul file : " + paFile);
                            addLog(TAG + " allineamentoTempiAudio,  Media Player fallito causa IllegalStateException sul file : " + paFile);
                            e.printStackTrace();
                        } catch (IOException e) {
                            Log.e(TAG, "allineaTempiAudio, Media Player fallito causa IO Exception sul file : " + paFile);
                            addLog(TAG + " allineamentoTempiAudio,  Media Player fallito causa IO Exception sul file : " + paFile);
                            e.printStackTrace();
                        }

                        leggiFile = true;
                        leggiMini = false;
                        break;

                    case 0:
                        // ===============================
                        // Tempo Audio Presente
                        // ===============================
                        nPathInseriti++;
                        leggiFile = true;
                        leggiMini = true;
                        break;
                    case 1:
                        // =============================
                        // Riga Vecchia da cancellare
                        // =============================
                        elencoRigheDaCancellare.add(paMini);
                        // Matches the size of elencoRigheDaCancellare, and is the number logged as
                        // removed.
                        contaRigheCancellareIstanza++;
                        leggiFile = false;
                        leggiMini = true;
                        break;
                    default:
                        break;
                }
                if (finM && finF) break;
            }
            mediaPlayer.release();

            addLog(TAG + " allineaTempiAudio, numPathTempiInseriti   = " + countMiniatureInserite);
            // Same sentinel correction as in the two thumbnail merges: the final fineElenco pair
            // counted one extra match.
            nPathInseriti = nPathInseriti - 1;
            addLog(TAG + " allineaTempiAudio, numPathTempiPresenti   = " + nPathInseriti);
            addLog(TAG + " allineaTempiAudio, numPathTempiCancellati = " + contaRigheCancellareIstanza);
            addLog(TAG + " allineaTempiAudio, ==========================================================");

            // ---------------------------------
            // cancellazione delle righe vecchie dalla mappa dei Tempi
            // ---------------------------------
            if(elencoRigheDaCancellare.size() >  0) AppState.mediaDurationsChanged = true;
            // Removals are applied after the merge, and mediaDurationsChanged makes scritturaTempiAudioTXT
            // rewrite the file.
            for (String delete : elencoRigheDaCancellare) {
                AppState.mediaDurations.remove(delete);
            }

        }
        // The three files are written only now, after all pruning and merging, so they hold the
        // cleaned maps; each writer checks its own change flag.
        contaScrittureFile = scritturaRisposteTXT();
        addLog(TAG + String.format(Locale.getDefault(), " run, scritturaFileRisposte,  n. Righe Scritte %d",  contaScrittureFile));

        contaScrittureFile = scritturaTempiAudioTXT();
        addLog(TAG + String.format(Locale.getDefault(), " run, scritturaFileTempi,     n. Righe Scritte %d",  contaScrittureFile));

        contaScrittureFile = scritturaMiniatureTXT();
        addLog(TAG + String.format(Locale.getDefault(), " run, scritturaFileMiniature, n. Righe Scritte %d",  contaScrittureFile));

        // ===========================================================
        // invia sul Server il messaggio CLOSE
        // ===========================================================
        int rifClose = AppState.openCount;
        AppState.addLog(TAG + String.format(Locale.getDefault(), " invioCloseAlServer, nAvvioApp = %d", rifClose));

        SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String sDataRequest = formato.format(new Date());

        // Vincoli della richiesta: rete connessa
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // contentUriSet is never filled, so both branches give an empty trigger set. Below API
            // 23 the else below builds the same network-only constraints.
            Set<Constraints.ContentUriTrigger> contentUriSet = new LinkedHashSet<>();
            Set<Constraints.ContentUriTrigger> immutableSet;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                immutableSet = CollectionsKt.toSet(contentUriSet);
            } else {
                immutableSet = SetsKt.emptySet();
            }
            // Only a connected network is required; all four boolean requirements are false and
            // the trigger set is empty.
            constraints = new Constraints(
                    NetworkType.CONNECTED,
                    false,
                    false,
                    false,
                    false,
                    -1L,
                    -1L,
                    immutableSet);
        } else {
            constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        }

        // Crea una OneTimeWorkRequest ed una ENQUEUE
        oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(ServerWorker.class)
                        // INSERIMENTO DATI //
                        .setInputData(new Data.Builder()
                                .putString("AZIONE"  , "CLOSE")
                                .putString("TIME_MSG" , sDataRequest)
                                .putString("ATTORE" , actor)
                                .putString("VERSIONE"  , AppState.appVersion)
                                .putInt("N_AVVIO_APP"  , rifClose)
                                .build())
                        .setConstraints(constraints)
                        .build();

        workManager = WorkManager.getInstance(context);
        // Enqueuing hands the request to WorkManager, which can run it after this job has
        // finished.
        workManager.enqueue(Collections.singletonList(oneTimeWorkRequest));

        int contaClose = AppState.openCount;
        // The close counter is set to the same value as the open counter, both in AppState and in
        // preferences under "key_contaClose".
        AppState.closeCount = contaClose;
        AppState.prefsEditor.putInt("key_contaClose", contaClose);
        AppState.prefsEditor.apply();

        addLog(TAG + " run, durata JobFinaliBG in ms = " + (System.currentTimeMillis() - tempoMillisecondi));
        addLog(TAG + " run, JobFinaliBG eseguiti, Close inviato al Server");

        // Must stay last: only lines buffered before this call reach the log file, including the
        // duration and CLOSE messages above.
        this.scritturaLog();
    }

}
