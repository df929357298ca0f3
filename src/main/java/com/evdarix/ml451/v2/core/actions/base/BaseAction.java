/*
 * Implements Action by keeping its parameters in a keypath-addressed map and by handing identity,
 * selector classes, the handler and event emission to the Bridge singleton. Instructions enter
 * through handleInstruction. ADD_FILTER and REMOVE_FILTER replace the current batch filter. Other
 * instructions are recorded against that filter when it is non-empty, and they go to
 * runInstruction only while the filter matches this object. Each change of filter or selector
 * class makes invalidateFilters check every recorded filter again: it runs instructions that newly
 * apply and forgets those that stopped applying. Subclasses extend onCreate, which
 * initializeIfNeeded calls, and runInstruction, to handle more instruction types.
 */
package com.evdarix.ml451.v2.core.actions.base;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Action;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Filter.BatchFilter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseAction implements Action
{
    public static final boolean DEBUG = true;

    public static final String TAG = "451/BaseAction";

    private boolean mReady = false;

    private Map<String, Object> mRawParams = new HashMap<>();

    /**
     * True while there is no filter or the current filter matches this object, and it decides
     * whether incoming instructions run now. It starts true, so instructions sent before any
     * filter run at once.
     */
    private boolean mCurrentFilterMatches = true;

    /**
     * Filtered instructions that have already run and whose filter still matches.
     * invalidateFilters uses the result of add to run each one only once until its filter stops
     * matching.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();

    /**
     * Each instruction received while a non-empty batch filter was current, grouped under that
     * filter in arrival order, so that it can be replayed once the filter matches. Duplicates are
     * kept.
     */
    protected Map<BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();

    /**
     * Stays null until the first ADD_FILTER. Adding or removing a filter replaces it with a new
     * BatchFilter object.
     */
    protected BatchFilter mCurrentFilter = null;


    public Context getContext ()
    {
        return Bridge.getInstance().getContext();
    }

    public int getId ()
    {
        return Bridge.getInstance().getObjectId(this);
    }

    public Set<String> getSelectorClasses ()
    {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    public boolean hasSelectorClass (String selectorClass)
    {
        return Bridge.getInstance().hasSelectorClass(this, selectorClass);
    }

    public void addSelectorClass (String selectorClass)
    {
        Bridge.getInstance().addSelectorClass(this, selectorClass);
    }

    public void removeSelectorClass (String selectorClass)
    {
        Bridge.getInstance().removeSelectorClass(this, selectorClass);
    }

    public Handler getHandler ()
    {
        return Bridge.getInstance().getHandler();
    }

    public void destroy ()
    {
        Bridge.getInstance().destroyObject(this);
    }

    @Override
    public void handleInstruction (Instruction instruction)
    {
        switch (instruction.type)
        {
            case ADD_FILTER:
                addFilter(Filter.fromInstruction(instruction));
                break;

            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(instruction));
                break;

            default:
                // Only a non-empty filter records the instruction. With a null or empty filter,
                // the instruction is only run, and only if mCurrentFilterMatches allows it.
                if (mCurrentFilter != null && mCurrentFilter.size() > 0)
                {
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);

                    // Marking the instruction active here stops invalidateFilters from running it
                    // a second time when it checks this same filter again.
                    if (mCurrentFilterMatches)
                    {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }

                // A recorded instruction that does not match now is not lost: invalidateFilters
                // runs it later if its filter starts to match.
                if (mCurrentFilterMatches)
                {
                    if (DEBUG) Log.i(TAG, this + ": " + instruction);
                    runInstruction(instruction);
                }
                break;
        }
    }

    public void keepInstructionForBatchFilter (BatchFilter keepForFilter, Instruction instruction)
    {
        List<Instruction> instructionList = mInstructionsByFilter.get(keepForFilter);
        if (instructionList == null)
        {
            instructionList = new ArrayList<>();
            mInstructionsByFilter.put(keepForFilter, instructionList);
        }
        instructionList.add(instruction);
    }

    @Override
    public void onAddSelectorClass(String selectorClass)
    {
        // A new selector class can change which recorded filters match this object, so every
        // filter is checked again.
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String selectorClass)
    {
        invalidateFilters();
    }

    @Override
    public void initializeIfNeeded() {
        // onCreate runs only while mReady is false. mReady is set after onCreate, so if onCreate
        // throws, the next call tries again.
        if (!mReady)
        {
            onCreate();
        }

        mReady = true;
    }

    public void invalidateFilters ()
    {
        // A null current filter counts as a match.
        mCurrentFilterMatches = (mCurrentFilter == null || mCurrentFilter.matchesWithObject(this));

        for (BatchFilter batchFilter : mInstructionsByFilter.keySet())
        {
            // Example: an instruction is recorded under filter F while F does not match. Adding a
            // selector class that makes F match runs the instruction here. Removing that class
            // later drops it from the active set, so a later match runs it again. Filters are
            // visited in HashMap order, and only the instructions inside each list keep arrival
            // order.
            if (batchFilter.matchesWithObject(this))
            {
                List<Instruction> instructionList = mInstructionsByFilter.get(batchFilter);
                for (Instruction instruction : instructionList)
                {
                    // add returns false for an instruction that is already active, so instructions
                    // that are still in effect are not repeated.
                    if (mCurrentActiveFilteredInstructions.add(instruction))
                    {
                        if (DEBUG) Log.i(TAG, this + ": " + instruction);
                        runInstruction(instruction);
                    }
                }
            }
            else
            {
                List<Instruction> instructionList = mInstructionsByFilter.get(batchFilter);
                for (Instruction instruction : instructionList)
                {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    /**
     * The first filter is wrapped in a new BatchFilter. Each later filter produces a new combined
     * BatchFilter, and invalidateFilters then updates which instructions are in effect.
     */
    public void addFilter (Filter filter)
    {
        if (mCurrentFilter == null)
        {
            mCurrentFilter = new BatchFilter(filter);
        }
        else
        {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }

        invalidateFilters();
    }

    public void removeFilter (Filter filter)
    {
        // A filter must have been added first, because mCurrentFilter is dereferenced here without
        // a null check.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);

        invalidateFilters();
    }

    public void runInstruction (Instruction instruction)
    {
        switch (instruction.type)
        {
            // params[0] is the keypath and params[1] is the value stored at that keypath in the
            // raw parameter map.
            case SET_RAW_PARAM:
                set((String)instruction.params[0], instruction.params[1]);
                break;
            case ADD_SELECTOR_CLASS:
                Bridge.getInstance().addSelectorClass(this, (String)instruction.params[0]);
                break;
            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this, (String)instruction.params[0]);
                break;
            // Callback registrations are accepted here with no effect, so they do not reach the
            // error log. LegacyActionAdapter overrides runInstruction to act on them.
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
            case ADD_ON_RESULT_CALLBACK:
                break;
            default:
                Log.e(TAG, "Object " + this + " could not handle instruction: " + instruction);
                break;
        }
    }

    @Override
    public void onCreate ()
    {
    }

    @Override
    public void onStart ()
    {
        // Starting the action is what triggers onCreate the first time.
        this.initializeIfNeeded();
    }

    @Override
    public void onDestroy ()
    {
    }

    @Override
    public Map<String, Object> getRawParams ()
    {
        return mRawParams;
    }

    @Override
    public void setRawParams (Map<String, Object> rawParams)
    {
        // Replaces the whole map, so later set and get calls read and write the map passed in.
        mRawParams = rawParams;
    }

    @Override
    public void set (String keypath, Object value)
    {
        KeyPath.put(mRawParams, keypath, value);
    }

    @Override
    public Object get (String keypath)
    {
        return KeyPath.get(mRawParams, keypath);
    }

    @Override
    public Map<String, Object> getMap (String keypath)
    {
        // The cast fails with ClassCastException if the stored value is not a Map. A missing value
        // gives null.
        return (Map<String, Object>) KeyPath.get(mRawParams, keypath);
    }

    @Override
    public List<Object> getList (String keypath)
    {
        return (List<Object>) KeyPath.get(mRawParams, keypath);
    }

    @Override
    public int getInt (String keypath)
    {
        return Numbers.asInt(KeyPath.get(mRawParams, keypath));
    }

    @Override
    public float getFloat (String keypath)
    {
        return Numbers.asFloat(KeyPath.get(mRawParams, keypath));
    }

    @Override
    public long getLong (String keypath)
    {
        return Numbers.asLong(KeyPath.get(mRawParams, keypath));
    }

    @Override
    public boolean getBoolean (String keypath)
    {
        return Booleans.asBoolean(KeyPath.get(mRawParams, keypath));
    }

    @Override
    public String getString (String keypath)
    {
        return Strings.asString(KeyPath.get(mRawParams, keypath));
    }

    @Override
    public Object get (String keypath, Object defaultValue)
    {
        // A value stored as null counts as absent, so defaultValue is returned in that case as
        // well.
        Object value = this.get(keypath);
        return value != null ? value : defaultValue;
    }

    @Override
    public Map<String, Object> getMap (String keypath, Map<String, Object> defaultValue)
    {
        Map<String, Object> map = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            map = (Map<String, Object>) value;
        }
        return map;
    }

    @Override
    public List<Object> getList (String keypath, List<Object> defaultValue)
    {
        List<Object> list = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            list = (List<Object>) value;
        }
        return list;
    }

    @Override
    public int getInt (String keypath, int defaultValue)
    {
        // The default is used only when the value is missing. Any value that is present goes
        // through Numbers.asInt, whatever that returns for it.
        int i = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            i = Numbers.asInt(value);
        }
        return i;
    }

    @Override
    public float getFloat (String keypath, float defaultValue)
    {
        float f = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            f = Numbers.asFloat(value);
        }
        return f;
    }

    @Override
    public long getLong (String keypath, long defaultValue)
    {
        long l = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            l = Numbers.asLong(value);
        }
        return l;
    }

    @Override
    public boolean getBoolean (String keypath, boolean defaultValue)
    {
        boolean b = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            b = Booleans.asBoolean(value);
        }
        return b;
    }

    @Override
    public String getString (String keypath, String defaultValue)
    {
        String s = defaultValue;
        Object value = this.get(keypath);
        if (value != null)
        {
            s = Strings.asString(value);
        }
        return s;
    }

    @Override
    public void emitEvent(String eventName, Object... arguments)
    {
        Bridge.getInstance().emitEventForObject(this, eventName, arguments);
    }

    @Override
    public void emitSuccess(Object... arguments)
    {
        // Success, error and result are sent as events keyed by the matching ADD_ON_*_CALLBACK
        // instruction type, not by an event name.
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_SUCCESS_CALLBACK, arguments);
    }

    @Override
    public void emitError(Object... arguments)
    {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ERROR_CALLBACK, arguments);
    }

    @Override
    public void emitResult(Object... arguments)
    {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_RESULT_CALLBACK, arguments);
    }

    @Override
    public String toString ()
    {
        // Builds a selector-style name. With class Foo, id "main" and classes {a} the name is
        // "Foo#main.a". With no id and classes {a, b} it is "Foo.a.b", in set iteration order.
        // With neither, the object id is appended, as in "Foo7", or the name is just "Foo" when
        // the id is -1.
        StringBuilder n = new StringBuilder();

        n.append(getClass().getSimpleName());

        String id = Bridge.getInstance().getSelectorId(this);
        Set<String> classes = Bridge.getInstance().getSelectorClasses(this);

        if (id != null)
        {
            n.append('#');
            n.append(id);

            if (classes.size() > 0)
            {
                for (String className : classes)
                {
                    n.append('.');
                    n.append(className);
                }
            }
        }
        else if (classes.size() > 0)
        {
            for (String className : classes)
            {
                n.append('.');
                n.append(className);
            }
        }
        else
        {
            int objectId = Bridge.getInstance().getObjectId(this);
            if (objectId != -1)
            {
                n.append(objectId);
            }
        }

        return n.toString();
    }
}
