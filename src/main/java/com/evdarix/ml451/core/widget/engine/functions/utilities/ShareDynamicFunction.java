/*
 * Turns a share request from the instruction engine into an Android ACTION_SEND chooser. getValue
 * expects a media name and a content map with "title", "content" and optionally "image". The media
 * "email" sends an HTML body, and any other media value sends plain text, or a remote image when
 * one is given. Both paths start the chooser from the widget's context, and getValue always
 * returns null, so the function is called only for its effect.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * ShareDynamicFunction
 * = shares content by e-mail, or through any other application otherwise
 *
 */
public class ShareDynamicFunction extends DynamicFunction
{

	@Override
    @SuppressWarnings("unchecked")
    public Object getValue(List<Object> args, InstructionsEngineEnvironment environment, Map<String, Object> parent) {
		// Arguments that are too few or of the wrong types are ignored silently, and only the
		// first two are read.
		if (args.size() >= 2 && args.get(0) instanceof String && args.get(1) instanceof Map) {
            String media = (String) args.get(0);
            Map<String, Object> content = (Map<String, Object>) args.get(1);
            if (media.equals("email")) {
                this.shareByEmail(content, environment);
            } else {
                this.shareByFacebook(content, environment);
            }
        }

		return null;
	}

    void shareByEmail(Map<String, Object> content, InstructionsEngineEnvironment environment) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The body is a Spanned built by Html.fromHtml from the cleaned "content" HTML, which is
        // why the type is text/html rather than text/plain.
        emailIntent.setType("text/html");
        Log.w("451", "Object: " + (String) content.get("title"));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (String) content.get("title")); 
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(Strings.cleanHTML((String) content.get("content"))));
        environment.getWidget().getContext().startActivity(Intent.createChooser(emailIntent, "Select your email"));
    }

    void shareByFacebook(Map<String, Object> content, InstructionsEngineEnvironment environment) {

        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (String) content.get("title"));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, (String) content.get("content"));
        // A remote image is attached as the shared stream
        if (content.get("image") != null) {
            if (content.get("image") instanceof String && (((String)content.get("image")).startsWith("http://") || ((String)content.get("image")).startsWith("https://"))) {
                shareIntent.setType("image/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.parse((String) content.get("image")));
            }
        }
        environment.getWidget().getContext().startActivity(Intent.createChooser(shareIntent, "Share by "));
    }
}
