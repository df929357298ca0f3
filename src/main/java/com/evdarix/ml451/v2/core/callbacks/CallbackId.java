package com.evdarix.ml451.v2.core.callbacks;

/**
 * A JavaScript callback number together with the id of the object it was registered on. Two ids
 * with the same numbers are equal, so a callback registered twice is found again.
 */
public final class CallbackId {

    public final int id;
    public final int objectId;

    public CallbackId(int id, int objectId) {
        this.id = id;
        this.objectId = objectId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CallbackId)) {
            return false;
        }
        CallbackId callbackId = (CallbackId) other;
        return id == callbackId.id && objectId == callbackId.objectId;
    }

    @Override
    public int hashCode() {
        return 31 * id + objectId;
    }
}
