package com.zenrotia.my_memo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.ui.AppState;
import app.ui.ThumbnailTask;
import app.ui.FileTypes;
import app.ui.MoveDocumentsToDirTask;
import app.ui.CopyFileToImportTask;
import app.ui.MoveFileToImportTask;
import app.ui.CopyFilesToImportTask;
import app.ui.MoveFilesToImportTask;
import app.ui.DeleteImportFilesTask;
import app.ui.DeleteDirFilesTask;
import app.ui.MoveDocumentToImportTask;
import app.ui.CopyDocumentsToImportTask;
import app.ui.MoveDocumentsToImportTask;
import app.ui.FileProgressTimer;
import app.ui.CopyFileToDirTask;
import app.ui.MoveFileToDirTask;
import app.ui.CopyFilesToDirTask;
import app.ui.MoveFilesToDirTask;
import app.ui.CopyDocumentToDirTask;
import app.ui.MoveDocumentToDirTask;
import app.ui.CopyDocumentsToDirTask;
import app.ui.CopyDocumentToImportTask;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.documentfile.provider.DocumentFile;

/**
 * Runs one file operation, chosen by the "FUNZIONE" extra, on a worker thread behind a modal
 * progress dialog. The counters and hasError are shared with those workers.
 */
public class FileProgressActivity extends AppCompatActivity {

    public ProgressDialog progressDialog;
    public int copiedCount;
    public int movedCount;
    public int deletedCount;
    public boolean hasError;
    public static final int NO_ERROR_CODE = 0;
    public int elapsedSeconds = -1;


