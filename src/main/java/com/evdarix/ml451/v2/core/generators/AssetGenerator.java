package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Asset;

/**
 * Builds a new asset for a CREATE_OBJECT instruction; params are the whole instruction params.
 */
public interface AssetGenerator {

    Asset getAsset(Object... params);
}
