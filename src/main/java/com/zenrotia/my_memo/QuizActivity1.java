/*
 * Shows the quiz groups from AppState as scrollable HTML text and lets the user change the text's
 * size, style and colours from the options menu. onCreate builds the text from AppState.quizGroups
 * and then applies the size, style and colours stored in AppState. Menu choices either write a new
 * value to AppState and reapply it to the view, or open ColorActivity through colorLauncher. After
 * any change the menu is invalidated, so onCreateOptionsMenu rebuilds its check marks from
 * AppState. Pressing back returns RESULT_CANCELED together with the request code this screen was
 * started with.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.QuizGroup;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;

public class QuizActivity1 extends AppCompatActivity {


    /**
     * Registered in the constructor, so it exists before any menu item can call launch on it;
     * results are handed to the ActivityResultRouter built there.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> colorLauncher;

    /**
     * Holds the group list; every apply method writes to it, so it must be assigned in onCreate
     * before any of them runs.
     */
    public android.widget.TextView textView;
    public View layoutView;
    /**
     * Rebuilt from scratch on each onCreate; it stays empty when AppState.quizGroups has no
     * entries, and the view then shows no text.
     */
    public String questionsHtml;

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_quiz1);

        layoutView = findViewById(R.id.id_quiz1_Layout);



        android.content.Intent intent = getIntent();
        android.os.Bundle extras = intent.getExtras();
        // The caller is expected to pass the file name as an extra; it becomes the screen title.
        String fileName = extras.getString("NOME_FILE");

        AppState.addLog("MMM_QuizActivity1 onCreate " + fileName);

        setTitle(fileName);
        textView = findViewById(R.id.id_quiz1_testo);

        AppState.addLog("MMM_QuizActivity1 caricaDomande");
        questionsHtml = "";
        // Each group adds a bold id line and its name, followed by a blank line. For example,
        // group id 3 named Verbs gives "<b>3)</b><br>Verbs<br><br>".
        for (QuizGroup question : AppState.quizGroups) {
            questionsHtml += "<b>" + question.groupId + ")</b><br>";
            questionsHtml += question.name + "<br><br>";
        }

        AppState.addLog("MMM_QuizActivity1 caricaRighe");
        // With a scrolling movement method the TextView scrolls its own content when the text is
        // longer than the view.
        textView.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        textView.setText(android.text.Html.fromHtml(questionsHtml));

        // Runs after setText and before the colour calls; each apply step only reads AppState, so
        // their order does not change the result.
        applyTextSize();
        applyTextStyle();

        AppState.addLog("MMM_QuizActivity1 impostaColoreTesto ");
        textView.setTextColor(AppState.textColor);

        AppState.addLog("MMM_QuizActivity1 impostaSfondoTesto ");
        textView.setBackgroundColor(AppState.textBackgroundColor);

        applyBackgroundColor();

    }



    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        AppState.addLog("MMM_QuizActivity1 onCreateOptionsMenu");

        //inizializzazione
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_quiz, menu);
        // All three style items are unchecked first, so only the one chosen by the switch below
        // ends up checked.
        menu.findItem(R.id.mrf_stile_normale).setChecked(false);

        menu.findItem(R.id.mrf_stile_corsivo).setChecked(false);
        menu.findItem(R.id.mrf_stile_grassetto).setChecked(false);

        //parte dinamica del menu
        switch (AppState.style) {

            case 1:
                menu.findItem(R.id.mrf_stile_normale).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.mrf_stile_corsivo).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.mrf_stile_grassetto).setChecked(true);
                break;
            default:
                menu.findItem(R.id.mrf_stile_normale).setChecked(true);
                AppState.addLog("MMM_QuizActivity1" + " onCreateOptionsMenu, ERRORE Opzioni.getStile() = " + AppState.style);
                break;
        }

        //------------------------------------
        // Dimensioni caratteri
        menu.findItem(R.id.mrf_dimens_char_12).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_14).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_16).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_18).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_20).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_22).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_24).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_26).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_28).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_30).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_32).setChecked(false);
        menu.findItem(R.id.mrf_dimens_char_34).setChecked(false);

        // Only the even sizes from 12 to 34 have an item; any other stored size checks 24 and is
        // logged, while applyTextSize still uses the stored value.
        switch (AppState.textDimension) {
            case 12:
                menu.findItem(R.id.mrf_dimens_char_12).setChecked(true);
                break;
            case 14:
                menu.findItem(R.id.mrf_dimens_char_14).setChecked(true);
                break;
            case 16:
                menu.findItem(R.id.mrf_dimens_char_16).setChecked(true);
                break;
            case 18:
                menu.findItem(R.id.mrf_dimens_char_18).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.mrf_dimens_char_20).setChecked(true);
                break;
            case 22:
                menu.findItem(R.id.mrf_dimens_char_22).setChecked(true);
                break;
            case 24:
                menu.findItem(R.id.mrf_dimens_char_24).setChecked(true);
                break;
            case 26:
                menu.findItem(R.id.mrf_dimens_char_26).setChecked(true);
                break;
            case 28:
                menu.findItem(R.id.mrf_dimens_char_28).setChecked(true);
                break;
            case 30:
                menu.findItem(R.id.mrf_dimens_char_30).setChecked(true);
                break;
            case 32:
                menu.findItem(R.id.mrf_dimens_char_32).setChecked(true);
                break;
            case 34:
                menu.findItem(R.id.mrf_dimens_char_34).setChecked(true);
                break;
            default:
                menu.findItem(R.id.mrf_dimens_char_24).setChecked(true);
                AppState.addLog("MMM_QuizActivity1" + " onCreateOptionsMenu, ERRORE Opzioni.getDimensTesto() = " + AppState.textDimension);
                break;
        }

        return true;
    }



    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {

        AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected ");

        Intent intent;

        // Each handled item returns true to mark the event as consumed; unknown items go to the
        // superclass.
        switch (item.getItemId()) {

            //------------------------------------
            case R.id.mrf_colore_testo:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: colore testo");
                // All three colour items open ColorActivity and differ only in the OGGETTO value
                // (1, 2, 3) and the REQUEST code (147, 148, 149) they pass along; the picked
                // colour comes back through colorLauncher.
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 1);
                intent.putExtra("REQUEST", 147);
                colorLauncher.launch(intent);
                return true;

            case R.id.mrf_colore_sfondo_testo:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: colore sfondo testo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 2);
                intent.putExtra("REQUEST", 148);
                colorLauncher.launch(intent);
                return true;

            case R.id.mrf_colore_sfondo:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: colore sfondo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 3);
                intent.putExtra("REQUEST", 149);
                colorLauncher.launch(intent);
                return true;


            //------------------------------------
            case R.id.mrf_ripristino:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: ripristino");
                // After AppState is reset, every visual property is written back to the views, and
                // the menu is invalidated so its check marks match the defaults.
                AppState.setDefaultText();
                AppState.addLog("MMM_QuizActivity1 impostaColoreTesto ");
                textView.setTextColor(AppState.textColor);

                AppState.addLog("MMM_QuizActivity1 impostaSfondoTesto ");
                textView.setBackgroundColor(AppState.textBackgroundColor);

                applyBackgroundColor();
                applyTextSize();
                applyTextStyle();

                invalidateOptionsMenu();
                return true;

            //------------------------------------
            case R.id.mrf_dimens_char_12:
                // Each size item stores its size, asks for a menu rebuild so the check mark moves,
                // and resizes the text at once. For example, choosing 18 stores 18, and
                // applyTextSize then sets the text to 18.
                AppState.setTextSize(12);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_14:
                AppState.setTextSize(14);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_16:
                AppState.setTextSize(16);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_18:
                AppState.setTextSize(18);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_20:
                AppState.setTextSize(20);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_22:
                AppState.setTextSize(22);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_24:
                AppState.setTextSize(24);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_26:
                AppState.setTextSize(26);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_28:
                AppState.setTextSize(28);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_30:
                AppState.setTextSize(30);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_32:
                AppState.setTextSize(32);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_34:
                AppState.setTextSize(34);
                invalidateOptionsMenu();
                applyTextSize();
                return true;

            //------------------------------------
            case R.id.mrf_stile_normale:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: " + "mrf_stile_normale");
                // The code written here is the same one that onCreateOptionsMenu and
                // applyTextStyle read back: 1 normal, 2 italic, 3 bold.
                AppState.setStyle(1);
                applyTextStyle();

                invalidateOptionsMenu();
                return true;

            case R.id.mrf_stile_corsivo:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: " + "mrf_stile_normale");
                AppState.setStyle(2);
                applyTextStyle();

                invalidateOptionsMenu();
                return true;

            case R.id.mrf_stile_grassetto:
                AppState.addLog("MMM_QuizActivity1 onOptionsItemSelected: " + "mrf_stile_normale");
                AppState.setStyle(3);
                applyTextStyle();

                invalidateOptionsMenu();
                return true;

            //------------------------------------
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public final void onBackPressed() {
        AppState.addLog("MMM_QuizActivity1 onBackPressed");
        // restituisce il codice di richiesta ricevuto
        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();

        intent.putExtra("REQUEST", extras.getInt("REQUEST"));
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }




    /**
     * Passing a null typeface with a style uses the default font family in that style; any unknown
     * code falls back to normal and is logged.
     */
    public final void applyTextStyle() {

        AppState.addLog("MMM_QuizActivity1 impostaStileTesto");

        switch (AppState.style) {
            case 1:
                textView.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                textView.setTypeface(null, Typeface.ITALIC);
                break;
            case 3:
                textView.setTypeface(null, Typeface.BOLD);
                break;
            default:
                textView.setTypeface(null, Typeface.NORMAL);
                AppState.addLog("MMM_QuizActivity1" + " ERRORE in impostaStileTesto : " + AppState.style);
                break;
        }
    }





    public final void applyTextSize() {

        AppState.addLog("MMM_QuizActivity1 impostaDimensioneTesto ");
        // The size is treated as scaled pixels (sp), so 24 means 24sp on any screen density.
        textView.setTextSize(AppState.textDimension);
    }


    public final void applyBackgroundColor() {

        AppState.addLog("MMM_QuizActivity1 impostaColoreBackground");
        // The same view is already stored in layoutView; it is looked up again here as a
        // CoordinatorLayout before its background colour is set.
        CoordinatorLayout layout = findViewById(R.id.id_quiz1_Layout);
        layout.setBackgroundColor(AppState.backgroundColor);
    }


    public QuizActivity1() {
        super();
        ActivityResultContracts.StartActivityForResult resultContract = new ActivityResultContracts.StartActivityForResult();
        // The result callback is registered while the activity is being constructed, which the
        // Activity Result API allows because it happens before the activity is created.
        colorLauncher = registerForActivityResult(resultContract, new ActivityResultRouter(3, this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Called on every pause, so the logs gathered by this screen are handed to
        // AppState.flushLogs before the screen leaves the foreground.
        AppState.flushLogs(this, 516);
    }

}
