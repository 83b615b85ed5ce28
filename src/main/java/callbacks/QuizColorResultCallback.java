/*
 * Handles the results of the color screens QuizActivity2 opens, choosing the change from the
 * REQUEST code. 147 applies AppState.textColor to the question text, 148 applies
 * AppState.textBackgroundColor to its background, and 149 calls the activity's background-color
 * method. Each result 0 returns right after applying. Any other result falls through to one shared
 * snackbar, while an unknown code is only logged.
 */
package callbacks;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.tasks.StringMenuUtils;
import app.ui.AppState;

import com.google.android.material.snackbar.Snackbar;
import com.zenrotia.my_memo.QuizActivity2;
import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * Color results of QuizActivity2 (kind 2), handled as ActivityResultRouter does for QuizActivity1
 * and QuizActivity4. A result without the REQUEST extra is dropped; result 0 applies the color
 * ColorActivity already stored in AppState, any other result shows the cancelled snackbar.
 */
public final class QuizColorResultCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final QuizActivity2 activity;

    public QuizColorResultCallback(final int kind, final QuizActivity2 activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(final ActivityResult result) {
        if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
            return;
        }
        // getExtras() is reached only after hasExtra("REQUEST") returned true, so the bundle holds
        // the key being read.
        final int requestCode = result.getData().getExtras().getInt("REQUEST");
        final int resultCode = result.getResultCode();
        // Every result that carries REQUEST is logged with both codes before routing, unknown
        // codes included.
        AppState.addLog(StringMenuUtils.newBuilderWith("MMM_QuizActivity2").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
        // The default branch is listed first but matches only codes other than 147, 148 and 149.
        // It returns, so an unknown code shows no snackbar.
        switch (requestCode) {
            default: {
                AppState.addLog("MMM_QuizActivity2 onActivityResult, requestCode errato : " + requestCode);
                return;
            }
            case 149: {
                if (resultCode == 0) {
                    activity.applyBackgroundColor();
                    return;
                }
                break;
            }
            case 148: {
                if (resultCode == 0) {
                    AppState.addLog("MMM_QuizActivity2 impostaSfondoTesto ");
                    activity.questionView.setBackgroundColor(AppState.textBackgroundColor);
                    return;
                }
                break;
            }
            case 147: {
                if (resultCode == 0) {
                    AppState.addLog("MMM_QuizActivity2 impostaColoreTesto ");
                    activity.questionView.setTextColor(AppState.textColor);
                    return;
                }
                break;
            }
        }
        // Reached only when a color request returned something other than 0.
        Snackbar.make(activity.layout, activity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
    }
}
