/*
 * Wraps a CustomVideoView with a platform MediaController in an ExtendedView and exposes simple
 * playback calls to its owner. The video URL is only stored by setVideoUrl and is loaded into the
 * view when playVideo runs. Touching anywhere on the view toggles between play and pause.
 * layoutSubviews gives the video the full width and a height from its aspect ratio, or the full
 * height when that ratio is unknown or the device is in landscape.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.object.ExtendedView;

public class CustomVideoViewWithController extends ExtendedView {

    private CustomVideoView mVideoView;
    private MediaController mController;

    private String              mVideoUrl;
    private final Handler       mHandler = new Handler();

    /**
     * Its full screen action pauses the video and opens FullVideoActivity with the same source and
     * position extras the video widget uses.
     */
    private CustomMediaController.CustomMediaControllerListener controllerListener =
            new CustomMediaController.CustomMediaControllerListener() {

                @Override
                public void onClickPlay() {
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                    else {
                        mVideoView.start();
                    }
                }

                @Override
                public void onStop() {
                    mVideoView.pause();
                }

                @Override
                public void onChangeProgress(int progress) {
                    mVideoView.setVideoPosition(progress);
                }

                @Override
                public void onFullScreen() {
                    mVideoView.pause();
                    Intent i = new Intent(getContext(), FullVideoActivity.class);
                    Bundle b = new Bundle();
                    b.putString("source", getVideoUrl());
                    b.putInt("position", mVideoView.getVideoPosition());
                    i.putExtras(b);
                    getContext().startActivity(i);
                }
            };

    private final Runnable seekProgressTask = new Runnable() {
        @Override
        public void run() {
            updateSeekProgress();
        }
    };

    private Boolean isControllerShowing = true;

    public CustomVideoViewWithController(Context context, Boolean fullScreen) {

        super(context);

        // The listener returns true for every event, so the whole touch is consumed; only the
        // press itself toggles playback.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                        }
                        else {
                            mVideoView.start();
                        }
                        break;
                }

                return true;
            }
        });

        // The video view must exist before updateSeekProgress runs, since that method reads its
        // playing state.
        mVideoView = new CustomVideoView(getContext());
        updateSeekProgress();

        mController = new MediaController(getContext());

        addView(mVideoView);

        // The controller is anchored to the video view so it shows over it.
        mVideoView.setMediaController(mController);
        mController.setAnchorView(mVideoView);
    }

    public void updateSeekProgress() {
        if (mVideoView.isPlaying()) {
        }
    }


    /**
     * The URI is set again on each call, so every call loads the stream anew; with no URL nothing
     * happens.
     */
    public void playVideo() {
        if (mVideoUrl != null) {
            mVideoView.setVideoURI(Uri.parse(mVideoUrl));
            mVideoView.start();
        }
    }

    /**
     * After this the video view is no longer a child, and the video widget builds a new player
     * instead of reusing a cleared one.
     */
    public void clear() {
        mVideoView.pause();
        mVideoView.stopPlayback();
        destroyDrawingCache();
        removeAllViews();
        if (((ViewGroup) getParent()) != null) {
            ((ViewGroup) getParent()).removeView(CustomVideoViewWithController.this);
        }
        // TODO: checker si le video vas bien detruite
    }

    public void stopPlayback() {
        mVideoView.pause();
        mVideoView.stopPlayback();
    }

    public void pause() {
        mVideoView.pause();
    }

    /**
     * The position is in milliseconds, as VideoView reports it; setVideoPosition takes the same
     * unit.
     */
    public int getVideoPosition() {
        return mVideoView.getCurrentPosition();
    }

    public int getVideoHeight() {
        return mVideoView.getVideoHeight();
    }

    public int getVideoWidth() {
        return mVideoView.getVideoWidth();
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.mVideoUrl = videoUrl;
    }

    public void setVideoPosition(int progress) {
        mVideoView.seekTo(progress);
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        int ratioHeight = 0;

        if (mVideoView.getVideoWidth() != 0 && mVideoView.getVideoHeight() != 0) {
            // For a 1280x720 video in a 640 px width this gives 720 * 640 / 1280 = 360; integer
            // division drops any fraction.
            ratioHeight = mVideoView.getVideoHeight() * Math.round(width) / mVideoView.getVideoWidth();
        }

        // A zero ratio means the video size is not known yet, as before the stream is prepared.
        if (ratioHeight == 0 || DeviceInfo.isLandscape()) {
            ratioHeight = Math.round(height);
        }

        mVideoView.setLayoutParams(new FrameLayout.LayoutParams(width, ratioHeight, Gravity.CENTER));
    }
}