    /**
     * Every recognised code calls showProgressDialog before starting its thread, so progressDialog
     * is set before any worker can reach it. An unknown code finishes at once and starts no timer.
     */
    @Override
    public void onCreate (Bundle savedIstanceState) {
        super.onCreate(savedIstanceState);

        AppState.addLog("MMM_FileProgressActivity onCreate");

        boolean startTimer = true;

        Bundle extras = getIntent().getExtras();
        // A missing "FUNZIONE" extra reads as 0 and falls into the default branch.
        int funzione = extras.getInt("FUNZIONE");
        Intent returnIntent = getIntent();
        returnIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
        // The result is set to cancelled up front, with "REQUEST" echoed back. Any finish that no
        // later code overrides, including the default branch, therefore reports cancellation.
        setResult(RESULT_CANCELED, returnIntent);

        switch (funzione) {
            case 303:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_SPOSTA_1FILE_DIRFF");

                showProgressDialog();
                new Thread(new MoveFileToDirTask(this)).start();
                break;

            case 302:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_COPIA_1FILE_DIRFF");

                showProgressDialog();
                new Thread(new CopyFileToDirTask(this)).start();
                break;

            case 305:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_SPOSTA_FILES_DIRFF");

                showProgressDialog();

                // The flag and counter are reset here, before start(), so the worker thread sees
                // the reset values. Single-file codes leave them untouched.
                hasError = false;  // inizio operazione di spostamento nessun errore
                movedCount = 0;
                new Thread(new MoveFilesToDirTask(this)).start();
                break;

            case 304:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_COPIA_FILES_DIRFF");

                showProgressDialog();

                hasError = false;  // inizio operazione di copia nessun errore
                copiedCount = 0;
                new Thread(new CopyFilesToDirTask(this)).start();
                break;

            case 307:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_SPOSTA_1DOCUM_DIRDF");

                showProgressDialog();
                new Thread(new MoveDocumentToDirTask(this)).start();
                break;

            case 306:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_COPIA_1DOCUM_DIRDF");

                showProgressDialog();
                new Thread(new CopyDocumentToDirTask(this)).start();
                break;

            case 308:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_COPIA_DOCUMS_DIRDF");
                showProgressDialog();
                hasError = false;  // inizio operazione di copia nessun errore
                copiedCount = 0;
                new Thread(new CopyDocumentsToDirTask(this)).start();
                break;

            case 309:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_SPOSTA_DOCUMS_DIRDF");

                showProgressDialog();
                hasError = false;  // inizio operazione di spostamento nessun errore
                movedCount = 0;
                new Thread(new MoveDocumentsToDirTask(this)).start();
                break;

            case 310:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_CONDIVISI_DIRUP");

                showProgressDialog();

                // Copies each shared Uri in AppState.selectedUris into AppState.shareTargetDir. The
                // first failing item stops the loop, and later items are not copied.
                new Thread(new Runnable() {
                    public void run() {
                        boolean risultato = true;
                        String nomeNewFile;
                        long fileSize;

                        hasError = false;
                        copiedCount = 0;

                        Cursor cursor;

                        for (Uri currentUri : AppState.selectedUris) {      // file in condivisione selezionati

                            try {
                                cursor = getContentResolver().query(currentUri, null, null, null, null);
                            } catch (SecurityException e) {
                                AppState.addLog("MMM_FileProgressActivity " +
                                        "incollaCondivisiDirUP, ERRORE: SecurityException");
                                risultato = false;
                                break;
                            }

                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            cursor.moveToFirst();
                            nomeNewFile = cursor.getString(nameIndex);
                            fileSize = cursor.getLong(sizeIndex);
                            if (nomeNewFile == null) {
                                Log.e("MMM_FileProgressActivity", "incollaCondivisiDirUP, ERRORE: nomeNewFile NULL");
                                AppState.addLog("MMM_FileProgressActivity incollaCondivisiDirUP, ERRORE: nomeNewFile NULL");
                                cursor.close();
                                risultato = false;
                                break;
                            } else {     // file con solo numeri nel nome: rinominati con data e ora
                                // Keeping only the last path segment stops a display name with
                                // separators from writing outside shareTargetDir.
                                nomeNewFile = new File(nomeNewFile).getName();
                                int punto = nomeNewFile.lastIndexOf('.');
                                String baseName = punto >= 0 ? nomeNewFile.substring(0, punto) : nomeNewFile;
                                // A name is renamed when it starts with '-' or has '_' as its
                                // second character, and its part before the last dot holds only
                                // digits, '-', '_' and '.'. The new name is "TG-", the current
                                // time as yyyyMMdd-HHmmss, and the old extension. For example,
                                // "-1234.jpg" becomes "TG-" + timestamp + ".jpg".
                                // A name without a dot gets no extension, and a name already in
                                // the folder, as from a file of the same second, gets "-1",
                                // "-2"... before the extension.
                                if (nomeNewFile.startsWith("-") || nomeNewFile.startsWith("_", 1)) {
                                    if (baseName.matches("^[0-9-_.]*$")) {
                                        String extension = punto >= 0 ? nomeNewFile.substring(punto) : "";
                                        String tempo = "TG-" + (new SimpleDateFormat("yyyyMMdd-HHmmss",
                                                Locale.getDefault())).format(new Date());
                                        nomeNewFile = tempo + extension;
                                        for (int n = 1; new File(AppState.shareTargetDir, nomeNewFile).exists(); n++) {
                                            nomeNewFile = tempo + "-" + n + extension;
                                        }
                                    }
                                }
                                cursor.close();

                                // '?' lets copiaUriDirUP pick the media type from the new name's
                                // extension.
                                if (copiaUriDirUP('?', currentUri, AppState.shareTargetDir + File.separator + nomeNewFile)) {
                                    AppState.addLog(String.format(Locale.getDefault(),
                                            "%s incollaCondivisiDirUP, file in arrivo %s , size : %,d",
                                            "MMM_FileProgressActivity", nomeNewFile,fileSize));
                                    copiedCount += 1;
                                } else {
                                    AppState.addLog(String.format(Locale.getDefault(),
                                            "%s incollaCondivisiDirUP, ERRORE COPIA file in arrivo %s , size : %,d",
                                            "MMM_FileProgressActivity", nomeNewFile,fileSize));
                                    hasError = true;
                                    break;
                                }
                            }
                        }
                        // risultato ends false if the query was refused or a copy failed.
                        if (hasError)
                            risultato = false;

                        // The outcome and count are stored in AppState before finish(). copiedCount
                        // holds only the files copied before any stop.
                        AppState.operationSucceeded = risultato;
                        progressDialog.dismiss();
                        AppState.copiedCount = copiedCount;
                        finish();
                    }
                }).start();
                break;

            // ************************ METODI DIR CANCELLAZIONE ***************************

            case 301:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_DIR_DELETE_FILES_DIRFF");

                showProgressDialog();

                hasError = false;  // inizio operazione di cancellazione nessun errore
                deletedCount = 0;
                new Thread(new DeleteDirFilesTask(this)).start();
                break;


            // ************************ METODI IMPORT CANCELLAZIONE ***************************

            case 313:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_DELETE_DOCUM_IMPDD");

                showProgressDialog();

                hasError = false;  // inizio operazione di cancellazione nessun errore
                deletedCount = 0;
                new Thread(new DeleteImportFilesTask(this)).start();
                break;

            // ************************ METODI IMPORT COPIA ***************************

            case 314:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_COPIA_1FILE_IMPFD");

                showProgressDialog();
                new Thread(new CopyFileToImportTask(this)).start();
                break;

            case 315:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_SPOSTA_1FILE_IMPFD");

                showProgressDialog();
                new Thread(new MoveFileToImportTask(this)).start();
                break;
            case 316:

                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_COPIA_FILES_IMPFD");

                showProgressDialog();

                hasError = false;  // inizio operazione di copia nessun errore
                copiedCount = 0;
                new Thread(new CopyFilesToImportTask(this)).start();
                break;

            case 317:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_SPOSTA_FILES_IMPFD");

                showProgressDialog();

                hasError = false;  // inizio operazione di spostamento nessun errore
                movedCount = 0;
                new Thread(new MoveFilesToImportTask(this)).start();
                break;

            case 318:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_COPIA_1DOCUM_IMPDD");

                showProgressDialog();
                new Thread(new CopyDocumentToImportTask(this)).start();
                break;


            case 319:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_SPOSTA_1DOCUM_IMPDD");

                showProgressDialog();
                new Thread(new MoveDocumentToImportTask(this)).start();
                break;

            case 320:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_COPIA_DOCUM_IMPDD");

                showProgressDialog();

                hasError = false;  // inizio operazione di copia nessun errore
                copiedCount = 0;
                new Thread(new CopyDocumentsToImportTask(this)).start();
                break;

            case 321:
                AppState.addLog("MMM_FileProgressActivity Costanti.FUNZIONE_IMP_SPOSTA_DOCUM_IMPDD");

                showProgressDialog();

                hasError = false;  // inizio operazione di spostamento nessun errore
                movedCount = 0;
                new Thread(new MoveDocumentsToImportTask(this)).start();
                break;

            default:
                Log.e("MMM_FileProgressActivity", "onCreate, funzione errata : " + funzione);
                AppState.addLog("MMM_FileProgressActivity onCreate, funzione errata : " + funzione);
                startTimer = false;
                finish();
        }

        // avvia thread timer di controllo, se necessario
        if (startTimer) {
            // The timer starts only for recognised codes, because the default branch clears the
            // flag.
            new FileProgressTimer(FileProgressActivity.this).start();
        }
    } // onCreate


