/*
 * Dispatches instructions coming from the JavaScript side to objects held by the Bridge, and
 * queues instructions going the other way. dispatchInstruction looks up the target by objectId,
 * then calls the matching Bridge registry method or hands the instruction to the object itself.
 * postInstruction builds outgoing instructions and stores them as raw lists in a shared queue. The
 * queue is sent in one batch through the JavaScript bridge, either from a post requested right
 * after queuing or from a 200 ms cycle that the constructor starts and that keeps rescheduling
 * itself on the Bridge handler.
 */
package com.evdarix.ml451.v2.core.instructions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.callbacks.CallbackId;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.InstructionHandler;
import com.evdarix.ml451.v2.core.interfaces.SelectorClassListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InstructionDispatcher {

	public final static boolean DEBUG = false;
	public final static String TAG = "451/InstructionDispatcher";

	/**
	 * Supplies the object registry, handler, session and JavaScript bridge that every dispatch and
	 * send path uses; it is set once in the constructor.
	 */
	private Bridge mBridge;

	public InstructionDispatcher(Bridge bridge) {
		mBridge = bridge;
		// Starts the periodic flush at once, so queued instructions leave within about 200 ms even
		// when an explicit post is not run.
		flushInstructionsCycle();
	}

	/**
	 * Each run clears the pending flag, sends whatever is queued and posts itself again, so once
	 * started the cycle never stops; each further call starts another cycle beside it.
	 */
	public void flushInstructionsCycle() {
		mBridge.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The flag is cleared before sending so that a postInstruction made during the
				// send can request a fresh post.
				mWillSendInstructions = false;
				sendAwaitingInstructions();
				flushInstructionsCycle();
			}
		}, 200);
	}

	@SuppressWarnings("unchecked")
	public void dispatchInstruction(Instruction instruction) {

		// Each object-targeted case looks up its target by objectId and does nothing when the
		// bridge returns null; params is positional, and its layout depends on the type.
		switch (instruction.type) {
			case CREATE_OBJECT:
				mBridge.createObject(instruction);
				break;

			case START_OBJECT:
				mBridge.startObject(instruction);
				break;

			case DESTROY_OBJECT:
				mBridge.destroyObject(instruction);
				break;

			// Selector methods
			case SET_SELECTOR_ID: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					// params[0] holds the selector id string.
					String id = (String) instruction.params[0];
					mBridge.setSelectorId(object, id);
				}
			}
			break;

			case ADD_SELECTOR_CLASS: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					String selectorClass = (String) instruction.params[0];
					mBridge.addSelectorClass(object, selectorClass);
					// Objects that implement SelectorClassListener are notified only after the
					// bridge call has been made.
					if (object instanceof SelectorClassListener) {
						((SelectorClassListener) object).onAddSelectorClass(selectorClass);
					}
				}
			}
			break;

			case REMOVE_SELECTOR_CLASS: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					String selectorClass = (String) instruction.params[0];
					mBridge.removeSelectorClass(object, selectorClass);
					if (object instanceof SelectorClassListener) {
						((SelectorClassListener) object).onRemoveSelectorClass(selectorClass);
					}
				}
			}
			break;

			// Callback methods
			case ADD_ON_EVENT_CALLBACK: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					// For this type params[0] is the event name and params[1] the callback number;
					// the CallbackId pairs that number with the target's objectId.
					CallbackId callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
					String event = (String) instruction.params[0];
					// The same CallbackId is registered both against the object and against the
					// object-plus-event-name key.
					mBridge.addCallbackForObject(object, callbackId);
					mBridge.addCallbackForObjectAndEventName(object, event, callbackId);
				}
			}
			break;

			case ADD_ON_GLOBAL_EVENT_CALLBACK: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					CallbackId callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
					String event = (String) instruction.params[0];
					mBridge.addCallbackForObject(object, callbackId);
					// Unlike ADD_ON_EVENT_CALLBACK, the event key here is global and not tied to
					// the object, although the callback is still recorded against the object.
					mBridge.addCallbackForGlobalEventName(event, callbackId);
				}
			}
			break;

			case ADD_ON_ADD_SELECTOR_CLASS_CALLBACK:
			case ADD_ON_REMOVE_SELECTOR_CLASS_CALLBACK:
			case ADD_ON_CREATE_VIEW_CALLBACK:
			case ADD_ON_DESTROY_VIEW_CALLBACK:
			case ADD_ON_ITEM_CHANGE_CALLBACK:
			case ADD_ON_PAGE_CHANGE_CALLBACK:
			case ADD_ON_TEXT_CHANGE_CALLBACK:
			case ADD_ON_LOAD_CALLBACK:
			case ADD_ON_CLICK_CALLBACK:
			case ADD_ON_DOUBLE_TAP_CALLBACK:
			case ADD_ON_LONG_PRESS_CALLBACK:
			case ADD_ON_CHANGE_CALLBACK:
			case ADD_ON_BACK_PRESSED_CALLBACK:
			case ADD_ON_SUCCESS_CALLBACK:
			case ADD_ON_ERROR_CALLBACK:
			case ADD_ON_PROGRESS_CALLBACK:
			case ADD_ON_RESULT_CALLBACK: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					// These types carry only the callback number, in params[0]; the registration
					// is keyed by the instruction type itself.
					CallbackId callbackId = new CallbackId(((Number) instruction.params[0]).intValue(), instruction.objectId);
					mBridge.addCallbackForObject(object, callbackId);
					mBridge.addCallbackForObjectAndInstructionType(object, instruction.type, callbackId);
					// Objects that handle instructions receive the instruction only after the
					// bridge has recorded the callback.
					if (object instanceof InstructionHandler) {
						((InstructionHandler) object).handleInstruction(instruction);
					}
				}
			}
			break;

			// SessionContext methods
			case RUN_SESSION_CONTEXT: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					// The layout here is the key in params[0], the callback number in params[1]
					// and the parent context number in params[2].
					CallbackId callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
					String key = (String) instruction.params[0];
					int parentContextNumber = ((Number) instruction.params[2]).intValue();
					mBridge.addCallbackForObject(object, callbackId);
					mBridge.addCallbackForObjectAndSessionContextKey(object, key, parentContextNumber, callbackId);
				}
			}
			break;

			case SET_SESSION_VALUE: {
				// No target object is needed; objectId is ignored and the value is stored in the
				// bridge session under the key.
				String key = (String) instruction.params[0];
				Object value = instruction.params[1];
				mBridge.getSession().put(key, value);
			}
			break;

			// Event methods
			case EMIT_EVENT: {
				Object object = mBridge.get(instruction.objectId);
				if (object != null) {
					String event = (String) instruction.params[0];
					// This is an unchecked cast covered by the method-level SuppressWarnings; if
					// params[1] is not a Map, a ClassCastException is thrown.
					Map<String, Object> params = (Map<String, Object>) instruction.params[1];
					// receiveEvent is called before emitEventForObject, with the same event and
					// params.
					mBridge.receiveEvent(object, event, params);
					mBridge.emitEventForObject(object, event, params);
				}
			}
			break;

			case EMIT_GLOBAL_EVENT:
				// This case and default have no braces, so event, params and object are scoped to
				// the whole switch; a new case that reuses those names must use its own block.
				String event = (String) instruction.params[0];
				Map<String, Object> params = (Map<String, Object>) instruction.params[1];
				mBridge.receiveGlobalEvent(event, params);
				mBridge.emitGlobalEvent(event, params);
				break;

			// Other instructions are handed to the target object when it can handle them
			default:
				Object object = mBridge.get(instruction.objectId);
				// instanceof is false for null, so an unknown objectId falls through with no
				// effect.
				if (object instanceof InstructionHandler) {
					((InstructionHandler) object).handleInstruction(instruction);
				}
				break;
		}
	}

	/**
	 * The field is static, so the queue is shared by every InstructionDispatcher instance; each
	 * entry is one raw list as produced by Instruction.toRawInstruction.
	 */
	private static final List<List<Object>> mAwaitingRawInstructionsToSend = new ArrayList<List<Object>>();
	/**
	 * True while a send runnable is posted and has not yet run, so a burst of postInstruction
	 * calls makes one post.
	 */
	private boolean mWillSendInstructions = false;

	/**
	 * Calls made before the handler runs end up in one batch; for example, three posts give one
	 * receiveInstructions call carrying a three-element list.
	 */
	public void postInstruction(InstructionType type, int id, Object... params) {
		Instruction instruction = new Instruction(type, id, params);
		mAwaitingRawInstructionsToSend.add(instruction.toRawInstruction());
		requestSendAwaitingInstructions();
	}

	private void requestSendAwaitingInstructions() {
		if (!mWillSendInstructions) {
			// Handler.post returns false when the runnable could not be queued, which leaves the
			// flag false so the next request tries again.
			mWillSendInstructions = mBridge.getHandler().post(new Runnable() {

				@Override
				public void run() {
					mWillSendInstructions = false;
					sendAwaitingInstructions();
				}
			});
		}

	}

	private void sendAwaitingInstructions() {
		if (mAwaitingRawInstructionsToSend.size() != 0) {
			// The queue is copied before clearing, so the JavaScript call gets a list that later
			// queuing does not change; an empty queue sends nothing.
			List<List<Object>> rawInstructions = new ArrayList<List<Object>>(mAwaitingRawInstructionsToSend);
			mAwaitingRawInstructionsToSend.clear();
			mBridge.getJavascriptBridge().callJSFunction("receiveInstructions", rawInstructions);
		}
	}
}
