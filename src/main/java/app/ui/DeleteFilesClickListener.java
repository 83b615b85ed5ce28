/*
 * Confirm handler for deleting files: it runs resetFileProgress, then launches
 * FileProgressActivity with FUNZIONE 301, REQUEST 118 and a CRIPTO flag.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.FileProgressActivity;

/** Listener che avvia FileProgressActivity (funzione 301) via activityLauncher. */
public final class DeleteFilesClickListener implements DialogInterface.OnClickListener {
  public final DirActivity activity;
  public final boolean includesEncrypted;
  public DeleteFilesClickListener(DirActivity activity, boolean includesEncrypted) {
    this.activity = activity;
    this.includesEncrypted = includesEncrypted;
  }
  @Override public void onClick(DialogInterface dialog, int which) {
    AppState.resetFileProgress();
    Intent intent1 = new Intent(activity, FileProgressActivity.class);
    intent1.putExtra("FUNZIONE", 301);
    // includesEncrypted goes in unchanged as CRIPTO; the intent names no files.
    intent1.putExtra("CRIPTO", includesEncrypted);
    intent1.putExtra("REQUEST", 118);
    activity.activityLauncher.launch(intent1);
  }
}
