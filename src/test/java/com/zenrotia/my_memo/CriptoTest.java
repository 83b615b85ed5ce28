/*
 * Drives the encrypt and decode flows for .cripto files through the real screens under
 * Robolectric. Files are written into the app's main folder, their rows are checked in
 * DirActivity's list, and an action of the selection bar opens an estimate dialog. That dialog's
 * positive button starts CriptoActivity, where a password is typed until the activity finishes and
 * its result is handed back to the folder screen. Static AppState fields (selection, mean speeds,
 * preferences, log lines) carry across screens and across tests, so boot clears the selection
 * fields first. The helpers are meant to chain in order: open, select, press, confirm, deliver.
 * One test calls DecodeOperation directly to check every truncated prefix of a file.
 */
package com.zenrotia.my_memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.AppState;
import app.ui.DecodeOperation;
import app.ui.FileEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** .cripto files: encrypt and decode from DirActivity's selection bar through CriptoActivity. */
@RunWith(RobolectricTestRunner.class)
public class CriptoTest {

    /**
     * The password for every successful encrypt and decode. Tests also check that its ASCII bytes
     * never appear in a written file, and that its reversed form never appears in the log of a
     * refusal.
     */
    private static final String PASSWORD = "Segreto (1) Memo";
    /**
     * Mixes newlines with accented letters and the euro sign, so multi-byte UTF-8 sequences go
     * through encryption and are compared byte for byte after decoding.
     */
    private static final byte[] TEXT = "Capitali UE\nRoma, Parigi, Berlino\nàèìòù €\n".getBytes(StandardCharsets.UTF_8);

    /**
     * The main folder, read from AppState.mainFolderPath by open after the launch; it is null
     * until open runs.
     */
    private File root;
    /**
     * The folder screen every helper acts on; each call to open replaces it.
     */
    private DirActivity dir;

    @Before
    public void boot() {
        AppHost.boot();
        // Both shadows keep their latest dialog and toast statically, so they are cleared here;
        // otherwise latestAlert or a toast assert could see something shown by an earlier test.
        ShadowDialog.reset();
        ShadowToast.reset();
        // The selection state of a test that stopped half-way.
        AppState.cabState = 1;
        // keepSelection, rescanPending and selectedEntries are static too. Without this reset, a
        // selection left over from an earlier test would change what select and press see.
        AppState.keepSelection = 0;
        AppState.rescanPending = 0;
        AppState.selectedEntries.clear();
    }

