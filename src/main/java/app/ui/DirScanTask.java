package app.ui;

import app.tasks.StringMenuUtils;

import java.io.File;
import java.util.Collections;

/**
 * Type 0 rebuilds the listing of dirScanPath. Any other type measures the tree under
 * measuredFolderDoc. Each signals completion with a flag set as its last step.
 */
public final class DirScanTask implements Runnable
{
    public final int type;
    
    public DirScanTask(final int type) {
        this.type = type;
    }
    
    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                StringMenuUtils.appendTwoAndLog(new StringBuilder(), FileTypes.TAG, " scansioneDIR");
                // scannedDirCount counts folders and scannedFileCount counts files. Both restart at zero,
                // together with the list, on every scan.
                AppState.scannedFileCount = 0;
                AppState.scannedDirCount = 0;
                AppState.dirScanEntries.clear();
                final File[] listFiles = new File(AppState.dirScanPath).listFiles();
                // listFiles returns null for a missing or unreadable path. The list then stays
                // empty and scanFinished is still set.
                if (listFiles != null) {
                    for (final File file : listFiles) {
                        final String name = file.getName();
                        final char kind;
                        if (file.isDirectory()) {
                            ++AppState.scannedDirCount;
                            // 'A' marks a directory
                            kind = 'A';
                        }
                        else {
                            ++AppState.scannedFileCount;
                            // Without a dot lastIndexOf returns -1, so the whole name becomes the
                            // extension: "README" gives "readme", "a.JPG" gives "jpg".
                            kind = FileTypes.extensionCode(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                        }
                        AppState.dirScanEntries.add(new FileEntry(kind, name, file));
                    }
                }
                if (AppState.dirScanEntries.size() > 0) {
                    Collections.sort(AppState.dirScanEntries);
                }
                // Set only after the list is complete and sorted. This is the completion signal.
                AppState.scanFinished = true;
                return;
            }
            default: {
                AppState.measuredSizeText = null;
                // measuredSizeReady is set after measuredSizeText, which the polling DirSelectionSizeTimer then
                // shows.
                AppState.measuredSizeText = AppState.formatFileSize(2, FileTypes.treeSize(AppState.measuredFolderDoc));
                AppState.measuredSizeReady = true;
                return;
            }
        }
    }
}
