/*
 * Holds the app's shared mutable state as static fields and offers static helpers around it. Log
 * lines are buffered by addLog, then flushLogs moves them into the pendingLog list chosen by id
 * and queues a BackgroundInitJob on the shared executor. Per-file options and answers live in
 * answerSheets keyed by currentPath: loadFileOptions pulls a sheet into the static fields, the
 * option setters write back into it and saveAnswers stores the answers array. Preference setters
 * mirror each value into SharedPreferences through prefsEditor, which must be assigned first, and
 * the format helpers turn durations and byte counts into display text.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenrotia.my_memo.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every field and method is static, so all callers share one copy of this state and read or write
 * it with no locking in this class.
 */
public final class AppState {

  /**
   * Prefixed to each log line this class writes.
   */
  public static final String TAG = "MMM_" + AppState.class.getSimpleName();

  /**
   * The preference setters below use both without a null check, so they must be assigned before
   * any setter runs.
   */
  public static SharedPreferences preferences;
  public static SharedPreferences.Editor prefsEditor;

  /**
   * Buffer filled by addLog and emptied by flushLogs; nothing here resets logCount, so line
   * numbering continues across flushes.
   */
  public static ArrayList<String> logLinesList = new ArrayList<>();
  public static int logCount = 0;

  public static String measuredSizeText;
  public static int scrollPosition;
  public static ArrayList<Uri> selectedUris = new ArrayList<>();
  public static ArrayList<Integer> selectedIds = new ArrayList<>();
  public static ArrayList<QuizGroup> quizGroups;

  //cartelle in memoria
  public static ArrayList<FileEntry> selectedEntries = new ArrayList<>();
  public static ArrayList<FileEntry> dirScanEntries = new ArrayList<>();

  //dati attuali della gestione file
  public static int photoAutoScroll;
  public static String currentPath;
  public static File copySourceFile;

  public static ArrayList<FileItem> importScanItems = new ArrayList<>();
  public static ArrayList<FileItem> selectedImportItems = new ArrayList<>();

  public static int returnToDir;
  public static int sdkVersion;
  public static int returnToFile;
  public static String returnFilePath;

  public static int screenWidth;
  public static int screenHeight;
  public static int selectedIndex;
  public static int selectedCount;
  public static int thumbWidth;
  public static int thumbHeight;
  public static int columnCount;
  public static int rowCount;
  public static int lineCount;
  public static int pageCount;
  public static int pageIndex;
  public static int lineHeight;
  public static int audioIndex;

  //opzioni del file corrente
  public static int visibleRowFile = 1;
  public static  int rowOrder = 1;
  public static  int spacedRows = 0;

  public static int rowOrderValue = 1;
  public static int visibleRowFileValue = 0;
  public static int spacedRowsValue = 0;
  public static int cryptoMeanSpeed = 1000000;
  public static int decodeMeanSamples = 1;
  public static int decodeMeanSpeed = 1000000;
  public static int cryptoMeanSamples = 1;

  /**
   * The option setters set the matching Set flag to true and resetAnswers sets answersReset;
   * nothing in this class clears them.
   */
  public static boolean rowOrderSet = false;
  public static boolean answersReset = false;
  public static boolean visibleRowFileSet = false;
  public static boolean spacedRowsSet = false;

  public static boolean rowOrderFlag = false;
  public static boolean visibleRowFileFlag = false;
  public static boolean spacedRowsFlag = false;

  public static String searchText = "";
  public static String filterText = "";
  public static String lastMessage = "";
  public static long lastUpdateTime = 0L;
  public static long elapsedTime = 0L;

  /**
   * Per-file sheets keyed by currentPath, created in the static block with initial capacity 20 and
   * filled by the option setters.
   */
  public static Hashtable<String, AnswerSheet> answerSheets ;

  //risposte del file corrente
  public static char[] answers = null;
  /**
   * Set to false by loadFileOptions and to true only when a saved answers array is restored from
   * the sheet.
   */
  public static boolean answersLoaded = false;
  public static AnswerSheet currentAnswerSheet = null;


  /**
   * Keys are paths relative to the MY_MEMO folder when putMediaDuration gets an absolute path,
   * otherwise the path exactly as passed.
   */
  public static Hashtable<String, String> mediaDurations = new Hashtable<>();

