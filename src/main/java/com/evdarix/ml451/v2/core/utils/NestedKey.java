package com.evdarix.ml451.v2.core.utils;

import com.evdarix.ml451.core.session.SessionReader;

/**
 * A session key path that may hold other key paths between angle brackets, as layouts write
 * them: "catalog.by_mid.<application.issue>.name". Inner keys are read first (innermost first) and
 * their values put in their place; every read goes through the provider, so a reactive context
 * records all the keys involved.
 */
public class NestedKey {

    private final String mKey;

    public NestedKey(String key) {
        mKey = key;
    }

    public Object getValueFromProvider(SessionReader provider) {
        return provider.get(resolve(mKey, provider));
    }

    private static String resolve(String key, SessionReader provider) {
        int close = key.indexOf('>');
        while (close >= 0) {
            int open = key.lastIndexOf('<', close);
            if (open < 0) {
                break;
            }
            Object value = provider.get(key.substring(open + 1, close));
            key = key.substring(0, open) + value + key.substring(close + 1);
            close = key.indexOf('>');
        }
        return key;
    }

    @Override
    public String toString() {
        return mKey;
    }
}