    // -------------- CANCELLAZIONE FILES E CARTELLE DIR FILE ----------------

    // tipo parametro 'file' in argomento, può essere cartella o file
    public static boolean deleteDocumentDirFD(File file) {
        // Deletes a file, or a folder with everything under it, depth first. Inside a folder, the
        // first entry that cannot be deleted stops the walk, and later entries are left in place.
        // A folder is removed only once it lists no entries, and the result of that delete is
        // returned. With three entries where the second fails, the first is gone, two remain and
        // the result is false.
        AppState.addLog("MMM_FileProgressActivity delete_file_e_cartelle_DIRFD");

        // Se è un file semplice, ne facciamo direttamente il delete
        if (file.isFile()) {
            return file.delete();
        }

        // prima cancello files interni alla cartella ------------------
        int numEntries = file.list().length;
        boolean error = false;
        // cancella tutti i files e le cartelle dentro alla cartella principale
        if (numEntries > 0) {
            File[] entries = file.listFiles();
            for (File f : entries) {
                if (f.isDirectory()) {
                    if (!deleteDocumentDirFD(f)) {
                        error = true;
                        break;
                    }
                } else {
                    if (!f.delete()) {
                        error = true;
                        break;
                    }
                }
            }
        }
        // controllo finale se cartella è vuota
        numEntries = file.list().length;
        if (numEntries == 0) {
            return file.delete();       // cancello la cartella principale da cancellare
        }
        return !error;
    }

