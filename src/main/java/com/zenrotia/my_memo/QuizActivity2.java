/*
 * Sets up a one-question-at-a-time quiz screen over the shared AppState.quizGroups list. onCreate
 * clears every option's selected flag, shuffles each group's options in place and shows the first
 * question. loadQuestion turns the chosen group into HTML heading text and a list of lettered
 * answer rows, then restores earlier checks from the options into checkedStates and the list. The
 * two arrow buttons call saveAnswers before moving questionIndex, so each question's answers
 * survive in the shared groups between visits. The options menu writes text size, style and
 * colours into AppState, then reapplies them to the question view and rebuilds the menu's check
 * marks.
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

import app.ui.AppState;
import app.ui.ButtonClickListener;
import app.ui.QuizAdapter;
import app.ui.QuizChoiceModeListener;
import app.ui.QuizGroup;
import app.ui.QuizOption;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.QuizColorResultCallback;

import androidx.activity.result.contract.ActivityResultContracts;


import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Shows the questions of AppState.quizGroups one at a time and records the chosen answers in each
 * option's selected flag. Navigation wraps around at both ends.
 */
public class QuizActivity2 extends AppCompatActivity {

    /**
     * Result code passed to setResult by onBackPressed; 0 is the same value as
     * Activity.RESULT_CANCELED.
     */
    public static final int NO_RESULT = 0;

