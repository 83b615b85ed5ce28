/*
 * Robolectric tests that drive the app's start-up end to end: first start, return to a file,
 * incoming shares and paste, error pages and result routing, statistics, the log file, the index
 * files and the notices sent to a server. Each test starts from a booted host, with the static
 * AppState and thumbnail index cleared, and with a local VisitsServer whose URL reaches the app
 * through the mymemo.server.url system property; the server is closed after the test. Helpers
 * write files under the MY_MEMO external folder or the files folder and register fake media with
 * Robolectric's media shadows. AppHost launches, follows started activities and settles pending
 * work. Tests that need an end-of-session job to finish wait until key_contaClose reaches an
 * expected count.
 */
package com.zenrotia.my_memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.work.WorkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.PhotoThumbnails;
import app.ui.AnswerSheet;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Application from AppHost.boot for this test; prefs, myMemo and indexFile all resolve through
     * it.
     */
    private Application app;
    /**
     * A new server for each test; tests read what it received through notices() and visits(41).
     */
    private VisitsServer server;

    @Before
    public void boot() throws IOException {
        // The order matters: the host is booted, the statics are cleared, and the server URL is
        // set before any test launches, so notices reach this test's server.
        app = AppHost.boot();
        freshAppState();
        // 41 is the visitor number this server hands out;
        // theServerNoticesCarryTheVisitorNumberItGives expects key_cookie to become 41 after the
        // first notice.
        server = VisitsServer.start(41);
        System.setProperty("mymemo.server.url", server.url());
    }

    @After
    public void stopServer() {
        // Closed after every test, pass or fail, so each test's server starts fresh.
        server.close();
    }

    /** What a new process starts with: AppState and the thumbnail index are static and outlive a test. */
    private static void freshAppState() {
        AppState.mainFolderPath = null;
        AppState.answerSheets.clear();
        AppState.mediaDurations.clear();
        AppState.mediaDurationsChanged = false;
        // A chained assignment sets all four flags to false.
        AppState.answersReset = AppState.rowOrderSet = AppState.spacedRowsSet = AppState.visibleRowFileSet = false;
        PhotoThumbnails.miniatureIndex.clear();
        PhotoThumbnails.miniatureChanged = false;
        AppState.logLinesList.clear();
        AppState.logCount = 0;
        AppState.selectedUris.clear();
        // cabState starts at 1, not 0, in a new process.
        AppState.cabState = 1;
        AppState.keepSelection = 0;
        AppState.pasteSource = 0;
        AppState.selectedFileCount = 0;
    }

    private SharedPreferences prefs() {
        // This name must match the app's preference file; otherwise every getInt here would read
        // an empty file and return the default 0.
        return app.getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    private File myMemo() {
        // This folder is the main folder the app shows; the first-start test checks that
        // AppState.mainFolderPath is named MY_MEMO.
        return app.getExternalFilesDir("MY_MEMO");
    }

    /**
     * name is a string resource id, not a file name, so the path follows whatever file name the
     * app's resources give.
     */
    private File indexFile(int name) {
        return new File(app.getFilesDir(), app.getString(name));
    }

    private static File write(File file, String text) throws IOException {
        // The parent is created so nested paths such as Studio/verbi.txt can be written before the
        // app makes its folders; the mkdirs result is ignored, which is harmless when the folder
        // already exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File picture(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A real 300x200 blank PNG is written through ImageIO, so the app can decode it as a
        // picture and give it a thumbnail.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A video or audio file as the media framework reads it: its length and, for a video, its frame. */
    private static File media(File file, int millis, boolean video) throws IOException {
        // The bytes only make the file exist; the app reads the duration in milliseconds from the
        // MediaInfo registered for the path, so 65000 becomes 01:05 in the durations index.
        write(file, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        if (video) {
            // Frames are registered at times -1 and 1, so a frame lookup at either time finds a
            // 320x240 bitmap, which lets a video get a thumbnail, as gita.mp4 does.
            for (long at : new long[] {-1, 1}) {
                ShadowMediaMetadataRetriever.addFrame(file.getPath(), at, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            }
        }
        return file;
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier done) {
        // The deadline is 20 seconds from now; background jobs move forward only through
        // AppHost.settle, so the loop settles again until done is true or the time runs out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppHost.settle();
        }
    }

    private static int row(DirActivity dir, String name) {
        ListView list = dir.findViewById(R.id.id_FileListView);
        // Each row is built through the adapter, as describe does, and its name is compared with
        // contentEquals because getText returns a CharSequence; a missing name fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.id_nome_elemento);
            if (name.contentEquals(label.getText())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The page's result goes back to the activity that asked for it, as the system does. */
    private static void returnResult(Activity caller, Intent asked, Activity page) {
        // receiveResult hands the page's result code and intent to the caller's result handling;
        // settle then lets what the result starts run, such as MainActivity finishing after an
        // error page.
        shadowOf(caller).receiveResult(asked, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        AppHost.settle();
    }

    // ---------------------------------------------------------------------------------------- jobs

    @Test
    public void firstStartShowsTheMainFolderWithItsFoldersAndBundledFiles() {
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();

        File root = new File(AppState.mainFolderPath);
        assertEquals("MY_MEMO", root.getName());
        String screen = StartApp.describe(dir);
        // Six folders and one file at the top: the .quiz file sits inside Studio, so only the
        // instructions text counts here.
        assertTrue(screen, screen.startsWith("title: MY_MEMO\nsubtitle: 6 cartelle - 1 file\n"));
        for (String folder : new String[] {"Documenti", "Foto", "Manuali", "Musica", "Studio", "Video"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
            assertTrue(screen, screen.contains("  " + folder + "  "));
        }
        assertTrue(screen.contains("  Istruzioni My Memo.txt"));
        assertTrue(new File(root, "Istruzioni My Memo.txt").length() > 0);
        assertTrue(new File(root, "Studio/Capitali UE.quiz").length() > 0);
        // .Thumbnail and .Photogramm are made beside MY_MEMO, not inside it, so they stay out of
        // the listing.
        assertTrue(new File(root.getParent(), ".Thumbnail").isDirectory());
        assertTrue(new File(root.getParent(), ".Photogramm").isDirectory());
        assertTrue(new File(app.getFilesDir(), "LogFile.txt").exists());
        // After a first start each of these three counters is 1.
        assertEquals(1, prefs().getInt("key_contaOpen", 0));
        assertEquals(1, prefs().getInt("key_cartelleScritte", 0));
        assertEquals(1, prefs().getInt("key_istruzioniScritte", 0));
    }

    @Test
    public void returnToFileReopensTheLastFileInTheScreenOfItsViewOption() throws IOException {
        File byLine = write(new File(myMemo(), "Studio/verbi.txt"), "essere\navere\n");
        File whole = write(new File(myMemo(), "Studio/note.txt"), "una nota\n");
        // The three digits before FILE_RISPOSTE set the view: the middle one is 0 in 100, which
        // reopens the file line by line in RigaActivity with request 102, and 1 in 110, which
        // opens the whole text in FileActivity with request 103.
        write(indexFile(R.string.nome_file_risposte),
                "100<FILE_RISPOSTE>" + byLine + "</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>\n"
                + "110<FILE_RISPOSTE>" + whole + "</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>\n");
        // key_ritornoFile set to 1 asks the start to reopen the file named by key_pathFileRitorno.
        prefs().edit().putInt("key_ritornoFile", 1).putString("key_pathFileRitorno", byLine.getPath()).commit();

        MainActivity main = AppHost.launch().get();
        // peekNextStartedActivity reads the started intent without taking it off the queue, so
        // follow can still open that activity.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(byLine.getPath(), next.getStringExtra("NOME_FILE"));
        assertEquals(102, next.getIntExtra("REQUEST", 0));
        // The first line of the file is shown as the question.
        assertEquals("essere", AppHost.<RigaActivity>follow(main).get().tvDomanda.getText().toString());

        prefs().edit().putString("key_pathFileRitorno", whole.getPath()).commit();
        main = AppHost.launch().get();
        next = shadowOf(main).peekNextStartedActivity();
        assertEquals(whole.getPath(), next.getStringExtra("NOME_FILE"));
        assertEquals(103, next.getIntExtra("REQUEST", 0));
        assertEquals("una nota\n", AppHost.<FileActivity>follow(main).get().editText.getText().toString());
    }

    /** The sending app offers its file through a FileProvider. */
    private Uri sent(File file) {
        // The provider is built once per test instance, on first use; getUriForFile needs a
        // provider registered for this authority.
        if (sender == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = "com.zenrotia.my_memo.fileprovider";
            info.grantUriPermissions = true;
            // Robolectric registers the provider under info.authority, so the content URIs it
            // hands out resolve to the files.
            sender = Robolectric.buildContentProvider(FileProvider.class).create(info).get();
        }
        return FileProvider.getUriForFile(app, "com.zenrotia.my_memo.fileprovider", file);
    }

    /**
     * JUnit makes a new instance for each test, so each test builds its own provider.
     */
    private FileProvider sender;

    /** The user taps paste on the folder's paste bar and confirms; the copy runs to its end. */
    private static void paste(DirActivity folder) {
        // The paste bar must already be open; its paste action is run straight from its menu with
        // performIdentifierAction.
        assertNotNull("paste bar", folder.pasteActionMode);
        folder.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0);
        // The latest dialog is the paste confirmation; clicking its positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Confirming starts a progress activity with FUNZIONE 310; it finishing marks the end of
        // the copy.
        Activity progress = AppHost.follow(folder).get();
        assertEquals(310, progress.getIntent().getIntExtra("FUNZIONE", 0));
        waitFor("the copy", progress::isFinishing);
    }

    @Test
    public void sharedFilesArePastedIntoTheFolderChosen() throws IOException {
        File note = write(new File(app.getFilesDir(), "inviati/appunti.txt"), "da condividere\n");
        File photo = picture(new File(app.getFilesDir(), "inviati/spiaggia.png"));
        // Two content URIs, a text file and a picture, go in one multiple-stream share aimed at
        // MainActivity with setClass.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(sent(note), sent(photo)));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                .setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        AppHost.settle();

        DirActivity top = AppHost.<DirActivity>follow(main).get();
        // A share opens the main folder with the paste bar already up.
        assertEquals(AppState.mainFolderPath, top.dirPath);
        assertNotNull("paste bar", top.pasteActionMode);
        ListView list = top.findViewById(R.id.id_FileListView);
        int documents = row(top, "Documenti");
        // Tapping the Documenti row opens that folder; paste then needs the bar on the new screen,
        // so the pending paste moves with the navigation.
        list.performItemClick(list.getAdapter().getView(documents, null, list), documents, documents);
        paste(AppHost.<DirActivity>follow(top).get());

        assertEquals("da condividere\n", read(new File(myMemo(), "Documenti/appunti.txt")));
        // The picture is compared byte for byte, so the copy must be exact.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(myMemo(), "Documenti/spiaggia.png").toPath()));
    }


    @Test
    public void sharedFilesOfDigitsOnlyGetATimeNameEachAndNoneIsLost() throws IOException {
        // The senders' names are -1.txt and -2.txt; the test expects each copy under a TG- name
        // that keeps .txt.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(sent(write(new File(app.getFilesDir(), "inviati/-1.txt"), "uno\n")),
                sent(write(new File(app.getFilesDir(), "inviati/-2.txt"), "due\n"))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                .setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        AppHost.settle();
        paste(AppHost.<DirActivity>follow(main).get());

        List<String> copied = new ArrayList<>();
        for (File file : myMemo().listFiles()) {
            if (file.getName().startsWith("TG-")) {
                assertTrue(file.getName(), file.getName().endsWith(".txt"));
                copied.add(read(file));
            }
        }
        // Sorting by content makes the check independent of the generated names and of listing
        // order.
        copied.sort(null);
        assertEquals(Arrays.asList("due\n", "uno\n"), copied);
        // A count of 2 shows that neither copy replaced the other.
        assertEquals(2, AppState.copiedCount);
    }

    @Test
    public void aSharedFileIsPastedIntoTheMainFolder() throws IOException {
        // Also a "return to file" start: a share opens the main folder all the same.
        prefs().edit().putInt("key_ritornoFile", 1).putString("key_pathFileRitorno", "/altro.txt").commit();
        // ACTION_SEND carries one stream in EXTRA_STREAM, not a list.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, sent(write(new File(app.getFilesDir(), "inviati/lista.txt"), "uova\n")))
                .setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        AppHost.settle();

        DirActivity top = AppHost.<DirActivity>follow(main).get();
        assertEquals(AppState.mainFolderPath, top.dirPath);
        paste(top);
        // The file lands in MY_MEMO itself; the return-to-file setting did not take over the
        // start.
        assertEquals("uova\n", read(new File(myMemo(), "lista.txt")));
    }


    @Test
    public void aSecondShareInTheSameProcessPastesOnlyItsOwnFile() throws IOException {
        // The first share's folder screen is left without pasting; the process lives on.
        Intent first = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, sent(write(new File(app.getFilesDir(), "inviati/prima.txt"), "prima\n")))
                .setClass(app, MainActivity.class);
        // follow creates the first share's folder screen, which is then left without pasting.
        AppHost.follow(Robolectric.buildActivity(MainActivity.class, first).setup().get());
        Intent second = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, sent(write(new File(app.getFilesDir(), "inviati/seconda.txt"), "seconda\n")))
                .setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, second).setup().get();
        AppHost.settle();

        paste(AppHost.<DirActivity>follow(main).get());
        assertEquals("seconda\n", read(new File(myMemo(), "seconda.txt")));
        // prima.txt missing and a copy count of 1 show that the first share's file was not carried
        // into the second paste.
        assertFalse(new File(myMemo(), "prima.txt").exists());
        assertEquals(1, AppState.copiedCount);
    }

    @Test
    public void aRefusedPermissionShowsItsErrorPageAndBackClosesTheApp() {
        // With the permission denied, launch asks for it with request code 101.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppHost.launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // The user refuses.
        main.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        // The intent is peeked before follow, so the same intent can go back through returnResult.
        Intent errorIntent = shadowOf(main).peekNextStartedActivity();
        MessageActivity page = AppHost.<MessageActivity>follow(main).get();
        // errore03 is the text for a refused permission.
        assertEquals(page.getString(R.string.errore03), ((TextView) page.findViewById(R.id.id_err_riga1)).getText().toString());
        page.findViewById(R.id.id_err_indietro).performClick();
        assertTrue(page.isFinishing());
        // Once the page's result is handed back, MainActivity finishes too.
        returnResult(main, errorIntent, page);
        assertTrue(main.isFinishing());
    }

    @Test
    public void statisticsPageCountsWhatIsUnderMyMemo() throws IOException {
        // The extension is upper case here; the statistics list it as .jpg, so extensions are
        // counted in lower case.
        picture(new File(myMemo(), "Foto/mare.JPG"));
        write(new File(myMemo(), "Documenti/lista.txt"), "pane\nlatte\n");
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();

        shadowOf(dir).clickMenuItem(R.id.dir_statistiche);
        MessageActivity page = AppHost.<MessageActivity>follow(dir).get();

        // The expected total is the two files written here plus the two files written on first
        // start.
        long bytes = 0;
        for (File f : new File[] {new File(myMemo(), "Foto/mare.JPG"), new File(myMemo(), "Documenti/lista.txt"),
                new File(myMemo(), "Istruzioni My Memo.txt"), new File(myMemo(), "Studio/Capitali UE.quiz")}) {
            bytes += f.length();
        }
        // The size text is built with the app's own formatter, so the check holds whatever form
        // that formatter uses.
        assertEquals(AppState.formatFileSize(3, bytes), text(page, R.id.id_stat_r1c2));
        // Six folders and four files.
        assertEquals("6\n4", text(page, R.id.id_stat_r5c2));
        assertEquals(".jpg\n.quiz\n.txt", text(page, R.id.id_stat_r6c1));
        // Counts follow the extension order above: .jpg 1, .quiz 1, and .txt 2 (lista.txt and the
        // instructions).
        assertEquals("1\n1\n2", text(page, R.id.id_stat_r6c2));
        assertTrue(text(page, R.id.id_stat_versione).endsWith("1.0"));
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void logLinesLandInTheLogFileOnPauseUnderADatedHeaderEachStart() throws IOException {
        // The log file sits in the app's files folder.
        File log = new File(app.getFilesDir(), "LogFile.txt");
        ActivityController<MainActivity> first = AppHost.launch();
        // The log lines reach the file on pause; settle lets that write finish, and afterFirst
        // then holds the size the first session left.
        first.pause();
        AppHost.settle();
        long afterFirst = log.length();
        ActivityController<MainActivity> second = AppHost.launch();
        second.pause();
        AppHost.settle();

        List<String> lines = Files.readAllLines(log.toPath());
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // A header line is a padded line number, a space, then + and dashes; each start writes
            // one.
            if (lines.get(i).matches(" *\\d+ \\+-+")) {
                headers.add(i);
            }
        }
        assertEquals(lines.toString(), 2, headers.size());
        // The line after the header carries the date and time and the log size at that start, 0 on
        // the first start because nothing had been written yet.
        assertTrue(lines.get(headers.get(0) + 1).matches(" *\\d+ \\d{4}/\\d\\d/\\d\\d - \\d\\d:\\d\\d:\\d\\d +Dimensione LogFile.txt = 0"));
        // The second start records the size the first one left, written with %,d grouping, for
        // example 12,345 for 12345.
        assertTrue(lines.get(headers.get(1) + 1).endsWith(String.format("Dimensione LogFile.txt = %,d", afterFirst)));
        // The model line reads robolectric, the Build.MODEL value under Robolectric.
        assertTrue(lines.stream().anyMatch(l -> l.matches(" *\\d+ MMM_MainActivity checkVolumi, Build.MODEL += robolectric")));
    }

    @Test
    public void indexFilesWrittenAtTheEndOfASessionAreReadAtTheNextStart() throws IOException {
        File verbs = write(new File(myMemo(), "Studio/verbi.txt"), "essere\navere\n");
        File sea = picture(new File(myMemo(), "Foto/mare.png"));
        media(new File(myMemo(), "Musica/canto.mp3"), 65000, false);
        media(new File(myMemo(), "Video/gita.mp4"), 3725000, true);
        // Three entries: verbi.txt has saved answers, cancellato.txt is never written so its file
        // does not exist, and mai.txt exists but has ASSENTE; after the job only the verbi.txt
        // line is left.
        write(indexFile(R.string.nome_file_risposte),
                "201<FILE_RISPOSTE>" + verbs + "</FILE_RISPOSTE><RISPOSTE>0110</RISPOSTE>\n"
                + "110<FILE_RISPOSTE>" + new File(myMemo(), "Studio/cancellato.txt") + "</FILE_RISPOSTE><RISPOSTE>01</RISPOSTE>\n"
                + "110<FILE_RISPOSTE>" + write(new File(myMemo(), "Studio/mai.txt"), "a\n") + "</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>\n");
        // Two sessions never closed: this start runs the end-of-session job ("CHEK") first.
        prefs().edit().putInt("key_contaOpen", 2).putInt("key_contaClose", 0).commit();
        AppHost.launch();
        // This launch raises key_contaOpen from 2 to 3; the job is seen to have finished when
        // key_contaClose catches up at 3.
        waitFor("the CHEK job", () -> prefs().getInt("key_contaClose", 0) == 3);
        AppHost.settle();

        assertEquals("201<FILE_RISPOSTE>" + verbs + "</FILE_RISPOSTE><RISPOSTE>0110</RISPOSTE>\n", read(indexFile(R.string.nome_file_risposte)));
        // Durations are stored with paths relative to MY_MEMO: 65000 ms is 01:05, and 3725000 ms
        // is 1 hour 2 minutes 5 seconds, written 1:02:05.
        assertEquals("01:05/Musica/canto.mp3\n1:02:05/Video/gita.mp4\n", read(indexFile(R.string.nome_file_tempi_audio)));
        // The picture and the video each get a thumbnail name, while the audio file gets none.
        assertEquals("1000001.PNG/Foto/mare.png\n1000002.PNG/Video/gita.mp4\n", read(indexFile(R.string.nome_file_miniature)));

        // The statics are cleared as in a new process, so the next launch must fill them from the
        // index files alone.
        freshAppState();
        AppHost.launch();
        AnswerSheet sheet = AppState.answerSheets.get(verbs.getPath());
        assertEquals("0110", new String(sheet.answers));
        // Prefix 201 gives rowOrder 2, visibleRowFile 0 and spacedRows 1.
        assertEquals(2, sheet.rowOrder);
        assertEquals(0, sheet.visibleRowFile);
        assertEquals(1, sheet.spacedRows);
        assertEquals(1, AppState.answerSheets.size());
        assertEquals(Map.of("/Musica/canto.mp3", "01:05", "/Video/gita.mp4", "1:02:05"), AppState.mediaDurations);
        assertEquals(Map.of("/Foto/mare.png", "1000001.PNG", "/Video/gita.mp4", "1000002.PNG"), PhotoThumbnails.miniatureIndex);
        assertTrue(sea.exists());
    }

    @Test
    public void backAtTheMainFolderEndsTheSession() throws IOException {
        // The thumbnail folder sits beside MY_MEMO.
        File thumbs = new File(myMemo().getParentFile(), ".Thumbnail");
        picture(new File(myMemo(), "Foto/nuova.png"));
        media(new File(myMemo(), "Video/nuovo.mp4"), 125000, true);
        media(new File(myMemo(), "Musica/nuovo.wav"), 7000, false);
        // 0000007.PNG belongs to a picture that no longer exists and 0000009.PNG has no index
        // entry at all; after the session neither file is left in the folder.
        write(new File(thumbs, "0000007.PNG"), "vecchia");
        write(new File(thumbs, "0000009.PNG"), "orfana");
        write(indexFile(R.string.nome_file_miniature), "0000007.PNG/Foto/cancellata.png\n");
        write(indexFile(R.string.nome_file_tempi_audio), "00:09/Musica/cancellato.mp3\n");
        // The counter stands at 41, so the next two thumbnails are 0000042.PNG and 0000043.PNG,
        // seven digits with leading zeros.
        prefs().edit().putInt("key_progressivoMiniatura", 41).commit();
        AppHost.connect();
        DirActivity dir = AppHost.<DirActivity>follow(AppHost.launch().get()).get();

        // Back on the main folder ends the session and starts the BACK job.
        dir.onBackPressed();
        assertTrue(dir.isFinishing());
        waitFor("the BACK job", () -> prefs().getInt("key_contaClose", 0) == 1);
        // finishWork runs the queued ServerWorker, so the notices reach the server before they are
        // checked.
        AppHost.finishWork(ServerWorker.class);

        // The deleted picture's entry is dropped and new entries take the next numbers from the
        // counter.
        assertEquals(Map.of("/Foto/nuova.png", "0000042.PNG", "/Video/nuovo.mp4", "0000043.PNG"), PhotoThumbnails.miniatureIndex);
        assertEquals(Arrays.asList("0000042.PNG", "0000043.PNG"), Arrays.asList(thumbs.list()).stream().sorted().toList());
        // 125000 ms is 02:05 and 7000 ms is 00:07; the deleted mp3's entry is gone.
        assertEquals(Map.of("/Musica/nuovo.wav", "00:07", "/Video/nuovo.mp4", "02:05"), AppState.mediaDurations);
        assertEquals("0000042.PNG/Foto/nuova.png\n0000043.PNG/Video/nuovo.mp4\n", read(indexFile(R.string.nome_file_miniature)));
        assertEquals("00:07/Musica/nuovo.wav\n02:05/Video/nuovo.mp4\n", read(indexFile(R.string.nome_file_tempi_audio)));
        // The server saw an open from the launch and a close from back, both under visitor 41.
        assertEquals(Arrays.asList("open", "close"), server.visits(41));
        Map<String, String> close = server.notices().get(1);
        assertEquals("BACK", close.get("attore"));
        // navvioapp is 1 on the first start.
        assertEquals("1", close.get("navvioapp"));
        // The end job writes its own line into the log file.
        assertTrue(read(new File(app.getFilesDir(), "LogFile.txt")).contains("JobFinaliBG   scritturaLog"));
    }

    @Test
    public void theServerNoticesCarryTheVisitorNumberItGives() {
        AppHost.connect();
        AppHost.launch();
        // The first WorkInfo is the notice sent by this launch.
        List<WorkInfo> work = AppHost.finishWork(ServerWorker.class);
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        Map<String, String> open = server.notices().get(0);
        assertEquals("open", open.get("azione"));
        // No visitor number is stored yet, so the first notice sends 0; the server's answer, 41,
        // is then stored in key_cookie.
        assertEquals("0", open.get("cookie"));
        assertEquals("MAIN", open.get("attore"));
        assertEquals("1", open.get("navvioapp"));
        assertEquals("1.0", open.get("versioneapp"));
        assertEquals("15", open.get("android"));
        assertEquals("Rete Test", open.get("operatore"));
        assertEquals("SIM Test", open.get("sim"));
        // Thirteen fields in all, only some of which are checked one by one above.
        assertEquals(13, open.size());
        assertEquals(41, prefs().getInt("key_cookie", 0));

        AppHost.launch();
        AppHost.finishWork(ServerWorker.class);
        // The second start sends the stored 41 and a navvioapp of 2.
        assertEquals("41", server.notices().get(1).get("cookie"));
        assertEquals("2", server.notices().get(1).get("navvioapp"));
        assertEquals(Arrays.asList("open", "open"), server.visits(41));
    }

    // -------------------------------------------------------------------------- rules and errors

    @Test
    public void theFirstFailingStepDecidesTheErrorPage() throws IOException {
        // Storage read-only (step 2) and a permission missing (step 5): only the first counts,
        // and the permissions are never asked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // The read permission is denied too, to show that its step is never reached.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = AppHost.launch().get();
        // No permission request is made, because an earlier step already failed.
        assertNull(shadowOf(main).getLastRequestedPermission());
        Intent asked = shadowOf(main).peekNextStartedActivity();
        // The read-only storage gives error 8 with request 104, and key_contaOpen stays 0, so the
        // failed start is not counted.
        assertEquals(8, asked.getIntExtra("ERRORE", 0));
        assertEquals(104, asked.getIntExtra("REQUEST", 0));
        assertEquals(0, prefs().getInt("key_contaOpen", 0));
        MessageActivity page = AppHost.<MessageActivity>follow(main).get();
        assertEquals(page.getString(R.string.errore08), text(page, R.id.id_err_riga1));
        page.findViewById(R.id.id_err_indietro).performClick();
        returnResult(main, asked, page);
        assertTrue(main.isFinishing());

        // The log file can't be made (the files folder leads nowhere): error 17 comes first.
        File files = app.getFilesDir();
        // The folder's entries are deleted first, because Files.delete removes only an empty
        // folder.
        for (File f : files.listFiles()) {
            Files.delete(f.toPath());
        }
        Files.delete(files.toPath());
        // The files folder becomes a link to a path that does not exist, so the log file cannot be
        // created in it.
        Files.createSymbolicLink(files.toPath(), new File(files.getParentFile(), "manca/files").toPath());
        // Storage is still read-only from the first half, so error 17 appearing shows that the log
        // step runs before the storage check.
        main = AppHost.launch().get();
        asked = shadowOf(main).peekNextStartedActivity();
        assertEquals(17, asked.getIntExtra("ERRORE", 0));
        page = AppHost.<MessageActivity>follow(main).get();
        assertEquals(page.getString(R.string.errore17), text(page, R.id.id_err_riga1));
        page.findViewById(R.id.id_err_indietro).performClick();
        returnResult(main, asked, page);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theErrorPageTextAndResultFollowItsCode() {
        // Code 1 shows its text, a blank line and the permessi text; the result is RESULT_CANCELED
        // and carries REQUEST 104 back.
        MessageActivity page = errorPage(1);
        assertEquals(page.getString(R.string.errore01) + "\n\n" + page.getString(R.string.permessi), text(page, R.id.id_err_riga1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(104, shadowOf(page).getResultIntent().getIntExtra("REQUEST", 0));
        // Code 90 answers with RESULT_FIRST_USER, which the router takes as the signal to go on to
        // the first screen.
        page = errorPage(90);
        assertEquals(page.getString(R.string.errore90), text(page, R.id.id_err_riga1));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(page).getResultCode());
        // Code 42 has no text of its own and gets the errore99 text.
        assertEquals(page.getString(R.string.errore99), text(errorPage(42), R.id.id_err_riga1));
    }

    private MessageActivity errorPage(int code) {
        // FUNZIONE 80 opens the error page; REQUEST 104 is handed back in its result.
        Intent intent = new Intent(app, MessageActivity.class).putExtra("FUNZIONE", 80).putExtra("ERRORE", code).putExtra("REQUEST", 104);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    @Test
    public void theRouterActsOnTheRequestAndResultCodes() {
        // REQUEST 104 marks the result as coming from the error page.
        Intent back = new Intent().putExtra("REQUEST", 104);
        MainActivity main = AppHost.launch().get();
        // getNextStartedActivity takes the launch's own started intent off the queue, so the next
        // call sees only what the router starts.
        shadowOf(main).getNextStartedActivity();
        // Result 1 from the error page: the app goes on to its first screen.
        new ActivityResultRouter(2, main).onActivityResult(new ActivityResult(Activity.RESULT_FIRST_USER, back));
        // The router started DirActivity and MainActivity stays open.
        assertEquals(DirActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
        // A data-less result is dropped.
        new ActivityResultRouter(2, main).onActivityResult(new ActivityResult(Activity.RESULT_CANCELED, null));
        assertFalse(main.isFinishing());
        // Back from the reopened file ends the session ("MAIN") and the app.
        new ActivityResultRouter(2, main).onActivityResult(new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("REQUEST", 102)));
        assertTrue(main.isFinishing());
        // The MAIN job has finished when key_contaClose reaches 1.
        waitFor("the MAIN job", () -> prefs().getInt("key_contaClose", 0) == 1);
    }

    @Test
    public void theEndOfSessionTrimsALogFilePastAMillionBytesFromASessionHeader() throws IOException {
        // Twelve earlier sessions of 90,016 characters each, as the app logs them: the first
        // header after 750,000 characters is the ninth session's.
        StringBuilder old = new StringBuilder();
        // With a one-character line end, each session is a 107-character header plus 999 lines of
        // 91 characters, 91,016 in all; session 8 starts at 728,128 and session 9 at 819,144, the
        // first header past 750,000.
        for (int session = 0; session < 12; session++) {
            old.append(String.format("%5d %s%n", 1, "+" + "-".repeat(99)));
            for (int line = 2; line <= 1000; line++) {
                // %-84s pads the text to 84 characters so every line has the same length; the
                // session number in the text shows which sessions survive.
                old.append(String.format("%5d %-84s%n", line, "MMM_DirActivity sessione " + session + " riga " + line));
            }
        }
        File log = write(new File(app.getFilesDir(), "LogFile.txt"), old.toString());
        // The file must start above 1,000,000 bytes for the trim to happen.
        assertTrue(log.length() > 1000000);
        write(new File(myMemo(), "nota.txt"), "x");
        // cartelleScritte and istruzioniScritte are set to 1, as after a first start.
        prefs().edit().putInt("key_contaOpen", 2).putInt("key_contaClose", 0).putInt("key_cartelleScritte", 1).putInt("key_istruzioniScritte", 1).commit();
        AppHost.launch();
        waitFor("the CHEK job", () -> prefs().getInt("key_contaClose", 0) == 3);
        AppHost.settle();

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(String.format("%5d %s", 1, "+" + "-".repeat(99)), lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains("sessione 9 riga 2 "));
        String kept = read(log);
        // Nothing from session 8 remains, the last old session is kept to its end, and the new
        // end-job line comes after it.
        assertFalse(kept.contains("sessione 8 "));
        assertTrue(kept.contains("sessione 11 riga 1000 "));
        assertTrue(kept.contains("JobFinaliBG   scritturaLog"));
    }

    @Test
    public void indexFileLinesAreReadByTheirFormat() throws IOException {
        write(indexFile(R.string.nome_file_risposte),
                "4x1<FILE_RISPOSTE>/a/uno.txt</FILE_RISPOSTE><RISPOSTE>01</RISPOSTE>\n"
                + "310<FILE_RISPOSTE>/a/due.txt</FILE_RISPOSTE><RISPOSTE>ASSENTE</RISPOSTE>\n");
        // The expected map keeps a.mp3 and b.mp4 only; 5:00 and 10:00:00 have neither of the
        // shapes the first two lines use.
        write(indexFile(R.string.nome_file_tempi_audio), "01:05/a.mp3\n1:02:05/b.mp4\n5:00/c.mp3\n10:00:00/d.mp4\n");
        // The middle line is malformed and the third is well formed.
        write(indexFile(R.string.nome_file_miniature), "0000001.PNG/Foto/a.png\nrotta\n0000002.PNG/Foto/b.png\n");
        AppHost.launch();

        AnswerSheet first = AppState.answerSheets.get("/a/uno.txt");
        assertEquals("01", new String(first.answers));
        // Answers given in RISPOSTE mark the sheet as saved; ASSENTE leaves it unsaved.
        assertTrue(first.answersSaved);
        assertEquals(1, first.rowOrder);
        assertEquals(0, first.visibleRowFile);
        assertEquals(1, first.spacedRows);
        AnswerSheet second = AppState.answerSheets.get("/a/due.txt");
        assertFalse(second.answersSaved);
        // Prefix 310 gives rowOrder 3 and visibleRowFile 1; in 4x1 the 4 became rowOrder 1 and the
        // x became visibleRowFile 0.
        assertEquals(3, second.rowOrder);
        assertEquals(1, second.visibleRowFile);
        assertEquals(Map.of("/a.mp3", "01:05", "/b.mp4", "1:02:05"), AppState.mediaDurations);
        // A line shorter than the 11-character name ends the read.
        assertEquals(Map.of("/Foto/a.png", "0000001.PNG"), PhotoThumbnails.miniatureIndex);
    }

    @Test
    public void aServerThatDoesNotAnswerWithAVisitorFailsTheNoticeWithoutRetry() {
        // Replacing the url() path, which ends in /AccessiApp/index.php, sends the notice to a
        // path where the server gives no visitor number.
        System.setProperty("mymemo.server.url", server.url().replace("/AccessiApp/index.php", "/altro"));
        // The stored visitor number 7 must survive the failed notice.
        prefs().edit().putInt("key_cookie", 7).commit();
        AppHost.connect();
        AppHost.launch();
        List<WorkInfo> work = AppHost.finishWork(ServerWorker.class);
        // The work ends FAILED at once, and the server records no notice.
        assertEquals(WorkInfo.State.FAILED, work.get(0).getState());
        assertEquals(7, prefs().getInt("key_cookie", 0));
        assertTrue(server.notices().isEmpty());
    }
}
