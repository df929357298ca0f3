/*
 * Holds the app key and the user id as decoded bytes, plus a weak reference to an Android Context.
 * Product and FoundationInputStream pass these bytes to the native layer, and getToken derives a
 * 16-byte token from them.
 */
package com.evdarix.foundation;

import android.content.Context;

import java.lang.ref.WeakReference;

public class FoundationContext {

    private final byte[] mApp;

    private final byte[] mUsr;

    private WeakReference<Context> mContextRef;    

    protected FoundationContext(Context Context, String App, String Usr) {
        // These asserts run only when Java assertions are enabled; otherwise keys of any length
        // are decoded.
        assert App.length() == 34;
        assert Usr.length() == 32;
        // Held weakly so this object does not keep an Activity alive; getContext returns null once
        // it has been collected.
        mContextRef = new WeakReference<Context>(Context);
        mApp = HexBin.decode(App);
        mUsr = HexBin.decode(Usr);
    }

    /**
     *
     * Returns the token computed accordingly to app and user values provided at construct.
     *
     * @return token
     */
    public String getToken() {
        byte[] token = new byte[16];
        CLayer.mlu_get_token(token, mApp, mUsr);
        // The 16-byte native output is returned as a hex string.
        return HexBin.encode(token);
    }

    public Context getContext() {
        return mContextRef.get();
    }

    public byte[] getApp() {
        // Returns the internal array itself, so changes by a caller affect later tokens and
        // drivers.
        return mApp;
    }

    public byte[] getUsr() {
        return mUsr;
    }
}
