/*
 * Exercises the folder browser end to end under Robolectric, on real folders and files under the
 * app's MY_MEMO external folder. It covers browsing, opening each kind of row, list and photo
 * options stored in preferences, new folder, new memo and rename, delete, copy or cut then paste,
 * share and feedback, camera shots, and the selection rules. boot seeds a Prova folder with one
 * file of each kind and resets the static AppState fields, which outlive each test. The helpers
 * mimic the user: tap clicks a row and starts what it asked for, and follow records that request's
 * code so giveBack can later deliver the child's result to the right parent. settle waits for
 * background work and the list's scan timer after each step.
 */
package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import app.ui.AppState;
import app.ui.PhotoThumbnails;
import app.ui.AnswerSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the folder browser and what it starts, on real folders and files under MY_MEMO. */
@RunWith(RobolectricTestRunner.class)
public class DirActivityTest {

    /**
     * The application returned by AppHost.boot, used for preferences, the package manager and
     * WorkManager.
     */
    private Application app;
    private File root;
    /**
     * The Prova folder that boot fills before each test.
     */
    private File prova;

    @Before
    public void boot() throws IOException {
        app = AppHost.boot();
        // The FileProvider as the manifest declares it (with its paths meta-data and URI grants).
        Robolectric.buildContentProvider(FileProvider.class).create();
        // AppState is static across tests: start from the idle selection and paste state.
        AppState.cabState = 1;
        AppState.keepSelection = 0;
        AppState.cabSelectionKind = 0;
        AppState.cabAction = 0;
        AppState.pasteSource = 0;
        AppState.rescanPending = 0;
        AppState.selectedFileCount = 0;
        AppState.selectedEntries.clear();
        AppState.reloadOnReturn = false;
        AppState.recolorOnReturn = false;
        AppState.cameraOpen = false;
        // The user's folder, there before the app starts.
        root = app.getExternalFilesDir("MY_MEMO");
        prova = new File(root, "Prova");
        // Prova holds the subfolder Sotto, with files of 1 and 2 bytes, and six files, one of each
        // kind. Its subtitle is therefore "1 cartella - 6 files".
        write(new File(prova, "Sotto/a.txt"), "a");
        write(new File(prova, "Sotto/b.txt"), "bb");
        write(new File(prova, "nota.txt"), "riga uno\nriga due\n");
        write(new File(prova, "foto.jpg"), "jpg");
        write(new File(prova, "brano.mp3"), "mp3");
        write(new File(prova, "film.mp4"), "mp4");
        write(new File(prova, "test.quiz"), "quiz");
        write(new File(prova, "doc.pdf"), "pdf");
    }

    // ---------------------------------------------------------------- job 1: browse

