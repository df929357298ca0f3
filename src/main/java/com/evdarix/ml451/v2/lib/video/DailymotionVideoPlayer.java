/*
 * Plays a Dailymotion video in a WebView and moves the page's fullscreen video into a black layer
 * over the host Activity's window. setVideoId loads the embed URL. When the page asks for
 * fullscreen, the WebChromeClient hands over a custom view, which setupVideoLayout attaches to the
 * decor view. hideVideoView detaches that layer again and tells WebView the custom view is gone.
 * The context must be an Activity, because it is cast to reach the window, orientation and volume
 * stream.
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

public class DailymotionVideoPlayer extends WebView {
	

	/**
	 * Debug
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "451/DailymotionVideoPlayer";
	
	
	private final String mEmbedUrl = "http://www.dailymotion.com/embed/video/%s?html=1&fullscreen=%s&autoplay=1";
	private final String mExtraUA = "; DailymotionSDK";
	private FrameLayout mRootLayout;
	private FrameLayout mVideoLayout;
	private VideoView mCustomVideoView;
	private WebSettings mWebSettings;
	private WebChromeClient mChromeClient;
	private WebChromeClient.CustomViewCallback mViewCallback;
	private boolean mIsFullscreen = false;
	private boolean mAllowAutomaticNativeFullscreen = true;

	public DailymotionVideoPlayer(Context context) {
		super(context);
		Log.i(TAG, "My debug log");
		
		init();
	}

	private void init() {

		mRootLayout = (FrameLayout) ((Activity)getContext()).getWindow().getDecorView();
		
		mWebSettings =  getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + mExtraUA);
		
		// Returning true from shouldOverrideUrlLoading stops the WebView from following links or
		// redirects the page starts, so it stays on the loaded embed.
		setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("ML451","error webview =" + description);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    return true; 
			}

		});
		
		mChromeClient = new WebChromeClient() {
			
			@Override
			public View getVideoLoadingProgressView() {
				ProgressBar pb = new ProgressBar(getContext());
				pb.setIndeterminate(true);

				return pb;
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				// While fullscreen, the hardware volume keys control the music stream;
				// hideVideoView restores the default.
				Log.d("ML451","onShowCustomView");
				((Activity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);

				mIsFullscreen = true;
				
				mViewCallback = callback;
				
				// If the frame's focused child is a VideoView, it is first removed, because a view
				// can have only one parent. It is then shown alone, so the end of playback can
				// close the layer.
				if (view instanceof FrameLayout) {
					FrameLayout frame = (FrameLayout) view;
					if (frame.getFocusedChild() instanceof VideoView) {
						VideoView video = (VideoView) frame.getFocusedChild();
						frame.removeView(video);
						setupVideoLayout(video);
						mCustomVideoView = video;
						mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								hideVideoView();
							}
						});
					}
					else {
						setupVideoLayout(view);
					}
				}
			}
			
			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				Log.d("ML451","onShowCustomView 2");
				onShowCustomView(view, callback);
			}
			
			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				Log.d("ML451","onHideCustomView");
				hideVideoView();
			}
		};
		
		setWebChromeClient(mChromeClient);
	}

	public void setVideoId(String videoId) {
		// The boolean is formatted as "true" or "false"; for id "x2abc" with the default flag, the
		// URL ends "/video/x2abc?html=1&fullscreen=true&autoplay=1", so the flag must be set
		// before this call.
		loadUrl(String.format(mEmbedUrl, videoId, mAllowAutomaticNativeFullscreen));
	}

	public void setVideoUrl(String videoUrl) {
		Log.d("ML451","setVideoUrl="+videoUrl);
		loadUrl(videoUrl);
	}	
	
	public void hideVideoView() {
		Log.d("ML451","hideVideoView");

		// Acts only while the layer is attached. The layer must be removed before
		// mChromeClient.onHideCustomView is called, because that call leads back here, and the
		// parent check then stops the recursion.
		if (mVideoLayout != null && mVideoLayout.getParent() != null) {
			if (mCustomVideoView != null)
				mCustomVideoView.stopPlayback();

			if (mRootLayout != null)
				mRootLayout.removeView(mVideoLayout);

			if (mViewCallback != null)
				mViewCallback.onCustomViewHidden();

			if (mChromeClient != null)
				mChromeClient.onHideCustomView();

			((Activity)getContext()).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

			mIsFullscreen = false;
		}
	}

	private void setupVideoLayout(View view) {
		Log.d("ML451","setupVideoLayout");

		mVideoLayout = new FrameLayout(getContext()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				boolean dispatch = true;
				// HOME loads an empty URL and is dispatched normally, and BACK hides the layer on
				// release; every other key event, BACK press-down included, is consumed by
				// returning true without default handling.
				if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
					Log.d("ML451","KEYCODE_HOME");
					loadUrl("");
					dispatch = super.dispatchKeyEvent(event);
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					Log.d("ML451","backPressed");
					hideVideoView();
				}
				return dispatch;
			}
		};
		mVideoLayout.setBackgroundColor(Color.BLACK);
		mVideoLayout.addView(view);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;

		((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		// The layer fills the decor view, centered; the orientation now follows the sensor, and
		// only handleBackPress on a phone sets it back, to portrait.
		mRootLayout.addView(mVideoLayout, lp);
	}

	/**
	 * True from onShowCustomView until hideVideoView detaches the layer.
	 */
	public boolean isFullscreen() {
		return mIsFullscreen;
	}

	public void stopPlayer() {
		Log.d("ML451","stopPlayer");
		this.hideVideoView();
	}

	/**
	 * With the layer shown, a phone is forced to portrait before the layer is hidden; with no
	 * layer, loading an empty URL clears the embedded page.
	 */
	public void handleBackPress(Activity activity) {
		if (mVideoLayout != null && mVideoLayout.getParent() != null) {
			if(DeviceInfo.isPhone())
				((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			hideVideoView();
		}
		else {
			loadUrl("");
		}
	}

	public void setAllowAutomaticNativeFullscreen(boolean allowAutomaticNativeFullscreen) {
		mAllowAutomaticNativeFullscreen = allowAutomaticNativeFullscreen;
	}
}
