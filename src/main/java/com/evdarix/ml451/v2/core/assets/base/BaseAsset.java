/*
 * An abstract asset that receives instructions, gates them through a selector-based batch filter,
 * and keeps its own parameters in a nested map addressed by key paths. Identity, selector classes,
 * context, handler and event emission are delegated to the Bridge singleton, so the object itself
 * holds only params, target and filter bookkeeping. handleInstruction sends filter changes to
 * addFilter/removeFilter and runs other instructions through runInstruction only while the current
 * filter matches. Instructions received under a non-empty filter are also recorded per filter, so
 * invalidateFilters can run them later when a selector class change makes that filter match. Typed
 * getters read the params map through KeyPath and convert the value with the Numbers, Booleans and
 * Strings helpers.
 */
package com.evdarix.ml451.v2.core.assets.base;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Asset;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <h3>Description</h3>
 * <p>Class definition for a base asset</p>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseAsset implements Asset {

    // CONSTANTS

    public static final String TAG = "451/BaseAsset";

    public static final boolean DEBUG = true;

    // ATTRIBUTES

    private String mTarget = null;
    // Parameter store read and written by set/get and the typed getters; setTarget also writes the
    // "target" key here, and setRawParams replaces the whole map reference.
    private Map<String, Object> mRawParams = new HashMap<>();
    private boolean mReady = false;
    // Cached result of matching the current filter against this object; true while no filter is
    // set, and recomputed only in invalidateFilters.
    private boolean mCurrentFilterMatches = true;
    // Recorded instructions that have already run while their filter matched; membership stops
    // invalidateFilters from running one twice, and removal lets it run again once its filter
    // matches anew.
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    // Instructions received while each batch filter was current, in arrival order, which is also
    // the order invalidateFilters runs them; entries are only ever added in this class.
    protected Map<Filter.BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    protected Filter.BatchFilter mCurrentFilter = null;

    // METHODS

    /**
     * <h3>Description</h3>
     * <p>Gets the Android {@link Context}</p>
     *
     * @return The {@link Context}
     */
    public Context getContext() {
        return Bridge.getInstance().getContext();
    }

    /**
     * <h3>Description</h3>
     * <p>Gets the reader object ID by means of the {@link Bridge}</p>
     *
     * @return The object ID, if exists, otherwise -1
     */
    public int getId() {
        return Bridge.getInstance().getObjectId(this);
    }

    /**
     * <h3>Description</h3>
     * <p>Gets the object selector classes by means of the {@link Bridge}</p>
     *
     * @return The selector classes
     */
    public Set<String> getSelectorClasses() {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    /**
     * <h3>Description</h3>
     * <p>Checks whether the object has the selector class by means of the {@link Bridge}</p>
     *
     * @param aSelectorClass The selector class
     * @return True if has the given selector class, otherwise false
     */
    public boolean hasSelectorClass(String aSelectorClass) {
        return Bridge.getInstance().hasSelectorClass(this, aSelectorClass);
    }

    /**
     * <h3>Description</h3>
     * <p>Adds a selector class to the object by means the {@link Bridge}</p>
     *
     * @param aSelectorClass The selector class
     */
    public void addSelectorClass(String aSelectorClass) {
        Bridge.getInstance().addSelectorClass(this, aSelectorClass);
    }

    /**
     * <h3>Description</h3>
     * <p>Removes a selector class from the object by means the {@link Bridge}</p>
     *
     * @param aSelectorClass The selector class
     */
    public void removeSelectorClass(String aSelectorClass) {
        Bridge.getInstance().removeSelectorClass(this, aSelectorClass);
    }

    /**
     * <h3>Description</h3>
     * <p>Gets the {@link Handler} provided by the {@link Bridge}</p>
     *
     * @return The {@link Handler}
     */
    public Handler getHandler() {
        return Bridge.getInstance().getHandler();
    }

    /**
     * <h3>Description</h3>
     * <p>Destroys this object from the {@link Bridge}</p>
     */
    public void destroy() {
        Bridge.getInstance().destroyObject(this);
    }

    // INTERFACE METHODS

    @Override
    public void handleInstruction(Instruction aInstruction) {
        // Filter instructions change the current filter; every other type is treated as an
        // instruction to run, subject to that filter.
        switch (aInstruction.type) {
            case ADD_FILTER:
                addFilter(Filter.fromInstruction(aInstruction));
                break;
            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(aInstruction));
                break;
            default:
                // Recording happens whether or not the filter matches now; a matching one is also
                // marked active, so a later invalidateFilters does not run it a second time.
                if( mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter, aInstruction);
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(aInstruction);
                    }
                }
                // With no filter ever added the flag keeps its initial true, so instructions run
                // immediately.
                if (mCurrentFilterMatches) {
                    Log.i(TAG, this + ": " + aInstruction);
                    runInstruction(aInstruction);
                }
                break;
        }
    }

    // Appends to the list stored under aFilter, creating the list on first use for that key.
    public void keepInstructionForBatchFilter(Filter.BatchFilter aFilter, Instruction aInstruction) {
        List<Instruction> instructions = mInstructionsByFilter.get(aFilter);
        if (instructions == null) {
            instructions = new ArrayList<>();
            mInstructionsByFilter.put(aFilter, instructions);
        }
        instructions.add(aInstruction);
    }

    // Adding or removing a selector class can change which filters match, so both hooks
    // re-evaluate them.
    @Override
    public void onAddSelectorClass(String selectorClass) {
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String selectorClass) {
        invalidateFilters();
    }

    @Override
    public void initializeIfNeeded() {
        // onCreate runs at most once per instance; mReady is set afterwards on every call.
        if (!mReady) {
            onCreate();
        }
        mReady = true;
    }

    // Recomputes the current-filter flag, then walks every recorded filter: a matching one runs
    // each of its instructions not yet active, a non-matching one drops its instructions from the
    // active set. Example: instruction X recorded under a filter on class "selected" while the
    // object lacks it does not run; when the class is added, onAddSelectorClass lands here, the
    // filter matches and X runs; removing the class deactivates X, and adding it again runs X once
    // more.
    public void invalidateFilters() {
        mCurrentFilterMatches = mCurrentFilter == null ||
                mCurrentFilter.matchesWithObject(this);
        for(Filter.BatchFilter filter : mInstructionsByFilter.keySet()) {
            if( filter.matchesWithObject(this)) {
                for(Instruction instruction : mInstructionsByFilter.get(filter)) {
                    // Set.add returns false for an instruction already active, which is what skips
                    // a rerun.
                    if( mCurrentActiveFilteredInstructions.add(instruction) ) {
                        Log.i(TAG, this + ": " + instruction);
                        runInstruction(instruction);
                    }
                }
            } else {
                for(Instruction instruction : mInstructionsByFilter.get(filter)) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    // The first filter is wrapped in a new batch; later ones replace mCurrentFilter with a batch
    // built from the previous one plus aFilter, then matches are re-evaluated.
    public void addFilter(Filter aFilter) {
        if( mCurrentFilter == null ) {
            mCurrentFilter = new Filter.BatchFilter(aFilter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(aFilter);
        }
        invalidateFilters();
    }

    public void removeFilter(Filter aFilter) {
        // Precondition: a filter must have been added earlier, since mCurrentFilter is
        // dereferenced without a null check.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(aFilter);
        invalidateFilters();
    }

    public void runInstruction(Instruction aInstruction) {
        // Selector, target and raw-param instructions are applied here; callback registrations are
        // left to subclasses, and any other type is only logged as an error.
        switch (aInstruction.type) {
            case ADD_SELECTOR_CLASS:
                // params[0] must be a String, or the cast throws ClassCastException.
                Bridge.getInstance().addSelectorClass(this, (String) aInstruction.params[0]);
                break;
            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this, (String) aInstruction.params[0]);
                break;
            case ASSET_SET_TARGET:
                setTarget((String) aInstruction.params[0]);
                break;
            // params[0] is the key path and params[1] the value stored there.
            case SET_RAW_PARAM:
                set((String) aInstruction.params[0], aInstruction.params[1]);
                break;
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
            case ADD_ON_RESULT_CALLBACK:
                // Implementation provided by subclass
                break;
            default:
                Log.e(TAG, "Object "+this+" could not handle instruction: "+aInstruction);
        }
    }

    // Target is kept both in the field and under "target" in the params, so get("target") sees it
    // too.
    protected void setTarget(String target) {
        mRawParams.put("target", target);
        mTarget = target;
    }

    public String getTarget() {
        return mTarget;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
        // Ensures onCreate has run before any start work in a subclass.
        initializeIfNeeded();
        // Implementation provided by subclass
    }

    @Override
    public void onDestroy() {
        // Implementation provided by subclass
    }

    @Override
    public Map<String, Object> getRawParams() {
        return mRawParams;
    }

    @Override
    public void setRawParams(Map<String, Object> aValue) {
        // Later set calls write into the caller's map; mTarget is left as it was.
        mRawParams = aValue;
    }

    @Override
    public void set(String aPath, Object aValue) {
        KeyPath.put(mRawParams, aPath, aValue);
    }

    @Override
    public Object get(String aPath) {
        return KeyPath.get(mRawParams, aPath);
    }

    @Override
    public Map<String, Object> getMap(String aPath) {
        // Throws ClassCastException when the stored value is not a Map.
        return (Map<String, Object>) KeyPath.get(mRawParams, aPath);
    }

    @Override
    public List<Object> getList(String aPath) {
        return (List<Object>) KeyPath.get(mRawParams, aPath);
    }

    @Override
    public int getInt(String aPath) {
        // Variants without a default pass a missing value (null) straight to the converter.
        return Numbers.asInt(KeyPath.get(mRawParams, aPath));
    }

    @Override
    public float getFloat(String aPath) {
        return Numbers.asFloat(KeyPath.get(mRawParams, aPath));
    }

    @Override
    public long getLong(String aPath) {
        return Numbers.asLong(KeyPath.get(mRawParams, aPath));
    }

    @Override
    public boolean getBoolean(String aPath) {
        return Booleans.asBoolean(KeyPath.get(mRawParams, aPath));
    }

    @Override
    public String getString(String aPath) {
        return Strings.asString(KeyPath.get(mRawParams, aPath));
    }

    @Override
    public Object get(String aPath, Object aDefaultValue) {
        Object value = get(aPath);
        // The default is used only for null, so a stored value of another type still wins and is
        // returned or converted.
        return value != null ? value : aDefaultValue;
    }

    @Override
    public Map<String, Object> getMap(String aPath, Map<String, Object> aDefaultValue) {
        Map<String, Object> map = aDefaultValue;
        Object value = get(aPath);
        if( value != null ) {
            map = (Map<String, Object>) value;
        }
        return map;
    }

    @Override
    public List<Object> getList(String aPath, List<Object> aDefaultValue) {
        List<Object> list = aDefaultValue;
        Object value = get(aPath);
        if( value != null ) {
            list = (List<Object>) value;
        }
        return list;
    }

    @Override
    public int getInt(String aPath, int aDefaultValue) {
        Object aValue = get(aPath);
        // For example a stored String at the path is handed to Numbers.asInt rather than replaced
        // by aDefaultValue.
        return aValue != null ? Numbers.asInt(aValue) : aDefaultValue;
    }

    @Override
    public float getFloat(String aPath, float aDefaultValue) {
        Object aValue = get(aPath);
        return aValue != null ? Numbers.asFloat(aValue) : aDefaultValue;
    }

    @Override
    public long getLong(String aPath, long aDefaultValue) {
        Object aValue = get(aPath);
        return aValue != null ? Numbers.asLong(aValue) : aDefaultValue;
    }

    @Override
    public boolean getBoolean(String aPath, boolean aDefaultValue) {
        Object aValue = get(aPath);
        return aValue != null ? Booleans.asBoolean(aValue) : aDefaultValue;
    }

    @Override
    public String getString(String aPath, String aDefaultValue) {
        Object aValue = get(aPath);
        return aValue != null ? Strings.asString(aValue) : aDefaultValue;
    }

    @Override
    public void emitEvent(String aName, Object... aArguments) {
        Bridge.getInstance().emitEventForObject(this, aName, aArguments);
    }

    @Override
    public void emitSuccess(Object... aArguments) {
        // Success, error and result events are routed by the matching callback instruction type
        // rather than by an event name.
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_SUCCESS_CALLBACK, aArguments);
    }

    @Override
    public void emitError(Object... aArguments) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ERROR_CALLBACK, aArguments);
    }

    @Override
    public void emitResult(Object... aArguments) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_RESULT_CALLBACK, aArguments);
    }

    // OVERRIDES

    @Override
    public String toString() {
        // Builds a label from the class name plus "#" and the selector id, then "." and each
        // selector class; with no id only the classes are appended, and with neither the numeric
        // object id, e.g. "ImageAsset#logo.big" or "ImageAsset7". Class order follows the set's
        // iteration order.
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        String selectorId = Bridge.getInstance().getSelectorId(this);
        Set<String> selectorClasses = Bridge.getInstance().getSelectorClasses(this);
        if( selectorId != null ) {
            result.append('#');
            result.append(selectorId);
            if( selectorClasses.size() > 0 ) {
                for(String selectorClass : selectorClasses) {
                    result.append('.');
                    result.append(selectorClass);
                }
            }
        } else if( selectorClasses.size() > 0 ) {
                for(String selectorClass : selectorClasses) {
                    result.append('.');
                    result.append(selectorClass);
                }
        } else {
            int id = Bridge.getInstance().getObjectId(this);
            if( id != -1 ) {
                result.append(id);
            }
        }
        return result.toString();
    }

}
