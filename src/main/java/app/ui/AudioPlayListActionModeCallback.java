/*
 * Collects the strings of the rows checked in the activity's list view while the contextual action
 * bar is open, and keeps the bar's title in step with how many there are. The play action hands
 * the collected names back to the caller as the activity's result, with start position 0 and the
 * caller's REQUEST value, then closes both the bar and the activity. The cancel action only
 * empties the selection and closes the bar.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.zenrotia.my_memo.AudioPlayListActivity;
import com.zenrotia.my_memo.R;

import java.util.ArrayList;
import java.util.Locale;

public final class AudioPlayListActionModeCallback implements AbsListView.MultiChoiceModeListener {
	
	public final AudioPlayListActivity activity;
    /**
     * Names in the order they were checked. Unchecking removes the first equal string, so two rows
     * with the same text share entries.
     */
    public final ArrayList<String> selezionati;

	public AudioPlayListActionModeCallback(AudioPlayListActivity activityChiamante) {
		activity = activityChiamante;
		selezionati = new ArrayList<>();
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.menu_cab_play_list, menu);
		mode.setSubtitle(activity.getString(R.string.btn_play)+"-"+activity.getString(R.string.cab_annulla));
		return true;
	}

	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// The adapter's items are cast to String, so the adapter must hold strings.
		String nomeSelezionato = (String) activity.listView.getItemAtPosition(position);
		if(checked) {
			selezionati.add(nomeSelezionato);
		} else {
			selezionati.remove(nomeSelezionato);
		}
		// Title examples: one checked row gives "1 " plus dir_file, three give "3 " plus
		// dir_files, and zero takes the dir_cartella branch.
		int nSelezionati = selezionati. size();
		String title = "";
		if (nSelezionati==1) {title = String.format(Locale.getDefault(),"%d %s",nSelezionati, activity.getString(R.string.dir_file));}
		if (nSelezionati>1) {title = String.format(Locale.getDefault(),"%d %s",nSelezionati, activity.getString(R.string.dir_files));}
		if (nSelezionati==0) {
			mode.setTitle(String.format(Locale.getDefault(),"1 %s",activity.getString(R.string.dir_cartella)));
		} else {
			mode.setTitle(title);
		}
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework that the menu was not changed.
		return false;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cab_pl_riproduci:
			{
				AppState.addLog("MMM_AudioPlayListActivity GestioneMenuCab, RIPRODUCI");
				final int posizBrano = 0;
				// The launch intent itself is reused as the result, so whatever extras the caller
				// sent go back along with the new ones.
				Intent playListIntent = activity.getIntent();
				playListIntent.putStringArrayListExtra("NOMI_BRANI", selezionati);
				playListIntent.putExtra("POSIZ_BRANO", posizBrano);
				// Extras were just added to this intent, so getExtras is not null here, and a
				// missing REQUEST reads as 0.
				final Bundle receivedPlaylistExtras = activity.getIntent().getExtras();
				final int callerRequest = receivedPlaylistExtras.getInt("REQUEST");
				playListIntent.putExtra("REQUEST", callerRequest);
				activity.setResult(1, playListIntent);
				mode.finish(); // Close the CAB
				activity.finish();
				return true;
			}
			case R.id.cab_pl_annulla:
			{
				AppState.addLog("MMM_AudioPlayListActivity GestioneMenuCab, ANNULLA");
				selezionati.clear();
				mode.finish(); // Close the CAB
				return true;
			}
			default:

			return false;
		}
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		AppState.addLog("MMM_AudioPlayListActivity GestioneMenuCab, onDestroyActionMode");
	}

}