  public static boolean mediaDurationsChanged = false;

  public static String authorizedTreeUri;
  public static File logFile;

  public static String androidVersion;
  public static String returnDirPath;

  public static String shareTargetDir;
  public static String mainFolderPath;

  public static String dirScanPath;

  public static DocumentFile importScanFolder;
  public static DocumentFile measuredFolderDoc;
  public static DocumentFile importStartFolder;

  public static String audioPathDirFixed;
  public static String audioPathDirScrolling;
  public static String audioPathPhotoFixed;
  public static int audioPhotoType;
  public static int audioPhotoTimeScroll;

  public static boolean scanFinished;

  public static int closeCount;
  public static boolean measuredSizeReady;
  public static  int backgroundColor;
  public static  int textColor;
  public static  int openCount;

  public static int textBackgroundColor;
  public static int textDimension;
  public static  int style;
  public static  int instructionsWrittenFlag;
  public static  int scannedDirCount;
  public static int sortOrderDir;
  public static int sortOrderImport;
  public static int timeScroll;

  //preferenze senza setter
  public static int foldersWrittenFlag;
  public static int cookie;
  public static int dirBackgroundColor;
  public static int galleryBackgroundColor;
  public static int importBackgroundColor;
  public static int showPhotoCounter;
  public static int showCaptions;
  public static int thumbnailCounter;
  public static int showFileSizes;

  //dati del telefono
  public static String deviceManufacturer;
  public static String deviceModel;
  public static String appVersion;
  public static long freeSpace;

  //stato dei menu CAB e dell'incolla
  public static int cabState = 1;
  public static int cabSelectionKind;
  public static int cabAction;
  public static int keepSelection;
  public static int pasteSource;
  public static int rescanPending;
  public static int selectedFileCount;

  public static boolean reloadOnReturn;
  public static boolean recolorOnReturn;
  public static boolean cameraOpen;
  public static long selectedTotalSize;
  public static File measuredFolder;
  public static int scannedFileCount;

  //dati di avanzamento delle operazioni sui file
  public static File moveSourceFile;
  public static File targetFile;
  public static DocumentFile copySourceDoc;
  public static DocumentFile targetDoc;
  public static File progressFile;
  public static DocumentFile moveSourceDoc;
  public static boolean operationSucceeded;
  /**
   * resetFileProgress puts a blank ' ' here and zeroes the three counters below.
   */
  public static char sourceKind;
  public static int copiedCount;
  public static int movedCount;
  public static int deletedCount;

  /**
   * One list per log id from 500 to 521; flushLogs appends the buffered lines to the list whose
   * number equals the id.
   */
  public static ArrayList<String> pendingLog500 = new ArrayList<>();
  public static ArrayList<String> pendingLog501 = new ArrayList<>();
  public static ArrayList<String> pendingLog502 = new ArrayList<>();
  public static ArrayList<String> pendingLog503 = new ArrayList<>();
  public static ArrayList<String> pendingLog504 = new ArrayList<>();
  public static ArrayList<String> pendingLog505 = new ArrayList<>();
  public static ArrayList<String> pendingLog506 = new ArrayList<>();
  public static ArrayList<String> pendingLog507 = new ArrayList<>();
  public static ArrayList<String> pendingLog508 = new ArrayList<>();


  public static ArrayList<String> pendingLog509 = new ArrayList<>();
  public static ArrayList<String> pendingLog510 = new ArrayList<>();
  public static ArrayList<String> pendingLog511 = new ArrayList<>();
  public static ArrayList<String> pendingLog512 = new ArrayList<>();
  public static ArrayList<String> pendingLog513 = new ArrayList<>();

  public static ArrayList<String> pendingLog514 = new ArrayList<>();
  public static ArrayList<String> pendingLog515 = new ArrayList<>();
  public static ArrayList<String> pendingLog516 = new ArrayList<>();
  public static ArrayList<String> pendingLog517 = new ArrayList<>();
  public static ArrayList<String> pendingLog518 = new ArrayList<>();
  public static ArrayList<String> pendingLog519 = new ArrayList<>();
  public static ArrayList<String> pendingLog520 = new ArrayList<>();
  public static ArrayList<String> pendingLog521 = new ArrayList<>();

