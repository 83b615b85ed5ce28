/*
 * Shows the audio files of one directory as a list the user can pick from or multi-select.
 * onCreate reads the directory and the preferred track from the launching intent and lets
 * AudioFileScanner build the name list. It binds that list to the ListView through an
 * ArrayAdapter. Taps go to TrackPickListener and multi-select actions go to
 * AudioPlayListActionModeCallback, and both receive this activity.
 */
package com.zenrotia.my_memo;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.AppState;
import app.ui.AudioFileScanner;
import app.ui.AudioPlayListActionModeCallback;
import app.ui.TrackPickListener;

import app.tasks.StringMenuUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class AudioPlayListActivity extends AppCompatActivity {
	public ListView listView = null;
	public static final int DEFAULT_FLAG = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dir);
		String dirName = getIntent().getExtras().getString("NOME_DIR");
		String preferredTrack = getIntent().getExtras().getString("NOME_BRANO");
		// The title is the last path segment: for "/storage/Music/Live", lastIndexOf finds the
		// final separator and substring yields "Live". With no separator the index is -1, so the
		// whole name is kept.
		int separatorIndex = dirName.lastIndexOf(File.separator);
		String displayName = dirName.substring(separatorIndex + 1);
		AppState.addLog("MMM_AudioPlayListActivity onCreate");
		ActionBar actionBar = getSupportActionBar();
		Objects.requireNonNull(actionBar).setTitle(displayName);
		AudioFileScanner scanner = new AudioFileScanner(dirName, preferredTrack);
		StringMenuUtils.appendTwoAndLog(new StringBuilder(), AudioFileScanner.TAG, " getNomiPlayList");
		ArrayList<String> trackNames = scanner.fileNames;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
			trackNames);
		listView = (ListView)findViewById(R.id.id_FileListView);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(AppState.dirBackgroundColor);
		AppState.addLog("MMM_AudioPlayListActivity GestioneMenuCab");
		// Modal multiple choice starts a contextual action mode on long press, and the callback
		// then governs the selection; while no action mode is active, taps still reach the item
		// click listener.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AudioPlayListActionModeCallback(this));
		AppState.addLog("MMM_AudioPlayListActivity selezionaRiga");
		listView.setOnItemClickListener(new TrackPickListener(this));
	}
	@Override
	public final void onPause() {
		super.onPause();
		AppState.flushLogs(this, 500);
	}
}
