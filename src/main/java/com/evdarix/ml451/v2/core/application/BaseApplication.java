/*
 * Application object that hands its context, id, handler and selector classes to the Bridge
 * singleton and runs incoming instructions under an optional filter. ADD_FILTER and REMOVE_FILTER
 * instructions replace the current BatchFilter, and any other instruction that arrives while a
 * non-empty filter is current is also stored under that filter. A stored instruction runs when its
 * filter matches this object and runs again after the filter stops and then starts matching again;
 * invalidateFilters checks this whenever the filter or the selector classes change. onStart calls
 * initializeIfNeeded, so onCreate runs on the first start only.
 */
package com.evdarix.ml451.v2.core.application;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Application;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseApplication implements Application {
    public static final String TAG = "451/BaseApplication";
    public static final boolean DEBUG = true;

    private String mTarget = null;
    private boolean mReady = false;
    /**
     * Starts true, so instructions that arrive before any filter exists run at once.
     */
    private boolean mCurrentFilterMatches = true;
    private boolean mHandleBackPressedManually = false;

    /**
     * Stored instructions that have already run while their filter matches; membership keeps
     * invalidateFilters from running them twice.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    /**
     * Stored instructions in arrival order, grouped under the BatchFilter that was current when
     * each arrived; that order is the replay order.
     */
    protected Map<Filter.BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    protected Filter.BatchFilter mCurrentFilter = null;

    public BaseApplication() { }

    public Context getContext() {
        return Bridge.getInstance().getContext();
    }

    public int getId() {
        return Bridge.getInstance().getObjectId(this);
    }

    public Set<String> getSelectorClasses() {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    public boolean hasSelectorClass(String clazz) {
        return Bridge.getInstance().hasSelectorClass(this, clazz);
    }

    public void addSelectorClass(String clazz) {
        Bridge.getInstance().addSelectorClass(this, clazz);
    }

    public void removeSelectorClass(String clazz) {
        Bridge.getInstance().removeSelectorClass(this, clazz);
    }

    public Handler getHandler() {
        return Bridge.getInstance().getHandler();
    }

    /**
     * Take an instruction, and either run it, if no filter is applied,
     * or keep it for filtered runs if there exist some filters.
     */
    @Override
    public void handleInstruction(Instruction instruction) {
        switch (instruction.type) {
            case ADD_FILTER: {
                addFilter(Filter.fromInstruction(instruction));
                break;
            }

            case REMOVE_FILTER: {
                removeFilter(Filter.fromInstruction(instruction));
                break;
            }

            default: {
                // Storing the instruction lets it run later when its filter starts matching, and
                // adding it to the active set now, as it is about to run, stops the next
                // invalidateFilters from running it a second time.
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    // Keep the instruction for later invalidated
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);

                    // But also add the instruction to the current active set
                    // if the current active filter matches our attributes
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }

                if (mCurrentFilterMatches) {
                    if (DEBUG) Log.i(TAG, this + ": " + instruction);
                    runInstruction(instruction);
                }

                break;
            }
        }
    }

    public void keepInstructionForBatchFilter(Filter.BatchFilter filter, Instruction instruction) {
        List<Instruction> instrs = mInstructionsByFilter.get(filter);
        if (instrs == null) {
            instrs = new ArrayList<>();
            mInstructionsByFilter.put(filter, instrs);
        }

        instrs.add(instruction);
    }

    @Override
    public void onAddSelectorClass(String clazz) {
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String clazz) {
        invalidateFilters();
    }

    @Override
    public void initializeIfNeeded() {
        // onCreate runs only on the first call; later calls leave the state as it is.
        if (!mReady)
            onCreate();

        mReady = true;
    }

    /**
     * When a selector class is added or removed, we want to be able to know if
     * previously collected instructions before have to be ran again.
     */
    public void invalidateFilters() {
        // With no current filter this counts as a match, so unfiltered instructions keep running.
        mCurrentFilterMatches =  mCurrentFilter == null || mCurrentFilter.matchesWithObject(this);

        // Example: instruction X is stored under filter F; when a selector change makes F match, X
        // enters the active set and runs; when F stops matching, X leaves the set; when F matches
        // again, X runs again.
        for (Filter.BatchFilter filter : mInstructionsByFilter.keySet()) {
            if (filter.matchesWithObject(this)) {
                List<Instruction> instrs = mInstructionsByFilter.get(filter);

                for (Instruction instr : instrs) {
                    // Set.add returns false for an instruction that is already active, so
                    // instructions that ran and still match are skipped; equality follows
                    // Instruction's equals and hashCode.
                    if (mCurrentActiveFilteredInstructions.add(instr)) {
                        if (DEBUG) Log.i(TAG, this + ": " + instr);
                        runInstruction(instr);
                    }
                }
            } else {
                List<Instruction> instrs = mInstructionsByFilter.get(filter);

                for (Instruction instr : instrs) {
                    mCurrentActiveFilteredInstructions.remove(instr);
                }
            }
        }
    }

    public void addFilter(Filter filter) {
        // The first filter is wrapped in a new BatchFilter, and later ones are combined through
        // createNewByAddingFilter.
        if (mCurrentFilter == null) {
            mCurrentFilter = new Filter.BatchFilter(filter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }

        // Recomputing the match flag here decides whether the instructions that follow will run.
        invalidateFilters();
    }

    public void removeFilter(Filter filter) {
        // Expects a filter set by an earlier addFilter, since mCurrentFilter is used with no null
        // check.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);
        invalidateFilters();
    }

    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case ADD_SELECTOR_CLASS: {
                // Selector-class instructions carry the class name as their first parameter, and
                // it must be a String.
                Bridge.getInstance().addSelectorClass(this, (String) instruction.params[0]);
                break;
            }

            case REMOVE_SELECTOR_CLASS: {
                Bridge.getInstance().removeSelectorClass(this, (String) instruction.params[0]);
                break;
            }

            case ADD_ON_BACK_PRESSED_CALLBACK: {
                // Only records the request; shouldHandleBackPressedManually reports it and
                // emitOnBackPressedEvent sends the event.
                mHandleBackPressedManually = true;
                break;
            }

            case CLOSE_CURRENT_VIEW: {
                Bridge.getInstance().closeCurrentView();
                break;
            }

            default: {
                // Unknown types are logged rather than thrown, so handling of later instructions
                // goes on.
                Log.e(TAG, "Object " + this + " could not handle instruction: " + instruction);
                break;
            }
        }
    }

    protected void setTarget(String target) {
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
        initializeIfNeeded();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean shouldHandleBackPressedManually() {
        return mHandleBackPressedManually;
    }

    @Override
    public void emitOnBackPressedEvent() {
        // Emits under the same ADD_ON_BACK_PRESSED_CALLBACK type that turned on manual back
        // handling, with an empty payload.
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_BACK_PRESSED_CALLBACK, Collections.emptyMap());
    }
}