  /**
   * Fixed pool with one thread per available processor; flushLogs submits its jobs here.
   */
  public static ExecutorService executor;

  static {

    // Runs once when the class is first used, so the executor and answerSheets exist before any
    // method here can be called.
    executor = Executors.newFixedThreadPool(
      Runtime.getRuntime().availableProcessors());

    answerSheets = new Hashtable<>(20);
  }

  /**
   * Prefixes each line with a running number right-aligned in five columns plus a space, e.g. the
   * 7th call stores "    7 " followed by the text; numbers above 99999 simply widen the prefix.
   */
  public static void addLog(String line) {

    logCount += 1;
    line = String.format("%5d ", logCount) + line;

    logLinesList.add(line);
  }
  /**
   * Copies the whole buffer to the pending list for idLog, clears the buffer and queues a
   * BackgroundInitJob with ctx, idLog and 0. An id outside 500 to 521 still clears the buffer and
   * queues the job, so those lines reach no pending list.
   */
  public static void flushLogs(Context ctx, int idLog) {

    if (idLog == 500) pendingLog500.addAll(logLinesList);
    if (idLog == 501) pendingLog501.addAll(logLinesList);
    if (idLog == 502) pendingLog502.addAll(logLinesList);
    if (idLog == 503) pendingLog503.addAll(logLinesList);
    if (idLog == 504) pendingLog504.addAll(logLinesList);
    if (idLog == 505) pendingLog505.addAll(logLinesList);
    if (idLog == 506) pendingLog506.addAll(logLinesList);
    if (idLog == 507) pendingLog507.addAll(logLinesList);
    if (idLog == 508) pendingLog508.addAll(logLinesList);
    if (idLog == 509) pendingLog509.addAll(logLinesList);
    if (idLog == 510) pendingLog510.addAll(logLinesList);
    if (idLog == 511) pendingLog511.addAll(logLinesList);
    if (idLog == 512) pendingLog512.addAll(logLinesList);
    if (idLog == 513) pendingLog513.addAll(logLinesList);
    if (idLog == 514) pendingLog514.addAll(logLinesList);
    if (idLog == 515) pendingLog515.addAll(logLinesList);
    if (idLog == 516) pendingLog516.addAll(logLinesList);
    if (idLog == 517) pendingLog517.addAll(logLinesList);
    if (idLog == 518) pendingLog518.addAll(logLinesList);
    if (idLog == 519) pendingLog519.addAll(logLinesList);
    if (idLog == 520) pendingLog520.addAll(logLinesList);
    if (idLog == 521) pendingLog521.addAll(logLinesList);

    // The clear must follow the copy, or the buffered lines would be gone before reaching the
    // pending list.
    logLinesList.clear();

    //elaborazione in background
    executor.execute(new BackgroundInitJob(ctx, idLog, 0));
  }
  /**
   * Updates the static option and marks it set, then writes it into currentAnswerSheet, creating
   * and registering a sheet under currentPath if none is loaded. loadFileOptions should run for
   * the current file first, because a sheet left over from an earlier file would otherwise receive
   * the value.
   */
  public static void setVisibleRowFile(int value) {

    addLog(TAG + " setVisualizzaRigaFile");

    visibleRowFile = value;
    visibleRowFileSet = true;
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    // Each setter copies its value into the sheet field of the same name.
    // loadFileOptions reads them back with the same mapping.
    currentAnswerSheet.visibleRowFile = value;
  }
  /**
   * Same steps as setVisibleRowFile, applied to the row order.
   */
  public static void setRowOrder(int value) {

    addLog(TAG + " setOrdineRighe");

    rowOrder = value;
    rowOrderSet = true;
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    currentAnswerSheet.rowOrder = rowOrder;
  }
  /**
   * Same steps as setVisibleRowFile, applied to the row spacing.
   */
  public static void setSpacedRows(int value) {

    addLog(TAG + " setSpaziaRighe");

    spacedRows = value;
    spacedRowsSet = true;
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    currentAnswerSheet.spacedRows = value;
  }

