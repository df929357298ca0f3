package com.evdarix.ml451.v2.core.assets;

import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.assets.JSONSessionAsset;
import com.evdarix.ml451.v2.core.assets.base.LegacyAssetAdapter;

/**
 * The core JSON session asset for v2 scripts: once started, it loads the JSON at its "url" raw
 * param into the session under its target, and answers the load and error callbacks.
 */
public class JsonAsset extends LegacyAssetAdapter {

    @Override
    protected SessionAsset createLegacyAsset() {
        return new JSONSessionAsset();
    }
}
