/*
 * Records audio into a chosen directory once microphone permission is available. onCreate sets a
 * default result and checks RECORD_AUDIO. If the permission is granted it wires the views at once;
 * otherwise it asks for it and wires them only when onRequestPermissionsResult reports a grant for
 * the same request id. The recorder, buttons, timer and elapsed-time fields are public state that
 * the click listeners and RecordingTimer reach through the activity, and the recorder is released
 * in onDestroy.
 */
package com.zenrotia.my_memo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.ui.ActionClickListener;
import app.ui.AppState;
import app.ui.ButtonClickListener;
import app.ui.DispatchClickListener;
import app.ui.RecordingTimer;

import java.io.File;
import java.util.ArrayList;

public class AudioRecActivity extends AppCompatActivity {
	public static final int DEFAULT_FLAG = 0;
	public ImageButton stopButton;
	public ImageButton deleteButton;
	public TextView statusText;
	public ImageButton startButton;
	public MediaRecorder recorder;

	public RecordingTimer recordingTimer;
	public int elapsedSeconds = -1;
	
	public String dirName;
	public int elapsedMinutes;
	public int elapsedHours;
	public String recordingFileName;
	public String recordingFilePath;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_rec);
		dirName = getIntent().getExtras().getString("NOME_DIR");
		AppState.addLog("MMM_AudioRecActivity onCreate");
		setTitle(dirName.substring(dirName.lastIndexOf(File.separator) + 1));
		Intent resultIntent = getIntent();
		int requestCodeExtra = getIntent().getExtras().getInt("REQUEST");
		resultIntent.putExtra("REQUEST", requestCodeExtra);
		// Setting the result here means the caller receives code 0 with its REQUEST value echoed
		// back, even if the activity is left without any other result being set.
		setResult(0, resultIntent);
		boolean canRecord;
		String micPermission = Manifest.permission.RECORD_AUDIO;
		AppState.addLog("MMM_AudioRecActivity checkPermission");
		int permissionCheck = ContextCompat.checkSelfPermission(this, micPermission);
		ArrayList<String> missingPermissions = new ArrayList<>();
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			missingPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!missingPermissions.isEmpty()) {
			String[] permissionArray = missingPermissions.toArray(new String[0]);
			int requestId = 143;
			// The request is asynchronous, so canRecord stays false and nothing is wired now;
			// setupRecorderViews runs later from onRequestPermissionsResult. The id passed here
			// must equal the one checked there.
			ActivityCompat.requestPermissions(this, permissionArray, requestId);
			canRecord = false;
		} else {
			AppState.addLog("MMM_AudioRecActivity checkPermission OK ");
			canRecord = true;
		}
		if (canRecord)
			setupRecorderViews();
	}
	public final void setupRecorderViews() {
		AppState.addLog("MMM_AudioRecActivity setAudioRecorder");
		statusText = (TextView)findViewById(R.id.text);
		startButton = (ImageButton)findViewById(R.id.start);
		stopButton = (ImageButton)findViewById(R.id.stop);
		deleteButton = (ImageButton)findViewById(R.id.cestino);
		// When the screen first appears, start is the only enabled control.
		stopButton.setEnabled(false);
		deleteButton.setEnabled(false);
		stopButton.setEnabled(false);
		stopButton.setBackgroundResource(R.drawable.normal_background);
		stopButton.setImageResource(R.drawable.normal_stop);
		startButton.setBackgroundResource(R.drawable.ic_svg_microfono);
		AppState.addLog("MMM_AudioRecActivity Recording");
		// Each listener receives this activity, which gives it the public recorder, buttons and
		// time fields declared above.
		startButton.setOnClickListener(new DispatchClickListener(0, this));
		AppState.addLog("MMM_AudioRecActivity stopRecording");
		stopButton.setOnClickListener(new ActionClickListener(this, 0));
		AppState.addLog("MMM_AudioRecActivity getDelete");
		deleteButton.setOnClickListener(new ButtonClickListener(0, this));
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		AppState.addLog("MMM_AudioRecActivity onDestroy");
		// The null check covers the case where no recorder was ever assigned, for example when
		// permission was refused and the views were never wired.
		if (recorder != null) {
			recorder.release();
		}
	}
	@Override
	public final void onPause() {
		super.onPause();
		AppState.flushLogs(this, 501);
	}
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppState.addLog("MMM_AudioRecActivity onRequestPermissionsResult ");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean permissionReceived = false;
		int permissionReqId = 143;
		// Results for other request ids are ignored. An empty grantResults array, which the
		// platform delivers when the request is interrupted, counts as no grant.
		if (requestCode == permissionReqId) {
			if (grantResults.length > 0) {
				for(int i = 0; i < permissions.length; i++) {
					String permissionName = permissions[i];
					// Only the RECORD_AUDIO entry matters. On denial a toast asks for the
					// permission and the controls stay unwired.
					if (permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							permissionReceived = true;
						} 
						else
						{
						     Toast.makeText(getApplicationContext(), "Please allow Microphone permission", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			if (permissionReceived)
				setupRecorderViews();
		}
	}
}
