/*
 * Embeds a widget hierarchy loaded from another file, named by "source", into a child
 * WidgetLayoutView. loadParams releases any previous child, resolves the file path, optionally
 * shows a spinner on the root layout view, and adds the empty child at once. The data source is
 * built on the "widget_hierarchy_loader" queue and then attached on the main queue, where a "load"
 * event fires and the spinner is removed five seconds later. layoutSubviews fits the child to the
 * padded bounds and keeps the spinner on top, and release tears both down.
 */
package com.evdarix.ml451.core.widget.widgets.components.loader;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class LoaderWidgetView extends WidgetView {

    /**
     * Also serves as the token of the current load: the main-queue callback attaches its data
     * source only if this field still points to the view it was created for.
     */
    private WidgetLayoutView mLayoutView;
    private ProgressBar mSpinnerView;

// -----------------------------------
// region Initialization
// -----------------------------------
    public LoaderWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions,
                            RunnableInstruction uiInstructions, String key, String prefix, Integer parentInstructionRun) {
        super(instructionsEngineEnvironment, variablesInstructions, uiInstructions, key, prefix, parentInstructionRun);
    }
// endregion

// -----------------------------------
// region Setters
// -----------------------------------

    public void loadParams(Map<String, Object> paramsFromDataSource, Map<String, Object> previousParams) {
        super.loadParams(paramsFromDataSource, previousParams);

        // Each load starts from a released child, so a reload with no String source leaves the
        // widget empty.
        if (mLayoutView != null) {
            mLayoutView.release();
            mLayoutView = null;
        }

        if (paramsFromDataSource.get("source") instanceof String) {
            String sourcePath = (String) paramsFromDataSource.get("source");
            // Paths without an http, https or file scheme are taken relative to the current data
            // source directory, e.g. "parts/header" under "/w" becomes "/w/parts/header", split
            // below into directory "/w/parts" and file name "header".
            if (!(sourcePath.startsWith("http://") || sourcePath.startsWith("https://") || sourcePath.startsWith("file://"))) {
                sourcePath = mDataSource.getDirectoryPath() + "/" + sourcePath;
            }
            String rootWidgetName = (String) paramsFromDataSource.get("root");
            // Falls back to the widget named "root" inside the loaded file.
            if (rootWidgetName == null) {
                rootWidgetName = "root";
            }
            String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
            String directory = sourcePath.substring(0, sourcePath.lastIndexOf("/"));

            final String realFileName = fileName;
            final String finalRootWidgetName = rootWidgetName;
            final String realDirectory = directory;

            // Any non-null value for this session key turns the spinner off; otherwise a spinner
            // left by an earlier load is removed before the new one is made.
            if (Session.byName("widgets").get("application.no_reader_spinner") == null) {
                if (mSpinnerView != null) {
                    if (mSpinnerView.getParent() != null)
                        ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
                    mSpinnerView = null;
                }
                mSpinnerView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
                // Sized 32 by 32 scaled, centred, and added to the root widget layout view instead
                // of this widget.
                mSpinnerView.setLayoutParams(new FrameLayout.LayoutParams((int) (32.0f * DeviceInfo.scaleFactor()), (int) (32.0f * DeviceInfo.scaleFactor()), Gravity.CENTER));
                this.getRootWidgetLayoutView().addView(mSpinnerView);
            }

            // Gets a copy of this widget's layout params and is added empty at the end of this
            // method; its data source arrives later from the main queue.
            mLayoutView = new WidgetLayoutView(getContext(), new FrameLayout.LayoutParams(getLayoutParams()), false);
            final WidgetLayoutView loadingLayoutView = mLayoutView;
            TaskManager.byName("widget_hierarchy_loader").add(new Runnable() {
                @Override
                public void run() {
                    // Built on the loader queue, then handed to the main queue to be attached to
                    // the view.
                    final WidgetLayoutDataSource widgetLayoutDataSource = new WidgetLayoutDataSource(realDirectory, finalRootWidgetName, realFileName, mDataSource.getExtension(), mSession);
                    widgetLayoutDataSource.setParamsMapping(mDataSource.getParamsMapping());
                    TaskManager.main().add(new Runnable() {
                        @Override
                        public void run() {
                            // Does nothing if the widget was released, or a newer load replaced the
                            // layout view, while loading.
                            if (mLayoutView != null && mLayoutView == loadingLayoutView) {
                                mLayoutView.setDataSource(widgetLayoutDataSource);
                                LoaderWidgetView.this.triggerWidgetEvent("load", null);

                                // The session key is checked again when loading ends; the timeout
                                // clears whichever spinner mSpinnerView holds after 5000 ms, and
                                // any exception is only printed.
                                if (Session.byName("widgets").get("application.no_reader_spinner") == null) {
                                    // Hiding the spinner after a delay
                                    Timeout.set(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (mSpinnerView != null) {
                                                    if (mSpinnerView.getParent() != null)
                                                        ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
                                                    mSpinnerView = null;
                                                }
                                            } catch (Throwable exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    }, 5000L);
                                }
                            }
                        }
                    }, false);
                }
            }, false);
            addView(mLayoutView);
        }
    }
// endregion

// -----------------------------------
// region Layout
// -----------------------------------
    public void layoutSubviews(int width, int height) {

        // Does nothing until params are loaded.
        if (mParams != null) {
            Rect paddedSize = new Rect(0, 0, width, height);
            paddedSize = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), paddedSize);

            // The child gets the padded rect, and the spinner is raised above its siblings in the
            // root layout view on every pass.
            if (mLayoutView != null) mLayoutView.extended().setRect(paddedSize);
            if (mSpinnerView != null) mSpinnerView.bringToFront();
        }
    }
// endregion

// -----------------------------------
// region Disposal
// -----------------------------------
    @Override
    public boolean release() {
        boolean released = super.release();

        // Nulling the field also makes a main-queue callback still pending from the last load skip
        // its work.
        if (mLayoutView != null) {
            mLayoutView.release();
            mLayoutView = null;
        }

        // The spinner lives in the root layout view, so it is removed from whatever parent it has
        // rather than from this widget.
        if (mSpinnerView != null) {
            if (mSpinnerView.getParent() != null)
                ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
            mSpinnerView = null;
        }

        return released;
    }
// endregion
}
