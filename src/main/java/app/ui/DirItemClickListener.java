/*
 * Opens the entry tapped in DirActivity's list according to its kind char. A folder opens another
 * DirActivity, and the other handled kinds start their own screen through the activity launcher
 * with the extras that screen needs. Kinds not listed are offered to an external viewer through a
 * content URI, and the 'X' kind only shows a hint toast.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenrotia.my_memo.AudioRipActivity;
import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileActivity;
import com.zenrotia.my_memo.FotoActivity;
import com.zenrotia.my_memo.QuizActivity0;
import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.RigaActivity;
import com.zenrotia.my_memo.VideoActivity;

/**
 * Tap on a row of the folder list: the entry's kind chooses what opens it.
 */
public final class DirItemClickListener implements AdapterView.OnItemClickListener {
    public final DirActivity activity;

    public DirItemClickListener(DirActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry entry = (FileEntry) parent.getItemAtPosition(position);
        String path = entry.file.getAbsolutePath();
        AppState.addLog(activity.logTag + " selezionaRiga, onItemClick : " + entry.name);
        Intent intent;
        switch (entry.kind) {
            case 'A':
                // Folders open a new DirActivity with the entry's cached child count, and return
                // before the shared launch at the bottom.
                activity.launchDirActivity(path, entry.childCount);
                return;
            case 'C':
                // The length is kept so that results 106 and 107 rescan only when the file changed.
                activity.currentFile = entry.file;
                activity.currentFileLength = entry.file.length();
                AppState.currentPath = path;
                // currentPath is set before loadFileOptions runs. visibleRowFile then picks the
                // viewer: 0 opens RigaActivity with request 106, and any other value opens
                // FileActivity with request 107.
                AppState.loadFileOptions();
                if (AppState.visibleRowFile == 0) {
                    intent = new Intent(activity, RigaActivity.class);
                    intent.putExtra("REQUEST", 106);
                } else {
                    intent = new Intent(activity, FileActivity.class);
                    intent.putExtra("REQUEST", 107);
                }
                intent.putExtra("NOME_FILE", path);
                break;
            case 'F':
                // The list is sorted by kind, so the photos are contiguous and firstPhotoPosition rows
                // come before the first one.
                PhotoThumbnails.photoList = activity.photoEntries;
                // For example, if firstPhotoPosition is 4 and the tapped row is 6, bitmapIndex is
                // 2, the third photo in photoEntries.
                PhotoThumbnails.bitmapIndex = position - activity.firstPhotoPosition;
                intent = new Intent(activity, FotoActivity.class);
                intent.putExtra("REQUEST", 109);
                break;
            // The audio and video screens get the directory path and the bare entry name, not a
            // full path.
            case 'I':
                intent = new Intent(activity, AudioRipActivity.class);
                intent.putExtra("NOME_DIR", activity.dirPath);
                intent.putExtra("NOME_BRANO", entry.name);
                break;
            case 'L':
                intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("NOME_DIR", activity.dirPath);
                intent.putExtra("NOME_VIDEO", entry.name);
                break;
            case 'Q':
                intent = new Intent(activity, QuizActivity0.class);
                intent.putExtra("NOME_CARTELLA", activity.dirName);
                // The quiz screen gets the folder name, and the File object itself goes in as a
                // Serializable extra.
                intent.putExtra("FILE_QUIZ", entry.file);
                break;
            case 'X':
                // An encrypted file has no viewer: it is decoded from the selection bar.
                Toast.makeText(activity, activity.getString(R.string.toast_click_lungo), Toast.LENGTH_LONG).show();
                return;
            default:
                // Other documents go to whatever app views their type.
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.zenrotia.my_memo.fileprovider", entry.file);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from the content resolver for the provider URI, and read
                // permission is granted so the receiving app can open it.
                viewIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // When no installed app resolves the intent, callMessageActivity(80, 9) is shown
                // instead.
                if (viewIntent.resolveActivity(activity.getPackageManager()) == null) {
                    activity.callMessageActivity(80, 9);
                } else {
                    activity.startActivity(viewIntent);
                }
                return;
        }
        // Only the cases that break reach this launch, because every branch that returns has
        // already acted.
        activity.activityLauncher.launch(intent);
    }
}
