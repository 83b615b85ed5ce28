/*
 * Steps through the quiz groups held in AppState.quizGroups one at a time, showing each question
 * as HTML in a TextView and its lettered answers in a ListView through QuizAnswerAdapter. onCreate
 * applies the stored text size, style and colours and then shows the first question. Two floating
 * buttons move questionIndex forward or back with wraparound. Each move calls loadQuestion, which
 * also refreshes the action-bar subtitle and shows the last-question button only on the final
 * question. Menu choices write size, style or defaults into AppState, apply them to the views and
 * call invalidateOptionsMenu so the matching item is re-checked. Colour choices launch
 * ColorActivity through colorLauncher, which the constructor registers with an
 * ActivityResultRouter.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.tasks.StringMenuUtils;
import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.ButtonClickListener;
import app.ui.QuizAnswerAdapter;
import app.ui.QuizGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fields are public, and the instance itself is handed to ButtonClickListener,
 * ActivityResultRouter and QuizAnswerAdapter.
 */
public class QuizActivity4 extends AppCompatActivity {

    public static final int START_INDEX = 0;    // indice di partenza
    /**
     * Kept between START_INDEX and questionCount - 1 by the two navigation handlers; loadQuestion
     * reads it, plus one, for the subtitle.
     */
    public int questionIndex = 0;               // indice del quiz corrente
    /**
     * Read once in onCreate; the wraparound in both navigation handlers compares against this
     * stored count, not the live list size.
     */
    public int questionCount = 0;               // numero di domande del quiz corrente
    public QuizGroup currentQuestion;           // gruppo del quiz corrente
    /**
     * Set by loadQuestion from the current group's optionCount and used as the bound of its answer
     * loop.
     */
    public int answerCount;                     // numero di risposte del quiz corrente
    public TextView questionView = null;        // vista del testo domanda
    /**
     * Its visibility is switched in loadQuestion, so it is visible only while the last question is
     * displayed.
     */
    public Button lastQuestionButton;           // Bottone di visibilità risposte all'ultima domanda
    public View rootLayout;                     // layout radice di questa attività

    /**
     * Registered in the constructor, because registerForActivityResult must be called before the
     * activity reaches the STARTED state.
     */
    public ActivityResultLauncher<Intent> colorLauncher;

    // Quando l'attività viene creata per la prima volta o viene ricreata
    @Override public final void onCreate(Bundle savedInstanceState) {
        String nomeFile;    // nome del file
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz4);
        rootLayout = findViewById(R.id.id_quiz4_Layout);

        // The starting Intent must carry a "NOME_FILE" string extra; it serves only as the log
        // text and the window title.
        nomeFile = getIntent().getExtras().getString("NOME_FILE");
        AppState.addLog( "MMM_QuizActivity4 onCreate " + nomeFile);

        // Imposto la barra del titolo
        setTitle(nomeFile);

        // Numero di domande caricate
        questionCount = AppState.quizGroups.size();

        // With no questions there is nothing to index, so the activity shows a toast and finishes.
        // The return skips the button setup, whose handlers would otherwise call loadQuestion on
        // an empty list.
        if (questionCount > 0) {
            questionView    = findViewById(R.id.id_quiz4_domanda);
            lastQuestionButton    = findViewById(R.id.id_quiz4_ultimo);

            // questionView must be assigned above before this call, since applyTextSize reads that
            // field rather than taking a parameter.
            applyTextSize();
            applyTextStyle(questionView);

            AppState.addLog("MMM_QuizActivity4 impostaColoreTesto ");
            questionView.setTextColor( AppState.textColor);

            AppState.addLog( "MMM_QuizActivity4 impostaSfondoTesto ");
            questionView.setBackgroundColor( AppState.textBackgroundColor );

            // Colours the whole CoordinatorLayout, separate from the question view's own
            // background set just above.
            applyBackgroundColor();

            AppState.addLog( "MMM_QuizActivity4 presentaDomande");
            // questionIndex is set before loadQuestion runs because the subtitle built there reads
            // the field, not its argument.
            questionIndex = START_INDEX;
            // loadQuestion returns only the question header; it fills the answer list and subtitle
            // itself as side effects.
            questionView.setText(Html.fromHtml(loadQuestion(START_INDEX)));

            // mostro la vista alla domanda iniziale
        }
        else {
            String msg = getString( R.string.riga_file_vuoto);
            Toast toast = Toast.makeText( this, msg, Toast.LENGTH_LONG);
            toast.show();
            AppState.addLog("MMM_QuizActivity4 onCreate, " + msg);
            this.finish();
            return;
        }

