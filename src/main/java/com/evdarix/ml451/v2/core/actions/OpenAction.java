package com.evdarix.ml451.v2.core.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;

import java.util.Collections;

/**
 * Opens the raw param "url" (relative paths join the bridge root) in whatever app views it, once
 * started; the success callbacks follow, or the error callbacks when no app can open it.
 */
public class OpenAction extends BaseAction {

    @Override
    public void onCreate() {
        String url = Bridge.getInstance().asURL(getString("url"));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Bridge.getInstance().getCurrentActivity().startActivity(intent);
            emitSuccess(Collections.emptyMap());
        } catch (ActivityNotFoundException e) {
            emitError(Maps.asMap("code", "unknown", "message", "No application can open " + url));
        }
    }
}
