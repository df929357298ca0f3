/*
 * Hosts a JavaScript runtime in a WebView: the constructor sets up a console logger and a
 * page-load hook, and initialize() builds one HTML page that defines the bridge namespace, inlines
 * queued script and adds a script tag for each registered file. Until that page finishes loading,
 * executeJS only queues code; onPageFinished then marks the bridge initialized, notifies the
 * listener and runs the queue. Native functions must be exposed before initialize(), because their
 * JS stubs travel through that same queue into the page head. Calls from JS to native and from
 * native to JS are both posted to mHandler.
 */
package com.evdarix.ml451.v2.core.javascript;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.ml451.core.additions.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

public class WebViewJavascriptBridge extends WebView implements JavascriptBridge {
    public static final String TAG = "451/WebViewJavascriptBridge";
    public static final boolean DEBUG = true;

    private String mBaseURL = "file:///";
    private List<File> mFilesToLoad = new ArrayList<File>();
    private List<String> mJSToLoad = new ArrayList<String>();
    private boolean mDidLoadCoffeeScriptCompiler = false;
    private boolean mInitialized = false;
    private boolean mInitializing = false;
    private JavascriptBridgeListener mListener = null;
    /**
     * Cache of line maps, keyed by the console source id with its ".js" suffix removed; an empty
     * list marks a source whose ".lines" file could not be read, so it is not fetched again.
     */
    private HashMap<String, List<Number>> mLinesBySource = new HashMap<String, List<Number>>();
    /**
     * Bound to the looper of the thread that builds the bridge, so every posted loadUrl and native
     * callback runs on that thread.
     */
    private Handler mHandler = new Handler();

