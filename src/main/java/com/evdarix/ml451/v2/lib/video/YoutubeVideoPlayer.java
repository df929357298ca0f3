/*
 * Shows YouTube videos in a WebView with JavaScript enabled and a user agent ending in an extra
 * suffix. It lifts the view the page offers for fullscreen into a black layer added over the
 * activity's decor view. The chrome client's onShowCustomView builds that layer through
 * setupVideoLayout. hideVideoView removes it, stops playback, tells the WebView the custom view is
 * gone and restores the volume stream. The context must be an Activity whose decor view is a
 * FrameLayout, or the casts throw.
 */
package com.evdarix.ml451.v2.lib.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.debug.Log;

/**
 * Player for displaying Youtube videos. Supports fullscreen and backbutton navigation.
 */
public class YoutubeVideoPlayer extends WebView {

    private static final boolean DEBUG = true;

    private static final String TAG = "451/YoutubeVideoPlayer";

    /**
     * Two placeholders: the video id fills the path and the fullscreen flag fills the query
     * parameter, written as true or false.
     */
    private final String mEmbedUrl = "http://www.youtube.com/embed/%s?allowfullscreen=%s";
    /**
     * Appended to the WebView's own user agent string, not used in place of it.
     */
    private final String mExtraUA = "; YoutubeSDK";
    private WebSettings mWebSettings;
    private WebChromeClient mChromeClient;
    private FrameLayout mRootLayout;
    private FrameLayout mVideoLayout;
    /**
     * Set only when the fullscreen view's focused child is a VideoView, so hideVideoView can stop
     * its playback.
     */
    private VideoView mCustomVideoView;
    /**
     * Kept so hideVideoView can tell the WebView that the fullscreen view was closed.
     */
    private WebChromeClient.CustomViewCallback mViewCallback;
    private boolean mIsFullscreen = false;
    /**
     * Read only by setVideoId, so a change affects the next load and not the current page.
     */
    private boolean mAllowAutomaticNativeFullscreen = true;

    public YoutubeVideoPlayer(Context context) {
        super(context);

        Log.i(TAG, "My debug log");


        init();
    }

    private void init() {
        // The fullscreen layer is added to this decor view so it covers the whole window.
        mRootLayout = (FrameLayout) ((Activity) getContext()).getWindow().getDecorView();

        mWebSettings = getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // Built from the current string, so each call to init would append the suffix again.
        mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + mExtraUA);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("ML451", "error webview =" + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following navigations started by the page,
                // so it stays on the loaded embed.
                return true;
            }
        });

        mChromeClient = new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // Shown in place of the video while it loads.
                ProgressBar pb = new ProgressBar(getContext());
                pb.setIndeterminate(true);

                return pb;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                Log.d("ML451", "onShowCustomView");

                // volume keys control the music stream while in fullscreen
                ((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);

                mIsFullscreen = true;
                mViewCallback = callback;

                // Only a FrameLayout is handled; any other view gets no layer, though
                // mIsFullscreen and mViewCallback are still set above.
                if (view instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) view;
                    if (frame.getFocusedChild() instanceof VideoView) {
                        VideoView video = (VideoView) frame.getFocusedChild();
                        // A view can have one parent only, so the VideoView is detached here
                        // before setupVideoLayout adds it to the new layer, where addView would
                        // throw otherwise.
                        frame.removeView(video);

                        setupVideoLayout(video);
                        mCustomVideoView = video;
                        // The end of the video closes fullscreen the same way the back key does.
                        mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                hideVideoView();
                            }
                        });
                    } else {
                        // Without a focused VideoView the whole frame goes into the layer and
                        // mCustomVideoView keeps its previous value.
                        setupVideoLayout(view);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                Log.d("ML451", "onShowCustomView 2");
                // The requested orientation is ignored; setupVideoLayout sets full sensor rotation
                // instead.
                onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                Log.d("ML451", "onHideCustomView");
                // The WebView closing fullscreen runs the same teardown as the back key.
                hideVideoView();
            }
        };
        setWebChromeClient(mChromeClient);
    }

    public void setVideoId(String videoId) {
        Log.d("ML451", "setVideoId=" + videoId);
        loadUrl(String.format(mEmbedUrl, videoId, mAllowAutomaticNativeFullscreen));
    }

    public void setVideoUrl(String url) {
        Log.d("ML451", "setVideoUrl=" + url);
        loadUrl(url);
    }

    public void hideVideoView() {
        Log.d("ML451", "hideVideoView");

        // Acting only while the layer is attached makes repeated calls do nothing; this also ends
        // the nested call made through mChromeClient.onHideCustomView below.
        if (mVideoLayout != null && mVideoLayout.getParent() != null) {

            if (mCustomVideoView != null) {
                mCustomVideoView.stopPlayback();
            }

            if (mRootLayout != null) {
                // The layer must be removed before onHideCustomView runs: that override calls
                // hideVideoView again, which then finds no parent and returns at once.
                mRootLayout.removeView(mVideoLayout);
            }

            if (mViewCallback != null) {
                mViewCallback.onCustomViewHidden();
            }

            if (mChromeClient != null) {
                mChromeClient.onHideCustomView();
            }

            // Reset volume control to the default stream
            ((Activity) getContext()).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

            mIsFullscreen = false;
        }
    }

    private void setupVideoLayout(View video) {
        Log.d("ML451", "setupVideoLayout");
        mVideoLayout = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Starting at true means the layer consumes every key except Home, including the
                // down event of Back.
                boolean ret = true;

                if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    Log.d("ML451", "KEYCODE_HOME");
                    // force blank video to ensure audio does not continue to play
                    loadUrl("");
                    ret = super.dispatchKeyEvent(event);
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Back acts only on the up event, so one press closes fullscreen once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Log.d("ML451", "backPressed");
                        hideVideoView();
                    }
                }

                return ret;
            }
        };

        mVideoLayout.setBackgroundColor(Color.BLACK);
        mVideoLayout.addView(video);

        // The layer fills the decor view and is centred in it.
        FrameLayout.LayoutParams layerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layerLayoutParams.gravity = Gravity.CENTER;

        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        mRootLayout.addView(mVideoLayout, layerLayoutParams);
    }

    /**
     * True from onShowCustomView until hideVideoView removes the layer.
     */
    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    /**
     * Does nothing when no fullscreen layer is attached.
     */
    public void stopPlayer() {
        Log.d("ML451", "stopPlayer");
        hideVideoView();
    }

    /**
     * Called by activity's backbutton, test if video are in fullscreen and exit fullscreen if necessary.
     * <p/>
     * otherwise load a blank page
     *
     * @param activity unused
     */
    public void handleBackPress(Activity activity) {
        // if fullscreen then exit
        if (mVideoLayout != null && mVideoLayout.getParent() != null) {
            // On phones the screen is put back to portrait; on other devices it keeps the full
            // sensor rotation set in setupVideoLayout.
            if (DeviceInfo.isPhone()) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            hideVideoView();
        }
        // else load a blank page
        else {
            loadUrl("");
        }
    }

    /**
     * Takes effect on the next setVideoId call only.
     */
    public void setAllowAutomaticNativeFullscreen(boolean allowAutomaticNativeFullscreen) {
        mAllowAutomaticNativeFullscreen = allowAutomaticNativeFullscreen;
    }
}
