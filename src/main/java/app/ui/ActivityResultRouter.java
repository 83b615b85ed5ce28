/*
 * Routes activity results and colour-picker callbacks back to the screen that launched them. Each
 * branch of onActivityResult reads the request code from the "REQUEST" extra of the returned
 * Intent and not from the launcher. It logs that code with the result code and then acts on its
 * target. Colour results re-apply the text, text background or background colour that the colour
 * screen has already stored in AppState. Other codes finish, refresh or report on the screen. In
 * these branches result code 0 means the change was accepted, and most other codes show a
 * cancelled Snackbar.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.tasks.StringMenuUtils;

import com.zenrotia.my_memo.ColorPickerDialog;
import com.zenrotia.my_memo.FileActivity;
import com.zenrotia.my_memo.MainActivity;
import com.zenrotia.my_memo.QuizActivity1;
import com.zenrotia.my_memo.QuizActivity4;
import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.RigaActivity;
import com.zenrotia.my_memo.VideoThumbActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * One object serves several callback interfaces; kind picks the branch and the expected type of
 * target. In onActivityResult, kinds 1 to 5 handle results for FileActivity, MainActivity, QuizActivity1,
 * QuizActivity4 and RigaActivity. Any other kind is taken as VideoThumbActivity. A kind paired
 * with the wrong target fails with ClassCastException.
 */
public final class ActivityResultRouter implements ColorPickerDialog.OnColorPickedListener, ActivityResultCallback<ActivityResult>
{
    /**
     * Fixed at construction, so one instance answers for one screen only; onColorPicked ignores it
     * and always casts target to ColorPickerDialog.
     */
    public final int kind;
    /**
     * Held as Object and cast on each call, so the constructor accepts any pairing and a mismatch
     * only shows when a callback arrives.
     */
    public final Object target;
    
