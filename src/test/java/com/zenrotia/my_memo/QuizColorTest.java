package com.zenrotia.my_memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import app.ui.AppState;
import app.ui.FileEntry;
import app.ui.QuizGroup;
import app.ui.QuizOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: quizzes (QuizActivity0-4) and colours (ColorActivity, ColorPickerDialog), from the folder list. */
@RunWith(RobolectricTestRunner.class)
public class QuizColorTest {

    /** A user's quiz: 2 right of 4, 1 right of 3, 1 right of 2. */
    static final String PROVA = "<Q>\n<D>\nQuali sono numeri primi?\n</D>\n<V>\nDue\n</V>\n<V>\nTre\n</V>\n<F>\nQuattro\n</F>\n<F>\nSei\n</F>\n</Q>\n"
            + "<Q>\n<D>\nCapitale della Francia?\n</D>\n<V>\nParigi\n</V>\n<F>\nLione\n</F>\n<F>\nNizza\n</F>\n</Q>\n"
            + "<Q>\n<D>\nIl sole e' una stella?\n</D>\n<V>\nSi\n</V>\n<F>\nNo\n</F>\n</Q>\n";

    @Before
    public void boot() {
        AppHost.boot();
    }

    // ---------------------------------------------------------------- jobs, from the screens

    @Test
    public void aQuizFileOpensFromTheFolderListWithItsNameAndQuestionCount() throws IOException {
        QuizActivity0 q0 = openQuiz("Capitali UE.quiz");

        assertEquals("Studio", q0.getTitle().toString());
        assertEquals("Capitali UE.quiz\n( 27 )", text(q0, R.id.id_quiz0_testata));
        int[] radios = {R.id.id_quiz0_radioButton1, R.id.id_quiz0_radioButton2, R.id.id_quiz0_radioButton3, R.id.id_quiz0_radioButton4};
        Class<?>[] screens = {QuizActivity1.class, QuizActivity2.class, QuizActivity3.class, QuizActivity4.class};
        for (int i = 0; i < 4; i++) {
            ((RadioButton) q0.findViewById(radios[i])).performClick();
            q0.findViewById(R.id.id_quiz0_conferma).performClick();
            Intent next = shadowOf(q0).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("Capitali UE.quiz", next.getStringExtra("NOME_FILE"));
            assertEquals(i == 2 ? "Studio" : null, next.getStringExtra("NOME_CARTELLA"));
        }
        q0.findViewById(R.id.id_quiz0_annulla).performClick();
        assertTrue(q0.isFinishing());
    }

    @Test
    public void aQuizFileWithAFormatErrorIsRefusedWithItsLine() throws IOException {
        QuizActivity0 q0 = openQuiz("Rotto.quiz", "Rotto.quiz", "<Q>\n<D>\nDomanda?\n</D>\n<V>\nSi\n</V>\nNo\n</Q>\n");

        assertEquals(formatError(q0, 8), ShadowToast.getTextOfLatestToast());
        assertTrue(q0.isFinishing());
        assertTrue(AppState.quizGroups.isEmpty());
    }

