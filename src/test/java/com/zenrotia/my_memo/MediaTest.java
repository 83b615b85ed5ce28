/*
 * Robolectric tests that drive the app's audio, video and photo screens along the paths a user
 * takes: launch, open a folder, tap a row or pick a menu item, then follow each started activity
 * and hand its result back to the screen that started it. State shared between steps sits in the
 * fields root, dir and photos and in the app's static AppState and PhotoThumbnails. Photo files
 * are queued in photos and written only inside open, once launch has fixed the main folder, so
 * photo(...) calls must come before open(...). The tests advance the main looper's clock
 * themselves through clock, settle and returnTo, so timers, track ends and slideshows happen at
 * the simulated times each test picks.
 */
package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.ui.AppState;
import app.ui.FileEntry;
import app.ui.PhotoPageFragment;
import app.ui.PhotoThumbnails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Audio, video and photos: recording, playback, the playlist, photos behind audio, frames, the grid and the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * The app's main folder, read from AppState.mainFolderPath in open; it stays null until open
     * runs, so any path built from it must wait until then.
     */
    private File root;
    /**
     * The folder screen currently shown; open, tap-driven follows and the paste flow replace it as
     * the user moves between folders.
     */
    private DirActivity dir;
    /**
     * Deferred file writes queued by photo(...) and by the EXIF edit in the viewer test; open runs
     * them in queue order, so an edit queued after a photo sees that photo's file.
     */
    private final List<Callable<Void>> photos = new ArrayList<>();

    /**
     * Runs before each test so the latest-dialog and latest-toast checks see only what this test
     * produced.
     */
    @Before
    public void boot() {
        // Starts the shared test host before the shadows are reset.
        AppHost.boot();
        ShadowDialog.reset();
        ShadowToast.reset();
    }

    // ---- 1. recording ----

    @Test
    public void recordingFromTheFolderMenuRecordsTimesStoresTheLengthAndDeletes() throws Exception {
        // Musica is created empty; the recorder screen is reached from the folder's own options
        // menu.
        open("Musica");
        shadowOf(dir).clickMenuItem(R.id.dir_new_audio);
        AudioRecActivity rec = AppHost.<AudioRecActivity>follow(dir).get();
        // The recorder screen takes the folder name as its title.
        assertEquals("Musica", rec.getTitle().toString());

        // Pressing start creates the recorder, so its shadow can only be taken after the click.
        rec.startButton.performClick();
        ShadowMediaRecorder recorder = shadowOf(rec.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        // Maximum duration and size are pinned exactly as the recorder is configured with them.
        assertEquals(7200000, recorder.getMaxDuration());
        assertEquals(12977400L, recorder.getMaxFileSize());
        File recording = new File(recorder.getOutputPath());
        assertEquals(new File(root, "Musica"), recording.getParentFile());
        // The file name is REC_ followed by eight digits, an underscore and six digits, with an
        // .mp3 extension, inside the open folder.
        assertTrue(recording.getName(), recording.getName().matches("REC_\\d{8}_\\d{6}\\.mp3"));
        assertFalse(rec.startButton.isEnabled());
        assertTrue(rec.stopButton.isEnabled());

        // Sixty-five seconds of main-looper time tick the on-screen timer to 00:01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("00:01:05", rec.statusText.getText().toString());
        // The shadow recorder writes nothing, so bytes are written here for the stop step to find
        // a real file.
        write(recording, new byte[4000]); // what the microphone wrote

        rec.stopButton.performClick();
        // Stopping returns the recorder to its initial state and resets the timer text.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals("00:00:00", rec.statusText.getText().toString());
        // The length is stored as minutes:seconds, keyed by the path relative to the main folder:
        // 65 s gives 01:05.
        assertEquals("01:05", AppState.mediaDurations.get("/Musica/" + recording.getName()));
        assertTrue(rec.deleteButton.isEnabled());

        // Delete removes the just-made recording, shows a toast and disables itself so a second
        // delete cannot happen.
        rec.deleteButton.performClick();
        assertFalse(recording.exists());
        assertEquals(rec.getString(R.string.cab_cancellato_file), ShadowToast.getTextOfLatestToast());
        assertFalse(rec.deleteButton.isEnabled());

        // A file of the same name is written again after the delete; returning to the folder must
        // show it, so the folder list is rebuilt on the way back.
        write(recording, new byte[10]);
        back(rec);
        assertTrue(rows().contains(recording.getName()));
    }

    /** A microphone another app holds: the recorder does not start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Kept static because the shadow instance is created inside the app; the test reads the
         * recorder's final state through it after the failed start.
         */
        static ShadowMediaRecorder last;

        @Implementation
        @Override
        protected void start() {
            last = this;
            // Every start under this shadow fails as a busy microphone would.
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartFreesTheRecorderAndLeavesTheScreenReadyToRecord() throws Exception {
        open("Musica");
        shadowOf(dir).clickMenuItem(R.id.dir_new_audio);
        AudioRecActivity rec = AppHost.<AudioRecActivity>follow(dir).get();
        rec.startButton.performClick();
        // After the failed start the recorder must be released and the screen's reference cleared,
        // so nothing keeps the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
        assertEquals(null, rec.recorder);
        assertTrue(rec.startButton.isEnabled());
        assertFalse(rec.stopButton.isEnabled());
        // Five seconds of clock must leave the timer at zero, showing no tick was scheduled by the
        // failed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:00:00", rec.statusText.getText().toString());
    }

    @Test
    public void theMicrophoneIsAskedForAndARefusalLeavesTheButtonsUnwired() throws Exception {
        // Denying RECORD_AUDIO before launch makes the recorder screen request it on open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open("Musica");
        shadowOf(dir).clickMenuItem(R.id.dir_new_audio);
        AudioRecActivity rec = AppHost.<AudioRecActivity>follow(dir).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(rec).getLastRequestedPermission();
        // The request code is pinned so the test can replay the answer with the same code below.
        assertEquals(143, asked.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The buttons are bound only after permission is granted, so the field is still null while
        // the request is pending.
        assertEquals(null, rec.startButton);

        // The denial is delivered directly, as the system would after the user refuses.
        rec.onRequestPermissionsResult(143, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow Microphone permission", ShadowToast.getTextOfLatestToast());
        assertEquals(null, rec.startButton);
        // The start view exists in the layout but carries no click listener after the refusal.
        assertFalse(rec.findViewById(R.id.start).hasOnClickListeners());

        // Asked again on the next visit, the user allows it.
        shadowOf(dir).clickMenuItem(R.id.dir_new_audio);
        AudioRecActivity again = AppHost.<AudioRecActivity>follow(dir).get();
        // Granting first means the screen finds the permission held when the answer arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        again.onRequestPermissionsResult(143, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after the grant are the buttons wired: start enabled, stop disabled until recording
        // begins.
        assertTrue(again.findViewById(R.id.start).hasOnClickListeners());
        assertTrue(again.startButton.isEnabled());
        assertFalse(again.stopButton.isEnabled());
    }

    // ---- 2. playing a folder's audio ----

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimesAndTheButtonsMoveThroughTheFolder() throws Exception {
        // Three audio files and a text file: the player's list is built from the audio files only,
        // so the count below is 3, not 4.
        open("Musica", "a.mp3", "b.mp3", "c.wav", "nota.txt");
        // Each track's length is registered with the shadow media player; without it the player
        // has no duration to show.
        track("Musica/a.mp3", 60000);
        track("Musica/b.mp3", 30000);
        track("Musica/c.wav", 45000);
        tap("b.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();
        assertEquals("Musica", rip.getSupportActionBar().getTitle().toString());
        // b.mp3 is the second of three audio files in name order, so the title reads (2/3).
        assertEquals("(2/3) - b.mp3", text(rip.songTitle));
        assertEquals("00:30", text(rip.totalDurationLabel));
        assertEquals("00:30", AppState.mediaDurations.get("/Musica/b.mp3"));
        assertTrue(rip.mediaPlayer.isPlaying());

        // After 3000 ms the seek bar reads 30, so progress counts tenths of a second: 3000 / 100 =
        // 30.
        clock(3000);
        assertEquals("00:03", text(rip.currentDurationLabel));
        assertEquals(30, rip.songProgressBar.getProgress());
        rip.playButton.performClick();
        assertFalse(rip.mediaPlayer.isPlaying());
        // The position is read while paused so that the 2 s wait below can prove time did not
        // advance.
        int paused = rip.mediaPlayer.getCurrentPosition();
        clock(2000);
        assertEquals(paused, rip.mediaPlayer.getCurrentPosition());
        rip.playButton.performClick();
        assertTrue(rip.mediaPlayer.isPlaying());

        // Forward jumps 5000 ms from the paused position.
        press(rip, R.id.btnForward);
        assertEquals(paused + 5000, rip.mediaPlayer.getCurrentPosition());
        // From about 8 s, two 5 s steps back would go below zero; the position ends at 0, so
        // backward stops at the start.
        press(rip, R.id.btnBackward);
        press(rip, R.id.btnBackward);
        assertEquals(0, rip.mediaPlayer.getCurrentPosition());
        // The seek bar dragged to 12.3 s.
        rip.onStartTrackingTouch(rip.songProgressBar);
        // Progress 123 in tenths of a second seeks to 123 * 100 = 12300 ms.
        rip.songProgressBar.setProgress(123);
        rip.onStopTrackingTouch(rip.songProgressBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12300, rip.mediaPlayer.getCurrentPosition());

        // Next from track 2 goes to 3; next from the last wraps to the first, and previous from
        // the first wraps to the last.
        press(rip, R.id.btnNext);
        assertEquals("(3/3) - c.wav", text(rip.songTitle));
        assertEquals("00:45", text(rip.totalDurationLabel));
        press(rip, R.id.btnNext);
        assertEquals("(1/3) - a.mp3", text(rip.songTitle));
        press(rip, R.id.btnPrevious);
        assertEquals("(3/3) - c.wav", text(rip.songTitle));
        press(rip, R.id.btnPrevious);
        assertEquals("(2/3) - b.mp3", text(rip.songTitle));

        // At the end the next track plays by itself.
        clock(31000);
        assertEquals("(3/3) - c.wav", text(rip.songTitle));
        assertTrue(rip.mediaPlayer.isPlaying());
    }

    @Test
    public void repeatAndShuffleExcludeEachOtherShufflePlaysEveryTrackOnceARoundAndAnEmptiedFolderSaysSo() throws Exception {
        open("Musica", "1.mp3", "2.mp3", "3.mp3", "4.mp3");
        for (int i = 1; i <= 4; i++) {
            track("Musica/" + i + ".mp3", 10000);
        }
        // Starting on the last track lets the first clock step show the wrap to the first track.
        tap("4.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();
        assertEquals("(4/4) - 4.mp3", text(rip.songTitle));

        // No repeat nor shuffle: after the last track the first.
        clock(10500);
        assertEquals("(1/4) - 1.mp3", text(rip.songTitle));

        // With repeat on, the end of 1.mp3 plays 1.mp3 again instead of moving on.
        rip.repeatButton.performClick();
        assertEquals("Repeat is ON", ShadowToast.getTextOfLatestToast());
        clock(10500);
        assertEquals("(1/4) - 1.mp3", text(rip.songTitle));
        assertTrue(rip.mediaPlayer.isPlaying());

        // Turning shuffle on turns repeat off, as the two flags below show.
        rip.shuffleButton.performClick();
        assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
        assertTrue(rip.shuffleEnabled);
        assertFalse(rip.repeatSameSong);
        // Three rounds of four moves each: every round must play four different titles, so shuffle
        // draws without repeats until all four have played.
        for (int round = 0; round < 3; round++) {
            Set<String> played = new TreeSet<>();
            for (int i = 0; i < 4; i++) {
                // One move of round 1 waits for the track's end instead of pressing next, to check
                // that completion also uses the shuffle order.
                if (round == 1 && i == 2) {
                    clock(10500); // a track's end picks the same way
                } else {
                    press(rip, R.id.btnNext);
                }
                played.add(text(rip.songTitle));
            }
            assertEquals("round " + round + ": " + played, 4, played.size());
        }

        // Repeat pressed while shuffling turns shuffle off; a second press turns repeat off and
        // leaves shuffle off.
        rip.repeatButton.performClick();
        assertFalse(rip.shuffleEnabled);
        assertTrue(rip.repeatSameSong);
        rip.repeatButton.performClick();
        assertEquals("Repeat is OFF", ShadowToast.getTextOfLatestToast());
        assertFalse(rip.repeatSameSong);
        assertFalse(rip.shuffleEnabled);

        // A track deleted meanwhile, in a folder left without audio: the player says so.
        back(rip);
        // The files are deleted while the folder list still shows them, so the tap below reaches a
        // player whose folder has no audio left.
        for (int i = 1; i <= 4; i++) {
            assertTrue(new File(root, "Musica/" + i + ".mp3").delete());
        }
        tap("2.mp3");
        AppHost.<AudioRipActivity>follow(dir).get();
        // The toast text is checked literally as the player shows it.
        assertEquals("Non vi sono AUDIO da riprodurre !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aButtonTappedAsThePlayerClosesOrInAnEmptiedFolderDoesNothing() throws Exception {
        open("Musica", "a.mp3");
        track("Musica/a.mp3", 10000);
        tap("a.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();
        // Back, and taps that came with it.
        rip.onBackPressed();
        press(rip, R.id.btnPlay);
        press(rip, R.id.btnNext);
        press(rip, R.id.btnPrevious);
        assertTrue(rip.isFinishing());

        // With the only track deleted, the player opens on an empty folder.
        assertTrue(new File(root, "Musica/a.mp3").delete());
        tap("a.mp3");
        rip = AppHost.<AudioRipActivity>follow(dir).get();
        assertEquals("Non vi sono AUDIO da riprodurre !", ShadowToast.getTextOfLatestToast());
        String title = text(rip.songTitle);
        // Previous and next in an empty folder leave the title unchanged, so they do nothing
        // rather than move to a track.
        press(rip, R.id.btnPrevious);
        press(rip, R.id.btnNext);
        assertEquals(title, text(rip.songTitle));
    }

    // ---- 3. the playlist ----

    @Test
    public void thePlaylistPlaysATappedTrackOrASelectionInOrder() throws Exception {
        // The stored folder colour is committed before launch so the playlist can read it.
        preferences().putInt("key_coloreSfondoDir", 0xFF336699).commit();
        open("Musica", "a.mp3", "b.mp3", "c.wav");
        track("Musica/a.mp3", 20000);
        track("Musica/b.mp3", 20000);
        track("Musica/c.wav", 20000);
        tap("a.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();

        press(rip, R.id.btnPlaylist);
        AudioPlayListActivity list = AppHost.<AudioPlayListActivity>follow(rip).get();
        assertEquals("Musica", list.getSupportActionBar().getTitle().toString());
        // The playlist shows the folder's three tracks on the folder colour.
        assertEquals(3, list.listView.getCount());
        assertEquals(0xFF336699,
                ((ColorDrawable) list.listView.getBackground()).getColor());
        // Tapping row 2 closes the playlist and the player continues with that track.
        list.listView.performItemClick(null, 2, 2);
        returnTo(rip, list);
        assertEquals("(3/3) - c.wav", text(rip.songTitle));
        assertTrue(rip.mediaPlayer.isPlaying());

        press(rip, R.id.btnPlaylist);
        list = AppHost.<AudioPlayListActivity>follow(rip).get();
        // Rows are checked in the order 2, 1, 0 and row 1 is then unchecked, so the selection
        // holds c.wav then a.mp3.
        list.listView.setItemChecked(2, true);
        list.listView.setItemChecked(1, true);
        list.listView.setItemChecked(0, true);
        list.listView.setItemChecked(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The playlist's play action lives on the selection bar the list opened for the checked
        // rows.
        actionMode(list.listView).getMenu().performIdentifierAction(R.id.cab_pl_riproduci, 0);
        returnTo(rip, list);
        // The selection plays in the order the rows were checked: c.wav first as (1/2), then
        // a.mp3, then back to c.wav.
        assertEquals("(1/2) - c.wav", text(rip.songTitle));
        clock(20500);
        assertEquals("(2/2) - a.mp3", text(rip.songTitle));
        clock(20500);
        assertEquals("(1/2) - c.wav", text(rip.songTitle));
    }

    // ---- 4. the photo behind the audio, 7. the image grid ----

    @Test
    public void thePhotoBehindTheAudioIsNoneTheDefaultAFixedPickOrScrollingPhotosThatPause() throws Exception {
        // Five photos of different sizes: the widths let the scrolling checks tell the photos
        // apart.
        photo("Foto/Ritratti/r1.png", 40, 80);
        photo("Foto/Ritratti/r2.png", 80, 40);
        photo("Foto/s1.png", 120, 80);
        photo("Foto/s2.png", 160, 80);
        photo("Foto/s3.jpg", 200, 80);
        open("Musica", "a.mp3");
        track("Musica/a.mp3", 600000);
        tap("a.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();
        assertEquals(View.VISIBLE, rip.photoView.getVisibility());
        // With no choice saved, the player shows the drawable resource ticino.
        assertEquals(R.drawable.ticino, shadowOf(rip.photoView.getDrawable()).getCreatedFromResId());

        choose(rip, R.id.audio_rip_foto_vuota);
        assertEquals(View.INVISIBLE, rip.photoView.getVisibility());
        // Choosing no photo hides the view and stores 330 in key_audioTipoFoto.
        assertEquals(330, AppState.preferences.getInt("key_audioTipoFoto", 0));
        choose(rip, R.id.audio_rip_foto_default);
        assertEquals(View.VISIBLE, rip.photoView.getVisibility());
        assertEquals(R.drawable.ticino, shadowOf(rip.photoView.getDrawable()).getCreatedFromResId());

        // A fixed photo: the folder from the submenu, one photo in the grid (a second tap moves the pick).
        GridViewActivity grid = folder(rip, R.id.audio_rip_foto_fissa, "Ritratti");
        // The grid opened from the fixed-photo submenu takes its title from grid_foto_fissa.
        assertEquals(rip.getString(R.string.grid_foto_fissa), grid.getSupportActionBar().getTitle().toString());
        assertEquals(2, grid.gridView.getCount());
        grid.gridView.setItemChecked(0, true);
        grid.gridView.setItemChecked(1, true);
        // Checking two cells leaves one checked, so the fixed-photo grid allows a single pick and
        // the second tap wins.
        assertEquals(1, grid.gridView.getCheckedItemCount());
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_salva, 0);
        returnTo(rip, grid);
        // Saving a fixed photo sets the type 332 and the photo's full path.
        assertEquals(332, AppState.audioPhotoType);
        assertEquals(new File(root, "Foto/Ritratti/r2.png").getPath(), AppState.audioPathPhotoFixed);
        Bitmap shown = ((BitmapDrawable) rip.photoView.getDrawable()).getBitmap();
        // r2.png is 80x40, so a shown bitmap twice as wide as high proves the second pick; only
        // the ratio is checked because the view may scale it.
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() == 2 * shown.getHeight());
        // The submenu marks the folder the fixed photo came from.
        assertTrue(checked(menu(rip).findItem(R.id.audio_rip_foto_fissa).getSubMenu()).equals("Ritratti"));

        // Scrolling photos every 2 s, after the 3-2-1 countdown.
        choose(rip, R.id.audio_rip_scroll_2);
        // The two-second item stores 2 in key_audioFotoTimeScroll.
        assertEquals(2, AppState.preferences.getInt("key_audioFotoTimeScroll", 0));
        grid = folder(rip, R.id.audio_rip_foto_scorrevoli, "Foto");
        // Foto holds s1, s2 and s3 directly; the Ritratti photos sit in a subfolder and are not
        // counted, giving 3.
        assertEquals(3, grid.gridView.getCount());
        grid.gridView.setItemChecked(0, true);
        grid.gridView.setItemChecked(2, true);
        assertEquals(2, grid.gridView.getCheckedItemCount());
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_salva, 0);
        returnTo(rip, grid);
        // Scrolling sets type 333 and stores the folder, not the checked cells, which is why all
        // three photos scroll below.
        assertEquals(333, AppState.audioPhotoType);
        assertEquals(new File(root, "Foto").getPath(), AppState.audioPathDirScrolling);
        // The pause item appears only once photos scroll.
        assertTrue(menu(rip).findItem(R.id.audio_rip_foto_pausa).isVisible());
        // Eight changes within 15 s: four countdown images, then four photos.
        List<long[]> seen = watch(rip.photoView, 8, 15000);
        int[] countdown = {R.drawable.count_down_3, R.drawable.count_down_2, R.drawable.count_down_1, R.drawable.count_down_0};
        for (int i = 0; i < 4; i++) {
            assertEquals(countdown[i], seen.get(i)[1]);
        }
        // The whole folder scrolls in name order (s1, s2, s3: ever wider), round and round.
        TreeSet<Long> widths = new TreeSet<>();
        for (int i = 4; i < 8; i++) {
            widths.add(seen.get(i)[2]);
            if (i > 4) {
                // Consecutive photos are 2000 ms apart, within 100 ms for the 100 ms sampling
                // step.
                assertEquals(2000, seen.get(i)[0] - seen.get(i - 1)[0], 100);
            }
        }
        // Three distinct widths among four photos means all of s1, s2 and s3 were shown.
        assertEquals(3, widths.size());
        for (int i = 4; i < 7; i++) {
            Long next = widths.higher(seen.get(i)[2]);
            // Each next width is the next larger one, wrapping to the smallest: with widths 120,
            // 160 and 200, a 200 is followed by 120.
            assertEquals((long) (next == null ? widths.first() : next), seen.get(i + 1)[2]);
        }

        // Pausa holds the photo, a second Pausa goes on.
        choose(rip, R.id.audio_rip_foto_pausa);
        // While paused, no change occurs within 5 s.
        assertTrue(watch(rip.photoView, 1, 5000).isEmpty());
        choose(rip, R.id.audio_rip_foto_pausa);
        // After the second pause press, one change occurs within 2.1 s, the 2 s interval plus
        // margin.
        assertEquals(1, watch(rip.photoView, 1, 2100).size());
    }

    @Test
    public void theGridsCellsLetTheirPhotoFilesGo() throws Exception {
        photo("Foto/Ritratti/r1.png", 40, 80);
        photo("Foto/Ritratti/r2.png", 80, 40);
        open("Musica", "a.mp3");
        track("Musica/a.mp3", 600000);
        tap("a.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();
        GridViewActivity grid = folder(rip, R.id.audio_rip_foto_fissa, "Ritratti");
        // The files this process holds open, before and after the cells are drawn 30 times.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            // Thirty views are built from cells 0 and 1 in turn without recycling, each showing a
            // decoded bitmap.
            assertTrue(((ImageView) grid.gridView.getAdapter().getView(i % 2, null, grid.gridView).findViewById(R.id.id_grid_foto)).getDrawable() instanceof BitmapDrawable);
        }
        int after = new File("/proc/self/fd").list().length;
        // Thirty draws must add fewer than 20 descriptors, so a descriptor kept per draw would
        // fail the test.
        assertTrue(before + " -> " + after, after - before < 20);
    }

    // ---- 5. video ----

    @Test
    public void aTappedVideoPlaysFullScreenAndClosesAtItsEnd() throws Exception {
        open("Video", "gita.mp4");
        tap("gita.mp4");
        VideoActivity video = AppHost.<VideoActivity>follow(dir).get();
        assertEquals("gita.mp4", video.getTitle().toString());
        ShadowVideoView view = shadowOf(video.videoView);
        // The video view is given the file's full path and started at once.
        assertEquals(new File(root, "Video/gita.mp4").getPath(), view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        assertFalse(video.isFinishing());

        // A null player is passed because only the completion event matters; the screen closes on
        // it.
        view.getOnCompletionListener().onCompletion(null); // the player reaches the end
        assertTrue(video.isFinishing());
    }

    // ---- 6. a video's thumbnail and frames, 7. the image grid ----

    @Test
    public void framesShotFromTheVideoGiveItANewThumbnail() throws Exception {
        open("Video", "gita.mp4");
        // frames checks the video's row and picks the change-thumbnail item from the selection
        // bar.
        VideoThumbActivity thumb = frames(R.id.cab_cambia_miniatura);
        shoot(thumb, 2000, 0xFFFF0000);
        assertEquals(thumb.getString(R.string.video_cambia_miniatura), text(thumb.findViewById(R.id.id_miniature_testata)));
        // Each shot lowers the count on the Scatta button: 18 before, 17 after one.
        assertEquals(thumb.getString(R.string.video_scatta) + " 17", text(thumb.findViewById(R.id.id_miniature_scatta)));
        // The first frame is saved as the video's base name with a two-digit index starting at 00.
        assertTrue(new File(PhotoThumbnails.photoDir, "gita_00.png").length() > 0);
        // The leftover file written by frames is gone, so the frame directory is emptied when the
        // screen opens.
        assertTrue(new File(PhotoThumbnails.photoDir, "vecchio.png").exists() == false);
        shoot(thumb, 5000, 0xFF00FF00);
        assertTrue(new File(PhotoThumbnails.photoDir, "gita_01.png").length() > 0);

        press(thumb, R.id.id_miniature_mostra);
        GridViewActivity grid = AppHost.<GridViewActivity>follow(thumb).get();
        assertEquals(thumb.getString(R.string.video_cambia_miniatura), grid.getSupportActionBar().getTitle().toString());
        assertEquals(2, grid.gridView.getCount());
        // Cell 1 is gita_01.png, the green frame shot at 5000 ms.
        grid.gridView.setItemChecked(1, true);
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_salva, 0);
        returnTo(thumb, grid);
        // The frame screen finishes with result code 0 after a thumbnail was saved from the grid.
        assertEquals(0, shadowOf(thumb).getResultCode());
        assertTrue(thumb.isFinishing());
        // The folder receives the frame screen's result as the system would deliver it, then
        // reports the change in a snackbar.
        shadowOf(dir).receiveResult(thumb.getIntent(), shadowOf(thumb).getResultCode(), shadowOf(thumb).getResultIntent());
        settle();
        assertEquals(dir.getString(R.string.video_cambio_icona_ok), AppHost.snackbar(dir));

        String name = PhotoThumbnails.miniatureIndex.get("/Video/gita.mp4");
        Bitmap icon = BitmapFactory.decodeFile(new File(PhotoThumbnails.cacheDir, name).getPath());
        // The new thumbnail is a 140x140 file in the cache directory, named in miniatureIndex
        // under the video's relative path.
        assertEquals(140, icon.getWidth());
        assertEquals(140, icon.getHeight());
        // Its centre is green, the colour of the picked frame.
        assertEquals(0xFF00FF00, icon.getPixel(70, 70));
    }

    @Test
    public void framesExtractedFromTheVideoArePickedForPasting() throws Exception {
        open("Video", "gita.mp4");
        VideoThumbActivity thumb = frames(R.id.cab_estrazione_fotogrammi);
        assertEquals(thumb.getString(R.string.grid_estrazione_fotogrammi), text(thumb.findViewById(R.id.id_miniature_testata)));
        // Three frames in red, blue and yellow are saved as gita_00, gita_01 and gita_02.
        shoot(thumb, 2000, 0xFFFF0000);
        shoot(thumb, 3000, 0xFF0000FF);
        shoot(thumb, 4000, 0xFFFFFF00);

        // The video's end opens the grid of the frames.
        shadowOf(thumb.videoView).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        GridViewActivity grid = AppHost.<GridViewActivity>follow(thumb).get();
        assertEquals(thumb.getString(R.string.grid_estrazione_fotogrammi), grid.getSupportActionBar().getTitle().toString());
        assertEquals(3, grid.gridView.getCount());
        // Cells 2 then 0 are checked; the result lists their paths in that order, gita_02 before
        // gita_00.
        grid.gridView.setItemChecked(2, true);
        grid.gridView.setItemChecked(0, true);
        assertEquals(2, grid.gridView.getCheckedItemCount());
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_salva, 0);
        returnTo(thumb, grid);
        assertEquals(0, shadowOf(thumb).getResultCode());
        List<String> picked = shadowOf(thumb).getResultIntent().getStringArrayListExtra("PATH_SELEZIONATI");
        assertEquals(Arrays.asList(new File(PhotoThumbnails.photoDir, "gita_02.png").getPath(),
                new File(PhotoThumbnails.photoDir, "gita_00.png").getPath()), picked);

        // The folder takes them for pasting and opens the main folder.
        shadowOf(dir).receiveResult(thumb.getIntent(), shadowOf(thumb).getResultCode(), shadowOf(thumb).getResultIntent());
        settle();
        // The folder turns the returned paths into entries selected for pasting, in the returned
        // order.
        assertEquals(2, AppState.selectedEntries.size());
        assertEquals("gita_02.png", AppState.selectedEntries.get(0).file.getName());
        // It then closes and starts the main folder screen, whose path must equal root.
        assertTrue(dir.isFinishing());
        dir = AppHost.<DirActivity>follow(dir).get();
        settle();
        assertEquals(root.getPath(), dir.dirPath);

        // 9. Pasted into Foto, each frame gets its thumbnail.
        tap("Foto");
        dir = AppHost.<DirActivity>follow(dir).get();
        settle();
        // The paste action sits on the bar the folder opened for the pending selection.
        assertTrue(dir.pasteActionMode.getMenu().performIdentifierAction(R.id.cab_incolla, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<FileProgressActivity> progress = AppHost.follow(dir);
        long end = System.currentTimeMillis() + 20000;
        // The copy runs off the main thread, so the loop waits up to 20 s of real time for the
        // progress screen to finish.
        while (!progress.get().isFinishing() && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        AppHost.settle();
        // The copy screen's result goes back to the folder, which then refreshes its list and
        // thumbnails.
        shadowOf(dir).receiveResult(progress.getIntent(), shadowOf(progress.get()).getResultCode(), shadowOf(progress.get()).getResultIntent());
        settle();
        for (String name : new String[] {"gita_02.png", "gita_00.png"}) {
            assertTrue(name, new File(root, "Foto/" + name).exists());
            // Each frame ends in Foto and no longer in the frame directory, so the paste moved it.
            assertFalse(name, new File(PhotoThumbnails.photoDir, name).exists());
            String icon = PhotoThumbnails.miniatureIndex.get("/Foto/" + name);
            assertNotNull(name, icon);
            Bitmap small = BitmapFactory.decodeFile(new File(PhotoThumbnails.cacheDir, icon).getPath());
            assertEquals(140, small.getWidth());
            // gita_02 was the yellow frame at 4000 ms and gita_00 the red one at 2000 ms.
            assertEquals(name.equals("gita_02.png") ? 0xFFFFFF00 : 0xFFFF0000, small.getPixel(70, 70));
        }
        assertTrue(rows().contains("gita_02.png"));
    }

    @Test
    public void theFrameScreenReportsNoFramesAnUnsupportedVideoACancelAndOpensTheGridAfter18Shots() throws Exception {
        open("Video", "gita.mp4");

        // Mostra before any shot: no frames (-3).
        VideoThumbActivity thumb = frames(R.id.cab_estrazione_fotogrammi);
        // Show with no frame shot ends the screen at once with code -3 and a snackbar.
        press(thumb, R.id.id_miniature_mostra);
        assertEquals(-3, back(thumb, false));
        assertEquals(dir.getString(R.string.video_nessun_fotogramma), AppHost.snackbar(dir));

        // A video that gives no frame: the next Scatta ends with -2 and no file.
        thumb = frames(R.id.cab_cambia_miniatura);
        // No frame is registered at 7000 ms, so the retriever gives nothing and no file is
        // written.
        thumb.videoView.seekTo(7000);
        press(thumb, R.id.id_miniature_scatta);
        AppHost.settle();
        assertEquals(0, new File(PhotoThumbnails.photoDir).list().length);
        // The next Scatta after a failed one ends the screen with code -2.
        press(thumb, R.id.id_miniature_scatta);
        assertEquals(-2, back(thumb, false));
        assertEquals(dir.getString(R.string.video_non_supportato), AppHost.snackbar(dir));

        // Back from the grid: cancelled (-1), the old thumbnail stays.
        String before = PhotoThumbnails.miniatureIndex.get("/Video/gita.mp4");
        thumb = frames(R.id.cab_cambia_miniatura);
        shoot(thumb, 1000, 0xFF123456);
        press(thumb, R.id.id_miniature_mostra);
        GridViewActivity grid = AppHost.<GridViewActivity>follow(thumb).get();
        grid.gridView.setItemChecked(0, true);
        // The grid's cancel item clears the checks but keeps the grid open.
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_annulla, 0);
        assertEquals(0, grid.gridView.getCheckedItemCount());
        assertFalse(grid.isFinishing());
        // Back from the grid then makes the frame screen finish with -1.
        grid.onBackPressed();
        returnTo(thumb, grid);
        assertEquals(-1, back(thumb, false));
        assertEquals(dir.getString(R.string.cab_azione_annullata), AppHost.snackbar(dir));
        assertEquals(before, PhotoThumbnails.miniatureIndex.get("/Video/gita.mp4"));

        // Eighteen shots are all there are: the grid opens by itself with eighteen frames.
        thumb = frames(R.id.cab_estrazione_fotogrammi);
        // Eighteen shots, each at its own second and colour, use up the count.
        for (int i = 0; i < 18; i++) {
            shoot(thumb, 1000 * (i + 1), 0xFF000000 + i);
        }
        // The count reaches 0 and the grid opens without a Show press, holding all 18 frames up to
        // gita_17.
        assertEquals(thumb.getString(R.string.video_scatta) + " 0", text(thumb.findViewById(R.id.id_miniature_scatta)));
        grid = AppHost.<GridViewActivity>follow(thumb).get();
        assertEquals(18, grid.gridView.getCount());
        assertTrue(new File(PhotoThumbnails.photoDir, "gita_17.png").exists());
    }

    @Test
    public void aOnePhotoScrollingFolderIsFixedAndBackFromTheGridOrAnEmptiedFolderChangeNothing() throws Exception {
        photo("Foto/Ritratti/r1.png", 40, 80);
        open("Musica", "a.mp3");
        track("Musica/a.mp3", 600000);
        tap("a.mp3");
        AudioRipActivity rip = AppHost.<AudioRipActivity>follow(dir).get();

        // Scrolling photos from a folder of one photo show it as the fixed photo.
        GridViewActivity grid = folder(rip, R.id.audio_rip_foto_scorrevoli, "Ritratti");
        grid.gridView.setItemChecked(0, true);
        actionMode(grid.gridView).getMenu().performIdentifierAction(R.id.cab_grid_salva, 0);
        returnTo(rip, grid);
        assertEquals(332, AppState.audioPhotoType);
        assertEquals(new File(root, "Foto/Ritratti/r1.png").getPath(), AppState.audioPathPhotoFixed);
        // The scrolling path is reset to the literal VUOTO while the fixed path holds the photo.
        assertEquals("VUOTO", AppState.audioPathDirScrolling);
        assertTrue(rip.photoView.getDrawable() instanceof BitmapDrawable);
        // No photo is chosen again so the next steps start from type 330.
        choose(rip, R.id.audio_rip_foto_vuota);

        // Back from the grid without a pick.
        grid = folder(rip, R.id.audio_rip_foto_fissa, "Ritratti");
        // Back without a pick still returns RESULT_OK, and the player keeps type 330 and the
        // hidden view.
        grid.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        returnTo(rip, grid);
        assertEquals(330, AppState.audioPhotoType);
        assertEquals(View.INVISIBLE, rip.photoView.getVisibility());

        // The folder lost its photo (or the folder itself) meanwhile: the grid returns at once.
        assertTrue(new File(root, "Foto/Ritratti/r1.png").delete());
        grid = folder(rip, R.id.audio_rip_foto_scorrevoli, "Ritratti");
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The grid echoes the REQUEST extra it was started with, so the caller can tell which menu
        // asked.
        assertEquals(146, shadowOf(grid).getResultIntent().getIntExtra("REQUEST", 0));
        returnTo(rip, grid);
        assertEquals(330, AppState.audioPhotoType);
        // A folder gone meanwhile opens nothing.
        assertTrue(new File(root, "Foto/Ritratti").delete());
        try {
            // folder throws AssertionError when the name is missing; if a grid opened instead, the
            // IllegalStateException below escapes the catch and fails the test.
            folder(rip, R.id.audio_rip_foto_fissa, "Ritratti");
            throw new IllegalStateException("the grid opened");
        } catch (AssertionError expected) {
            // No activity may have been started by the attempt.
            assertEquals(null, shadowOf(rip).getNextStartedActivity());
        }
        assertEquals(330, AppState.audioPhotoType);
    }

    @Test
    public void aGridGivenAFileInsteadOfAFolderReturnsAtOnce() throws Exception {
        open("Foto", "nota.txt");
        // The grid is started directly with a file path in PATH_DIR, as no menu would offer one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridViewActivity.class)
                .putExtra("CHIAMANTE", 332).putExtra("PATH_DIR", new File(root, "Foto/nota.txt").getPath()).putExtra("REQUEST", 145);
        GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class, intent).setup().get();
        // Given a file, the grid finishes during setup and echoes REQUEST 145 with RESULT_OK.
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        assertEquals(145, shadowOf(grid).getResultIntent().getIntExtra("REQUEST", 0));
    }

    // ---- 8. the photo viewer ----

    @Test
    public void theViewerOpensAtTheTappedPhotoTurnedByItsExifWithCaptionCounterAndAnExitDialog() throws Exception {
        // Caption, counter, gallery colour and manual scrolling are stored before launch so the
        // viewer reads them on open.
        preferences().putInt("key_mostraDidascalie", 1).putInt("key_contaFoto", 1).putInt("key_coloreSfondoGalleria", 0xFF102030)
                .putInt("key_scrollFoto", 0).commit();
        photo("Foto/a.png", 80, 40);
        photo("Foto/b.jpg", 80, 40);
        photo("Foto/c.png", 80, 40);
        // The EXIF edit is queued after b.jpg's photo, so it runs on the written file; orientation
        // 6 is a quarter turn in the EXIF standard.
        photos.add(() -> {
            ExifInterface exif = new ExifInterface(new File(root, "Foto/b.jpg").getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.saveAttributes();
            return null;
        });
        open("Foto");
        tap("b.jpg");
        FotoActivity foto = AppHost.<FotoActivity>follow(dir).get();
        // b.jpg is the second of three photos in name order, so the viewer opens at index 1.
        assertEquals(1, foto.viewPager.getCurrentItem());
        assertEquals(0xFF102030, ((ColorDrawable) foto.viewPager.getBackground()).getColor());

        View page = page(foto, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_didascalia).getVisibility());
        assertEquals("b.jpg", text(page.findViewById(R.id.id_didascalia)));
        // The counter is position over count with three leading spaces: index 1 of 3 gives "
        // 2/3".
        assertEquals("   2/3", text(page.findViewById(R.id.id_conta_foto)));
        Bitmap turned = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.id_foto)).getDrawable()).getBitmap();
        // b.jpg is stored 80x40 but shown twice as high as wide, so the viewer applied the EXIF
        // turn.
        assertEquals(2 * turned.getWidth(), turned.getHeight());
        Bitmap plain = ((BitmapDrawable) ((ImageView) page(foto, 0).findViewById(R.id.id_foto)).getDrawable()).getBitmap();
        // a.png has no orientation and keeps its 80x40 shape.
        assertEquals(plain.getWidth(), 2 * plain.getHeight());

        // A swipe to the next photo.
        foto.viewPager.setCurrentItem(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("   3/3", text(page(foto, 2).findViewById(R.id.id_conta_foto)));

        // Tapping a photo asks whether to leave the viewer.
        assertTrue(page(foto, 2).findViewById(R.id.id_foto).performClick());
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(foto.getString(R.string.alert_uscita), text(exit.findViewById(androidx.appcompat.R.id.alertTitle)));
        // The negative button keeps the viewer open; the positive one below closes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(foto.isFinishing());
        assertTrue(page(foto, 2).findViewById(R.id.id_foto).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(foto.isFinishing());
    }

    @Test
    public void theSlideshowTurnsAPageEveryFewSecondsRoundAndRoundWithoutCaptionOrCounter() throws Exception {
        // Captions and counter off, slideshow on with 3 s per page.
        preferences().putInt("key_mostraDidascalie", 0).putInt("key_contaFoto", 0).putInt("key_scrollFoto", 1).putInt("key_timeScroll", 3).commit();
        photo("Foto/a.png", 40, 40);
        photo("Foto/b.png", 40, 40);
        photo("Foto/c.png", 40, 40);
        open("Foto");
        tap("c.png");
        FotoActivity foto = AppHost.<FotoActivity>follow(dir).get();
        // The slideshow starts at the first photo even though c.png was tapped.
        assertEquals(0, foto.viewPager.getCurrentItem());
        assertEquals(View.GONE, page(foto, 0).findViewById(R.id.id_didascalia).getVisibility());
        assertEquals(View.GONE, page(foto, 0).findViewById(R.id.id_conta_foto).getVisibility());
        // The page seen every 100 ms for 13 s: a turn every 3 s, after the last page the first.
        StringBuilder seen = new StringBuilder();
        // 130 samples at 100 ms cover 13 s of page indexes.
        for (int t = 0; t < 130; t++) {
            clock(100);
            seen.append(foto.viewPager.getCurrentItem());
        }
        // The lookbehind captures a character and the lookahead rejects the same one, so the split
        // falls where the character changes: "0001112" gives "000", "111" and "2".
        String[] runs = seen.toString().split("(?<=(.))(?!\\1)");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < runs.length; i++) {
            order.append(runs[i].charAt(0));
            // The first and last runs may be cut by the sampling window, so only the middle runs
            // are checked at 30 samples, 3 s each.
            if (i > 0 && i < runs.length - 1) {
                assertEquals(seen.toString(), 30, runs[i].length());
            }
        }
        // Pages go 0, 1, 2 and back to 0: after the last page comes the first.
        assertEquals("01201", order.toString());
    }

    // ---- the user's steps ----

    /** Launches the app with the named (empty) files in the folder, follows to the main folder and taps the folder's row. */
    private void open(String folder, String... files) throws Exception {
        // The app is launched first because root is read from AppState only after launch.
        MainActivity main = AppHost.launch().get();
        root = new File(AppState.mainFolderPath);
        // Queued photo writes run only now, when root points at the main folder.
        for (Callable<Void> photo : photos) {
            photo.call();
        }
        // Each named file gets 100 zero bytes; the folder must already exist, as write does not
        // create directories.
        for (String name : files) {
            write(new File(new File(root, folder), name), new byte[100]);
        }
        // Launch leads to the main folder screen, which must finish its scan before rows can be
        // tapped.
        dir = AppHost.<DirActivity>follow(main).get();
        settle();
        // A null folder name stops at the main folder.
        if (folder != null) {
            tap(folder);
            dir = AppHost.<DirActivity>follow(dir).get();
            settle();
        }
    }

    /** Taps the named row of the folder list. */
    private void tap(String name) {
        // Rows are matched by FileEntry name; the first match is clicked.
        ListView list = dir.fileListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                // A row view is built so the click carries a real view, then the looper runs the
                // work the click posted.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists every row name to show what was there instead.
        throw new AssertionError(name + " not listed:\n" + rows());
    }

    /** Presses back on a screen the folder started and hands its result back to the folder. */
    private void back(Activity screen) {
        // The result is handed back only after the looper has processed the back press.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dir).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** Waits for the folder scan's thread, then lets the app's pool and timers (the scan ticks every 100 ms) run for two seconds of the clock. */
    private static void settle() {
        // Waits up to 20 s of real time for AppState.scanFinished, then runs twenty rounds of the
        // host's work and 100 ms of clock, 2 s in all.
        long end = System.currentTimeMillis() + 20000;
        while (!AppState.scanFinished && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        for (int i = 0; i < 20; i++) {
            AppHost.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What the player knows of a track: its length (the host's media framework). */
    private void track(String name, int millis) {
        // The length goes to the shadow media player keyed by the file's path; the second
        // MediaInfo argument is the preparation delay, 0 here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(root, name).getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Picks an item of the screen's options menu. */
    private static void choose(AppCompatActivity screen, int id) {
        // 50 ms of clock let the action bar rebuild its menu before the item is looked up.
        clock(50); // the bar redraws its menu on the next frame
        // performIdentifierAction returns false when no item with that id is enabled, so the
        // assertion also checks the item is there.
        assertTrue(menu(screen).performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu AppCompat built for the screen's action bar. */
    private static Menu menu(AppCompatActivity screen) {
        // AppCompat keeps the options menu in its delegate's panel state; getPanelState with
        // create false returns the existing panel, read through reflection.
        try {
            Object delegate = screen.getDelegate();
            Method panel = delegate.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            panel.setAccessible(true);
            Object state = panel.invoke(delegate, Window.FEATURE_OPTIONS_PANEL, false);
            Field menu = state.getClass().getDeclaredField("menu");
            menu.setAccessible(true);
            return (Menu) menu.get(state);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError so they fail the test where they happen.
            throw new AssertionError(e);
        }
    }

    /** Opens a photo submenu and picks the named folder there, which opens the image grid. */
    private static GridViewActivity folder(AudioRipActivity rip, int submenu, String name) {
        // The menu is fetched before choose so the submenu found after the pick belongs to the
        // same menu object.
        Menu menu = menu(rip);
        choose(rip, submenu);
        SubMenu folders = menu.findItem(submenu).getSubMenu();
        for (int i = 0; i < folders.size(); i++) {
            // Folder items are matched by their title, the folder name.
            if (folders.getItem(i).getTitle().toString().equals(name)) {
                assertTrue(folders.performIdentifierAction(folders.getItem(i).getItemId(), 0));
                shadowOf(Looper.getMainLooper()).idle();
                // Picking a folder starts the grid from the player, which follow returns.
                return AppHost.<GridViewActivity>follow(rip).get();
            }
        }
        // Callers such as the deleted-folder step rely on this AssertionError when the folder is
        // absent.
        throw new AssertionError(name + " not in the submenu");
    }

    /**
     * Concatenates the titles of checked items: with non-empty titles it equals one folder name
     * only when that item alone is checked.
     */
    private static String checked(SubMenu menu) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) {
                names.append(menu.getItem(i).getTitle());
            }
        }
        return names.toString();
    }

    /**
     * Watches an image in 100 ms steps for up to {@code millis} and returns its first {@code count} changes:
     * the time, the drawable resource (or 0) and the bitmap width (or 0).
     */
    private static List<long[]> watch(ImageView view, int count, long millis) {
        // Each entry is {time in ms, resource id or 0, bitmap width or 0}.
        List<long[]> changes = new ArrayList<>();
        Drawable last = view.getDrawable();
        // Stops at count changes or at millis, whichever comes first; a change is a different
        // drawable object, not different pixels.
        for (long t = 100; t <= millis && changes.size() < count; t += 100) {
            clock(100);
            Drawable now = view.getDrawable();
            if (now != last) {
                last = now;
                // Width is taken only for bitmaps not loaded from a resource, so countdown images
                // record 0 width and photos record their width.
                int width = now instanceof BitmapDrawable && shadowOf(now).getCreatedFromResId() <= 0
                        ? ((BitmapDrawable) now).getBitmap().getWidth() : 0;
                // A non-positive resource id from the shadow becomes 0.
                changes.add(new long[] {t, Math.max(0, shadowOf(now).getCreatedFromResId()), width});
            }
        }
        return changes;
    }

    /** A small real photo of the given size under the main folder. */
    private void photo(String name, int width, int height) {
        // The write is queued because root is unknown until open launches the app.
        photos.add(() -> {
            File file = new File(root, name);
            // Parent folders are created so nested paths such as Foto/Ritratti work.
            file.getParentFile().mkdirs();
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The fill colour comes from the size with full alpha: 40x80 gives 40 * 997 + 80 =
            // 39960.
            picture.eraseColor(0xFF000000 | (width * 997 + height));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The extension picks the format: .png saves PNG, anything else JPEG at quality
                // 90.
                picture.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            return null;
        });
    }

    /** Checks the video's row, picks the bar's item and follows to the frame screen. */
    private VideoThumbActivity frames(int item) throws Exception {
        // A leftover file is placed in the frame directory; the screen must remove it on opening.
        File leftover = new File(PhotoThumbnails.photoDir, "vecchio.png");
        write(leftover, new byte[10]);
        ListView list = dir.fileListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).name.equals("gita.mp4")) {
                // Checking the video's row opens the folder's selection bar, whose items depend on
                // the checked file.
                list.setItemChecked(i, true);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The item must be visible for a video before it is picked.
        assertTrue(dir.cabMenu.findItem(item).isVisible());
        assertTrue(dir.cabMenu.performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
        VideoThumbActivity thumb = AppHost.<VideoThumbActivity>follow(dir).get();
        assertEquals("gita.mp4", thumb.getTitle().toString());
        assertEquals(new File(root, "Video/gita.mp4").getPath(), shadowOf(thumb.videoView).getVideoPath());
        assertFalse(leftover.exists());
        // A fresh frame screen offers 18 shots.
        assertEquals(thumb.getString(R.string.video_scatta) + " 18", text(thumb.findViewById(R.id.id_miniature_scatta)));
        return thumb;
    }

    /** The user stops the video at {@code millis} and presses Scatta; the video has a frame of that colour there. */
    private void shoot(VideoThumbActivity thumb, int millis, int colour) {
        // A 64x48 frame of one colour lets later checks read the colour at any pixel.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        // The retriever stores frames by time in microseconds, so milliseconds are multiplied by
        // 1000.
        ShadowMediaMetadataRetriever.addFrame(new File(root, "Video/gita.mp4").getPath(), millis * 1000L, frame);
        thumb.videoView.seekTo(millis);
        // The screen takes the frame at the video's current position, set by the seek above.
        press(thumb, R.id.id_miniature_scatta);
        // Saving the frame runs on the host's background work, which settle runs here.
        AppHost.settle();
    }

    /** Hands a finished frame screen's result to the folder; returns the result code. */
    private int back(VideoThumbActivity thumb, boolean press) {
        // press is false when the screen finished by itself, as after Show with no frames or a
        // failed shot.
        if (press) {
            thumb.onBackPressed();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(thumb.isFinishing());
        // The code is read before handing the result over so callers can compare it with the
        // expected outcome.
        int code = shadowOf(thumb).getResultCode();
        shadowOf(dir).receiveResult(thumb.getIntent(), code, shadowOf(thumb).getResultIntent());
        settle();
        return code;
    }

    /** The view of the viewer's page at a position. */
    private static View page(FotoActivity foto, int position) {
        // Idling first lets the pager create the fragment for the page.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : foto.getSupportFragmentManager().getFragments()) {
            // The fragment is matched by its position field, not by list order in the fragment
            // manager.
            if (fragment instanceof PhotoPageFragment && ((PhotoPageFragment) fragment).position == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The app's stored settings, as an earlier use of the app left them. */
    private static SharedPreferences.Editor preferences() {
        // Writes go to the same preferences file the app reads, so values committed before launch
        // act as earlier use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenrotia.mymemo.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
    }

    /** Lets the clock run, as the user waits. */
    private static void clock(long millis) {
        // Only the main looper's clock moves; background threads need AppHost.settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the result of a screen that {@code caller} started back to it, as the system does. */
    private static void returnTo(Activity caller, Activity screen) {
        // The finish must be processed before the screen can be checked as finishing and its
        // result read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selection bar a list opened on its checked rows. */
    private static ActionMode actionMode(AbsListView list) throws Exception {
        // AbsListView keeps the selection bar in the private mChoiceActionMode field, read by
        // reflection.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        assertNotNull("no selection bar", mode);
        return mode;
    }

    /** Presses a button of the screen. */
    private static void press(Activity screen, int id) {
        // performClick returns true only when a listener ran, so the assertion also checks the
        // view is wired.
        assertTrue(screen.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Row names separated by newlines, used in messages and contains checks.
     */
    private String rows() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dir.fileListView.getAdapter().getCount(); i++) {
            text.append(((FileEntry) dir.fileListView.getAdapter().getItem(i)).name).append('\n');
        }
        return text.toString();
    }

    /**
     * Overwrites the file; the parent folder must already exist.
     */
    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
