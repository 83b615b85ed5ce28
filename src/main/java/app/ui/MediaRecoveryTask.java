package app.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

import java.io.File;

/**
 * Runs while the camera app is open (AppState.cameraOpen): each photo or video that the
 * MediaStore gains after the counts taken before the launch is copied into the folder.
 */
public final class MediaRecoveryTask implements Runnable {
    public final int photosBefore;
    public final int videosBefore;
    public final DirActivity activity;
    public final String dirPath;

    public MediaRecoveryTask(int photosBefore, int videosBefore, DirActivity activity, String dirPath) {
        this.photosBefore = photosBefore;
        this.videosBefore = videosBefore;
        this.activity = activity;
        this.dirPath = dirPath;
    }

    @Override
    public void run() {
        AppState.addLog(activity.logTag + " MediaRecoveryTask");
        int photos = photosBefore;
        int videos = videosBefore;
        // The camera result waits 400 ms before it clears cameraOpen and rescans, so polling
        // faster than that brings in the last shot before the rescan.
        while (AppState.cameraOpen) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            photos = copyNew(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, photos, 'F');
            videos = copyNew(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, videos, 'L');
        }
    }

    // Copies the rows beyond "before" (the newest by DATE_ADDED) and returns the new count.
    private int copyNew(Uri uri, String dataColumn, String dateColumn, int before, char kind) {
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{dataColumn}, null, null, dateColumn);
        if (cursor == null) {
            return before;
        }
        int count = cursor.getCount();
        if (count > before && cursor.moveToPosition(before)) {
            File target = new File(dirPath);
            do {
                File shot = new File(cursor.getString(0));
                AppState.addLog(activity.logTag + " MediaRecoveryTask, copia : " + shot.getName());
                if (!FileProgressActivity.copyFileOrDir(kind, shot, target)) {
                    AppState.addLog(activity.logTag + " MediaRecoveryTask, ERRORE copia : " + shot.getAbsolutePath());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return Math.max(count, before);
    }
}
