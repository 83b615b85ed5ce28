package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.DirActivity;

/**
 * DIALOG Si; advances to CriptoActivity for encryption.
 */
public final class EncryptFileClickListener implements DialogInterface.OnClickListener {

    public final DirActivity activity;
    public final String title;
    public final int estimatedSeconds;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param title    selected media title
     * @param estimatedSeconds estimated seconds of the encryption
     */
    public EncryptFileClickListener(DirActivity activity, String title, int estimatedSeconds) {
        this.activity = activity;
        this.title = title;
        this.estimatedSeconds = estimatedSeconds;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The extra keys "SCOPO", "TITOLO", "DURATA" and "REQUEST" must match what CriptoActivity
        // reads.
        final Intent intent = new Intent(activity, CriptoActivity.class);
        intent.putExtra("SCOPO", "CRIPTO");
        intent.putExtra("TITOLO", title);
        intent.putExtra("DURATA", estimatedSeconds);
        // The call code travels as an extra, because launch takes only the intent. The action mode
        // is not finished here.
        intent.putExtra("REQUEST", 116);  // codice di chiamata
        activity.activityLauncher.launch(intent);
    }
}