    public WebViewJavascriptBridge(Context context, String baseURL) {
        super(context);

        if (baseURL != null) {
            this.mBaseURL = baseURL;
        }

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDefaultTextEncodingName("utf-8");

        // Each optional setter is wrapped so that a platform lacking the method skips it instead
        // of failing the constructor.
        try {
            this.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (NoSuchMethodError e) {
        }

        try {
            this.getSettings().setAllowFileAccess(true);
        } catch (NoSuchMethodError e) {
        }

        try {
            this.getSettings().setAllowContentAccess(true);
        } catch (NoSuchMethodError e) {
        }

        try {
            this.getSettings().setAllowFileAccessFromFileURLs(true);
        } catch (NoSuchMethodError e) {
        }

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                String message = consoleMessage.message();
                String source = consoleMessage.sourceId();
                int line = consoleMessage.lineNumber();

                // Coffeescript
                if (source != null && source.endsWith(".js")) {
                    String originalSource = source.substring(0, source.length() - 3);
                    List<Number> lines = mLinesBySource.get(originalSource);

                    if (lines == null) {
                        String linesSource = source.substring(0, source.length() - 3) + ".lines";

                        InputStream linesStream = null;

                        try {
                            linesStream = Files.getStreamFromURL(linesSource);
                            @SuppressWarnings("unchecked")
                            Map<String, Object> linesData = (Map<String, Object>) JSON.decode(linesStream);

                            // The map must be a JSON object whose "lines" entry is a list; entry
                            // N-1 holds the line that line N of the .js source reports.
                            if (linesData != null && linesData.get("lines") instanceof List) {
                                lines = (List<Number>) linesData.get("lines");
                            }
                        } catch (Throwable e) {
                        } finally {
                            IOUtils.closeQuietly(linesStream);
                        }

                        // Decode or read failures land here with lines still null, and the empty
                        // list is cached so the lookup is not repeated.
                        if (lines == null) lines = Collections.emptyList();

                        mLinesBySource.put(originalSource, lines);
                    }

                    if (line > 0 && line <= lines.size()) {
                        line = lines.get(line - 1).intValue();
                        source = originalSource + ".coffee";
                    }
                }

                // Relative source
                if (source != null && source.startsWith(mBaseURL)) {
                    source = source.substring(mBaseURL.length());

                    if (source.startsWith("/")) {
                        source = source.substring(1);
                    }
                }

                // Trick to get real level in debug console
                if (message != null && message.startsWith("__")) {
                    if (message.startsWith("__D__")) {
                        level = ConsoleMessage.MessageLevel.DEBUG;
                        message = message.substring(5);
                    } else if (message.startsWith("__W__")) {
                        level = ConsoleMessage.MessageLevel.WARNING;
                        message = message.substring(5);
                    } else if (message.startsWith("__E__")) {
                        level = ConsoleMessage.MessageLevel.ERROR;
                        message = message.substring(5);
                    }
                }

                switch (level) {
                    case ERROR:
                        if (source != null) {
                            Log.e(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.e(TAG, message);
                        }
                        break;
                    case WARNING:
                        if (source != null) {
                            Log.w(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.w(TAG, message);
                        }
                        break;
                    case LOG:
                        if (source != null) {
                            Log.i(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.i(TAG, message);
                        }
                        break;
                    case DEBUG:
                        if (source != null) {
                            Log.d(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.d(TAG, message);
                        }
                        break;
                    case TIP:
                        if (source != null) {
                            Log.v(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.v(TAG, message);
                        }
                        break;
                    default:
                        if (source != null) {
                            Log.d(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.d(TAG, message);
                        }
                }

                // Returning true marks the message as handled by this client.
                return true;
            }
        });

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is set only by initialize(), so later page loads do not run this block
                // again.
                if (mInitializing) {
                    mInitializing = false;
                    mInitialized = true;

                    if (mListener != null) {
                        mListener.onInitializeSuccess();
                    }

                    // The queue is copied and cleared first; executeJS now sees the bridge as
                    // initialized and posts each entry instead of queuing it again.
                    List<String> jsToLoad = new ArrayList<String>(mJSToLoad);

                    mJSToLoad.clear();

                    for (String js : jsToLoad) {
                        executeJS(js);
                    }
                }
            }
        });
    }

    @Override
    public void setListener(JavascriptBridgeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void addFile(File file) {
        this.mFilesToLoad.add(file);
    }

    @Override
    public void initialize() {
        // Repeated calls are ignored once loading has started or finished, so the page is built
        // only once.
        if (!this.mInitialized && !this.mInitializing) {
            this.mInitializing = true;

            StringBuilder html = new StringBuilder();

            html.append("<!DOCTYPE html>\n");
            html.append("<html>\n");
            html.append("<head>\n");
            html.append("<meta charset=\"utf-8\" />\n");

            // bridge
            html.append("<script type=\"text/javascript\">\n");
            // Defines the bridge object, with local holding functions native code calls through
            // callJSFunction and native holding stubs made by exposeNativeFunction.
            html.append("this.bridge={};\n");
            html.append("this.bridge.local={};\n");
            html.append("this.bridge.native={};\n");

            // Code queued before this call, including stubs for exposed native functions, is
            // inlined into the first script block so it runs before any app file.
            List<String> jsToLoad = new ArrayList<String>(mJSToLoad);

            mJSToLoad.clear();

            // add additional js
            for (String js : jsToLoad) {
                html.append("\n");
                html.append(js);
                html.append("\n");
            }

            mJSToLoad.clear();

            // /bridge
            html.append("</script>\n");

            // app files
            for (File file : mFilesToLoad) {
                // The stream is opened only to test that the file is readable; on failure an error
                // is logged, but the script tag is still added.
                InputStream is = Files.getStreamFromURL("file://" + file.getAbsolutePath());

                if (is == null) {
                    com.evdarix.ml451.v2.core.debug.Log.e(TAG, "The file " + file.getAbsolutePath() + " could not be opened.");
                } else {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

                if (file.getAbsolutePath().endsWith(".coffee")) {
                    // The script at cs.js is added once, ahead of the first .coffee file, so it
                    // loads before any coffeescript tag.
                    if (!this.mDidLoadCoffeeScriptCompiler) {
                        this.mDidLoadCoffeeScriptCompiler = true;

                        is = Files.getStreamFromURL("file:///android_asset/ml451/js/cs.js");

                        if (is == null) {
                            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "The file /android_asset/ml451/js/cs.js could not be opened.");
                        } else {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }

                        html.append("<script type=\"text/javascript\" src=\"file:///android_asset/ml451/js/cs.js\"></script>\n");
                    }

                    html.append("<script type=\"text/coffeescript\" src=\"file://" + file.getAbsolutePath() + "\"></script>\n");
                } else {
                    html.append("<script type=\"text/javascript\" src=\"file://" + file.getAbsolutePath() + "\"></script>\n");
                }
            }

            html.append("</head>\n");
            html.append("<body>\n");
            html.append("</body>\n");
            html.append("</html>");

            // The base URL gives the page its origin; console source ids start with it, which is
            // what the relative-source step strips.
            loadDataWithBaseURL(this.mBaseURL, html.toString(), "text/html", "utf-8", "");
        }
    }

    @Override
    public void executeJS(String js) {
        // Before onPageFinished the code is queued: it is inlined into the page if initialize()
        // has not built it yet, or run from onPageFinished otherwise.
        if (!this.mInitialized) {
            this.mJSToLoad.add(js);
        } else {
            List<Object> list = new ArrayList<Object>(1);
            list.add(js);

            // escape string
            String escapedString = JSON.encode(list);

            escapedString = escapedString.substring(1, escapedString.length() - 1);

            // The javascript: URL is percent-decoded before it runs, so a literal % is encoded as
            // %25 to survive that step.
            final String finalEscapedString = escapedString.replace("%", "%25");

            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebViewJavascriptBridge.this.loadUrl("javascript:eval(" + finalEscapedString + ");");
                }
            });
        }
    }

    @Override
    public void callJSFunction(final String name, Object... arguments) {
        List<Object> argumentsList = new ArrayList<Object>(arguments.length);

        for (Object arg : arguments) {
            argumentsList.add(arg);
        }

        // The arguments array encodes to a JSON array, and stripping its brackets leaves an
        // argument list: ("show", 1, "a") gives [1,"a"], then the call bridge.local.show(1,"a");
        // with no arguments it becomes show().
        String js = JSON.encode(arguments);

        js = js.substring(1, js.length() - 1);

        final String finalJs = js.replace("%", "%25");

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewJavascriptBridge.this.loadUrl("javascript:bridge.local." + name + "(" + finalJs + ");");
            }
        });
    }

    @Override
    public void exposeNativeFunction(final String name, final NativeFunction function) {
        // The stub has to reach the page through the queue that initialize() inlines, which is why
        // this is refused once initialization has started.
        if (!this.mInitialized && !this.mInitializing) {
            // Each function gets its own interface object named "ml_web_bridge_" plus the function
            // name, so distinct names do not collide.
            this.addJavascriptInterface(new JSInterface() {
                @Override
                @JavascriptInterface
                public void run(String json) {
                    try {
                        // The JS stub sends its arguments as a JSON array; a payload that is not
                        // an array, or that fails to decode, ends in the logged error below.
                        final Object[] arguments = ((List<?>) JSON.decode(json)).toArray();

                        // Interface methods are called on a WebView background thread, so the
                        // native function is posted to mHandler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                function.run(arguments);
                            }
                        });
                    } catch (Throwable e) {
                        com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Error when calling js bridge's native function '" + name + "':", e);
                    }
                }
            }, "ml_web_bridge_" + name);

            // The stub collects the JS arguments into an array and passes them as a JSON string,
            // since the interface receives a single string.
            this.executeJS("bridge.native." + name + "=function(){ml_web_bridge_" + name + ".run(JSON.stringify([].slice.call(arguments)));};");
        } else {
            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Native function has to be exposed before js bridge is initialized");
        }
    }

    /**
     * Gives the anonymous interface objects a type with an annotated run method to override.
     */
    private static class JSInterface {
        @JavascriptInterface
        public void run(String json) {
        }
    }
}