  public static void resetAnswers(int answerCount) {

    addLog(TAG + " azzeraRisposte");

    // A mismatch is only logged. The loop still runs answerCount times, so a larger value throws
    // ArrayIndexOutOfBoundsException and a smaller one leaves the tail unchanged. answers must not
    // be null.
    if (answers.length != answerCount) {

      addLog(TAG + " azzeraRisposte, ERRORE GRAVE: numDomande : " + answerCount +
              " diverso da risposte : " + answers.length);
    }

    for(int k = 0; k < answerCount; k++) {

      answers[k] = '0';
    }
    // The flag is set even when the length check above failed.
    answersReset = true;
  }

  /**
   * Call whenever currentPath changes: it first restores the defaults and drops the previous sheet
   * and answers, so a file with no sheet starts from 1, 1 and 0, then copies the options from its
   * sheet if one exists.
   */
  public static void loadFileOptions() {

    addLog(TAG + " impostaOpzioniFile");

    rowOrder = 1;
    visibleRowFile = 1;
    spacedRows = 0;
    currentAnswerSheet = null;
    answers = null;
    answersLoaded = false;
    if (answerSheets.containsKey(currentPath)) {

      currentAnswerSheet = answerSheets.get(currentPath);
      // Answers are restored only after saveAnswers has set answersSaved. answers then refers to the
      // sheet's own array, so later edits change the stored sheet too.
      if (currentAnswerSheet.answersSaved) {

        answers = currentAnswerSheet.answers;
        answersLoaded = true;
      }
      rowOrder = currentAnswerSheet.rowOrder;
      visibleRowFile = currentAnswerSheet.visibleRowFile;
      spacedRows = currentAnswerSheet.spacedRows;
    }
  }
  /**
   * Stores a reference to the answers array, not a copy, in the sheet for currentPath and marks it
   * saved so loadFileOptions will restore it. A sheet must already exist for currentPath, for
   * example one created by an option setter, because the lookup result is used without a null
   * check.
   */
  public static void saveAnswers() {

    addLog(TAG + " Salva_vRisposte");
    currentAnswerSheet = answerSheets.get(currentPath);
    currentAnswerSheet.answers = answers;
    currentAnswerSheet.answersSaved = true;
  }

  /**
   * With fromAbsolutePath the key is cut at the match of "/MY_MEMO/" plus 8, so it keeps the
   * leading slash: "/sdcard/MY_MEMO/a/b.mp3" gives "/a/b.mp3". A path without the marker, or with
   * it at index 0, is logged and ignored.
   */
  public static void putMediaDuration(String path, String duration, boolean fromAbsolutePath) {

    // Recreates the map if it was set to null, so the lookup below always has a table.
    if (mediaDurations == null) {

      mediaDurations = new Hashtable<>();
    }
    String key = path;
    if (fromAbsolutePath) {
      int posTaglio = path.indexOf("/MY_MEMO/");
      if (posTaglio <= 0) {

        addLog(TAG + " putTempoFileAudioVideo, ERRORE posizTaglio = " + posTaglio);
        addLog(TAG + " putTempoFileAudioVideo, ERRORE    sul path = " + path);
        return;
      }
      //percorso relativo alla cartella MY_MEMO
      key = path.substring(posTaglio + 8);
    }
    // An existing key keeps its first duration. mediaDurationsChanged is set only when a new key is added.
    if (mediaDurations.containsKey(key) == false) {

      mediaDurations.put(key, duration);

      mediaDurationsChanged = true;
    }
  }

  /**
   * Clears the file-operation progress fields so the next copy, move or delete starts from null
   * references and zero counts.
   */
  public static void resetFileProgress() {

    addLog(TAG + " resetDatiFileProgress");
    moveSourceFile = null;
    targetFile = null;
    copySourceDoc = null;
    targetDoc = null;
    progressFile = null;
    moveSourceDoc = null;
    operationSucceeded = false;
    sourceKind = ' ';
    copiedCount = 0;
    movedCount = 0;
    deletedCount = 0;
  }

