package app.ui;

/**
 * Single-file counterpart of the size branch in DirScanTask. timeFlag is set last.
 */
public final class FileSizeTask implements Runnable
{
    @Override
    public final void run() {
        AppState.selectedName = null;
        AppState.selectedName = AppState.formatFileSize(2, FileTypes.fileSize(AppState.textFile));
        AppState.timeFlag = true;
    }
}