    // tipo parametro 'file' in argomento, può essere cartella o file
    public static boolean deleteFileDirFF(File file) {
        // Same rules as deleteDocumentDirFD, including stopping at the first failure.
        AppState.addLog("MMM_FileProgressActivity delete_file_e_cartelle_DIRFF");

        // Se è un file semplice, ne facciamo direttamente il delete
        if (file.isFile()) {
            return file.delete();
        }

        // prima cancello files interni alla cartella ------------------
        int numEntries = file.list().length;
        boolean error = false;
        // cancella tutti i files e le cartelle dentro alla cartella principale
        if (numEntries > 0) {
            File[] entries = file.listFiles();
            for (File f : entries) {
                if (f.isDirectory()) {
                    if (!deleteFileDirFF(f)) {
                        error = true;
                        break;
                    }
                } else {
                    if (!f.delete()) {
                        error = true;
                        break;
                    }
                }
            }
        }
        // controllo finale se cartella è vuota
        numEntries = file.list().length;
        if (numEntries == 0) {
            return file.delete();       // cancello la cartella principale da cancellare
        }
        return !error;
    }

    // Copia la cartella o il file specificato sotto la cartella di destinazione fornita
    public static boolean copyFileOrDir(char kind, File source, File targetDir) {
        // Copies source into targetDir under its own name. A folder is recreated and filled
        // recursively. The first failing entry returns false, and whatever was already copied
        // stays in place.
        AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_DIRFF");
        if (source.isFile()) {
            // si tratta di un file, allora possiamo copiarlo nella cartella di
            // destinazione
            File targetFile = new File(targetDir.getAbsolutePath()
                    + File.separator + source.getName());
            AppState.addLog("MMM_FileProgressActivity copia_file_IOStream_DIRFF");
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(targetFile);
                // Bytes move in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop. A file of the same name in targetDir is overwritten.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // tipo non noto: ricavato dall'estensione del file copiato
                if (kind == '?') {
                    String targetName = targetFile.getName();
                    kind = FileTypes.extensionCode(
                            targetName.substring(targetName.lastIndexOf('.') + 1).toLowerCase());
                }

                // Thumbnails for 'F' and 'L' go to AppState.executor, so this copy thread does not
                // wait for them.
                if (kind == 'F' || kind == 'L') {
                    // sottoFunzione(esterna), thumbnail locale, da fare in un thread separato
                    AppState.executor.execute(new ThumbnailTask(kind, targetFile));
                }

                return true;
            } catch (Exception e) {
                closeStreams(in, out);
                return false;
            }
        }

        // si tratta di una cartella, allora dobbiamo creare la stessa cartella
        // dentro alla cartella di destinazione, e poi ricorsivamente copiare i
        // files al suo interno

