package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.FileProgressActivity;
import com.zenrotia.my_memo.ImportActivity;

/** Listener che avvia FileProgressActivity (funzione 313) via resultLauncher. */
public final class DeleteImportFilesClickListener implements DialogInterface.OnClickListener {
  public final ImportActivity activity;
  public DeleteImportFilesClickListener(ImportActivity activity) {
    this.activity = activity;
  }
  /**
   * Besides resetting file progress, clears AppState.targetFile before FileProgressActivity starts
   * function 313 with request code 131.
   */
  @Override public void onClick(DialogInterface dialog, int which) {
    AppState.resetFileProgress();
    AppState.targetFile = null;
    Intent intent1 = new Intent(activity, FileProgressActivity.class);
    intent1.putExtra("FUNZIONE", 313);
    intent1.putExtra("REQUEST", 131);
    activity.resultLauncher.launch(intent1);
  }
}
