package app.ui;

import app.tasks.StringMenuUtils;

import java.io.File;
import java.util.Collections;

/**
 * Type 0 rebuilds the listing of thumbPath. Any other type measures the tree under
 * instructionsInfo. Each signals completion with a flag set as its last step.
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
                // textSizeTemp counts folders and textPosQ counts files. Both restart at zero,
                // together with the list, on every scan.
                AppState.textPosQ = 0;
                AppState.textSizeTemp = 0;
                AppState.dirScanEntries.clear();
                final File[] listFiles = new File(AppState.thumbPath).listFiles();
                // listFiles returns null for a missing or unreadable path. The list then stays
                // empty and loadingFlag is still set.
                if (listFiles != null) {
                    for (int length = listFiles.length, i = 0; i < length; ++i) {
                        final File file = listFiles[i];
                        final String name = file.getName();
                        final char c;
                        if (file.isDirectory()) {
                            ++AppState.textSizeTemp;
                            // 'A' marks a directory
                            c = 'A';
                        }
                        else {
                            ++AppState.textPosQ;
                            // Without a dot lastIndexOf returns -1, so the whole name becomes the
                            // extension: "README" gives "readme", "a.JPG" gives "jpg".
                            c = FileTypes.extensionCode(name.substring(name.lastIndexOf(46) + 1).toLowerCase());
                        }
                        AppState.dirScanEntries.add(new FileEntry(c, name, file));
                    }
                }
                if (AppState.dirScanEntries.size() > 0) {
                    Collections.sort(AppState.dirScanEntries);
                }
                // Set only after the list is complete and sorted. This is the completion signal.
                AppState.loadingFlag = true;
                return;
            }
            default: {
                AppState.selectedName = null;
                // timeFlag is set after selectedName, which the polling DirCountdownTimer then
                // shows.
                AppState.selectedName = AppState.formatFileSize(2, FileTypes.treeSize(AppState.instructionsInfo));
                AppState.timeFlag = true;
                return;
            }
        }
    }
}
