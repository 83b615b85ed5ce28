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

public final class AppState {

  public static final String TAG = "MMM_" + AppState.class.getSimpleName();

  public static SharedPreferences preferences;
  public static SharedPreferences.Editor prefsEditor;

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

  public static Hashtable<String, AnswerSheet> answerSheets ;

  //risposte del file corrente
  public static char[] answers = null;
  public static boolean answersLoaded = false;
  public static AnswerSheet currentAnswerSheet = null;


  public static Hashtable<String, String> tempAudioPaths = new Hashtable<>();

  public static boolean tempChanged = false;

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

  public static boolean fixedDirSet;
  public static boolean scrollDirSet;
  public static boolean photoDirSet;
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
  public static char sourceKind;
  public static int copiedCount;
  public static int movedCount;
  public static int deletedCount;

  public static ArrayList<String> logListCase500 = new ArrayList<>();
  public static ArrayList<String> logListCase501 = new ArrayList<>();
  public static ArrayList<String> logListCase502 = new ArrayList<>();
  public static ArrayList<String> logListCase503 = new ArrayList<>();
  public static ArrayList<String> logListCase504 = new ArrayList<>();
  public static ArrayList<String> logListCase505 = new ArrayList<>();
  public static ArrayList<String> logListCase506 = new ArrayList<>();
  public static ArrayList<String> logListCase507 = new ArrayList<>();
  public static ArrayList<String> logListCase508 = new ArrayList<>();


  public static ArrayList<String> logListCase509 = new ArrayList<>();
  public static ArrayList<String> logListCase510 = new ArrayList<>();
  public static ArrayList<String> logListCase511 = new ArrayList<>();
  public static ArrayList<String> logListCase512 = new ArrayList<>();
  public static ArrayList<String> logListCase513 = new ArrayList<>();

  public static ArrayList<String> logListCase514 = new ArrayList<>();
  public static ArrayList<String> logListCase515 = new ArrayList<>();
  public static ArrayList<String> logListCase516 = new ArrayList<>();
  public static ArrayList<String> logListCase517 = new ArrayList<>();
  public static ArrayList<String> logListCase518 = new ArrayList<>();
  public static ArrayList<String> logListCase519 = new ArrayList<>();
  public static ArrayList<String> logListCase520 = new ArrayList<>();
  public static ArrayList<String> logListCase521 = new ArrayList<>();

  public static ExecutorService executor;

  static {

    // The pool has one thread per available processor. flushLogs submits its jobs here.
    executor = Executors.newFixedThreadPool(
      Runtime.getRuntime().availableProcessors());

    answerSheets = new Hashtable<>(20);
  }

  public static void addLog(String str0) {

    logCount += 1;
    // Each line gets a running number right-aligned in 5 columns, e.g. count 42 gives "   42 ".
    str0 = String.format("%5d ", logCount) + str0;

    logLinesList.add(str0);
  }
  public static void flushLogs(Context ctx, int idLog) {

    // Pending lines are copied only for ids 500..521. For any other id they are dropped by the
    // clear below.
    if (idLog == 500) logListCase500.addAll(logLinesList);
    if (idLog == 501) logListCase501.addAll(logLinesList);
    if (idLog == 502) logListCase502.addAll(logLinesList);
    if (idLog == 503) logListCase503.addAll(logLinesList);
    if (idLog == 504) logListCase504.addAll(logLinesList);
    if (idLog == 505) logListCase505.addAll(logLinesList);
    if (idLog == 506) logListCase506.addAll(logLinesList);
    if (idLog == 507) logListCase507.addAll(logLinesList);
    if (idLog == 508) logListCase508.addAll(logLinesList);
    if (idLog == 509) logListCase509.addAll(logLinesList);
    if (idLog == 510) logListCase510.addAll(logLinesList);
    if (idLog == 511) logListCase511.addAll(logLinesList);
    if (idLog == 512) logListCase512.addAll(logLinesList);
    if (idLog == 513) logListCase513.addAll(logLinesList);
    if (idLog == 514) logListCase514.addAll(logLinesList);
    if (idLog == 515) logListCase515.addAll(logLinesList);
    if (idLog == 516) logListCase516.addAll(logLinesList);
    if (idLog == 517) logListCase517.addAll(logLinesList);
    if (idLog == 518) logListCase518.addAll(logLinesList);
    if (idLog == 519) logListCase519.addAll(logLinesList);
    if (idLog == 520) logListCase520.addAll(logLinesList);
    if (idLog == 521) logListCase521.addAll(logLinesList);

    // Clearing must come after the copy, or the selected list would receive nothing.
    logLinesList.clear();

    //elaborazione in background
    executor.execute(new BackgroundInitJob(ctx, idLog, 0));
  }
  public static void setVisibleRowFile(int num0) {

    addLog(TAG + " setVisualizzaRigaFile");

    visibleRowFile = num0;
    visibleRowFileSet = true;
    // The per-file sheet is created on first use and keyed by currentPath. Hashtable rejects a
    // null key, so currentPath must be set first.
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    // Each setter copies its value into the sheet field of the same name.
    // loadFileOptions reads them back with the same mapping.
    currentAnswerSheet.visibleRowFile = num0;
  }
  public static void setRowOrder(int num0) {

    addLog(TAG + " setOrdineRighe");

    rowOrder = num0;
    rowOrderSet = true;
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    currentAnswerSheet.rowOrder = rowOrder;
  }
  public static void setSpacedRows(int num0) {

    addLog(TAG + " setSpaziaRighe");

    spacedRows = num0;
    spacedRowsSet = true;
    if (currentAnswerSheet == null) {

      currentAnswerSheet = new AnswerSheet();
      answerSheets.put(currentPath, currentAnswerSheet);
    }
    currentAnswerSheet.spacedRows = num0;
  }

