/*
 * Plays a hosted video whose id comes from the widget's params. On the first load it registers
 * "play", "pause" and "stop" actions that post the matching player call to the widget's handler.
 * Each load with an api key and a source replaces any earlier player, builds a placeholder with a
 * thumbnail and a play icon, and starts a BrightcoveTask that looks up the stream URL. When the
 * URL arrives it is stored on the player through the main task queue and startPlayer runs. Missing
 * params only raise an alert dialog.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.math.BigDecimal;
import java.util.Map;

public class BrightcoveVideoWidgetView extends WidgetView {

    /**
     * Created in the constructor, so posted actions run on the thread that built the widget.
     */
    private Handler                          mHandler;
    private InstructionsEngineEnvironment    mEnv;
    private CustomVideoViewWithController    mPlayer;
    private FrameLayout                      mPlaceholder;
    private String                           mApiKey;
    private boolean                          mStartInFullscreen;
    private boolean                          mAutoPlay;
    private boolean                          mInitPlaceHolder;
    private Intent                           mIntent;

    public BrightcoveVideoWidgetView(InstructionsEngineEnvironment engineEnvironment, RunnableInstruction widgetRootInstructions, RunnableInstruction runnableInstruction, String widgetType, String widgetName, Integer indexContext) {
        super(engineEnvironment, widgetRootInstructions, runnableInstruction, widgetType, widgetName, indexContext);
        mEnv = engineEnvironment;
        mHandler = new Handler();
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> oldParams) {
        super.loadParams(params, oldParams);

        // oldParams is null only on the first load, so the action handlers are registered once and
        // reloads do not add them again.
        if (oldParams == null) {
            WidgetView.ActionHandler handlerPlay = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayer();
                        }
                    });
                }
            };
            this.handleInternalAction("play", handlerPlay);

            WidgetView.ActionHandler handlerPause = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlayer();
                        }
                    });
                }
            };
            this.handleInternalAction("pause", handlerPause);

            WidgetView.ActionHandler handlerStop = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayer();
                        }
                    });
                }
            };
            this.handleInternalAction("stop", handlerStop);

        }

        // Flag params must be BigDecimal numbers; 1 turns the flag on, any other value leaves it
        // as it was, and a value of another type throws a ClassCastException.
        if (mParams.containsKey("fullscreen") && ((BigDecimal) mParams.get("fullscreen")).intValue() == 1) {
            mStartInFullscreen = true;
        }

        // force fullscreen
        mStartInFullscreen = true;

        if (mParams.containsKey("autolaunch") && ((BigDecimal) mParams.get("autolaunch")).intValue() == 1) {
        }
        if (mParams.containsKey("autoplay") && ((BigDecimal) mParams.get("autoplay")).intValue() == 1) {
            mAutoPlay = true;
        }
        // When set, the placeholder starts hidden; startPlayer makes it visible again.
        if (mParams.containsKey("placeholder") && ((BigDecimal) mParams.get("placeholder")).intValue() == 1) {
            mInitPlaceHolder = true;
        }
        if (mParams.get("api_key") != null) {
            mApiKey = (String) mParams.get("api_key");

            if (mParams.get("source") != null) {
                // The source is used as text, so a numeric id such as 12345 becomes "12345".
                String key = "" + mParams.get("source");

                String absolutVideoPath = new String();

                // The earlier player is stopped, cleared and detached before a new one is made, so
                // a reload with new params leaves no second player running.
                if (mPlayer != null) {
                    mPlayer.stopPlayback();
                    mPlayer.clear();
                    if (mPlayer.getParent() != null) {
                        ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
                    }
                }

                mPlayer = new CustomVideoViewWithController(getContext(), true);

                // Sized to the widget's current size; layoutSubviews resizes it on later passes.
                mPlayer.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
                mPlayer.setBackgroundColor(Color.TRANSPARENT);

                mPlaceholder = new FrameLayout(getContext());
                mPlaceholder.setLayoutParams(mPlayer.getLayoutParams());

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(absolutVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);

                ImageView placeHolderImage = new ImageView(getContext());
                placeHolderImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                placeHolderImage.setImageBitmap(thumb);
                placeHolderImage.setLayoutParams(getLayoutParams());

                mPlaceholder.addView(placeHolderImage);

                // The icon is 100 times this ratio in pixels: 50 px on phones and 37 px on
                // tablets.
                float ratio = 0.5f;

                if (DeviceInfo.isTablet()) {
                    ratio = 0.37f;
                }

                ImageView icon = new ImageView(getContext());

                icon.setImageURI(Uri.parse(mEnv.directoryPath + "/res/img/icon_video.png"));
                icon.setLayoutParams(new FrameLayout.LayoutParams(Math.round(100 * ratio), Math.round(100 * ratio)));

                mPlaceholder.addView(icon, new FrameLayout.LayoutParams(Math.round(100 * ratio), Math.round(100 * ratio), Gravity.CENTER));

                if (mInitPlaceHolder) {
                    mPlaceholder.setVisibility(INVISIBLE);
                }

                mPlayer.stopPlayback();

                // The task calls back on its background thread, so the success path hands its work
                // to the main task queue before touching the player.
                BrightcoveTask.BrightCoveCallBack task = new BrightcoveTask.BrightCoveCallBack() {
                    @Override
                    public void onBrightCoveSuccess(final String path) {

                        Runnable mainRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The null check covers a release that happened while the lookup
                                // was still running.
                                if (mPlayer != null) {
                                    mPlayer.setVideoUrl(path);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPlayer();
                                        }
                                    });
                                }
                            }
                        };

                        TaskManager.main().add(mainRunnable, false);
                    }

                    @Override
                    public void onBrightCoveError(final String error) {
                        // Lookup errors are only logged and nothing is shown to the user.
                        Log.d("451", "error = " + error);
                    }
                };

                // The api key goes in as the request token and the source as the video id; execute
                // runs the lookup off the main thread.
                BrightcoveTask task2 = new BrightcoveTask(task, mApiKey, key);
                task2.execute();
            } else {
                showAlertDialog();
            }

            setBackgroundColor(Color.BLACK);
        } else {
            showAlertDialog();
        }
    }

    /**
     * Shows a one-button alert, used when the api key or the source param is missing.
     */
    protected void showAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Brightcove Player").setMessage("Ressource non disponible").setNegativeButton("OK", null).show();

    }

    /**
     * Does nothing until loadParams has built a player. The player is detached from any current
     * parent and added to this widget again, so a player removed by stopPlayer comes back.
     */
    protected void startPlayer() {
        if (mPlayer != null) {
            mPlayer.stopPlayback();

            if (mPlayer.getParent() != null) {
                ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
            }
            addView(mPlayer);


            mPlaceholder.setVisibility(VISIBLE);

            // When set, playback moves to FullVideoActivity instead of playing inside the widget.
            if (mStartInFullscreen) {

                // The intent is built on each start, so it carries the current source and position.
                mIntent = new Intent(this.getContext(), FullVideoActivity.class);
                Bundle extras = new Bundle();
                extras.putString("source", mPlayer.getVideoUrl());
                // The position is read from the inline player in milliseconds, so the activity can
                // resume where it stopped.
                extras.putInt("position", mPlayer.getVideoPosition());
                mIntent.putExtras(extras);

                getContext().startActivity(mIntent);
            } else {
                // Inline playback hides the placeholder and fires the widget's "play" event after
                // the video starts.
                mPlayer.playVideo();
                mPlaceholder.setVisibility(INVISIBLE);
                triggerWidgetEvent("play", null);
            }
        }
    }

    /**
     * Pauses and fires the "pause" event; with no player nothing happens and no event fires.
     */
    protected void pausePlayer() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.pause();
        triggerWidgetEvent("pause", null);
    }

    /**
     * Unlike pause, this also detaches the player view, and startPlayer has to add it back before
     * it shows again.
     */
    protected void stopPlayer() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.pause();
        mPlayer.stopPlayback();
        if (mPlayer.getParent() != null) {
            ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
        }
        triggerWidgetEvent("stop", null);
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        // Both checks are needed: layout can run before loadParams or after release has cleared
        // the player.
        if (mParams != null && mPlayer != null) {
            int playerHeight = height;
            mPlayer.extended().setWidth(width).setHeight(playerHeight);
        }
    }

    @Override
    public boolean release() {
        // The player is stopped and cleared before the parent's release, and set to null so a late
        // lookup callback skips it.
        if (mPlayer != null) {
            mPlayer.pause();
            mPlayer.stopPlayback();
            mPlayer.clear();
            mPlayer = null;
        }

        return super.release();
    }
}
