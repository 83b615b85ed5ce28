/*
 * Cancel handler for a decode dialog on the folder screen: a snackbar shows the cancelled-action
 * message, then the action mode is finished.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import app.tasks.StringMenuUtils;

/** Listener che mostra il messaggio di azione annullata e termina la ActionMode. */
public final class CancelDecodeFilesListener implements DialogInterface.OnClickListener {
  public final DirActivity activity;
  public final ActionMode mode;
  public CancelDecodeFilesListener(DirActivity activity, ActionMode mode) {
    this.activity = activity;
    this.mode = mode;
  }
  @Override public void onClick(DialogInterface dialog, int which) {
    StringMenuUtils.showSnackbar(activity, R.string.cab_azione_annullata, activity.coordinatorLayout);
    // AppState.keepSelection is not reset first, so the mode ends with whatever value it already
    // held.
    mode.finish();
  }
}