    @Test
    public void theQuestionListShowsEveryQuestionInTheChosenSizeAndStyle() throws IOException {
        QuizActivity1 q1 = choose(openQuiz("Prova.quiz", "Prova.quiz", PROVA), R.id.id_quiz0_radioButton1);
        TextView list = q1.findViewById(R.id.id_quiz1_testo);

        assertEquals("Prova.quiz", q1.getTitle().toString());
        assertEquals("1)\nQuali sono numeri primi?\n\n2)\nCapitale della Francia?\n\n3)\nIl sole e' una stella?", list.getText().toString().trim());
        assertEquals(AppState.textColor, list.getCurrentTextColor());
        assertEquals(AppState.textBackgroundColor, background(list));
        assertEquals(AppState.backgroundColor, background(q1.findViewById(R.id.id_quiz1_Layout)));
        assertEquals(18f, list.getTextSize(), 0.01f);

        shadowOf(q1).clickMenuItem(R.id.mrf_dimens_char_30);
        shadowOf(q1).clickMenuItem(R.id.mrf_stile_grassetto);
        assertEquals(30f, list.getTextSize(), 0.01f);
        assertEquals(Typeface.BOLD, list.getTypeface().getStyle());
        assertEquals(30, AppState.preferences.getInt("key_dimensTesto", 0));
        assertEquals(3, AppState.preferences.getInt("key_stile", 0));
        MenuBuilder menu = new MenuBuilder(q1);
        q1.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.mrf_dimens_char_30).isChecked());
        assertFalse(menu.findItem(R.id.mrf_dimens_char_18).isChecked());
        assertTrue(menu.findItem(R.id.mrf_stile_grassetto).isChecked());

        AppState.textColor = Color.RED;
        shadowOf(q1).clickMenuItem(R.id.mrf_ripristino);
        assertEquals(18f, list.getTextSize(), 0.01f);
        assertEquals(Typeface.NORMAL, list.getTypeface() == null ? Typeface.NORMAL : list.getTypeface().getStyle());
        assertEquals(-12108480, list.getCurrentTextColor());
        assertEquals(18, AppState.preferences.getInt("key_dimensTesto", 0));
    }

    @Test
    public void takingTheQuizKeepsThePicksWhileMovingAndTheLastQuestionGoesBackToTheMenu() throws IOException {
        QuizActivity0 q0 = openQuiz("Prova.quiz", "Prova.quiz", PROVA);
        QuizActivity2 q2 = choose(q0, R.id.id_quiz0_radioButton2);

        assertEquals("Domanda 1 di 3", q2.getSupportActionBar().getSubtitle().toString());
        assertEquals("1)\nQuali sono numeri primi?", text(q2, R.id.id_quiz2_domanda).trim());
        assertEquals(List.of("Due", "Quattro", "Sei", "Tre"), sortedAnswers(q2));
        assertEquals(View.INVISIBLE, q2.findViewById(R.id.id_quiz2_ultimo).getVisibility());

        longPress(q2, "Due");
        tap(q2, "Sei");
        assertEquals("Selezionati : 2", barTitle(q2));
        cancelBar(q2);
        longPress(q2, "Due");
        assertEquals("Selezionati : 1", barTitle(q2));
        tap(q2, "Tre");

        q2.findViewById(R.id.fab_avantiQ).performClick();
        assertEquals("Domanda 2 di 3", q2.getSupportActionBar().getSubtitle().toString());
        longPress(q2, "Lione");
        q2.findViewById(R.id.fab_indietroQ).performClick();
        assertEquals("Domanda 1 di 3", q2.getSupportActionBar().getSubtitle().toString());
        assertEquals(List.of("Due", "Tre"), checked(q2));
        q2.findViewById(R.id.fab_indietroQ).performClick();
        assertEquals("Domanda 3 di 3", q2.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.VISIBLE, q2.findViewById(R.id.id_quiz2_ultimo).getVisibility());
        longPress(q2, "No");

        q2.findViewById(R.id.id_quiz2_ultimo).performClick();
        assertTrue(q2.isFinishing());
        assertFalse(q0.isFinishing());
        assertEquals(List.of("Due", "Tre", "Lione", "No"), picks());
    }

    @Test
    public void theResultCountsExactPartialAndWrongAnswersAndTheGradeFromThePicks() throws IOException {
        QuizActivity0 q0 = openQuiz("Prova.quiz", "Prova.quiz", PROVA);
        play(q0, new String[] {"Due", "Tre"}, new String[] {"Parigi", "Lione"}, new String[] {"No"});
        QuizActivity3 q3 = choose(q0, R.id.id_quiz0_radioButton3);

        assertEquals("Studio", q3.getTitle().toString());
        assertEquals("Prova.quiz", text(q3, R.id.id_quiz3_testata));
        assertEquals("Numero domande : 3", text(q3, R.id.id_quiz3_esito1));
        assertEquals("Risposte esatte : 1", text(q3, R.id.id_quiz3_esito2));
        assertEquals("Risposte parziali : 1", text(q3, R.id.id_quiz3_esito3));
        assertEquals("Risposte errate : 1", text(q3, R.id.id_quiz3_esito4));
        assertEquals("Voto : 1.50 / 3", text(q3, R.id.id_quiz3_esito5));
        assertEquals("Voto : 5.00 / 10", text(q3, R.id.id_quiz3_esito6));
        q3.findViewById(R.id.id_quiz3_ritorno).performClick();
        assertTrue(q3.isFinishing());
    }

    @Test
    public void checkingTheAnswersColoursRightWrongAndMissedRows() throws IOException {
        QuizActivity0 q0 = openQuiz("Prova.quiz", "Prova.quiz", PROVA);
        play(q0, new String[] {"Due", "Tre"}, new String[] {"Parigi", "Lione"}, new String[] {"No"});
        QuizActivity4 q4 = choose(q0, R.id.id_quiz0_radioButton4);
        int right = q4.getColor(R.color.VerdeMarinoMedio);
        int wrong = q4.getColor(R.color.colorRosso);
        int missed = q4.getColor(R.color.verde_giallo_trasp);
        int neutral = q4.getColor(R.color.colorNeutro);

        assertEquals("Domanda 1 di 3      Voto : 1.00", q4.getSupportActionBar().getSubtitle().toString());
        assertEquals(List.of("Due=" + right, "Quattro=" + neutral, "Sei=" + neutral, "Tre=" + right), rowColours(q4));
        q4.findViewById(R.id.fab_avantiQ).performClick();
        assertEquals("Domanda 2 di 3      Voto : 0.50", q4.getSupportActionBar().getSubtitle().toString());
        assertEquals(List.of("Lione=" + wrong, "Nizza=" + neutral, "Parigi=" + right), rowColours(q4));
        q4.findViewById(R.id.fab_avantiQ).performClick();
        assertEquals("Domanda 3 di 3      Voto : 0.00", q4.getSupportActionBar().getSubtitle().toString());
        assertEquals(List.of("No=" + wrong, "Si=" + missed), rowColours(q4));
        q4.findViewById(R.id.fab_avantiQ).performClick();
        assertEquals("Domanda 1 di 3      Voto : 1.00", q4.getSupportActionBar().getSubtitle().toString());
        q4.findViewById(R.id.fab_indietroQ).performClick();
        assertEquals(View.VISIBLE, q4.findViewById(R.id.id_quiz4_ultimo).getVisibility());
        ColorActivity colour = openColour(q4, R.id.mrf_colore_sfondo_testo);
        colour.findViewById(R.id.id_button_1).performClick();
        colour.findViewById(R.id.id_button_2).performClick();
        deliver(q4, colour);
        assertEquals(Color.BLACK, background(q4.findViewById(R.id.id_quiz4_domanda)));
        q4.findViewById(R.id.id_quiz4_ultimo).performClick();
        assertTrue(q4.isFinishing());
    }

    @Test
    public void theBundledQuizIsCopiedAtFirstStartAndPlaysLikeAnyOther() throws IOException {
        QuizActivity0 q0 = openQuiz("Capitali UE.quiz");
        try (InputStream raw = q0.getResources().openRawResource(R.raw.capitali_ue)) {
            assertArrayEquals(readAll(raw), Files.readAllBytes(new File(AppState.mainFolderPath, "Studio/Capitali UE.quiz").toPath()));
        }
        List<String> fileOrder = optionOrder();

        QuizActivity2 q2 = choose(q0, R.id.id_quiz0_radioButton2);
        assertNotEquals("the answers are shuffled", fileOrder, optionOrder());
        for (int i = 0; i < 27; i++) {
            assertEquals("Domanda " + (i + 1) + " di 27", q2.getSupportActionBar().getSubtitle().toString());
            for (QuizOption o : q2.currentQuestion.options) {
                if (o.correct) {
                    longPress(q2, o.text);
                }
            }
            if (i < 26) {
                q2.findViewById(R.id.fab_avantiQ).performClick();
            }
        }
        q2.findViewById(R.id.id_quiz2_ultimo).performClick();
        QuizActivity3 q3 = choose(q0, R.id.id_quiz0_radioButton3);
        assertEquals("Risposte esatte : 27", text(q3, R.id.id_quiz3_esito2));
        assertEquals("Voto : 10.00 / 10", text(q3, R.id.id_quiz3_esito6));
    }

    @Test
    public void eachOfTheSixColourUsesStartsFromItsColourAndSavingStoresItAndRepaintsItsScreen() throws IOException {
        MainActivity main = AppHost.launch().get();
        DirActivity root = AppHost.<DirActivity>follow(main).get();
        editColour(root, R.id.dir_colore_sfondo, R.string.dir_colore_sfondo, "key_coloreSfondoDir", () -> AppState.dirBackgroundColor,
                () -> background(root.findViewById(R.id.id_FileListView)));
        editColour(root, R.id.dir_sfondo_galleria, R.string.dir_sfondo_galleria, "key_coloreSfondoGalleria", () -> AppState.galleryBackgroundColor, null);
        shadowOf(root).clickMenuItem(R.id.imp_importa);
        ImportActivity imports = AppHost.<ImportActivity>follow(root).get();
        editColour(imports, R.id.imp_colore_import, R.string.dir_colore_sfondo, "key_coloreSfondoImp", () -> AppState.importBackgroundColor, null);

        tapRow(root, "Studio");
        DirActivity studio = AppHost.<DirActivity>follow(root).get();
        tapRow(studio, "Capitali UE.quiz");
        QuizActivity1 q1 = choose(AppHost.<QuizActivity0>follow(studio).get(), R.id.id_quiz0_radioButton1);
        TextView list = q1.findViewById(R.id.id_quiz1_testo);
        editColour(q1, R.id.mrf_colore_testo, R.string.mrf_colore_testo, "key_coloreTesto", () -> AppState.textColor, list::getCurrentTextColor);
        editColour(q1, R.id.mrf_colore_sfondo_testo, R.string.mrf_colore_sfondo_testo, "key_coloreSfondoTesto", () -> AppState.textBackgroundColor,
                () -> background(list));
        editColour(q1, R.id.mrf_colore_sfondo, R.string.mrf_colore_sfondo, "key_coloreSfondo", () -> AppState.backgroundColor,
                () -> background(q1.findViewById(R.id.id_quiz1_Layout)));
    }

    @Test
    public void theColourScreenMovesWithItsBarsPresetsAndWheelAndOnlyAChangeIsSaved() throws IOException {
        QuizActivity2 q2 = choose(openQuiz("Prova.quiz", "Prova.quiz", PROVA), R.id.id_quiz0_radioButton2);
        TextView question = q2.findViewById(R.id.id_quiz2_domanda);

        ColorActivity colour = openColour(q2, R.id.mrf_colore_testo);
        assertEquals("0xFF473D40", label(colour));
        ((SeekBar) colour.findViewById(R.id.id_seekR)).setProgress(0x12);
        assertEquals("0xFF123D40", label(colour));
        assertEquals(0xFF123D40, background(colour.colorLabel));
        assertEquals(0xFFEDC2BF, colour.colorLabel.getCurrentTextColor());
        colour.findViewById(R.id.id_button_1).performClick();
        assertEquals("0xFF000000", label(colour));
        colour.findViewById(R.id.id_button_3).performClick();
        assertEquals("0xFFFFFFFF", label(colour));
        colour.findViewById(R.id.id_button_5).performClick();
        assertEquals("0xFF473D40", label(colour));
        colour.findViewById(R.id.id_button_4).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertTrue(wheel instanceof ColorPickerDialog);
        View disc = ((ViewGroup) wheel.findViewById(android.R.id.content)).getChildAt(0);
        ColorPickerDialog.ColorWheelView view = (ColorPickerDialog.ColorWheelView) disc;
        touch(disc, view.centerX + view.centerX - view.sweepPaint.getStrokeWidth() / 2, view.centerY);
        touch(disc, view.centerX, view.centerY);
        assertFalse(wheel.isShowing());
        assertEquals("0xFFFF0000", label(colour));
        colour.findViewById(R.id.id_button_2).performClick();
        deliver(q2, colour);
        assertEquals(0xFFFF0000, question.getCurrentTextColor());
        assertEquals(0xFFFF0000, AppState.preferences.getInt("key_coloreTesto", 0));

        colour = openColour(q2, R.id.mrf_colore_sfondo);
        colour.findViewById(R.id.id_button_2).performClick();
        assertEquals(1, shadowOf(colour).getResultCode());
        deliver(q2, colour);
        assertEquals(q2.getString(R.string.cab_azione_annullata), snackbar(q2));

        colour = openColour(q2, R.id.mrf_colore_sfondo_testo);
        colour.findViewById(R.id.id_button_1).performClick();
        colour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        colour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(colour.isFinishing());
        assertEquals(1, shadowOf(colour).getResultCode());
        deliver(q2, colour);
        assertEquals(-1, AppState.backgroundColor);
        assertEquals(-923159, AppState.textBackgroundColor);
        assertEquals(-923159, background(question));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void theParserRefusesEachMisplacedTagWithItsLineAndJoinsTextLines() {
        AppHost.launch();
        String group = "<Q>\n<D>\nQ\n</D>\n";
        String[][] refused = {
            {"Capitale?\n", "1"},
            {"<Q>\nCapitale?\n", "2"},
            {"<Q>\n<D>\n<V>\n", "3"},
            {group + "Roma\n", "5"},
            {group + "<V>\n</V>\n", "6"},
            {group + "<V>\nRoma\n<F>\n", "7"},
            {group + "<V>\nA\n</V>\n<V>\nB\n</V>\n</Q>\n", "11"},
            {group + "<F>\nA\n</F>\n<F>\nB\n</F>\n</Q>\n", "11"},
            {group + "<V>\nA\n</V>\n</Q>\n", "8"},
            {group + "<V>\nA\n</V>\n<F>\nB\n</F>\n</Q>\n</Q>\n", "12"},
        };
        for (String[] file : refused) {
            QuizActivity0 q0 = parse(file[0]);
            assertEquals(file[0], formatError(q0, Integer.parseInt(file[1])), ShadowToast.getTextOfLatestToast());
            assertTrue(file[0], q0.isFinishing());
        }
        QuizActivity0 q0 = parse("<Q>\n<D>\nUno\u0001\n");
        assertEquals(q0.getString(R.string.file_not_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(q0.isFinishing());

        q0 = parse("<q>\n<d>\nQuale\ncapitale?\n</d>\n<v>\nRoma\ncentro\n</v>\n<f>\nMilano\n</f>\n<F>\nTorino\n</F>\n</q>\n" + PROVA);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(q0.isFinishing());
        assertEquals("Prova.quiz\n( 4 )", text(q0, R.id.id_quiz0_testata));
        QuizGroup first = AppState.quizGroups.get(0);
        assertEquals("Quale\ncapitale?", first.name);
        assertEquals(List.of("Roma\ncentro=1", "Milano=-2", "Torino=-2"), scores(first));
        assertEquals(List.of("Due=2", "Tre=2", "Quattro=-2", "Sei=-2"), scores(AppState.quizGroups.get(1)));
        assertEquals(4, AppState.quizGroups.get(3).groupId);

        q0 = parse("");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Prova.quiz\n( 0 )", text(q0, R.id.id_quiz0_testata));
    }

    @Test
    public void aFileEndingInsideAGroupIsRefusedAtTheLineOfItsMissingTag() {
        AppHost.launch();
        String[][] cut = {
            {PROVA + "<Q>\n<D>\nQ\n</D>\n<V>\nA\n</V>\n<F>\nB\n</F>\n", "53"},
            {"<Q>\n<D>\nQ\n", "4"},
            {"<Q>\n<D>\nQ\n</D>\n<V>\nA\n", "7"},
        };
        for (String[] file : cut) {
            QuizActivity0 q0 = parse(file[0]);
            assertEquals(file[0], formatError(q0, Integer.parseInt(file[1])), ShadowToast.getTextOfLatestToast());
            assertTrue(file[0], q0.isFinishing());
        }
    }

    @Test
    public void aQuestionScoresOneWhenAllItsRightAnswersArePickedAndWrongPicksTakeOffDownToZero() throws IOException {
        String quiz = "<Q>\n<D>\nSei giuste\n</D>\n<V>\nA\n</V>\n<V>\nB\n</V>\n<V>\nC\n</V>\n<V>\nD\n</V>\n<V>\nE\n</V>\n<V>\nF\n</V>\n<F>\nG\n</F>\n</Q>\n"
                + "<Q>\n<D>\nTutte\n</D>\n<V>\nSi\n</V>\n<F>\nNo\n</F>\n<F>\nForse\n</F>\n</Q>\n"
                + "<Q>\n<D>\nUna e una\n</D>\n<V>\nUno\n</V>\n<V>\nDue\n</V>\n<F>\nTre\n</F>\n</Q>\n"
                + "<Q>\n<D>\nMeta\n</D>\n<V>\nRosso\n</V>\n<V>\nVerde\n</V>\n<F>\nBlu\n</F>\n<F>\nNero\n</F>\n</Q>\n"
                + "<Q>\n<D>\nNessuna\n</D>\n<V>\nX\n</V>\n<F>\nY\n</F>\n</Q>\n";
        QuizActivity0 q0 = openQuiz("Punti.quiz", "Punti.quiz", quiz);
        play(q0, new String[] {"A", "B", "C", "D", "E", "F"}, new String[] {"Si", "No", "Forse"}, new String[] {"Uno", "Tre"},
                new String[] {"Verde"}, new String[0]);
        double[] sums = new double[5];
        for (int i = 0; i < 5; i++) {
            sums[i] = AppState.quizGroups.get(i).weightSum();
        }
        assertArrayEquals(new double[] {1, 0, 0, 0.5, 0}, sums, 1e-9);

        QuizActivity3 q3 = choose(q0, R.id.id_quiz0_radioButton3);
        assertEquals("Risposte esatte : 1", text(q3, R.id.id_quiz3_esito2));
        assertEquals("Risposte parziali : 1", text(q3, R.id.id_quiz3_esito3));
        assertEquals("Risposte errate : 3", text(q3, R.id.id_quiz3_esito4));
        assertEquals("Voto : 1.50 / 5", text(q3, R.id.id_quiz3_esito5));
        assertEquals("Voto : 3.00 / 10", text(q3, R.id.id_quiz3_esito6));
    }

    @Test
    public void anEmptyQuizIsRefusedByTheQuizScreensAndAResultWithoutRequestIsDropped() throws IOException {
        QuizActivity0 q0 = openQuiz("Vuoto.quiz", "Vuoto.quiz", "");
        assertEquals("Vuoto.quiz\n( 0 )", text(q0, R.id.id_quiz0_testata));
        QuizActivity2 q2 = choose(q0, R.id.id_quiz0_radioButton2);
        assertEquals(q2.getString(R.string.riga_file_vuoto), ShadowToast.getTextOfLatestToast());
        assertTrue(q2.isFinishing());
        ShadowToast.reset();
        QuizActivity4 q4 = choose(q0, R.id.id_quiz0_radioButton4);
        assertEquals(q4.getString(R.string.riga_file_vuoto), ShadowToast.getTextOfLatestToast());
        assertTrue(q4.isFinishing());

        q0 = parse(PROVA);
        q2 = choose(q0, R.id.id_quiz0_radioButton2);
        shadowOf(q2).clickMenuItem(R.id.mrf_colore_testo);
        Intent started = shadowOf(q2).getNextStartedActivity();
        AppState.textColor = Color.BLUE;
        shadowOf(q2).receiveResult(started, 0, null);
        shadowOf(q2).receiveResult(started, 0, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Color.BLUE, ((TextView) q2.findViewById(R.id.id_quiz2_domanda)).getCurrentTextColor());
        assertNull(snackbar(q2));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app, writes the given files (name, text, ...) into Studio and opens it from the main folder list. */
    static DirActivity openStudio(String... files) throws IOException {
        MainActivity main = AppHost.launch().get();
        DirActivity root = AppHost.<DirActivity>follow(main).get();
        File studio = new File(AppState.mainFolderPath, "Studio");
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(studio, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        tapRow(root, "Studio");
        return AppHost.<DirActivity>follow(root).get();
    }

    static QuizActivity0 openQuiz(String name, String... files) throws IOException {
        DirActivity studio = openStudio(files);
        tapRow(studio, name);
        return AppHost.<QuizActivity0>follow(studio).get();
    }

    static void tapRow(DirActivity dir, String name) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " not in\n" + StartApp.describe(dir));
    }

    static <T extends Activity> T choose(QuizActivity0 q0, int radio) {
        ((RadioButton) q0.findViewById(radio)).performClick();
        q0.findViewById(R.id.id_quiz0_conferma).performClick();
        return AppHost.<T>follow(q0).get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static String formatError(Activity a, int line) {
        return a.getString(R.string.quiz0_errore_formale) + ", " + a.getString(R.string.riga_num_riga1) + line;
    }

    /** The answer rows of the current question as shown, without the blank row after them. */
    static List<String> answers(QuizActivity2 q2) {
        ListView list = q2.findViewById(R.id.id_quiz2_lista_risposte);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    static List<String> sortedAnswers(QuizActivity2 q2) {
        List<String> out = new ArrayList<>();
        char letter = 'A';
        for (String shown : answers(q2)) {
            assertTrue(shown, shown.startsWith(letter++ + ")\n"));
            out.add(shown.substring(3));
        }
        out.sort(null);
        return out;
    }

    static int row(QuizActivity2 q2, String answer) {
        List<String> rows = answers(q2);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).endsWith("\n" + answer)) {
                return i;
            }
        }
        throw new AssertionError(answer + " not in " + rows);
    }

    /** A long press on an answer row, as the finger does: down, held past the long-press time, up. */
    static void longPress(QuizActivity2 q2, String answer) {
        ListView list = q2.findViewById(R.id.id_quiz2_lista_risposte);
        View child = rowView(list, row(q2, answer));
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row on screen, scrolled to as the user does when it is below the list's bottom. */
    static View rowView(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static void tap(QuizActivity2 q2, String answer) {
        ListView list = q2.findViewById(R.id.id_quiz2_lista_risposte);
        int i = row(q2, answer);
        list.performItemClick(rowView(list, i), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActionBarContextView bar(Activity a) {
        return a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_context_bar);
    }

    static String barTitle(Activity a) {
        return String.valueOf(bar(a).getTitle());
    }

    static void cancelBar(Activity a) {
        View button = bar(a).findViewById(R.id.id_quiz2_cab_annulla);
        if (button == null) {
            throw new AssertionError("no annulla in the bar");
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> checked(QuizActivity2 q2) {
        ListView list = q2.findViewById(R.id.id_quiz2_lista_risposte);
        List<String> rows = answers(q2);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (list.isItemChecked(i)) {
                out.add(rows.get(i).substring(rows.get(i).indexOf('\n') + 1));
            }
        }
        out.sort(null);
        return out;
    }

    /** The picks stored in the quiz, group by group, each group's in alphabetical order. */
    static List<String> picks() {
        List<String> out = new ArrayList<>();
        for (QuizGroup g : AppState.quizGroups) {
            List<String> group = new ArrayList<>();
            for (QuizOption o : g.options) {
                if (o.selected) {
                    group.add(o.text);
                }
            }
            group.sort(null);
            out.addAll(group);
        }
        return out;
    }

    /** Takes the quiz from the menu: the given answers of each question, then the last question's button. */
    static void play(QuizActivity0 q0, String[]... picks) {
        QuizActivity2 q2 = choose(q0, R.id.id_quiz0_radioButton2);
        for (int i = 0; i < picks.length; i++) {
            if (picks[i].length > 0) {
                longPress(q2, picks[i][0]);
            }
            for (int j = 1; j < picks[i].length; j++) {
                tap(q2, picks[i][j]);
            }
            if (i < picks.length - 1) {
                q2.findViewById(R.id.fab_avantiQ).performClick();
            }
        }
        q2.findViewById(R.id.id_quiz2_ultimo).performClick();
        assertTrue(q2.isFinishing());
    }

    /** Each answer row of QuizActivity4's current question as "text=background", in alphabetical order. */
    static List<String> rowColours(QuizActivity4 q4) {
        ListView list = q4.findViewById(R.id.id_quiz4_lista_risposte);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            rows.add(shown.substring(shown.indexOf('\n') + 1) + "=" + background(row));
        }
        rows.sort(null);
        return rows;
    }

    static List<String> optionOrder() {
        List<String> out = new ArrayList<>();
        for (QuizGroup g : AppState.quizGroups) {
            for (QuizOption o : g.options) {
                out.add(o.text);
            }
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Opens ColorActivity from the caller's menu item, as the system starts what the caller's launcher asked for. */
    static ColorActivity openColour(Activity caller, int menuItem) {
        shadowOf(caller).clickMenuItem(menuItem);
        Intent next;
        do {
            next = shadowOf(caller).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError("no ColorActivity started");
            }
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(ColorActivity.class.getName()));
        ColorActivity colour = Robolectric.buildActivity(ColorActivity.class, next).setup().get();
        AppHost.settle();
        return colour;
    }

    /** Hands ColorActivity's result back to the caller's launcher. */
    static void deliver(Activity caller, ColorActivity colour) {
        assertTrue(colour.isFinishing());
        shadowOf(caller).receiveResult(colour.getIntent(), shadowOf(colour).getResultCode(), shadowOf(colour).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One use: the screen's title and start colour, the red bar moved, saved: field, preference and the caller's view. */
    static void editColour(Activity caller, int menuItem, int title, String key, IntSupplier field, IntSupplier shown) {
        int start = field.getAsInt();
        ColorActivity colour = openColour(caller, menuItem);
        assertEquals(caller.getString(title), colour.getTitle().toString());
        assertEquals(String.format("0x%08X", start), label(colour));
        int chosen = Color.argb(Color.alpha(start), Color.red(start) ^ 0x80, Color.green(start), Color.blue(start));
        ((SeekBar) colour.findViewById(R.id.id_seekR)).setProgress(Color.red(chosen));
        colour.findViewById(R.id.id_button_2).performClick();
        assertEquals(0, shadowOf(colour).getResultCode());
        assertEquals(chosen, shadowOf(colour).getResultIntent().getIntExtra("COLOR", 0));
        deliver(caller, colour);
        assertEquals(key, chosen, field.getAsInt());
        assertEquals(key, chosen, AppState.preferences.getInt(key, 0));
        if (shown != null) {
            assertEquals(key, chosen, shown.getAsInt());
        }
    }

    static String label(ColorActivity colour) {
        return colour.colorLabel.getText().toString();
    }

    /** A finger pressed and lifted at (x, y) of the view. */
    static void touch(View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return shown == null ? null : shown.getText().toString();
    }

    /** QuizActivity0 started as the folder list starts it, on a quiz file Studio/Prova.quiz with this text. */
    static QuizActivity0 parse(String text) {
        File file = new File(new File(AppState.mainFolderPath, "Studio"), "Prova.quiz");
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowToast.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity0.class)
                .putExtra("NOME_CARTELLA", "Studio").putExtra("FILE_QUIZ", file);
        QuizActivity0 q0 = Robolectric.buildActivity(QuizActivity0.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return q0;
    }

    static List<String> scores(QuizGroup group) {
        List<String> out = new ArrayList<>();
        for (QuizOption o : group.options) {
            out.add(o.text + "=" + o.score);
        }
        return out;
    }
}
