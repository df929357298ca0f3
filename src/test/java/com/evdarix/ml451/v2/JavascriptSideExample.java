package com.evdarix.ml451.v2;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Plays the JavaScript side of the v2 engine, since no script runs here. The bridge is started
 * from its root activity (BridgeRootActivity: root URL, config, initialize); the page "loads" and
 * the bridge calls bridge.local.initialize(); then one batch goes through the native function
 * bridge.native.sendInstructions: an application, a text and an image in a linear widget, and a
 * PUSH_ACTIVITY action that pushes the linear widget in a WidgetActivity. A tap on the text comes
 * back as a callback. Everything the bridge sends back to the script is printed.
 *
 * Run: mvn -B -q test -Dtest=JavascriptSideExample
 */
public class JavascriptSideExample extends BridgeTestSupport {

    @Test
    public void run() throws Exception {
        File image = write("img/a.png", "");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The page has loaded: the bridge asks the script to initialize.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), bridge.getRootURL());
        idle(50);
        System.out.println("bridge -> script: " + shadowOf(webView()).getLastLoadedUrl());

        // bridge.native.sendInstructions([...]) with the script's constants
        send(i(CREATE_OBJECT, 1, ObjectType.APPLICATION.ordinal()), i(START_OBJECT, 1),
                widget(10, WidgetType.LINEAR_VERTICAL), i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "Hello"), i(WIDGET_SET_COLOR, 11, "rgba(255,0,0,1)"),
                i(WIDGET_FILL_PARENT_WIDTH, 11), i(WIDGET_SET_HEIGHT, 11, 40), i(ADD_ON_CLICK_CALLBACK, 11, 1),
                widget(12, WidgetType.IMAGE), i(WIDGET_SET_SOURCE, 12, "img/a.png"), i(WIDGET_SET_WIDTH, 12, 100), i(WIDGET_SET_HEIGHT, 12, 100),
                i(WIDGET_SET_CHILD_AT_INDEX, 10, 0, 11), i(WIDGET_SET_CHILD_AT_INDEX, 10, 1, 12),
                action(20, ActionType.PUSH_ACTIVITY), i(SET_RAW_PARAM, 20, "widget", 10), i(ADD_ON_SUCCESS_CALLBACK, 20, 2),
                i(START_OBJECT, 20));

        // The bridge started a WidgetActivity for widget 10; the system creates it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("bridge started: " + intent.getComponent().getShortClassName() + " WIDGET_ID=" + intent.getIntExtra("WIDGET_ID", -1));
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
        idle(300);

        // The user taps the text.
        View text = ((Widget) bridge.get(11)).getView();
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);

        System.out.println("bridge -> script, receiveInstructions:");
        for (List<Object> raw : received) {
            System.out.println("  " + JSON.encode(raw) + "  (" + InstructionType.values()[((Number) raw.get(0)).intValue()] + ")");
        }
        // Back closes the WidgetActivity through the bridge.
        activity.onBackPressed();
    }
}
