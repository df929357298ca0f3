package com.evdarix.ml451.core.widget.engine.functions.device;

import android.util.DisplayMetrics;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.MathDynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * The screen's aspect ratio, height over width as the container's "ratio" param reads it: a
 * 1080x1920 portrait screen gives 1.7777778. Arguments are ignored.
 */
public class RatioDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        DisplayMetrics dm = DeviceInfo.getMetrics();

        // A screen of no width gives null rather than an infinite ratio.
        if (dm.widthPixels == 0) {
            return null;
        }

        return MathDynamicFunction.asDecimal(dm.heightPixels / (float) dm.widthPixels);
    }
}
