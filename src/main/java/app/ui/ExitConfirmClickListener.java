package app.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.b_2;

import com.zenrotia.my_memo.R;

/**
 * Asks for confirmation before leaving. Only the yes button calls finish on host.h(), and no does
 * nothing beyond closing the dialog.
 */
public final class ExitConfirmClickListener implements View.OnClickListener {

    public final PhotoPageFragment host;

    public ExitConfirmClickListener(PhotoPageFragment photoPageFragment) {
        host = photoPageFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        b_2.a_2 builder = new b_2.a_2(host.h());
        builder.a.c = R.drawable.ic_svg_dialog_alert_verde;
        String string = host.h().getResources().getString(R.string.alert_uscita);
        builder.a.e = string;
        builder.e(host.h().getResources().getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                host.h().finish();
            }
        });
        builder.c(host.h().getResources().getString(R.string.mrf_no), new EmptyClickListener());
        builder.f();
    }
}
