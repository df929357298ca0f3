package com.evdarix.ml451.v2.core.containers;

import android.os.Bundle;

import com.evdarix.ml451.app.R;
import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.assets.JsonAsset;
import com.evdarix.ml451.v2.core.generators.AssetGenerator;
import com.evdarix.ml451.v2.core.interfaces.Asset;

/**
 * Starts the v2 engine: as the current ML451Activity it becomes the bridge's root, then the bridge
 * gets its root URL (the extra ROOT_URL, else the v2_root_url setting), which loads
 * <root>/config.data, maps the core JSON asset as the custom asset JSON, and is initialized,
 * which writes the script constants and loads the scripts listed in <root>/ml. The
 * scripts then push the first widget in a WidgetActivity over this one; once the last one
 * closes, the bridge finishes this activity.
 */
public class BridgeRootActivity extends ML451Activity {

    public static final String EXTRA_ROOT_URL = "ROOT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rootURL = getIntent().getStringExtra(EXTRA_ROOT_URL);
        Bridge bridge = Bridge.getInstance();
        bridge.setRootURL(rootURL != null ? rootURL : getString(R.string.v2_root_url));
        // Mapped once: a recreated activity keeps the number the scripts already know.
        if (bridge.getIntegerForCustomType("JSON") == -1) {
            bridge.mapGeneratorForCustomAssetType("JSON", new AssetGenerator() {
                @Override
                public Asset getAsset(Object... params) {
                    return new JsonAsset();
                }
            });
        }
        bridge.initialize();
    }
}