  //durata in millisecondi nel formato [h:]mm:ss
  public static String formatDuration(long millis) {

    // Hours appear only when nonzero and are not padded; minutes and seconds always have two
    // digits. E.g. 65000 ms gives "01:05", and 3723000 ms gives 1 hour with rest 123000, i.e. 2
    // min 3 s, so "1:02:03".
    int hours = (int) (millis / 3600000L);
    long rest = millis % 3600000L;
    // The cast applies before the division; rest is below 3600000, so it fits an int.
    int minutes = (int) rest / 60000;
    int seconds = (int) (rest % 60000L / 1000L);
    String hourPart = hours > 0 ? hours + ":" : "";
    return hourPart + (minutes < 10 ? "0" : "") + minutes + ":"
      + (seconds < 10 ? "0" + seconds : "" + seconds);
  }

  //dimensione in byte con 2 o 3 decimali
  public static String formatFileSize(int decimals, long bytes) {

    // Steps are powers of 1024, with two spaces before the unit. E.g. 1536 bytes at 2 decimals
    // gives "1.50  KB", using the default locale's decimal separator. Sizes of 1024 GB or more
    // stay in GB. decimals other than 2 or 3 gives "".
    if (decimals == 2) {
      if (bytes < 1024L) {
        return String.format(Locale.getDefault(), "%d  Byte", bytes);
      }
      double kb = bytes / 1024.0;
      if (kb < 1024.0) {
        return String.format(Locale.getDefault(), "%.2f  KB", kb);
      }
      double mb = kb / 1024.0;
      if (mb < 1024.0) {
        return String.format(Locale.getDefault(), "%.2f  MB", mb);
      }
      return String.format(Locale.getDefault(), "%.2f  GB", mb / 1024.0);
    }
    // Same thresholds with three decimals, e.g. 1536 bytes gives "1.500  KB".
    if (decimals == 3) {
      if (bytes < 1024L) {
        return String.format(Locale.getDefault(), "%d  Byte", bytes);
      }
      double kb = bytes / 1024.0;
      if (kb < 1024.0) {
        return String.format(Locale.getDefault(), "%.3f  KB", kb);
      }
      double mb = kb / 1024.0;
      if (mb < 1024.0) {
        return String.format(Locale.getDefault(), "%.3f  MB", mb);
      }
      return String.format(Locale.getDefault(), "%.3f  GB", mb / 1024.0);
    }
    return "";
  }

  //elenco delle voci di menu per il tipo richiesto
  public static String buildCabMenuLabel(Context ctx, int menuType) {

    // Every label comes from string resources through ctx, so the result follows the app's current
    // language. Copy-cut and cancel-delete are pre-joined pairs used by all seven menu types; e.g.
    // type 52 yields copy, cut, share, cancel and delete texts joined by '-'.
    String copy = ctx.getString(R.string.cab_copia);
    String cut = ctx.getString(R.string.cab_taglia);
    String rename = ctx.getString(R.string.cab_rename);
    String encrypt = ctx.getString(R.string.cab_criptografia);
    String decode = ctx.getString(R.string.cab_decodifica);
    String share = ctx.getString(R.string.cab_condividi);
    String changeThumb = ctx.getString(R.string.video_cambia_miniatura);
    String extractFrames = ctx.getString(R.string.grid_estrazione_fotogrammi);
    String cancel = ctx.getString(R.string.cab_annulla);
    String delete = ctx.getString(R.string.cab_cancella);
    String copyCut = String.format(Locale.getDefault(), "%s-%s", copy, cut);
    String cancelDelete = String.format(Locale.getDefault(), "%s-%s", cancel, delete);

    // Labels are joined with '-' in display order. Only types 4, 7, 9, 51, 52, 61 and 62 produce
    // labels; any other type gives "".
    switch (menuType) {
      case 4:
        return String.format(Locale.getDefault(), "%s-%s", copyCut, cancelDelete);
      case 7:
        return String.format(Locale.getDefault(), "%s-%s-%s-%s-%s", copyCut, rename, share, encrypt, cancelDelete);
      case 9:
        return String.format(Locale.getDefault(), "%s-%s-%s-%s-%s-%s-%s", copyCut, rename, share, encrypt,
          changeThumb, extractFrames, cancelDelete);
      case 51:
        return String.format(Locale.getDefault(), "%s-%s-%s", copyCut, rename, cancelDelete);
      case 52:
        return String.format(Locale.getDefault(), "%s-%s-%s", copyCut, share, cancelDelete);
      case 61:
        return String.format(Locale.getDefault(), "%s-%s-%s-%s", copyCut, share, encrypt, cancelDelete);
      case 62:
        return String.format(Locale.getDefault(), "%s-%s-%s-%s", copyCut, share, decode, cancelDelete);
      default:
        return "";
    }
  }

