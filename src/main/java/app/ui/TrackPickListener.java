package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zenrotia.my_memo.AudioPlayListActivity;

public final class TrackPickListener implements AdapterView.OnItemClickListener {

    public TrackPickListener(AudioPlayListActivity apl) {
        this.activity = apl;
    }

    public final AudioPlayListActivity activity;

    /**
     * Returns the launching intent itself as the result, so its original extras travel back along
     * with the chosen position. The activity must have been started with extras, or getExtras() is
     * null here.
     */
    @Override
    public final void onItemClick(AdapterView<?> lv, View vi, int pos, long l ) {

        // Ritorna intent con  posizione brano da suonare
        Intent intent = activity.getIntent();
        intent.putExtra("POSIZ_BRANO", pos);
        intent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
        activity.setResult(0, intent);
        activity.finish();
    }
}
