/*
 * Returns the tapped track's list position to whoever started AudioPlayListActivity, echoing its
 * REQUEST code, then closes the activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zenrotia.my_memo.AudioPlayListActivity;

public final class TrackPickListener implements AdapterView.OnItemClickListener {

    public TrackPickListener(AudioPlayListActivity activity) {
        this.activity = activity;
    }

    public final AudioPlayListActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ritorna intent con  posizione brano da suonare
        Intent intent = activity.getIntent();
        intent.putExtra("POSIZ_BRANO", position);
        // The starting intent must carry extras, since REQUEST is read from them; the launching
        // intent itself doubles as the result.
        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
        activity.setResult(0, intent);
        activity.finish();
    }
}
