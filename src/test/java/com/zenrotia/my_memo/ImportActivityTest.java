/*
 * Drives ImportActivity under Robolectric as a user would, reaching it from MainActivity and
 * DirActivity, over a fresh disk folder that a documents provider serves as the picked tree. Each
 * test then checks the list, the action bar, toasts, dialogs and the files left on disk. Started
 * activities are not run by the framework here: the helpers take each recorded start, build the
 * target activity from its intent and pass its result back with receiveResult. Scans, copies and
 * deletes run on the app's own threads, so the await helpers step the main looper's clock and
 * sleep in real time until a condition holds. Selection and paste state lives in AppState statics,
 * which setUp resets before every test.
 */
package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * HostResolverShadow is installed for every test in this class, on top of Robolectric's own
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostResolverShadow.class)
public class ImportActivityTest {

    /**
     * A new temporary directory is made for each test and deleted after it, so no files carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    /**
     * The application booted by AppHost; its preferences and content resolver are where the tests
     * seed state and check persisted grants.
     */
    private Application app;
    /**
     * The on-disk folder behind the documents provider, named Scambio, which is why the action bar
     * title is expected to read Scambio.
     */
    private File tree;
    /**
     * Tree URI of the provider's root, the value the folder picker hands back and the app is
     * expected to store.
     */
    private Uri treeUri;
    /**
     * Rows fed to the provider registered under the "media" authority, MediaStore's authority, so
     * the app finds a thumbnail only for files added here.
     */
    private MediaStoreRows media;

