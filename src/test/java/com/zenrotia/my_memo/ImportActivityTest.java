package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostResolverShadow.class)
public class ImportActivityTest {

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private Application app;
    private File tree;
    private Uri treeUri;
    private MediaStoreRows media;

    @Before
    public void setUp() throws IOException {
        app = AppHost.boot();
        tree = disk.newFolder("Scambio");
        // The host: a documents provider serving this folder, as the system registers an installed one.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().folder = tree;
        treeUri = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID);
        ProviderInfo mediaInfo = new ProviderInfo();
        mediaInfo.authority = "media";
        media = Robolectric.buildContentProvider(MediaStoreRows.class).create(mediaInfo).get();
        media.thumbnail = picture(disk.newFile("thumb.png"), 200, 100);
        // The paste and selection state lives in statics across tests.
        AppState.scanCount = 1;
        AppState.scanSkipped = 0;
        AppState.scanErrors = 0;
        AppState.scanFound = 0;
        AppState.scanPending = 0;
        AppState.scanDone = 0;
        AppState.scanTotal = 0;
        AppState.folderEntries2.clear();
        AppState.fileEntries.clear();
    }

    @Test
    public void pickingAFolderListsItsDocuments() throws IOException {
        File lessons = new File(tree, "Lezioni");
        lessons.mkdir();
        write(new File(lessons, "uno.txt"), "1");
        write(new File(lessons, "due.txt"), "2");
        write(new File(tree, "nota.txt"), "ciao mondo");
        write(new File(tree, "libro.pdf"), "%PDF");
        picture(new File(tree, "mare.jpg"), 300, 200);
        picture(new File(tree, "monte.png"), 300, 200);
        write(new File(tree, "gita.mp4"), "video");
        media.rows.put("mare.jpg", 7L);
        media.rows.put("gita.mp4", 8L);
        app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("key_dirDimensioneFile", 1).putInt("key_ordineIMP", 0).commit();

        ImportActivity imp = openImport();

        assertEquals(treeUri.toString(), AppState.cacheKey);
        assertEquals(treeUri.toString(), AppState.preferences.getString("key_stringUriAutorizzata", null));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        assertEquals("Scambio", imp.getSupportActionBar().getTitle());
        assertEquals("1 cartella - 5 files", imp.getSupportActionBar().getSubtitle());
        ListView list = imp.fileListView;
        assertEquals(6, list.getAdapter().getCount());
        View folderRow = row(list, 0);
        assertEquals("Lezioni", text(folderRow, R.id.id_nome_document));
        assertEquals("( 2 )", text(folderRow, R.id.id_numero_document));
        assertEquals(R.drawable.icona_cartella_esterna, iconRes(folderRow, R.id.id_icona_document));
        View noteRow = row(list, 1);
        assertEquals("nota.txt", text(noteRow, R.id.id_nome_document));
        assertTrue(text(noteRow, R.id.id_byte_document), text(noteRow, R.id.id_byte_document).startsWith("10 "));
        assertEquals(R.drawable.icona_txt, iconRes(noteRow, R.id.id_icona_document));
        // A photo MediaStore knows shows its thumbnail, one it doesn't know the picture itself.
        assertEquals("mare.jpg", text(row(list, 2), R.id.id_nome_document));
        assertEquals(140, thumbnail(row(list, 2), R.id.id_icona_document).getWidth());
        assertEquals("monte.png", text(row(list, 3), R.id.id_nome_document));
        assertEquals(140, thumbnail(row(list, 3), R.id.id_icona_document).getWidth());
        View videoRow = row(list, 4);
        assertEquals(R.drawable.icona_video, iconRes(videoRow, R.id.id_icona_document));
        assertEquals(140, thumbnail(videoRow, R.id.id_foto_document).getHeight());
        assertEquals(R.drawable.icona_pdf, iconRes(row(list, 5), R.id.id_icona_document));
    }

    // ---- the user's and the host's part ----

    /** From the main folder, the menu's Import, answered by the folder picker with the tree. */
    private ImportActivity openImport() {
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();
        shadowOf(dir).clickMenuItem(R.id.imp_importa);
        ImportActivity imp = AppHost.<ImportActivity>follow(dir).get();
        pick(imp, treeUri);
        return imp;
    }

    /** The system folder picker returns {@code uri} with a grant the app may keep. */
    private void pick(ImportActivity imp, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(imp).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Intent answer = null;
        if (uri != null) {
            app.grantUriPermission(app.getPackageName(), uri, flags);
            answer = new Intent().setData(uri).addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        ListAdapter before = imp.fileListView == null ? null : imp.fileListView.getAdapter();
        shadowOf(imp).receiveResult(picker.intent, uri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        if (uri != null) {
            await(() -> imp.fileListView.getAdapter() != null && imp.fileListView.getAdapter() != before);
        }
    }

    /** Runs the main looper, time passing, until the app's own threads and timers are done. */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconRes(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap thumbnail(View row, int id) {
        Drawable picture = ((ImageView) row.findViewById(id)).getDrawable();
        assertTrue(String.valueOf(picture), picture instanceof BitmapDrawable);
        return ((BitmapDrawable) picture).getBitmap();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File picture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
