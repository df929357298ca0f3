/*
 * Runs a full-screen activity with no title bar that plays the video URI from the "source" extra
 * in a CustomVideoView over black, starting at the "position" extra, with standard playback
 * controls. Playback pauses in onPause and stops in onDestroy, and the activity finishes itself
 * when the video completes.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * Plays the video at the "source" URL full screen, from "position" (ms), and closes at its end.
 */
public class FullVideoActivity extends Activity {

    private CustomVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the
        // full-screen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        mVideoView = new CustomVideoView(this);
        layout.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(layout);

        MediaController controller = new MediaController(this);
        // Anchoring to the video view places the controls over it.
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                finish();
            }
        });

        String source = getIntent().getStringExtra("source");
        int position = getIntent().getIntExtra("position", 0);
        // Without a "source" extra nothing is loaded and the screen stays black.
        if (source != null) {
            mVideoView.setVideoURI(Uri.parse(source));
            // VideoView holds a seek requested before preparation and applies it once prepared;
            // the default of 0 skips the seek.
            if (position > 0) {
                mVideoView.setVideoPosition(position);
            }
            mVideoView.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
