/*
 * Plays a video so the user can capture still frames from it, then hands the collected frames to
 * GridViewActivity. onCreate clears the shared PhotoThumbnails frame list, empties the frame
 * directory, wires the capture and show buttons and starts playback. showFrames later stops the
 * video. It either returns result -3 when nothing was captured or launches GridViewActivity
 * through the launcher registered in the constructor. The FUNZIONE extra, 311 or 312, picks the
 * header text and the request and caller codes sent onward.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import app.tasks.StringMenuUtils;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;



import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.ButtonClickListener;
import app.ui.PhotoThumbnails;
import app.ui.ThumbButtonListener;
import app.ui.VideoCompletionListener;

import java.io.File;

public class VideoThumbActivity extends AppCompatActivity
	{
	public static final int NO_FUNZIONE = 0;
	public VideoView videoView;		// lo scope dell'istanza videView è di classe xche è usata da onBackPressed
	/**
	 * Remaining captures, starting at 18; the label on the capture button is built from it.
	 */
	public int shotsLeft;
	public String videoPath;
	public int function;
	public long framePosition;
	public int frameIndex;
public ActivityResultLauncher<Intent> launcher;  // avvia GridViewActivity con i fotogrammi

@Override
public final void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_video_thumb);	        // layout Xml

	AppState.addLog("MMM_VideoThumbActivity onCreate");

	// Only 311 and 312 are handled. Any other value leaves the header text unset and makes
	// showFrames return without launching anything.
	function = getIntent().getExtras().getInt("FUNZIONE");
	String dataDir = getIntent().getExtras().getString("NOME_DIR");
	String videoName = getIntent().getExtras().getString("NOME_VIDEO");

	videoPath = StringMenuUtils.appendTwoAndGet(StringMenuUtils.newBuilderWith(dataDir), File.separator, videoName);

	setTitle(videoName);

	TextView headerText = findViewById(R.id.id_miniature_testata);
	switch (function) {
		case 311:    // estraMiniature, video_cambia_miniatura
			headerText.setText(getString(R.string.video_cambia_miniatura));
			break;
		case 312:    // estraFotogrammi, grid_estrazione_fotogrammi
			headerText.setText(getString(R.string.grid_estrazione_fotogrammi));
			break;
	}

	// Frames kept from an earlier session are dropped from memory before new captures are added.
	PhotoThumbnails.frameBitmaps.clear();
	PhotoThumbnails.videoSupported = true;

// rimuove eventuali fotogrammi rimasti nella cartella ".Photogramm"
	File dir = new File(PhotoThumbnails.photoDir);
	File[] fileArray = dir.listFiles();
	int numberFilesDeleted = 0;
	int numberFilesNoDeleted = 0;
	// listFiles returns null when the directory is missing or unreadable, so that case and an
	// empty directory both skip deletion and log zero.
	if (fileArray != null && fileArray.length > 0)
		{	// deleteFotogrammi(dirPath)
		int numberFiles = fileArray.length;
		for (int i = 0; i < numberFiles; i++)
			{ // elimina file
			if (fileArray[i].delete())
				{
				numberFilesDeleted++;
				} else
				{
				numberFilesNoDeleted++;
				}
			}
		}

	AppState.addLog("MMM_VideoThumbActivity deleteFotogrammi, numero fotogrammi cancellati : " + numberFilesDeleted);
	// Failed deletions are only logged; the activity continues with the leftover files in the
	// directory.
	if (numberFilesNoDeleted > 0)
		{
		AppState.addLog("MMM_VideoThumbActivity deleteFotogrammi, ERRORE: cartella .Photogramm non ripulita");
		AppState.addLog("MMM_VideoThumbActivity deleteFotogrammi, ERRORE: numero file cancellati : " + numberFilesDeleted);
		StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_VideoThumbActivity")
				.append(" deleteFotogrammi, ERRORE: numero Delete fallite : "), numberFilesNoDeleted);
		}

	TextView instructionsText = findViewById(R.id.id_miniature_istruzioni);
	// The 18 in this text must match shotsLeft below.
	instructionsText.setText(getString(R.string.video_istruzioni1) + " 18 " + getString(R.string.video_istruzioni2));


    Button buttonScatta = findViewById(R.id.id_miniature_scatta);
    Button buttonMostra = findViewById(R.id.id_miniature_mostra);
	shotsLeft = 18;
    buttonScatta.setText(getString(R.string.video_scatta) + " " + shotsLeft);
    buttonScatta.setOnClickListener(new ThumbButtonListener( this, videoName, buttonScatta ) );
	buttonMostra.setOnClickListener(new ButtonClickListener(4,this));


    videoView = findViewById( R.id.id_videoView );
    MediaController mediaController = new MediaController(this);   	// barra comandi
    mediaController.setAnchorView(videoView);
    videoView.setMediaController(mediaController);
    videoView.setVideoPath( videoPath );
    videoView.requestFocus();
    videoView.start();

    videoView.setOnCompletionListener(new VideoCompletionListener(this));

}      // fine OnCreate


public VideoThumbActivity() {
	super();
	ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
	// Registering in the constructor makes the launcher exist before the activity starts, which
	// registerForActivityResult requires.
	launcher = registerForActivityResult( contract, new ActivityResultRouter( 6, this ) );
		}

@Override
public final void onBackPressed()
	{
	AppState.addLog("MMM_VideoThumbActivity onBackPressed");
	stopVideo();
// salta al main
	Intent resultIntent = getIntent();
	// The caller's own REQUEST extra is copied into the result so the caller can match the result
	// to its request.
	resultIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
	setResult(RESULT_OK, resultIntent);
	super.onBackPressed();
	}

@Override
public final void onPause()
	{
	super.onPause();
	AppState.flushLogs(this,521);
	}

public final void stopVideo()
	{
	if (videoView == null)			//no VideoView no games
		{
		return;
		}
	if ( videoView.isPlaying() )
		{
		videoView.stopPlayback();
		// Setting the field to null makes later calls stop at the null check, so stopVideo can run
		// from both onBackPressed and showFrames.
		videoView=null;
		}
	if (videoView  != null )
		{
		videoView.stopPlayback();
		videoView=null;
		}
	}


public final void showFrames()
	{
	stopVideo();
	if (PhotoThumbnails.frameBitmaps.size() == 0)
		{
		AppState.addLog("MMM_VideoThumbActivity mostraFotogrammi, Nessun Fotogramma Selezionato");
// salta al main
		Intent resultIntent = getIntent();
		resultIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
		// The custom result code -3 is returned only on this path, when no frame was captured.
		setResult(-3, resultIntent);
		finish();
		} else
		{
		Intent intent = new Intent(this, GridViewActivity.class);
		int requestCodeNumber = 0;
		switch (function) {
			case 311:    // estraMiniature
				requestCodeNumber = 156;
				intent.putExtra("CHIAMANTE", 334);
				intent.putExtra("PATH_DIR", PhotoThumbnails.photoDir);
 				break;
			case 312:    // estraFotogrammi
				requestCodeNumber = 157;
				intent.putExtra("CHIAMANTE", 335);
				intent.putExtra("PATH_DIR", PhotoThumbnails.photoDir);
				break;
			default:
				// An unknown function returns here after the video was already stopped, leaving
				// this activity open with nothing playing.
				return;
		}
 		intent.putExtra("REQUEST", requestCodeNumber);

		// The result is delivered to the ActivityResultRouter created in the constructor, not to
		// this method.
		launcher.launch( intent );

		}
	}

	}
