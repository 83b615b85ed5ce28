/*
 * Size helpers add up file lengths under a folder, recursing into subfolders, for both
 * java.io.File paths and DocumentFile trees. extensionCode maps an extension to a one-letter
 * category. initThread starts a background thread for a numbered job. No state is kept between
 * calls.
 */
package app.ui;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public final class FileTypes {
    public static final String TAG = "MMM_" + FileTypes.class.getSimpleName();

    /**
     * Sums sizes under a document tree. Folders are walked recursively; the
     * rest add their length(), 0L when the provider gives none.
     */
    public static long treeSize(DocumentFile fileDirectory) {
        long fileSize;
        long totalSize = 0L;
        DocumentFile[] subElements = fileDirectory.listFiles();
        // An empty folder returns 0 at once, which is the same total the loop would give.
        if (subElements.length == 0) {
            return 0L;
        }
        for (DocumentFile subElement : subElements) {
            if (subElement.isDirectory()) {
                fileSize = treeSize(subElement);
            } else {
                fileSize = subElement.length();
            }
            totalSize = totalSize + fileSize;
        }
        return totalSize;
    }
    /**
     * Starts one worker thread for a job code. 322 and 325 both run DirScanTask, with 0 and 1 as
     * the argument, 323 runs FileSizeTask and 324 runs ImportScanTask. Any other code is logged
     * and no thread starts.
     */
    public static void initThread(int funzione) {
        StringBuilder sb;
        Thread worker;
        sb = new StringBuilder();
        sb.append(TAG);
        sb.append(" inizializza");
        AppState.addLog(sb.toString());
        switch (funzione) {
            case 322:
                worker = new Thread(new DirScanTask(0));
                break;
            case 323:
                worker = new Thread(new FileSizeTask());
                break;
            case 324:
                worker = new Thread(new ImportScanTask(0));
                break;
            case 325:
                worker = new Thread(new DirScanTask(1));
                break;
            default:
                Log.e(TAG, "inizializza, funzione errata : " + funzione);
                AppState.addLog(TAG + " inizializza, funzione errata : " + funzione);
                return;
        }
        // The thread is not kept, so nothing here can join or interrupt it.
        worker.start();
    }
    /**
     * Same total as treeSize but over java.io.File. A subfolder that cannot be listed adds 0
     * instead of failing the sum: files of 100 and 50 bytes plus a subfolder holding 25 give 175.
     */
    public static long folderSize(File fileDirectory) {
        long totalSize = 0L;
        File[] subElements = fileDirectory.listFiles();
        // listFiles() gives null for an unreadable folder, a plain file or a missing path.
        if (subElements == null) {
            return 0L;
        }
        if (subElements.length == 0) {
            return 0L;
        }
        for (File subElement : subElements) {
            totalSize = totalSize + (subElement.isDirectory() ? folderSize(subElement) : subElement.length());
        }
        return totalSize;
    }
    /**
     * Matching is exact and case-sensitive, so "JPG" or ".jpg" gets 'Z', as does any unknown
     * extension. A null extension throws NullPointerException from the string switch.
     */
    public static char extensionCode(String extension) {
        char code;
        switch (extension) {
            case "mp3":
            case "wav":
            case "wma":
                code = 'I';
                break;
            case "avi":
            case "mkv":
            case "mp4":
            case "mpg":
            case "wmv":
                code = 'L';
                break;
            case "cripto":
                code = 'X';
                break;
            case "csv":
            case "txt":
                code = 'C';
                break;
            case "doc":
            case "docx":
                code = 'O';
                break;
            case "epub":
                code = 'R';
                break;
            case "jpeg":
            case "jpg":
            case "png":
                code = 'F';
                break;
            case "pdf":
                code = 'U';
                break;
            case "quiz":
                code = 'Q';
                break;
            case "xls":
            case "xlsx":
                code = 'P';
                break;
            default:
                code = 'Z';
                break;
        }
        return code;
    }
}
