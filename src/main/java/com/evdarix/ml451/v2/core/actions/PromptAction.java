package com.evdarix.ml451.v2.core.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;

/**
 * Asks for a text with the raw params "title", "message" and "placeholder" once started. The
 * confirm button ("close", "OK" by default) answers the result callbacks with {"text"}; the cancel
 * button ("cancel", "Cancel" by default) answers the error callbacks.
 */
public class PromptAction extends BaseAction {

    @Override
    public void onCreate() {
        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setHint(getString("placeholder", null));
        new AlertDialog.Builder(getContext())
                .setTitle(getString("title", null))
                .setMessage(getString("message", null))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(getString("close", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emitResult(Maps.asMap("text", input.getText().toString()));
                    }
                })
                .setNegativeButton(getString("cancel", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emitError(Maps.asMap("code", "cancel", "message", "The prompt was cancelled."));
                    }
                })
                .show();
    }
}
