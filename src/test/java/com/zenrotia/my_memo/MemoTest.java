package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.AppState;
import app.ui.FileEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Memo files: read in FileActivity, studied line by line in RigaActivity, edited in ModifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    private Application app;
    private File root;

    @Before
    public void boot() {
        app = AppHost.boot();
        // AppState is static: what an earlier test left of the per-file sheets is a past process's.
        AppState.answerSheets.clear();
        AppState.currentAnswerSheet = null;
        AppState.answers = null;
        AppState.answersLoaded = false;
        root = app.getExternalFilesDir("MY_MEMO");
    }

    // ---------------------------------------------------------------------------------- helpers

    private File memo(String name, String text) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Launches the app as the launcher does and follows it to the main folder. */
    private DirActivity mainFolder() {
        MainActivity main = AppHost.launch().get();
        return AppHost.<DirActivity>follow(main).get();
    }

    /** Taps the folder row named {@code name} and starts what it asks for. */
    private <T extends Activity> ActivityController<T> row(DirActivity dir, String name) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return AppHost.<T>follow(dir);
            }
        }
        throw new AssertionError("no row " + name + " in\n" + StartApp.describe(dir));
    }

    private <T extends Activity> T tap(DirActivity dir, String name) {
        return this.<T>row(dir, name).get();
    }

    private static SharedPreferences prefs() {
        return AppState.preferences;
    }

    /** The text of the snackbar now shown on {@code screen}; then lets it time out. */
    private static String snackbar(Activity screen) {
        AppHost.settle();
        TextView view = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        String text = view == null ? null : view.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    /** Hands {@code child}'s result back to the screen that started it, as the system does. */
    private static void giveBack(Activity parent, Activity child) {
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.settle();
    }

    private static String subtitle(RigaActivity riga) {
        return String.valueOf(riga.getSupportActionBar().getSubtitle());
    }

    private static String shown(RigaActivity riga) {
        return ((TextView) riga.findViewById(R.id.idDomandaR)).getText().toString();
    }

    private static void forward(RigaActivity riga) {
        ((FloatingActionButton) riga.findViewById(R.id.fab_avantiR)).performClick();
    }

    private static void back(RigaActivity riga) {
        ((FloatingActionButton) riga.findViewById(R.id.fab_indietroR)).performClick();
    }

    private static String counter(RigaActivity riga) {
        return ((TextView) riga.findViewById(R.id.idContaRisposteGiusteR)).getText().toString();
    }

    /** Opens the memo {@code name} from its row, then RigaActivity through "visualizza". */
    private ActivityController<RigaActivity> study(DirActivity dir, String name) {
        FileActivity file = tap(dir, name);
        shadowOf(file).clickMenuItem(R.id.mrf_visualizza);
        return AppHost.<RigaActivity>follow(file);
    }

    /** Closes a screen as the system does after finish(). */
    private static void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        AppHost.settle();
    }

    /** Picks {@code colour} in the ColorActivity that {@code screen} started and saves it. */
    private static ColorActivity pick(Activity screen, int colour) {
        ColorActivity picker = AppHost.<ColorActivity>follow(screen).get();
        picker.alphaSeek.setProgress(Color.alpha(colour));
        picker.redSeek.setProgress(Color.red(colour));
        picker.greenSeek.setProgress(Color.green(colour));
        picker.blueSeek.setProgress(Color.blue(colour));
        picker.saveButton.performClick();
        assertTrue(picker.isFinishing());
        return picker;
    }

    // ------------------------------------------------------------------------- 1. FileActivity

    @Test
    public void aMemoTappedInTheFolderIsReadInFileActivityWithSizeStyleSpacingAndReset() throws Exception {
        memo("Verbi.txt", "amare\nvedere\nsentire\n");
        FileActivity file = tap(mainFolder(), "Verbi.txt");

        assertEquals("Verbi", file.getTitle().toString());
        EditText text = file.findViewById(R.id.fullscreen_content);
        assertEquals("amare\nvedere\nsentire\n", text.getText().toString());

        int[] sizes = {R.id.mrf_dimens_char_12, R.id.mrf_dimens_char_14, R.id.mrf_dimens_char_16, R.id.mrf_dimens_char_18,
                R.id.mrf_dimens_char_20, R.id.mrf_dimens_char_22, R.id.mrf_dimens_char_24, R.id.mrf_dimens_char_26,
                R.id.mrf_dimens_char_28, R.id.mrf_dimens_char_30, R.id.mrf_dimens_char_32, R.id.mrf_dimens_char_34};
        for (int i = 0; i < sizes.length; i++) {
            shadowOf(file).clickMenuItem(sizes[i]);
            AppHost.settle();
            assertEquals(12f + 2 * i, text.getTextSize(), 0.01f);
            assertEquals(12 + 2 * i, prefs().getInt("key_dimensTesto", 0));
            assertTrue(file.optionsMenu.findItem(sizes[i]).isChecked());
        }

        shadowOf(file).clickMenuItem(R.id.mrf_stile_grassetto);
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        shadowOf(file).clickMenuItem(R.id.mrf_stile_corsivo);
        assertEquals(Typeface.ITALIC, text.getTypeface().getStyle());
        assertEquals(2, prefs().getInt("key_stile", 0));
        AppHost.settle();
        assertTrue(file.optionsMenu.findItem(R.id.mrf_stile_corsivo).isChecked());

        shadowOf(file).clickMenuItem(R.id.mrf_separa_righe);
        assertEquals("amare\n\nvedere\n\nsentire\n\n", text.getText().toString());

        shadowOf(file).clickMenuItem(R.id.mrf_ripristino);
        assertEquals(18f, text.getTextSize(), 0.01f);
        assertEquals(Typeface.NORMAL, text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle());
        assertEquals(-12108480, text.getCurrentTextColor());
        assertEquals(1, prefs().getInt("key_stile", 0));
        AppHost.settle();
        assertTrue(file.optionsMenu.findItem(R.id.mrf_dimens_char_18).isChecked());
        assertTrue(file.optionsMenu.findItem(R.id.mrf_stile_normale).isChecked());
    }

    @Test
    public void theThreeColoursArePickedInColorActivityAndPaintTheMemoOrAreCancelled() throws Exception {
        memo("Colori.txt", "rosso\nverde\n");
        FileActivity file = tap(mainFolder(), "Colori.txt");
        EditText text = file.findViewById(R.id.fullscreen_content);

        shadowOf(file).clickMenuItem(R.id.mrf_colore_testo);
        Intent started = shadowOf(file).peekNextStartedActivity();
        assertEquals(1, started.getIntExtra("OGGETTO", 0));
        assertEquals(147, started.getIntExtra("REQUEST", 0));
        giveBack(file, pick(file, 0xFFC80A14));
        assertEquals(0xFFC80A14, text.getCurrentTextColor());
        assertEquals(0xFFC80A14, prefs().getInt("key_coloreTesto", 0));

        shadowOf(file).clickMenuItem(R.id.mrf_colore_sfondo_testo);
        giveBack(file, pick(file, 0xFF102030));
        assertEquals(0xFF102030, ((ColorDrawable) text.getBackground()).getColor());

        shadowOf(file).clickMenuItem(R.id.mrf_colore_sfondo);
        giveBack(file, pick(file, 0xFF405060));
        View page = file.findViewById(R.id.idCoordinatorLayoutF);
        assertEquals(0xFF405060, ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(0xFF405060, prefs().getInt("key_coloreSfondo", 0));

        // Back in the picker leaves the colour as it was.
        shadowOf(file).clickMenuItem(R.id.mrf_colore_testo);
        ColorActivity picker = AppHost.<ColorActivity>follow(file).get();
        picker.redSeek.setProgress(1);
        picker.onBackPressed();
        giveBack(file, picker);
        assertEquals("Azione annullata", snackbar(file));
        assertEquals(0xFFC80A14, text.getCurrentTextColor());
    }

    @Test
    public void returnToFileOnOpensTheMemoAtTheNextStartAndOffGoesBackToTheFolder() throws Exception {
        File memo = memo("Ritorno.txt", "uno\ndue\n");
        FileActivity file = tap(mainFolder(), "Ritorno.txt");
        shadowOf(file).clickMenuItem(R.id.mrf_ritorno_si);
        AppHost.settle();
        assertEquals(1, prefs().getInt("key_ritornoFile", 0));
        assertEquals(memo.getAbsolutePath(), prefs().getString("key_pathFileRitorno", null));
        assertTrue(file.optionsMenu.findItem(R.id.mrf_ritorno_si).isChecked());

        FileActivity again = AppHost.<FileActivity>follow(AppHost.launch().get()).get();
        assertEquals("Ritorno", again.getTitle().toString());
        assertEquals("uno\ndue\n", ((EditText) again.findViewById(R.id.fullscreen_content)).getText().toString());

        // Last seen line by line, it opens line by line.
        shadowOf(again).clickMenuItem(R.id.mrf_visualizza);
        AppHost.<RigaActivity>follow(again);
        MainActivity main = AppHost.launch().get();
        RigaActivity lines = AppHost.<RigaActivity>follow(main).get();
        assertEquals("uno", shown(lines));
        shadowOf(lines).clickMenuItem(R.id.mrf_ritorno_no);
        assertEquals(0, prefs().getInt("key_ritornoFile", 1));
        lines.onBackPressed();
        giveBack(main, lines);
        assertTrue(main.isFinishing());

        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        assertEquals("MY_MEMO", String.valueOf(dir.getSupportActionBar().getTitle()));
    }

    @Test
    public void visualizzaOpensTheMemoLineByLineAndItsReturnClosesFileActivity() throws Exception {
        memo("Righe.txt", "prima\nseconda\n");
        FileActivity file = tap(mainFolder(), "Righe.txt");
        shadowOf(file).clickMenuItem(R.id.mrf_visualizza);
        assertEquals(151, shadowOf(file).peekNextStartedActivity().getIntExtra("REQUEST", 0));
        RigaActivity riga = AppHost.<RigaActivity>follow(file).get();
        assertEquals("prima", shown(riga));
        assertEquals("Riga 1 di 2", subtitle(riga));

        riga.onBackPressed();
        giveBack(file, riga);
        assertTrue(file.isFinishing());
    }

    @Test
    public void anEmptyMemoOffersOnlyEditingAndALongPressOpensTheEditor() throws Exception {
        memo("Vuoto.txt", "");
        FileActivity file = tap(mainFolder(), "Vuoto.txt");
        EditText text = file.findViewById(R.id.fullscreen_content);
        assertEquals("Scrivi qui", text.getHint().toString());
        Menu menu = file.optionsMenu;
        assertNotNull(menu);
        for (int id : new int[] {R.id.mrf_dimens_char, R.id.mrf_stile, R.id.mrf_colori, R.id.mrf_visualizza,
                R.id.mrf_separa_righe, R.id.mrf_ritorno, R.id.mrf_ripristino}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.mrf_modifica).isVisible());

        text.performLongClick();
        Intent edit = shadowOf(file).peekNextStartedActivity();
        assertEquals(ModifyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(150, edit.getIntExtra("REQUEST", 0));
    }

    @Test
    public void aFileWithControlCharactersIsRefusedAsNotText() throws Exception {
        memo("Binario.txt", "testo\nab\u0001cd\n");
        DirActivity dir = mainFolder();
        FileActivity file = tap(dir, "Binario.txt");
        assertTrue(file.isFinishing());
        assertEquals("Il file non e' un file di testo", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------- 2. RigaActivity

    @Test
    public void rigaShowsOneLineAtATimeForwardAndBackWrappingInEachOrder() throws Exception {
        memo("Capitali.txt", "Roma\nParigi\nBerlino\n");
        RigaActivity riga = study(mainFolder(), "Capitali.txt").get();
        assertEquals("Capitali", riga.getTitle().toString());
        assertEquals("Roma", shown(riga));
        assertEquals("Riga 1 di 3", subtitle(riga));
        forward(riga);
        assertEquals("Parigi", shown(riga));
        assertEquals("Riga 2 di 3", subtitle(riga));
        forward(riga);
        forward(riga);
        assertEquals("Roma", shown(riga));
        back(riga);
        assertEquals("Berlino", shown(riga));
        assertEquals("Riga 3 di 3", subtitle(riga));

        shadowOf(riga).clickMenuItem(R.id.mr_ordina_fine);
        assertEquals("Berlino", shown(riga));
        assertEquals("Riga 1 di 3", subtitle(riga));
        forward(riga);
        assertEquals("Parigi", shown(riga));

        shadowOf(riga).clickMenuItem(R.id.mr_ordina_casuale);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            seen.add(shown(riga));
            forward(riga);
        }
        seen.sort(null);
        assertEquals(Arrays.asList("Berlino", "Parigi", "Roma"), seen);

        shadowOf(riga).clickMenuItem(R.id.mr_ordina_inizio);
        assertEquals("Roma", shown(riga));
    }

    @Test
    public void withAnswersOnALineIsMarkedKnownAndCountedThenTheAnswersAreReset() throws Exception {
        memo("Verbi.txt", "essere\navere\nfare\n");
        RigaActivity riga = study(mainFolder(), "Verbi.txt").get();
        CheckBox known = riga.findViewById(R.id.check_si_noR);
        assertEquals(View.INVISIBLE, known.getVisibility());

        shadowOf(riga).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        assertEquals(View.VISIBLE, known.getVisibility());
        assertEquals("Risposte note: 0/3 = 0%", counter(riga));

        known.performClick();
        assertTrue(known.isChecked());
        assertEquals("Risposte note: 1/3 = 33 %", counter(riga));
        forward(riga);
        assertFalse(known.isChecked());
        known.performClick();
        assertEquals("Risposte note: 2/3 = 66 %", counter(riga));
        back(riga);
        assertTrue(known.isChecked());
        assertEquals("110", new String(AppState.answers));

        shadowOf(riga).clickMenuItem(R.id.mr_azzera_risposte);
        assertEquals("Risposte note: 0/3 = 0%", counter(riga));
        assertFalse(known.isChecked());
        assertEquals("000", new String(AppState.answers));

        shadowOf(riga).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        assertEquals(View.INVISIBLE, known.getVisibility());
        assertNull(AppState.answers);
    }

    @Test
    public void answersSwitchedOffAndOnAgainStartUncheckedAndCountFromZero() throws Exception {
        memo("Verbi.txt", "essere\navere\nfare\n");
        RigaActivity riga = study(mainFolder(), "Verbi.txt").get();
        CheckBox known = riga.findViewById(R.id.check_si_noR);
        shadowOf(riga).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        known.performClick();
        shadowOf(riga).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        shadowOf(riga).clickMenuItem(R.id.mr_attiva_disattiva_risposte);

        assertFalse(known.isChecked());
        assertEquals("000", new String(AppState.answers));
        known.performClick();
        assertTrue(known.isChecked());
        assertEquals("Risposte note: 1/3 = 33 %", counter(riga));
        assertEquals("100", new String(AppState.answers));
    }

    @Test
    public void rigaHasTheSameMenusForSizeStyleColoursAndResetToTheFirstLine() throws Exception {
        memo("Menu.txt", "uno\ndue\n");
        RigaActivity riga = study(mainFolder(), "Menu.txt").get();
        TextView line = riga.findViewById(R.id.idDomandaR);

        shadowOf(riga).clickMenuItem(R.id.mrf_dimens_char_12);
        assertEquals(12f, line.getTextSize(), 0.01f);
        shadowOf(riga).clickMenuItem(R.id.mrf_stile_grassetto);
        assertEquals(Typeface.BOLD, line.getTypeface().getStyle());

        shadowOf(riga).clickMenuItem(R.id.mrf_colore_testo);
        assertEquals(152, shadowOf(riga).peekNextStartedActivity().getIntExtra("REQUEST", 0));
        giveBack(riga, pick(riga, 0xFF00AA00));
        assertEquals(0xFF00AA00, line.getCurrentTextColor());
        shadowOf(riga).clickMenuItem(R.id.mrf_colore_sfondo);
        assertEquals(154, shadowOf(riga).peekNextStartedActivity().getIntExtra("REQUEST", 0));
        giveBack(riga, pick(riga, 0xFF0000AA));
        View page = riga.findViewById(R.id.idCoordinatorLayoutR);
        assertEquals(0xFF0000AA, ((ColorDrawable) page.getBackground()).getColor());

        forward(riga);
        assertEquals("due", shown(riga));
        shadowOf(riga).clickMenuItem(R.id.mrf_ripristino);
        assertEquals("uno", shown(riga));
        assertEquals(18f, line.getTextSize(), 0.01f);
        assertEquals(-12108480, line.getCurrentTextColor());
    }

    @Test
    public void visualizzaFileFromRigaOpensTheWholeMemoAndSwitchesTheFileToIt() throws Exception {
        memo("Intero.txt", "a\nb\n");
        RigaActivity riga = study(mainFolder(), "Intero.txt").get();
        assertEquals(0, AppState.visibleRowFile);
        shadowOf(riga).clickMenuItem(R.id.mrf_visualizza);
        assertEquals(155, shadowOf(riga).peekNextStartedActivity().getIntExtra("REQUEST", 0));
        FileActivity file = AppHost.<FileActivity>follow(riga).get();
        assertEquals("a\nb\n", ((EditText) file.findViewById(R.id.fullscreen_content)).getText().toString());
        file.onBackPressed();
        giveBack(riga, file);
        assertTrue(riga.isFinishing());
        assertEquals(1, AppState.visibleRowFile);
    }

    @Test
    public void aMemoEmptiedSinceItWasStudiedIsNotOpenedLineByLine() throws Exception {
        File memo = memo("Niente.txt", "qualcosa\n");
        DirActivity dir = mainFolder();
        close(study(dir, "Niente.txt"));
        memo("Niente.txt", "");
        ListView list = dir.findViewById(R.id.id_FileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).name.equals("Niente.txt")) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(dir).getNextStartedActivity();
        assertEquals(RigaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(memo.getAbsolutePath(), next.getStringExtra("NOME_FILE"));
        // An activity that finishes in onCreate goes straight to onDestroy.
        ActivityController<RigaActivity> riga = Robolectric.buildActivity(RigaActivity.class, next).create();
        assertTrue(riga.get().isFinishing());
        assertEquals("File vuoto", ShadowToast.getTextOfLatestToast());
        riga.destroy();
    }

    // ----------------------------------------------------------------------- 3. ModifyActivity

    @Test
    public void salvaWritesTheEditedMemoAndFileActivityReloadsIt() throws Exception {
        File memo = memo("Lista.txt", "pane\nlatte\n");
        FileActivity file = tap(mainFolder(), "Lista.txt");
        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        ModifyActivity edit = AppHost.<ModifyActivity>follow(file).get();
        assertEquals("Lista", String.valueOf(edit.getSupportActionBar().getTitle()));
        assertEquals("Modifica", String.valueOf(edit.getSupportActionBar().getSubtitle()));
        EditText editor = edit.findViewById(R.id.fullscreen_contentM);
        assertEquals("pane\nlatte\n", editor.getText().toString());

        editor.setText("pane\nlatte\nuova\n");
        shadowOf(edit).clickMenuItem(R.id.cab_grid_salva);
        assertTrue(edit.isFinishing());
        assertEquals("pane\nlatte\nuova\n", read(memo));
        giveBack(file, edit);
        assertEquals("Testo salvato", snackbar(file));
        assertEquals("pane\nlatte\nuova\n", ((EditText) file.findViewById(R.id.fullscreen_content)).getText().toString());
    }

    @Test
    public void unchangedSalvaAndAnnullaLeaveTheMemoAndSaySo() throws Exception {
        File memo = memo("Fermo.txt", "sasso\n");
        FileActivity file = tap(mainFolder(), "Fermo.txt");

        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        ModifyActivity edit = AppHost.<ModifyActivity>follow(file).get();
        shadowOf(edit).clickMenuItem(R.id.cab_grid_salva);
        assertEquals(2, shadowOf(edit).getResultCode());
        giveBack(file, edit);
        assertEquals("Testo non modificato", snackbar(file));

        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        edit = AppHost.<ModifyActivity>follow(file).get();
        shadowOf(edit).clickMenuItem(R.id.cab_grid_annulla);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(edit).getResultCode());
        giveBack(file, edit);
        assertEquals("Azione annullata", snackbar(file));
        assertEquals("sasso\n", read(memo));
    }

    @Test
    public void backWithChangesAsksToSaveNoKeepsTheMemoYesSavesIt() throws Exception {
        File memo = memo("Domanda.txt", "prima\n");
        FileActivity file = tap(mainFolder(), "Domanda.txt");

        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        ModifyActivity edit = AppHost.<ModifyActivity>follow(file).get();
        ((EditText) edit.findViewById(R.id.fullscreen_contentM)).setText("dopo\n");
        edit.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(edit.isFinishing());
        assertEquals("prima\n", read(memo));
        giveBack(file, edit);
        assertEquals("Azione annullata", snackbar(file));

        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        edit = AppHost.<ModifyActivity>follow(file).get();
        ((EditText) edit.findViewById(R.id.fullscreen_contentM)).setText("dopo\n");
        shadowOf(edit).clickMenuItem(R.id.cab_grid_annulla);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("dopo\n", read(memo));
        giveBack(file, edit);
        assertEquals("Testo salvato", snackbar(file));
        assertEquals("dopo\n", ((EditText) file.findViewById(R.id.fullscreen_content)).getText().toString());
    }

    @Test
    public void aSaveThatCannotWriteIsReportedAsFailed() throws Exception {
        File memo = memo("Sparito.txt", "x\n");
        FileActivity file = tap(mainFolder(), "Sparito.txt");
        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        ModifyActivity edit = AppHost.<ModifyActivity>follow(file).get();
        // Meanwhile the memo's place is taken by a folder.
        assertTrue(memo.delete());
        assertTrue(memo.mkdir());
        ((EditText) edit.findViewById(R.id.fullscreen_contentM)).setText("y\n");
        shadowOf(edit).clickMenuItem(R.id.cab_grid_salva);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        giveBack(file, edit);
        assertEquals("Salvataggio fallito", snackbar(file));
    }

    @Test
    public void aSpacedMemoIsSavedWithItsOwnLinesNotTheSpacing() throws Exception {
        File memo = memo("Spazi.txt", "a\n\nb\n");
        FileActivity file = tap(mainFolder(), "Spazi.txt");
        shadowOf(file).clickMenuItem(R.id.mrf_separa_righe);
        shadowOf(file).clickMenuItem(R.id.mrf_modifica);
        ModifyActivity edit = AppHost.<ModifyActivity>follow(file).get();
        EditText editor = edit.findViewById(R.id.fullscreen_contentM);
        assertEquals("a\n\n\n\nb\n\n", editor.getText().toString());
        editor.setText("a\n\n\n\nb\n\nc\n\n");
        shadowOf(edit).clickMenuItem(R.id.cab_grid_salva);
        assertEquals("a\n\nb\nc\n", read(memo));
    }

    // ------------------------------------------------------- 4. Per-file options and answers

    @Test
    public void eachMemoKeepsItsOwnOrderViewAndAnswersAndAnotherMemoOpensWithItsOwn() throws Exception {
        memo("Storia.txt", "Roma\nAtene\nCartagine\n");
        memo("Geografia.txt", "Po\nTevere\n");
        DirActivity dir = mainFolder();

        FileActivity whole = tap(dir, "Storia.txt");
        shadowOf(whole).clickMenuItem(R.id.mrf_separa_righe);
        shadowOf(whole).clickMenuItem(R.id.mrf_visualizza);
        ActivityController<RigaActivity> storia = AppHost.<RigaActivity>follow(whole);
        shadowOf(storia.get()).clickMenuItem(R.id.mr_ordina_fine);
        shadowOf(storia.get()).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        ((CheckBox) storia.get().findViewById(R.id.check_si_noR)).performClick();
        close(storia);

        FileActivity geografia = tap(dir, "Geografia.txt");
        assertEquals("Po\nTevere\n", ((EditText) geografia.findViewById(R.id.fullscreen_content)).getText().toString());
        shadowOf(geografia).clickMenuItem(R.id.mrf_visualizza);
        RigaActivity lines = AppHost.<RigaActivity>follow(geografia).get();
        assertEquals("Po", shown(lines));
        assertEquals(View.INVISIBLE, lines.findViewById(R.id.check_si_noR).getVisibility());

        RigaActivity again = tap(dir, "Storia.txt");
        assertEquals("Cartagine", shown(again));
        CheckBox known = again.findViewById(R.id.check_si_noR);
        assertEquals(View.VISIBLE, known.getVisibility());
        assertTrue(known.isChecked());
        assertEquals("Risposte note: 1/3 = 33 %", counter(again));
        shadowOf(again).clickMenuItem(R.id.mrf_visualizza);
        FileActivity spaced = AppHost.<FileActivity>follow(again).get();
        assertEquals("Roma\n\nAtene\n\nCartagine\n\n", ((EditText) spaced.findViewById(R.id.fullscreen_content)).getText().toString());
    }

    /** Back in the main folder ends the session; returns the answers file then written. */
    private String endSession(DirActivity dir) throws Exception {
        File answers = new File(app.getFilesDir(), "Risposte.txt");
        answers.delete();
        dir.onBackPressed();
        long end = System.currentTimeMillis() + 30000;
        while (!(answers.exists() && read(answers).endsWith("\n")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Thread.sleep(1000);
        return answers.exists() ? read(answers) : null;
    }

    @Test
    public void theOptionsAndAnswersAreSavedAtTheEndOfTheSessionAndReadBackAtTheNextStart() throws Exception {
        File vista = memo("Vista.txt", "solo\nvista\n");
        File storia = memo("Storia.txt", "Roma\nAtene\nCartagine\n");
        File vecchio = memo("Vecchio.txt", "via\n");
        memo("Letto.txt", "solo letto\n");

        // A session where a memo was only looked at line by line: its view alone is saved.
        DirActivity dir = mainFolder();
        close(study(dir, "Vista.txt"));
        String line = "100<FILE_RISPOSTE>" + vista.getAbsolutePath() + "</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>";
        assertEquals(line + "\n", endSession(dir));

        // The next start is a new process: the sheets come only from the answers file.
        AppState.answerSheets.clear();
        dir = mainFolder();
        ActivityController<RigaActivity> lines = row(dir, "Vista.txt");
        assertEquals("solo", shown(lines.get()));
        close(lines);
        FileActivity whole = tap(dir, "Storia.txt");
        shadowOf(whole).clickMenuItem(R.id.mrf_separa_righe);
        shadowOf(whole).clickMenuItem(R.id.mrf_visualizza);
        ActivityController<RigaActivity> riga = AppHost.<RigaActivity>follow(whole);
        shadowOf(riga.get()).clickMenuItem(R.id.mr_ordina_fine);
        shadowOf(riga.get()).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        ((CheckBox) riga.get().findViewById(R.id.check_si_noR)).performClick();
        close(riga);
        // A memo deleted since, and one only read whole with the defaults, are not kept.
        close(study(dir, "Vecchio.txt"));
        assertTrue(vecchio.delete());
        tap(dir, "Letto.txt");
        List<String> saved = Arrays.asList(endSession(dir).split("\n"));
        saved.sort(null);
        assertEquals(Arrays.asList(line,
                "201<FILE_RISPOSTE>" + storia.getAbsolutePath() + "</FILE_RISPOSTE><RISPOSTE>001</RISPOSTE>"), saved);

        AppState.answerSheets.clear();
        RigaActivity again = tap(mainFolder(), "Storia.txt");
        assertEquals("Cartagine", shown(again));
        assertTrue(((CheckBox) again.findViewById(R.id.check_si_noR)).isChecked());
        assertEquals("Risposte note: 1/3 = 33 %", counter(again));
        shadowOf(again).clickMenuItem(R.id.mrf_visualizza);
        FileActivity spaced = AppHost.<FileActivity>follow(again).get();
        assertEquals("Roma\n\nAtene\n\nCartagine\n\n", ((EditText) spaced.findViewById(R.id.fullscreen_content)).getText().toString());
    }

    // ------------------------------------------------------------------------------ the rules

    @Test
    public void theOrderListsAreNaturalReversedOrEightyPercentRandomThenTheRestInFileOrder() throws Exception {
        memo("Dieci.txt", "r0\nr1\nr2\nr3\nr4\nr5\nr6\nr7\nr8\nr9\n");
        RigaActivity riga = study(mainFolder(), "Dieci.txt").get();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), riga.ordine);
        shadowOf(riga).clickMenuItem(R.id.mr_ordina_fine);
        assertEquals(Arrays.asList(9, 8, 7, 6, 5, 4, 3, 2, 1, 0), riga.ordine);
        for (int round = 0; round < 5; round++) {
            shadowOf(riga).clickMenuItem(R.id.mr_ordina_casuale);
            List<Integer> order = new ArrayList<Integer>(riga.ordine);
            assertEquals("r" + order.get(0), shown(riga));
            List<Integer> sorted = new ArrayList<>(order);
            sorted.sort(null);
            assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), sorted);
            assertTrue(order.toString(), order.get(8) < order.get(9));
        }
    }

    @Test
    public void answersThatNoLongerFitTheMemoStartAgainFromNone() throws Exception {
        File storia = memo("Storia.txt", "Roma\nAtene\nCartagine\n");
        DirActivity dir = mainFolder();
        ActivityController<RigaActivity> riga = study(dir, "Storia.txt");
        shadowOf(riga.get()).clickMenuItem(R.id.mr_attiva_disattiva_risposte);
        ((CheckBox) riga.get().findViewById(R.id.check_si_noR)).performClick();
        close(riga);

        memo("Storia.txt", "Roma\nAtene\nCartagine\nSparta\n");
        RigaActivity again = tap(dir, "Storia.txt");
        assertEquals("Risposte note: 0/4 = 0 %", counter(again));
        assertFalse(((CheckBox) again.findViewById(R.id.check_si_noR)).isChecked());
        assertEquals("0000", new String(AppState.answerSheets.get(storia.getAbsolutePath()).answers));
    }

    @Test
    public void theAnswersFileIsReadLineByLineBadFlagsFallBackAndABrokenLineEndsTheRead() throws Exception {
        File a = memo("A.txt", "uno\ndue\n");
        File b = memo("B.txt", "uno\ndue\n");
        File c = memo("C.txt", "uno\n");
        try (java.io.OutputStream out = app.openFileOutput("Risposte.txt", Context.MODE_PRIVATE)) {
            out.write(("901<FILE_RISPOSTE>" + a + "</FILE_RISPOSTE><RISPOSTE>10</RISPOSTE>\n"
                    + "31x<FILE_RISPOSTE>" + b + "</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>\n"
                    + "riga rotta\n"
                    + "200<FILE_RISPOSTE>" + c + "</FILE_RISPOSTE><RISPOSTE>1</RISPOSTE>\n").getBytes(StandardCharsets.UTF_8));
        }
        DirActivity dir = mainFolder();

        // order 9 is read as natural, view 0 opens the lines, answers "10".
        RigaActivity ra = tap(dir, "A.txt");
        assertEquals("uno", shown(ra));
        assertEquals("Risposte note: 1/2 = 50 %", counter(ra));
        // view 1 opens the whole memo; spacing 'x' is read as not spaced; ASSENTE is no answers.
        FileActivity fb = tap(dir, "B.txt");
        assertEquals("uno\ndue\n", ((EditText) fb.findViewById(R.id.fullscreen_content)).getText().toString());
        assertEquals(3, AppState.rowOrder);
        assertFalse(AppState.answersLoaded);
        // the line after the broken one was never read: C opens with the defaults.
        FileActivity fc = tap(dir, "C.txt");
        assertEquals("uno\n", ((EditText) fc.findViewById(R.id.fullscreen_content)).getText().toString());
    }
}
