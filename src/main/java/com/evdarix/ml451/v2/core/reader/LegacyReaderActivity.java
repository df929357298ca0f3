/*
 * Shows a black screen with a centered progress spinner, then swaps it for a widget container once
 * the session has a URL for the asset target given in the intent. A reactive callback on the
 * session reads target + ".url" and, on the first run where it is set, builds the container from
 * the session's "legacy_widget.reader" entry. The activity registers itself with the Bridge
 * singleton on creation, clears the reader session keys and unregisters on destruction, and leaves
 * back handling to the application when it asks for it.
 */
package com.evdarix.ml451.v2.core.reader;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetContainerView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;

public class LegacyReaderActivity extends Activity {
    public static final String TAG = "451/LegacyReaderActivity";
    public static final boolean DEBUG = true;
    public static final String EXTRA_READER_ASSET_TARGET = "READER_ASSET_TARGET";

    private ExtendedObject mReactiveObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "start LegacyReaderActivity");

        // Registration comes first, and onDestroy removes the activity from the Bridge after the
        // session cleanup.
        Bridge.getInstance().addCurrentView(this);

        // Window features must be requested before setContentView, which runs further down.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Releases any callback object still held, so a second registration does not stack on an
        // old one.
        if (this.mReactiveObject != null) {
            this.mReactiveObject.release();

            this.mReactiveObject = null;
        }

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        FrameLayout layout = new ExtendedView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), true) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);

                // The spinner is 32 units times the device scale factor and is centered on each
                // measure: with width 1080 and scale 3 it is 96 pixels wide and x = (1080 - 96) /
                // 2 = 492.
                progressBar.setLayoutParams(new FrameLayout.LayoutParams((int) (32 * DeviceInfo.scaleFactor()), (int) (32 * DeviceInfo.scaleFactor())));

                progressBar.setX((width - (int) (32 * DeviceInfo.scaleFactor())) / 2);
                progressBar.setY((height - (int) (32 * DeviceInfo.scaleFactor())) / 2);

                // A modal registered on the root layout under "modal" is resized to cover the full
                // measured area.
                if (WidgetLayoutView.getRootLayoutView().getRelatedObjectsMap().containsKey("modal")) {
                    ModalView modalView = (ModalView) WidgetLayoutView.getRootLayoutView().getRelatedObjectsMap().get("modal");

                    modalView.extended().setRect(new Rect(0, 0, width, height));
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        layout.addView(progressBar);
        layout.setBackgroundColor(Color.BLACK);

        this.setContentView(layout);

        final String target = this.getIntent().getStringExtra(EXTRA_READER_ASSET_TARGET);

        // Without a target there is no session key to watch, so the activity ends right away.
        if (target == null) {
            Log.e(TAG, "No reader asset target. Cannot start legacy reader activity.");

            this.finish();
        } else {
            mReactiveObject = new ExtendedObject();
            mReactiveObject.addReactiveCallback(new SessionContext.SessionContextRunCallback() {
                @Override
                public void run(Object owner, SessionContext ctx) {
                    // The key is the target name plus ".url"; target "book" reads "book.url" from
                    // the session context.
                    String url = ctx.getString(target + ".url");

                    Log.e(TAG, "URL = " + url);

                    Log.e(TAG, "WIDGET = " + Bridge.getInstance().getSession().get("legacy_widget.reader"));

                    // The parent check means the spinner is swapped for the widget only on the
                    // first run that sees a URL, so later runs add no second container.
                    if (url != null && progressBar.getParent() != null) {
                        layout.removeView(progressBar);

                        layout.addView(new WidgetContainerView(
                                new FrameLayout.LayoutParams(0, 0),
                                Bridge.getInstance().getSession().get("legacy_widget.reader"),
                                WidgetLayoutView.getRootLayoutView().getDataSource().getEnv(),
                                null
                        ));
                    }
                }
            }, Bridge.getInstance().getSession());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the reader entries from the shared session so a later reader starts without them.
        Bridge.getInstance().getSession().remove("application.reader");
        Bridge.getInstance().getSession().remove("reader");

        // Releasing the reactive object before super.onDestroy stops further callbacks into this
        // finished activity.
        if (this.mReactiveObject != null) {
            this.mReactiveObject.release();

            this.mReactiveObject = null;
        }

        super.onDestroy();

        Bridge.getInstance().removeLegacyReaderActivity(this);
    }

    @Override
    public void onBackPressed() {
        // When the application handles back itself, the event is passed to it and the activity is
        // not finished here.
        if (Bridge.getInstance().getApplication().shouldHandleBackPressedManually()) {
            Bridge.getInstance().getApplication().emitOnBackPressedEvent();
        } else {
            super.onBackPressed();
        }
    }
}
