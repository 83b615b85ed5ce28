package app.ui;

import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

/**
 * Moves one file to the target directory (copy + delete).
 */
public final class MoveFileToDirTask implements Runnable {

    /** owning FileProgressActivity instance */
    public final FileProgressActivity activity;

    /**
     * Constructs this task for the given activity.
     *
     * @param activity the owning FileProgressActivity
     */
    public MoveFileToDirTask(FileProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // All inputs are read from AppState once, before the move starts.
        final char kind = AppState.sourceKind;
        final File source = AppState.moveSourceFile;
        final File target = AppState.targetFile;

        AppState.addLog("MMM_FileProgressActivity sposta_file_e_cartelle_DIRFF");
        moveSourceToTarget(kind, source, target);

        // The result is stored before the dialog is dismissed and the activity finishes, so it is
        // set when the activity closes.
        activity.progressDialog.dismiss();
        activity.finish();
    }

    /**
     * Copies the source file to the target directory, deletes the source when the copy
     * succeeded and stores the success flag in AppState.
     *
     * @param kind   operation char
     * @param source source file
     * @param target target directory
     */
    private static void moveSourceToTarget(char kind, File source, File target) {
        // The source is deleted only when the copy returns true. A failed copy leaves the source
        // in place and stores false.
        boolean ok = FileProgressActivity.copyFileOrDir(kind, source, target);
        AppState.operationSucceeded = ok && FileProgressActivity.deleteFileDirFF(source);
    }
}
