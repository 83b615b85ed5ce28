/*
 * Plays the audio files of one folder with MediaPlayer and shows a photo area beside the player
 * that is hidden, a default drawable, one fixed photo, or a slideshow of a folder's images.
 * onCreate reads the folder and the chosen track from the intent, builds the playlist through
 * AudioFileScanner, starts that track, and wires the buttons. It then finds image folders under
 * AppState.mainFolderPath and sets up the photo area. The photo settings live in AppState;
 * inizializzaGestioneFotoAudio copies them into fields, and the options menu is rebuilt from them
 * after each invalidateOptionsMenu. A single Runnable reposts itself on the shared handler every
 * 100 ms while a player exists, and it drives the seek bar, the time label, the countdown and the
 * slideshow.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.StringMenuUtils;
import app.ui.AppState;
import app.ui.AudioBackwardShuffleListener;
import app.ui.AudioFileScanner;
import app.ui.AudioNavListener;
import app.ui.AudioSeekRepeatListener;
import app.ui.ImageExtensions;
import app.ui.PhotoThumbnails;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.AudioRipResultCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * The seek bar and the player send their callbacks to this activity, because onCreate registers it
 * as both listeners.
 */
public class AudioRipActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Prefix for both the AppState log entries and the Logcat messages.
	 */
	private static final String TAG = "MMM_AudioRipActivity";

	/**
	 * Runs progressUpdater; callers remove it before playSong posts it again, so that only one 100
	 * ms loop is running.
	 */
	public final Handler handler = new Handler();

    /**
     * Position in playlist of the current track; the previous button and onCompletion wrap it at
     * both ends.
     */
    public    int                   currentIndex        = 0;
    /**
     * Read by onCompletion; when repeatSameSong is also set, repeat wins.
     */
    public    boolean               shuffleEnabled      = false;  
    public    boolean               repeatSameSong      = false;
    /**
     * Track file names, joined to dirPath by playSong; after onCreate it is the scanner's own
     * list.
     */
    public    ArrayList<String>     playlist             = new ArrayList<String>();
    /**
     * Copy of the playlist in the order the scanner returned it.
     */
    public    ArrayList<String>     playlistCopy;
    public    AudioFileScanner      songScanner;
    public    String                dirPath;
    /**
     * One 0/1 entry per playlist index, where 1 means already picked in the current shuffle round;
     * it must hold at least playlist.size() entries before nextShuffleIndex runs.
     */
    public    int[]                 shuffleFlags;
    public    ImageButton           playButton;
    public    ImageButton           repeatButton;
    public    ImageButton           shuffleButton;
    public    SeekBar               songProgressBar;
    public    TextView              songTitle;
    public    TextView              currentDurationLabel;
    public    TextView              totalDurationLabel;
    public    MediaPlayer           mediaPlayer;

    /**
     * Photo mode code: 330 hidden, 331 default drawable, 332 fixed photo, 333 folder slideshow;
     * the folder submenus also set it to the pending choice.
     */
    public    int                   photoType;
    /**
     * The three paths hold "VUOTO" when no path is set, and the code compares against that value.
     */
    public    String                scrollDirPath;
    public    String                fixedDirPath;
    public    String                fixedPhotoPath;
	/**
	 * Folder name to folder, for each folder under the main folder that holds an image; two
	 * folders with the same name keep only the last one scanned, and the TreeMap gives the menu
	 * name order.
	 */
	public    TreeMap<String, File> folderMap;
	public    ImageView             photoView;
	/**
	 * Ticks of 100 ms between slideshow photos, equal to audioPhotoTimeScroll * 10; a setting of 3
	 * gives 30 ticks, about 3 s.
	 */
	public    int                   scrollTicksSetting  = 10;
	public    int                   scrollCounter       = 10;
	/**
	 * Ticks of 100 ms per countdown image, so each image stays about 1 s.
	 */
	public    int                   countdownCounter    = 10;
	/**
	 * progressUpdater advances photos only while this is true; the pause item toggles it.
	 */
	public    boolean               slideshowActive     = false;
	public    boolean               countingDown        = false;
	/**
	 * Next countdown image to show; it counts down from 3 and is reset to 3 once the countdown
	 * ends.
	 */
	public    int                   countdownStep       = 3;  // 3,2,1,0


    /**
     * Requires the NOME_DIR and NOME_BRANO extras, and an action bar for the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio_rip);
		
		AppState.addLog(TAG + " onCreate");
		
        // Get intent data
		dirPath = getIntent().getExtras().getString("NOME_DIR");
    	String scelto  = getIntent().getExtras().getString("NOME_BRANO");
        
    	// Keeps the text after the last separator, so "/music/Live" becomes "Live"; with no
    	// separator, lastIndexOf gives -1, the +1 gives 0, and the whole path is used.
    	int ultimo = dirPath.lastIndexOf(File.separator)+1; 
    	String visibleDirName = dirPath.substring(ultimo);
    	
    	Objects.requireNonNull(getSupportActionBar()).setTitle(visibleDirName);
        
        // All player buttons
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        ImageButton btnForward = (ImageButton) findViewById(R.id.btnForward);
        ImageButton btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        ImageButton btnPlaylist = (ImageButton) findViewById(R.id.btnPlaylist);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitle = (TextView) findViewById(R.id.songTitle);
        currentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		
        // Mediaplayer
        mediaPlayer = new MediaPlayer();
        // The scanner reads the folder; its fileNames list and selectedIndex feed the playlist and
        // the starting index below.
        songScanner = new AudioFileScanner(dirPath, scelto);
        
        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this); // Important
        // Without this, onCompletion never runs and the player stops after one track instead of
        // moving on.
        mediaPlayer.setOnCompletionListener(this); // Important

        StringMenuUtils.appendTwoAndLog(new StringBuilder(), AudioFileScanner.TAG, " getNomiPlayList");
        playlist = songScanner.fileNames;
		playlistCopy = new ArrayList<String>(playlist.size());
		playlistCopy.addAll(playlist);

		AppState.addLog(AudioFileScanner.TAG + " getIndiceBranoSelezionato");
		currentIndex = songScanner.selectedIndex;
		
	    // With an empty folder nothing plays, but the buttons are still wired.
	    if(playlist.size() > 0){
	        // Display first song by default
	        playSong(currentIndex);
	    }else{
			// Show toast if no songs are in the folder
	        Toast toast = Toast.makeText(
	                AudioRipActivity.this, 
	                "Non vi sono AUDIO da riprodurre !", 
	                Toast.LENGTH_SHORT);
	        toast.show();	        	
	    }
		
	    // Player buttons
	    playButton.setOnClickListener(new AudioNavListener(AudioRipActivity.this, 0));
	    btnForward.setOnClickListener(new AudioSeekRepeatListener(AudioRipActivity.this, 0));
	    btnBackward.setOnClickListener(new AudioBackwardShuffleListener(AudioRipActivity.this, 0));
	    btnNext.setOnClickListener(new AudioNavListener(AudioRipActivity.this, 1));
	    btnPrevious.setOnClickListener(new View.OnClickListener(){
	    	@Override
	        public void onClick(View view) {
				AppState.addLog(TAG + " onClick BACK");
				// Stops the running loop because playSong posts a new one.
				handler.removeCallbacks(progressUpdater);
	        	// check if mp3 is not first in the list
	        	if(currentIndex > 0){
					currentIndex--;
	        		playSong(currentIndex);
	        	}else{
	        		// play last mp3
					currentIndex = playlist.size() - 1;
	        		playSong(currentIndex);			
	        	}
	        }
	    }
	    );
	    repeatButton.setOnClickListener(new AudioSeekRepeatListener(AudioRipActivity.this, 1));
	    shuffleButton.setOnClickListener(new AudioBackwardShuffleListener(AudioRipActivity.this, 1));
		btnPlaylist.setOnClickListener(new AudioNavListener(AudioRipActivity.this, 2));
        
		// Fotografie
		folderMap = new TreeMap<>();
		// Must run before the options menu is built, because onCreateOptionsMenu reads folderMap.
		scanFolder(new File(AppState.mainFolderPath));

		gestioneFotoAudio();
    }

	/**
	 * Runs again after each invalidateOptionsMenu and rebuilds the checks from AppState; the
	 * keep-screen-on flag is set only in slideshow mode.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		AppState.addLog(TAG + " onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_audio, menu);

		if (folderMap.size() > 0){
			MenuItem   menuItem   = menu.findItem(R.id.audio_rip_foto_fissa);
			SubMenu    fixedMenu     = menuItem.getSubMenu();
			menuItem              = menu.findItem(R.id.audio_rip_foto_scorrevoli);
			SubMenu    scrollMenu     = menuItem.getSubMenu();
			// Folder items get ids from 10 upward, the same id in both submenus;
			// onOptionsItemSelected tells them apart by title and photoType, not by id.
			int id = 10;
			for (String nomeCartella : folderMap.keySet()) {
				File folder = folderMap.get(nomeCartella);
				Objects.requireNonNull(folder);
				String pathCartella = folder.getPath();

				// Ticks the fixed-photo folder only when mode 332 is stored and the path matches;
				// "VUOTO" never equals a real folder path.
				if (
						(AppState.audioPhotoType == 332) &&
								(fixedDirPath.compareTo(pathCartella) == 0)
				) {
					fixedMenu.add(Menu.NONE, id, Menu.NONE, nomeCartella).setCheckable(true).setChecked(true);
				}else {
					fixedMenu.add(Menu.NONE, id, Menu.NONE, nomeCartella).setCheckable(true).setChecked(false);
				}

				if (
						(AppState.audioPhotoType == 333) &&
				        (scrollDirPath.compareTo(pathCartella) == 0)
				) {
					scrollMenu.add(Menu.NONE, id, Menu.NONE, nomeCartella).setCheckable(true).setChecked(true);
				}else {
					scrollMenu.add(Menu.NONE, id, Menu.NONE, nomeCartella).setCheckable(true).setChecked(false);
				}
				id++;
			}
		}

		// All checks are cleared first, so the switch below leaves exactly one mode ticked.
		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_foto_vuota,
				false,
				R.id.audio_rip_foto_default,
				false);

		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_foto_fissa,
				false,
				R.id.audio_rip_foto_scorrevoli,
				false);

		// Hidden, and the screen flag cleared, for every mode; case 333 turns both back on.
		menu.findItem(R.id.audio_rip_foto_pausa).setVisible(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		switch (AppState.audioPhotoType) {
			case 330:
				menu.findItem(R.id.audio_rip_foto_vuota).setChecked(true);
				break;
			case 331:
				menu.findItem(R.id.audio_rip_foto_default).setChecked(true);
				break;
			case 332:
				menu.findItem(R.id.audio_rip_foto_fissa).setChecked(true);
				break;
			case 333:
				menu.findItem(R.id.audio_rip_foto_scorrevoli).setChecked(true);
				menu.findItem(R.id.audio_rip_foto_pausa).setVisible(true);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			default:
				AppState.addLog(TAG + " onCreateOptionsMenu, ERRORE Opzioni.getAudioTipoFoto() : "+ AppState.audioPhotoType );
				Log.e(TAG, "onCreateOptionsMenu, ERRORE Opzioni.getAudioTipoFoto() : "+ AppState.audioPhotoType );
				break;
		}

		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_scroll_1,
				false,
				R.id.audio_rip_scroll_2,
				false);
		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_scroll_3,
				false,
				R.id.audio_rip_scroll_4,
				false);
		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_scroll_5,
				false,
				R.id.audio_rip_scroll_6,
				false);
		StringMenuUtils.setMenuItemsChecked(menu,
				R.id.audio_rip_scroll_7,
				false,
				R.id.audio_rip_scroll_8,
				false);
		menu.findItem(R.id.audio_rip_scroll_9).setChecked(false);

		switch (AppState.audioPhotoTimeScroll) {
			case 1:
				menu.findItem(R.id.audio_rip_scroll_1).setChecked(true);
				break;
			case 2:
				menu.findItem(R.id.audio_rip_scroll_2).setChecked(true);
				break;
			case 3:
				menu.findItem(R.id.audio_rip_scroll_3).setChecked(true);
				break;
			case 4:
				menu.findItem(R.id.audio_rip_scroll_4).setChecked(true);
				break;
			case 5:
				menu.findItem(R.id.audio_rip_scroll_5).setChecked(true);
				break;
			case 6:
				menu.findItem(R.id.audio_rip_scroll_6).setChecked(true);
				break;
			case 7:
				menu.findItem(R.id.audio_rip_scroll_7).setChecked(true);
				break;
			case 8:
				menu.findItem(R.id.audio_rip_scroll_8).setChecked(true);
				break;
			case 9:
				menu.findItem(R.id.audio_rip_scroll_9).setChecked(true);
				break;
			default:
				AppState.addLog(TAG + " onCreateOptionsMenu, ERRORE Opzioni.getAudioFotoTimeScroll() : "+ AppState.audioPhotoTimeScroll );
				Log.e(TAG, "onCreateOptionsMenu, ERRORE Opzioni.getAudioFotoTimeScroll() : "+ AppState.audioPhotoTimeScroll );
				break;
		}
		// Recomputed here, so a new interval chosen from the menu takes effect when
		// invalidateOptionsMenu rebuilds the menu; 9 gives 90 ticks.
		scrollTicksSetting = AppState.audioPhotoTimeScroll * 10;

		return true;
	}

	// Pulsante selezionato.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every handled item; unmatched items are passed to the superclass, whose
		// answer is returned.
		boolean       result    = true;
		Intent        intent;
		String        scelta;
		File          dir;

		AppState.addLog(TAG + " onOptionsItemSelected");

		switch (item.getItemId()) {

			// Stores the default mode and clears all paths in AppState, copies them back into the
			// fields, then rebuilds the menu and shows the drawable.
			case R.id.audio_rip_foto_default:
				AppState.addLog(TAG + " onOptionsItemSelected audio_rip_foto_default");
				AppState.setAudioPhotoType(331);
				AppState.setAudioPathPhotoFixed("VUOTO");
				AppState.setAudioPathDirFixed("VUOTO");
				AppState.setAudioPathDirScrolling("VUOTO");
				inizializzaGestioneFotoAudio();
				invalidateOptionsMenu();
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageResource(R.drawable.ticino);
				break;

			case R.id.audio_rip_foto_vuota:
				AppState.addLog(TAG + " onOptionsItemSelected audio_rip_foto_vuota");
				AppState.setAudioPhotoType(330);
				AppState.setAudioPathPhotoFixed("VUOTO");
				AppState.setAudioPathDirFixed("VUOTO");
				AppState.setAudioPathDirScrolling("VUOTO");
				inizializzaGestioneFotoAudio();
				invalidateOptionsMenu();
				photoView.setVisibility(View.INVISIBLE);
				break;

			// Opening the parent of a submenu only records which mode the next folder pick is for;
			// the pick itself falls into the default branch.
			case  R.id.audio_rip_foto_fissa:
				AppState.addLog(TAG + " onOptionsItemSelected audio_rip_foto_fissa");
				photoType = 332;
				break;

			case R.id.audio_rip_foto_scorrevoli:
				AppState.addLog(TAG + " onOptionsItemSelected audio_rip_foto_cartella");
				photoType = 333;
				break;

			// Each interval item stores its value and rebuilds the menu, which updates
			// scrollTicksSetting; the current scrollCounter still runs down first.
			case R.id.audio_rip_scroll_1:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_1");
				AppState.setAudioPhotoTimeScroll(1);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_2:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_2");
				AppState.setAudioPhotoTimeScroll(2);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_3:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_3");
				AppState.setAudioPhotoTimeScroll(3);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_4:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_4");
				AppState.setAudioPhotoTimeScroll(4);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_5:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_5");
				AppState.setAudioPhotoTimeScroll(5);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_6:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_6");
				AppState.setAudioPhotoTimeScroll(6);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_7:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_7");
				AppState.setAudioPhotoTimeScroll(7);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_8:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_8");
				AppState.setAudioPhotoTimeScroll(8);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_scroll_9:
				AppState.addLog(TAG + " onOptionsItemSelected scroll_9");
				AppState.setAudioPhotoTimeScroll(9);
				invalidateOptionsMenu();
				break;

			case R.id.audio_rip_foto_pausa:
				AppState.addLog(TAG + " onOptionsItemSelected audio_rip_foto_pausa");
				// Toggles only the slideshow; a running countdown still turns it on when it ends.
				slideshowActive = !slideshowActive;
				break;

			default:
				// Folder items have the folder name as their title, which is the folderMap key.
				scelta  = (String) item.getTitle();

				dir     = folderMap.get(scelta);
				if( (dir != null) && dir.isDirectory()){
					// Remembers the folder, stops the slideshow and opens the grid with the caller
					// code and the request code; the result comes back through
					// AudioRipResultCallback.
					if (photoType == 332) {
						fixedDirPath = dir.getPath();
						slideshowActive = false;
						intent = new Intent(this, GridViewActivity.class);
						intent.putExtra("NOME_DIR", scelta);
						intent.putExtra("CHIAMANTE", 332);
						intent.putExtra("PATH_DIR", fixedDirPath);
						intent.putExtra("REQUEST", 145);
						gridLauncher.launch(intent);
					}
					if(photoType ==  333) {
						scrollDirPath = dir.getPath();
						// Shows the stop icon while the user picks in the grid.
						photoView.setImageResource(R.drawable.ic_baseline_stop_24);
						slideshowActive = false;
						intent = new Intent(this, GridViewActivity.class);
						intent.putExtra("NOME_DIR", scelta);
						intent.putExtra("CHIAMANTE", 333);
						intent.putExtra("PATH_DIR", scrollDirPath);
						intent.putExtra("REQUEST", 146);
						gridLauncher.launch(intent);
					}
				}else {        			
					// If we got here, the user's action was not recognized.
					// Invoke the superclass to handle it.
					result = super.onOptionsItemSelected(item);
				}
				break;
		}
		return result;
	}

	/**
	 * Shows the stored photo mode in photoView: it reloads the fields from AppState, then hides
	 * the view, shows the drawable, loads the fixed bitmap, or prepares a slideshow. A missing
	 * path, file or folder falls back to impostaFotoAudioDefault.
	 */
	public void gestioneFotoAudio(){
		AppState.addLog(TAG + " gestioneFotoAudio");

		scrollTicksSetting = AppState.audioPhotoTimeScroll * 10;

		photoView = (ImageView) findViewById(R.id.songImage);

		// Must run before the switch, which reads the fields it sets.
		inizializzaGestioneFotoAudio();

		switch (photoType){

			case 331:
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageResource(R.drawable.ticino);
				break;

			case 330:
				photoView.setVisibility(View.INVISIBLE);
				break;

			case 332:
				// A fixed photo is shown only if the path is set, exists, is a regular file, and
				// PhotoThumbnails.loadFixedBitmap returns true; otherwise the default is used.
				if(fixedPhotoPath.compareTo("VUOTO") == 0){
					impostaFotoAudioDefault();
				}else{
					final File photoFile = new File(fixedPhotoPath);
					if (photoFile.exists()) {
						if (photoFile.isFile()) {
							if(PhotoThumbnails.loadFixedBitmap()){
								StringMenuUtils.appendTwoAndLog(new StringBuilder(), PhotoThumbnails.tag, " getBitmapFotoFissa");
								photoView.setImageBitmap(PhotoThumbnails.fixedBitmap);
								photoView.setVisibility(View.VISIBLE);
							}else{
								impostaFotoAudioDefault();								
							}
						}else{
							impostaFotoAudioDefault();
						}							
					}else{
						impostaFotoAudioDefault();
					}
				}
				break;
				
			case 333:
				if(scrollDirPath.compareTo("VUOTO") == 0){
					impostaFotoAudioDefault();
				}else{
					final File scrollDir = new File(scrollDirPath);
					if (scrollDir.exists()) {
						if (scrollDir.isDirectory()) {
							// listFiles returns null for an unreadable folder; the list is cleared
							// first so that paths from an earlier slideshow do not remain.
							File[] list = scrollDir.listFiles();
							PhotoThumbnails.photoPaths.clear();
							if (list != null) {
								for (File f : list) {
									String path = f.getPath();
									// Takes the lowercased text after the last dot, so "a/IMG.JPG"
									// gives "jpg"; a path with no dot is compared whole.
									int lastDotIndex = path.lastIndexOf('.');
									String imageExt = path.substring(lastDotIndex + 1).toLowerCase(Locale.getDefault());
									if(ImageExtensions.imageExtensions.contains(imageExt)){
										StringMenuUtils.appendTwoAndLog(new StringBuilder(), PhotoThumbnails.tag, " addElencoPathDirScorrevole");
										PhotoThumbnails.photoPaths.add(path);
									}
								}
							}														
							// No images gives the default. One image is stored as a fixed photo,
							// and the method calls itself again to take the 332 branch. Two or
							// more are sorted, and a countdown starts before the slideshow.
							int dim = PhotoThumbnails.photoPaths.size();								
							if (dim == 0){
								impostaFotoAudioDefault();
							}else if (dim == 1){
								// A single photo is shown as a fixed photo
								String fotoScelta = PhotoThumbnails.photoPaths.get(0);
								AppState.setAudioPhotoType(332);
								AppState.setAudioPathPhotoFixed(fotoScelta);
								AppState.setAudioPathDirFixed(scrollDirPath);
								AppState.setAudioPathDirScrolling("VUOTO");
								gestioneFotoAudio();
							}else{
								Collections.sort(PhotoThumbnails.photoPaths);
								photoView.setVisibility(View.VISIBLE);
								countingDown = true;
								slideshowActive = false;
								PhotoThumbnails.loadScrollBitmaps();
							}
						}else{
							impostaFotoAudioDefault();
						}
					}else{
						impostaFotoAudioDefault();
					}
				}
				break;
				
			default:
				AppState.addLog(TAG + " onCreate, ERRORE audioTipoFoto ignoto : "+ photoType );
				Log.e(TAG, "onCreate, ERRORE audioTipoFoto ignoto : "+ photoType );
				break;
		}
		
		// The fallbacks in cases 332 and 333 set photoType to 331 without touching the view, so
		// this shows the drawable for them too.
		if(photoType == 331){
			photoView.setVisibility(View.VISIBLE);
			photoView.setImageResource(R.drawable.ticino);
		}
	}

	/**
	 * Copies the stored photo settings into the fields and stops the slideshow; it has no effect
	 * on the view.
	 */
	public void inizializzaGestioneFotoAudio(){
		AppState.addLog(TAG + " inizializzaGestioneFotoAudio");
		photoType = AppState.audioPhotoType;
		fixedPhotoPath = AppState.audioPathPhotoFixed;
		fixedDirPath = AppState.audioPathDirFixed;
		scrollDirPath = AppState.audioPathDirScrolling;
		slideshowActive = false;
	}


	/**
	 * Stores the default mode in the fields and in AppState alike; the caller has to update the
	 * view itself.
	 */
	public void impostaFotoAudioDefault(){
		AppState.addLog(TAG + " impostaFotoAudioDefault");
		photoType = 331;
		fixedPhotoPath = "VUOTO";
		fixedDirPath = "VUOTO";
		scrollDirPath = "VUOTO";
		AppState.setAudioPhotoType(331);
		AppState.setAudioPathPhotoFixed("VUOTO");
		AppState.setAudioPathDirFixed("VUOTO");
		AppState.setAudioPathDirScrolling("VUOTO");
		slideshowActive = false;	
	}

	/**
	 * Plays playlist[index]; index must lie in 0..size-1. prepare() runs synchronously on the
	 * calling thread before the labels are updated and the loop is posted.
	 */
	public void playSong(int index){
		AppState.addLog(TAG + " playSong");
		// No player (the screen is closing) or an empty folder: no track to play.
		if (mediaPlayer == null || playlist.isEmpty()) {
			return;
		}
		String nomeBrano = playlist.get(index);

		String path = dirPath+File.separator+nomeBrano;
		try {
			// reset returns the player to idle from any state, which setDataSource requires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start(); 
			               
			if(mediaPlayer != null){
				String formatTime = AppState.formatDuration(mediaPlayer.getDuration());
				totalDurationLabel.setText(formatTime);
				// Records the formatted duration for this path in AppState.
				AppState.putMediaDuration(path, formatTime, true);
			}
			
			// Set Song title
			String songTitleLabel = String.format(Locale.getDefault(), "(%d/%d) - %s",index+1, playlist.size(), nomeBrano);
			songTitle.setText(songTitleLabel);							
			// Set Play button
			playButton.setImageResource(R.drawable.btn_pause);
			// Set Progress bar values
			songProgressBar.setProgress(0);
			// The bar counts in units of 100 ms, matching progressUpdater: 245000 ms gives a
			// maximum of 2450.
			songProgressBar.setMax(mediaPlayer.getDuration()/100); 		
			handler.postDelayed(progressUpdater, 100);
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registered as a field initializer, so it exists before the activity starts, as
	 * registerForActivityResult requires; the callback receives 1 and this activity.
	 */
	public androidx.activity.result.ActivityResultLauncher<Intent> gridLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new AudioRipResultCallback(1, this)
	);

	/**
	 * Picks an index not yet played in this round. While fewer than max-1 flags are set, it draws
	 * random indexes until it hits an unflagged one and flags it. Otherwise it returns the last
	 * unflagged index, or 0 if there is none, and clears every flag to start a new round. For
	 * example, max 4 with flags [1,0,1,1] returns 1 and resets the flags. An empty playlist
	 * returns 0.
	 */
	public int nextShuffleIndex() {
		int max = playlist.size();
		Random rand = new Random();
		boolean retry;
		int indiceScelto = 0;
		int playedCount = 0;
		int i;
		
		for (i = 0; i < max; i++) {
			playedCount += shuffleFlags[i];
		}
		
		if(playedCount < max-1){
			do {
				retry = true;
				indiceScelto = rand.nextInt(max);				
				if(shuffleFlags[indiceScelto] == 0){
					shuffleFlags[indiceScelto] = 1;
					retry = false;
				}
			} while (retry);
		}else{
			for (i = 0; i < max; i++) {
				if(shuffleFlags[i] == 0){
					indiceScelto = i;
				}
				shuffleFlags[i] = 0;
			}				
		}
		
		return (indiceScelto);
	}
	
	/**
	 * When application is destroyed it's necessary to stop the music
	 * */
	@Override
    public void onDestroy(){
		// Releasing and nulling the player makes playSong return early, and makes progressUpdater
		// stop reposting itself on its next tick.
		AppState.addLog(TAG + " onDestroy");
		super.onDestroy();
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
    }
	
	/**
	 * Back pressed
	 * */
	@Override
    public void onBackPressed() {
		// Stops and releases the player and ends the loop before the activity closes, so that no
		// tick touches a released player.
		AppState.addLog(TAG + " onBackPressed");
	 	if(mediaPlayer != null){
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
	 	}
		if(songProgressBar != null){
			songProgressBar.setProgress(0);
		}	
	 	handler.removeCallbacks(progressUpdater);
	 	super.onBackPressed();    	
    }
	
	/**
	 * Update progress bar, countdown and scrolling photos
	 * */
	public Runnable progressUpdater = new Runnable() {
		// Each tick reads the player position; once mediaPlayer is null, the loop ends by not
		// reposting.
		@Override
		public void run() {
			if(mediaPlayer != null){
				int currentTime = mediaPlayer.getCurrentPosition();
				// Every 10 ticks it shows the next image, 3, 2, 1 then 0; after 0 the step drops
				// to -1, is reset to 3, and the slideshow starts, about 4 s in all.
				if(countingDown){
					countdownCounter--;
					if(countdownCounter < 1){
						countdownCounter = 10;
						switch (countdownStep) {
							case 3 -> photoView.setImageResource(R.drawable.count_down_3);
							case 2 -> photoView.setImageResource(R.drawable.count_down_2);
							case 1 -> photoView.setImageResource(R.drawable.count_down_1);
							case 0 -> photoView.setImageResource(R.drawable.count_down_0);
						}
						countdownStep--;
						if(countdownStep < 0){
							countdownStep = 3;
							countingDown = false;
							slideshowActive = true;
						}
					}
				}
				// Every scrollTicksSetting ticks it shows the next loaded bitmap, wrapping to 0
				// after lastIndex; with more than 5 photos it also refills a slot with the photo
				// at nextPhotoIndex.
				if(slideshowActive){
					scrollCounter--;
					if(scrollCounter < 1){
						scrollCounter = scrollTicksSetting;
						StringMenuUtils.appendTwoAndLog(new StringBuilder(), PhotoThumbnails.tag, " getBitmapFotoAudio");
						// Restart from the first loaded bitmap
						if(PhotoThumbnails.bitmapIndex > PhotoThumbnails.lastIndex){
							PhotoThumbnails.bitmapIndex = 0;
						}
						photoView.setImageBitmap(PhotoThumbnails.slotBitmaps.get(PhotoThumbnails.bitmapIndex++));
						if(PhotoThumbnails.photoCount > 5){
							AppState.addLog(PhotoThumbnails.tag + " caricaNextBitmap");
							PhotoThumbnails.setSlotBitmap(PhotoThumbnails.getBitmap(
									PhotoThumbnails.photoPaths.get(PhotoThumbnails.nextPhotoIndex)));
						}
					}
				}
				
				// Display time
				currentDurationLabel.setText(AppState.formatDuration(currentTime));
				// Converts milliseconds to the bar's 100 ms units.
				songProgressBar.setProgress(currentTime/100);
				// Repeat loop
				handler.postDelayed(this, 100);
			}
		}
	};	

	/**
	 * Left empty: seeking happens only when the drag ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
	                              boolean fromTouch) {
	                             
	}

	/**
	 * When user start moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The bar's value times 100 gives milliseconds: 1234 seeks to 123400 ms.
		handler.removeCallbacks(progressUpdater);
		mediaPlayer.seekTo(seekBar.getProgress() * 100);
		// update timer progress again
		handler.postDelayed(progressUpdater, 100);
	}

	/**
	 * On Song Playing completed
	 * if repeat is ON play same song again
	 * if shuffle is ON play random song
	 * */	
	@Override
	public void onCompletion(MediaPlayer player) {
		// Repeat comes before shuffle, and shuffle before the next track, which wraps from the
		// last track to index 0.
		AppState.addLog(TAG + " onCompletion");
		// Resets the photo counter so the first photo change of the new track waits a full
		// interval.
		scrollCounter = scrollTicksSetting;
		handler.removeCallbacks(progressUpdater);

		// check for repeat is ON or OFF
		if(repeatSameSong){
			// repeat is on play same song again
			playSong(currentIndex);
		} else if(shuffleEnabled){
			// shuffle is on - play a random song
			currentIndex = nextShuffleIndex();
			playSong(currentIndex);
		} else{
			// no repeat or shuffle ON - play next song
			if(currentIndex < (playlist.size() - 1)){
				// playSong does not read currentIndex, so updating it after the call gives the
				// same result.
				playSong(currentIndex + 1);
				currentIndex = currentIndex + 1;
			}else{
				// play first song
				playSong(0);
				currentIndex = 0;
			}				
		}
	}

	/**
	 * On pause
	 * */
	@Override
	public void onPause() {
		super.onPause();
		// Writes the collected log entries out each time the screen is paused.
		AppState.flushLogs(this, 502);
	}

	/**
	 * Scans depth first. A folder is added once, under its own name, when any of its files has an
	 * image extension; after that hit the remaining files are not checked, though subfolders are
	 * still scanned. A folder that cannot be listed is skipped.
	 */
	public void scanFolder(File dir) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		boolean isPresent = false;
		for (File f : list) {
			if (f.isDirectory()) {
				scanFolder(f);
			}else if (!isPresent){
				String name = f.getName();
				int lastDotIndex = name.lastIndexOf('.');
				// Same extension rule as in gestioneFotoAudio: "x.PNG" gives "png", and a name
				// with no dot is compared whole.
				String ext = name.substring(lastDotIndex+1).toLowerCase(Locale.getDefault());
				if(ImageExtensions.imageExtensions.contains(ext)){
					folderMap.put(dir.getName(), dir);
					isPresent = true;
				}
			}
		}
	}

}
