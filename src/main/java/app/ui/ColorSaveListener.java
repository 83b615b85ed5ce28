/*
 * Handles clicks on the colour screen's buttons, with the branch chosen by type. Type 0 saves: it
 * copies the REQUEST extra back and sets result 0 with COLOR when the colour changed, or 1 when it
 * did not. When the colour changed it also stores it in AppState and preferences according to the
 * screen's purpose, and in both cases it finishes. Any other type only resets the preview to the
 * starting colour.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.zenrotia.my_memo.ColorActivity;

public final class ColorSaveListener implements View.OnClickListener {
    public final int type;
    public final ColorActivity activity;

    public ColorSaveListener(final ColorActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        switch (this.type) {
            case 0: {
                final ColorActivity activity = this.activity;
                AppState.addLog("MMM_ColorActivity salvaColore");
                final Intent intent = activity.getIntent();
                intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
                // Example: initialColor 0xFF000000 and selectedColor 0xFFFF0000 differ, so result
                // 0 is set and, for purpose 1, AppState.textColor becomes 0xFFFF0000, which
                // ActivityResultRouter then applies to the text view.
                if (activity.selectedColor != activity.initialColor) {
                    intent.putExtra("COLOR", activity.selectedColor);
                    activity.setResult(0, intent);
                    // Persist the chosen color for the setting being edited
                    switch (activity.purpose) {
                        case 1: {
                            AppState.textColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreTesto", AppState.textColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        case 2: {
                            AppState.textBackgroundColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreSfondoTesto", AppState.textBackgroundColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        case 3: {
                            AppState.backgroundColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreSfondo", AppState.backgroundColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        // Purposes 4 to 6 store into galleryBackgroundColor, dirBackgroundColor and importBackgroundColor under the
                        // preference keys shown here.
                        case 4: {
                            AppState.galleryBackgroundColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreSfondoGalleria", AppState.galleryBackgroundColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        case 5: {
                            AppState.dirBackgroundColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreSfondoDir", AppState.dirBackgroundColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        case 6: {
                            AppState.importBackgroundColor = activity.selectedColor;
                            AppState.prefsEditor.putInt("key_coloreSfondoImp", AppState.importBackgroundColor);
                            AppState.prefsEditor.apply();
                            break;
                        }
                        // Any other purpose still returns COLOR with result 0 but stores nothing.
                        default: {
                            break;
                        }
                    }
                }
                else {
                    // Choosing the starting colour again counts as no change: result 1 and nothing
                    // stored, so ActivityResultRouter shows its cancelled message.
                    activity.setResult(1, intent);
                }
                activity.finish();
                return;
            }
            default: {
                final ColorActivity activity = this.activity;
                // Leaves the screen open and sets no result.
                activity.applyColor(activity.initialColor);
                return;
            }
        }
    }
}
