/*
 * Adapts an asset to a legacy SessionAsset: on initialization it creates the legacy instance
 * through the subclass hook and registers it with the session adapter bridge, passing the target,
 * raw params, a channel name derived from the class name and optional variables. Callback
 * instructions are additionally turned into DynamicFunction values stored in the params under a
 * callback name, so calling them emits the matching event for this object through the Bridge.
 */
package com.evdarix.ml451.v2.core.assets.base;

import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.List;
import java.util.Map;

/**
 * <h3>Description</h3>
 * <p>Class definition for a legacy asset adapter</p>
 */
public abstract class LegacyAssetAdapter extends BaseAsset {

    // CONSTANTS

    public static final String TAG = "451/LegacyAssetAdapter";

    @SuppressWarnings("unused")
    public static final boolean DEBUG = true;

    // ATTRIBUTES

    private SessionAsset mLegacySessionAsset;

    // CONSTRUCTORS

    {
        mLegacySessionAsset = null;
    }

    // ABSTRACT METHODS

    protected abstract SessionAsset createLegacyAsset();

    // METHODS

    @Override
    public void initializeIfNeeded() {
        super.initializeIfNeeded();
        // While creation keeps returning null, each call retries it and logs the error again.
        if( mLegacySessionAsset == null ) {
            mLegacySessionAsset = createLegacyAsset();
            if( mLegacySessionAsset == null ) {
                Log.e(TAG, "Unable to initialize legacy asset instance in " + this);
            } else {
                // The live params map is passed, not a copy made here.
                Bridge.getInstance().getSessionAdapterBridge().initLegacyAsset(mLegacySessionAsset, getTarget(), getRawParams(), getLegacyChannel(), getLegacyVariables());
            }
        }
    }

    /**
     * Strips a "SessionAsset" or "Asset" suffix, inserts an underscore after each capitalized
     * word, then drops the trailing underscore and lowercases, e.g. "PhotoPickerSessionAsset"
     * becomes "PhotoPicker", then "Photo_Picker_", then "photo_picker".
     */
    public String getLegacyChannel() {
        String channel = getClass().getSimpleName();

        // Got SessionAsset suffix to remove ?
        if( channel.endsWith("SessionAsset") ) {
            // 12 is the length of "SessionAsset".
            channel = channel.substring(0, channel.length() - 12);
        } else if( channel.endsWith("Asset") ) {
            // 5 is the length of "Asset".
            channel = channel.substring(0, channel.length() - 5);
        }

        // CamelCase to under_score
        channel = channel.replaceAll("([A-Z][a-z]+)", "$1_");
        channel = channel.substring(0, channel.length() - 1).toLowerCase();

        return channel;
    }

    @Override
    public void runInstruction(Instruction aInstruction) {
        switch (aInstruction.type) {
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
                // Result callbacks are not listed, so they get no legacy callback and reach the
                // base no-op.
                setLegacyCallback(aInstruction);
                super.runInstruction(aInstruction);
                break;
            default:
                super.runInstruction(aInstruction);
        }
    }

    public Map<String, Object> getLegacyVariables() {
        // No variables by default; subclasses may override.
        return null;
    }

    /**
     * Event callbacks use the name in params[0]; others derive it from the type, e.g.
     * ADD_ON_SUCCESS_CALLBACK gives "SUCCESS", then "success".
     */
    public void setLegacyCallback(final Instruction aInstruction) {
        String callbackName;
        if( aInstruction.type == InstructionType.ADD_ON_EVENT_CALLBACK) {
            callbackName = (String)aInstruction.params[0];
        } else {
            callbackName = (aInstruction.type).toString();
                // ADD_ON_(xyz...)_CALLBACK
            if (callbackName.startsWith("ADD_ON_")) {
                callbackName = callbackName.substring(7);
            }
            if (callbackName.endsWith("_CALLBACK")) {
                callbackName = callbackName.substring(0, callbackName.length() - 9);
            }
            callbackName = callbackName.toLowerCase();
        }

        // The object is looked up by id each time the function is called, so if the Bridge returns
        // null nothing is emitted.
        final int objectId = getId();
        DynamicFunction function = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> aRawParams, InstructionsEngineEnvironment aEnvironment, Map<String, Object> aVariables) {
                Object object = Bridge.getInstance().get(objectId);
                if (object != null) {
                    // The function's raw params become the event arguments, and it always returns
                    // null.
                    Bridge.getInstance().emitEventForObjectAndInstructionType(object, aInstruction.type, aRawParams);
                }
                return null;
            }
        };
        set(callbackName, function);
    }

}
