/*
 * Writes a snapshot of the device under the target key as one map, on every interact. The map
 * holds the phone, tablet, retina and portrait flags, the device identifier, and the width and
 * height in dp.
 */
package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

/**
 * Writes the device's facts under the target: phone, tablet, retina, portrait (1/0), its id, and
 * its size in dp.
 */
public class DeviceSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widgetView, String webEventName) {
        super.interact(bridge, params, widgetView, webEventName);
        // Booleans become decimals, so portrait reads 1 or 0. The values are read once here, so a
        // later rotation shows only when the asset runs again.
        this.getSession().put(this.getTarget(), Booleans.withBoolAsDecimal(Maps.asMap(
                "phone", DeviceInfo.isPhone(),
                "tablet", DeviceInfo.isTablet(),
                "retina", DeviceInfo.isRetina(),
                "portrait", DeviceInfo.isPortrait(),
                "id", DeviceInfo.getUniqueIdentifier(),
                "width", DeviceInfo.getWidthDp(),
                "height", DeviceInfo.getHeightDp())));
    }

}