    @Test
    public void encryptOneFileWritesTheCriptoFileRemovesTheOriginalAndStoresTheSpeed() throws Exception {
        // A user who has encrypted before has 1000 bytes per second over 3 files stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .edit().putInt("key_criptoVelocitaMedia", 1000).putInt("key_criptoElementiMedia", 3).commit();
        // A fixed seed gives the same 5500 bytes on every run.
        byte[] content = bytes(5500, 7);
        open("nota.txt", content);

        select("nota.txt");
        press(R.id.cab_cripto);
        // At the stored 1000 bytes per second, 5500 bytes take 5.5 s; the message shows this as
        // 00:00:05, so the half second is dropped.
        AlertDialog estimate = latestAlert();
        assertEquals("Tempo stimato: 00:00:05", message(estimate));
        ActivityController<CriptoActivity> cripto = confirm(estimate);
        // With a single file, the activity's title is that file's name.
        assertEquals("nota.txt", cripto.get().getTitle().toString());

        deliver(cripto, PASSWORD);
        // Over 4 s estimated: a bar up to the estimate rather than a spinner.
        assertEquals(5, cripto.get().progressDialog.getMax());
        // 201 is the result code the encryption screen hands back; deliver passes it to
        // DirActivity through receiveResult.
        assertEquals(201, shadowOf(cripto.get()).getResultCode());
        assertFalse(new File(root, "nota.txt").exists());
        File out = new File(root, "nota.txt.cripto");
        assertTrue(out.length() > 0);
        // Checks that the password's ASCII bytes do not appear as a run anywhere in the written
        // file.
        assertFalse(containsBytes(Files.readAllBytes(out.toPath()), PASSWORD.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("File crittografato : nota.txt.cripto", AppHost.snackbar(dir));
        // rows() ends each name with a newline, so "nota.txt\n" matches only a row named exactly
        // nota.txt and not nota.txt.cripto.
        assertTrue(rows().contains("nota.txt.cripto"));
        assertFalse(rows().contains("nota.txt\n"));
        // One more file takes the stored count from 3 to 4, and both the count and the new mean
        // are written back to the same preference keys.
        assertEquals(4, AppState.cryptoMeanSamples);
        assertEquals(4, AppState.preferences.getInt("key_criptoElementiMedia", 0));
        assertEquals(AppState.cryptoMeanSpeed, AppState.preferences.getInt("key_criptoVelocitaMedia", 0));
        // 5500 bytes in well under 5.5 s pull the mean of 1000 bytes per second up.
        assertTrue(String.valueOf(AppState.cryptoMeanSpeed), AppState.cryptoMeanSpeed > 1000);
    }

    @Test
    public void encryptSeveralFilesWritesEveryCriptoFile() throws Exception {
        open("a.txt", TEXT, "b.bin", bytes(3000, 1));

        select("a.txt", "b.bin");
        press(R.id.cab_cripto);
        AlertDialog estimate = latestAlert();
        // With several files, the dialog title and the activity title give the count in place of a
        // file name.
        assertEquals("Cripta 2 Files", title(estimate));
        ActivityController<CriptoActivity> cripto = confirm(estimate);
        assertEquals("Cripta 2 Files", cripto.get().getTitle().toString());

        deliver(cripto, PASSWORD);
        // The snackbar reports files done over files selected.
        assertEquals("Files crittografati : 2/2", AppHost.snackbar(dir));
        for (String name : new String[] {"a.txt", "b.bin"}) {
            assertFalse(name, new File(root, name).exists());
            assertTrue(name, new File(root, name + ".cripto").length() > 0);
        }
    }

    /** On a device in Persian, whose numbers have digits of their own, the file still encrypts and comes back. */
    @Test
    public void aLanguageWithItsOwnDigitsEncryptsAndDecodes() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale changes how numbers are formatted, so the estimate and any numbers
        // written during encryption are produced with Persian digits here.
        Locale.setDefault(new Locale("fa"));
        try {
            open("persiano.txt", TEXT);
            select("persiano.txt");
            press(R.id.cab_cripto);
            deliver(confirm(latestAlert()), PASSWORD);
            assertEquals("File crittografato : persiano.txt.cripto", AppHost.snackbar(dir));

            select("persiano.txt.cripto");
            press(R.id.cab_decode);
            deliver(confirm(latestAlert()), PASSWORD);
            assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "persiano.txt").toPath()));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests running in
            // Persian.
            Locale.setDefault(before);
        }
    }

    @Test
    public void decodeOneFileGivesTheOriginalBytesBack() throws Exception {
        // 2000 seeded random bytes, so the decoded file can be compared exactly.
        byte[] content = bytes(2000, 3);
        open("foto.jpg", content);
        encrypt(PASSWORD, "foto.jpg");

        select("foto.jpg.cripto");
        press(R.id.cab_decode);
        AlertDialog estimate = latestAlert();
        assertEquals("Decodifica foto.jpg.cripto", title(estimate));
        ActivityController<CriptoActivity> cripto = confirm(estimate);
        // The view id_cripto_testata2 is hidden on the decode screen.
        assertEquals(View.GONE, cripto.get().findViewById(R.id.id_cripto_testata2).getVisibility());

        deliver(cripto, PASSWORD);
        // 203 is the result code the decode screen hands back, where an encryption gives 201.
        assertEquals(203, shadowOf(cripto.get()).getResultCode());
        assertEquals("File decodificato : foto.jpg", AppHost.snackbar(dir));
        assertFalse(new File(root, "foto.jpg.cripto").exists());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "foto.jpg").toPath()));
        // After a single decode, the decode sample count is 2, and the mean kept in AppState
        // matches the value stored in preferences.
        assertEquals(2, AppState.decodeMeanSamples);
        assertEquals(AppState.decodeMeanSpeed, AppState.preferences.getInt("key_decodeVelocitaMedia", 0));
    }

    @Test
    public void aFastMeanOverManyFilesStaysAMeanAfterEncryptAndDecode() throws Exception {
        // 100,000,000 bytes per second over 30 files: the mean times the count is past the int range.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putInt("key_criptoVelocitaMedia", 100000000).putInt("key_criptoElementiMedia", 30)
                .putInt("key_decodeVelocitaMedia", 100000000).putInt("key_decodeElementiMedia", 30).commit();
        open("veloce.txt", TEXT);
        encrypt(PASSWORD, "veloce.txt");
        // A count-weighted mean over 31 samples, with one sample slower than the rest, lands near
        // 3,000,000,000 / 31, about 96.8 million. A total that wrapped past the int range would
        // fall outside these bounds.
        assertTrue(String.valueOf(AppState.cryptoMeanSpeed), AppState.cryptoMeanSpeed > 90000000 && AppState.cryptoMeanSpeed < 100000000);

        select("veloce.txt.cripto");
        press(R.id.cab_decode);
        deliver(confirm(latestAlert()), PASSWORD);
        // The same bounds apply to the decode mean, which was seeded the same way.
        assertTrue(String.valueOf(AppState.decodeMeanSpeed), AppState.decodeMeanSpeed > 90000000 && AppState.decodeMeanSpeed < 100000000);
        assertEquals(AppState.decodeMeanSpeed, AppState.preferences.getInt("key_decodeVelocitaMedia", 0));
    }

    /** Text, every byte value, a one-byte file and files past the 1024-byte and 8192-bit buffers, together. */
    @Test
    public void decodeSeveralFilesOfEveryContentAndSizeComesBackExactly() throws Exception {
        // Every byte value from 0 to 255, repeated three times, for 768 bytes.
        byte[] every = new byte[256 * 3];
        for (int i = 0; i < every.length; i++) {
            every[i] = (byte) i;
        }
        // Name and content alternate. The sizes cover a single byte, 1025 bytes (one past 1024),
        // 70001 bytes, and 9000 zero bytes, which are 72000 bits of the same value.
        Object[] files = {"testo.txt", TEXT, "tutti.bin", every, "uno.bin", new byte[] {0x41},
            "buffer.bin", bytes(1025, 5), "grande.bin", bytes(70001, 9), "uguali.bin", new byte[9000]};
        open(files);
        // Half the array length: 12 entries give 6 names.
        String[] names = new String[files.length / 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) files[2 * i];
        }
        encrypt(PASSWORD, names);

        String[] cripto = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            cripto[i] = names[i] + ".cripto";
        }
        select(cripto);
        press(R.id.cab_decode);
        deliver(confirm(latestAlert()), PASSWORD);

        // All six files come back, reported as 6/6.
        assertEquals("Files decodificati : 6/6", AppHost.snackbar(dir));
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(names[i], (byte[]) files[2 * i + 1], Files.readAllBytes(new File(root, names[i]).toPath()));
            assertFalse(cripto[i], new File(root, cripto[i]).exists());
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheScreenWaitsForAnotherTry() throws Exception {
        open("diario.txt", TEXT);
        encrypt(PASSWORD, "diario.txt");
        File sealed = new File(root, "diario.txt.cripto");
        // The sealed bytes are kept so the test can show that a refused try leaves the file
        // untouched.
        byte[] before = Files.readAllBytes(sealed.toPath());

        select("diario.txt.cripto");
        press(R.id.cab_decode);
        ActivityController<CriptoActivity> cripto = confirm(latestAlert());
        // Differs from the real password by one digit only.
        type(cripto.get(), "Segreto (2) Memo");
        // The refusal arrives after background work, so the test polls until the snackbar shows on
        // CriptoActivity itself.
        waitFor(() -> AppHost.snackbar(cripto.get()) != null);
        assertEquals("diario.txt.cripto : Password errata", AppHost.snackbar(cripto.get()));
        // The log of the refusal holds no character of the password kept in the file, not even
        // spread among other characters.
        List<String> log = new ArrayList<>(AppState.pendingLog504);
        // Covers both the log lines still waiting and those already listed.
        log.addAll(AppState.logLinesList);
        String reversed = new StringBuilder(PASSWORD).reverse().toString();
        for (String line : log) {
            StringBuilder every11th = new StringBuilder();
            // The loop starts at the character right after "stringaCharPsw " and takes every 11th
            // character from there. When the marker is missing, indexOf gives -1, so i starts at
            // 14, the i >= 15 test fails and the line is skipped.
            for (int i = line.indexOf("stringaCharPsw ") + 15; i >= 15 && i < line.length(); i += 11) {
                every11th.append(line.charAt(i));
            }
            assertFalse(line, every11th.indexOf(reversed) >= 0);
        }
        // The screen stays open for another try.
        assertFalse(cripto.get().isFinishing());
        assertArrayEquals(before, Files.readAllBytes(sealed.toPath()));

        // A second try with the right password on the same screen decodes the file.
        deliver(cripto, PASSWORD);
        assertEquals("File decodificato : diario.txt", AppHost.snackbar(dir));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "diario.txt").toPath()));
    }

    /** A file cut short, as by a copy that stopped, fails to decode wherever the cut falls; the right password is never refused. */
    @Test
    public void aFileCutShortAnywhereFailsAndNeverRefusesTheRightPassword() throws Exception {
        open("corto.txt", TEXT);
        encrypt(PASSWORD, "corto.txt");
        // The complete sealed file; every shorter prefix of it is tried below.
        byte[] full = Files.readAllBytes(new File(root, "corto.txt.cripto").toPath());
        File cut = new File(root, "tagliato.cripto");
        File out = new File(root, "tagliato.txt");
        // Each cut length from 1 byte to one byte short of the whole file.
        for (int length = 1; length < full.length; length++) {
            Files.write(cut.toPath(), Arrays.copyOf(full, length));
            // Removes the previous length's output, so the comparison only reads what this decode
            // wrote.
            out.delete();
            // The decoder is built directly on the cut file, bypassing the screens, so every
            // prefix can be checked quickly.
            DecodeOperation decode = new DecodeOperation(cut, PASSWORD, out, 1);
            int result = decode.decode();
            // Releases the cut file before the next length writes over it.
            decode.inStream.close();
            // Only the time written after the closing text may be missing from a file that opens.
            assertTrue(length + ": " + result, result == -1 || result == 0 && Arrays.equals(TEXT, Files.readAllBytes(out.toPath())));
        }
    }

    @Test
    public void thePasswordRulesRefuseWithAToastAndStartNothing() throws Exception {
        open("regole.txt", TEXT);
        select("regole.txt");
        press(R.id.cab_cripto);
        ActivityController<CriptoActivity> cripto = confirm(latestAlert());

        // Each pair is a typed password and the toast expected for it: too short, a disallowed
        // sign, an accented letter, and three that lack one of digit, capital or small letter.
        String[][] refused = {
            {"Ab1cdef", "La password deve avere almeno 8 caratteri"},
            {"Abcdef12!", "Carattere non ammesso: !"},
            {"Abcdèf12", "Carattere non ammesso: è"},
            {"abcdefg1", "La password deve contenere numeri, lettere maiuscole e minuscole"},
            {"ABCDEFG1", "La password deve contenere numeri, lettere maiuscole e minuscole"},
            {"Abcdefgh", "La password deve contenere numeri, lettere maiuscole e minuscole"},
        };
        for (String[] attempt : refused) {
            type(cripto.get(), attempt[0]);
            assertEquals(attempt[0], attempt[1], ShadowToast.getTextOfLatestToast());
            // Nothing starts: the progress dialog is still null after every refusal.
            assertNull(attempt[0], cripto.get().progressDialog);
        }
        // The refused tries leave the plain file as it was.
        assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "regole.txt").toPath()));

        // Every allowed sign, with a digit, a capital and a small letter, is taken; the field keeps
        // the 40 characters the decoder reads back, so the file opens again with them.
        deliver(cripto, "aZ9 ()._,;:[]{}+*-abcdefghijklmnopqrstuvwxyz");
        assertEquals(201, shadowOf(cripto.get()).getResultCode());
        String kept = ((EditText) cripto.get().findViewById(R.id.id_cripto_password)).getText().toString();
        // 44 characters were typed: 18 signs plus 26 letters. The field keeps the first 40, so w
        // to z are dropped.
        assertEquals("aZ9 ()._,;:[]{}+*-abcdefghijklmnopqrstuv", kept);
        select("regole.txt.cripto");
        press(R.id.cab_decode);
        // Decoding with the 40 kept characters gives the original text back.
        deliver(confirm(latestAlert()), kept);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "regole.txt").toPath()));
    }

    @Test
    public void emptyFilesExistingCriptoFilesAndNameClashesAreRefusedBeforeTheDialog() throws Exception {
        // Sets up one empty file, one plain file whose .cripto name already exists (with plain
        // text as its content), and one simple file for the menu checks.
        open("vuoto.txt", new byte[0], "doppio.txt", TEXT, "doppio.txt.cripto", TEXT, "semplice.txt", TEXT);

        String[][] refused = {
            {"vuoto.txt", "File vuoto"},
            {"doppio.txt", "Esiste gia' il file criptato doppio.txt.cripto"},
            {"doppio.txt.cripto", "Esiste gia' il file decodificato doppio.txt"},
        };
        for (String[] attempt : refused) {
            select(attempt[0]);
            // Names ending in .cripto are pressed with decode, the others with encrypt.
            press(attempt[0].endsWith(".cripto") ? R.id.cab_decode : R.id.cab_cripto);
            assertEquals(attempt[0], attempt[1], AppHost.snackbar(dir));
            // Each refusal comes before any dialog or activity starts, and it clears the
            // selection.
            assertNull(attempt[0], ShadowDialog.getLatestDialog());
            assertNull(attempt[0], shadowOf(dir).getNextStartedActivity());
            assertTrue(attempt[0], AppState.selectedEntries.isEmpty());
        }
        // Neither file of the clashing pair was overwritten.
        assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "doppio.txt.cripto").toPath()));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(root, "doppio.txt").toPath()));

        // A file that is not .cripto has no decode, a .cripto file no encryption, a mix neither.
        select("semplice.txt");
        assertTrue(dir.cabMenu.findItem(R.id.cab_cripto).isVisible());
        assertFalse(dir.cabMenu.findItem(R.id.cab_decode).isVisible());
        // semplice.txt is still checked, so this selection mixes both kinds.
        select("doppio.txt.cripto");
        assertFalse(dir.cabMenu.findItem(R.id.cab_cripto).isVisible());
        assertFalse(dir.cabMenu.findItem(R.id.cab_decode).isVisible());
        // Unchecking the plain file leaves only the .cripto file, so decode shows. Idling lets the
        // bar update before it is read.
        dir.fileListView.setItemChecked(row("semplice.txt"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dir.cabMenu.findItem(R.id.cab_cripto).isVisible());
        assertTrue(dir.cabMenu.findItem(R.id.cab_decode).isVisible());
    }

    // ---- the user's steps ----

    /** Launches the app with the given files (name, bytes, ...) in the main folder and follows to it. */
    private void open(Object... files) throws IOException {
        // root can only be read after the launch, because MainActivity sets
        // AppState.mainFolderPath.
        MainActivity main = AppHost.launch().get();
        root = new File(AppState.mainFolderPath);
        // The arguments are pairs of a name and its bytes, written straight into the main folder
        // before the folder screen reads it.
        for (int i = 0; i < files.length; i += 2) {
            try (FileOutputStream out = new FileOutputStream(new File(root, (String) files[i]))) {
                out.write((byte[]) files[i + 1]);
            }
        }
        // Starts the DirActivity that MainActivity asked for.
        dir = AppHost.<DirActivity>follow(main).get();
    }

    /** Checks the named rows through the list's multi-choice mode, as long presses and taps do. */
    private void select(String... names) {
        ListView list = dir.fileListView;
        for (String name : names) {
            // Checking the row goes through the list's multi-choice listener, which opens or
            // updates the selection bar.
            list.setItemChecked(row(name), true);
        }
        // Runs the posted updates so the bar's items are current before press reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the adapter by FileEntry name, one row at a time. A missing name fails with the
     * full list of rows.
     */
    private int row(String name) {
        ListView list = dir.fileListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed:\n" + rows());
    }

    /** Presses a visible item of the selection bar. */
    private void press(int id) {
        Menu bar = dir.cabMenu;
        MenuItem item = bar.findItem(id);
        // A hidden item fails here instead of being performed, since a user cannot press it.
        assertTrue(item.getTitle() + " hidden", item.isVisible());
        // performIdentifierAction returns true only when the menu handled the id.
        assertTrue(bar.performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the dialog's Si and follows to CriptoActivity. */
    private ActivityController<CriptoActivity> confirm(AlertDialog dialog) {
        // Presses the positive button, then idles so the start request is posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the dialog shadow, so the next latestAlert cannot return this dialog.
        ShadowDialog.reset();
        return AppHost.follow(dir);
    }

    /** Types the password and presses confirm. */
    private static void type(CriptoActivity cripto, String password) {
        ((EditText) cripto.findViewById(R.id.id_cripto_password)).setText(password);
        // Presses the confirm button, then idles so its click handlers run.
        cripto.findViewById(R.id.id_cripto_conferma).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password, waits for CriptoActivity to finish and hands its result back to DirActivity. */
    private void deliver(ActivityController<CriptoActivity> cripto, String password) {
        // The user has read the last snackbar and it has gone: one shown behind it waits in
        // Material's queue, held only weakly, and may be lost before its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        type(cripto.get(), password);
        // The encryption or decode works in the background; polling stops when the activity
        // finishes.
        waitFor(() -> cripto.get().isFinishing());
        // Delivers the finished activity's result code and intent to DirActivity, as the system
        // would.
        shadowOf(dir).receiveResult(cripto.getIntent(), shadowOf(cripto.get()).getResultCode(), shadowOf(cripto.get()).getResultIntent());
        AppHost.scanned();
    }

    /** Encrypts the named files through the screen. */
    private void encrypt(String password, String... names) {
        select(names);
        press(R.id.cab_cripto);
        deliver(confirm(latestAlert()), password);
        // Every named file must have its .cripto counterpart before the test goes on.
        for (String name : names) {
            assertTrue(name, new File(root, name + ".cripto").exists());
        }
        // Clears the estimate dialog, so a later latestAlert sees only a new one.
        ShadowDialog.reset();
    }

    // ---- what the user sees ----

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null dialog also fails this check, because instanceof is false for null.
        assertTrue("no dialog", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String title(AlertDialog dialog) {
        // AppCompat's alert dialog shows its title in a view with this id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * One name per line, each followed by a newline, in adapter order; used in contains checks and
     * failure messages.
     */
    private String rows() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dir.fileListView.getAdapter().getCount(); i++) {
            text.append(((FileEntry) dir.fileListView.getAdapter().getItem(i)).name).append('\n');
        }
        return text.toString();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // A 60 s limit. Each round drains the main looper, then sleeps 20 ms so the background
        // threads can move on.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs callbacks posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A seeded Random gives the same bytes for the same size and seed on every run.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * A plain search trying each start offset; the labelled continue moves on to the next offset
     * at the first mismatch. An empty part matches at offset 0.
     */
    private static boolean containsBytes(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
