/*
 * Instructions sent between ADD_FILTER and REMOVE_FILTER on a widget run only while that filter
 * matches, and a class filter runs them again when the widget's selector classes change.
 */
package com.evdarix.ml451.v2.core.interfaces;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.evdarix.ml451.v2.BridgeTestSupport;
import com.evdarix.ml451.v2.core.constants.FilterType;
import com.evdarix.ml451.v2.core.constants.WidgetType;

import org.junit.Test;

/**
 * Filters sent through the bridge's native function gate the instructions that follow them.
 */
public class FiltersTest extends BridgeTestSupport {

    @Test
    public void classFilterRunsItsInstructionsWhenTheClassComesAndAgainWhenItReturns() {
        // Widget 11 has no "big" class when this batch runs, so the CLASS block is skipped and the
        // NOT_CLASS block sets "small".
        send(widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "plain"),
                i(ADD_FILTER, 11, FilterType.CLASS.ordinal(), "big"), i(WIDGET_SET_TEXT, 11, "big"),
                i(REMOVE_FILTER, 11, FilterType.CLASS.ordinal(), "big"),
                i(ADD_FILTER, 11, FilterType.NOT_CLASS.ordinal(), "big"), i(WIDGET_SET_TEXT, 11, "small"),
                i(REMOVE_FILTER, 11, FilterType.NOT_CLASS.ordinal(), "big"));
        show(11);
        TextView view = (TextView) viewOf(11);
        assertEquals("small", view.getText().toString());

        send(i(ADD_SELECTOR_CLASS, 11, "big"));
        // Adding the class reruns the CLASS block, and its text shows at once.
        assertEquals("big", view.getText().toString());

        send(i(REMOVE_SELECTOR_CLASS, 11, "big"));
        // Removing the class reruns the NOT_CLASS block.
        assertEquals("small", view.getText().toString());
    }

    @Test
    public void phoneAndTabletFiltersPickTheDevicesInstructions() {
        // Only one of the PHONE and TABLET blocks matches the device, so the text shows which one
        // ran.
        send(widget(11, WidgetType.TEXT),
                i(ADD_FILTER, 11, FilterType.PHONE.ordinal()), i(WIDGET_SET_TEXT, 11, "phone"),
                i(REMOVE_FILTER, 11, FilterType.PHONE.ordinal()),
                i(ADD_FILTER, 11, FilterType.TABLET.ordinal()), i(WIDGET_SET_TEXT, 11, "tablet"),
                i(REMOVE_FILTER, 11, FilterType.TABLET.ordinal()));
        show(11);

        // Robolectric's default screen is a phone's.
        assertEquals("phone", ((TextView) viewOf(11)).getText().toString());
    }
}
