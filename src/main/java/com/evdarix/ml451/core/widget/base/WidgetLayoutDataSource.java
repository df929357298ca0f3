/*
 * Loads a JSON layout file into a map of parsed instructions keyed by entry name plus device,
 * orientation and shape qualifiers, and builds from it the root widget that fits the current
 * screen. The constructor sets up the root environment (current activity, this data source,
 * session, default functions, a full-screen layout) and the default type-to-class mapping. It
 * initialises the shared image loader if needed, then reads and parses the file. getRootWidget
 * picks a key with getAvailableWidgetName and computes that instruction in a copy of the
 * environment sized to the display. release empties the instruction map.
 */
package com.evdarix.ml451.core.widget.base;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.evdarix.ml451.core.widget.widgets.components.dots.DotsWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.image.ImageWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.issue.IssueWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.loader.LoaderWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.textfield.TextFieldWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.textimageview.TextImageView;
import com.evdarix.ml451.core.widget.widgets.components.video.BrightcoveVideoWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.video.DailymotionWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.web.WebWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.ZoomerLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.container.ContainerLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.container.LegacyContainerLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.drawer.DrawerLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.grid.GridLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.linear.LinearLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.scroller.ScrollerLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.stack.StackLayoutWidgetView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.arnx.jsonic.JSON;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A layout file, <dir>/<name>.<ext>: a JSON object of widget entries keyed
 * "name[@device+orientation+shape]". Each entry is parsed into an instruction; the data source
 * also holds the root environment the widgets compute in and the type-to-class mapping.
 */
public class WidgetLayoutDataSource extends ExtendedObject {

    /** The widget classes, registered under the type their class name gives. */
    private static final Class[] WIDGET_CLASSES = {
            LabelWidgetView.class, ImageWidgetView.class, IssueWidgetView.class, DotsWidgetView.class,
            LoaderWidgetView.class, TextImageView.class, BrightcoveVideoWidgetView.class, DailymotionWidgetView.class,
            WebWidgetView.class, TextFieldWidgetView.class, ZoomerLayoutWidgetView.class, ContainerLayoutWidgetView.class,
            LegacyContainerLayoutWidgetView.class, DrawerLayoutWidgetView.class, GridLayoutWidgetView.class,
            LinearLayoutWidgetView.class, ScrollerLayoutWidgetView.class, StackLayoutWidgetView.class, GlobalWidget.class
    };

    /**
     * The first matching suffix is cut and the search stops, so longer suffixes must come before
     * the shorter ones they end with: "LinearLayoutWidgetView" gives "linear", not "linearlayout",
     * and "TextImageView" reaches "View" and gives "textimage".
     */
    private static final String[] CLASS_SUFFIXES = { "LayoutWidgetView", "VideoWidgetView", "WidgetView", "Widget", "View" };

    private final String mDirectoryPath;
    private final String mRootWidgetName;
    private final String mExtension;
    private final InstructionsEngineEnvironment mEnv;
    /**
     * Single calls such as get, put and containsKey are synchronized; iterating it is not. After
     * loading, every key has an "@" qualifier part.
     */
    private final Map<String, Object> mWidgetLayoutInfos = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Starts as the default mapping and can be replaced through setParamsMapping.
     */
    private WidgetParamsMapping mParamsMapping;

    public WidgetLayoutDataSource(String directoryPath, String rootWidgetName, String fileName, String extension, Session session) {
        mDirectoryPath = directoryPath;
        mRootWidgetName = rootWidgetName;
        mExtension = extension;

        mEnv = new InstructionsEngineEnvironment();
        mEnv.activity = ML451Activity.getCurrent();
        mEnv.dataSource = this;
        mEnv.context = session;
        mEnv.directoryPath = directoryPath;
        mEnv.functions = DynamicFunctionsManager.withDefaultFunctions();
        // The root layout fills its parent; getRootWidget sizes a copy of the environment to the
        // display instead of changing this one.
        mEnv.layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mParamsMapping = getDefaultParamsMapping();

        // The image widgets share the image loader, which must be set up once before any loads.
        if (!ImageLoader.getInstance().isInited() && mEnv.activity != null) {
            // With no current activity the loader is left uninitialised here. Once it is
            // initialised, later data sources keep the first configuration.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(mEnv.activity.getApplicationContext())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisc(true).build())
                    .build());
        }

