/*
 * Wires a view click to a yes/no exit dialog built on the host fragment's activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenrotia.my_memo.R;

/**
 * Asks for confirmation before leaving. Only the yes button calls finish on host.requireActivity(), and no does
 * nothing beyond closing the dialog.
 */
public final class ExitConfirmClickListener implements View.OnClickListener {

    public final PhotoPageFragment host;

    public ExitConfirmClickListener(PhotoPageFragment photoPageFragment) {
        host = photoPageFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // requireActivity() throws IllegalStateException when the fragment is not attached, so
        // this click needs a live host activity. It is called again for each string and in the yes
        // handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(host.requireActivity());
        builder.setIcon(R.drawable.ic_svg_dialog_alert_verde);
        String string = host.requireActivity().getResources().getString(R.string.alert_uscita);
        builder.setTitle(string);
        builder.setPositiveButton(host.requireActivity().getResources().getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Finishing the host's activity, not just the fragment, closes the whole screen.
                host.requireActivity().finish();
            }
        });
        builder.setNegativeButton(host.requireActivity().getResources().getString(R.string.mrf_no), new EmptyClickListener());
        builder.show();
    }
}
