/*
 * Reacts to a tap on an import list row by reading the FileItem the adapter holds at that
 * position. A folder row opens a further ImportActivity through the owner's result launcher, so
 * the owner gets its result.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

public final class ImportListItemClickListener implements AdapterView.OnItemClickListener {
    public final ImportActivity activity;

    public ImportListItemClickListener(ImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast expects the adapter to hold only FileItem rows; any other type throws
        // ClassCastException.
        FileItem item = (FileItem) parent.getItemAtPosition(position);
        // Only kind 'A' opens anything: its source goes in AppState.importStartFolder and
        // ImportActivity is launched with REQUEST 142. Every other kind just shows the long-click
        // toast.
        switch (item.kind) {
            case 'A':
                // The folder travels through shared AppState, not through the intent, which
                // carries only REQUEST.
                AppState.importStartFolder = item.source;
                Intent videoThumbIntent = new Intent(activity, ImportActivity.class);
                videoThumbIntent.putExtra("REQUEST", 142);
                activity.resultLauncher.launch(videoThumbIntent);
                break;
            default:
                Toast.makeText(activity, activity.getString(R.string.toast_click_lungo), Toast.LENGTH_LONG).show();
        }
    }
}
