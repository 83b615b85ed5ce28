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
    public final int duration;

    /**
     * Constructs this explicit listener for the given DIR menu state.
     *
     * @param activity owning DirActivity
     * @param title    selected media title
     * @param duration selected media duration
     */
    public EncryptFileClickListener(DirActivity activity, String title, int duration) {
        this.activity = activity;
        this.title = title;
        this.duration = duration;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The extra keys "SCOPO", "TITOLO", "DURATA" and "REQUEST" must match what CriptoActivity
        // reads.
        final Intent infoIntent = new Intent(activity, CriptoActivity.class);
        infoIntent.putExtra("SCOPO", "CRIPTO");
        infoIntent.putExtra("TITOLO", title);
        infoIntent.putExtra("DURATA", duration);
        // The call code travels as an extra, because launch takes only the intent. The action mode
        // is not finished here.
        infoIntent.putExtra("REQUEST", 116);  // codice di chiamata
        activity.activityLauncher.launch(infoIntent);
    }
}
