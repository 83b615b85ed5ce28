package app.ui;

import android.graphics.Color;
import android.view.View;

import com.zenrotia.my_memo.ColorActivity;

/**
 * Preset buttons of ColorActivity. Type 0 (button 1, "nero") moves the bars to opaque black; any
 * other type (button 4, "disco colori") opens the color wheel.
 */
public final class ColorClickListener implements View.OnClickListener {
    public final ColorActivity activity;
    public final int type;

    public ColorClickListener(final ColorActivity activity, final int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.type) {
            case 0: {
                this.activity.applyColor(Color.BLACK);
                return;
            }
            default: {
                this.activity.selettoreDiscoClick(view);
                return;
            }
        }
    }
}