    @Before
    public void setUp() throws IOException {
        // Boot must come before the providers are built so they attach to this application.
        app = AppHost.boot();
        // Each test writes its documents into this folder before opening the screen, because the
        // list is read when the pick is answered.
        tree = disk.newFolder("Scambio");
        // The host: a documents provider serving this folder, as the system registers an installed one.
        ProviderInfo info = new ProviderInfo();
        // The ProviderInfo mirrors an installed provider's manifest entry: exported, granting URI
        // permissions, guarded by MANAGE_DOCUMENTS. grantUriPermissions is what lets keepTree and
        // pick grant the tree URI to the app.
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // The provider serves whatever folder this field points at, so it is set right after
        // creation and before any activity queries it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().folder = tree;
        // A tree URI, not a document URI, so the app can list children and take a persistable
        // grant on it.
        treeUri = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID);
        ProviderInfo mediaInfo = new ProviderInfo();
        mediaInfo.authority = "media";
        // Only the authority is set here, with no permissions, unlike the documents provider.
        media = Robolectric.buildContentProvider(MediaStoreRows.class).create(mediaInfo).get();
        // The paste and selection state lives in statics across tests.
        AppState.cabState = 1;
        // Without these resets a paste bar or selection left by an earlier test would appear on
        // the next screen, since the statics outlive one activity.
        AppState.keepSelection = 0;
        AppState.pasteSource = 0;
        AppState.cabAction = 0;
        AppState.cabSelectionKind = 0;
        AppState.rescanPending = 0;
        AppState.selectedFileCount = 0;
        AppState.selectedImportItems.clear();
        AppState.selectedEntries.clear();
    }

    /**
     * Six rows are expected: one folder and five files (nota, libro, mare, monte, gita), matching
     * the subtitle count. The sizes preference is set to 1 so size text shows under each file.
     */
    @Test
    public void pickingAFolderListsItsDocuments() throws IOException {
        File lessons = new File(tree, "Lezioni");
        lessons.mkdir();
        write(new File(lessons, "uno.txt"), "1");
        write(new File(lessons, "due.txt"), "2");
        write(new File(tree, "nota.txt"), "ciao mondo");
        write(new File(tree, "libro.pdf"), "%PDF");
        picture(new File(tree, "mare.jpg"), 300, 200, 0xFF3366CC);
        picture(new File(tree, "monte.png"), 300, 200, 0xFF33CC66);
        write(new File(tree, "gita.mp4"), "video");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFFCC6633);
        // Registers a frame for the video's path so the retriever shadow returns it for any time;
        // the test later finds that frame's colour at the thumbnail's centre.
        ShadowMediaMetadataRetriever.addFrame(new File(tree, "gita.mp4").getPath(), -1, frame);
        // Only mare.jpg and gita.mp4 are known to the media provider; monte.png is left out so its
        // row has to fall back to decoding the picture.
        media.add("images", new File(tree, "mare.jpg"));
        media.add("video", new File(tree, "gita.mp4"));
        // Writing the key before launch makes the screen start in name order (0) with sizes shown.
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_dirDimensioneFile", 1).putInt("key_ordineIMP", 0).commit();

        ImportActivity imp = openImport();

        // The picked tree is kept three ways: the static, the preference and one persisted URI
        // permission taken from the persistable grant.
        assertEquals(treeUri.toString(), AppState.authorizedTreeUri);
        assertEquals(treeUri.toString(), AppState.preferences.getString("key_stringUriAutorizzata", null));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        assertEquals("Scambio", imp.getSupportActionBar().getTitle());
        // Counts come from the listing: the Lezioni folder and the five files in the top folder;
        // the two files inside Lezioni are not counted here.
        assertEquals("1 cartella - 5 files", imp.getSupportActionBar().getSubtitle());
        ListView list = imp.fileListView;
        assertEquals(6, list.getAdapter().getCount());
        View folderRow = row(list, 0);
        assertEquals("Lezioni", text(folderRow, R.id.id_nome_document));
        // The folder row shows its child count in parentheses: Lezioni holds uno.txt and due.txt,
        // hence "( 2 )".
        assertEquals("( 2 )", text(folderRow, R.id.id_numero_document));
        assertEquals(R.drawable.icona_cartella_esterna, iconRes(folderRow, R.id.id_icona_document));
        View noteRow = row(list, 1);
        assertEquals("nota.txt", text(noteRow, R.id.id_nome_document));
        // "ciao mondo" is 10 bytes in UTF-8, so the size text begins with "10 " whatever unit
        // follows.
        assertTrue(text(noteRow, R.id.id_byte_document), text(noteRow, R.id.id_byte_document).startsWith("10 "));
        assertEquals(R.drawable.icona_txt, iconRes(noteRow, R.id.id_icona_document));
        // A photo MediaStore knows shows its thumbnail, one it doesn't know the picture itself.
        assertEquals("mare.jpg", text(row(list, 2), R.id.id_nome_document));
        Bitmap sea = thumbnail(row(list, 2), R.id.id_icona_document);
        // The 300 x 200 source comes back as a 140-pixel-wide thumbnail; pixel (70, 70) lies
        // inside it and still holds the solid fill colour.
        assertEquals(140, sea.getWidth());
        assertEquals(0xFF3366CC, sea.getPixel(70, 70));
        assertEquals("monte.png", text(row(list, 3), R.id.id_nome_document));
        // (Robolectric's pictures tell what they were made of: here, the 300 x 200 picture itself.)
        String fromPicture = shadowOf(thumbnail(row(list, 3), R.id.id_icona_document)).getDescription();
        assertTrue(fromPicture, fromPicture.contains("width 300 and height 200"));
        View videoRow = row(list, 4);
        assertEquals(R.drawable.icona_video, iconRes(videoRow, R.id.id_icona_document));
        // Video rows keep the type icon in one view and put the frame in a second view,
        // id_foto_document.
        Bitmap trip = thumbnail(videoRow, R.id.id_foto_document);
        // The registered 320 x 240 frame is scaled to a 140-pixel height; (70, 70) falls inside
        // either way and carries the frame's fill colour.
        assertEquals(140, trip.getHeight());
        assertEquals(0xFFCC6633, trip.getPixel(70, 70));
        assertEquals(R.drawable.icona_pdf, iconRes(row(list, 5), R.id.id_icona_document));
    }

    @Test
    public void aCancelledPickShowsTheErrorPageAndClosesAndImportForgetsTheTree() throws IOException {
        // Unlike openImport, this reaches Import by hand so the picker can be answered with a
        // cancel.
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity imp = followForResult(dir, ImportActivity.class);
        // A null URI makes pick answer RESULT_CANCELED with no data, which is how the system
        // picker reports a back-out.
        pick(imp, null);

        ShadowActivity.IntentForResult error = lastStarted(imp);
        // The error page is built from the intent Import started, so its text reflects what Import
        // put in the extras.
        MessageActivity page = Robolectric.buildActivity(MessageActivity.class, error.intent).setup().get();
        assertEquals(page.getString(R.string.errore03), text(page.findViewById(android.R.id.content), R.id.id_err_riga1));
        page.findViewById(R.id.id_err_indietro).performClick();
        assertTrue(page.isFinishing());
        // Passing the error page's result back is what makes Import finish; the stored tree is
        // then the literal "VUOTA".
        shadowOf(imp).receiveResult(error.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(imp.isFinishing());
        assertEquals("VUOTA", AppState.authorizedTreeUri);

        // With a tree kept, Import's own Import item forgets it and asks the picker again.
        new File(tree, "Lezioni").mkdir();
        write(new File(tree, "Lezioni/uno.txt"), "1");
        // openImport launches a fresh MainActivity and DirActivity, so this is a new Import on the
        // original tree, now holding Lezioni.
        imp = openImport();
        assertEquals("Scambio", imp.getSupportActionBar().getTitle());
        // Import's own Import item finishes the screen, writes "VUOTA" to the preference and
        // starts another Import, which asks the picker again.
        shadowOf(imp).clickMenuItem(R.id.imp_importa);
        assertTrue(imp.isFinishing());
        assertEquals("VUOTA", AppState.preferences.getString("key_stringUriAutorizzata", null));
        ImportActivity again = followForResult(imp, ImportActivity.class);
        // A tree URI for the Lezioni subfolder: the provider's document id is the root id plus the
        // relative path.
        Uri lessons = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID + "/Lezioni");
        // After this pick the title and first row come from Lezioni, so the kept tree was
        // replaced, not merged.
        pick(again, lessons);
        assertEquals(lessons.toString(), AppState.authorizedTreeUri);
        assertEquals("Lezioni", again.getSupportActionBar().getTitle());
        assertEquals("uno.txt", text(row(again.fileListView, 0), R.id.id_nome_document));
    }

    @Test
    public void browsingIntoAFolderSortingAndTheListColour() throws IOException {
        File lessons = new File(tree, "Lezioni");
        lessons.mkdir();
        write(new File(lessons, "uno.txt"), "1");
        // Modification times are offsets from one base: b.txt at 3000, c.txt at 2000, a.txt at
        // 1000, so newest first reads b, c, a.
        write(new File(tree, "b.txt"), "b", 3000);
        write(new File(tree, "a.txt"), "a", 1000);
        write(new File(tree, "c.txt"), "c", 2000);
        ImportActivity imp = openImport();

        // The saved order is the newest first.
        assertEquals("[Lezioni, b.txt, c.txt, a.txt]", names(imp.fileListView));
        // Each call clicks a sort item and checks the rows, the saved order value and the checked
        // menu item: name Z-A is 2, oldest first 1, name A-Z 0, newest first 3.
        sort(imp, R.id.dir_ordine_nome_za, 2, "[Lezioni, c.txt, b.txt, a.txt]");
        sort(imp, R.id.dir_ordine_data_meno, 1, "[Lezioni, a.txt, c.txt, b.txt]");
        sort(imp, R.id.dir_ordine_nome_az, 0, "[Lezioni, a.txt, b.txt, c.txt]");
        sort(imp, R.id.dir_ordine_data_piu, 3, "[Lezioni, b.txt, c.txt, a.txt]");

        // A file row only tells how to select; a folder row opens it in a new Import screen.
        imp.fileListView.performItemClick(null, 1, 1);
        assertEquals(imp.getString(R.string.toast_click_lungo), ShadowToast.getTextOfLatestToast());
        imp.fileListView.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult open = lastStarted(imp);
        // The folder opens in a new ImportActivity started for a result, with 142 in the REQUEST
        // extra.
        assertEquals(142, open.intent.getIntExtra("REQUEST", 0));
        // The inner screen reads its folder from the intent, with no picker step, so awaitList
        // with null waits for its first list.
        ImportActivity inner = Robolectric.buildActivity(ImportActivity.class, open.intent).setup().get();
        awaitList(inner, null);
        assertEquals("Lezioni", inner.getSupportActionBar().getTitle());
        assertEquals("1 file", inner.getSupportActionBar().getSubtitle());
        assertEquals("[uno.txt]", names(inner.fileListView));
        inner.onBackPressed();
        assertTrue(inner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inner).getResultCode());
        // Returning from the inner screen reloads the outer list; the names stay as they were
        // because nothing changed on disk.
        shadowOf(imp).receiveResult(open.intent, shadowOf(inner).getResultCode(), shadowOf(inner).getResultIntent());
        assertEquals("[Lezioni, b.txt, c.txt, a.txt]", names(imp.fileListView));

        // The list colour, chosen in ColorActivity.
        shadowOf(imp).clickMenuItem(R.id.imp_colore_import);
        ShadowActivity.IntentForResult colour = lastStarted(imp);
        // ColorActivity is asked with OGGETTO set to 6 for the import list's colour.
        assertEquals(6, colour.intent.getIntExtra("OGGETTO", 0));
        ColorActivity chooser = Robolectric.buildActivity(ColorActivity.class, colour.intent).setup().get();
        ((SeekBar) chooser.findViewById(R.id.id_seekA)).setProgress(255);
        ((SeekBar) chooser.findViewById(R.id.id_seekR)).setProgress(200);
        ((SeekBar) chooser.findViewById(R.id.id_seekG)).setProgress(0);
        ((SeekBar) chooser.findViewById(R.id.id_seekB)).setProgress(0);
        // Alpha 255, red 200, green 0, blue 0 give ARGB 0xFF, 0xC8, 0x00, 0x00, that is
        // 0xFFC80000, which must reach both the list background and the preference.
        chooser.findViewById(R.id.id_button_2).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(imp).receiveResult(colour.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(0xFFC80000, ((ColorDrawable) imp.fileListView.getBackground()).getColor());
        assertEquals(0xFFC80000, AppState.preferences.getInt("key_coloreSfondoImp", 0));

        // Home: the main folder.
        shadowOf(imp).clickMenuItem(android.R.id.home);
        assertTrue(imp.isFinishing());
        assertEquals(AppState.mainFolderPath, lastStarted(imp).intent.getStringExtra("NOME_DIR"));
    }

    @Test
    public void aSortAskedBeforeTheLastOneShowsEndsWithOneListThatStays() throws Exception {
        write(new File(tree, "a.txt"), "a");
        write(new File(tree, "b.txt"), "b");
        ImportActivity imp = openImport();
        ListAdapter before = imp.fileListView.getAdapter();
        // The second scan starts before the screen has polled the end of the first.
        shadowOf(imp).clickMenuItem(R.id.dir_ordine_nome_za);
        scanThreadDone();
        shadowOf(imp).clickMenuItem(R.id.dir_ordine_nome_az);
        scanThreadDone();
        // Only now is the looper run, letting both pending polls fire.
        awaitList(imp, before);
        // After 200 ms more of looper time the adapter is captured; another 500 ms must leave that
        // same object, so no later poll swapped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListAdapter shown = imp.fileListView.getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(shown, imp.fileListView.getAdapter());
        // The last sort asked, name A-Z, is the one that shows.
        assertEquals("[a.txt, b.txt]", names(imp.fileListView));
    }

    @Test
    public void selectAllChecksEveryFileButNotTheFolders() throws IOException {
        new File(tree, "Lezioni").mkdir();
        write(new File(tree, "a.txt"), "aaaa");
        write(new File(tree, "b.txt"), "bbbbbb");
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_ordineIMP", 0).commit();
        ImportActivity imp = openImport();

        shadowOf(imp).clickMenuItem(R.id.dir_seleziona_files);
        // Select-all runs in steps the looper has to drive; the selecting flag drops when it is
        // done.
        await(() -> !imp.selecting);
        SparseBooleanArray checked = imp.fileListView.getCheckedItemPositions();
        // Row 0 is the folder and must stay unchecked while both files are checked.
        assertTrue(!checked.get(0) && checked.get(1) && checked.get(2));
        assertEquals("2 files", imp.titleView.getText().toString());
        assertEquals(2, AppState.selectedImportItems.size());
    }

    @Test
    public void selectAllAmongFoldersOnlyLeavesTheScreenFree() throws IOException {
        for (int i = 0; i < 51; i++) {
            new File(tree, "Cartella" + i).mkdir();
        }
        ImportActivity imp = openImport();

        shadowOf(imp).clickMenuItem(R.id.dir_seleziona_files);
        await(() -> !imp.selecting);
        // After select-all ends with nothing to check, no progress dialog is left showing and the
        // list still accepts a manual check.
        assertTrue(!imp.progressDialog.isShowing());
        imp.fileListView.setItemChecked(0, true);
        assertEquals(1, AppState.selectedImportItems.size());
    }

    @Test
    public void deletingOneDocumentSeveralAndAnEmptyFolder() throws IOException {
        new File(tree, "Piena").mkdir();
        write(new File(tree, "Piena/x.txt"), "x");
        new File(tree, "Vuota").mkdir();
        write(new File(tree, "a.txt"), "a");
        write(new File(tree, "b.txt"), "b");
        write(new File(tree, "c.txt"), "c");
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_ordineIMP", 0).commit();
        ImportActivity imp = openImport();
        assertEquals("[Piena, Vuota, a.txt, b.txt, c.txt]", names(imp.fileListView));

        // One document: deleted at once.
        ListAdapter before = imp.fileListView.getAdapter();
        // Checking a row starts the list's contextual mode; the title counts what is checked.
        imp.fileListView.setItemChecked(2, true);
        assertEquals("1 file", imp.titleView.getText().toString());
        clickBar(imp.fileListView, R.id.cab_elimina);
        AlertDialog ask = latestDialog();
        // With one file, the confirmation message is just that file's name.
        assertEquals("a.txt", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // A single document is removed by Import itself after Yes: the toast comes right away and
        // no FileProgressActivity is followed.
        yes();
        assertEquals(imp.getString(R.string.cab_cancellato_file), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        assertTrue(!new File(tree, "a.txt").exists());
        assertEquals("[Piena, Vuota, b.txt, c.txt]", names(imp.fileListView));

        // Several: FileProgressActivity 313.
        before = imp.fileListView.getAdapter();
        // After a.txt is gone the rows shift, so b.txt is now 2 and c.txt 3.
        imp.fileListView.setItemChecked(2, true);
        imp.fileListView.setItemChecked(3, true);
        assertEquals("2 files", imp.titleView.getText().toString());
        clickBar(imp.fileListView, R.id.cab_elimina);
        yes();
        // Two or more documents go through FileProgressActivity with FUNZIONE 313; the count is
        // prefixed to the toast text.
        runProgress(imp, 313);
        assertEquals("2 " + imp.getString(R.string.cab_cancellati_files), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        assertEquals("[Piena, Vuota]", names(imp.fileListView));
        assertTrue(!new File(tree, "b.txt").exists() && !new File(tree, "c.txt").exists());

        // An empty folder is deleted, a full one refused.
        before = imp.fileListView.getAdapter();
        // Only the two folders remain, so row 1 is the empty Vuota.
        imp.fileListView.setItemChecked(1, true);
        clickBar(imp.fileListView, R.id.cab_elimina);
        yes();
        assertEquals(imp.getString(R.string.cab_cancellato_dir), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        assertTrue(!new File(tree, "Vuota").exists());
        imp.fileListView.setItemChecked(0, true);
        clickBar(imp.fileListView, R.id.cab_elimina);
        // The full folder is refused before any dialog, with just a toast, and its content stays
        // on disk.
        assertEquals(imp.getString(R.string.cab_cartella_piena), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(tree, "Piena/x.txt").exists());
    }

    @Test
    public void aFileOfTheAppsFoldersIsCopiedIntoTheTree() throws IOException {
        // The tree is kept before launch, so the paste bar's Export opens Import on it with no
        // picker.
        keepTree();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        File source = new File(AppState.mainFolderPath, "Istruzioni My Memo.txt");
        // Istruzioni My Memo.txt is expected to exist in the app's main folder on a fresh launch;
        // position fails the test if it is not listed.
        dir.fileListView.setItemChecked(position(dir.fileListView, source.getName()), true);
        clickBar(dir.fileListView, R.id.cab_copia);
        // Copy starts a new DirActivity showing the paste bar, which exportFrom follows to Import.
        ImportActivity imp = exportFrom(followForResult(dir, DirActivity.class));

        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        ListAdapter before = imp.fileListView.getAdapter();
        // The copy from the app into the tree runs with FUNZIONE 314; the source must still exist
        // afterwards and the tree holds a file of the same length.
        runProgress(imp, 314);
        assertEquals(imp.getString(R.string.cab_copiato_file), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        assertEquals(source.length(), new File(tree, source.getName()).length());
        assertTrue(source.exists());
        assertEquals("[" + source.getName() + "]", names(imp.fileListView));
    }

    @Test
    public void aDocumentIsCopiedIntoAnotherTreeFolderAndOneMovedIntoTheAppsFolders() throws IOException {
        new File(tree, "Lezioni").mkdir();
        write(new File(tree, "a.txt"), "aaa");
        write(new File(tree, "b.txt"), "bbbb");
        keepTree();
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_ordineIMP", 0).commit();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity imp = followForResult(dir, ImportActivity.class);
        // The kept tree lets Import list it at once, so no pick is answered here.
        awaitList(imp, null);

        // Copy a.txt, paste it into Lezioni (318).
        imp.fileListView.setItemChecked(1, true);
        clickBar(imp.fileListView, R.id.cab_copia);
        // Copying from Import finishes it and starts DirActivity with the paste bar, from where
        // Export returns to the tree.
        assertTrue(imp.isFinishing());
        DirActivity main = followForResult(imp, DirActivity.class);
        ImportActivity paste = exportFrom(main);
        paste.fileListView.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult open = lastStarted(paste);
        // The folder row's start is built by hand, not with followForResult, so open keeps the
        // intent for the receiveResult further down.
        ImportActivity lessons = Robolectric.buildActivity(ImportActivity.class, open.intent).setup().get();
        awaitList(lessons, null);
        lessons.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        ListAdapter shown = lessons.fileListView.getAdapter();
        // A copy between two tree folders runs with FUNZIONE 318; a.txt stays in the top folder.
        runProgress(lessons, 318);
        awaitList(lessons, shown);
        assertEquals("[a.txt]", names(lessons.fileListView));
        assertEquals(lessons.getString(R.string.cab_copiato_file), ShadowToast.getTextOfLatestToast());
        assertEquals("aaa", read(new File(tree, "Lezioni/a.txt")));
        assertTrue(new File(tree, "a.txt").exists());

        // Back in the tree's top folder, cut b.txt and paste it in the main folder (307).
        lessons.onBackPressed();
        ListAdapter before = paste.fileListView.getAdapter();
        // Handing the inner screen's result to the outer one makes it rescan, so the new a.txt
        // copy is not involved but the list is fresh.
        shadowOf(paste).receiveResult(open.intent, shadowOf(lessons).getResultCode(), shadowOf(lessons).getResultIntent());
        awaitList(paste, before);
        assertEquals("[Lezioni, a.txt, b.txt]", names(paste.fileListView));
        // Row 2 is b.txt after Lezioni and a.txt.
        paste.fileListView.setItemChecked(2, true);
        clickBar(paste.fileListView, R.id.cab_taglia);
        DirActivity target = followForResult(paste, DirActivity.class);
        await(() -> target.pasteActionMode != null);
        target.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        // A cut from the tree into the main folder runs with FUNZIONE 307 and removes the source
        // from the tree.
        runProgress(target, 307);
        assertEquals("bbbb", read(new File(AppState.mainFolderPath, "b.txt")));
        assertTrue(!new File(tree, "b.txt").exists());
    }

    @Test
    public void severalFilesMovedIntoTheTreeLeaveOutTheNamesAlreadyThere() throws IOException {
        write(new File(tree, "X.TXT"), "old x");
        write(new File(tree, "Y.TXT"), "old y");
        keepTree();
        MainActivity start = AppHost.launch().get();
        File main = new File(AppState.mainFolderPath);
        for (String name : new String[] {"w", "x", "y", "z"}) {
            // Each file holds its name twice, e.g. z.txt holds "zz", so the moved content can be
            // told apart from the old files.
            write(new File(main, name + ".txt"), name + name);
        }
        DirActivity dir = AppHost.<DirActivity>follow(start).get();
        for (String name : new String[] {"w", "x", "y", "z"}) {
            dir.fileListView.setItemChecked(position(dir.fileListView, name + ".txt"), true);
        }
        clickBar(dir.fileListView, R.id.cab_taglia);
        ImportActivity imp = exportFrom(followForResult(dir, DirActivity.class));

        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One toast is shown for each taken name, and the dialog then asks for the two left, w.txt
        // and z.txt.
        assertTrue(ShadowToast.showedToast(imp.getString(R.string.cab_esiste_file) + " - x.txt"));
        assertTrue(ShadowToast.showedToast(imp.getString(R.string.cab_esiste_file) + " - y.txt"));
        assertEquals("2 " + imp.getString(R.string.cab_conferma_n_files),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        yes();
        ListAdapter before = imp.fileListView.getAdapter();
        // A move of several files from the app into the tree runs with FUNZIONE 317.
        runProgress(imp, 317);
        assertEquals("2 " + imp.getString(R.string.cab_spostati_files), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        // The tree keeps its two old files and gains w.txt and z.txt; the old Y.TXT content is
        // left as it was.
        assertEquals("[X.TXT, Y.TXT, w.txt, z.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(tree.list())).toString());
        assertEquals("zz", read(new File(tree, "z.txt")));
        assertEquals("old y", read(new File(tree, "Y.TXT")));
        // The moved files leave the main folder, while the skipped y.txt stays there.
        assertTrue(!new File(main, "w.txt").exists() && !new File(main, "z.txt").exists() && new File(main, "y.txt").exists());
        // A finished paste clears the shared selection and the keep flag.
        assertTrue(AppState.selectedEntries.isEmpty());
        assertEquals(0, AppState.keepSelection);
    }

    @Test
    public void aFolderOfTheAppIsMovedIntoTheTreeWithWhatItHolds() throws IOException {
        keepTree();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        File studio = new File(AppState.mainFolderPath, "Studio");
        String[] held = studio.list();
        // The test needs Studio in the main folder to hold something, so the move is shown to
        // carry content.
        assertTrue(held.length > 0);
        dir.fileListView.setItemChecked(position(dir.fileListView, "Studio"), true);
        clickBar(dir.fileListView, R.id.cab_taglia);
        ImportActivity imp = exportFrom(followForResult(dir, DirActivity.class));

        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        // A folder moved from the app into the tree runs with FUNZIONE 315; the same names must
        // appear under the tree's Studio and the source folder is gone.
        runProgress(imp, 315);
        assertEquals(imp.getString(R.string.cab_spostato_dir), ShadowToast.getTextOfLatestToast());
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(held)),
                new java.util.TreeSet<>(java.util.Arrays.asList(new File(tree, "Studio").list())));
        assertTrue(!studio.exists());
    }

    @Test
    public void severalDocumentsMoveBetweenTreeFoldersAndAreCopiedIntoTheApp() throws IOException {
        new File(tree, "Lezioni").mkdir();
        write(new File(tree, "Lezioni/B.TXT"), "old b");
        write(new File(tree, "Lezioni/C.TXT"), "old c");
        for (String name : new String[] {"a", "b", "c", "d"}) {
            write(new File(tree, name + ".txt"), name + name + name);
        }
        keepTree();
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_ordineIMP", 0).commit();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity imp = followForResult(dir, ImportActivity.class);
        awaitList(imp, null);

        // Cut the four files and paste them in Lezioni (321): the two names already there stay out.
        for (int row = 1; row <= 4; row++) {
            imp.fileListView.setItemChecked(row, true);
        }
        clickBar(imp.fileListView, R.id.cab_taglia);
        ImportActivity paste = exportFrom(followForResult(imp, DirActivity.class));
        // In the Import opened by Export, row 0 is Lezioni, so this opens it with the paste still
        // pending.
        paste.fileListView.performItemClick(null, 0, 0);
        ImportActivity lessons = followForResult(paste, ImportActivity.class);
        awaitList(lessons, null);
        lessons.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        ListAdapter before = lessons.fileListView.getAdapter();
        // A move between tree folders runs with FUNZIONE 321; two files move and two are left out.
        runProgress(lessons, 321);
        assertEquals("2 " + lessons.getString(R.string.cab_spostati_files), ShadowToast.getTextOfLatestToast());
        awaitList(lessons, before);
        // a.txt sorts before B.TXT, so this name order ignores case.
        assertEquals("[a.txt, B.TXT, C.TXT, d.txt]", names(lessons.fileListView));
        assertEquals("old b", read(new File(tree, "Lezioni/B.TXT")));
        // b.txt stays in the top folder because its name was taken in Lezioni; a.txt and d.txt
        // have left it.
        assertTrue(!new File(tree, "a.txt").exists() && new File(tree, "b.txt").exists() && !new File(tree, "d.txt").exists());

        // Copy a.txt and d.txt into the main folder (308).
        lessons.fileListView.setItemChecked(0, true);
        lessons.fileListView.setItemChecked(3, true);
        clickBar(lessons.fileListView, R.id.cab_copia);
        DirActivity main = followForResult(lessons, DirActivity.class);
        await(() -> main.pasteActionMode != null);
        main.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        // A copy of several tree documents into the main folder runs with FUNZIONE 308; the copies
        // in Lezioni remain.
        runProgress(main, 308);
        assertEquals("aaa", read(new File(AppState.mainFolderPath, "a.txt")));
        assertEquals("ddd", read(new File(AppState.mainFolderPath, "d.txt")));
        assertTrue(new File(tree, "Lezioni/a.txt").exists());
    }

    @Test
    public void theSelectionTakesOneFolderOrFilesOnlyWithTheirSize() throws IOException {
        new File(tree, "Alfa").mkdir();
        write(new File(tree, "Alfa/dentro.txt"), "12345");
        new File(tree, "Beta").mkdir();
        write(new File(tree, "a.txt"), "a");
        write(new File(tree, "b.txt"), "bb");
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_dirDimensioneFile", 1).putInt("key_ordineIMP", 0).commit();
        ImportActivity imp = openImport();
        ListView list = imp.fileListView;

        // A folder's size is summed in the background.
        list.setItemChecked(0, true);
        // The hint text appears as soon as a row is checked, before any size is known.
        assertEquals("Copia-Taglia-Annulla-Cancella", imp.hintView.getText().toString());
        // The title stays empty until the background sum is done: Alfa holds only dentro.txt, 5
        // bytes.
        await(() -> imp.titleView.getText().length() > 0);
        assertEquals("cartella 5  Byte", imp.titleView.getText().toString());
        list.setItemChecked(1, true);
        // A second folder is refused with a toast, and a file next to a folder with another, so
        // only Alfa stays checked.
        assertEquals(imp.getString(R.string.cab_solo_una_dir), ShadowToast.getTextOfLatestToast());
        list.setItemChecked(2, true);
        assertEquals(imp.getString(R.string.cab_separa_df), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCheckedItemCount());
        assertEquals(1, AppState.selectedImportItems.size());

        // Unchecking the folder starts over; files add up, a folder no longer joins them.
        list.setItemChecked(0, false);
        list.setItemChecked(2, true);
        list.setItemChecked(3, true);
        // Files sum at once: a.txt 1 byte plus b.txt 2 bytes gives 3.
        assertEquals("2 files 3  Byte", imp.titleView.getText().toString());
        list.setItemChecked(0, true);
        // Checking the folder while files are checked is refused with the same toast, leaving the
        // two files.
        assertEquals(imp.getString(R.string.cab_separa_df), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCheckedItemCount());
        list.setItemChecked(3, false);
        // Unchecking b.txt leaves a.txt, so the title drops to one file of 1 byte.
        assertEquals("1 file 1  Byte", imp.titleView.getText().toString());
    }

    @Test
    public void aPasteIsRefusedOnAFolderNameTakenAndCancelledByNoOrTheBar() throws IOException {
        // The tree's lowercase studio takes the name of the app's Studio, since folder names are
        // matched ignoring case too.
        new File(tree, "studio").mkdir();
        keepTree();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();

        // The main folder's Studio: the tree already has a folder of that name.
        ImportActivity imp = copyToImport(dir, "Studio");
        // The refusal comes before any dialog and also clears the shared selection, and nothing is
        // copied into the tree's folder.
        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(imp.getString(R.string.cab_esiste_dir), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.keepSelection);
        assertTrue(AppState.selectedEntries.isEmpty());
        assertEquals(0, new File(tree, "studio").list().length);

        // A file, and No in the dialog.
        imp = copyToImport(dir, "Istruzioni My Memo.txt");
        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        // No in the dialog cancels with a toast and clears the selection; the file is not copied.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(imp.getString(R.string.cab_azione_annullata), ShadowToast.getTextOfLatestToast());
        assertTrue(AppState.selectedEntries.isEmpty());
        assertTrue(!new File(tree, "Istruzioni My Memo.txt").exists());

        // The bar's Cancel: the paste does not come back on the next Import screen.
        imp = copyToImport(dir, "Istruzioni My Memo.txt");
        // The bar's Cancel clears the shared paste state, so the next Import from the same
        // DirActivity shows no paste bar.
        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_annulla2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppState.keepSelection);
        assertTrue(AppState.selectedEntries.isEmpty());
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity next = followForResult(dir, ImportActivity.class);
        awaitList(next, null);
        assertEquals(null, next.pasteActionMode);
    }

    @Test
    public void aSecondPasteInTheSameScreenShowsThePasteBarAgain() throws IOException {
        new File(tree, "Lezioni").mkdir();
        write(new File(tree, "Lezioni/a.txt"), "aaa");
        keepTree();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();
        ImportActivity imp = copyToImport(dir, "Istruzioni My Memo.txt");
        ActionMode first = imp.pasteActionMode;
        // The first paste bar is dismissed with Cancel before a new copy is made inside the tree.
        first.getMenu().performIdentifierAction(R.id.cab_annulla2, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // In Lezioni, copy a.txt; back here, the next list shows the paste bar again.
        imp.fileListView.performItemClick(null, 0, 0);
        ImportActivity lessons = followForResult(imp, ImportActivity.class);
        awaitList(lessons, null);
        lessons.fileListView.setItemChecked(0, true);
        // The copy in the inner screen is followed by nothing here; the outer screen picks it up
        // on its next list.
        clickBar(lessons.fileListView, R.id.cab_copia);
        ListAdapter before = imp.fileListView.getAdapter();
        // A sort forces a new list; with that list the outer screen shows a paste bar again, and a
        // new ActionMode, not the cancelled one.
        shadowOf(imp).clickMenuItem(R.id.dir_ordine_nome_az);
        awaitList(imp, before);
        assertNotNull(imp.pasteActionMode);
        assertNotSame(first, imp.pasteActionMode);
        imp.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        yes();
        // The pending copy from Lezioni into the tree's top folder runs with FUNZIONE 318.
        runProgress(imp, 318);
        assertEquals("aaa", read(new File(tree, "a.txt")));
    }

    @Test
    public void aDeleteThatFailsReportsTheError() throws IOException {
        write(new File(tree, "a.txt"), "a");
        write(new File(tree, "b.txt"), "b");
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_ordineIMP", 0).commit();
        ImportActivity imp = openImport();
        imp.fileListView.setItemChecked(0, true);
        imp.fileListView.setItemChecked(1, true);
        // The question dialog is open after this; the file is removed before Yes is tapped.
        clickBar(imp.fileListView, R.id.cab_elimina);
        // Another app removes a.txt while the question is open.
        new File(tree, "a.txt").delete();
        yes();
        ListAdapter before = imp.fileListView.getAdapter();
        // The delete runs through FileProgressActivity with FUNZIONE 313 and ends with the delete
        // error toast; afterwards a.txt is gone and b.txt is still listed.
        runProgress(imp, 313);
        assertEquals(imp.getString(R.string.cab_errore_cancella), ShadowToast.getTextOfLatestToast());
        awaitList(imp, before);
        assertEquals("[b.txt]", names(imp.fileListView));
    }

    // ---- the user's and the host's part ----

    /** The tree a folder pick of an earlier session left: the saved URI and its kept grant. */
    private void keepTree() {
        // Read and write together, the flags a persisted grant is taken with.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // A grant to the app's own package must exist before takePersistableUriPermission can keep
        // it.
        app.grantUriPermission(app.getPackageName(), treeUri, flags);
        app.getContentResolver().takePersistableUriPermission(treeUri, flags);
        // The saved URI under this key is what the app reads to skip the picker.
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putString("key_stringUriAutorizzata", treeUri.toString()).commit();
    }

    /** In the main folder, select {@code name}, Copy, and take it to Import through the paste bar's Export. */
    private ImportActivity copyToImport(DirActivity dir, String name) {
        // position fails the test if name is not listed in the main folder.
        dir.fileListView.setItemChecked(position(dir.fileListView, name), true);
        clickBar(dir.fileListView, R.id.cab_copia);
        return exportFrom(followForResult(dir, DirActivity.class));
    }

    /** In a main folder showing the paste bar, the bar's Export opens Import on the kept tree. */
    private ImportActivity exportFrom(DirActivity dir) {
        // The paste bar appears after the list loads, so it is awaited before its Export item is
        // used.
        await(() -> dir.pasteActionMode != null);
        dir.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_esporta, 0);
        ShadowActivity.IntentForResult export = lastStarted(dir);
        // Export starts ImportActivity with 128 in REQUEST.
        assertEquals(128, export.intent.getIntExtra("REQUEST", 0));
        ImportActivity imp = Robolectric.buildActivity(ImportActivity.class, export.intent).setup().get();
        // awaitList first, then the paste bar, since Import shows the bar once its list is ready.
        awaitList(imp, null);
        await(() -> imp.pasteActionMode != null);
        return imp;
    }

    /** Starts the activity {@code from} asked for with a result, as the system would. */
    private static <T extends Activity> T followForResult(Activity from, Class<T> type) {
        // Checks that the recorded start is the expected class, so a wrong screen fails here
        // instead of later.
        ShadowActivity.IntentForResult next = lastStarted(from);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, next.intent).setup().get();
        // settle lets the new screen's startup work run before the test touches it.
        AppHost.settle();
        return started;
    }

    /** FileProgressActivity runs the operation asked for; its result goes back to the asking screen. */
    private static void runProgress(Activity from, int funzione) {
        // The progress screen's start must carry the expected FUNZIONE, so each test pins which
        // operation ran.
        ShadowActivity.IntentForResult started = lastStarted(from);
        assertEquals(funzione, started.intent.getIntExtra("FUNZIONE", 0));
        FileProgressActivity progress = Robolectric.buildActivity(FileProgressActivity.class, started.intent).setup().get();
        // The progress screen finishes itself when its work ends; its result code and data are
        // then handed to from as the system would.
        await(progress::isFinishing);
        shadowOf(from).receiveResult(started.intent, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
    }

    private void sort(ImportActivity imp, int item, int order, String rows) {
        // The current adapter is kept so awaitList waits for the list produced by this sort.
        ListAdapter before = imp.fileListView.getAdapter();
        shadowOf(imp).clickMenuItem(item);
        awaitList(imp, before);
        assertEquals(rows, names(imp.fileListView));
        assertEquals(order, AppState.preferences.getInt("key_ordineIMP", -1));
        // A PopupMenu is used only to get a Menu instance that onCreateOptionsMenu can fill, so
        // the checked item can be read back.
        Menu menu = new PopupMenu(imp, imp.fileListView).getMenu();
        imp.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(item).isChecked());
    }

    /** The contextual bar's item, as the user taps it. */
    private static void clickBar(ListView list, int itemId) {
        // The contextual bar of a multiple-choice-modal list is held in AbsListView's private
        // mChoiceActionMode, read by reflection since no public getter exists.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // performIdentifierAction returns false when no item handled the id, which fails the
        // assertion.
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity just started; the starts before it were already followed. */
    private static ShadowActivity.IntentForResult lastStarted(Activity from) {
        // Takes the next start recorded with a result and fails if there is none.
        ShadowActivity.IntentForResult last = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no activity started", last);
        // Both queues are drained, starts with and without a result, so the next call sees only
        // starts made after this one.
        while (shadowOf(from).getNextStartedActivityForResult() != null || shadowOf(from).getNextStartedActivity() != null) {
            // forget the starts already followed
        }
        return last;
    }

    /** The dialog's Yes, as the user taps it. */
    private static void yes() {
        // The positive button is clicked on the dialog shown last, after the looper has run.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog whose show was posted reach the shadow's record.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The scan thread's end, the screen's timers left waiting. */
    private static void scanThreadDone() throws InterruptedException {
        // Polls the shared AppState.scanFinished flag with real sleeps and never runs the looper;
        // after 20 seconds it returns without failing.
        for (long end = System.currentTimeMillis() + 20000; !AppState.scanFinished && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    private static void awaitList(ImportActivity imp, ListAdapter before) {
        // A null before accepts the first adapter; otherwise a different adapter object is needed,
        // which is how a finished rescan is detected.
        await(() -> imp.fileListView != null && imp.fileListView.getAdapter() != null && imp.fileListView.getAdapter() != before);
    }

    private static String names(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Import rows are read as app.ui.FileItem, unlike position, which reads the main
            // folder's rows as app.ui.FileEntry.
            names.add(((app.ui.FileItem) list.getAdapter().getItem(i)).name);
        }
        return names.toString();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches exact names, case included.
            if (((app.ui.FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // ---- the user's and the host's part ----

    /** From the main folder, the menu's Import, answered by the folder picker with the tree. */
    private ImportActivity openImport() {
        // Each call launches a fresh MainActivity, so a test can call this twice for two
        // independent screens.
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity imp = followForResult(dir, ImportActivity.class);
        pick(imp, treeUri);
        return imp;
    }

    /** The system folder picker returns {@code uri} with a grant the app may keep. */
    private void pick(ImportActivity imp, Uri uri) {
        ShadowActivity.IntentForResult picker = lastStarted(imp);
        // The screen must ask with ACTION_OPEN_DOCUMENT_TREE before the answer is given.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Intent answer = null;
        if (uri != null) {
            // The grant is made before the result arrives, as the system does, so the app's
            // takePersistableUriPermission can succeed.
            app.grantUriPermission(app.getPackageName(), uri, flags);
            // FLAG_GRANT_PERSISTABLE_URI_PERMISSION in the answer is what allows the grant to be
            // kept across sessions.
            answer = new Intent().setData(uri).addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        // A null answer is sent with a null URI, which is how a cancelled pick arrives.
        shadowOf(imp).receiveResult(picker.intent, uri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        if (uri != null) {
            // The list is awaited only after a real pick, since a cancel produces none.
            awaitList(imp, null);
        }
    }

    /** Runs the main looper, time passing, until the app's own threads and timers are done. */
    private static void await(BooleanSupplier done) {
        // A real-time limit of 20 seconds, since the looper's fake clock would never run out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there");
            }
            // Each round moves the fake clock 60 ms so posted timers fire, then sleeps 10 ms of
            // real time so background threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the condition's change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so the assertions see exactly what getView
        // produces for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconRes(View row, int id) {
        // The shadow remembers which resource id the drawable came from, which is how an icon is
        // told apart from a thumbnail.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap thumbnail(View row, int id) {
        Drawable picture = ((ImageView) row.findViewById(id)).getDrawable();
        // Fails with the drawable's description when a resource icon appears where a decoded
        // picture was expected.
        assertTrue(String.valueOf(picture), picture instanceof BitmapDrawable);
        return ((BitmapDrawable) picture).getBitmap();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, String text, long modified) throws IOException {
        write(file, text);
        // The fixed base plus the offset keeps the order known: a larger offset is newer.
        file.setLastModified(1_700_000_000_000L + modified);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File picture(File file, int width, int height, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encodes PNG at quality 100 whatever the file's extension, so mare.jpg also holds PNG
            // data.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