        // fileName is used only here. A missing or unreadable file, or JSON whose top level is not
        // an object, leaves the map empty, so getRootWidget returns null.
        String data = getData(directoryPath, fileName, extension, null);
        if (data != null) {
            Object decoded = JSON.decode(data);
            if (decoded instanceof Map) {
                InstructionParser parser = new InstructionParser();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) decoded).entrySet()) {
                    // Unqualified names get the match-anything qualifier: "main" becomes
                    // "main@*+*+*". If both "main" and "main@*+*+*" appear, the one iterated last
                    // overwrites the other.
                    String key = entry.getKey().indexOf('@') < 0 ? entry.getKey() + "@*+*+*" : entry.getKey();
                    Object value = entry.getValue();
                    // A widget entry without its own "__name" is given the name part of its key,
                    // "main" for "main@p+l+*". The entry is copied into a new HashMap first, so
                    // the decoded map is left unchanged.
                    if (value instanceof Map && ((Map) value).containsKey("__is_widget") && !((Map) value).containsKey("__name")) {
                        value = new HashMap<String, Object>((Map<String, Object>) value);
                        ((Map<String, Object>) value).put("__name", key.substring(0, key.indexOf('@')));
                    }
                    // Widget instructions get the full qualified key as their computed name; other
                    // instructions are stored without one.
                    RunnableInstruction instruction = parser.getRunnableInstruction(value);
                    if (instruction instanceof WidgetRunnableInstruction) {
                        ((WidgetRunnableInstruction) instruction).setComputedName(key);
                    }
                    // Every entry is stored, whatever it parsed to; getRootWidget returns null for
                    // a key whose value is not a RunnableInstruction.
                    mWidgetLayoutInfos.put(key, instruction);
                }
            }
        }
    }

    /** The widget type of a class: its simple name without the widget suffix, in lower case. */
    static String getTypeForClass(Class widgetClass) {
        String name = widgetClass.getSimpleName();
        for (String suffix : CLASS_SUFFIXES) {
            // The length test keeps a class named exactly like a suffix from becoming empty; it is
            // lower-cased whole.
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return name.toLowerCase();
    }

    private static WidgetParamsMapping getDefaultParamsMapping() {
        WidgetParamsMapping mapping = new WidgetParamsMapping();
        for (Class widgetClass : WIDGET_CLASSES) {
            // Each class is registered with a one-entry map whose "type" is its derived type, e.g.
            // "image" for ImageWidgetView.
            mapping.addWidgetClass(widgetClass, Maps.asMap("type", getTypeForClass(widgetClass)));
        }
        return mapping;
    }

    /** The text of <directoryPath>/<name>.<extension>, or null when it can't be read. */
    public static String getData(String directoryPath, String name, String extension, Object options) {
        // A null or empty extension adds no dot, giving "dir/name"; otherwise "dir/name.json" for
        // extension "json".
        String url = directoryPath + "/" + name + (extension == null || extension.length() == 0 ? "" : "." + extension);
        InputStream stream = Files.getStreamFromURL(url);
        if (stream == null) {
            return null;
        }
        return Strings.convertStreamToString(stream);
    }

    public String getDirectoryPath() {
        return mDirectoryPath;
    }

    public String getExtension() {
        return mExtension;
    }

    public InstructionsEngineEnvironment getEnv() {
        return mEnv;
    }

    public Map<String, Object> getWidgetLayoutInfos() {
        // The live map is returned, so callers see later changes and their own changes reach this
        // data source.
        return mWidgetLayoutInfos;
    }

    public WidgetParamsMapping getParamsMapping() {
        return mParamsMapping;
    }

    public void setParamsMapping(WidgetParamsMapping paramsMapping) {
        mParamsMapping = paramsMapping;
    }

    /**
     * The key of the entry name that best fits: the one matching the most of device ('p' phone,
     * 't' tablet), orientation ('p', 'l') and shape ('v' when the layout is not wider than high,
     * else 'h'), '*' matching any; device counts before orientation, orientation before shape.
     */
    public String getAvailableWidgetName(String name, char device, char orientation, char shape) {
        String best = null;
        int bestScore = -1;
        // Each qualifier is tried as given, then as '*', giving eight candidate keys.
        char[][] options = { { device, '*' }, { orientation, '*' }, { shape, '*' } };
        for (char d : options[0]) {
            for (char o : options[1]) {
                for (char s : options[2]) {
                    String key = name + "@" + d + "+" + o + "+" + s;
                    if (mWidgetLayoutInfos.containsKey(key)) {
                        // The weights 4, 2 and 1 make a device match outweigh orientation plus
                        // shape (2+1=3). For a phone in portrait with a tall screen, given
                        // "main@p+*+*" (4) and "main@*+p+v" (3), the first wins. The eight scores
                        // are all different, so there are no ties.
                        int score = (d != '*' ? 4 : 0) + (o != '*' ? 2 : 0) + (s != '*' ? 1 : 0);
                        if (score > bestScore) {
                            best = key;
                            bestScore = score;
                        }
                    }
                }
            }
        }
        // The fallback is returned even when that key is absent; getRootWidget then finds nothing
        // and returns null.
        return best != null ? best : name + "@*+*+*";
    }

    /** Builds the root widget for the current device and screen. */
    public WidgetView getRootWidget() {
        DisplayMetrics metrics = DeviceInfo.getMetrics();
        InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mEnv);
        // The root widget gets the display size in pixels, while the shared environment keeps its
        // full-screen layout.
        env.layout = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        // A square screen counts as tall ('v'), since width equals height.
        String key = getAvailableWidgetName(mRootWidgetName, DeviceInfo.isPhone() ? 'p' : 't', DeviceInfo.isPortrait() ? 'p' : 'l',
                metrics.widthPixels <= metrics.heightPixels ? 'v' : 'h');
        Object instruction = mWidgetLayoutInfos.get(key);
        // A missing key or a value that is not an instruction gives null rather than a failed
        // cast.
        if (!(instruction instanceof RunnableInstruction)) {
            return null;
        }
        return (WidgetView) ((RunnableInstruction) instruction).getComputedObject(env, Collections.<String, Object>emptyMap());
    }

    @Override
    public boolean release() {
        // Only the instructions are dropped; the environment and mapping stay, and getRootWidget
        // returns null afterwards.
        mWidgetLayoutInfos.clear();
        return super.release();
    }
}
