package com.evdarix.ml451.v2.core.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Holds the raw params that SET_RAW_PARAM writes by key path, and reads them back by type, with or
 * without a default for a missing or null value.
 */
public interface RawParamsHolder {

    Map<String, Object> getRawParams();

    void setRawParams(Map<String, Object> rawParams);

    void set(String keypath, Object value);

    Object get(String keypath);

    Map<String, Object> getMap(String keypath);

    List<Object> getList(String keypath);

    int getInt(String keypath);

    float getFloat(String keypath);

    long getLong(String keypath);

    boolean getBoolean(String keypath);

    String getString(String keypath);

    Object get(String keypath, Object defaultValue);

    Map<String, Object> getMap(String keypath, Map<String, Object> defaultValue);

    List<Object> getList(String keypath, List<Object> defaultValue);

    int getInt(String keypath, int defaultValue);

    float getFloat(String keypath, float defaultValue);

    long getLong(String keypath, long defaultValue);

    boolean getBoolean(String keypath, boolean defaultValue);

    String getString(String keypath, String defaultValue);
}