        FloatingActionButton fabAvanti = this.findViewById(R.id.fab_avantiQ);
        fabAvanti.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Wraps past the end: with questionCount 3, index 2 becomes 3, which fails the
                // bound and resets to 0.
                questionIndex++;
                // Se sono alla fine riparto dall'inizio
                if ( questionIndex >= questionCount ) {
                    questionIndex = START_INDEX;
                }
                questionView.setText(Html.fromHtml(loadQuestion(questionIndex)));
            }
        });

        FloatingActionButton fabIndietro = this.findViewById(R.id.fab_indietroQ);
        fabIndietro.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Wraps below zero: with questionCount 3, index 0 becomes -1 and is set to 2, the
                // last question.
                questionIndex--;
                // Se sono all'inizio riparto dalla fine
                if ( questionIndex < START_INDEX ) {
                    questionIndex = questionCount - 1;
                }
                questionView.setText(Html.fromHtml(loadQuestion(questionIndex)));
            }
        });

        lastQuestionButton.setOnClickListener(new ButtonClickListener(3, this));
    }

    /**
     * Runs when the menu is first built and again after each invalidateOptionsMenu call. It clears
     * every style and size check, then checks the single item matching the current AppState
     * values.
     */
    @Override public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuItem menuItem;

        AppState.addLog("MMM_QuizActivity4 onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_quiz, menu);

        // Controllo lo stile appropriato
        menu.findItem(R.id.mrf_stile_normale).setChecked(false);
        // Together with the line above, this leaves all three style items unchecked before one is
        // chosen.
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_stile_corsivo, false, R.id.mrf_stile_grassetto, false);

        // Style codes are 1 normal, 2 italic and 3 bold, the same mapping used in applyTextStyle;
        // any other value checks normal and logs the bad code.
        switch (AppState.style) {
            case 1:
                menuItem = menu.findItem(R.id.mrf_stile_normale);
                menuItem.setChecked(true);
                break;
            case 2:
                menuItem = menu.findItem(R.id.mrf_stile_corsivo);
                menuItem.setChecked(true);
                break;
            case 3:
                menuItem = menu.findItem(R.id.mrf_stile_grassetto);
                menuItem.setChecked(true);
                break;
            default:
                menu.findItem(R.id.mrf_stile_normale).setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity4")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getStile() = "), AppState.style);
                break;
        }

        // Controllo la dimensione appropriata
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_12, false, R.id.mrf_dimens_char_14, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_16, false, R.id.mrf_dimens_char_18, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_20, false, R.id.mrf_dimens_char_22, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_24, false, R.id.mrf_dimens_char_26, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_28, false, R.id.mrf_dimens_char_30, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_32, false, R.id.mrf_dimens_char_34, false);

        // Only the even sizes 12 to 34 have an item. Any other stored value checks the 24 item and
        // logs, while applyTextSize still uses the stored value itself.
        switch (AppState.textDimension) {
            case 12: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_12);
                menuItem.setChecked(true);
                break;
            }
            case 14: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_14);
                menuItem.setChecked(true);
                break;
            }
            case 16: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_16);
                menuItem.setChecked(true);
                break;
            }
            case 18: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_18);
                menuItem.setChecked(true);
                break;
            }
            case 20: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_20);
                menuItem.setChecked(true);
                break;
            }
            case 22: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_22);
                menuItem.setChecked(true);
                break;
            }
            case 24: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_24);
                menuItem.setChecked(true);
                break;
            }
            case 26: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_26);
                menuItem.setChecked(true);
                break;
            }
            case 28: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_28);
                menuItem.setChecked(true);
                break;
            }
            case 30: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_30);
                menuItem.setChecked(true);
                break;
            }
            case 32: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_32);
                menuItem.setChecked(true);
                break;
            }
            case 34: {
                menuItem = menu.findItem(R.id.mrf_dimens_char_34);
                menuItem.setChecked(true);
                break;
            }
            default: {
                menu.findItem(R.id.mrf_dimens_char_24).setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity4")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getDimensTesto() = "), AppState.textDimension);
            }
        }
        return true;
    }

    /**
     * Each handled item returns true; ids not listed fall through to the superclass.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected ");

        // Handle item selection
        switch (item.getItemId()) {

            // ***** colorElement ***************************************************
            case R.id.mrf_colore_testo: {
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: colore testo");
                Intent intent = new Intent(this, ColorActivity.class);
                // Each colour item sends its own OGGETTO and REQUEST pair to ColorActivity: text
                // 1/147, text background 2/148, page background 3/149. The result returns through
                // the router registered in the constructor.
                intent.putExtra("OGGETTO", 1);
                intent.putExtra("REQUEST", 147);
                colorLauncher.launch(intent);
                return true;
            }
            case R.id.mrf_colore_sfondo: {
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: colore sfondo");
                Intent intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 3);
                intent.putExtra("REQUEST", 149);
                colorLauncher.launch(intent);
                return true;
            }
            case R.id.mrf_colore_sfondo_testo: {
                AppState.addLog("MMM_QuizActivity4 onOptionsItemSelected: colore sfondo testo");
                Intent intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 2);
                intent.putExtra("REQUEST", 148);
                colorLauncher.launch(intent);
                return true;
            }
            // ***** dimens *********************************************************
            case R.id.mrf_dimens_char_12:
                // Every size case follows the same three steps: store the size, rebuild the menu
                // so the check moves, then resize questionView.
                AppState.setTextSize( 12);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_14:
                AppState.setTextSize( 14);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_16:
                AppState.setTextSize( 16);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_18:
                AppState.setTextSize( 18);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_20:
                AppState.setTextSize( 20);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_22:
                AppState.setTextSize( 22);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_24:
                AppState.setTextSize( 24);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_26:
                AppState.setTextSize( 26);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_28:
                AppState.setTextSize( 28);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_30:
                AppState.setTextSize( 30);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_32:
                AppState.setTextSize( 32);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_34:
                AppState.setTextSize( 34);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            // ***** ripristino *****************************************************
            case R.id.mrf_ripristino:
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: ripristino");
                // ripristino i valori di default
                AppState.setDefaultText();
                AppState.addLog( "MMM_QuizActivity4 impostaColoreTesto ");
                questionView.setTextColor( AppState.textColor);

                AppState.addLog( "MMM_QuizActivity4 impostaSfondoTesto ");
                questionView.setBackgroundColor( AppState.textBackgroundColor);

                applyBackgroundColor();
                applyTextSize();
                applyTextStyle(questionView);
                invalidateOptionsMenu();
                return true;
            // ***** style **********************************************************
            case R.id.mrf_stile_normale:
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: mrf_stile_normale");
                // The stored style is updated before applyTextStyle because that method reads
                // AppState.style, not a parameter.
                AppState.setStyle( 1);
                applyTextStyle(questionView);
                // Aggiorno il menu con il nuovo stile
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_corsivo:
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle( 2);
                applyTextStyle(questionView);
                // Aggiorno il menu con il nuovo stile
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_grassetto:
                AppState.addLog( "MMM_QuizActivity4 onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle( 3);
                applyTextStyle(questionView);
                // Aggiorno il menu con il nuovo stile
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Constructor
    public QuizActivity4() {
        // Runs before onCreate, so the launcher is already registered when the colour menu items
        // call launch.
        super();
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // The router receives this activity along with the code 4.
        ActivityResultRouter callback = new ActivityResultRouter(4, this);
        colorLauncher = this.registerForActivityResult(contract, callback);
    }

    /* Aggiungo una domanda al display
     */
    public final String loadQuestion(int idx) {
        // Reads the group at idx, builds its header through the StringMenuUtils helpers and fills
        // the answer list. idx must be within 0..questionCount-1, because AppState.quizGroups.get
        // throws otherwise.
        String questionText;  /* testo della domanda */
        // Answer labels come from this string by position, so a group can have at most 26 options;
        // a 27th would make charAt throw.
        String indicator = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";    /* numerazione delle possibili risposte */
        ArrayList<String> contents = new ArrayList<>();

        AppState.addLog("MMM_QuizActivity4 caricaDomanda");
        currentQuestion = AppState.quizGroups.get(idx);

        // Presento il testo della domanda (lo stile del font lo setto con i tag HTML)
        StringBuilder answerBuilder;
        // The header combines the group's groupId and name with bold and line-break tags. The name
        // is inserted as raw text into markup that Html.fromHtml parses later.
        questionText = StringMenuUtils.concat2(
                StringMenuUtils.appendIntAndGet(StringMenuUtils.newBuilderWith("<b>"), currentQuestion.groupId, ")</b><br>"),
                StringMenuUtils.appendTwoAndGet(new StringBuilder(), currentQuestion.name, "<br><br>"));

        // Numero di risposte nella domanda corrente
        answerCount = currentQuestion.optionCount;

        // Carico le risposte alla domanda nell'array
        for (int idxres = 0; idxres < answerCount; idxres++) {
            // Each row is a bold letter followed by the option text on the next line; for example,
            // idxres 1 gives "<b>B)</b><br>" followed by the second option's text.
            answerBuilder = StringMenuUtils.newBuilderWith("<b>");
            answerBuilder.append(indicator.charAt(idxres));
            answerBuilder.append(")</b><br>");
            answerBuilder.append(currentQuestion.options.get(idxres).text);
            contents.add(answerBuilder.toString());
        }

        // The same contents list is passed in both list positions of the adapter.
        QuizAnswerAdapter adapter = new QuizAnswerAdapter(this,
                this,
                contents,
                contents);

        // Testo del titolo
        String subtitle = String.format(Locale.getDefault(), "%s %d %s %d      %s : %.2f",
                getString(R.string.quiz0_testata), questionIndex + 1,
                getString(R.string.riga_num_riga2), questionCount,
                getString(R.string.quiz3_voto), currentQuestion.weightSum());
        // getSupportActionBar is dereferenced directly, so this activity needs a support action
        // bar.
        getSupportActionBar().setSubtitle(subtitle );
        // Visualizza il numero di domande

        ListView answersList = (ListView) findViewById(R.id.id_quiz4_lista_risposte);

        // A missing list view only logs an error; the header text is still built and returned.
        if (answersList == null) {
            AppState.addLog("MMM_QuizActivity4 caricaRisposte, listaFile is NULL");
            Log.e("MMM_QuizActivity4", " caricaRisposte, listaFile is NULL");
        } else {
            answersList.setAdapter(adapter);
        }

        // Mostro il bottone del quiz solo se sono all'ultima domanda
        if (idx == (questionCount - 1))
            lastQuestionButton.setVisibility(View.VISIBLE);
        else
            lastQuestionButton.setVisibility(View.INVISIBLE);

        return (questionText);
    }

    /**
     * Looks up the same layout id that onCreate stored in rootLayout and paints it with
     * AppState.backgroundColor.
     */
    public final void applyBackgroundColor() {
        AppState.addLog("MMM_QuizActivity4 impostaColoreBackground");
        CoordinatorLayout coordLayout = this.findViewById( R.id.id_quiz4_Layout );
        coordLayout.setBackgroundColor(AppState.backgroundColor);
    }

    // Imposta la dimensione del testo per questa vista
    public final void applyTextSize() {
        AppState.addLog("MMM_QuizActivity4 impostaDimensioneTesto ");
        // The single-argument setTextSize treats the value as scaled pixels, so 24 means 24sp.
        questionView.setTextSize(AppState.textDimension);
    }

    /**
     * Takes the view as a parameter, while applyTextSize always targets questionView. Passing null
     * as the typeface keeps the default family and changes only its style.
     */
    public final void applyTextStyle(TextView textView) {
        AppState.addLog( "MMM_QuizActivity4 impostaStileTesto");
        switch( AppState.style ) {
            case 1: {
                textView.setTypeface(null, Typeface.NORMAL );
                break;
            }
            case 2: {
                textView.setTypeface(null, Typeface.ITALIC );
                break;
            }
            case 3: {
                textView.setTypeface(null, Typeface.BOLD );
                break;
            }
            default: {
                textView.setTypeface(null, Typeface.NORMAL );
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity4").append(" ERRORE in impostaStileTesto : "),
                        AppState.style);
            }
        }
    }

    /**
     * Returns RESULT_CANCELED with the launching Intent. The Intent carries its own REQUEST value
     * written back into it, so that extra must be present.
     */
    @Override public final void onBackPressed() {
        AppState.addLog( "MMM_QuizActivity4 onBackPressed");
        Intent intent = getIntent();
        // Ripristino il codice di request
        intent.putExtra( "REQUEST", getIntent().getExtras().getInt("REQUEST"));
        setResult( RESULT_CANCELED, intent );
        super.onBackPressed();
    }

    // Quando l'attività va in pausa (per esempio per ruotare il dispositivo)
    @Override public final void onPause() {
        super.onPause();
        // Logs are flushed on every pause, which covers rotation as well as leaving the activity.
        AppState.flushLogs(this, 517);
    }
}
