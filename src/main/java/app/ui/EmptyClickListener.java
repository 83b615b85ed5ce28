package app.ui;

import android.content.DialogInterface;

/**
 * Shared no-op handler, used for the no button of the exit dialog.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener {

    // Does nothing; the dialog is just dismissed
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
