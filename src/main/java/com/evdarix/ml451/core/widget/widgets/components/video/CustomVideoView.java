/*
 * Extends VideoView to record the video's pixel size once its player is prepared, and exposes
 * seeking and the current position in milliseconds.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * A VideoView that remembers the size of the video it prepared and seeks by position.
 */
public class CustomVideoView extends VideoView {

    /**
     * Both stay 0 until a video has been prepared.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public CustomVideoView(Context context) {
        super(context);
        // VideoView keeps only one prepared listener, so a caller that sets its own replaces this
        // one and the stored size stops updating.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mVideoWidth = player.getVideoWidth();
                mVideoHeight = player.getVideoHeight();
            }
        });
    }

    public void setVideoPosition(int position) {
        seekTo(position);
    }

    public int getVideoPosition() {
        return getCurrentPosition();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
