/*
 * Handles the capture button on the video thumbnail screen. When video is unsupported, it returns
 * result -2 with the REQUEST extra and closes. Otherwise each press queues a background frame grab
 * at the playback position and counts down activity.shotsLeft. The frames are shown when the count
 * reaches zero.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.zenrotia.my_memo.R;
import com.zenrotia.my_memo.VideoThumbActivity;

public final class ThumbButtonListener implements View.OnClickListener {
    public final VideoThumbActivity activity;
    public final String videoName;
    public final Button button;

    public ThumbButtonListener(VideoThumbActivity activity, String videoName, Button button) {
        this.activity = activity;
        this.videoName = videoName;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        if (!PhotoThumbnails.videoSupported) {
            activity.stopVideo();
            Intent resultIntent = activity.getIntent();
            AppState.addLog("MMM_VideoThumbActivity videoNonSupportato");
            resultIntent.putExtra("REQUEST", activity.getIntent().getExtras().getInt("REQUEST"));
            activity.setResult(-2, resultIntent);
            activity.finish();
            return;
        }
        if (activity.shotsLeft > 0) {
            VideoView videoView = activity.videoView;
            if (videoView != null) {
                // Capture the frame at the current position in the background
                activity.framePosition = videoView.getCurrentPosition();
                // With 18 shots left the first frame gets index 0, and with 1 left it gets 17.
                activity.frameIndex = 18 - activity.shotsLeft;
                AppState.executor.execute(new ThumbnailTask(activity.videoPath, videoName, activity.framePosition, activity.frameIndex));
            }
        }
        // The counter drops and the label updates on each press past the first check, even when
        // videoView is null and no frame was queued.
        button.setText(activity.getString(R.string.video_scatta) + " " + --activity.shotsLeft);
        if (activity.shotsLeft == 0) {
            activity.showFrames();
        }
    }
}