    @Test
    public void browseListsKindsCountsAndSubtitleGoesIntoASubfolderAndBackEndsTheSession() {
        DirActivity main = openMain();
        assertEquals("MY_MEMO", main.getSupportActionBar().getTitle());

        DirActivity dir = tap(main, "Prova");
        assertEquals("Prova", dir.getSupportActionBar().getTitle());
        assertEquals("1 cartella - 6 files", dir.getSupportActionBar().getSubtitle());
        // The folder is listed before the files.
        assertEquals(List.of("Sotto", "nota.txt", "foto.jpg", "brano.mp3", "film.mp4", "test.quiz", "doc.pdf"), names(dir));
        // The folder row shows how many entries it holds: Sotto has two.
        assertEquals("( 2 )", text(row(dir, "Sotto"), R.id.id_numero_elementi));
        assertEquals(R.drawable.icona_cartella, icon(row(dir, "Sotto")));
        assertEquals(R.drawable.icona_txt, icon(row(dir, "nota.txt")));
        // A photo shows its own thumbnail in place of an icon.
        assertTrue(((ImageView) row(dir, "foto.jpg").findViewById(R.id.id_icona)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.icona_audio, icon(row(dir, "brano.mp3")));
        assertEquals(R.drawable.icona_video, icon(row(dir, "film.mp4")));
        assertEquals(R.drawable.ic_baseline_help_outline_48, icon(row(dir, "test.quiz")));
        assertEquals(R.drawable.icona_pdf, icon(row(dir, "doc.pdf")));

        // The main folder has no up arrow; a subfolder does.
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue((dir.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up on a subfolder starts a new DirActivity on the main folder's path.
        assertTrue(shadowOf(dir).clickMenuItem(android.R.id.home));
        assertEquals(root.getAbsolutePath(), started(dir, DirActivity.class).getStringExtra("NOME_DIR"));

        DirActivity sotto = tap(dir, "Sotto");
        // A folder with no subfolders shows only the file count.
        assertEquals("2 files", sotto.getSupportActionBar().getSubtitle());
        sotto.onBackPressed();
        assertTrue(sotto.isFinishing());
        // Back finishes the subfolder and its result goes to Prova's screen, which keeps its
        // title.
        giveBack(dir, sotto);
        assertEquals("Prova", dir.getSupportActionBar().getTitle());

        dir.onBackPressed();
        giveBack(main, dir);
        // Counts the ServerWorker jobs so far, so the one added by leaving the app can be seen.
        int closes = serverWork();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Five seconds later ShutdownJob("BACK") tidies up and sends the close to the server.
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s until one more job tagged ServerWorker appears.
        while (serverWork() == closes && System.currentTimeMillis() < end) {
            sleep(200);
        }
        assertEquals(closes + 1, serverWork());
    }


    @Test
    public void aFolderScreenRestartedWithoutTheMainFolderPathClosesTheApp() {
        // A new process brings the folder screen back before MainActivity has read the main folder.
        AppState.mainFolderPath = null;
        Intent intent = new Intent(app, DirActivity.class).putExtra("NOME_DIR", prova.getPath());
        // setup runs create through resume. With no main folder path, the screen finishes itself.
        DirActivity dir = Robolectric.buildActivity(DirActivity.class, intent).setup().get();
        assertTrue(dir.isFinishing());
    }

    @Test
    public void aFolderOfMoreThanAHundredItemsIsReadBehindAProgressDialog() throws IOException {
        // 101 entries, one more than a hundred.
        for (int i = 0; i < 101; i++) {
            write(new File(prova, String.format("Grande/n%03d.txt", i)), "n");
        }
        DirActivity dir = tap(openMain(), "Prova");
        assertEquals("( 101 )", text(row(dir, "Grande"), R.id.id_numero_elementi));
        // click and follow are split here so progressDialog can be read before settle lets the
        // reading finish.
        click(dir, "Grande");
        DirActivity big = follow(dir);
        ProgressDialog dialog = big.progressDialog;
        assertNotNull(dialog);
        // The bar's maximum is the folder's entry count.
        assertEquals(101, dialog.getMax());
        settle();
        // Once the reading ends, the dialog is gone and the list holds all 101 names.
        assertFalse(dialog.isShowing());
        assertEquals("101 files", big.getSupportActionBar().getSubtitle());
        assertEquals(101, names(big).size());
    }

    // ---------------------------------------------------------------- job 2: a row opens what it holds

    @Test
    public void aRowOpensItsFolderMemoPhotoAudioVideoQuizOrViewer() throws Exception {
        write(new File(prova, "libro.txt"), "capitolo\n");
        write(new File(prova, "zeta.jpg"), "jpg");
        // An encrypted file, to check that tapping it opens nothing.
        write(new File(prova, "chiuso.txt.cripto"), "x");
        // The memo view option saved for nota.txt on an earlier visit: line by line (0).
        AnswerSheet saved = new AnswerSheet();
        saved.visibleRowFile = 0;
        saved.rowOrder = 2;
        AppState.answerSheets.put(new File(prova, "nota.txt").getAbsolutePath(), saved);
        // Gives the shadow MIME map the pdf type, so the document's type can be resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DirActivity dir = tap(openMain(), "Prova");

        click(dir, "Sotto");
        Intent next = started(dir, DirActivity.class);
        assertEquals(new File(prova, "Sotto").getAbsolutePath(), next.getStringExtra("NOME_DIR"));
        // The subfolder is started with its entry count and a request code of 105 in the extras.
        assertEquals(2, next.getIntExtra("NUM_ELEMENTI", -1));
        assertEquals(105, next.getIntExtra("REQUEST", 0));

        click(dir, "nota.txt");
        next = started(dir, RigaActivity.class);
        assertEquals(new File(prova, "nota.txt").getAbsolutePath(), next.getStringExtra("NOME_FILE"));
        assertEquals(106, next.getIntExtra("REQUEST", 0));
        // nota.txt has a saved sheet with visibleRowFile 0, so RigaActivity opens and rowOrder is
        // taken from the sheet (2).
        assertEquals(2, AppState.rowOrder);
        click(dir, "libro.txt");
        next = started(dir, FileActivity.class);
        assertEquals(new File(prova, "libro.txt").getAbsolutePath(), next.getStringExtra("NOME_FILE"));
        assertEquals(107, next.getIntExtra("REQUEST", 0));
        // libro.txt has no saved sheet, so FileActivity opens, rowOrder is 1, and the tapped file
        // is kept as currentFile.
        assertEquals(1, AppState.rowOrder);
        assertEquals(new File(prova, "libro.txt"), dir.currentFile);

        click(dir, "zeta.jpg");
        started(dir, FotoActivity.class);
        // The photo list holds the folder's two photos, and the index points at the one tapped.
        assertEquals(2, PhotoThumbnails.photoList.size());
        assertEquals("zeta.jpg", PhotoThumbnails.photoList.get(PhotoThumbnails.bitmapIndex).name);

        click(dir, "brano.mp3");
        next = started(dir, AudioRipActivity.class);
        assertEquals(prova.getAbsolutePath(), next.getStringExtra("NOME_DIR"));
        assertEquals("brano.mp3", next.getStringExtra("NOME_BRANO"));

        click(dir, "film.mp4");
        next = started(dir, VideoActivity.class);
        assertEquals(prova.getAbsolutePath(), next.getStringExtra("NOME_DIR"));
        assertEquals("film.mp4", next.getStringExtra("NOME_VIDEO"));

        click(dir, "test.quiz");
        next = started(dir, QuizActivity0.class);
        assertEquals("Prova", next.getStringExtra("NOME_CARTELLA"));
        assertEquals(new File(prova, "test.quiz"), next.getSerializableExtra("FILE_QUIZ"));

        // An encrypted file opens nothing: it is decoded from the selection bar.
        click(dir, "chiuso.txt.cripto");
        assertNull(shadowOf(dir).getNextStartedActivity());
        assertEquals(dir.getString(R.string.toast_click_lungo), ShadowToast.getTextOfLatestToast());

        // Any other document goes to the app that views its type, or to the error page without one.
        click(dir, "doc.pdf");
        // With no app for pdf yet, the tap goes to the message page with function 80.
        next = started(dir, MessageActivity.class);
        assertEquals(80, next.getIntExtra("FUNZIONE", 0));
        // Installs a viewer whose filter accepts VIEW of content URIs of type application/pdf.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.pdf", "com.example.pdf.Viewer"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.pdf", "com.example.pdf.Viewer"), filter);
        click(dir, "doc.pdf");
        Intent view = shadowOf(dir).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets the FileProvider URI, with read permission granted on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(providerUri(new File(prova, "doc.pdf")), view.getData());
    }

    // ---------------------------------------------------------------- job 3: list options

    @Test
    public void sortAndSizesFromTheMenuRedrawTheListAndAreStored() throws IOException {
        write(new File(prova, "alfa.txt"), "alfa");
        // alfa.txt is newer (2,000,000,000,000 ms) than nota.txt (1,000,000,000,000 ms), so the
        // name orders and the date orders can be told apart.
        new File(prova, "alfa.txt").setLastModified(2_000_000_000_000L);
        new File(prova, "nota.txt").setLastModified(1_000_000_000_000L);
        DirActivity dir = tap(openMain(), "Prova");
        // The default order is by name, A to Z: key_ordineDIR is 0 again after dir_ordine_nome_az
        // below.
        assertEquals(List.of("alfa.txt", "nota.txt"), memos(dir));

        menu(dir, R.id.dir_ordine_nome_za);
        assertEquals(List.of("nota.txt", "alfa.txt"), memos(dir));
        // The folder stays first even in Z to A order.
        assertEquals("Sotto", names(dir).get(0));
        assertEquals(2, prefs().getInt("key_ordineDIR", -1));
        assertTrue(shownMenu(dir).findItem(R.id.dir_ordine_nome_za).isChecked());
        menu(dir, R.id.dir_ordine_data_meno);
        // The date orders put the older nota.txt first for dir_ordine_data_meno, and the newer
        // alfa.txt first for dir_ordine_data_piu, which is stored as 3.
        assertEquals(List.of("nota.txt", "alfa.txt"), memos(dir));
        menu(dir, R.id.dir_ordine_data_piu);
        assertEquals(List.of("alfa.txt", "nota.txt"), memos(dir));
        assertEquals(3, prefs().getInt("key_ordineDIR", -1));
        menu(dir, R.id.dir_ordine_nome_az);
        assertEquals(List.of("alfa.txt", "nota.txt"), memos(dir));
        assertEquals(0, prefs().getInt("key_ordineDIR", -1));

        // Sizes are hidden by default.
        assertEquals("", text(row(dir, "nota.txt"), R.id.id_byte_elemento));
        menu(dir, R.id.dir_dimensione_presente);
        // "riga uno\n" and "riga due\n" are 9 bytes each, 18 in all; the text has two spaces
        // before Byte. Folder rows show no size.
        assertEquals("18  Byte", text(row(dir, "nota.txt"), R.id.id_byte_elemento));
        assertEquals("", text(row(dir, "Sotto"), R.id.id_byte_elemento));
        assertEquals(1, prefs().getInt("key_dirDimensioneFile", -1));
        assertTrue(shownMenu(dir).findItem(R.id.dir_dimensione_presente).isChecked());
        menu(dir, R.id.dir_dimensione_assente);
        assertEquals("", text(row(dir, "nota.txt"), R.id.id_byte_elemento));
        assertEquals(0, prefs().getInt("key_dirDimensioneFile", -1));
    }

    @Test
    public void photoOptionsAreStoredAndResetRestoresTheDefaults() {
        DirActivity dir = tap(openMain(), "Prova");
        menu(dir, R.id.dir_didascalie_presenti);
        menu(dir, R.id.dir_conta_foto_assente);
        menu(dir, R.id.dir_scroll_automatico);
        menu(dir, R.id.dir_scroll_3);
        menu(dir, R.id.dir_dimensione_presente);
        menu(dir, R.id.dir_ordine_nome_za);
        assertEquals(1, prefs().getInt("key_mostraDidascalie", -1));
        assertEquals(0, prefs().getInt("key_contaFoto", -1));
        assertEquals(1, prefs().getInt("key_scrollFoto", -1));
        assertEquals(3, prefs().getInt("key_timeScroll", -1));
        Menu shown = shownMenu(dir);
        assertTrue(shown.findItem(R.id.dir_didascalie_presenti).isChecked());
        assertTrue(shown.findItem(R.id.dir_conta_foto_assente).isChecked());
        assertTrue(shown.findItem(R.id.dir_scroll_automatico).isChecked());
        // The seconds submenu shows only while automatic scroll is chosen.
        assertTrue(shown.findItem(R.id.dir_scroll_secondi).isVisible());
        assertTrue(shown.findItem(R.id.dir_scroll_3).isChecked());

        // The reset writes the defaults back: captions 0, photo count 1, manual scroll 0, 5
        // seconds, sizes hidden, name order A to Z.
        menu(dir, R.id.dir_ripristino);
        assertEquals(0, prefs().getInt("key_mostraDidascalie", -1));
        assertEquals(1, prefs().getInt("key_contaFoto", -1));
        assertEquals(0, prefs().getInt("key_scrollFoto", -1));
        assertEquals(5, prefs().getInt("key_timeScroll", -1));
        assertEquals(0, prefs().getInt("key_dirDimensioneFile", -1));
        assertEquals(0, prefs().getInt("key_ordineDIR", -1));
        assertEquals("", text(row(dir, "nota.txt"), R.id.id_byte_elemento));
        assertEquals("Sotto", names(dir).get(0));
        shown = shownMenu(dir);
        assertTrue(shown.findItem(R.id.dir_scroll_manuale).isChecked());
        assertFalse(shown.findItem(R.id.dir_scroll_secondi).isVisible());
        // The reset also restores the default list background colour.
        assertEquals(-983056, background(dir));
    }

    @Test
    public void folderListAndGalleryColoursComeFromTheColourScreen() {
        DirActivity dir = tap(openMain(), "Prova");
        menu(dir, R.id.dir_colore_sfondo);
        ColorActivity colour = follow(dir);
        // The colour screen is started with OGGETTO 5 for the folder list; the gallery uses 4
        // below.
        assertEquals(5, colour.getIntent().getIntExtra("OGGETTO", 0));
        ((SeekBar) colour.findViewById(R.id.id_seekR)).setProgress(200);
        // id_button_2 confirms the colour picked on the seek bars.
        colour.findViewById(R.id.id_button_2).performClick();
        giveBack(dir, colour);
        // Read after giveBack; the red seek bar set to 200 shows in the picked colour.
        int picked = colour.selectedColor;
        assertEquals(200, Color.red(picked));
        assertEquals(picked, background(dir));
        assertEquals(picked, prefs().getInt("key_coloreSfondoDir", 0));

        menu(dir, R.id.dir_sfondo_galleria);
        colour = follow(dir);
        assertEquals(4, colour.getIntent().getIntExtra("OGGETTO", 0));
        ((SeekBar) colour.findViewById(R.id.id_seekG)).setProgress(100);
        colour.findViewById(R.id.id_button_2).performClick();
        giveBack(dir, colour);
        assertEquals(colour.selectedColor, prefs().getInt("key_coloreSfondoGalleria", 0));
        assertEquals(colour.selectedColor, AppState.galleryBackgroundColor);
        // The gallery colour is stored and kept in AppState, and the list background keeps the
        // earlier pick.
        assertEquals(picked, background(dir));

        // Back from the colour screen changes nothing and says so.
        menu(dir, R.id.dir_sfondo_galleria);
        colour = follow(dir);
        colour.onBackPressed();
        giveBack(dir, colour);
        assertSnackbar(dir, dir.getString(R.string.cab_azione_annullata));
    }

    // ---------------------------------------------------------------- job 4: new folder, new memo, rename

    @Test
    public void newFolderNewMemoAndRenameFromTheMenuAndTheSelectionBar() {
        DirActivity dir = tap(openMain(), "Prova");

        menu(dir, R.id.dir_new_dir);
        NewDFActivity df = follow(dir);
        // Brackets, spaces and digits are allowed in a folder name.
        confirm(df, "Appunti [2]");
        assertTrue(df.isFinishing());
        assertTrue(new File(prova, "Appunti [2]").isDirectory());
        giveBack(dir, df);
        // The subtitle counts the new folder.
        assertEquals("2 cartelle - 6 files", dir.getSupportActionBar().getSubtitle());
        assertTrue(names(dir).contains("Appunti [2]"));

        menu(dir, R.id.dir_new_file);
        df = follow(dir);
        confirm(df, "lezione_1");
        assertTrue(df.isFinishing());
        // The memo gets a .txt suffix and starts empty.
        assertEquals(0, new File(prova, "lezione_1.txt").length());
        assertTrue(new File(prova, "lezione_1.txt").isFile());
        giveBack(dir, df);
        assertTrue(names(dir).contains("lezione_1.txt"));

        longPress(dir, "lezione_1.txt");
        cab(dir, R.id.cab_rename);
        df = follow(dir);
        // The rename screen opens with the current name filled in.
        assertEquals("lezione_1.txt", ((EditText) df.findViewById(R.id.id_df_edit)).getText().toString());
        confirm(df, "Lezione (uno).txt");
        assertTrue(df.isFinishing());
        assertFalse(new File(prova, "lezione_1.txt").exists());
        assertTrue(new File(prova, "Lezione (uno).txt").isFile());
        giveBack(dir, df);
        assertTrue(names(dir).contains("Lezione (uno).txt"));
        assertFalse(names(dir).contains("lezione_1.txt"));
    }

    @Test
    public void namesAreRefusedForCharactersLengthClashesAndAnotherSuffix() {
        DirActivity dir = tap(openMain(), "Prova");
        menu(dir, R.id.dir_new_file);
        NewDFActivity df = follow(dir);
        // An empty name, a ? and a / are each refused with their own toast.
        confirm(df, "");
        assertEquals("Nome non valido", ShadowToast.getTextOfLatestToast());
        confirm(df, "nota?");
        assertEquals("Carattere non ammesso: ?", ShadowToast.getTextOfLatestToast());
        confirm(df, "a/b");
        assertEquals("Carattere non ammesso: /", ShadowToast.getTextOfLatestToast());
        // Files allow at most 40 characters, and folders 30 (below).
        confirm(df, "x".repeat(41));
        assertEquals("41 : Lunghezza massima 40 caratteri", ShadowToast.getTextOfLatestToast());
        // "nota" clashes with nota.txt because of the suffix the memo would get. The existing file
        // keeps its text.
        confirm(df, "nota");
        assertEquals("Il file esiste gia'", ShadowToast.getTextOfLatestToast());
        assertFalse(df.isFinishing());
        assertEquals("riga uno\nriga due\n", read(new File(prova, "nota.txt")));
        // Cancel gives the folder its "Azione annullata" snackbar.
        df.findViewById(R.id.id_df_annulla).performClick();
        giveBack(dir, df);
        assertSnackbar(dir, "Azione annullata");

        menu(dir, R.id.dir_new_dir);
        df = follow(dir);
        confirm(df, "y".repeat(31));
        assertEquals("31 : Lunghezza massima 30 caratteri", ShadowToast.getTextOfLatestToast());
        confirm(df, "Sotto");
        assertEquals("Il file esiste gia'", ShadowToast.getTextOfLatestToast());
        assertFalse(df.isFinishing());
        df.onBackPressed();
        // Back on this screen hands 205 back as its result code.
        assertEquals(205, shadowOf(df).getResultCode());
        giveBack(dir, df);

        // A renamed file keeps its suffix.
        longPress(dir, "nota.txt");
        cab(dir, R.id.cab_rename);
        df = follow(dir);
        confirm(df, "nota2");
        assertEquals("Il nuovo nome deve avere lo stesso suffisso", ShadowToast.getTextOfLatestToast());
        confirm(df, "nota2.md");
        assertEquals("Il nuovo nome deve avere lo stesso suffisso", ShadowToast.getTextOfLatestToast());
        confirm(df, "doc.pdf");
        assertEquals("Il nuovo nome deve avere lo stesso suffisso", ShadowToast.getTextOfLatestToast());
        // "nota2.TXT" is taken, so the suffix check ignores case.
        confirm(df, "nota2.TXT");
        assertTrue(df.isFinishing());
        assertTrue(new File(prova, "nota2.TXT").isFile());
    }

    // ---------------------------------------------------------------- job 5: delete

    @Test
    public void deleteAnEmptyFolderOneFileAndSeveralFiles() {
        // An empty folder, since a folder with content is refused elsewhere.
        new File(prova, "Vuota").mkdir();
        DirActivity dir = tap(openMain(), "Prova");

        longPress(dir, "Vuota");
        cab(dir, R.id.cab_elimina);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(prova, "Vuota").exists());
        assertSnackbar(dir, "Cartella cancellata");
        assertFalse(names(dir).contains("Vuota"));

        longPress(dir, "doc.pdf");
        cab(dir, R.id.cab_elimina);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(prova, "doc.pdf").exists());
        assertSnackbar(dir, "File cancellato");
        // Single deletes need no progress screen, and the subtitle drops to 5 files.
        assertEquals("1 cartella - 5 files", dir.getSupportActionBar().getSubtitle());

        longPress(dir, "brano.mp3");
        // Once the bar is open, taps add rows to the selection instead of opening them.
        click(dir, "film.mp4");
        click(dir, "test.quiz");
        cab(dir, R.id.cab_elimina);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Several files are deleted through FileProgressActivity with function 301.
        runProgress(dir, 301);
        assertFalse(new File(prova, "brano.mp3").exists());
        assertFalse(new File(prova, "film.mp4").exists());
        assertFalse(new File(prova, "test.quiz").exists());
        assertSnackbar(dir, "3 files cancellati");
        assertEquals(List.of("Sotto", "nota.txt", "foto.jpg"), names(dir));
    }

    // ---------------------------------------------------------------- job 6: copy or cut, then paste

    @Test
    public void copyAFolderAndSeveralFilesIntoAnotherFolderKeepsTheSources() {
        DirActivity dir = tap(openMain(), "Prova");
        longPress(dir, "Sotto");
        cab(dir, R.id.cab_copia);
        // Copy starts a DirActivity on the main folder, where the destination is chosen; its paste
        // bar title counts what is carried.
        DirActivity paste = next(dir);
        assertEquals(root.getAbsolutePath(), paste.dirPath);
        assertEquals("1 cartella", paste.pasteActionMode.getTitle());
        // Documenti is a folder under the main folder, which this test does not create.
        DirActivity docs = tap(paste, "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A folder copy runs with function 302, and the source stays in place.
        runProgress(docs, 302);
        assertEquals("bb", read(new File(root, "Documenti/Sotto/b.txt")));
        assertEquals("bb", read(new File(prova, "Sotto/b.txt")));
        assertSnackbar(docs, "Cartella copiata");
        assertTrue(names(docs).contains("Sotto"));
        // Once the paste is done, keepSelection is back to 0.
        assertEquals(0, AppState.keepSelection);

        longPress(dir, "nota.txt");
        click(dir, "doc.pdf");
        assertEquals("2 files", dir.titleView.getText().toString());
        cab(dir, R.id.cab_copia);
        paste = next(dir);
        assertEquals("2 files", paste.pasteActionMode.getTitle());
        docs = tap(paste, "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Several files are copied with function 304.
        runProgress(docs, 304);
        assertEquals("riga uno\nriga due\n", read(new File(root, "Documenti/nota.txt")));
        assertEquals("pdf", read(new File(root, "Documenti/doc.pdf")));
        assertTrue(new File(prova, "nota.txt").exists());
        assertTrue(new File(prova, "doc.pdf").exists());
        assertSnackbar(docs, "2 files copiati");
    }


    @Test
    public void aFolderScreenWhosePasteIsOverOpensItsPasteBarForTheNextPaste() {
        DirActivity dir = tap(openMain(), "Prova");
        longPress(dir, "nota.txt");
        cab(dir, R.id.cab_copia);
        DirActivity docs = tap(next(dir), "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        runProgress(docs, 302);
        assertSnackbar(docs, "File copiato");

        // A second copy; the same Documenti screen reads its folder again (a new order).
        longPress(dir, "doc.pdf");
        cab(dir, R.id.cab_copia);
        // Starts a new paste screen, but the paste below is made on the Documenti screen from the
        // first copy.
        next(dir);
        // Changing the order makes that Documenti screen read its folder again before it pastes.
        menu(docs, R.id.dir_ordine_nome_za);
        pasteBar(docs, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A single file copy also runs with function 302.
        runProgress(docs, 302);
        assertEquals("pdf", read(new File(root, "Documenti/doc.pdf")));
    }

    @Test
    public void cutAFileOrSeveralFilesAndPasteMovesThem() {
        DirActivity dir = tap(openMain(), "Prova");
        longPress(dir, "nota.txt");
        cab(dir, R.id.cab_taglia);
        DirActivity docs = tap(next(dir), "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A single file move runs with function 303 and removes the source.
        runProgress(docs, 303);
        assertEquals("riga uno\nriga due\n", read(new File(root, "Documenti/nota.txt")));
        assertFalse(new File(prova, "nota.txt").exists());
        assertSnackbar(docs, "File spostato");

        longPress(dir, "brano.mp3");
        click(dir, "film.mp4");
        cab(dir, R.id.cab_taglia);
        DirActivity music = tap(next(dir), "Musica");
        pasteBar(music, R.id.cab_incolla);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Several files are moved with function 305.
        runProgress(music, 305);
        assertTrue(new File(root, "Musica/brano.mp3").exists());
        assertTrue(new File(root, "Musica/film.mp4").exists());
        assertFalse(new File(prova, "brano.mp3").exists());
        assertFalse(new File(prova, "film.mp4").exists());
        assertSnackbar(music, "2 files spostati");
        assertTrue(names(music).containsAll(List.of("brano.mp3", "film.mp4")));
    }

    // ---------------------------------------------------------------- job 7: share, feedback

    @Test
    public void shareOneOrSeveralFilesAndSendTheFeedbackWithTheLog() {
        // Without an app for these intents there would be nothing to send to.
        installMailApp();
        DirActivity dir = tap(openMain(), "Prova");

        longPress(dir, "nota.txt");
        cab(dir, R.id.cab_condividi);
        Intent send = shadowOf(dir).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // One file is sent with SEND and its FileProvider URI as the stream.
        assertEquals(providerUri(new File(prova, "nota.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A RESULT_OK from the share app brings the snackbar.
        shadowOf(dir).receiveResult(send, Activity.RESULT_OK, null);
        settle();
        assertSnackbar(dir, "Condivisione eseguita");

        longPress(dir, "nota.txt");
        click(dir, "doc.pdf");
        cab(dir, R.id.cab_condividi);
        send = shadowOf(dir).getNextStartedActivity();
        // Two files are sent with SEND_MULTIPLE, their URIs in selection order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(List.of(providerUri(new File(prova, "nota.txt")), providerUri(new File(prova, "doc.pdf"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        menu(dir, R.id.dir_feedbak);
        Intent mail = shadowOf(dir).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Feedback attaches the log file, which must exist by then.
        assertTrue(AppState.logFile.exists());
        assertEquals(providerUri(AppState.logFile), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(dir).receiveResult(mail, Activity.RESULT_OK, null);
        settle();
        assertSnackbar(dir, "Grazie per il feedback");
    }

    // ---------------------------------------------------------------- job 8: new photo or video from the camera

    @Test
    public void newShotsFromTheCameraAppLandInTheFolder() throws IOException {
        // A test media store registered under the "media" authority, where rows are added by hand.
        MediaStoreRows media = Robolectric.buildContentProvider(MediaStoreRows.class).create("media").get();
        File dcim = new File(app.getExternalFilesDir(null), "DCIM");
        // A shot listed before the camera starts; it must not be copied into the folder.
        media.add("images", write(new File(dcim, "vecchia.jpg"), "old"));
        installApp(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, "com.example.camera.Photo");
        installApp(MediaStore.INTENT_ACTION_VIDEO_CAMERA, "com.example.camera.Video");
        DirActivity dir = tap(openMain(), "Prova");

        assertTrue(shadowOf(dir).clickMenuItem(R.id.dir_new_foto));
        Intent camera = shadowOf(dir).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        // The camera app saves a shot and the media store lists it.
        media.add("images", write(new File(dcim, "IMG_0001.jpg"), "shot"));
        // The new shot is copied into Prova before the camera's result arrives, so the test waits
        // up to 10 s for the file.
        waitForFile(new File(prova, "IMG_0001.jpg"));
        shadowOf(dir).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        assertEquals("shot", read(new File(prova, "IMG_0001.jpg")));
        // Only the shot taken after the camera started is copied.
        assertFalse(new File(prova, "vecchia.jpg").exists());
        assertTrue(names(dir).contains("IMG_0001.jpg"));

        assertTrue(shadowOf(dir).clickMenuItem(R.id.dir_new_video));
        camera = shadowOf(dir).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_VIDEO_CAMERA, camera.getAction());
        media.add("video", write(new File(dcim, "VID_0001.mp4"), "clip"));
        waitForFile(new File(prova, "VID_0001.mp4"));
        shadowOf(dir).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        assertTrue(names(dir).contains("VID_0001.mp4"));
        // Six files plus the new photo and video make eight.
        assertEquals("1 cartella - 8 files", dir.getSupportActionBar().getSubtitle());
    }

    // ---------------------------------------------------------------- job 9: select all, the selection bar

    @Test
    public void selectAllChecksEveryFileAndTheBarShowsCountSizeAndActions() {
        DirActivity dir = tap(openMain(), "Prova");
        // Sizes are shown so the bar's title includes the byte count.
        menu(dir, R.id.dir_dimensione_presente);

        longPress(dir, "Sotto");
        assertEquals("Copia-Taglia-Rinomina-Annulla-Cancella", dir.hintView.getText().toString());
        // Sotto holds 1 + 2 = 3 bytes.
        assertEquals("cartella 3  Byte", dir.titleView.getText().toString());
        assertFalse(dir.cabMenu.findItem(R.id.cab_condividi).isVisible());
        cab(dir, R.id.cab_annulla6);

        menu(dir, R.id.dir_seleziona_files);
        ListView list = dir.fileListView;
        for (int i = 0; i < list.getCount(); i++) {
            // Row 0 is Sotto: select all checks every file and leaves the folder out.
            assertEquals(i != 0, list.isItemChecked(i));
        }
        // 18 + 3 + 3 + 3 + 4 + 3 = 34 bytes over the six files.
        assertEquals("6 files 34  Byte", dir.titleView.getText().toString());
        assertEquals("Copia-Taglia-Condividi-Cripta-Annulla-Cancella", dir.hintView.getText().toString());
        assertFalse(dir.cabMenu.findItem(R.id.cab_rename).isVisible());
        assertTrue(dir.cabMenu.findItem(R.id.cab_cripto).isVisible());

        // The bar then acts on all of them.
        cab(dir, R.id.cab_elimina);
        answer(DialogInterface.BUTTON_POSITIVE);
        runProgress(dir, 301);
        assertSnackbar(dir, "6 files cancellati");
        assertEquals(List.of("Sotto"), names(dir));
        // On disk, only the folder remains.
        assertEquals(List.of("Sotto"), List.of(prova.list()));
    }

    // ---------------------------------------------------------------- rules: selection

    @Test
    public void aSelectionIsOneFolderOrFilesNeverBoth() throws IOException {
        new File(prova, "Vuota").mkdir();
        write(new File(prova, "segreto.txt.cripto"), "x");
        DirActivity dir = tap(openMain(), "Prova");

        longPress(dir, "Sotto");
        click(dir, "Vuota");
        // A second folder and a file are both refused, and neither row stays checked.
        assertSnackbar(dir, "Si puo' selezionare una sola cartella");
        click(dir, "nota.txt");
        assertSnackbar(dir, "Non si possono selezionare insieme cartelle e files");
        assertFalse(dir.fileListView.isItemChecked(position(dir, "Vuota")));
        assertFalse(dir.fileListView.isItemChecked(position(dir, "nota.txt")));
        assertEquals(1, AppState.selectedEntries.size());
        assertEquals("Sotto", AppState.selectedEntries.get(0).name);
        // Unchecking the folder leaves nothing picked and closes the bar: a file may then start a selection.
        click(dir, "Sotto");
        assertEquals(0, AppState.selectedEntries.size());
        // cabState returns to 1, the value boot sets.
        assertEquals(1, AppState.cabState);
        longPress(dir, "film.mp4");
        assertEquals("1 file", dir.titleView.getText().toString());
        // A single video offers rename, encryption, thumbnail change and frame extraction.
        assertEquals("Copia-Taglia-Rinomina-Condividi-Cripta-Cambia miniatura-Estrai fotogrammi-Annulla-Cancella",
                dir.hintView.getText().toString());
        click(dir, "Sotto");
        assertSnackbar(dir, "Non si possono selezionare insieme cartelle e files");
        click(dir, "segreto.txt.cripto");
        assertEquals("2 files", dir.titleView.getText().toString());
        // A mix of a plain file and a .cripto file offers neither encryption nor decode.
        assertEquals("Copia-Taglia-Condividi-Annulla-Cancella", dir.hintView.getText().toString());
        assertFalse(dir.cabMenu.findItem(R.id.cab_cripto).isVisible());
        assertFalse(dir.cabMenu.findItem(R.id.cab_decode).isVisible());
        click(dir, "film.mp4");
        assertEquals("1 file", dir.titleView.getText().toString());
        // A lone .cripto file offers decode but not rename.
        assertEquals("Copia-Taglia-Condividi-Decodifica-Annulla-Cancella", dir.hintView.getText().toString());
        assertFalse(dir.cabMenu.findItem(R.id.cab_rename).isVisible());

        // Cancel drops the selection; a folder with something in it is not deleted.
        cab(dir, R.id.cab_annulla6);
        assertEquals(0, AppState.selectedEntries.size());
        assertEquals(1, AppState.cabState);
        longPress(dir, "Sotto");
        cab(dir, R.id.cab_elimina);
        // A folder with content is refused and keeps its files.
        assertSnackbar(dir, "La cartella non e' vuota");
        assertTrue(new File(prova, "Sotto/a.txt").exists());
    }

    // ---------------------------------------------------------------- rules: paste

    @Test
    public void pasteRefusesTheSourceFolderAndNameClashes() throws IOException {
        write(new File(root, "Documenti/nota.txt"), "altra nota");
        // A lower-case "sotto", so the clash check is shown to ignore case.
        new File(root, "Documenti/sotto").mkdirs();
        DirActivity main = openMain();
        DirActivity dir = tap(main, "Prova");

        // Files pasted into the folder they come from.
        longPress(dir, "nota.txt");
        cab(dir, R.id.cab_copia);
        DirActivity paste = next(dir);
        DirActivity same = tap(paste, "Prova");
        pasteBar(same, R.id.cab_incolla);
        // Pasting back into the source folder is refused, and the selection is dropped.
        assertSnackbar(same, "Cartella di destinazione errata");
        assertEquals(0, AppState.keepSelection);
        assertEquals(0, AppState.selectedEntries.size());

        // A folder where one of that name is (in any case), then files one of which is there.
        longPress(dir, "Sotto");
        cab(dir, R.id.cab_copia);
        DirActivity docs = tap(next(dir), "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        assertSnackbar(docs, "Cartella gia' esistente");
        // Nothing was copied into the clashing folder.
        assertFalse(new File(root, "Documenti/sotto/a.txt").exists());

        longPress(dir, "nota.txt");
        click(dir, "doc.pdf");
        cab(dir, R.id.cab_copia);
        docs = tap(next(dir), "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        assertSnackbar(docs, "File gia' esistente - nota.txt");
        // The clashing file is reported in a snackbar and the dialog lists only doc.pdf, so the
        // paste goes on with that file alone.
        assertEquals("doc.pdf", messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        runProgress(docs, 302);
        // The existing nota.txt keeps its own text.
        assertEquals("altra nota", read(new File(root, "Documenti/nota.txt")));
        assertEquals("pdf", read(new File(root, "Documenti/doc.pdf")));
        assertSnackbar(docs, "File copiato");

        // No on the confirmation: nothing moves and the paste is over.
        longPress(dir, "film.mp4");
        cab(dir, R.id.cab_taglia);
        docs = tap(next(dir), "Documenti");
        pasteBar(docs, R.id.cab_incolla);
        // The negative answer cancels; the cut file stays in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertSnackbar(docs, "Azione annullata");
        assertTrue(new File(prova, "film.mp4").exists());
        assertFalse(new File(root, "Documenti/film.mp4").exists());
        assertEquals(0, AppState.keepSelection);
        assertEquals(0, AppState.selectedEntries.size());
    }

    // ---------------------------------------------------------------- results given back to the folder


    @Test
    public void pasteRefusesAFolderInsideItsOwnSubfolder() {
        new File(prova, "Sotto/Giu").mkdirs();
        DirActivity dir = tap(openMain(), "Prova");
        // Both copy and cut are refused.
        for (int cut : new int[] {R.id.cab_copia, R.id.cab_taglia}) {
            longPress(dir, "Sotto");
            cab(dir, cut);
            // From the paste screen at the main folder, down through Prova and Sotto into Giu,
            // which is inside the carried folder.
            DirActivity giu = tap(tap(tap(next(dir), "Prova"), "Sotto"), "Giu");
            pasteBar(giu, R.id.cab_incolla);
            assertSnackbar(giu, "Cartella di destinazione errata");
            assertEquals(0, AppState.keepSelection);
            // Sotto is unchanged and Giu stays empty.
            assertEquals(List.of("Giu", "a.txt", "b.txt"), List.of(new File(prova, "Sotto").list()).stream().sorted().toList());
            assertEquals(0, new File(prova, "Sotto/Giu").list().length);
        }
    }

    @Test
    public void backFromASubfolderTheParentsShowWhatChangedThere() {
        DirActivity main = openMain();
        DirActivity dir = tap(main, "Prova");
        DirActivity sotto = tap(dir, "Sotto");
        menu(sotto, R.id.dir_new_file);
        NewDFActivity df = follow(sotto);
        // A new memo "c", so Sotto now holds three entries.
        confirm(df, "c");
        giveBack(sotto, df);
        menu(sotto, R.id.dir_colore_sfondo);
        ColorActivity colour = follow(sotto);
        ((SeekBar) colour.findViewById(R.id.id_seekB)).setProgress(10);
        colour.findViewById(R.id.id_button_2).performClick();
        giveBack(sotto, colour);
        int picked = colour.selectedColor;
        assertEquals(picked, background(sotto));

        sotto.onBackPressed();
        // The result intent carries the same REQUEST 105 the folder was started with.
        assertEquals(105, shadowOf(sotto).getResultIntent().getIntExtra("REQUEST", 0));
        giveBack(dir, sotto);
        // Prova's screen shows the new count and the new colour.
        assertEquals("( 3 )", text(row(dir, "Sotto"), R.id.id_numero_elementi));
        assertEquals(picked, background(dir));
        dir.onBackPressed();
        giveBack(main, dir);
        assertEquals(picked, background(main));
        // The main folder is the last to act on the changes, and clears them.
        assertFalse(AppState.reloadOnReturn);
        assertFalse(AppState.recolorOnReturn);
    }

    @Test
    public void backFromAMemoTheListIsReadAgainOnlyWhenTheFileChanged() throws IOException {
        DirActivity dir = tap(openMain(), "Prova");
        menu(dir, R.id.dir_dimensione_presente);
        // The adapter instance shows whether the list was read again: the same object means it was
        // not.
        Object shown = dir.listAdapter;
        FileActivity memo = tap(dir, "nota.txt");
        memo.onBackPressed();
        giveBack(dir, memo);
        assertSame(shown, dir.listAdapter);

        memo = tap(dir, "nota.txt");
        // The memo is saved longer while it is open.
        try (FileOutputStream out = new FileOutputStream(new File(prova, "nota.txt"), true)) {
            out.write("riga tre\n".getBytes(StandardCharsets.UTF_8));
        }
        memo.onBackPressed();
        giveBack(dir, memo);
        assertNotSame(shown, dir.listAdapter);
        // 18 + 9 bytes of "riga tre\n" = 27.
        assertEquals("27  Byte", text(row(dir, "nota.txt"), R.id.id_byte_elemento));
    }

    @Test
    public void withoutTheSystemsAppsTheMessagePageOpensWithItsCode() {
        // The media store is present, but no camera app is installed.
        Robolectric.buildContentProvider(MediaStoreRows.class).create("media");
        DirActivity dir = tap(openMain(), "Prova");
        assertTrue(shadowOf(dir).clickMenuItem(R.id.dir_new_foto));
        // Photo goes to function 80 with error 11, video to error 12, and the camera flag stays
        // false.
        assertMessage(dir, 80, 11);
        assertTrue(shadowOf(dir).clickMenuItem(R.id.dir_new_video));
        assertMessage(dir, 80, 12);
        assertFalse(AppState.cameraOpen);
        assertTrue(shadowOf(dir).clickMenuItem(R.id.dir_statistiche));
        // Statistics opens function 81 with error 0.
        assertMessage(dir, 81, 0);
    }

    // ---------------------------------------------------------------- helpers

    private static void assertMessage(DirActivity dir, int function, int error) {
        Intent message = started(dir, MessageActivity.class);
        assertEquals(function, message.getIntExtra("FUNZIONE", 0));
        assertEquals(error, message.getIntExtra("ERRORE", -1));
        // Every message page is started with request code 108.
        assertEquals(108, message.getIntExtra("REQUEST", 0));
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** An app on the device that answers {@code action}. */
    private void installApp(String action, String activity) {
        ComponentName component = new ComponentName("com.example.camera", activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The DEFAULT category is needed for an implicit startActivity to resolve to this
        // activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void waitForFile(File file) {
        // Polls every 50 ms for up to 10 s; the last check fails with the file's path.
        long end = System.currentTimeMillis() + 10000;
        while (!file.exists() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertTrue(file + " copied", file.exists());
    }

    /** A mail app on the device, for SEND and SEND_MULTIPLE of message/rfc822. */
    private void installMailApp() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // addDataType throws a checked exception, turned into an assertion failure.
                filter.addDataType("message/rfc822");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        }
    }

    /** The activity that {@code from} started, running. */
    private static DirActivity next(DirActivity from) {
        DirActivity next = follow(from);
        // The paste screen reads its folder in the background, so the test settles before using
        // it.
        settle();
        return next;
    }

    /** Chooses an action of the paste bar. */
    private static void pasteBar(DirActivity dir, int id) {
        // The paste bar must be open on this screen.
        assertNotNull("paste bar open", dir.pasteActionMode);
        assertTrue(dir.pasteActionMode.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** Presses a button of the confirmation dialog on screen. */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails when the latest dialog was dismissed or never shown.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        settle();
    }

    /** Runs the FileProgressActivity that {@code dir} started, to its end, and gives its result back. */
    private static FileProgressActivity runProgress(DirActivity dir, int function) {
        FileProgressActivity progress = follow(dir);
        assertEquals(function, progress.getIntent().getIntExtra("FUNZIONE", 0));
        // Up to 20 s. Each round sleeps and then drains the main looper, so the progress screen's
        // posts run.
        long end = System.currentTimeMillis() + 20000;
        while (!progress.isFinishing() && System.currentTimeMillis() < end) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(progress.isFinishing());
        giveBack(dir, progress);
        return progress;
    }

    private static void confirm(NewDFActivity df, String name) {
        ((EditText) df.findViewById(R.id.id_df_edit)).setText(name);
        df.findViewById(R.id.id_df_conferma).performClick();
        // Runs the click's posted work so the toast or finish can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on a row: the selection bar opens with that row checked. */
    private static void longPress(DirActivity dir, String name) {
        // Checking a row of a multi-choice list opens the selection bar, as a long press does.
        dir.fileListView.setItemChecked(position(dir, name), true);
        settle();
    }

    /** Chooses a visible action of the selection bar. */
    private static void cab(DirActivity dir, int id) {
        assertTrue(dir.cabMenu.findItem(id).isVisible());
        assertTrue(dir.cabMenu.performIdentifierAction(id, 0));
        settle();
    }

    private static String read(File file) {
        try {
            // Reads the file as UTF-8 text; a read failure becomes an assertion error.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private int serverWork() {
        try {
            // Counts WorkManager jobs tagged with ServerWorker's class name; get() waits for the
            // query's future.
            return WorkManager.getInstance(app).getWorkInfosByTag(ServerWorker.class.getName()).get().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private SharedPreferences prefs() {
        // The same preference file the app writes.
        return app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    /** Chooses an item of the folder's options menu. */
    private static void menu(DirActivity dir, int id) {
        assertTrue(shadowOf(dir).clickMenuItem(id));
        settle();
    }

    /** The options menu as the action bar shows it now. */
    private static Menu shownMenu(DirActivity dir) {
        // A PopupMenu is used only to obtain an empty Menu; onCreateOptionsMenu fills it with the
        // current checks and visibility.
        Menu menu = new PopupMenu(dir, dir.fileListView).getMenu();
        dir.onCreateOptionsMenu(menu);
        return menu;
    }

    private static int background(DirActivity dir) {
        // Assumes the list background is a plain ColorDrawable.
        return ((ColorDrawable) dir.fileListView.getBackground()).getColor();
    }

    /** The memo rows ('C'), in the order shown. */
    private static List<String> memos(DirActivity dir) {
        List<String> memos = new ArrayList<>();
        for (String name : names(dir)) {
            // Keeps only .txt names, in the order shown.
            if (name.endsWith(".txt")) {
                memos.add(name);
            }
        }
        return memos;
    }

    /** A snackbar with {@code text} comes on the screen (one replacing another takes a moment), then goes. */
    private static void assertSnackbar(Activity activity, String text) {
        List<String> seen = new ArrayList<>();
        // Up to 20 rounds of 50 ms of looper time. Texts are collected on every round, because an
        // outgoing snackbar can still show before the new one replaces it.
        for (int i = 0; i < 20 && !seen.contains(text); i++) {
            List<TextView> found = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
            for (TextView view : found) {
                seen.add(view.getText().toString());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(text + " in " + seen, seen.contains(text));
        // The user reads it and it goes: a snackbar queued behind a showing one is held only weakly
        // by Material's SnackbarManager, and the garbage collector may take it before its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    }

    private static void collect(View view, int id, List<TextView> found) {
        // Collects every view with the id anywhere in the tree, by recursion into each ViewGroup.
        if (view.getId() == id) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Waits for the background work and lets the list's scan timer see the finished scan. */
    private static void settle() {
        AppHost.settle();
        // Up to 10 s for AppState.scanFinished.
        long end = System.currentTimeMillis() + 10000;
        while (!AppState.scanFinished && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // Then 3 × 200 ms of main-looper time, so the scan timer sees the finished scan.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The intent {@code dir} started last, checked to be for {@code type}. */
    private static Intent started(Activity dir, Class<? extends Activity> type) {
        // Takes the next intent started by the activity and checks its target class by name.
        Intent next = shadowOf(dir).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private Uri providerUri(File file) {
        // The authority must match the provider registered in boot from the manifest.
        return FileProvider.getUriForFile(app, "com.zenrotia.my_memo.fileprovider", file);
    }

    private DirActivity openMain() {
        // MainActivity starts the main folder's DirActivity, which is followed and settled.
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();
        settle();
        return dir;
    }

    /** Taps the row named {@code name} and starts what it asked for. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T tap(DirActivity dir, String name) {
        click(dir, name);
        T next = follow(dir);
        settle();
        return next;
    }

    private static void click(DirActivity dir, String name) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        int pos = position(dir, name);
        // The row view built by the adapter serves as the clicked view; the position also serves
        // as the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
    }

    /**
     * Starts the activity that {@code from} asked for (AppHost.follow) and keeps the request code it
     * was asked with: Robolectric's receiveResult keys request codes by intent filter, and every
     * folder level starts DirActivity with an equal one.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) {
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        // Drains every start-for-result the parent recorded; several may be waiting.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            asked.add(next);
        }
        T child = (T) AppHost.follow(from).get();
        for (ShadowActivity.IntentForResult one : asked) {
            // Request codes below zero belong to plain starts. A match needs equal intent filters
            // and equal extras, since several folder levels start DirActivity with equal filters.
            if (one.requestCode >= 0 && one.intent.filterEquals(child.getIntent())
                    && String.valueOf(one.intent.getExtras()).equals(String.valueOf(child.getIntent().getExtras()))) {
                REQUESTS.put(child, one.requestCode);
            }
        }
        return child;
    }

    /**
     * The request code for each child started through follow, keyed by the activity instance.
     */
    private static final Map<Activity, Integer> REQUESTS = new HashMap<>();

    /** The child's result back to the parent's launcher, as the system does when the child finishes. */
    private static void giveBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // A child that did not go through follow has no entry, and unboxing the null to int
        // throws.
        shadowOf(parent).callOnActivityResult(REQUESTS.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    private static int position(DirActivity dir, String name) {
        List<String> names = names(dir);
        int pos = names.indexOf(name);
        // Fails with the full list of names when the row is missing.
        assertTrue(name + " in " + names, pos >= 0);
        return pos;
    }

    private static List<String> names(DirActivity dir) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row's view to read its name, so the names come out as they are shown.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.id_nome_elemento));
        }
        return names;
    }

    private static View row(DirActivity dir, String name) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        return list.getAdapter().getView(position(dir, name), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable resource shown as the row's icon (AppCompat loads it into a shared constant state). */
    private static int icon(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.id_icona)).getDrawable();
        for (int id : new int[] {R.drawable.icona_cartella, R.drawable.icona_txt, R.drawable.icona_fiore, R.drawable.icona_audio,
                R.drawable.icona_video, R.drawable.ic_baseline_help_outline_48, R.drawable.icona_pdf, R.drawable.icona_lucchetto}) {
            // AppCompat loads each resource into a shared constant state, so equal states mean the
            // same icon. A thumbnail or an unknown drawable gives 0.
            if (shown != null && shown.getConstantState() == AppCompatResources.getDrawable(row.getContext(), id).getConstantState()) {
                return id;
            }
        }
        return 0;
    }

    private static File write(File file, String text) throws IOException {
        // Creates the missing parent folders, and returns the file so it can be passed on straight
        // away.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
