package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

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
 * target. In a(), kinds 1 to 5 handle results for FileActivity, MainActivity, QuizActivity1,
 * QuizActivity4 and RigaActivity. Any other kind is taken as VideoThumbActivity. A kind paired
 * with the wrong target fails with ClassCastException.
 */
public final class ActivityResultRouter implements ColorPickerDialog.OnColorPickedListener, androidx.activity.result.b_2, q2.b_2.a_2, p2.q_2.a_2
{
    public final int kind;
    public final Object target;
    
    public ActivityResultRouter(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }
    
    /**
     * Kinds 7 to 9 have their own branches. Every other kind casts target to o2.n_2 and returns
     * null.
     */
    @Override
    public final Object c() {
        switch (this.kind) {
            default: {
                final o2.n_2 initializer = (o2.n_2)this.target;
                for (final i2.p_2 context : initializer.b.x()) {
                    initializer.c.b(context, 1);
                }
                return null;
            }
            case 9: {
                return ((p2.c_2)this.target).c();
            }
            case 8: {
                ((o2.l_2)this.target).i.d();
                return null;
            }
            case 7: {
                return ((p2.d_2)this.target).f();
            }
        }
    }
    
    @Override
    public final void a(final Object o) {
        final int kind = this.kind;
        // Used only by kind 5. It stays 1 when a result changed something and showQuestion should
        // redraw, and is set to 0 otherwise.
        int refresh = 1;
        switch (kind) {
            case 5: {
                final RigaActivity rigaActivity = (RigaActivity)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                // Every branch keys on the REQUEST extra in the returned data, not on a launcher
                // request code. A result with no data or no REQUEST is dropped.
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_RigaActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, requestCode errato : " + requestCode);
                        refresh = 0;
                        break;
                    }
                    case 152: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_COLOR_ACTIVITY_TESTO");
                        // Result 0 means ColorActivity already stored the color in AppState, so
                        // only the view needs the new value. Any other code shows the cancelled
                        // snackbar.
                        if (resultCode == 0) {
                            AppState.addLog("MMM_RigaActivity impostaColoreTesto");
                            rigaActivity.questionView.setTextColor(AppState.textColor);
                            break;
                        }
                        Snackbar.i(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata)).j();
                        refresh = 0;
                        break;
                    }
                    case 155: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_FILE_ACTIVITY");
                        // The return from the file screen closes this activity, so nothing is
                        // redrawn.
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
                        Snackbar.i(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata)).j();
                        refresh = 0;
                        break;
                    }
                    case 153: {
                        AppState.addLog("MMM_RigaActivity onActivityResult, Costanti.REQUEST_RIGA_COLOR_ACTIVITY_SFONDO_TESTO");
                        if (resultCode == 0) {
                            AppState.addLog("MMM_RigaActivity impostaSfondoTesto");
                            rigaActivity.questionView.setBackgroundColor(AppState.textBackgroundColor);
                            break;
                        }
                        Snackbar.i(rigaActivity.coordinatorLayout, rigaActivity.getString(R.string.cab_azione_annullata)).j();
                        refresh = 0;
                        break;
                    }
                }
                if (refresh != 0) {
                    rigaActivity.showQuestion();
                    return;
                }
                return;
            }
            case 4: {
                final QuizActivity4 quizActivity4 = (QuizActivity4)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_QuizActivity4").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // Unknown request codes return without a snackbar. Codes 147 to 149 with a
                // non-zero result break out to the shared snackbar below.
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
                // Reached only when a color request returned something other than 0.
                Snackbar.i(quizActivity4.rootLayout, quizActivity4.getString(R.string.cab_azione_annullata)).j();
                return;
            }
            case 3: {
                final QuizActivity1 quizActivity1 = (QuizActivity1)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_QuizActivity1").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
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
                Snackbar.i(quizActivity1.layoutView, quizActivity1.getString(R.string.cab_azione_annullata)).j();
                return;
            }
            case 2: {
                final MainActivity mainActivity = (MainActivity)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_MainActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                // The default case and codes 102 and 103 only log, then fall through to the final
                // saves and finish. Any such return therefore closes MainActivity.
                switch (requestCode) {
                    default: {
                        AppState.addLog("MMM_MainActivity onActivityResult, requestCode errato : " + requestCode);
                        break;
                    }
                    case 102: {
                        AppState.addLog(StringMenuUtils.newBuilder("MMM_MainActivity").append(" onActivityResult, ritorno da RigaActivity, resultCode = ").append(resultCode).toString());
                        break;
                    }
                    case 103: {
                        AppState.addLog(StringMenuUtils.newBuilder("MMM_MainActivity").append(" onActivityResult, ritorno da FileActivity, resultCode = ").append(resultCode).toString());
                        break;
                    }
                    case 104: {
                        // For 104, result 0 saves and closes unless errorCode is 17, which closes
                        // without saving. Result 1 keeps the app running through handleMainApp,
                        // and any other code is ignored.
                        if (resultCode == 0) {
                            // Error code 17 closes without the final saves
                            if (mainActivity.errorCode == 17) {
                                mainActivity.finish();
                                return;
                            }
                            AppState.addLog(StringMenuUtils.newBuilder("MMM_MainActivity").append(" onActivityResult, ritorno da MessageActivity, resultCode = ").append(resultCode).toString());
                        }
                        else {
                            if (resultCode != 1) {
                                return;
                            }
                            AppState.addLog("MMM_MainActivity onActivityResult, ritorno da MessageActivity, resultCode = " + resultCode);
                            mainActivity.handleMainApp();
                            return;
                        }
                        break;
                    }
                }
                AppState.addLog("MMM_MainActivity salvataggiFinali");
                // The saves are queued on the executor and finish() follows at once, without
                // waiting for the job.
                AppState.executor.execute(new ShutdownJob(mainActivity, "MAIN"));
                mainActivity.finish();
                return;
            }
            case 1: {
                final FileActivity fileActivity = (FileActivity)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_FileActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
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
                        // Results from the edit screen: 0 saved, 1 cancelled, 2 unchanged, -1 save
                        // failed. Other codes do nothing.
                        switch (resultCode) {
                            case 1: {
                                Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata)).j();
                                return;
                            }
                            case 0: {
                                Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_testo_salvato)).j();
                                // finish() only schedules closing, so after a failed reload
                                // loadLines and the menu refresh still run.
                                if (!fileActivity.loadFileContent()) {
                                    fileActivity.finish();
                                }
                                fileActivity.loadLines();
                                fileActivity.invalidateOptionsMenu();
                                return;
                            }
                            case 2: {
                                Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_testo_non_modificato)).j();
                                return;
                            }
                            case -1: {
                                Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.mod_salvataggio_fallito)).j();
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
                        Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata)).j();
                        return;
                    }
                    case 149: {
                        if (resultCode == 0) {
                            fileActivity.applyBackgroundColor();
                            return;
                        }
                        Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata)).j();
                        return;
                    }
                    case 147: {
                        if (resultCode == 0) {
                            AppState.addLog("MMM_FileActivity impostaColoreTesto ");
                            fileActivity.editText.setTextColor(AppState.textColor);
                            return;
                        }
                        Snackbar.i(fileActivity.coordinatorLayout, fileActivity.getString(R.string.cab_azione_annullata)).j();
                        return;
                    }
                }
            }
            // Case 1 never falls into this branch, since every path above returns. Here 156 brings
            // back one frame and 157 several; result -1 means none was chosen and 0 means a
            // selection.
            default: {
                final VideoThumbActivity videoThumbActivity = (VideoThumbActivity)this.target;
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                if (result.d == null || !result.d.hasExtra("REQUEST")) {
                    return;
                }
                final int requestCode = result.d.getExtras().getInt("REQUEST");
                final int resultCode = result.c;
                final Intent data = result.d;
                AppState.addLog(StringMenuUtils.newBuilder("MMM_VideoThumbActivity").append(String.format(Locale.getDefault(), " myOnActivityResult, requestCode : %d, resultCode : %d", requestCode, resultCode)).toString());
                final Intent intent = videoThumbActivity.getIntent();
                // This screen's own result reuses its launching intent with the REQUEST extra, as
                // the caller's router expects.
                intent.putExtra("REQUEST", videoThumbActivity.getIntent().getExtras().getInt("REQUEST"));
                if (requestCode != 156) {
                    if (requestCode == 157) {
                        if (resultCode == -1) {
                            AppState.addLog("MMM_VideoThumbActivity onActivityResult, Nessun Fotogramma Selezionato");
                            videoThumbActivity.setResult(-1, intent);
                        }
                        else if (resultCode == 0) {
                            AppState.addLog(androidx.appcompat.widget.c0_2.g("MMM_VideoThumbActivity", " onActivityResult, Fotogrammi Selezionati : ").append(PhotoThumbnails.bitmapCache.size()).toString());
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
                    // The frame is taken from bitmapCache by the returned path and cut to a
                    // centred 140 by 140 thumbnail before it is written for videoPath.
                    final Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(PhotoThumbnails.bitmapCache.get(thumbPath), 140, 140);
                    PhotoThumbnails.writeMiniature(videoThumbActivity.videoPath, extractThumbnail);
                    videoThumbActivity.setResult(0, intent);
                }
                // Finishes on every path, including unknown codes, where no result is set here.
                videoThumbActivity.finish();
                return;
            }
        }
    }
    
    /**
     * Forwards the picked color before dismissing, so the listener runs while the dialog is still
     * shown.
     */
    @Override
    public final void onColorPicked(final int n) {
        final ColorPickerDialog colorPickerDialog = (ColorPickerDialog)this.target;
        colorPickerDialog.listener.onColorPicked(n);
        colorPickerDialog.dismiss();
    }
    
    /**
     * Expects column 0 as an int id and column 1 as a string. Every row goes to store with
     * MESSAGE_TOO_OLD. An empty cursor does nothing, and this method does not close the cursor.
     */
    @Override
    public final Object apply(final Object o) {
        final p2.q_2 store = (p2.q_2)this.target;
        final Cursor cursor = (Cursor)o;
        while (cursor.moveToNext()) {
            final int id = cursor.getInt(0);
            final String string = cursor.getString(1);
            store.a(id, l2.c_2.a_2.MESSAGE_TOO_OLD, string);
        }
        return null;
    }
}