        File newDir = new File(targetDir.getAbsolutePath() + File.separator +
                source.getName());
        try {
            // mkdirs returns false when the folder already exists, so copying onto an existing
            // folder of the same name fails.
            if (!newDir.mkdirs()) {
                return false;
            }
            // creata cartella, copio files al suo interno
            File[] filesToCopy = source.listFiles();
            // If listing fails, listFiles returns null, and the resulting exception is caught
            // below as a false result.
            for (File currentFile : filesToCopy) {
                // copiaFile ricorsiva, interna nella cartella
                if (!copyFileOrDir('?', currentFile, newDir)) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // copia file o cartella da Document Tree nella cartella locale di destinazione
    public boolean copiaFileDirDF(char kind, DocumentFile sourceDoc, File targetDir) {
        // Same layout as copyFileOrDir, but the source is read through its getUri().
        // For a file, the entry is written as targetDir/getName(). Otherwise a folder of that name is
        // made there, and each entry of listFiles() is copied into it.
        AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_DIRDF");
        // Se è un file, lo copiamo nella cartella di destinazione
        if (sourceDoc.isFile()) {
            String targetFileName = targetDir.getAbsolutePath() + File.separator + sourceDoc.getName();
            return copiaUriDirUP(kind, sourceDoc.getUri(), targetFileName);
        }
        // altrimenti, è una cartella: dobbiamo creare la stessa cartella
        // dentro alla cartella di destinazione, e poi ricorsivamente copiare i
        // files al suo interno
        String directoryName = targetDir.getAbsolutePath() + File.separator + sourceDoc.getName();
        File newDir = new File(directoryName);
        try {
            // An existing folder makes mkdirs fail and the whole copy return false.
            if (!newDir.mkdirs()) {
                AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_DIRDF, ERRORE mkdirs : " + directoryName);
                return false;
            }

            // creata cartella, copio files al suo interno
            for (DocumentFile currentFile : sourceDoc.listFiles()) {
                // Children get '?', so their type comes from their own extension. The first
                // failure ends the copy.
                if (!copiaFileDirDF('?', currentFile, newDir)) {
                    AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_DIRDF, ERRORE copiaFile da "
                            + currentFile.getUri());
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            AppState.addLog("MMM_FileProgressActivity copiaFileDirDF, ERRORE copiaFileDocument : " + e);
            return false;
        }
    } // END copiaFileDirDF


    // -------------- METODI IMPORT ---------------

    // copia file o cartella locale dentro alla cartella Document Tree di destinazione
    public boolean copiaFileImpFD(File sourceFile, DocumentFile targetDir) {
        // Copies a local file or folder into the document tree targetDir.
        // Folders are recreated with MIME_TYPE_DIR and filled recursively, stopping at the first
        // failure.
        AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_IMPFD");
        if (sourceFile.isFile()) {
            AppState.addLog("MMM_FileProgressActivity copiaFileToDocument");
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceFile);
                // The MIME type is looked up from the path's extension through MimeTypeMap.
                String fileMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(sourceFile.getAbsolutePath()));
                String fileName = sourceFile.getName();
                DocumentFile newFile = null;
                try {
                    newFile = targetDir.createFile(fileMime, fileName);
                } catch (Exception e) {
                    // documento non creato, newFile resta null
                }
                // A document that could not be created leaves newFile null. The next line then
                // throws into the outer catch, giving false.
                out = getContentResolver().openOutputStream(newFile.getUri());

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return true;
            } catch (Exception e) {
                closeStreams(in, out);
                return false;
            }
        }

        // si tratta di una cartella, allora dobbiamo creare la stessa cartella
        // dentro alla cartella di destinazione, e poi ricorsivamente copiare i
        // files al suo interno.
        String nome_cartella = sourceFile.getName();
        DocumentFile nuovaCartella = null;
        try {
            nuovaCartella = targetDir.createDirectory(nome_cartella);
        } catch (Exception e) {
            // cartella non creata, nuovaCartella resta null
        }

        if (nuovaCartella == null) {
            // The Toast appears only when a folder cannot be created, at any depth. A failed file
            // copy returns false with no message.
            Toast.makeText(this, getString(R.string.cab_errore_copia), Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_FileProgressActivity copiaFileCartellaImpDF, ERRORE creazione cartella : " + sourceFile.getName());
            return false;
        }

        File[] filesToCopy = sourceFile.listFiles();
        for (File currentFile : filesToCopy) {
            // copia ricorsiva, interna nella cartella
            if (!copiaFileImpFD(currentFile, nuovaCartella)) {
                return false;
            }
        }
        return true;
    }   // END copiaFileImpFD


    // copia file o cartella da Document Tree a Document Tree
    public boolean copiaDocumentToDocument(DocumentFile source, DocumentFile targetDir) {
        // Copies a document, or a document folder with its contents, from one tree into another;
        // a folder is recreated under its getName() name, and its listFiles()
        // entries are copied in order until the first failure.
        AppState.addLog("MMM_FileProgressActivity copia_file_e_cartelle_IMPDD");
        boolean boolRis = true;
        if (source.isFile()) {
            AppState.addLog("MMM_FileProgressActivity copiaDocumentToDocumentImpDD");

            // si tratta di un file, allora possiamo copiarlo nella cartella di destinazione
            DocumentFile newDoc = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = getContentResolver().openInputStream(source.getUri());
                // The MIME type is guessed from the extension in the source Uri string, not asked
                // from the provider.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                  MimeTypeMap.getFileExtensionFromUrl(
                                        source.getUri().toString()));
                String displayName = source.getName();

                try {
                    newDoc = targetDir.createFile(mimeType, displayName);
                } catch (Exception e) {
                    // documento non creato, newDoc resta null
                }

                // copia file
                out = getContentResolver().openOutputStream(newDoc.getUri());

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return boolRis;
            } catch (Exception e) {
                Log.e("MMM_FileProgressActivity", "copiaDocumentToDocumentImpDD, ERRORE Exception" + e);
                AppState.addLog(
                        "MMM_FileProgressActivity" + " copiaDocumentToDocumentImpDD, Exception copia da " +
                                source.getName() + ((newDoc != null) ? " a " + newDoc.getName() : " a NULL"));
                closeStreams(in, out);
                boolRis = false;

            }
            return boolRis;
        }

        // si tratta di una cartella, allora dobbiamo creare la stessa cartella
        // dentro alla cartella di destinazione, e poi ricorsivamente copiare i
        // files al suo interno.
        String nome_cartella = source.getName();
        DocumentFile newTarget = null;
        try {
            newTarget = targetDir.createDirectory(nome_cartella);
        } catch (Exception e) {
            // cartella non creata, newTarget resta null
        }
        if (newTarget == null) {
            AppState.addLog("MMM_FileProgressActivity" + " copiaDocumentImpDD, ERRORE cartella Document NON creata : " +
                    source.getName());
            return false;
        }
        // On a failed child the loop breaks and false is returned. Entries already copied stay in
        // the target.
        for (DocumentFile currentFile : source.listFiles()) {
            // copiaFile ricorsiva, interna nella cartella
            if (!copiaDocumentToDocument(currentFile, newTarget)) {
                AppState.addLog("MMM_FileProgressActivity" + " copiaDocumentImpDD, ERRORE copiaFile da "
                        + currentFile.getUri());
                boolRis = false;
                break;
            }
        }
        return boolRis;
    }


    // copia il contenuto di un Uri nel file locale indicato
    // viene ricevuto parametro 'kind', se tipo file non noto '?'

    public boolean copiaUriDirUP(char kind, Uri sourceUri, String targetPath) {
        // targetPath is the full path of the file to write, not a folder; an existing file there is
        // overwritten. Only FileNotFoundException and IOException turn into false; other
        // exceptions reach the caller.
        AppState.addLog("MMM_FileProgressActivity copiaUriDirUP");

        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(sourceUri);
            out = new FileOutputStream(targetPath);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // tipo non noto: ricavato dall'estensione del file copiato
            if (kind == '?') {
                kind = FileTypes.extensionCode(
                        targetPath.substring(targetPath.lastIndexOf('.') + 1).toLowerCase());
            }

            if (kind == 'F' || kind == 'L') {
                // sottoFunzione(esterna), thumbnail locale, da fare in un thread separato
                AppState.executor.execute(new ThumbnailTask(kind, new File(targetPath)));
            }

        } catch (FileNotFoundException e) {
            Log.e("MMM_FileProgressActivity", "copiaUriDirUP: FileNotFoundException : " + targetPath);
            AppState.addLog("MMM_FileProgressActivity" + " copiaUriDirUP, FileNotFoundException : " + targetPath);
            e.printStackTrace();
            closeStreams(in, out);
            return false;
        } catch (IOException e) {
            Log.e("MMM_FileProgressActivity", "copiaUriDirUP: IOException : " + targetPath);
            AppState.addLog("MMM_FileProgressActivity" + " copiaUriDirUP, IOException : " + targetPath);
            e.printStackTrace();
            closeStreams(in, out);
            return false;
        }
        return true;

    }  // END copiaUriDirUP


    // Closes the streams that a failed copy left open; a stream not yet opened is null.
    private static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                // already closed or unusable: nothing more to do
            }
        }
    }


    public void showProgressDialog() {
        // Each call creates a new dialog and replaces the one in progressDialog. Cancelling is
        // turned off, so the user cannot dismiss it while work runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.fpa_attesa));
        progressDialog.setMessage(getString(R.string.fpa_incorso));
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_bar));
        progressDialog.show();
        progressDialog.setCancelable(false);
    }



    @Override
    public void onPause()
    {
        super.onPause();
        AppState.flushLogs(this, 507);
    }

}
