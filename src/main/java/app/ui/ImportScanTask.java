/*
 * Reads the entries of AppState.importScanFolder into FileItems, counting folders and files as it
 * goes. It then sorts the list and raises scanFinished for whoever polls for the result.
 */
package app.ui;

import app.tasks.StringMenuUtils;
import androidx.documentfile.provider.DocumentFile;

import java.util.Collections;

/**
 * Type 0 scans the import folder into {@code AppState.importScanItems};
 * other types do nothing.
 */
public final class ImportScanTask implements Runnable {

    public final int type;

    public ImportScanTask(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                scansioneIMP();
                return;
            default:
                return;
        }
    }

    private void scansioneIMP() {
        StringMenuUtils.appendTwoAndLog(new StringBuilder(), FileTypes.TAG, " scansioneIMP");
        // Counters and list are reset first, so a rescan never adds to the totals or rows of an
        // earlier scan.
        AppState.scannedDirCount = 0;  // n° di directory
        AppState.scannedFileCount = 0;  // n° di files
        AppState.importScanItems.clear();
        DocumentFile[] listaFile = AppState.importScanFolder.listFiles();
        if (listaFile.length > 0) {
            for (DocumentFile entry : listaFile) {
                String nomeF = entry.getName();
                char tipoF;
                if (entry.isDirectory()) {
                    tipoF = 'A';
                    AppState.scannedDirCount++;
                } else {
                    AppState.scannedFileCount++;
                    // For "foto.JPG" punto is 4 and the extension is "jpg". A null name gives 0,
                    // as does a leading dot as in ".nomedia", so both get an empty extension.
                    int punto = nomeF != null ? nomeF.lastIndexOf('.') : 0;
                    String estensione = punto > 0 ? nomeF.substring(punto + 1).toLowerCase() : "";
                    tipoF = FileTypes.extensionCode(estensione);
                }
                AppState.importScanItems.add(new FileItem(tipoF, nomeF, entry));
            }
        }  // fine lettura files contenuti nella directory
        // The sort uses FileItem's own ordering.
        if (AppState.importScanItems.size() > 0) {
            Collections.sort(AppState.importScanItems);
        }
        // Set last, after the list is filled and sorted, so a poller that sees it true reads the
        // complete list.
        AppState.scanFinished = true;
    }
}
