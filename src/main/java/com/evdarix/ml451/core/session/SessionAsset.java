/*
 * Session asset whose "target" entry in mParams prefixes keys; for example target "feed" turns
 * "count" into "feed.count".
 */
package com.evdarix.ml451.core.session;

import java.util.Map;

public class SessionAsset extends SessionAdapter {

    @Override
    protected String getParamsKeyForEvent() {
        return "asset";
    }

    public String getPrefixedKey(String key) {
        return this.getTarget() + "." + key;
    }

    public String getTarget() {
        return this.mParams instanceof Map ? (String)this.mParams.get("target") : null;
    }

}
