/*
 * A custom JSON asset, created under the number the bridge gives it, loads a local file and stores
 * the decoded content in the session under its target key.
 */
package com.evdarix.ml451.v2.core.assets;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.*;

import com.evdarix.ml451.v2.BridgeTestSupport;
import com.evdarix.ml451.v2.core.constants.AssetType;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * The core JSON session asset run for a script through LegacyAssetAdapter.
 */
public class JsonAssetTest extends BridgeTestSupport {

    @Test
    public void jsonAssetFillsItsTarget() throws Exception {
        String url = "file://" + write("data/issues.json", "{\"issues\":[{\"title\":\"May\"}]}").getAbsolutePath();
        int json = bridge.getIntegerForCustomType("JSON");
        // Custom asset numbers fall in 20000 to 29999.
        assertTrue("custom assets are numbered in the asset range", json >= 20000 && json < 30000);

        // The custom type number is the object type; "v2feed" is the session key the loaded data
        // fills.
        send(i(CREATE_OBJECT, 60, json, AssetType.CUSTOM.ordinal()), i(ASSET_SET_TARGET, 60, "v2feed"),
                i(SET_RAW_PARAM, 60, "url", url), i(START_OBJECT, 60));
        // The data can land after send returns, so await polls the session.
        await(() -> bridge.getSession().get("v2feed") != null);

        // The decoded JSON is nested maps and lists, so the title sits two levels down.
        List<Object> issues = (List<Object>) ((Map<String, Object>) bridge.getSession().get("v2feed")).get("issues");
        assertEquals("May", ((Map<String, Object>) issues.get(0)).get("title"));
    }
}