  public static void resetAnswers(int numAnswers0) {

    addLog(TAG + " azzeraRisposte");

    // A mismatch is only logged. The loop still runs numAnswers0 times, so a larger value throws
    // ArrayIndexOutOfBoundsException and a smaller one leaves the tail unchanged. answers must not
    // be null.
    if (answers.length != numAnswers0) {

      addLog(TAG + " azzeraRisposte, ERRORE GRAVE: numDomande : " + numAnswers0 +
              " diverso da risposte : " + answers.length);
    }

    for(int k = 0; k < numAnswers0; k++) {

      answers[k] = '0';
    }
    answersReset = true;
  }

  public static void loadFileOptions() {

    addLog(TAG + " impostaOpzioniFile");

    // These defaults (1, 1, 0, no answers) stay in force when currentPath has no sheet.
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
  public static void saveAnswers() {

    addLog(TAG + " Salva_vRisposte");
    // A sheet for currentPath must already exist, or this throws NullPointerException. The array
    // is stored by reference.
    currentAnswerSheet = answerSheets.get(currentPath);
    currentAnswerSheet.answers = answers;
    currentAnswerSheet.answersSaved = true;
  }

  public static void putTempAudioVideo(String strp0, String name0, boolean flg0) {

    if (tempAudioPaths == null) {

      tempAudioPaths = new Hashtable<>();
    }
    String pathTmp = strp0;
    if (flg0) {
      int posTaglio = strp0.indexOf("/MY_MEMO/");
      // A path that starts with "/MY_MEMO/" (index 0) is rejected just like a path without it.
      if (posTaglio <= 0) {

        addLog(TAG + " putTempoFileAudioVideo, ERRORE posizTaglio = " + posTaglio);
        addLog(TAG + " putTempoFileAudioVideo, ERRORE    sul path = " + strp0);
        return;
      }
      //percorso relativo alla cartella MY_MEMO
      pathTmp = strp0.substring(posTaglio + 8);
    }
    // An existing key keeps its first name. tempChanged is set only when a new key is added.
    if (tempAudioPaths.containsKey(pathTmp) == false) {

      tempAudioPaths.put(pathTmp, name0);

      tempChanged = true;
    }
  }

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
  public static String formatDuration(long millis0) {

    // E.g. 3725000 ms gives "1:02:05". Under an hour the hour part is omitted, so 65000 gives
    // "01:05".
    int hours = (int) (millis0 / 3600000L);
    long rest = millis0 % 3600000L;
    // The cast applies before the division, which is safe because rest is below 3600000.
    int minutes = (int) rest / 60000;
    int seconds = (int) (rest % 60000L / 1000L);
    String hourPart = hours > 0 ? hours + ":" : "";
    return hourPart + (minutes < 10 ? "0" : "") + minutes + ":"
      + (seconds < 10 ? "0" + seconds : "" + seconds);
  }

  //dimensione in byte con 2 o 3 decimali
  public static String formatFileSize(int decimals0, long bytes0) {

    // Steps are powers of 1024, with two spaces before the unit. E.g. 1536 bytes at 2 decimals
    // gives "1.50  KB", using the default locale's decimal separator. Sizes of 1024 GB or more
    // stay in GB. decimals0 other than 2 or 3 gives "".
    if (decimals0 == 2) {
      if (bytes0 < 1024L) {
        return String.format(Locale.getDefault(), "%d  Byte", bytes0);
      }
      double kb = bytes0 / 1024.0;
      if (kb < 1024.0) {
        return String.format(Locale.getDefault(), "%.2f  KB", kb);
      }
      double mb = kb / 1024.0;
      if (mb < 1024.0) {
        return String.format(Locale.getDefault(), "%.2f  MB", mb);
      }
      return String.format(Locale.getDefault(), "%.2f  GB", mb / 1024.0);
    }
    if (decimals0 == 3) {
      if (bytes0 < 1024L) {
        return String.format(Locale.getDefault(), "%d  Byte", bytes0);
      }
      double kb = bytes0 / 1024.0;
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
  public static String buildCabMenuLabel(Context ctx, int menuType0) {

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
    switch (menuType0) {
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
  public static String formatSeconds(int seconds0) {

    // Hours are not capped, e.g. 100000 seconds gives "27:46:40".
    int hours = seconds0 / 3600;
    int rest = seconds0 % 3600;
    int minutes = rest / 60;
    int seconds = rest % 60;
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
  }

  /**
   * Each setter updates the field before persisting it. apply writes in the background, and
   * prefsEditor must be initialised before any setter runs.
   */
  public static void setInstructionsWrittenFlag(int val0) {

    instructionsWrittenFlag = val0;
    prefsEditor.putInt("key_istruzioniScritte", val0);
    prefsEditor.apply();
  }
  public static void setTextSize(int val0) {

    textDimension = val0;
    prefsEditor.putInt("key_dimensTesto", val0);
    prefsEditor.apply();
  }
  public static void setSortOrderDir(int val0) {

    // FileEntry copies this value when it is constructed, so only entries built after this call
    // use the new order.
    sortOrderDir = val0;
    prefsEditor.putInt("key_ordineDIR", val0);
    prefsEditor.apply();
  }
  public static void setSortOrderImport(int val0) {

    sortOrderImport = val0;
    prefsEditor.putInt("key_ordineIMP", val0);
    prefsEditor.apply();
  }

  public static void setStyle(int val0) {

    style = val0;
    prefsEditor.putInt("key_stile", val0);
    prefsEditor.apply();
  }
  public static void setTimeScroll(int val0) {

    timeScroll = val0;
    prefsEditor.putInt("key_timeScroll", val0);
    prefsEditor.apply();
  }

  public static void setReturnToFile(int val0) {

    returnToFile = val0;
    // The current path is saved together with the value, so both persist as a pair.
    returnFilePath = currentPath;
    prefsEditor.putInt("key_ritornoFile", val0);
    prefsEditor.putString("key_pathFileRitorno", returnFilePath);
    prefsEditor.apply();
  }
  public static void setAudioPathDirFixed(String val0) {

    audioPathDirFixed = val0;
    prefsEditor.putString("key_audioPathDirFissa", val0);
    prefsEditor.apply();
  }
  public static void setAudioPathDirScrolling(String val0) {

    audioPathDirScrolling = val0;
    prefsEditor.putString("key_audioPathDirScorrevoli", val0);
    prefsEditor.apply();
  }
  public static void setAudioPathPhotoFixed(String val0) {

    audioPathPhotoFixed = val0;
    prefsEditor.putString("key_audioPathFotoFissa", val0);
    prefsEditor.apply();
  }
  public static void setAudioPhotoType(int val0) {

    audioPhotoType = val0;
    prefsEditor.putInt("key_audioTipoFoto", val0);
    prefsEditor.apply();
  }
  public static void setAudioPhotoTimeScroll(int val0) {

    audioPhotoTimeScroll = val0;
    prefsEditor.putInt("key_audioFotoTimeScroll", val0);
    prefsEditor.apply();
  }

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
    // setTextSize and setStyle persist their own values and call apply themselves.
    setTextSize(18);
    setStyle(1);
  }
}