    public ActivityResultRouter(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void onActivityResult(final ActivityResult result) {
        // Only the RigaActivity branch reads this flag: it starts at 1 and is cleared for
        // cancelled, unknown or file-return results, so the questions are redrawn only after an
        // accepted colour change.
        int refresh = 1;
        switch (kind) {
            case 5: {
                final RigaActivity rigaActivity = (RigaActivity)this.target;
                // A result with no Intent, or without the REQUEST extra that the launched screen
                // copies back, is dropped silently, because nothing else tells which request it
                // answers.
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_RigaActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Example: requestCode 152 with resultCode 0 sets the text colour and leaves
                // refresh at 1, so presentaDomande runs; the same code with resultCode 1 shows the
                // cancelled Snackbar and clears refresh, so nothing is redrawn.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, requestCode errato : " + requestCode);
                        refresh = 0;
                        break;
                    }
                    case 152: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_COLOR_ACTIVITY_TESTO");
                        if (resultCode == 0) {
                            AppState.addLog("MMM_RigaActivity impostaColoreTesto");
                            // The colour screen stored the new value in AppState.textColor before
                            // finishing, so only the view needs updating here.
                            rigaActivity.tvDomanda.setTextColor(AppState.textColor);
                            break;
                        }
                        Snackbar.make(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        refresh = 0;
                        break;
                    }
                    case 155: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_FILE_ACTIVITY");
                        // Sets the shared row-file flag to 1 before this screen finishes; refresh
                        // is cleared because the activity is closing.
                        AppState.setVisibleRowFile(1);
                        rigaActivity.finish();
                        refresh = 0;
                        break;
                    }
                    case 154: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_COLOR_ACTIVITY_SFONDO");
                        if (resultCode == 0) {
                            rigaActivity.applyBackgroundColor();
                            break;
                        }
                        Snackbar.make(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        refresh = 0;
                        break;
                    }
                    case 153: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_COLOR_ACTIVITY_SFONDO_TESTO");
                        if (resultCode == 0) {
                            AppState.addLog("MMM_RigaActivity impostaSfondoTesto");
                            rigaActivity.tvDomanda.setBackgroundColor(AppState.textBackgroundColor);
                            break;
                        }
                        Snackbar.make(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        refresh = 0;
                        break;
                    }
                }
                if (refresh != 0) {
                    rigaActivity.presentaDomande();
                    return;
                }
                return;
            }
            case 4: {
                final QuizActivity4 quizActivity4 = (QuizActivity4)this.target;
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_QuizActivity4").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Accepted colour changes return directly, and a non-zero result code breaks out
                // to the single cancelled Snackbar below. Unknown request codes return after
                // logging and show no Snackbar.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_QuizActivity4 onActivityResult, requestCode errato : " + requestCode);
                        return;
                    }
                    case 149: {
                        if (resultCode == 0) {
                            quizActivity4.applyBackgroundColor();
                            return;
                        }
                        break;
                    }
                    case 148: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_QuizActivity4 impostaSfondoTesto ");
                            quizActivity4.questionView.setBackgroundColor(AppState.textBackgroundColor);
                            return;
                        }
                        break;
                    }
                    case 147: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_QuizActivity4 impostaColoreTesto ");
                            quizActivity4.questionView.setTextColor(AppState.textColor);
                            return;
                        }
                        break;
                    }
                }
                // Reached only through a break from 147, 148 or 149 with a result code other than
                // 0.
                Snackbar.make(quizActivity4.rootLayout, quizActivity4.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                return;
            }
            case 3: {
                final QuizActivity1 quizActivity1 = (QuizActivity1)this.target;
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_QuizActivity1").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Same routing as the QuizActivity4 branch, applied to textView and layoutView.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_QuizActivity1 onActivityResult, requestCode errato : " + requestCode);
                        return;
                    }
                    case 149: {
                        if (resultCode == 0) {
                            quizActivity1.applyBackgroundColor();
                            return;
                        }
                        break;
                    }
                    case 148: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_QuizActivity1 impostaSfondoTesto ");
                            quizActivity1.textView.setBackgroundColor(AppState.textBackgroundColor);
                            return;
                        }
                        break;
                    }
                    case 147: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_QuizActivity1 impostaColoreTesto ");
                            quizActivity1.textView.setTextColor(AppState.textColor);
                            return;
                        }
                        break;
                    }
                }
                Snackbar.make(quizActivity1.layoutView, quizActivity1.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                return;
            }
            case 2: {
                final MainActivity mainActivity = (MainActivity)this.target;
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_MainActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Every path that breaks out of this switch ends in the final saves and finish
                // below: unknown codes, returns from 102 and 103, and 104 with result code 0
                // unless the error code is 17.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_MainActivity onActivityResult, requestCode errato : " + requestCode);
                        break;
                    }
                    case 102: {
                        AppState.addLog(StringMenuUtils.newBuilderWith("MMM_MainActivity").append(" onActivityResult, ritorno da RigaActivity, resultCode = ").append(resultCode).toString());
                        break;
                    }
                    case 103: {
                        AppState.addLog(StringMenuUtils.newBuilderWith("MMM_MainActivity").append(" onActivityResult, ritorno da FileActivity, resultCode = ").append(resultCode).toString());
                        break;
                    }
                    case 104: {
                        if (resultCode == 0) {
                            // Error code 17 closes without the final saves
                            if (mainActivity.erroriDifferentiControlliIniziali == 17) {
                                mainActivity.finish();
                                return;
                            }
                            AppState.addLog(StringMenuUtils.newBuilderWith("MMM_MainActivity").append(" onActivityResult, ritorno da MessageActivity, resultCode = ").append(resultCode).toString());
                        }
                        else {
                            // For request 104, any result code other than 0 or 1 returns at once,
                            // leaving MainActivity open with nothing saved.
                            if (resultCode != 1) {
                                return;
                            }
                            AppState.addLog("MMM_MainActivity onActivityResult, ritorno da MessageActivity, resultCode = " + resultCode);
                            // Result code 1 carries on with the main app and returns, so neither
                            // the saves nor finish run.
                            mainActivity.handleMainApp();
                            return;
                        }
                        break;
                    }
                }
                AppState.addLog("MMM_MainActivity salvataggiFinali");
                // The saves are queued on the shared executor only when a main folder path is
                // known, and finish does not wait for ShutdownJob to complete.
                if (AppState.mainFolderPath != null) AppState.executor.execute(new ShutdownJob(mainActivity, "MAIN"));
                mainActivity.finish();
                return;
            }
            case 1: {
                final FileActivity fileActivity = (FileActivity)this.target;
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_FileActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Every case of this switch, including the nested one for 150, returns, so control
                // never reaches the default branch below.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_FileActivity onActivityResult, requestCode errato : " + requestCode);
                        return;
                    }
                    case 151: {
                        AppState.addLog("MMM_FileActivity onActivityResult, ritorno da Visualizza Riga, exit");
                        fileActivity.finish();
                        return;
                    }
                    case 150: {
                        AppState.addLog("MMM_FileActivity onActivityResult, ritorno da Modifica");
                        // Each listed result code shows its own message; only 0 reloads the file
                        // content, its lines and the options menu, and any other code does
                        // nothing.
                        switch (resultCode) {
                            case 1: {
                                Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            case 0: {
                                Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_testo_salvato), Snackbar.LENGTH_LONG).show();
                                if (!fileActivity.loadFileContent()) {
                                    fileActivity.finish();
                                }
                                fileActivity.loadLines();
                                fileActivity.invalidateOptionsMenu();
                                return;
                            }
                            case 2: {
                                Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_testo_non_modificato), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            case -1: {
                                Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_salvataggio_fallito), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 148: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_FileActivity impostaSfondoTesto ");
                            fileActivity.editText.setBackgroundColor(AppState.textBackgroundColor);
                            return;
                        }
                        Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    case 149: {
                        if (resultCode == 0) {
                            fileActivity.applyBackgroundColor();
                            return;
                        }
                        Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    case 147: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_FileActivity impostaColoreTesto ");
                            fileActivity.editText.setTextColor(AppState.textColor);
                            return;
                        }
                        Snackbar.make(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            default: {
                final VideoThumbActivity videoThumbActivity = (VideoThumbActivity)this.target;
                if (result.getData() == null || !result.getData().hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.getData().getExtras().getInt("REQUEST");
                final int resultCode = result.getResultCode();
                final Intent data = result.getData();
                AppState.addLog(StringMenuUtils.newBuilderWith("MMM_VideoThumbActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // The reply reuses the intent this activity was started with and copies its own
                // REQUEST value into it, so the caller can route the result the same way this
                // method does.
                final Intent intent = videoThumbActivity.getIntent();
                intent.putExtra("REQUEST", videoThumbActivity.getIntent().getExtras().getInt("REQUEST"));
                // Request 156 returns one frame path under PATH_MINIATURA and 157 a list under
                // PATH_SELEZIONATI; in both, -1 means nothing was picked and is passed on as -1.
                // Other request or result codes set no result, yet the activity still finishes.
                if (requestCode != 156) {
                    if (requestCode == 157) {
                        if (resultCode == -1) {
                            AppState.addLog("MMM_VideoThumbActivity onActivityResult, Nessun Fotogramma Selezionato");
                            videoThumbActivity.setResult(-1, intent);
                        }
                        else if (resultCode == 0) {
                            // The logged count is the size of frameBitmaps, not the length of the
                            // returned path list.
                            AppState.addLog(StringMenuUtils.newBuilderWith("MMM_VideoThumbActivity").append(" onActivityResult, Fotogrammi Selezionati : ").append(PhotoThumbnails.frameBitmaps.size()).toString());
                            intent.putStringArrayListExtra("PATH_SELEZIONATI", data.getStringArrayListExtra("PATH_SELEZIONATI"));
                            videoThumbActivity.setResult(0, intent);
                        }
                    }
                }
                else if (resultCode == -1) {
                    AppState.addLog("MMM_VideoThumbActivity onActivityResult, Nessun Fotogramma Selezionato");
                    videoThumbActivity.setResult(-1, intent);
                }
                else if (resultCode == 0) {
                    AppState.addLog("MMM_VideoThumbActivity onActivityResult, Fotogramma Selezionato");
                    final String thumbPath = data.getStringExtra("PATH_MINIATURA");
                    // The frame is taken from frameBitmaps by the returned path and cut to a
                    // centred 140 by 140 thumbnail before it is written for videoPath.
                    final Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(PhotoThumbnails.frameBitmaps.get(thumbPath), 140, 140);
                    PhotoThumbnails.writeMiniature(videoThumbActivity.videoPath, extractThumbnail);
                    videoThumbActivity.setResult(0, intent);
                }
                // Runs for every request and result code that gets this far, after any setResult
                // above.
                videoThumbActivity.finish();
                return;
            }
        }
    }
    
    @Override
    public final void onColorPicked(final int color) {
        final ColorPickerDialog colorPickerDialog = (ColorPickerDialog)this.target;
        colorPickerDialog.listener.onColorPicked(color);
        colorPickerDialog.dismiss();
    }
}