    public View layout;
    /**
     * The group most recently shown by loadQuestion; saveAnswers writes the checked rows back into
     * this group's options.
     */
    public QuizGroup currentQuestion;
    /**
     * Zero-based position of the shown question; the subtitle displays it plus one, so index 0
     * reads as question 1.
     */
    public int questionIndex = 0;
    public int questionCount = 0;
    /**
     * Number of options of currentQuestion, which is also the length of checkedStates and the
     * position of the blank row.
     */
    public int answerCount;
    /**
     * List position of the blank row appended after the options, always equal to answerCount once
     * loadQuestion has run.
     */
    public int blankRowPosition;
    public TextView questionView = null;
    public ListView answersList = null;
    /**
     * Reset to 0 by loadQuestion each time a question is shown.
     */
    public int checkedCount;
    /**
     * One flag per option of currentQuestion: entry i matches option i and list row i, and
     * saveAnswers copies the true entries into the options.
     */
    public boolean[] checkedStates;
    /**
     * Shown only while the last question is on screen, since loadQuestion toggles its visibility.
     */
    public Button lastButton;
    /**
     * Registered in a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; the callback receives the results of the three
     * ColorActivity launches from the options menu.
     */
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new QuizColorResultCallback(2, this));

    /**
     * Expects a "NOME_FILE" string extra, which is used only as the title. An empty quizGroups
     * shows a message and finishes before any button listener is set.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz2);
        layout = findViewById(R.id.id_quiz2_Layout);
        // An intent with no extras makes getExtras return null, and this line then throws before
        // anything is shown.
        String filePath = getIntent().getExtras().getString("NOME_FILE");
        AppState.addLog("MMM_QuizActivity2 onCreate " + filePath);
        setTitle(filePath);

        // The question count is fixed here. The wrapping and last-question checks rely on
        // quizGroups keeping this size while the activity is shown.
        questionCount = AppState.quizGroups.size();
        if (questionCount > 0) {
            questionView = findViewById(R.id.id_quiz2_domanda);
            lastButton = findViewById(R.id.id_quiz2_ultimo);
            // applyTextSize reads questionView, so it must run after the view has been looked up.
            applyTextSize();
            applyTextStyle(questionView);
            AppState.addLog("MMM_QuizActivity2 impostaColoreTesto ");
            questionView.setTextColor(AppState.textColor);
            AppState.addLog("MMM_QuizActivity2 impostaSfondoTesto ");
            questionView.setBackgroundColor(AppState.textBackgroundColor);
            applyBackgroundColor();
            // clear previous selections and shuffle the options of every question
            for (QuizGroup group : AppState.quizGroups) {
                for (int idx = 0; idx < group.optionCount; idx++) {
                    // A new quiz run starts with no answers, even if these groups were answered on
                    // an earlier visit.
                    group.options.get(idx).selected = false;
                }
                ArrayList<QuizOption> shuffledOptions = new ArrayList<>(group.optionCount);
                ArrayList<Integer> indices = new ArrayList<>(group.optionCount);
                // Each group gets its own Random instance, and the resulting order differs from
                // run to run.
                Random random = new Random();
                // Builds a random permutation of 0 to optionCount - 1. It draws optionCount - 1
                // distinct values, retrying on repeats, then the next loop appends the one index
                // left out. With optionCount = 3, draws of 2 and 0 give [2, 0, 1].
                for (int i = 0; i < group.optionCount - 1; i++) {
                    Integer next;
                    do {
                        // Draws repeat until they hit an index not yet taken, so the later draws
                        // of a group with many options may need several tries.
                        next = Integer.valueOf(random.nextInt(group.optionCount));
                    } while (indices.contains(next));
                    indices.add(next);
                }
                // Exactly one index is still missing after optionCount - 1 distinct draws; with
                // optionCount = 1 the draw loop never runs and this appends 0 alone.
                for (int j = 0; j < group.optionCount; j++) {
                    if (!indices.contains(j)) {
                        indices.add(Integer.valueOf(j));
                    }
                }
                for (int i = 0; i < group.optionCount; i++) {
                    shuffledOptions.add(group.options.get(indices.get(i)));
                }
                // The group's options are replaced by the reordered list, so afterwards the list
                // holds exactly optionCount entries. With optionCount of 0 it becomes empty.
                group.options.clear();
                group.options.addAll(shuffledOptions);
            }
            AppState.addLog("MMM_QuizActivity2 presentaDomande");
            // loadQuestion builds the subtitle from questionIndex rather than from its argument,
            // so questionIndex has to be set to the same value before each call.
            questionIndex = 0;
            questionView.setText(Html.fromHtml(loadQuestion(0)));
        } else {
            String message = getString(R.string.riga_file_vuoto);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_QuizActivity2 onCreate, " + message);
            finish();
            // lastButton is only assigned in the branch above, so without this return the listener
            // setup below would dereference a null button.
            return;
        }

        ((FloatingActionButton) findViewById(R.id.fab_avantiQ)).setOnClickListener(view -> {
            // Answers are saved before the index moves, because saveAnswers writes into
            // currentQuestion, which the next loadQuestion call replaces.
            saveAnswers();
            questionIndex++;
            // With 5 questions, moving forward from index 4 gives 5, which wraps to 0.
            if (questionIndex >= questionCount) {
                questionIndex = 0;
            }
            questionView.setText(Html.fromHtml(loadQuestion(questionIndex)));
        });

        ((FloatingActionButton) findViewById(R.id.fab_indietroQ)).setOnClickListener(view -> {
            saveAnswers();
            questionIndex--;
            // With 5 questions, moving back from index 0 gives -1, which wraps to 4.
            if (questionIndex < 0) {
                questionIndex = questionCount - 1;
            }
            questionView.setText(Html.fromHtml(loadQuestion(questionIndex)));
        });

        lastButton.setOnClickListener(new ButtonClickListener(2, this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppState.addLog("MMM_QuizActivity2 onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_quiz, menu);
        // All three style items are unchecked first, then exactly one is checked to match
        // AppState.style.
        MenuItem styleItem = menu.findItem(R.id.mrf_stile_normale);
        styleItem.setChecked(false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_stile_corsivo, false, R.id.mrf_stile_grassetto, false);
        // The mapping is 1 normal, 2 italic, 3 bold; any other value checks the normal item and
        // logs the bad value, without changing AppState.
        int style = AppState.style;
        if (style != 1) {
            MenuItem checkedItem;
            if (style == 2) {
                checkedItem = menu.findItem(R.id.mrf_stile_corsivo);
                checkedItem.setChecked(true);
            } else if (style != 3) {
                styleItem = menu.findItem(R.id.mrf_stile_normale);
                styleItem.setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity2")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getStile() = "), AppState.style);
            } else {
                checkedItem = menu.findItem(R.id.mrf_stile_grassetto);
                checkedItem.setChecked(true);
            }
        } else {
            styleItem = menu.findItem(R.id.mrf_stile_normale);
            styleItem.setChecked(true);
        }
        // All twelve size items are unchecked first, so only the item matching the stored size
        // ends up checked.
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_12, false, R.id.mrf_dimens_char_14, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_16, false, R.id.mrf_dimens_char_18, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_20, false, R.id.mrf_dimens_char_22, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_24, false, R.id.mrf_dimens_char_26, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_28, false, R.id.mrf_dimens_char_30, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_32, false, R.id.mrf_dimens_char_34, false);
        MenuItem dimensionItem;
        switch (AppState.textDimension) {
            case 12:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_12);
                break;
            case 14:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_14);
                break;
            case 16:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_16);
                break;
            case 18:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_18);
                break;
            case 20:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_20);
                break;
            case 22:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_22);
                break;
            case 24:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_24);
                break;
            case 26:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_26);
                break;
            case 28:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_28);
                break;
            case 30:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_30);
                break;
            case 32:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_32);
                break;
            case 34:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_34);
                break;
            // A size outside 12 to 34 in steps of 2 checks the 24 item and logs the value; it
            // returns early because the check has already been set here.
            default:
                dimensionItem = menu.findItem(R.id.mrf_dimens_char_24);
                dimensionItem.setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity2")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getDimensTesto() = "), AppState.textDimension);
                return true;
        }
        dimensionItem.setChecked(true);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected ");
        switch (item.getItemId()) {
            // Each colour item opens ColorActivity with its own OGGETTO and REQUEST pair (3 and
            // 149, 2 and 148, 1 and 147); the outcome arrives through resultLauncher's callback,
            // not here.
            case R.id.mrf_colore_sfondo:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: colore sfondo");
                Intent backgroundIntent = new Intent(this, ColorActivity.class);
                backgroundIntent.putExtra("OGGETTO", 3);
                backgroundIntent.putExtra("REQUEST", 149);
                resultLauncher.launch(backgroundIntent);
                return true;
            case R.id.mrf_colore_sfondo_testo:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: colore sfondo testo");
                Intent textBackgroundIntent = new Intent(this, ColorActivity.class);
                textBackgroundIntent.putExtra("OGGETTO", 2);
                textBackgroundIntent.putExtra("REQUEST", 148);
                resultLauncher.launch(textBackgroundIntent);
                return true;
            case R.id.mrf_colore_testo:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: colore testo");
                Intent textColorIntent = new Intent(this, ColorActivity.class);
                textColorIntent.putExtra("OGGETTO", 1);
                textColorIntent.putExtra("REQUEST", 147);
                resultLauncher.launch(textColorIntent);
                return true;
            // Every size item follows the same three steps: store the size, invalidate the menu so
            // onCreateOptionsMenu runs again and moves the check mark, then apply the size to the
            // question view.
            case R.id.mrf_dimens_char_12:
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
            // After restoring defaults, every appearance setting is reapplied, because the views
            // keep their old colours, size and style until they are set again.
            case R.id.mrf_ripristino:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: ripristino");
                AppState.setDefaultText();
                AppState.addLog("MMM_QuizActivity2 impostaColoreTesto ");
                questionView.setTextColor(AppState.textColor);
                AppState.addLog("MMM_QuizActivity2 impostaSfondoTesto ");
                questionView.setBackgroundColor(AppState.textBackgroundColor);
                applyBackgroundColor();
                applyTextSize();
                applyTextStyle(questionView);
                invalidateOptionsMenu();
                return true;
            // Style codes here match those read by applyTextStyle and onCreateOptionsMenu: 2
            // italic, 3 bold, 1 normal.
            case R.id.mrf_stile_corsivo:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(2);
                applyTextStyle(questionView);
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_grassetto:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(3);
                applyTextStyle(questionView);
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_normale:
                AppState.addLog("MMM_QuizActivity2 onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(1);
                applyTextStyle(questionView);
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onBackPressed() {
        AppState.addLog("MMM_QuizActivity2 onBackPressed");
        // The intent that started this activity is returned as the result data, with its REQUEST
        // value written back onto it; getInt gives 0 when that extra is absent.
        Intent intent = getIntent();
        intent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
        setResult(NO_RESULT, intent);
        super.onBackPressed();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Log buffers are written out whenever the screen leaves the foreground; QuizActivity3
        // passes 518 instead of 517.
        AppState.flushLogs(this, 517);
    }

    /**
     * Makes the group at index current, rebuilds the answer list for it, updates the subtitle and
     * the last-question button, and returns the HTML heading for the caller to set on
     * questionView.
     */
    public final String loadQuestion(int index) {
        AppState.addLog("MMM_QuizActivity2 caricaDomanda");
        currentQuestion = AppState.quizGroups.get(index);
        String questionText = StringMenuUtils.concat2(
                StringMenuUtils.appendIntAndGet(StringMenuUtils.newBuilderWith("<b>"), currentQuestion.groupId, ")</b><br>"),
                StringMenuUtils.appendTwoAndGet(new StringBuilder(), currentQuestion.name, "<br><br>"));

        // The subtitle shows questionIndex + 1 out of questionCount, so with questionIndex 2 of 5
        // it shows 3 and 5 around the two label strings.
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s %d %s %d",
                getString(R.string.quiz0_testata),
                questionIndex + 1,
                getString(R.string.riga_num_riga2),
                questionCount));

        ArrayList<String> options = new ArrayList<>();
        // Options are labelled by position, so option 0 gets A and option 2 gets C; charAt throws
        // for a group with more than 26 options.
        answerCount = currentQuestion.optionCount;
        for (int i = 0; i < answerCount; i++) {
            options.add(StringMenuUtils.newBuilderWith("<b>")
                    .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i))
                    .append(")</b><br>")
                    .append(currentQuestion.options.get(i).text)
                    .toString());
        }
        // The extra blank row follows the last option and sits at position answerCount, which is
        // stored in blankRowPosition.
        options.add("\n         \n");
        blankRowPosition = answerCount;
        QuizAdapter quizAdapter = new QuizAdapter(this, this, options, options);
        answersList = findViewById(R.id.id_quiz2_lista_risposte);

        if (answersList == null) {
            AppState.addLog("MMM_QuizActivity2 caricaRisposte, listaFile is NULL");
            Log.e("MMM_QuizActivity2", " caricaRisposte, listaFile is NULL");
        } else {
            answersList.setAdapter(quizAdapter);
            checkedCount = 0;
            // A new array is made for every question, so flags from the previous question are
            // never carried over by index.
            checkedStates = new boolean[answerCount];
            for (int i = 0; i < answerCount; i++) {
                checkedStates[i] = false;
            }
            // Multiple modal mode lets several rows be checked at once while a contextual action
            // mode is active, with QuizChoiceModeListener receiving the check changes.
            answersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            answersList.setMultiChoiceModeListener(new QuizChoiceModeListener(this));
            // restore the answers already given for this question
            for (int i = 0; i < answerCount; i++) {
                // Each row's check comes from the option's selected flag, so checkedStates and the
                // list agree with the stored answers as soon as the question appears.
                if (currentQuestion.options.get(i).selected) {
                    checkedStates[i] = true;
                    answersList.setItemChecked(i, true);
                } else {
                    checkedStates[i] = false;
                    answersList.setItemChecked(i, false);
                }
            }
        }

        // With 5 questions the button appears only for index 4 and is hidden on every other
        // question.
        if (index == questionCount - 1) {
            lastButton.setVisibility(View.VISIBLE);
        } else {
            lastButton.setVisibility(View.INVISIBLE);
        }
        return questionText;
    }

    /**
     * Applies AppState.backgroundColor to the root layout; it is called at startup and after a
     * reset of the defaults.
     */
    public final void applyBackgroundColor() {
        AppState.addLog("MMM_QuizActivity2 impostaColoreBackground");
        ((CoordinatorLayout) findViewById(R.id.id_quiz2_Layout)).setBackgroundColor(AppState.backgroundColor);
    }

    public final void applyTextSize() {
        AppState.addLog("MMM_QuizActivity2 impostaDimensioneTesto ");
        // TextView.setTextSize with one argument uses scaled pixel units, so a stored 24 becomes
        // 24sp.
        questionView.setTextSize(AppState.textDimension);
    }

    /**
     * Maps AppState.style to a typeface style: 1 normal, 2 italic, 3 bold, and any other value
     * normal with a logged error; a null typeface makes the style apply to the default font
     * family.
     */
    public final void applyTextStyle(TextView textView) {
        AppState.addLog("MMM_QuizActivity2 impostaStileTesto");
        int style = AppState.style;
        if (style != 1) {
            if (style != 2) {
                if (style != 3) {
                    textView.setTypeface(null, Typeface.NORMAL);
                    StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_QuizActivity2").append(" ERRORE in impostaStileTesto : "),
                            AppState.style);
                } else {
                    textView.setTypeface(null, Typeface.BOLD);
                }
            } else {
                textView.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    // stores the checked list items into the options of the current question
    public final void saveAnswers() {
        // All the options' selected flags are cleared first, so an unchecked option loses an earlier
        // answer. checkedStates and answerCount must belong to currentQuestion, and loadQuestion
        // sets all three together.
        QuizGroup group = currentQuestion;
        // Clearing runs over optionCount, and the copy below runs over answerCount, which
        // loadQuestion set from that same optionCount.
        for (int idx = 0; idx < group.optionCount; idx++) {
            group.options.get(idx).selected = false;
        }
        for (int i = 0; i < answerCount; i++) {
            if (checkedStates[i]) {
                currentQuestion.options.get(i).selected = true;
            }
        }
    }
}
