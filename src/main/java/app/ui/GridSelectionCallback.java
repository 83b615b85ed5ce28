/*
 * Drives the grid's multi-choice action mode and keeps activity.selectedPaths and checkedCount in
 * step with the checked items. Each check or uncheck adds or removes the item's name in that
 * shared list. Save writes the result into the activity's own launching intent and closes the
 * activity. Cancel empties the list and ends the mode.
 */
package app.ui;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.zenrotia.my_memo.GridViewActivity;
import com.zenrotia.my_memo.R;

import java.util.Locale;

/**
 * Collects selected grid paths into activity.selectedPaths. callerCode decides between single
 * selection (332, 334) and multiple selection (333, 335), and which result extra is returned.
 */
public final class GridSelectionCallback implements AbsListView.MultiChoiceModeListener {

    public final GridViewActivity activity;
    public int checkedCount; // Numero di items selzionati
    /**
     * Position checked most recently; copied into previousPosition after each change so
     * single-selection codes know which item to uncheck.
     */
    public int lastPosition;
    public int previousPosition;

    public GridSelectionCallback(GridViewActivity activity) {
        this.activity = activity;
        checkedCount = 0;
        previousPosition = 0;
        lastPosition = 0;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_grid, menu);
        mode.setSubtitle(String.format("%s - %s", activity.getString(R.string.cab_salva), activity.getString(R.string.cab_annulla)));
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.cab_grid_salva:
                AppState.addLog("MMM_GridViewActivity GridMenuCab, SALVA");
                // The launching intent is reused as the result intent, and its REQUEST extra is
                // echoed back; for codes 332 to 335 the launching intent must carry extras, or
                // getExtras() is null.
                Intent intent = activity.getIntent();

                // Codes 332 and 334 read selectedPaths.get(0), so at least one item must be selected.
                // Any other code finishes the activity without setting a result.
                switch (activity.callerCode) {

                    case 332:
                        AppState.setAudioPathPhotoFixed(activity.selectedPaths.get(0));
                        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
                        activity.setResult(0, intent);
                        break;
                    case 333:
                        intent.putStringArrayListExtra("PATH_SCORREVOLI", activity.selectedPaths);
                        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
                        activity.setResult(0, intent);
                        break;
                    case 334:
                        intent.putExtra("PATH_MINIATURA", activity.selectedPaths.get(0));
                        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
                        activity.setResult(0, intent);
                        break;
                    case 335:
                        intent.putStringArrayListExtra("PATH_SELEZIONATI", activity.selectedPaths);
                        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
                        activity.setResult(0, intent);
                        break;
                }

                // The action mode is ended before the activity is closed, for every callerCode.
                mode.finish();
                activity.finish();
                return true;

            case R.id.cab_grid_annulla:
                AppState.addLog("MMM_GridViewActivity GridMenuCab, ANNULLA");
                // Resets only this callback's count and the shared list; the activity itself stays
                // open.
                checkedCount = 0;
                activity.selectedPaths.clear();
                mode.finish();
                return true;

            default:
                mode.finish();
                return true;
        }
    }

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        /* Chiamato quando un item è spuntato o deselezionato */

        NamedFile itemMiniatura = (NamedFile) activity.gridView.getItemAtPosition(position);
        // The item's name is what goes into selectedPaths. The same name is removed on uncheck, so
        // duplicates in the list depend on the adapter's names.
        switch (activity.callerCode) {
            case 334:
            case 332:
                if (checked) {
                    checkedCount++;
                    activity.selectedPaths.add(itemMiniatura.name);
                    lastPosition = position;
                    // In modal multi-choice mode, setItemChecked calls back into this method with
                    // checked false. Checking 3 then 7 gives count 2 and list [a, b]; the nested
                    // call unchecks 3, leaving count 1 and list [b].
                    if (checkedCount > 1) {
                        activity.gridView.setItemChecked(previousPosition, false);
                    }
                } else {
                    checkedCount--;
                    activity.selectedPaths.remove(itemMiniatura.name);
                }
                // Runs on unchecks as well, including the nested uncheck, so previousPosition ends
                // equal to lastPosition.
                previousPosition = lastPosition;
                break;
            case 335:
            case 333:
                if (checked) {
                    checkedCount++;
                    activity.selectedPaths.add(itemMiniatura.name);
                } else {
                    checkedCount--;
                    activity.selectedPaths.remove(itemMiniatura.name);
                }
                break;
        }
        mode.setTitle(String.format(Locale.getDefault(), "%s: %d",
                activity.getString(R.string.grid_selezionati), checkedCount));
    }
}
