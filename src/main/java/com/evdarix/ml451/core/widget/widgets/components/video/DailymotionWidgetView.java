/*
 * Hands a video page off to an external app instead of playing it inside the widget. Each
 * loadParams builds a view intent from the source URL with autoplay and fullscreen query options
 * and starts it. release and layoutSubviews only act on an embedded player when one is set.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.v2.lib.video.DailymotionVideoPlayer;

import java.util.Map;

public class DailymotionWidgetView extends WidgetView {

    private DailymotionVideoPlayer mPlayer;

    public DailymotionWidgetView(InstructionsEngineEnvironment engineEnvironment, RunnableInstruction widgetRootInstructions, RunnableInstruction runnableInstruction, String widgetType, String widgetName, Integer indexContext) {
        super(engineEnvironment, widgetRootInstructions, runnableInstruction, widgetType, widgetName, indexContext);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> oldParams) {

        super.loadParams(params, oldParams);

        // Runs on every load, so each params reload opens the video again.
        initPlayer();
    }

    public void initPlayer() {
        Object videoUrl = mParams.get("source");

        // A source that is not a String is ignored; a string gets
        // "?html=1&start=0&autoplay=1&fullscreen=1" appended as is.
        if (videoUrl instanceof String) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl.toString() + "?html=1&start=0&autoplay=1&fullscreen=1"));
            // startActivity throws ActivityNotFoundException when no installed app can handle the
            // URL.
            getContext().startActivity(i);
        }
    }

    @Override
    public boolean release() {
        boolean result = true;

        // The player is cleaned up only when the parent release succeeds; otherwise false is
        // returned and the player is left as is.
        if (super.release()) {

            if (mPlayer != null) {
                mPlayer.clearHistory();
                mPlayer.clearCache(true);
                mPlayer.freeMemory();
                mPlayer.pauseTimers();
                mPlayer = null;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mParams != null && mPlayer != null) {
            mPlayer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }
}
