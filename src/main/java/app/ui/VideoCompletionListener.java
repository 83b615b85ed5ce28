/*
 * When playback ends, shows the captured frames if PhotoThumbnails.frameBitmaps holds any.
 * Otherwise it logs, stops the video and finishes with result -3, passing back the REQUEST extra.
 */
package app.ui;

import android.content.Intent;
import android.media.MediaPlayer;

import com.zenrotia.my_memo.VideoThumbActivity;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoThumbActivity activity;

    public VideoCompletionListener(VideoThumbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (PhotoThumbnails.frameBitmaps.size() > 0) {
            activity.showFrames();
        } else {
            AppState.addLog("MMM_VideoThumbActivity ritornoVuoto");
            activity.stopVideo();
            Intent fineIntent = activity.getIntent();
            // The starting intent must carry extras; without them getExtras() returns null and
            // this line throws.
            fineIntent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
            activity.setResult(-3, fineIntent);
            activity.finish();
        }
    }
}
