package app.ui;

import app.tasks.StringMenuUtils;
import s0.a_2;

import java.util.Collections;

/**
 * Type 0 scans the import folder into {@code AppState.folderEntries};
 * other types do nothing.
 */
public final class ScanRunnable implements Runnable {

    public final int type;

    public ScanRunnable(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                scansioneSOR();
                return;
            default:
                return;
        }
    }

    private void scansioneSOR() {
        StringMenuUtils.appendPairAndLog(new StringBuilder(), FileUtils.TAG, " scansioneIMP");
        AppState.textSizeTemp = 0;  // n° di directory
        AppState.textPosQ = 0;  // n° di files
        AppState.folderEntries.clear();
        a_2[] listaFile = AppState.thumbInfo.g();
        if (listaFile.length > 0) {
            for (a_2 entry : listaFile) {
                String nomeF = entry.d();
                char tipoF;
                if (entry.e()) {
                    tipoF = 'A';
                    AppState.textSizeTemp++;
                } else {
                    AppState.textPosQ++;
                    int punto = nomeF != null ? nomeF.lastIndexOf('.') : 0;
                    String estensione = punto > 0 ? nomeF.substring(punto + 1).toLowerCase() : "";
                    tipoF = FileUtils.extensionCode(estensione);
                }
                AppState.folderEntries.add(new FileItem(tipoF, nomeF, entry));
            }
        }  // fine lettura files contenuti nella directory
        if (AppState.folderEntries.size() > 0) {
            Collections.sort(AppState.folderEntries);
        }
        AppState.loadingFlag = true;
    }
}
