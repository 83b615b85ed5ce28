/*
 * Runs the app's start-up checks in a fixed order, each one gated on
 * erroriDifferentiControlliIniziali still being NO_ERROR. onCreate opens or creates the log file,
 * then collects device, Android version, storage, memory and screen details. It loads saved
 * preferences into AppState, increments and saves the open counter, and queues a ServerWorker
 * request that reports the open once a network is available. When all four permissions are already
 * granted it calls inizializzazione directly; otherwise it requests them and
 * onRequestPermissionsResult resumes the flow. inizializzazione creates the folders and then
 * handleMainApp chooses the first screen, while any error code instead opens MessageActivity
 * through resultLauncher. Nearly all shared state lives in static fields of AppState and
 * PhotoThumbnails.
 */
package com.zenrotia.my_memo;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.BackgroundInitJob;
import app.ui.PhotoThumbnails;
import app.ui.ShutdownJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Every gate in onCreate and inizializzazione compares erroriDifferentiControlliIniziali
     * against this value. Any other value skips all later steps and leads to openErrorActivity.
     */
    public static final int NO_ERROR = 0;

    private static final String TAG = "MMM_MainActivity";

    /**
     * Codes stored in erroriDifferentiControlliIniziali by the step that fails, and passed on as
     * the "ERRORE" extra. ERR_MEMORIA_ESTERNA covers more than the storage state: inizializzazione
     * also uses it when the .Thumbnail or .Photogramm folder cannot be made.
     */
    private static final int ERR_CARTELLA_NON_CREATA   = 1;
    private static final int ERR_MANCATO_PERMESSO      = 3;
    private static final int ERR_MEMORIA_ESTERNA       = 8;
    private static final int ERR_FILE_LOG_NON_CREATO   = 17;

    /**
     * Only REQUEST_PERMESSI_INIZIALI is a real request code, matched in
     * onRequestPermissionsResult. The other three travel as the "REQUEST" intent extra, because a
     * launch through an ActivityResultLauncher takes no request code.
     */
    private static final int REQUEST_PERMESSI_INIZIALI = 101;
    private static final int REQUEST_RIGA_IN           = 102;
    private static final int REQUEST_FILE_IN           = 103;
    private static final int REQUEST_MYAPP_ERRORE      = 104;

    /**
     * Starts at NO_ERROR and receives the code of the first failing step.
     * onRequestPermissionsResult can also set it later, after onCreate has returned.
     */
    public int     erroriDifferentiControlliIniziali = NO_ERROR;

    /**
     * Filled by checkVolumi, cut to 9 characters when longer than 10, and then sent to
     * ServerWorker as OPERATORE, SIM, NAZIONE and LINGUA.
     */
    public String deviceOperatorName;
    public String    simOperatorName;
    public String      localeDisplayCountry;
    public String    localeDisplayLanguage;

    /**
     * checkPermessi resets these flags to true and then clears one for each permission not
     * granted. onRequestPermissionsResult can only set them back to true, so a permission denied
     * again keeps its false value.
     */
    public boolean hasReadExternalStorage    = true;
    public boolean hasWriteExternalStorage   = true;
    public boolean hasAccessNetworkState     = true;
    public boolean hasInternet               = true;

    /**
     * Per-activity copies of the AppState counters. onCreate takes them after the open counter has
     * been incremented, and handleMainApp compares them.
     */
    public int     openCount;
    public int    closeCount;

    /**
     * Registered as a field initializer, so it exists before onCreate, which
     * registerForActivityResult requires. Results from every resultLauncher launch in this class,
     * whether error, row or file screen, go to the same ActivityResultRouter, built with 2 and
     * this activity.
     */
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultRouter(2, this));

    /**
     * Both counters start at 0. They keep that value if onCreate stops before the counter step.
     */
    public MainActivity()
    {
        this.openCount      = 0;
        this.closeCount     = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs first because the header below reads AppState.logFile.length(), and that field is
        // set only here.
        definizioneFileLog();

        // The header is written only when the log file was defined. On error 17 the else branch
        // further down handles the failure instead.
        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // Both the timestamp and the %,d grouping follow the device locale. A new log file
            // prints a size of 0; a 12345-byte file prints "12,345" in an English locale.
            final java.text.SimpleDateFormat    formatoData   = new java.text.SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", java.util.Locale.getDefault());

            final String       dateAndTime   = formatoData.format(new java.util.Date());
            AppState.addLog("+---------------------------------------------------------------------------------------------------");
            AppState.addLog(String.format(java.util.Locale.getDefault(), "%s                            Dimensione LogFile.txt = %,d",
                                                   dateAndTime, AppState.logFile.length()));
            AppState.addLog("----------------------------------------------------------------------------------------------------");
        }

        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // checkVolumi can set ERR_MEMORIA_ESTERNA. That code then skips the preferences, the
            // counter and the permission steps and goes straight to the error screen.
            checkVolumi();
        }

        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // Must run before the counter block, because it sets AppState.preferences,
            // AppState.prefsEditor and the stored AppState.openCount that the block increments.
            letturaPreferenze();
        }

        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // Called with run() on the current thread, so it finishes before the counter is
            // updated. This differs from the 328 job that inizializzazione hands to
            // AppState.executor.
            new BackgroundInitJob(this, 327).run();

            // A stored count of 4 becomes 5 and is written back under key_contaOpen. apply()
            // updates the in-memory preferences at once and writes the file in the background.
            final int nAvvioApp = AppState.openCount + 1;
            AppState.openCount = nAvvioApp;
            AppState.prefsEditor.putInt("key_contaOpen", nAvvioApp);
            AppState.prefsEditor.apply();

            // openCount therefore already includes this launch, while closeCount is the value just
            // loaded from key_contaClose.
            this.openCount  = AppState.openCount;
            this.closeCount = AppState.closeCount;

            // Logs the open counter after the increment, which is also the N_AVVIO_APP value sent
            // below.
            AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " invioOpenAlServer, nAvvioApp = %d", this.openCount));

            // These keys form the message that ServerWorker reads. The device strings come from
            // checkVolumi and may already be truncated to 9 characters.
            final androidx.work.Data inputData = new androidx.work.Data.Builder()
                    .putString("AZIONE",                                             "OPEN")
                    .putString("TIME_MSG",     new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date()))
                    .putString("ATTORE",                                               "MAIN")
                    .putString("VERSIONE",                               AppState.appVersion)
                    .putInt   ("N_AVVIO_APP",                                this.openCount)
                    .putString("MANUFACTURER",                                   AppState.deviceManufacturer)
                    .putString("MODEL",                                   AppState.deviceModel)
                    .putString("ANDROID",                       AppState.androidVersion)
                    .putString("OPERATORE",               this.deviceOperatorName)
                    .putString("SIM",                  this.simOperatorName)
                    .putString("NAZIONE",    this.localeDisplayCountry)
                    .putString("LINGUA",  this.localeDisplayLanguage)
                   .build();

            // With the CONNECTED constraint, WorkManager holds the request until a network is
            // available. enqueue returns immediately, so onCreate does not wait for the send.
            final androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                   .build();

            final androidx.work.WorkRequest requestServerNotify = new androidx.work.OneTimeWorkRequest.Builder(ServerWorker.class)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .build();

            // Every onCreate that reaches this point queues a new one-time request and increments
            // the counter again.
            androidx.work.WorkManager.getInstance(this).enqueue(java.util.Collections.singletonList(requestServerNotify));
        }

        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // A false result means a permission request is now pending. Nothing more happens here,
            // and the flow resumes in onRequestPermissionsResult.
            if (checkPermessi())
            {
                inizializzazione();
            }
        }
        else
        {
            // Reached with whichever code an earlier step stored: 17 from definizioneFileLog or 8
            // from checkVolumi.
            Log.e(TAG, "onCreate, ERRORE definizione LogFile.txt, errore : " + this.erroriDifferentiControlliIniziali);
            openErrorActivity(this.erroriDifferentiControlliIniziali);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Runs on every pause, including when this activity launches DirActivity or another
        // screen. Log lines gathered through AppState.addLog are therefore flushed at each
        // transition.
        AppState.flushLogs(this, 511);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Only REQUEST_PERMESSI_INIZIALI is handled; results for any other code are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppState.addLog(TAG + " onRequestPermissionsResult");

        if (requestCode == REQUEST_PERMESSI_INIZIALI) // Richiesta : permessi
        {
            // An empty grantResults array skips the loop. The flags then keep the false values set
            // by checkPermessi, and the error path below runs.
            if (grantResults.length > 0)
            {
                // permissions[i] is paired with grantResults[i]. A flag changes only when its own
                // permission is both named and granted in this result.
                for (int i = 0; i < permissions.length; i++)
                {
                    if (permissions[i].equals(permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.hasReadExternalStorage = true;
                    }

                    if (permissions[i].equals(permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.hasWriteExternalStorage = true;
                    }

                    if (permissions[i].equals(permission.ACCESS_NETWORK_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.hasAccessNetworkState = true;
                    }

                    if (permissions[i].equals(permission.INTERNET) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.hasInternet = true;
                    }
                }
            }

            if (!this.hasReadExternalStorage)
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permesso     READ KO");
            }
            if (!this.hasWriteExternalStorage)
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permesso    WRITE KO");
            }
            if (!this.hasAccessNetworkState)
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permesso  NETWORK KO");
            }
            if (!this.hasInternet)
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permesso INTERNET KO");
            }

            // All four flags must be true. For example, if READ is granted but WRITE is denied,
            // hasWriteExternalStorage stays false and code 3 is shown.
            if ( this.hasReadExternalStorage && this.hasWriteExternalStorage && this.hasAccessNetworkState && this.hasInternet )
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permessi OK");
                // Resumes the same step that onCreate runs when no request was needed.
                inizializzazione();
            }
            else
            {
                AppState.addLog(TAG + " onRequestPermissionsResult, Permessi KO");
                // Stored in the field as well, so that erroriDifferentiControlliIniziali matches
                // the code shown.
                this.erroriDifferentiControlliIniziali = ERR_MANCATO_PERMESSO;
                openErrorActivity(ERR_MANCATO_PERMESSO);
            }
        }
    }

    /* ------------------------------------------------------------ */

    private void definizioneFileLog()
    {
        final File logFile = new File(getFilesDir().getPath() + File.separator + getString(R.string.nome_file_log));
        if (logFile.exists())
        {
            AppState.logFile = logFile;
        }
        else
        {
            try
            {
                // The boolean result of createNewFile is not checked; only an IOException sets
                // error 17. In that case AppState.logFile is not assigned by this method.
                logFile.createNewFile();
                AppState.logFile = logFile;
            }
            catch (IOException e)
            {
                Log.e(TAG, "definizioneFileLog, ERRORE create LogFile, errore 17");
                e.printStackTrace();
                this.erroriDifferentiControlliIniziali = ERR_FILE_LOG_NON_CREATO;
            }
        }
    }

    /* ------------------------------------------------------------ */

    private void checkVolumi()
    {
        // This check repeats the caller's gate, so checkVolumi does nothing when called after an
        // error.
        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // Network and SIM operator names come from TelephonyManager, and country and language
            // names from the current configuration locale.
            final android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            this.deviceOperatorName      = telephonyManager.getNetworkOperatorName();
            this.simOperatorName     = telephonyManager.getSimOperatorName();
            this.localeDisplayCountry  = getResources().getConfiguration().locale.getDisplayCountry();
            this.localeDisplayLanguage = getResources().getConfiguration().locale.getDisplayLanguage();

            // Only strings longer than 10 characters are cut, and they are cut to 9. A
            // 10-character name stays at 10, while an 11-character name such as ABCDEFGHIJK
            // becomes ABCDEFGHI.
            if (this.deviceOperatorName.length() > 10) { this.deviceOperatorName      = this.deviceOperatorName     .substring(0, 9); }
            if (   this.simOperatorName.length() > 10) { this.simOperatorName     = this.simOperatorName    .substring(0, 9); }
            if ( this.localeDisplayCountry.length() > 10) { this.localeDisplayCountry  = this.localeDisplayCountry .substring(0, 9); }
            if (this.localeDisplayLanguage.length() > 10) { this.localeDisplayLanguage = this.localeDisplayLanguage.substring(0, 9); }

            AppState.addLog(TAG + " checkVolumi, deviceOperatorName    = " + this.deviceOperatorName);
            AppState.addLog(TAG + " checkVolumi, SimOperatorName       = " + this.simOperatorName);
            AppState.addLog(TAG + " checkVolumi, localeDisplayCountry  = " + this.localeDisplayCountry);
            AppState.addLog(TAG + " checkVolumi, localeDisplayLanguage = " + this.localeDisplayLanguage);

            AppState.addLog(TAG + " checkVolumi, Build.BRAND           = " + android.os.Build.BRAND);
            AppState.addLog(TAG + " checkVolumi, Build.DEVICE          = " + android.os.Build.DEVICE);

            // The full Build value is logged before truncation, so the log can show a longer name
            // than the one kept in AppState and sent to the server.
            AppState.deviceManufacturer = Build.MANUFACTURER; AppState.addLog(TAG + " checkVolumi, Build.MANUFACTURER    = " + AppState.deviceManufacturer);
            if (AppState.deviceManufacturer.length() > 10) { AppState.deviceManufacturer = AppState.deviceManufacturer.substring(0, 9); }

            AppState.deviceModel    = Build.MODEL;      AppState.addLog(TAG + " checkVolumi, Build.MODEL           = " + AppState.deviceModel);
            if (AppState.deviceModel.length() > 10) { AppState.deviceModel = AppState.deviceModel.substring(0, 9); }

            AppState.addLog(TAG + " checkVolumi, Build.PRODUCT         = " + android.os.Build.PRODUCT);

            // Stored so that other code can read the raw API level next to the release label
            // mapped below.
            AppState.sdkVersion = android.os.Build.VERSION.SDK_INT;

            String versioneAndroid;
            // Maps the API level to a release label. Levels 31 and 32 both give "12", and each
            // numeric case from 37 on adds one, so 38 gives "18". Levels below LOLLIPOP or above
            // 43 keep whatever AppState.androidVersion already held.
            switch (AppState.sdkVersion)
            {
                case android.os.Build.VERSION_CODES.LOLLIPOP:          versioneAndroid =   "5.0"; break;
                case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:      versioneAndroid =   "5.1"; break;
                case android.os.Build.VERSION_CODES.M:                 versioneAndroid =   "6.0"; break;
                case android.os.Build.VERSION_CODES.N:                 versioneAndroid =   "7.0"; break;
                case android.os.Build.VERSION_CODES.N_MR1:             versioneAndroid =   "7.1"; break;
                case android.os.Build.VERSION_CODES.O:                 versioneAndroid =   "8.0"; break;
                case android.os.Build.VERSION_CODES.O_MR1:             versioneAndroid =   "8.1"; break;
                case android.os.Build.VERSION_CODES.P:                 versioneAndroid =     "9"; break;
                case android.os.Build.VERSION_CODES.Q:                 versioneAndroid =    "10"; break;
                case android.os.Build.VERSION_CODES.R:                 versioneAndroid =    "11"; break;
                case android.os.Build.VERSION_CODES.S:
                case android.os.Build.VERSION_CODES.S_V2:              versioneAndroid =    "12"; break;
                case android.os.Build.VERSION_CODES.TIRAMISU:          versioneAndroid =    "13"; break;
                case android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE:  versioneAndroid =    "14"; break;
                case android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM: versioneAndroid =    "15"; break;
                case 36:                                               versioneAndroid =    "16"; break;
                case 37:                                               versioneAndroid =    "17"; break;
                case 38:                                               versioneAndroid =    "18"; break;
                case 39:                                               versioneAndroid =    "19"; break;
                case 40:                                               versioneAndroid =    "20"; break;
                case 41:                                               versioneAndroid =    "21"; break;
                case 42:                                               versioneAndroid =    "22"; break;
                case 43:                                               versioneAndroid =    "23"; break;
                default:                                               versioneAndroid = AppState.androidVersion; break; // versione sconosciuta: valore invariato
            }

            AppState.androidVersion = versioneAndroid;

            AppState.addLog(TAG + " checkVolumi, Build.VERSION.SDK_INT = " + AppState.sdkVersion);
            AppState.addLog(TAG + " checkVolumi, Versione Android      = " + AppState.androidVersion);

            // Looks up this app's own package to read the version name that is later sent as
            // VERSIONE.
            final PackageManager pm = getPackageManager();
            final String       pkgName = getPackageName();

            PackageInfo pkgInfo = null ;
            try
            {
                pkgInfo = pm.getPackageInfo(pkgName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                AppState.addLog(TAG + " checkVolumi, ERRORE NameNotFoundException = " + e);
                e.printStackTrace();
            }

            // When the package lookup fails, AppState.appVersion keeps its previous value and no
            // version is logged.
            if (pkgInfo != null)
            {
                AppState.appVersion = pkgInfo.versionName;
                AppState.addLog(TAG + " checkVolumi, pkgInfo.versionName = " + AppState.appVersion);
                AppState.addLog(TAG + " checkVolumi, pkgInfo.versionCode = " + pkgInfo.versionCode);
            }

            // Any state other than MEDIA_MOUNTED fails: read-only, removed, unmounted and the
            // rest. The return skips the volume, memory and screen steps, so the PhotoThumbnails
            // fields keep their earlier values.
            if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY))
            {
                if (this.erroriDifferentiControlliIniziali == NO_ERROR)
                {
                    if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                    {
                        AppState.addLog(TAG + " checkVolumi, memoria esterna disponibile in READ/WRITE.");
                    }
                    else
                    {
                        AppState.addLog(TAG + " checkVolumi, ERRORE: memoria esterna NON disponibile.");
                        this.erroriDifferentiControlliIniziali = ERR_MEMORIA_ESTERNA;
                        return;
                    }
                }
            }
            else
            {
                AppState.addLog(TAG + " checkVolumi, ERRORE: memoria esterna disponibile solo in READ.");
                this.erroriDifferentiControlliIniziali = ERR_MEMORIA_ESTERNA;
                return;
            }

            if (this.erroriDifferentiControlliIniziali == NO_ERROR)
            {
                // getExternalFilesDirs returns one entry per shared storage volume, with the
                // primary volume first.
                Context context = getApplicationContext();

                // An entry can be null for a volume that is not available; null entries are
                // skipped. AppState.freeSpace takes the free space of the volume whose path
                // contains "emulated". If none matches it keeps its previous value, and if several
                // match the last one wins.
                for (File volume : ContextCompat.getExternalFilesDirs(context, null))
                {
                    if (volume != null)
                    {
                        if (volume.getPath().contains("emulated"))
                        {
                            AppState.freeSpace = volume.getFreeSpace();
                        }

                        AppState.addLog(TAG + " checkVolumi, getPath        : " + volume.getPath());
                        // Total and free space are logged for each volume, even those not used for
                        // AppState.freeSpace.
                        AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " checkVolumi, getTotalSpace  = %,d", volume.getTotalSpace()));
                        AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " checkVolumi, getFreeSpace   = %,d", volume.getFreeSpace()));
                    }
                }
            }

            // -----

            final android.app.ActivityManager          activityManager = (android.app.ActivityManager)  getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryInfo fills memoryInfo in place. availMem is the free memory in bytes, and
            // lowMemory is the system's low-memory flag.
            final android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(memoryInfo);

            PhotoThumbnails.availableMemory = memoryInfo.availMem; // (ritorna la memoria libera)
            PhotoThumbnails.lowMemory = memoryInfo.lowMemory;

            AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " getAvailableMemory, memoryInfo.totalMem  = %,d", memoryInfo.totalMem));
            AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " getAvailableMemory, memoryInfo.availMem  = %,d", PhotoThumbnails.availableMemory));
            AppState.addLog(TAG + String.format(java.util.Locale.getDefault(), " getAvailableMemory, memoryInfo.lowMemory = %b ", PhotoThumbnails.lowMemory));

            // -----

            final android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // Pixel size of the display in the orientation current at start-up; PhotoThumbnails
            // keeps it as its maximum width and height.
            PhotoThumbnails.maxWidth  = displayMetrics.widthPixels;
            PhotoThumbnails.maxHeight = displayMetrics.heightPixels;

        }
    }

    /* ------------------------------------------------------------ */

    private void letturaPreferenze()
    {
        // The file is private to the app. A single editor is created here and shared through
        // AppState.prefsEditor, which onCreate and createDefaultFolders later use for their
        // writes.
        AppState.preferences = getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        AppState.prefsEditor = AppState.preferences.edit();

        // Each default applies only when its key has never been written. Several keys differ from
        // the field they load, for example key_cartelleScritte into foldersWrittenFlag and key_ritornoDir
        // into returnToDir, so renaming a key loses the stored value.
        AppState.audioPhotoTimeScroll    = AppState.preferences.getInt   ("key_audioFotoTimeScroll",    5);
        // String defaults act as never-stored markers. The tree URI defaults to "VUOTA" while the
        // paths default to "VUOTO", so any comparison has to use the matching spelling.
        AppState.audioPathDirFixed      = AppState.preferences.getString("key_audioPathDirFissa",      "VUOTO");
        AppState.audioPathDirScrolling = AppState.preferences.getString("key_audioPathDirScorrevoli", "VUOTO");
        AppState.audioPathPhotoFixed     = AppState.preferences.getString("key_audioPathFotoFissa",     "VUOTO");
        AppState.audioPhotoType          = AppState.preferences.getInt   ("key_audioTipoFoto",          331);
        AppState.foldersWrittenFlag            = AppState.preferences.getInt   ("key_cartelleScritte",        0);
        AppState.backgroundColor           = AppState.preferences.getInt   ("key_coloreSfondo",           -1);
        AppState.dirBackgroundColor        = AppState.preferences.getInt   ("key_coloreSfondoDir",        -983056);
        AppState.galleryBackgroundColor   = AppState.preferences.getInt   ("key_coloreSfondoGalleria",   -13876952);
        AppState.importBackgroundColor        = AppState.preferences.getInt   ("key_coloreSfondoImp",        -16);
        AppState.textBackgroundColor      = AppState.preferences.getInt   ("key_coloreSfondoTesto",      -923159);
        AppState.textColor            = AppState.preferences.getInt   ("key_coloreTesto",            -12108480);
        AppState.showPhotoCounter              = AppState.preferences.getInt   ("key_contaFoto",              1);
        AppState.cookie                 = AppState.preferences.getInt   ("key_cookie",                 0);
        // The open counter loaded here is the one onCreate increments and saves right after this
        // method returns.
        AppState.openCount              = AppState.preferences.getInt   ("key_contaOpen",              0);
        AppState.closeCount             = AppState.preferences.getInt   ("key_contaClose",             0);
        AppState.cryptoMeanSamples    = AppState.preferences.getInt   ("key_criptoElementiMedia",    1);
        AppState.cryptoMeanSpeed    = AppState.preferences.getInt   ("key_criptoVelocitaMedia",    1000000);
        AppState.decodeMeanSamples    = AppState.preferences.getInt   ("key_decodeElementiMedia",    1);
        AppState.decodeMeanSpeed    = AppState.preferences.getInt   ("key_decodeVelocitaMedia",    1000000);
        AppState.textDimension            = AppState.preferences.getInt   ("key_dimensTesto",            18);
        AppState.instructionsWrittenFlag      = AppState.preferences.getInt   ("key_istruzioniScritte",      0);
        AppState.showCaptions       = AppState.preferences.getInt   ("key_mostraDidascalie",       0);
        AppState.sortOrderDir              = AppState.preferences.getInt   ("key_ordineDIR",              0);
        AppState.sortOrderImport              = AppState.preferences.getInt   ("key_ordineIMP",              3);
        AppState.returnDirPath             = AppState.preferences.getString("key_pathDirRitorno",         "VUOTO");
        AppState.returnFilePath         = AppState.preferences.getString("key_pathFileRitorno",        "VUOTO");
        AppState.thumbnailCounter   = AppState.preferences.getInt   ("key_progressivoMiniatura",   1000000);
        AppState.returnToDir              = AppState.preferences.getInt   ("key_ritornoDir",             0);
        AppState.returnToFile           = AppState.preferences.getInt   ("key_ritornoFile",            0);
        AppState.photoAutoScroll             = AppState.preferences.getInt   ("key_scrollFoto",             0);
        AppState.showFileSizes      = AppState.preferences.getInt   ("key_dirDimensioneFile",      0);
        AppState.style                  = AppState.preferences.getInt   ("key_stile",                  1);
        AppState.authorizedTreeUri   = AppState.preferences.getString("key_stringUriAutorizzata",   "VUOTA");
        AppState.timeScroll             = AppState.preferences.getInt   ("key_timeScroll",             5);

        // These log lines carry AppState.TAG, not this class's TAG.
        final String tag = AppState.TAG;

        AppState.addLog(tag + " letturaPreferenze, audioFotoTimeScroll    = " + AppState.audioPhotoTimeScroll);
        AppState.addLog(tag + " letturaPreferenze, audioPathDirFissa      = " + AppState.audioPathDirFixed);
        AppState.addLog(tag + " letturaPreferenze, audioPathDirScorrevoli = " + AppState.audioPathDirScrolling);
        AppState.addLog(tag + " letturaPreferenze, audioPathFotoFissa     = " + AppState.audioPathPhotoFixed);
        AppState.addLog(tag + " letturaPreferenze, audioTipoFoto          = " + AppState.audioPhotoType);
        AppState.addLog(tag + " letturaPreferenze, cartelleScritte        = " + AppState.foldersWrittenFlag);
        AppState.addLog(tag + " letturaPreferenze, coloreSfondo           = " + AppState.backgroundColor);
        AppState.addLog(tag + " letturaPreferenze, coloreSfondoDir        = " + AppState.dirBackgroundColor);
        AppState.addLog(tag + " letturaPreferenze, coloreSfondoGalleria   = " + AppState.galleryBackgroundColor);
        AppState.addLog(tag + " letturaPreferenze, coloreSfondoImp        = " + AppState.importBackgroundColor);
        AppState.addLog(tag + " letturaPreferenze, coloreSfondoTesto      = " + AppState.textBackgroundColor);
        AppState.addLog(tag + " letturaPreferenze, coloreTesto            = " + AppState.textColor);
        AppState.addLog(tag + " letturaPreferenze, contaFoto              = " + AppState.showPhotoCounter);
        AppState.addLog(tag + " letturaPreferenze, cookie                 = " + AppState.cookie);
        AppState.addLog(tag + " letturaPreferenze, contaOpen              = " + AppState.openCount);
        AppState.addLog(tag + " letturaPreferenze, contaClose             = " + AppState.closeCount);
        AppState.addLog(tag + " letturaPreferenze, criptoElementiMedia    = " + AppState.cryptoMeanSamples);
        AppState.addLog(tag + " letturaPreferenze, criptoVelocitaMedia    = " + AppState.cryptoMeanSpeed);
        AppState.addLog(tag + " letturaPreferenze, decodeElementiMedia    = " + AppState.decodeMeanSamples);
        AppState.addLog(tag + " letturaPreferenze, decodeVelocitaMedia    = " + AppState.decodeMeanSpeed);
        AppState.addLog(tag + " letturaPreferenze, dimensTesto            = " + AppState.textDimension);
        AppState.addLog(tag + " letturaPreferenze, istruzioniScritte      = " + AppState.instructionsWrittenFlag);
        AppState.addLog(tag + " letturaPreferenze, mostraDidascalie       = " + AppState.showCaptions);
        AppState.addLog(tag + " letturaPreferenze, ordineDIR              = " + AppState.sortOrderDir);
        AppState.addLog(tag + " letturaPreferenze, ordineIMP              = " + AppState.sortOrderImport);
        AppState.addLog(tag + " letturaPreferenze, pathDirRitorno         = " + AppState.returnDirPath);
        AppState.addLog(tag + " letturaPreferenze, pathFileRitorno        = " + AppState.returnFilePath);
        AppState.addLog(tag + " letturaPreferenze, progressivoMiniatura   = " + AppState.thumbnailCounter);
        AppState.addLog(tag + " letturaPreferenze, ritornoDir             = " + AppState.returnToDir);
        AppState.addLog(tag + " letturaPreferenze, ritornoFile            = " + AppState.returnToFile);
        AppState.addLog(tag + " letturaPreferenze, scrollFoto             = " + AppState.photoAutoScroll);
        AppState.addLog(tag + " letturaPreferenze, showDimensioneFile     = " + AppState.showFileSizes);
        AppState.addLog(tag + " letturaPreferenze, stile                  = " + AppState.style);
        AppState.addLog(tag + " letturaPreferenze, stringUriAutorizzata   = " + AppState.authorizedTreeUri);
        AppState.addLog(tag + " letturaPreferenze, timeScroll             = " + AppState.timeScroll);
    }

    /* ------------------------------------------------------------ */

    // true se tutti i permessi sono gia' concessi, altrimenti li richiede e ritorna false
    private boolean checkPermessi()
    {
        AppState.addLog(TAG + " checkPermessi, INIZIO");

        final int permessoRead     = ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE);
        final int permessoWrite    = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        final int permessoNetwork  = ContextCompat.checkSelfPermission(this, permission.ACCESS_NETWORK_STATE);
        final int permessoInternet = ContextCompat.checkSelfPermission(this, permission.INTERNET);

        // Resetting to true first means a false value left by an earlier call does not persist
        // once that permission is granted.
        this.hasReadExternalStorage  = true;
        this.hasWriteExternalStorage = true;
        this.hasAccessNetworkState   = true;
        this.hasInternet             = true;

        final ArrayList<String> permessiMancanti = new ArrayList<>();

        if (permessoRead != PackageManager.PERMISSION_GRANTED)
        {
            this.hasReadExternalStorage = false;
            permessiMancanti.add(permission.READ_EXTERNAL_STORAGE);
            AppState.addLog(TAG + " checkPermessi, Permesso READ_EXTERNAL_STORAGE KO");
        }
        if (permessoWrite != PackageManager.PERMISSION_GRANTED)
        {
            this.hasWriteExternalStorage = false;
            permessiMancanti.add(permission.WRITE_EXTERNAL_STORAGE);
            AppState.addLog(TAG + " checkPermessi, Permesso WRITE_EXTERNAL_STORAGE KO");
        }
        if (permessoNetwork != PackageManager.PERMISSION_GRANTED)
        {
            this.hasAccessNetworkState = false;
            permessiMancanti.add(permission.ACCESS_NETWORK_STATE);
            AppState.addLog(TAG + " checkPermessi, Permesso ACCESS_NETWORK_STATE KO");
        }
        if (permessoInternet != PackageManager.PERMISSION_GRANTED)
        {
            this.hasInternet = false;
            permessiMancanti.add(permission.INTERNET);
            AppState.addLog(TAG + " checkPermessi, Permesso INTERNET KO");
        }

        // Only the missing permissions are requested. The system answers asynchronously in
        // onRequestPermissionsResult with REQUEST_PERMESSI_INIZIALI.
        if (!permessiMancanti.isEmpty())
        {
            ActivityCompat.requestPermissions(this, permessiMancanti.toArray(new String[0]), REQUEST_PERMESSI_INIZIALI);
            return false;
        }

        AppState.addLog(TAG + " checkPermessi, Permessi OK : FINE");
        return true;
    }

    /* ------------------------------------------------------------ */

    public final void openErrorActivity(final int codiceErrore)
    {
        // The log text uses the name callErrorActivity, so search the log for that string.
        AppState.addLog(TAG + " callErrorActivity, errore = " + codiceErrore);

        // MessageActivity receives "FUNZIONE" 80, the error code as "ERRORE", and
        // REQUEST_MYAPP_ERRORE as "REQUEST". It is started through resultLauncher, so its result
        // goes to the router.
        final Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("FUNZIONE", 80);
        intent.putExtra("ERRORE", codiceErrore);

        intent.putExtra("REQUEST", REQUEST_MYAPP_ERRORE);
        resultLauncher.launch(intent);
    }

    /* ------------------------------------------------------------ */

    public final void createDefaultFolders(final File fPathCartellaPrincipale)
    {
        AppState.addLog(TAG + " scritturaCartelleDefault");

        final File photosDir = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_foto));
        final File videosDir = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_video));
        final File musicDir  = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_musica));
        final File docsDir   = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_documenti));
        final File guidesDir = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_manuali));
        final File studyDir  = new File(fPathCartellaPrincipale.getAbsolutePath() + File.separator + getString(R.string.nome_cartella_studio));

        boolean isPhotoDir;
        boolean isVideoDir;
        boolean isMusicDir;
        boolean isDocDir;
        boolean isGuideDir;
        boolean isStudyDir;

        // A folder counts as ready if something with that name already exists or if mkdir
        // succeeds. exists() is also true for a plain file of that name.
        if (photosDir.exists()) { isPhotoDir = true; } else { isPhotoDir = photosDir.mkdir(); }
        if (videosDir.exists()) { isVideoDir = true; } else { isVideoDir = videosDir.mkdir(); }
        if (musicDir .exists()) { isMusicDir = true; } else { isMusicDir = musicDir.mkdir(); }
        if (docsDir  .exists()) { isDocDir   = true; } else { isDocDir   = docsDir.mkdir(); }
        if (guidesDir.exists()) { isGuideDir = true; } else { isGuideDir = guidesDir.mkdir(); }
        if (studyDir .exists()) { isStudyDir = true; } else { isStudyDir = studyDir.mkdir(); }

        String msg;
        // The flag is saved only when all six folders are ready. If any one fails,
        // key_cartelleScritte keeps its old value, and inizializzazione calls this method again on
        // the next start when the flag is 0.
        if (isPhotoDir && isVideoDir && isMusicDir && isDocDir && isGuideDir && isStudyDir)
        {
            AppState.foldersWrittenFlag = 1;
            AppState.prefsEditor.putInt("key_cartelleScritte", AppState.foldersWrittenFlag);
            AppState.prefsEditor.apply();

            // These messages name the class directly instead of using TAG.
            msg = "MMM_MainActivity scritturaCartelleDefault, cartelle default già presenti o create! ";
        }
        else
        {
            msg = "MMM_MainActivity scritturaCartelleDefault, ERRORE: cartelle default NON create !";
        }

        AppState.addLog(msg);
    }

    /* ------------------------------------------------------------ */

    public final void openDirActivity(final String pathDir, final int numElementi)
    {
        AppState.addLog(TAG + " callDirActivity, pathDir = " + pathDir);

        Intent intent = new Intent(this, DirActivity.class);

        intent.putExtra("NOME_DIR",     pathDir);
        intent.putExtra("NUM_ELEMENTI", 0);
        startActivity(intent);
    }

    /* ------------------------------------------------------------ */

    public final void inizializzazione()
    {
        AppState.addLog(TAG + " inizializzazione");

        boolean isCartellaMyMemo = true;
        File fPathCartellaPrincipale = null;

        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            // The main folder sits under the app's directory on external storage, named by
            // R.string.nome_cartella_principale.
            fPathCartellaPrincipale = getExternalFilesDir(getString(R.string.nome_cartella_principale));

            AppState.mainFolderPath = fPathCartellaPrincipale.getAbsolutePath();
            AppState.addLog(TAG + " inizializzazione, Cartella MyMeMo: " + fPathCartellaPrincipale.getAbsolutePath());

            // -----

            AppState.addLog(TAG + " checkCartellaBase");

            // For an existing folder, the default subfolders are built only while
            // key_cartelleScritte is 0. The background job then depends only on
            // key_istruzioniScritte. A folder created now always sets isCartellaMyMemo to false,
            // so the job runs.
            if (fPathCartellaPrincipale.exists() && fPathCartellaPrincipale.isDirectory()) // cartella già presente
            {
                AppState.addLog(TAG + " checkCartellaBase, cartella MY_MEMO già esistente!");

                isCartellaMyMemo = (AppState.foldersWrittenFlag != 0); // vero se "key_cartelleScritte" != 0
                if (!isCartellaMyMemo)
                {
                    createDefaultFolders(fPathCartellaPrincipale);
                }

                // This overwrites the folder result. For example, with foldersWrittenFlag 1 and
                // instructionsWrittenFlag 0, the job below still runs.
                isCartellaMyMemo = (AppState.instructionsWrittenFlag != 0); // vero se "key_istruzioniScritte" != 0
            }
            else
            {
                if (!fPathCartellaPrincipale.mkdir())
                {
                    AppState.addLog(TAG + " checkCartellaBase, ERRORE: cartella MY_MEMO NON creata!");
                    this.erroriDifferentiControlliIniziali = ERR_CARTELLA_NON_CREATA;
                }
                else
                {
                    AppState.addLog(TAG + " checkCartellaBase, cartella MY_MEMO creata!" + AppState.mainFolderPath);

                    createDefaultFolders(fPathCartellaPrincipale);
                    isCartellaMyMemo = false;
                }
            }

            if (!isCartellaMyMemo) // avvio del lavoro in background
            {
                // Runs on AppState.executor, so inizializzazione continues to the folder checks
                // and handleMainApp without waiting for the job.
                AppState.executor.execute(new BackgroundInitJob(this, 328));
            }
        }

        // fPathCartellaPrincipale is set whenever this block runs, because the block before it set
        // it under the same condition.
        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            String pathCacheDir = "";
            String pathPhotoDir = "";

            final String nomeCartellaMiniature  = File.separator + ".Thumbnail";
            final String nomeCartellaFotogrammi = File.separator + ".Photogramm";

            // Both hidden folders are siblings of the main folder, not children. If the main
            // folder is <base>/X, they become <base>/.Thumbnail and <base>/.Photogramm.
            final File fCacheDir = new File(fPathCartellaPrincipale.getParent() + nomeCartellaMiniature);
            final File fPhotoDir = new File(fPathCartellaPrincipale.getParent() + nomeCartellaFotogrammi);

            if (fCacheDir.exists() && fCacheDir.isDirectory()) // cartella già presente
            {
                pathCacheDir = fCacheDir.getAbsolutePath();
                AppState.addLog(TAG + " inizializzazione, cartella .Thumbnail già esistente! ");
            }
            else // cartella non presente
            {
                if (!fCacheDir.mkdir())
                {
                    AppState.addLog(TAG + " inizializzazione, ERRORE: cartella .Thumbnail NON creata! ");
                    Log.e(TAG, "inizializzazione, ERRORE: cartella .Thumbnail NON creata! ");
                    // Both folders are attempted even if the first fails, and either failure sets
                    // code 8.
                    this.erroriDifferentiControlliIniziali = ERR_MEMORIA_ESTERNA;
                }
                else
                {
                    pathCacheDir = fCacheDir.getPath();
                    AppState.addLog(TAG + " inizializzazione, cartella .Thumbnail creata! ");
                }
            }

            if (fPhotoDir.exists() && fPhotoDir.isDirectory()) // cartella già presente
            {
                pathPhotoDir = fPhotoDir.getAbsolutePath();
                AppState.addLog(TAG + " inizializzazione, cartella .Photogramm già esistente! ");
            }
            else // cartella non presente
            {
                if (!fPhotoDir.mkdir())
                {
                    AppState.addLog(TAG + " inizializzazione, ERRORE: cartella .Photogramm NON creata! ");
                    Log.e(TAG, "inizializzazione, ERRORE: cartella .Photogramm NON creata! ");
                    this.erroriDifferentiControlliIniziali = ERR_MEMORIA_ESTERNA;
                }
                else
                {
                    pathPhotoDir = fPhotoDir.getPath();
                    AppState.addLog(TAG + " inizializzazione, cartella .Photogramm creata! ");
                }
            }

            // A folder that could not be made leaves an empty path here, but the error code set
            // above then keeps handleMainApp from running.
            PhotoThumbnails.cacheDir = pathCacheDir;
            PhotoThumbnails.photoDir = pathPhotoDir;

            AppState.addLog(TAG + " inizializzazione : " + pathCacheDir);
            AppState.addLog(TAG + " inizializzazione : " + pathPhotoDir);
        }

        // This is the last gate. Only a run with no error reaches the screen choice.
        if (this.erroriDifferentiControlliIniziali == NO_ERROR)
        {
            handleMainApp();
        }
        else
        {
            Log.e(TAG, " inizializzazione, KO, errore = " + this.erroriDifferentiControlliIniziali);
            AppState.addLog(TAG + " inizializzazione, ERRORE, callErrorActivity, errore = " + this.erroriDifferentiControlliIniziali);
            openErrorActivity(this.erroriDifferentiControlliIniziali);
        }
    }

    /* ------------------------------------------------------------ */

    public final void handleMainApp()
    {
        AppState.addLog(TAG + " gestione_main_app");

        // Runs a check job when opens exceed closes by more than 2. For example, openCount 7 and
        // closeCount 4 give 3, so it runs, while 6 and 4 give 2, so it does not.
        if (this.openCount - this.closeCount > 2)
        {
            AppState.executor.execute(new ShutdownJob(this, "CHEK"));
        }

        // Precedence: returnToDir == 1 overrides returnToFile == 1, and a share intent overrides
        // both.
        String selettoreStartApp = "CARTELLA_PRINCIPALE";
        if (AppState.returnToFile == 1)
        {
            selettoreStartApp = "RITORNO_FILE";
        }
        if (AppState.returnToDir == 1)
        {
            selettoreStartApp = "RITORNO_PATH";
        }

        { // Se l'app è stata aperta con ACTION_SEND o ACTION_SEND_MULTIPLE si parte dalla cartella principale

            // getIntent returns the intent that started this activity. For a share this is the
            // ACTION_SEND or ACTION_SEND_MULTIPLE intent.
            final Intent intentChiamante = this.getIntent();
            if (actionSendPresente(intentChiamante))
            {
                selettoreStartApp = "CARTELLA_PRINCIPALE";
            }
        }

        switch (selettoreStartApp)
        {
            case "CARTELLA_PRINCIPALE":
                AppState.addLog(TAG + " gestione_main_app, CASE 0: callDirActivity(Opzioni.getPathCartellaPrincipale()");
                // The main folder path was stored by inizializzazione before this method could
                // run.
                openDirActivity(AppState.mainFolderPath, 0);
                break;
            case "RITORNO_FILE":
                // currentPath must be set before loadFileOptions. A visibleRowFile of 0 opens
                // RigaActivity; any other value opens FileActivity.
                AppState.currentPath = AppState.returnFilePath;
                AppState.loadFileOptions();
                // visibleRowFile is read only after loadFileOptions has run for
                // AppState.currentPath.
                if (AppState.visibleRowFile == 0)
                {
                    AppState.addLog(TAG + " gestione_main_app, CASE 1: callRigaActivity(Opzioni.getPathFileRitorno()");
                    openRigaActivity(AppState.returnFilePath);
                }
                else
                {
                    AppState.addLog(TAG + " gestione_main_app, CASE 1: callFileActivity(Opzioni.getPathFileRitorno()");
                    openFileActivity(AppState.returnFilePath);
                }
                break;
            case "RITORNO_PATH":
                AppState.addLog(TAG + " gestione_main_app, CASE 2: callDirActivity(OpzioniOpzioni.getPathDirRitorno()");
                // Reopens the folder saved under key_pathDirRitorno; its value is "VUOTO" when
                // that key was never written.
                openDirActivity(AppState.returnDirPath, 0);
                break;
            default:
                AppState.addLog(TAG + " gestione_main_app, CASE Default: callDirActivity(Opzioni.getPathCartellaPrincipale()");
                openDirActivity(AppState.mainFolderPath, 0);
                break;
        }
    }

    /* ------------------------------------------------------------ */

    private boolean actionSendPresente(final Intent intentChiamante)
    { // controllo se l'intent chiamante contiene ACTION_SEND o ACTION_SEND_MULTIPLE
        boolean isActionSend = false;
        final String msg;
        if (intentChiamante != null)
        {
            final String actionActivityOrigine = intentChiamante.getAction();
            // actionActivityOrigine: la stringa che contiene l'azione

            if (actionActivityOrigine.compareToIgnoreCase(Intent.ACTION_MAIN) != 0)
            {
                AppState.addLog(TAG + " actionSendPresente, intentChiamante, ACTION : " + actionActivityOrigine);

                final String tipoMime = intentChiamante.getType();  // La stringa che contiene il tipo MIME
                AppState.addLog(TAG + " actionSendPresente, intentChiamante, TYPE   : " + tipoMime);

                if (Intent.ACTION_SEND.equals(actionActivityOrigine) && tipoMime != null)
                {
                    AppState.addLog(TAG + " actionSendUnFile");

                    // A share without a stream, such as plain text, leaves this null. The method
                    // then returns false and the selection state is left as it was.
                    final Uri uriFile = intentChiamante.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uriFile == null)
                    {
                        msg = TAG + " actionSendUnFile, uriFile NULLO";
                    } else
                    {
                        msg = TAG + " actionSendUnFile, uriFile Valido : " + uriFile.getPath();
                        // The single-file and multi-file branches set the same three AppState
                        // values before filling the selection.
                        AppState.cabState   = 0;
                        AppState.keepSelection = 1;
                        AppState.pasteSource = 2;
                        // The list holds only this share's URIs, not those of an earlier start.
                        AppState.selectedUris.clear();
                        AppState.selectedUris.add(uriFile);
                        // Earlier directory and import selections are emptied so that only the
                        // shared files stay selected.
                        AppState.selectedEntries.clear();
                        AppState.selectedImportItems.clear();
                        // selectedFileCount is the number of URIs taken from the intent: 1 here, and the
                        // list size below, for example 3 for three shared files.
                        AppState.selectedFileCount = 1;
                        isActionSend = true;
                    }
                }
                else if (Intent.ACTION_SEND_MULTIPLE.equals(actionActivityOrigine) && tipoMime != null)
                {
                    AppState.addLog(TAG + " actionSendPiuFile");

                    final java.util.ArrayList<Uri> elencoUriFile = intentChiamante.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (elencoUriFile == null)
                    {
                        msg = TAG + " actionSendPiuFile, elencoUriFile NULLO";
                    }
                    else
                    {
                        // Each URI is logged inside the loop, so a null msg prevents an extra
                        // summary line.
                        msg = null; // nessun messaggio finale
                        AppState.cabState   = 0;
                        AppState.keepSelection = 1;
                        AppState.pasteSource = 2;
                        AppState.selectedEntries.clear();
                        AppState.selectedImportItems.clear();
                        // The count starts at 0 and grows by one for each URI, so it ends equal to
                        // the list size.
                        AppState.selectedFileCount = 0;
                        AppState.selectedUris.clear();
                        for (Uri uriFile: elencoUriFile)
                        {
                            AppState.addLog(TAG + " actionSendPiuFile, elencoUriFile : " + uriFile.getPath());
                            AppState.selectedUris.add(uriFile);
                            AppState.selectedFileCount += 1;
                        }
                        // An empty list still returns true, with selectedFileCount 0.
                        isActionSend = true;
                    }
                }
                else
                {
                    msg = TAG + " actionSendPresente, Action Errata : " + actionActivityOrigine;
                }
            }
            else
            {
                msg = TAG + " actionSendPresente: NO";
            }
        }
        else
        {
            msg = TAG + " actionSendPresente: intentChiamante assente";
        }

        // A null msg happens only in the multi-file branch; every other path logs exactly one
        // summary line here.
        if (msg != null)
        {
            AppState.addLog(msg);
        }

        return isActionSend;
    }

    /* ------------------------------------------------------------ */

    private void openRigaActivity(final String nomeFile)
    {
        AppState.addLog(TAG + " callRigaActivity " + nomeFile);

        Intent intent = new Intent(this, RigaActivity.class);
        intent.putExtra("NOME_FILE", nomeFile);
        intent.putExtra("REQUEST", REQUEST_RIGA_IN);
        resultLauncher.launch(intent);
    }

    /* ------------------------------------------------------------ */

    private void openFileActivity(final String fileToView)
    {
        AppState.addLog(TAG + " callFileActivity " + fileToView);

        final Intent intent = new Intent(this, FileActivity.class);
        intent.putExtra("NOME_FILE", fileToView);
        intent.putExtra("REQUEST", REQUEST_FILE_IN);
        resultLauncher.launch(intent);
    }
}
