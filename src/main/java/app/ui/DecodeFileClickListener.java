package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.DirActivity;

import java.io.File;

/** Listener che avvia la decodifica via activityLauncher. */
public final class DecodeFileClickListener implements DialogInterface.OnClickListener {
  public final DirActivity activity;
  public final File file;
  public final int estimatedSeconds;
  public DecodeFileClickListener(DirActivity activity, File file, int estimatedSeconds) {
    this.activity = activity;
    this.file = file;
    this.estimatedSeconds = estimatedSeconds;
  }
  /**
   * Opens CriptoActivity to decode the chosen file. The file name goes in TITOLO, the time
   * estimate in seconds in DURATA, and 117 in REQUEST.
   */
  @Override public void onClick(DialogInterface dialog, int which) {
    Intent intent1 = new Intent(activity, CriptoActivity.class);
    intent1.putExtra("SCOPO", "DECODE");
    intent1.putExtra("TITOLO", file.getName());
    intent1.putExtra("DURATA", estimatedSeconds);
    intent1.putExtra("REQUEST", 117);
    activity.activityLauncher.launch(intent1);
  }
}
