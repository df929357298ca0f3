package com.evdarix.ml451.v2.core.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evdarix.ml451.v2.core.actions.base.BaseAction;

import java.util.Collections;

/**
 * Shows an alert with the raw params "title" and "message" and one button ("close", "OK" by
 * default) once started; closing it answers the success callbacks.
 */
public class AlertAction extends BaseAction {

    @Override
    public void onCreate() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString("title", null))
                .setMessage(getString("message", null))
                .setCancelable(false)
                .setPositiveButton(getString("close", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emitSuccess(Collections.emptyMap());
                    }
                })
                .show();
    }
}
