/*
 * Shows HTML inside the widget using an Android WebView. It either hands a URL straight to the
 * WebView or fetches the page text itself, so that stylesheet and script tags can be added before
 * the page is shown. loadParams reacts only when the "source" param changes. URLs and .html paths
 * go through startLoadingURL on a background queue, while inline markup is wrapped in a page
 * skeleton and passed to onLoadPageDataSuccess. Both paths end on the main queue, where
 * createWebView throws away the previous WebView and builds a new one from mParams. mLoadingUrl
 * marks the newest request, so background results for older URLs are dropped.
 */
package com.evdarix.ml451.core.widget.widgets.components.web;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;

public class WebWidgetView extends WidgetView {

    /**
     * Shared by every instance and filled once, by the first loadParams, from a temporary WebView.
     * Strict downloads send it as their User-Agent, so the server sees the same agent the WebView
     * would send.
     */
    private static String sUserAgentString;

    /**
     * Keys are the per-widget font preference keys. A key is present only during the 500 ms after
     * a save, and further saves for that key are skipped while it is there.
     */
    private static Map<String, Object> sLastFontSizeUpdates = new ConcurrentHashMap<String, Object>();

    /**
     * Group 1 captures an img tag's src value quoted with ' or ". The lazy match stops at the
     * first closing quote, so <img alt="x" src='a.png'> yields a.png. At least one character must
     * come between "<img" and "src=".
     */
    private static final Pattern sRegex = Pattern.compile("<img(?:[^>]+)src=(?:'|\")(.*?)(?:'|\")");

    private WebView mWebView;
    /**
     * Newest requested URL. Background callbacks compare the URL they captured against it and only
     * act when the two are equal.
     */
    private String mLoadingUrl;
    private String mLoadedUrl;
    private boolean mShouldFit;
    /**
     * Becomes true only when the current WebView reports onPageFinished. createWebView resets it
     * for each new WebView.
     */
    private boolean mWebViewIsLoaded = false;
    /**
     * Set when a zoom change arrives while there is no loaded WebView to apply it to.
     */
    private boolean mShouldApplyFontSizeFactorOnLoad = false;
    /**
     * Sent as "status" in the "load" event. It is 200 for loads the WebView makes itself, and
     * otherwise the status passed to onLoadPageDataSuccess.
     */
    private int mLastStatus;

    /**
     * True when the WebView fetches the URL itself; false when it renders text that this class
     * supplied.
     */
    private boolean mIsLoadedFromWebView;

