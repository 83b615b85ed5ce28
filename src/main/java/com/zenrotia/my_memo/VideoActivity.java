/*
 * Plays one video file full screen, built from the NOME_DIR and NOME_VIDEO extras of the launching
 * intent, and closes when playback ends or the user goes back.
 */
package com.zenrotia.my_memo;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.tasks.StringMenuUtils;

import app.ui.AppState;

import java.io.File;

public class VideoActivity extends AppCompatActivity
{
public VideoView videoView;

@Override
public final void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video);	        // layout Xml

    final View videoLayout = findViewById( R.id.video_layout );
    videoLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);

    AppState.addLog("MMM_VideoActivity onCreate");
    // Both extras are required, since getExtras is dereferenced directly and a launch without
    // extras fails here.
    String dataDir = getIntent().getExtras().getString("NOME_DIR");
    String videoName = getIntent().getExtras().getString("NOME_VIDEO");
    String pathVideo = StringMenuUtils.newBuilderWith(dataDir).append(File.separator).append(videoName).toString();
    setTitle(videoName);

    videoView = findViewById( R.id.videoView );
    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);
    videoView.setMediaController(mediaController);
    videoView.setVideoPath( pathVideo );
    videoView.requestFocus();
    // Playback starts here; the completion listener registered just below finishes the activity
    // when the file ends.
    videoView.start();

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {

			finish();
			}
		});
	}



@Override
public final void onBackPressed()
	{
        AppState.addLog("MMM_VideoActivity onBackPressed");

        if ( videoView.isPlaying() )
            {
            videoView.stopPlayback();
            // Clearing the field makes the second check skip it, so stopPlayback runs once per
            // back press whether or not the video was playing.
            videoView=null;
            }

        if (videoView  != null )
            {
            videoView.stopPlayback();
            videoView=null;
            }

        super.onBackPressed();
        }

@Override
public final void onPause()
	{
	super.onPause();
    // Logs are flushed each time the activity leaves the foreground, with 520 passed through
    // unchanged.
    AppState.flushLogs(this,520);
	}
}
