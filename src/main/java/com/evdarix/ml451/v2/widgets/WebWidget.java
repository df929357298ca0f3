/*
 * Hosts a WebView whose content, extra head tags and text zoom are set by instructions that are
 * stored on fields and only read once the view exists. runInstruction records a URL or an HTML
 * string, plus stylesheet and script tags. onCreateView then configures the WebView, installs the
 * console logger and the JavaScript bridge, and issues the load, splicing the collected tags into
 * the HTML string's head. The text zoom factor is persisted per group in UserDefaults and clamped
 * by the font instructions. It is applied at once, or from CustomWebViewClient.onPageFinished if
 * the page has not finished loading. Page scripts call ml_web_bridge.trigger to emit widget
 * events.
 */
package com.evdarix.ml451.v2.widgets;

import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class WebWidget extends BaseWidget
{
    private static final String TAG = "451/WebWidget";
    private static final boolean DEBUG = true;

    /**
     * Set by WIDGET_SET_URL and read only in onCreateView, so it must arrive before the view is
     * created to have any effect.
     */
    private String mURLToLoad;
    /**
     * Set by WIDGET_SET_HTML_STRING and, like the URL, read only when the view is created; the
     * extra head tags are spliced into this string alone, never into a loaded URL.
     */
    private String mHTMLStringToLoad;
    /**
     * Stays null unless an HTML string is loaded, in which case it holds the bridge root URL, used
     * both as the load base and to shorten console source paths.
     */
    private String mBaseURL;
    /**
     * Complete style, link or script elements, kept in the order their instructions arrived and
     * inserted in that order before the HTML string's closing head tag.
     */
    private List<String> mExtraHeadTags;

    /**
     * Suffix of the UserDefaults key for the zoom factor, so widgets sharing a group share one
     * stored factor; the empty default puts every ungrouped widget on one shared key.
     */
    private String mFontSizeFactorGroup = "";
    /**
     * Set when a zoom change arrives before the page has finished loading, so that onPageFinished
     * applies it later.
     */
    private boolean mShouldApplyFontSizeFactorOnLoad = false;
    private boolean mWebViewIsLoaded = false;
    private boolean mDisableHardwareAcceleration = false;

    /**
     * Static, so shared by every WebWidget: holds a marker per zoom key while a save for that key
     * is within its 500 ms window.
     */
    private static Map<String, Object> sLastFontSizeUpdates = new HashMap<>();

    // CONSTRUCTOR .......................................................................................................

    public WebWidget()
    {
        mExtraHeadTags = new ArrayList<>();
    }

    // FRAMEWORK CALLBACKS ...............................................................................................

    @Override
    public void onCreateView()
    {

        WebView webview = (WebView) getView();
        // The custom client is what sets mWebViewIsLoaded; without it zoom changes would stay
        // deferred forever.
        webview.setWebViewClient(new CustomWebViewClient());

        // Render in software when hardware acceleration is disabled
        if (mDisableHardwareAcceleration)
        {
            webview.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webview.getSettings();
        // Needed by page scripts and by the ml_web_bridge interface registered below.
        webSettings.setJavaScriptEnabled(true);

        try
        {
            // Kept false: a page the widget loads may read no other file or origin. Local scripts
            // such as file:///android_asset/js/Lib.Widgets.js still load through script tags.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        catch (NoSuchMethodError  e)
        {
            // Setter not available on this WebView, ignore
        }

        try
        {
            // Lets file URLs load in this view, while the file-URL access settings on either side
            // keep such a page from reading other files.
            webSettings.setAllowFileAccess(true);
        }
        catch (NoSuchMethodError  e)
        {
            // see above
        }

        try
        {
            webSettings.setAllowContentAccess(true);
        }
        catch (NoSuchMethodError  e)
        {
            // see above
        }

        try
        {
            // Kept false alongside the universal setting above, so a page loaded from a file URL
            // cannot read other file URLs through its scripts.
            webSettings.setAllowFileAccessFromFileURLs(false);
        }
        catch (NoSuchMethodError  e)
        {
            // see above
        }

        // Exposes BridgeJavascriptInterface to page scripts as window.ml_web_bridge; only methods
        // carrying @JavascriptInterface are reachable.
        webview.addJavascriptInterface(new BridgeJavascriptInterface(), "ml_web_bridge");

        // Setup custom logging of Javascript errors (applies to the widget regardless of the document given)
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                ConsoleMessage.MessageLevel messageLevel = cm.messageLevel();
                String message = cm.message();
                String messageSource = cm.sourceId();
                int lineNumber = cm.lineNumber();

                if (messageSource != null && mBaseURL != null && messageSource.startsWith(mBaseURL))
                {
                    // Remove base URL from message, leaving only relative path
                    messageSource = messageSource.substring(mBaseURL.length());

                    // Remove leading '/'
                    if (messageSource.startsWith("/"))
                    {
                        messageSource = messageSource.substring(1);
                    }
                }

                // A message with no source falls back to the base URL, which can itself be null,
                // in which case the branches below log the message with no location.
                if (messageSource == null || messageSource.length() == 0)
                {
                    messageSource = mBaseURL;
                }

                if (message != null)
                {
                    // Page scripts can force a log level with a prefix: "__W__low memory" is
                    // logged as a warning reading "low memory". Any other text starting with "__"
                    // keeps its level and its prefix.
                    if (message.startsWith("__"))
                    {
                        if (message.startsWith("__D__"))
                        {
                            messageLevel = ConsoleMessage.MessageLevel.DEBUG;
                            message = message.substring(5);
                        }
                        else if (message.startsWith("__W__"))
                        {
                            messageLevel = ConsoleMessage.MessageLevel.WARNING;
                            message = message.substring(5);
                        }
                        else if (message.startsWith("__E__"))
                        {
                            messageLevel = ConsoleMessage.MessageLevel.ERROR;
                            message = message.substring(5);
                        }
                    }
                }

                // Maps each console level to the matching android.util.Log priority, prefixing
                // source:line whenever a source is known; unlisted levels go to debug.
                switch (messageLevel)
                {
                    case TIP:
                        if (messageSource != null)
                        {
                            Log.v(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.v(TAG, message);
                        }
                        break;

                    case DEBUG:
                        if (messageSource != null)
                        {
                            Log.d(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.d(TAG, message);
                        }
                        break;

                    case LOG:
                        if (messageSource != null)
                        {
                            Log.i(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.i(TAG, message);
                        }
                        break;

                    case WARNING:
                        if (messageSource != null)
                        {
                            Log.w(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.w(TAG, message);
                        }
                        break;

                    case ERROR:
                        if (messageSource != null)
                        {
                            Log.e(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.e(TAG, message);
                        }
                        break;

                    default:
                        if (messageSource != null)
                        {
                            Log.d(TAG, messageSource + ":" + lineNumber + " " + message);
                        }
                        else
                        {
                            Log.d(TAG, message);
                        }
                        break;
                }

                // Returning true tells WebView the client handled the message.
                return true;
            }
        });

        // If both a URL and an HTML string were set, loadUrl is issued first and
        // loadDataWithBaseURL right after it.
        if (mURLToLoad != null && mURLToLoad.length() > 0)
        {
            webview.loadUrl(mURLToLoad);
        }

        if (mHTMLStringToLoad != null && mHTMLStringToLoad.length() > 0)
        {
            // Use the root URL of the project's resources as base URL
            mBaseURL = Bridge.getInstance().getRootURL();

            String contentHTML = mHTMLStringToLoad;

            // Append any extra <head> tag if needed
            if (mExtraHeadTags.size() > 0)
            {
                // If </head> is missing, wrap the content in a full document with an empty <head>
                int headCloseTagIndex = contentHTML.indexOf("</head>");
                // After wrapping, the document is sure to contain a closing head tag, e.g.
                // "<p>Hi</p>" becomes a full page with an empty head.
                if (headCloseTagIndex == -1)
                {
                    contentHTML = "<!DOCTYPE html><html><head></head><body>" + contentHTML + "</body></html>";
                }

                StringBuilder insertedHeadHTML = new StringBuilder();
                for (String tag : mExtraHeadTags)
                {
                    insertedHeadHTML.append(tag).append("\n");
                }

                // Looked up again because wrapping moved or created the tag; only the first
                // closing head tag receives the inserted elements.
                headCloseTagIndex = contentHTML.indexOf("</head>");
                contentHTML = contentHTML.substring(0, headCloseTagIndex) + "\n" + insertedHeadHTML + contentHTML.substring(headCloseTagIndex);
            }

            // The string is handed over as UTF-8 text/html, with no history URL.
            webview.loadDataWithBaseURL(mBaseURL, contentHTML, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onDestroyView()
    {
        WebView view = (WebView) getView();
        // destroy releases the WebView's internals, so nothing may use this view after
        // onDestroyView.
        view.destroy();
    }

    @Override
    protected View createView()
    {
        // toString is overridden so logs that print the view describe the owning widget.
        return new WebView(getContext())
        {
            @Override
            public String toString()
            {
                return viewToString(this);
            }
        };
    }

    // COMMAND INTERPRETATION ............................................................................................

    @Override
    public void runInstruction(Instruction instruction)
    {
        switch (instruction.type)
        {
            case WIDGET_SET_URL:
                // Only stored here; nothing loads until onCreateView.
                mURLToLoad = (String) instruction.params[0];
                break;

            case WIDGET_SET_HTML_STRING:
                mHTMLStringToLoad = (String) instruction.params[0];
                break;

            case WIDGET_ADD_STYLESHEET:
                {
                    String resourceNameOrStyleContent = (String) instruction.params[0];
                    // Without a true second parameter the first is a resource name, turned into a
                    // URL by the bridge for a link element; with it the first is the CSS text
                    // itself.
                    boolean embedded = instruction.params.length > 1 && Booleans.asBoolean(instruction.params[1]);
                    if (embedded)
                    {
                        mExtraHeadTags.add("<style type=\"text/css\">\n" + resourceNameOrStyleContent + "\n</style>");
                    }
                    else
                    {
                        String stylesheetURL = Bridge.getInstance().asURL(resourceNameOrStyleContent);
                        mExtraHeadTags.add("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheetURL + "\" />");
                    }
                }
                break;

            case WIDGET_ADD_JAVASCRIPT:
                // Same choice as for stylesheets: embedded text goes inside a script element,
                // otherwise the value is a resource name whose bridge URL becomes the src.
                String jsScript = (String) instruction.params[0];
                {
                    boolean embedded = instruction.params.length > 1 && Booleans.asBoolean(instruction.params[1]);
                    if (embedded)
                    {
                        mExtraHeadTags.add("<script type=\"text/javascript\">\n" + jsScript + "\n</script>");
                    }
                    else
                    {
                        String jsURL = Bridge.getInstance().asURL(jsScript);
                        mExtraHeadTags.add("<script type=\"text/javascript\" src=\"" + jsURL + "\"></script>");
                    }
                }
                break;

            case WIDGET_INCREASE_FONT_SIZE:
                {
                    float currentFactor = getFontSizeFactor();
                    // Grows by 25% only while below 3, so from 1 the steps are 1.25, 1.5625,
                    // 1.953, 2.441 and 3.052; after that step, further increases change nothing.
                    if (currentFactor < 3)
                    {
                        currentFactor *= 1.25;
                        setFontSizeFactor(currentFactor);
                    }
                    // Called even when the factor did not change, so a deferred zoom still gets
                    // flagged or applied.
                    applyFontSizeFactor();
                }
                break;

            case WIDGET_DECREASE_FONT_SIZE:
                {
                    float currentFactor = getFontSizeFactor();
                    // Shrinks by dividing by 1.25 only while above 0.33, e.g. 1 to 0.8 to 0.64.
                    if (currentFactor > 0.33f)
                    {
                        currentFactor /= 1.25;
                        setFontSizeFactor(currentFactor);
                    }
                    applyFontSizeFactor();
                }
                break;

            case WIDGET_SET_FONT_SIZE_FACTOR:
                {
                    float currentFactor = ((Number) instruction.params[0]).floatValue();
                    // Clamps to the range 0.33 to 3 before saving, e.g. 5 is stored as 3 and 0.1
                    // as 0.33.
                    if (currentFactor < 0.33f)
                    {
                        currentFactor = 0.33f;
                    }
                    else if (currentFactor > 3)
                    {
                        currentFactor = 3;
                    }
                    setFontSizeFactor(currentFactor);
                    applyFontSizeFactor();
                }
                break;

            case WIDGET_SET_FONT_SIZE_FACTOR_GROUP:
                // Only changes which key later reads and writes use; the current zoom is not
                // reapplied here.
                mFontSizeFactorGroup = (String) instruction.params[0];
                break;

            case WIDGET_DISABLE_HARDWARE_ACCELERATION:
                // Only takes effect if received before onCreateView; the instruction is also
                // passed on to the base class.
                mDisableHardwareAcceleration = true;
                // Falls through

            default:
                super.runInstruction(instruction);
                break;
        }
    }


    /**
     * Applies the customized font zoom factor to the WebWidgetView
     */
    private void applyFontSizeFactor()
    {
        WebView webView = (WebView) getView();
        // Until onPageFinished has run, the zoom is only flagged; once loaded, a factor of 1.25
        // becomes setTextZoom(125).
        if (webView == null || mWebViewIsLoaded == false)
        {
            mShouldApplyFontSizeFactorOnLoad = true;
        }
        else
        {
            webView.getSettings().setTextZoom((int) (100 * getFontSizeFactor()));
            mShouldApplyFontSizeFactorOnLoad = false;
        }
    }
    
    private float getFontSizeFactor()
    {
        // Reads the factor stored for the current group; any result of zero or below falls back to
        // 1.
        float fontSizeFactor = Numbers.asFloat(UserDefaults.load(getContext(), "WebWidgetView_font_" + mFontSizeFactorGroup));
        if (fontSizeFactor <= 0)
            fontSizeFactor = 1f;
        return fontSizeFactor;
    }

    private void setFontSizeFactor(float fontSizeFactor)
    {
        if (fontSizeFactor <= 0)
            fontSizeFactor = 1;

        // Prevent double-handling of save of updates
        final String key = "WebWidgetView_font_" + mFontSizeFactorGroup;
        // The first call for a key saves and marks the key for 500 ms; any other call for the same
        // key inside that window, from this or another WebWidget, saves nothing.
        if (sLastFontSizeUpdates.get(key) == null)
        {
            sLastFontSizeUpdates.put(key, 1);

            UserDefaults.save(getContext(), key, fontSizeFactor);
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sLastFontSizeUpdates.remove(key);
                }
            }, 500);
        }
    }

    // CUSTOM WEBVIEW CLIENT .............................................................................................

    /**
     * WebViewClient subclass is necessary to get page load finished callback
     */
    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            mWebViewIsLoaded = true;
            // Applies the stored zoom on each finished load when a change is pending or the stored
            // factor differs from 1, so a factor saved earlier or by another widget of the group
            // takes effect.
            if (mShouldApplyFontSizeFactorOnLoad || getFontSizeFactor() != 1)
            {
                applyFontSizeFactor();
            }
        }
    }
    
    // JAVASCRIPT INTERFACE ..............................................................................................

    /**
     * Receives events triggered from JavaScript and emits them on the widget.
     */
    private class BridgeJavascriptInterface
    {
        public BridgeJavascriptInterface()
        {
            // empty
        }

        /**
         * The annotation is required for page scripts to call this method, which runs on a WebView
         * background thread rather than the UI thread.
         */
        @JavascriptInterface
        public void trigger(String name, String jsonArgsParams)
        {
            // The decoded JSON value, e.g. the object from trigger("tap", '{"x":1}'), becomes the
            // single element of the event arguments.
            Object[] unboxedArgsParams = new Object[]{JSON.decode(jsonArgsParams)};

            emitEvent(name, unboxedArgsParams);
        }
    }
}