    public WebWidgetView(InstructionsEngineEnvironment env,
                         RunnableInstruction variablesInstructions,
                         RunnableInstruction instructions,
                         String className,
                         String name,
                         Integer id) {
        super(env, variablesInstructions, instructions, className, name, id);
    }


    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> oldParams) {
        super.loadParams(params, oldParams);

        // Captured once and then reused. The temporary WebView is destroyed as soon as its agent
        // string has been read.
        if (sUserAgentString == null) {
            WebView tmpWebView = new WebView(getContext());
            sUserAgentString = tmpWebView.getSettings().getUserAgentString();
            tmpWebView.destroy();
        }

        // "fit" defaults to true when the key is absent.
        boolean shouldFit = true;
        if (params.containsKey("fit")) {
            shouldFit = Booleans.asBoolean(params.get("fit"));
        }

        this.mShouldFit = shouldFit;

        // LOAD URL (only when source has changed).
        if (hasChangedOnKey("source", oldParams, params)) {
            if (mWebView != null) {
                // The old page is removed before anything else, so a new source that is not a
                // String leaves the widget empty.
                clearWebView();
            }

            Object object = params.get("source");
            if (object instanceof String) { // uri
                String source = (String) object;
                // A value counts as a location when it has an http, https or file scheme, or is a
                // single line ending in .html or .htm. For example, "pages/a.html" becomes the
                // data source directory + "/pages/a.html". Any other text, including multi-line
                // text ending in .html, is treated as markup.
                if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file://") || (!source.contains("\n") && ((source.endsWith(".html") || source.endsWith(".htm"))))) {
                    String pathString = null;
                    Object path = source;

                    if (path instanceof String) {
                        if (((String) path).startsWith("http://") || ((String) path).startsWith("https://") || ((String) path).startsWith("file://")) {
                            pathString = (String) path;
                        } else {
                            pathString = mDataSource.getDirectoryPath() + "/" + path;
                        }
                    }
                    startLoadingURL(pathString);
                } else { // html content
                    // The skeleton gives the markup a </head>, so injected tags have somewhere to
                    // go. The null loading URL makes the base URL fall back to the data source
                    // directory.
                    String html = "<html>\n<head>\n</head>\n<body>\n" + source + "\n</body>\n</html>";
                    if (html != null) {
                        onLoadPageDataSuccess(html, 200, null, false);
                    }
                }
            }
        }

        // Each step scales by 1.25 within bounds. Starting from 1.0, increases give 1.25, 1.5625,
        // 1.95, 2.44 and 3.05, and stop there because 3.05 is not below 3.0.
        this.handleInternalAction("increase_font_size", new ActionHandler() {

            @Override
            public void run(Map<String, Object> info) {
                float fontSizeFactor = getFontSizeFactor();
                if (fontSizeFactor < 3.0f) {
                    fontSizeFactor *= 1.25;
                    setFontSizeFactor(fontSizeFactor);
                }

                // Runs even when the bound stopped the change, so the stored factor is still
                // pushed to the page.
                applyFontSizeFactor();
            }

        });

        // Starting from 1.0, decreases give 0.8, 0.64, 0.512, 0.41 and 0.328, and stop there
        // because 0.328 is not above 0.33.
        this.handleInternalAction("decrease_font_size", new ActionHandler() {

            @Override
            public void run(Map<String, Object> info) {
                float fontSizeFactor = getFontSizeFactor();
                if (fontSizeFactor > 0.33) {
                    fontSizeFactor /= 1.25;
                    setFontSizeFactor(fontSizeFactor);
                }

                applyFontSizeFactor();
            }

        });
    }

    private void applyFontSizeFactor() {
        // Posted to the main queue because WebView settings belong to the UI thread. Text zoom is
        // a percentage, so a factor of 1.25 becomes 125.
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null && mWebViewIsLoaded) {
                    mWebView.getSettings().setTextZoom((int) (getFontSizeFactor() * 100f));
                } else {
                    // With no loaded page the factor waits. onPageFinished reapplies any factor
                    // other than 1.
                    mShouldApplyFontSizeFactorOnLoad = true;
                }
            }
        }, false);
    }

    private void startLoadingURL(String url) {
        mLoadingUrl = url;
        // The captured copy identifies this request. Every callback below checks it against
        // mLoadingUrl before touching the view.
        final String loadingUrl = mLoadingUrl;
        // Disk and network reads run on this named background queue, not the main thread.
        TaskManager logicTask = TaskManager.byName("mlwidget+web");
        logicTask.add(new Runnable() {

            @Override
            public void run() {
                // Attempt to load local data first, if allowed
                if (shouldLoadFromDiskIfExists() && !isFileURL(loadingUrl)) {
                    // Reads the store's copy of the page. If it exists it is rendered when still
                    // current, and the method returns unless the widget asks to reload. In that
                    // case the file or network path below also runs and replaces the page.
                    String uri = getStore().getURL(loadingUrl);
                    String content = Strings.getStringFromURL(uri);
                    if (content != null) {
                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                        if (isCurrentWebView) {
                            onLoadPageDataSuccess(content, 200, loadingUrl, false);
                        }

                        if (!shouldReloadAfterReadingFromDisk()) {
                            return;
                        }
                    }
                }


                if (isFileURL(loadingUrl)) {
                    String content = Strings.getStringFromURL(loadingUrl);
                    if (content != null) {
                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                        if (isCurrentWebView) {
                            onLoadPageDataSuccess(content, 200, loadingUrl, false);
                        }
                    } else {
                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                        if (isCurrentWebView) {
                            onLoadPageDataError("unable to load local data " + loadingUrl, 404, loadingUrl, false);
                        }
                    }
                } else {
                    // In strict mode the page text is downloaded so it can be rendered with
                    // injected tags. Otherwise the WebView loads the URL itself.
                    if (Booleans.asBoolean(mParams.get("strict"))) {
                        DownloadFileTask downloadTask = new DownloadFileTask(loadingUrl, new DownloadFileTask.DownloadFileTaskListener() {
                            @Override
                            public void onSuccess(String body, int statusCode) {
                                // Read again on completion because the params may have changed
                                // during the download. If strict was turned off in the meantime, a
                                // successful body falls back to a WebView load.
                                boolean strict = Booleans.asBoolean(mParams.get("strict"));

                                if (body != null) {
                                    // Only 2xx bodies are rendered. For example, a 404 reply with
                                    // a body fires "error" with status 404.
                                    if (statusCode >= 200 && statusCode < 300) {
                                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                                        if (isCurrentWebView) {
                                            if (strict) {
                                                onLoadPageDataSuccess(body, statusCode, loadingUrl, false);
                                            } else {
                                                loadFromWebView(loadingUrl);
                                            }
                                        }
                                    } else {
                                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                                        if (isCurrentWebView) {
                                            onLoadPageDataError("Unable to load " + loadingUrl, statusCode, loadingUrl, false);
                                        }
                                    }
                                } else { // body == null
                                    // With no body, strict mode reports an error. Otherwise the
                                    // WebView retries the URL without the current-request check
                                    // used elsewhere.
                                    if (strict) {
                                        boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                                        if (isCurrentWebView) {
                                            onLoadPageDataError("Unable to load " + loadingUrl, statusCode, loadingUrl, false);
                                        }
                                    } else {
                                        loadFromWebView(loadingUrl);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Object error, int statusCode) {
                                boolean isCurrentWebView = loadingUrl.equals(mLoadingUrl);

                                if (isCurrentWebView) {
                                    onLoadPageDataError("Unable to load " + loadingUrl, statusCode, loadingUrl, false);
                                }
                            }
                        });

                        if (sUserAgentString != null) {
                            downloadTask.setUserAgent(sUserAgentString);
                        }
                        downloadTask.start();
                    } else {
                        loadFromWebView(loadingUrl);
                    }
                }
            }
        }, false);
    }

    private void createWebView(String url) {
        // Clearing mLoadingUrl makes every background callback still pending compare against null,
        // so none of them replaces the view being built here.
        mLoadingUrl = null;
        mWebViewIsLoaded = false;

        clearWebView();
        mWebView = new WebView(getContext());

        // The preset turns on plugins, file and content access, and a chrome client. Each setter
        // is wrapped because a platform lacking the method throws NoSuchMethodError, which would
        // otherwise abort setup. Every other preset gets a software layer instead.
        if ("dailymotion".equals(mParams.get("preset"))) {
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            try {
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            } catch (NoSuchMethodError e) {
            }
            try {
                mWebView.getSettings().setAllowFileAccess(true);
            } catch (NoSuchMethodError e) {
            }
            try {
                mWebView.getSettings().setAllowContentAccess(true);
            } catch (NoSuchMethodError e) {
            }
            try {
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            } catch (NoSuchMethodError e) {
            }
            mWebView.setWebChromeClient(new WebChromeClient() {
            });
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                // Under this preset every navigation is loaded in the same view and never reaches
                // the widget's own URL handling.
                if ("dailymotion".equals(mParams.get("preset"))) {
                    view.loadUrl(request);
                    return true;
                }

                return ((com.evdarix.ml451.core.widget.widgets.components.web.WebWidgetView) mSelf).shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // Marks the page as loaded, relayouts, reapplies zoom if it is not 1, and fires
                // "load" with the last status.
                mWebViewIsLoaded = true;
                mSelf.requestLayout();
                mLoadedUrl = mLoadingUrl;

                if (getFontSizeFactor() != 1) {
                    applyFontSizeFactor();
                }

                triggerWidgetEvent("load", Maps.asMap("status", mLastStatus));
            }

        });

        // A 1x1 placeholder that stays until a computed size is known. layoutSubviews resizes the
        // view on later passes.
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

        // Padding is subtracted from the widget's computed size. The frame is applied only when
        // both sides are positive.
        Rect frame = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, (int) extended().getComputedWidth(), (int) extended().getComputedHeight()));
        if (frame.width() > 0 && frame.height() > 0) {
            mWebView.getLayoutParams().width = frame.width();
            mWebView.getLayoutParams().height = frame.height();
            mWebView.setX(frame.left);
            mWebView.setY(frame.top);
        }

        if ("transparent".equals(mParams.get("background"))) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mWebView.setBackgroundColor(Color.WHITE);
        }

        // The bridge is exposed to page scripts as ml_web_bridge, and JavaScript is enabled,
        // unless "disable" is exactly "javascript".
        if (!"javascript".equals(mParams.get("disable"))) {
            BridgeJavascriptInterface bridgeJavascriptInterface = new BridgeJavascriptInterface();
            mWebView.addJavascriptInterface(bridgeJavascriptInterface, "ml_web_bridge");
            mWebView.getSettings().setJavaScriptEnabled(true);
        }

        // Overscroll is turned off only when "bounces" is present and false. An absent key keeps
        // the platform default.
        if (mParams.containsKey("bounces") && !Booleans.asBoolean(mParams.get("bounces"))) {
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Overview mode is off in both branches, so "scale" only toggles the wide viewport.
        if (Booleans.asBoolean(mParams.get("scale"))) {
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setUseWideViewPort(true);
        } else {
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setUseWideViewPort(false);
        }

        if (Booleans.asBoolean(mParams.get("scrollbar"))) {
            mWebView.setHorizontalScrollBarEnabled(true);
            mWebView.setVerticalScrollBarEnabled(true);
        } else {
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
        }

        String url2 = url;
        if (url2 == null) {
            url2 = mDataSource.getDirectoryPath();
        }

    }

    private void loadFromWebView(final String loadingUrl) {
        mIsLoadedFromWebView = true;
        // The status is fixed at 200 because this path never sees an HTTP status.
        mLastStatus = 200;

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                createWebView(loadingUrl);

                mWebView.loadUrl(loadingUrl);
                // These run after createWebView and so take precedence. On this path JavaScript is
                // on and wide viewport is off, whatever "disable" and "scale" say.
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setBuiltInZoomControls(false);
                mWebView.getSettings().setLoadWithOverviewMode(false);
                mWebView.getSettings().setUseWideViewPort(false);
                mWebView.getSettings().setJavaScriptEnabled(true);

                addView(mWebView);
                requestLayout();
            }
        }, false);
    }

    private void onLoadPageDataSuccess(String baseString, int status, final String loadingUrl, boolean isUrlReady) {
        mIsLoadedFromWebView = false;
        mLastStatus = status;

        String source = baseString;
        List<String> tags = new ArrayList<String>();
        {
            // A single value is wrapped in a list, and entries that are not Strings are ignored. A
            // single-line value ending in .css becomes a link tag with its path resolved like the
            // source; "theme.css" gives href = directory + "/theme.css". Anything else becomes an
            // inline style block.
            Object stylesheets = mParams.get("stylesheet");
            if (stylesheets != null) {
                if (!(stylesheets instanceof List)) {
                    Object tmp = stylesheets;
                    stylesheets = new ArrayList<Object>();
                    ((List<Object>) stylesheets).add(tmp);
                }
                for (Object stylesheetObject : (List<Object>) stylesheets) {
                    if (stylesheetObject instanceof String) {
                        String tag = null;
                        String stylesheet = (String) stylesheetObject;
                        if (!stylesheet.contains("\n") && stylesheet.endsWith(".css")) {
                            Object path = stylesheet;
                            String pathString = null;
                            if (path instanceof String) {
                                if (((String) path).startsWith("http://") || ((String) path).startsWith("https://") || ((String) path).startsWith("file://")) {
                                    pathString = (String) path;
                                } else {
                                    pathString = mDataSource.getDirectoryPath() + "/" + path;
                                }
                            }

                            tag = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + pathString + "\" />";
                            tags.add(tag);
                        } else {
                            tag = "<style type=\"text/css\">\n" + stylesheet + "\n</style>";
                            tags.add(tag);
                        }
                    }
                }
            }
        }

        {
            // Same rules as the stylesheets: single-line .js values become script src tags, and
            // other text is inlined.
            Object javascripts = mParams.get("javascript");
            if (javascripts != null) {
                if (!(javascripts instanceof List)) {
                    Object tmp = javascripts;
                    javascripts = new ArrayList<Object>();
                    ((List<Object>) javascripts).add(tmp);
                }
                for (Object javascriptObject : (List<Object>) javascripts) {
                    if (javascriptObject instanceof String) {
                        String tag = null;
                        String javascript = (String) javascriptObject;
                        if (!javascript.contains("\n") && javascript.endsWith(".js")) {
                            Object path = javascript;
                            String pathString = null;
                            if (path instanceof String) {
                                if (((String) path).startsWith("http://") || ((String) path).startsWith("https://") || ((String) path).startsWith("file://")) {
                                    pathString = (String) path;
                                } else {
                                    pathString = mDataSource.getDirectoryPath() + "/" + path;
                                }
                            }

                            tag = "<script type=\"text/javascript\" src=\"" + pathString + "\"></script>";
                            tags.add(tag);
                        } else {
                            tag = "<script type=\"text/javascript\">\n" + javascript + "\n</script>";
                            tags.add(tag);
                        }
                    }
                }
            }
        }

        // Image sources that exist in the "mlwidget" store are swapped for the store's URL. The
        // swap replaces every occurrence of that text in the page, and store URLs containing % are
        // skipped.
        List<String> imgURLs = getImageUrlsWithHTML(source);
        KeyedStore ks = KeyedStore.byName("mlwidget");
        for (String path : imgURLs) {
            if (ks.URLableDataExists(path)) {
                String url = ks.getURL(path);
                if (url != null && !url.contains("%")) {
                    source = source.replace(path, url);
                }
            }
        }

        // Tags go just before the first </head>. A page without one receives none of them.
        int i = source.indexOf("</head>");
        if (i != -1) {
            String mod = source.substring(0, i) + Strings.join(tags, "\n") + source.substring(i);
            source = mod;
        }

        final String finalSource = source;
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                createWebView(loadingUrl);

                // The base URL resolves relative links. The preset overrides it, and a null URL,
                // as with inline markup, falls back to the data source directory.
                String baseUrl = loadingUrl;
                if ("dailymotion".equals(mParams.get("preset"))) {
                    baseUrl = "http://www.dailymotion.com";
                }

                if (baseUrl == null) {
                    baseUrl = mDataSource.getDirectoryPath();
                }

                mWebView.loadDataWithBaseURL(baseUrl, finalSource, "text/html", "UTF-8", null);
                addView(mWebView);
                requestLayout();
            }
        }, false);
    }

    private void onLoadPageDataError(Object error, int status, final String loadingUrl, boolean isUrlReady) {
        // Failures are reported only as an "error" event carrying the message and status.
        triggerWidgetEvent("error", Maps.asMap("error", error, "status", status));
    }

    private float getFontSizeFactor() {
        // Stored under a per-widget key. A missing or non-positive value reads as 1.
        float f = Numbers.asFloat(UserDefaults.load(getContext(), "WebWidgetView_font_" + getWid()));
        if (f <= 0) {
            f = 1f;
        }
        return f;
    }

    private void setFontSizeFactor(float f) {
        if (f <= 0) {
            f = 1f;
        }

        final String key = "WebWidgetView_font_" + getWid();

        // Saves at most once per key in any 500 ms window. With two quick increases from 1.0, the
        // first stores 1.25; the second computes 1.5625, is skipped, and applyFontSizeFactor then
        // applies the stored 1.25.
        if (sLastFontSizeUpdates.get(key) == null) {
            sLastFontSizeUpdates.put(key, 1);

            UserDefaults.save(getContext(), key, f);
            // The key is removed on the activity handler after 500 ms, which opens the window
            // again.
            getActivityHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sLastFontSizeUpdates.remove(key);
                }
            }, 500);
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        if (mWebView != null) {
            // Applies the padding-reduced frame on every layout pass. Unlike createWebView, there
            // is no check for a positive size here.
            Rect frame = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));
            mWebView.getLayoutParams().width = frame.width();
            mWebView.getLayoutParams().height = frame.height();
            mWebView.setX(frame.left);
            mWebView.setY(frame.top);

            if (mShouldFit && mWebViewIsLoaded) {

            }
        }
    }

    private boolean isFileURL(String url) {
        // Null-safe, so a null URL simply counts as not a file URL.
        return url != null && url.startsWith("file://");
    }

    private void clearWebView() {
        // mWebView is set to null before teardown, so code running afterwards sees no view.
        // Detaching the client stops the old view from firing onPageFinished before it is stopped
        // and destroyed.
        final WebView wv = mWebView;
        if (wv != null) {
            mWebView = null;

            ViewParent parent = wv.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(wv);
            }

            wv.setWebViewClient(null);
            wv.stopLoading();

            wv.destroy();
        }
    }

    private List<String> getImageUrlsWithHTML(String html) {
        // Returns sources in document order, with duplicates kept.
        List<String> links = new ArrayList<String>();

        Matcher matcher = sRegex.matcher(html);
        while (matcher.find()) {
            String url = html.substring(matcher.start(1), matcher.end(1));

            links.add(url);
        }

        return links;
    }

    /**
     * Page scripts call ml_web_bridge.trigger(name, json). The JSON text is decoded with JSONIC
     * and passed as the event data. Android invokes this on a WebView background thread, not the
     * main thread.
     */
    private class BridgeJavascriptInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void trigger(String eventName, String extra) {
            triggerWidgetEvent(eventName, JSON.decode(extra));
        }
    }

    /**
     * Links in the app's custom scheme become widget events. ".../catalog" fires "close", and
     * ".../leafmode/12" fires "open_reader" with page 12. Any other URL is intercepted only when
     * the "on" map has a "request" entry. Returning false lets the WebView navigate normally.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String request) {
        boolean handled = false;

        if (request != null) {
            if (request.startsWith("evdarix://catalog")) {
                triggerWidgetEvent("close", null);
                handled = true;
            } else if (request.startsWith("evdarix://reader/leafmode/")) {
                int page = Numbers.asInt(request.substring("evdarix://reader/leafmode/".length()));
                triggerWidgetEvent("open_reader", Maps.asMap("page", page));
                handled = true;
            } else {
                if (mParams.get("on") instanceof Map && ((Map<String, Object>) mParams.get("on")).containsKey("request")) {
                    triggerWidgetEvent("request", Maps.asMap("url", request));
                    handled = true;
                }
            }
        }

        return handled;
    }
}
