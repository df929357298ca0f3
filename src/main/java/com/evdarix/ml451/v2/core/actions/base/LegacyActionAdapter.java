/*
 * Extends BaseAction so that each action drives a legacy SessionAction. The subclass creates that
 * action, and the Bridge's session adapter initialises it with the raw params, a channel derived
 * from the class name and optional variables. Callback instructions become DynamicFunction values
 * stored in the raw params under a lowercase callback name. When one of these values is invoked,
 * it looks this object up again by its id and emits an event of the same instruction type.
 */
package com.evdarix.ml451.v2.core.actions.base;

import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.List;
import java.util.Map;

public abstract class LegacyActionAdapter extends BaseAction
{
    public static final boolean DEBUG = true;

    public static final String TAG = "451/LegacyActionAdapter";

    /**
     * Stays null when createLegacyAction returns null, so every later initializeIfNeeded call
     * tries to create it again.
     */
    private SessionAction mLegacySessionAction = null;


    @Override
    public void initializeIfNeeded()
    {
        // Calling super first lets onCreate run before the legacy action is built and initialised.
        super.initializeIfNeeded();

        if (mLegacySessionAction == null)
        {
            mLegacySessionAction = createLegacyAction();

            if (mLegacySessionAction == null)
            {
                Log.e(TAG, "Unable to initialize legacy action instance in " + this);
            }
            else
            {
                Bridge.getInstance().getSessionAdapterBridge().initLegacyAction(mLegacySessionAction, getRawParams(), getLegacyChannel(), getLegacyVariables());
            }
        }
    }

    protected abstract SessionAction createLegacyAction();

    public String getLegacyChannel ()
    {
        // Derive the channel from the class name: shorten the action suffix,
        // split the camel-cased words with '_' and lowercase the result
        String regex = "([A-Z][a-z]+)";
        String replacement = "$1_";
        String channel = getClass().getSimpleName();

        // 13 and 6 are the lengths of "SessionAction" and "Action". Example:
        // "PhotoGallerySessionAction" becomes "PhotoGallery", then "Photo_Gallery_", then
        // "photo_gallery". Runs of capitals such as "URL" do not match the pattern and are not
        // split.
        if (channel.endsWith("SessionAction"))
        {
            channel = channel.substring(0, channel.length() - 13);
        }
        else if (channel.endsWith("Action"))
        {
            channel = channel.substring(0, channel.length() - 6);
        }

        channel = channel.replaceAll(regex, replacement);

        // The trailing '_' is dropped when present. It is there only when the name ends in a
        // capitalised word.
        return (channel.endsWith("_") ? channel.substring(0, channel.length() - 1) : channel).toLowerCase();
    }

    @Override
    public void runInstruction (Instruction instruction)
    {
        // ADD_ON_RESULT_CALLBACK is not in this list, so it gets no legacy callback.
        switch (instruction.type)
        {
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
                setLegacyCallback(instruction);
                super.runInstruction(instruction);
                break;

            default:
                super.runInstruction(instruction);
                break;
        }
    }

    public void setLegacyCallback (final Instruction instruction)
    {
        String legacyCallbackName;

        // An event callback takes its name from its first parameter. Other types use the enum name
        // with "ADD_ON_" (7 characters) and "_CALLBACK" (9 characters) removed, so
        // ADD_ON_SUCCESS_CALLBACK gives "success".
        if (instruction.type == InstructionType.ADD_ON_EVENT_CALLBACK)
        {
            legacyCallbackName = (String)instruction.params[0];
        }
        else
        {
            legacyCallbackName = instruction.type.toString();
            if (legacyCallbackName.startsWith("ADD_ON_"))
            {
                legacyCallbackName = legacyCallbackName.substring(7);
            }
            if (legacyCallbackName.endsWith("_CALLBACK"))
            {
                legacyCallbackName = legacyCallbackName.substring(0, legacyCallbackName.length() - 9);
            }

            legacyCallbackName = legacyCallbackName.toLowerCase();
        }

        // The function captures the numeric id rather than this and looks the object up on each
        // call. If that lookup yields null, no event is emitted.
        final int objectId = getId();

        DynamicFunction dynamicFunction = new DynamicFunction()
        {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> actionArguments)
            {
                Object object = Bridge.getInstance().get(objectId);
                if (object != null)
                {
                    Bridge.getInstance().emitEventForObjectAndInstructionType(object, instruction.type, arguments);
                }

                return null;
            }
        };
        set(legacyCallbackName, dynamicFunction);
    }

    /**
     * Returns null here. Subclasses can override it to supply variables to initLegacyAction.
     */
    public Map<String, Object> getLegacyVariables()
    {
        return null;
    }
}
