package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.apache.commons.lang3.StringUtils;

public class JSONDynamicFunction extends DynamicFunction
{
    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
    {
        Object result = null;
        final String url = (String) arguments.get(0);

        if (url != null) {
            if (StringUtils.startsWith(url, "{")) {
                // Inline decoding sits outside any try, so malformed inline JSON throws to the
                // caller.
                result = Booleans.withBoolAsDecimal(JSON.decode(url));
            } else if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://") || StringUtils.startsWith(url, "ftp://")) {
                try {
                    result = Booleans.withBoolAsDecimal(JSON.decode(Files.getStreamFromURL(url)));
                } catch (Throwable exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }
}
