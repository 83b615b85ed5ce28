package app.ui;

import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.FileActivity;
import com.zenrotia.my_memo.R;

/**
 * Listener per gli eventi di tipo long click.
 */
public final class FileLongClickListener implements View.OnLongClickListener {
    public final FileActivity activity;

    /**
     * Costruttore parametrico.
     *
     * @param activity activity chiamante
     */
    public FileLongClickListener(@NonNull FileActivity activity) {
        this.activity = activity;
    }

    /**
     * A long click runs the same action as the mrf_modifica menu item. It does nothing until the
     * options menu exists, and it always returns true so the long click is consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        Menu menu = activity.optionsMenu;
        if (menu != null) { menu.performIdentifierAction(R.id.mrf_modifica, 0); }
        return true;
    }
}