  //secondi nel formato hh:mm:ss
  public static String formatSeconds(int totalSeconds) {

    // Each part is padded to at least two digits and hours do not wrap at 24, e.g. 3725 gives
    // "01:02:05" and 90000 gives "25:00:00".
    int hours = totalSeconds / 3600;
    int rest = totalSeconds % 3600;
    int minutes = rest / 60;
    int seconds = rest % 60;
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
  }

  /**
   * Each preference setter updates the static copy first, then stores it under its key with apply,
   * which updates the in-memory preferences at once and writes to disk in the background.
   */
  public static void setInstructionsWrittenFlag(int value) {

    instructionsWrittenFlag = value;
    prefsEditor.putInt("key_istruzioniScritte", value);
    prefsEditor.apply();
  }
  public static void setTextSize(int value) {

    textDimension = value;
    prefsEditor.putInt("key_dimensTesto", value);
    prefsEditor.apply();
  }
  public static void setSortOrderDir(int value) {

    sortOrderDir = value;
    prefsEditor.putInt("key_ordineDIR", value);
    prefsEditor.apply();
  }
  public static void setSortOrderImport(int value) {

    sortOrderImport = value;
    prefsEditor.putInt("key_ordineIMP", value);
    prefsEditor.apply();
  }

  public static void setStyle(int value) {

    style = value;
    prefsEditor.putInt("key_stile", value);
    prefsEditor.apply();
  }
  public static void setTimeScroll(int value) {

    timeScroll = value;
    prefsEditor.putInt("key_timeScroll", value);
    prefsEditor.apply();
  }

  /**
   * Also records currentPath as the return file, so currentPath must name that file when this
   * runs; both values are written in a single apply.
   */
  public static void setReturnToFile(int value) {

    returnToFile = value;
    returnFilePath = currentPath;
    prefsEditor.putInt("key_ritornoFile", value);
    prefsEditor.putString("key_pathFileRitorno", returnFilePath);
    prefsEditor.apply();
  }
  public static void setAudioPathDirFixed(String value) {

    audioPathDirFixed = value;
    prefsEditor.putString("key_audioPathDirFissa", value);
    prefsEditor.apply();
  }
  public static void setAudioPathDirScrolling(String value) {

    audioPathDirScrolling = value;
    prefsEditor.putString("key_audioPathDirScorrevoli", value);
    prefsEditor.apply();
  }
  public static void setAudioPathPhotoFixed(String value) {

    audioPathPhotoFixed = value;
    prefsEditor.putString("key_audioPathFotoFissa", value);
    prefsEditor.apply();
  }
  public static void setAudioPhotoType(int value) {

    audioPhotoType = value;
    prefsEditor.putInt("key_audioTipoFoto", value);
    prefsEditor.apply();
  }
  public static void setAudioPhotoTimeScroll(int value) {

    audioPhotoTimeScroll = value;
    prefsEditor.putInt("key_audioFotoTimeScroll", value);
    prefsEditor.apply();
  }

  /**
   * Restores fixed text, text-background and background colors, storing each with its own apply,
   * then sets text size 18 and style 1 through their setters so those are persisted too.
   */
  public static void setDefaultText() {

    addLog(TAG + " setDefaultTesto");
    textColor = -12108480;
    prefsEditor.putInt("key_coloreTesto", -12108480);
    prefsEditor.apply();
    textBackgroundColor = -923159;
    prefsEditor.putInt("key_coloreSfondoTesto", -923159);
    prefsEditor.apply();
    backgroundColor = -1;
    prefsEditor.putInt("key_coloreSfondo", -1);
    prefsEditor.apply();
    setTextSize(18);
    setStyle(1);
  }
}
