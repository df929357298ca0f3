/*
 * Pairs a standard MediaController with a CustomMediaControllerListener for play, stop, progress
 * and full-screen events, kept in one field behind a setter and getter.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.widget.MediaController;

/**
 * A media controller that reports play/pause, stop, seeking and the full-screen request to a
 * listener.
 */
public class CustomMediaController extends MediaController {

    public interface CustomMediaControllerListener {
        void onClickPlay();
        void onStop();
        void onChangeProgress(int progress);
        void onFullScreen();
    }

    /**
     * Null until setListener is called; a later call replaces the earlier listener.
     */
    private CustomMediaControllerListener mListener;

    public CustomMediaController(Context context) {
        super(context);
    }

    public void setListener(CustomMediaControllerListener listener) {
        mListener = listener;
    }

    public CustomMediaControllerListener getListener() {
        return mListener;
    }
}
