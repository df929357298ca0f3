/*
 * Converts the dp value in the first argument into a rounded pixel count for the current display.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import android.util.DisplayMetrics;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class DPDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        DisplayMetrics dm = DeviceInfo.getMetrics();
        float dp = Numbers.asFloat(arguments.get(0));
        Integer result;

        if (dp == 0) {
            return 0;
        }

        // On a tablet whose smaller side is at most 600 dp, the input is capped at 120.
        if (DeviceInfo.isTablet() && Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density) <= 600) {
            dp = Math.min(dp, 120f);
        }

        float pixelDP = dp * dm.density;
        float spDP = dp * Units.scaleFactor();
        // The dp factors cancel, leaving dp * density / scaleFactor; dp 10, density 2 and factor 1
        // give pixelDP 20, spDP 10 and a result of round(10 * 20 / 10) = 20.
        result = Math.round(dp * pixelDP / spDP);

        return result;
    }
}
