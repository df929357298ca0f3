/*
 * Shows an Android alert dialog for the instructions engine: a message box, a text prompt, a login
 * and password form, or a list of choices. getValue reads the options in a queued task, builds the
 * dialog and returns null at once. Every button or list item sends its answer through
 * dispatchResult. dispatchResult stores the answer in env.context under "target" and then passes
 * it to "callback". findListView lets the message be shown above a long choice list, where the
 * builder would otherwise drop it.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromptDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables)
	{
        // getValue finishes before the user answers, so callers get the answer only through the
        // target entry or the callback, never as the return value.
        TaskManager.main().add(new Runnable()
        {
            @Override
            public void run()
            {
                Map<String, Object> options = null;
                // A String first argument is a bare message titled "Information", and a non-empty
                // String second argument becomes the target. Any other first argument is read as
                // the full options map.
                if (arguments.get(0) instanceof String) {
                    if (arguments.size() >= 2 && arguments.get(1) instanceof String && ((String)arguments.get(1)).length() > 0) {
                        options = Maps.asMap("message", arguments.get(0), "title", "Information", "target", arguments.get(1));
                    }
                    else options = Maps.asMap("message", arguments.get(0), "title", "Information");
                }
                else {
                    options = (Map<String, Object>) arguments.get(0);
                }

                final String title = String.valueOf(options.get("title"));
                final String message = String.valueOf(options.get("message"));
                final String target = (String) options.get("target");

                final Object callback = options.get("callback");
                Object source = null;

                // "choices" must be a list of labels. Each label becomes a button or a list item,
                // and the chosen label is the result.
                List<String> roughChoices = (List<String>) options.get("choices");

                String close = "OK";
                final String cancel;

                // "source" names a session entry whose value fills in the input fields before the
                // dialog appears.
                if (options.get("source") != null) {
                    source = env.context.getSession().get(String.valueOf(options.get("source")));
                }

                if (options.containsKey("close")) {
                    close = String.valueOf(options.get("close"));
                }

                // cancel stays null unless the key is present, and a null cancel leaves out both
                // the cancel button and the cancel choice.
                if (!options.containsKey("cancel")) {
                    cancel = null;
                }
                else {
                    cancel = String.valueOf(options.get("cancel"));
                }

                // choices stays null when no list is given, and that null selects the free-text or
                // login layouts below.
                List<String> choices = roughChoices;

                // The caller's list is copied, so close and cancel are appended to the copy only.
                // Example: ["Yes","No"] with the default close and cancel "Back" becomes
                // ["Yes","No","OK","Back"]. Because close defaults to "OK" and String.valueOf
                // never returns null, any given list gains at least one entry here.
                if (roughChoices != null) {
                    choices = new ArrayList<String>(roughChoices);

                    if (close != null) {
                        choices.add(close);
                    }

                    if (cancel != null) {
                        choices.add(cancel);
                    }
                }

                // The listeners are anonymous classes, so they can only capture final copies of
                // these locals.
                final String finalClose = close;
                final List<String> finalChoices = choices;

                AlertDialog.Builder builder = new AlertDialog.Builder(env.activity);
                builder.setInverseBackgroundForced(true);

                // The builder drops the message once items are set, so with more than two choices
                // it is added by hand after show.
                if (choices == null || choices.size() <= 2) {
                    builder.setMessage(message);
                }

                builder.setTitle(title);

                EditText login = null;
                EditText password = null;
                EditText editText = null;

                // The "authenticate" type is checked first. It wins over the item list and the
                // single field, though its buttons still depend on choices.
                if ("authenticate".equals(options.get("type"))) {
                    LinearLayout linearLayout = new LinearLayout(env.activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    login = new EditText(env.activity);
                    login.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    login.setHint("Login");
                    login.setText("");
                    login.setSingleLine();

                    linearLayout.addView(login);

                    password = new EditText(env.activity);
                    password.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    password.setSingleLine();
                    password.setInputType(password.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setHint("Password");
                    password.setText("");

                    linearLayout.addView(password);

                    // Only String values under "login" and "password" fill in the fields; anything
                    // else leaves them empty.
                    if (source instanceof Map) {
                        Map<String, Object> sourceMap = (Map<String, Object>) source;
                        if (sourceMap.get("login") instanceof String) {
                            login.setText((String) sourceMap.get("login"));
                        }
                        if (sourceMap.get("password") instanceof String) {
                            password.setText((String) sourceMap.get("password"));
                        }
                    }

                    builder.setView(linearLayout);
                }
                else if (choices != null && choices.size() > 2) {
                    // The item array is built from the same list as finalChoices, so the clicked
                    // index id picks the matching label.
                    builder.setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dispatchResult(finalChoices.get(id), variables, env, target, callback);
                        }
                    });
                }
                else if (choices == null) {
                    editText = new EditText(env.activity);
                    editText.setText("");
                    editText.setSingleLine();

                    if (source != null) {
                        editText.setText(String.valueOf(source));
                    }

                    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Only the exact value "numeric" switches to the number keyboard; the field
                    // otherwise keeps the default text input.
                    if ("numeric".equals(options.get("keyboard"))) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    if (options.get("placeholder") instanceof String) {
                        editText.setHint((String) options.get("placeholder"));
                    }

                    builder.setView(editText);
                }

                final EditText finalLogin = login;
                final EditText finalPassword = password;
                final EditText finalEditText = editText;

                // Without choices, a cancel label gives two buttons: cancel returns its own label,
                // and close returns the typed input.
                if (choices == null) {
                    if (cancel != null) {
                        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dispatchResult(cancel, variables, env, target, callback);
                            }
                        });

                        builder.setPositiveButton(close, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The login form answers with a map of login and password, and the
                                // single field answers with its text.
                                if (finalLogin != null && finalPassword != null) {
                                    dispatchResult(Maps.asMap("login", String.valueOf(finalLogin.getText()), "password", String.valueOf(finalPassword.getText())), variables, env, target, callback);
                                }
                                else if (finalEditText != null) {
                                    dispatchResult(String.valueOf(finalEditText.getText()), variables, env, target, callback);
                                }
                                else {
                                    // The close label's button returns the cancel label only when
                                    // neither the login form nor the text field was built.
                                    dispatchResult(cancel, variables, env, target, callback);
                                }
                            }
                        });
                    }
                    else {
                        // Without a cancel label, the close label goes on the only button, which
                        // still returns the typed input when there is any.
                        builder.setNegativeButton(close, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (finalLogin != null && finalPassword != null) {
                                    dispatchResult(Maps.asMap("login", String.valueOf(finalLogin.getText()), "password", String.valueOf(finalPassword.getText())), variables, env, target, callback);
                                }
                                else if (finalEditText != null) {
                                    dispatchResult(String.valueOf(finalEditText.getText()), variables, env, target, callback);
                                }
                                else {
                                    dispatchResult(finalClose, variables, env, target, callback);
                                }
                            }
                        });
                    }
                }
                else if (choices.size() == 2) {
                    // With exactly two choices, the first is the positive button and the second
                    // the negative one. Example: ["Yes"] becomes ["Yes","OK"], so "Yes" is
                    // positive and "OK" is negative.
                    builder.setNegativeButton(choices.get(1), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dispatchResult(finalChoices.get(1), variables, env, target, callback);
                        }
                    });
                    builder.setPositiveButton(choices.get(0), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dispatchResult(finalChoices.get(0), variables, env, target, callback);
                        }
                    });
                }
                else if (choices.size() == 1) {
                    builder.setNegativeButton(choices.get(0), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dispatchResult(finalChoices.get(0), variables, env, target, callback);
                        }
                    });
                }

                // Back presses and outside touches cannot dismiss the dialog, so it closes only
                // through a button or list item that dispatches a result.
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                // The dialog's view tree, which the search below walks, is built when the dialog
                // is shown.
                dialog.show();

                // An item list replaces the dialog message, so the message is inserted above the list
                if (choices != null && choices.size() > 2) {
                    View dialogContentView = dialog.findViewById(android.R.id.content);
                    ListView choicesListView = findListView(dialogContentView);

                    // The message goes at index 0 of the list's parent so it sits above the items.
                    // If no list is found, or its parent is not a LinearLayout, the message is not
                    // shown.
                    if (choicesListView != null && choicesListView.getParent() instanceof LinearLayout) {
                        LinearLayout parentLinearLayout = (LinearLayout) choicesListView.getParent();

                        TextView dialogMessage = new TextView(env.activity);
                        // setPadding takes pixels, and setTextSize with one float argument takes
                        // scaled pixels.
                        dialogMessage.setPadding(20, 20, 20, 20);
                        dialogMessage.setText(message);
                        dialogMessage.setTextSize(20);

                        parentLinearLayout.addView(dialogMessage, 0);
                    }
                }
            }
        }, false);

        return null;
	}

    // Depth-first search for the first ListView in the view tree
    private ListView findListView(View container)
    {
        // Only descendants are tested, never the container itself, in child order. The result is
        // null if the container is not a ViewGroup or holds no ListView.
        if (container instanceof ViewGroup) {
            ListView subChild = null;
            final int len = ((ViewGroup) container).getChildCount();
            for (int i = 0; i < len; i++) {
                final View child = ((ViewGroup) container).getChildAt(i);
                if (child instanceof ListView) {
                    return (ListView) child;
                }
                else if (child instanceof ViewGroup) {
                    subChild = findListView((ViewGroup) child);
                    if (subChild != null) {
                        return subChild;
                    }
                }
            }
        }
        return null;
    }

	/**
	 * The result is stored before the callback runs, so a callback can already read the target
	 * entry from env.context.
	 */
	private void dispatchResult(Object result, Map<String, Object> variables, InstructionsEngineEnvironment env, String target, Object callback)
	{
		if (result instanceof Map)
		{
            // Map answers, such as the login and password map, pass through DeepCopy.of before
            // they are stored or handed on.
            result = DeepCopy.of(result);
		}
		if (target != null)
		{
			env.context.put(target, result);
		}
		if (callback != null)
		{
			// The callback receives the result as its only argument, wrapped in a one-element
			// list.
			DynamicFunctionsManager.applyCallback(callback, Lists.asList(result), variables, env);
		}
	}
}
