package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.additions.XML2Map;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Loads XML from the "url" param into the session under the target key, as nested maps (see
 * XML2Map), the same way and with the same params (interval, disk, "RefreshAction_<target>") as
 * the JSON asset.
 */
public class XMLSessionAsset extends JSONSessionAsset {

    @Override
    protected Object decode(InputStream stream) throws Exception {
        Map<String, Object> data = XML2Map.getDictionaryForXMLStream(stream);
        if (data == null) {
            throw new IOException("The document is not well-formed XML.");
        }
        return data;
    }

}
