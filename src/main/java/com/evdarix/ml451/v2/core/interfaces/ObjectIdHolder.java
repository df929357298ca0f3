package com.evdarix.ml451.v2.core.interfaces;

/**
 * Receives the id the bridge registered the object under.
 */
public interface ObjectIdHolder {

    void setObjectId(int id);
}
