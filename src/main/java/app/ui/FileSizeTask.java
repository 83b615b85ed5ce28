package app.ui;

/**
 * Single-file counterpart of the size branch in DirScanTask. measuredSizeReady is set last.
 */
public final class FileSizeTask implements Runnable
{
    @Override
    public final void run() {
        AppState.measuredSizeText = null;
        AppState.measuredSizeText = AppState.formatFileSize(2, FileTypes.folderSize(AppState.measuredFolder));
        AppState.measuredSizeReady = true;
    }
}
