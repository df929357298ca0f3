/*
 * Runs the native side of a UI that a script drives. A JavaScript bridge loaded from a root URL
 * sends batches of instructions, which are parsed and then dispatched on the handler thread to
 * create, start and destroy native objects built by pluggable generators. Every object sits in a
 * registry keyed by integer id, with optional selector ids and classes, and native code answers by
 * posting RUN_CALLBACK and other instructions back through the dispatcher. It also keeps a stack
 * of pushed activities and closable views that decides the current activity, reactive session
 * callbacks that re-register after invalidation, and a touch-lock counter.
 */
package com.evdarix.ml451.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.androidquery.AQuery;
import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import org.arakhne.afc.references.WeakArrayList;
import com.evdarix.ml451.v2.core.actions.AlertAction;
import com.evdarix.ml451.v2.core.actions.HTTPAction;
import com.evdarix.ml451.v2.core.actions.OpenAction;
import com.evdarix.ml451.v2.core.actions.PromptAction;
import com.evdarix.ml451.v2.core.actions.PushActivityAction;
import com.evdarix.ml451.v2.core.actions.PushModalAction;
import com.evdarix.ml451.v2.core.adapter.SessionAdapterBridge;
import com.evdarix.ml451.v2.core.application.BaseApplication;
import com.evdarix.ml451.v2.core.callbacks.CallbackId;
import com.evdarix.ml451.v2.core.callbacks.EventReceiver;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.constants.AssetType;
import com.evdarix.ml451.v2.core.constants.FilterType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.containers.WidgetModalView;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.generators.ActionGenerator;
import com.evdarix.ml451.v2.core.generators.ApplicationGenerator;
import com.evdarix.ml451.v2.core.generators.AssetGenerator;
import com.evdarix.ml451.v2.core.generators.FilterGenerator;
import com.evdarix.ml451.v2.core.generators.ObjectGenerator;
import com.evdarix.ml451.v2.core.generators.WidgetGenerator;
import com.evdarix.ml451.v2.core.instructions.InstructionDispatcher;
import com.evdarix.ml451.v2.core.interfaces.Action;
import com.evdarix.ml451.v2.core.interfaces.Application;
import com.evdarix.ml451.v2.core.interfaces.Asset;
import com.evdarix.ml451.v2.core.interfaces.Closable;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.ObjectIdHolder;
import com.evdarix.ml451.v2.core.interfaces.OnDestroyListener;
import com.evdarix.ml451.v2.core.interfaces.OnStartListener;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.core.javascript.JavascriptBridge;
import com.evdarix.ml451.v2.core.javascript.WebViewJavascriptBridge;
import com.evdarix.ml451.v2.core.reader.LegacyReaderActivity;
import com.evdarix.ml451.v2.core.utils.Config;
import com.evdarix.ml451.v2.widgets.ActivityIndicatorWidget;
import com.evdarix.ml451.v2.widgets.CoverFlowWidget;
import com.evdarix.ml451.v2.widgets.DrawerWidget;
import com.evdarix.ml451.v2.widgets.EmptyWidget;
import com.evdarix.ml451.v2.widgets.HorizontalLinearWidget;
import com.evdarix.ml451.v2.widgets.HorizontalListWidget;
import com.evdarix.ml451.v2.widgets.HorizontalPagerWidget;
import com.evdarix.ml451.v2.widgets.ImageWidget;
import com.evdarix.ml451.v2.widgets.RichImageWidget;
import com.evdarix.ml451.v2.widgets.SelectWidget;
import com.evdarix.ml451.v2.widgets.TextFieldWidget;
import com.evdarix.ml451.v2.widgets.TextWidget;
import com.evdarix.ml451.v2.widgets.VerticalGridWidget;
import com.evdarix.ml451.v2.widgets.VerticalLinearWidget;
import com.evdarix.ml451.v2.widgets.VerticalListWidget;
import com.evdarix.ml451.v2.widgets.WebWidget;
import com.evdarix.ml451.v2.widgets.ZonesWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class Bridge {

    public static final String TAG = "451/Bridge";
    public static final boolean DEBUG = true;

    /**
     * Custom type numbers start at these bases, one base per kind, each leaving
     * CUSTOM_RANGE_LENGTH numbers before the next base; createObject reads a number back into its
     * kind by testing which [start, start + 10000) window holds it, and a number of 10000 or more
     * outside every window is treated as a custom object.
     */
    public static final int CUSTOM_WIDGET_RANGE_START = 10000;
    public static final int CUSTOM_ASSET_RANGE_START = 20000;
    public static final int CUSTOM_ACTION_RANGE_START = 30000;
    public static final int CUSTOM_FILTER_RANGE_START = 40000;
    public static final int CUSTOM_OBJECT_RANGE_START = 50000;
    /**
     * Width of each custom window and also the threshold in createObject: a type number below it
     * is read as a built-in ObjectType ordinal, one at or above it as a custom number.
     */
    public static final int CUSTOM_RANGE_LENGTH = 10000;

    /**
     * Called once, on the first sendInstructions call from the script; whichever listener is set
     * at that moment is the one notified, and later calls never notify again.
     */
    public static interface BridgeListener {
        public abstract void onInitializeSuccess();
    }

    /**
     * Built in the static initializer, so the constructor runs when the class is first loaded; at
     * that point ML451Activity.getCurrent() must return an activity, and the loading thread must
     * have a Looper for the Handler the constructor creates.
     */
    private static final Bridge sInstance;
    
    private BridgeListener mListener;
    private Application mApplication;
    /**
     * Guards initialize() so the image loader, script bridge, constants and file listing are set
     * up once.
     */
    private boolean mInitialized = false;
    private String mRootURL;
    private TaskManager mTaskManager = TaskManager.byName("bridge");
    /**
     * Set true by the first sendInstructions call and never reset.
     */
    private boolean mIsReady = false;
    private KeyedStore mKeyedStore = KeyedStore.byName("ml451");

    /**
     * Actions from addDelayedAction wait here until the end of the next performDelayedActions pass
     * moves them into mDelayedActions; they run on the pass after that.
     */
    private List<Runnable> mJustAddedDelayedActions = new ArrayList<Runnable>();
    private List<Runnable> mDelayedActions = new ArrayList<Runnable>();

    static {
        sInstance = new Bridge();
    }

    private Bridge() {
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                // Thread.MAX_PRIORITY - 1 is 9; the change applies to whichever thread the
                // "bridge" task manager uses to run this task, not necessarily the thread building
                // the Bridge.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
            }

        }, false);
        
        // The application context is taken from the activity current at class load and kept, while
        // getContext() follows the current activity instead.
        mApplicationContext = ML451Activity.getCurrent().getApplicationContext();
        mSession = Session.byName("widgets");
        mHandler = new Handler();
        // The dispatcher receives this instance before construction finishes; every
        // postInstruction call in this class goes through it.
        mInstructionDispatcher = new InstructionDispatcher(this);
        mSessionAdapterBridge = new SessionAdapterBridge(mSession);
        // setRootURL appends to this config and initialize() writes its data into the script as
        // CONFIG.
        mConfig = Config.config();
        
        // Default generators are installed here, before initialize() can ever let an instruction
        // reach createObject.
        setupDefaultGenerators();

        // Starts the self-rescheduling 50 ms loop that drains delayed actions for as long as the
        // handler's looper runs.
        performDelayedActions();
    }
    
    /**
     * Runs a snapshot of mDelayedActions, then promotes the just-added list, then reposts itself
     * 50 ms later. Copying and clearing before running means an action that calls addDelayedAction
     * lands in mJustAddedDelayedActions, not in the list being iterated. Example: an action added
     * between ticks A and B is promoted at the end of B and runs at tick C, about 50 to 100 ms
     * after it was added. An action that throws ends the pass before the repost, and the rest of
     * the snapshot is lost since the list was already cleared.
     */
    protected void performDelayedActions() {
        if (mDelayedActions.size() > 0) {
            List<Runnable> actions = new ArrayList<Runnable>(mDelayedActions);
            mDelayedActions.clear();
            for(Runnable r : actions) {
                r.run();   
            }    
        }
        if (mJustAddedDelayedActions.size() > 0) {
            mDelayedActions.addAll(mJustAddedDelayedActions);
            mJustAddedDelayedActions.clear();
        }
        getHandler().postDelayed(new Runnable() { 
           @Override
            public void run() {
                performDelayedActions();  
            }    
        }, 50);
    }
    
    /**
     * Does not run the action now; see performDelayedActions for the wait of one full tick before
     * it runs.
     */
    public void addDelayedAction(Runnable action) {
        mJustAddedDelayedActions.add(action);
    }
    
    public KeyedStore getKeyedStore() {
        return mKeyedStore;
    }

    /**
     * Returns the instance built at class load; there is no lazy creation and no reset.
     */
    public static Bridge getInstance() {
        return sInstance;
    }
    
    public boolean isReady() {
        return mIsReady;
    }
    
    public void setListener(BridgeListener listener) {
        mListener = listener;
    }
    
    /**
     * Counts registry entries that are Widgets and view-to-widget mappings, logs both, and once
     * started reposts itself every 1000 ms, walking every registered object on each pass.
     */
    private void checkNumberOfWidgets() {
        int numWidgets = 0;
        for(Object object : mObjectsByObjectId.values()) {
            if (object instanceof Widget) {
                ++numWidgets;
            }
        }
        int numViews = mWidgetsByView.size();
        Log.i(TAG, "Views: " + numViews + " Widgets: " + numWidgets);
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                checkNumberOfWidgets();
            }

        }, 1000);
    }

    private Session mSession;
    public Session getSession() {
        return mSession;
    }

    private SessionAdapterBridge mSessionAdapterBridge;
    public SessionAdapterBridge getSessionAdapterBridge() {
        return mSessionAdapterBridge;
    }
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * loaded the class; instruction dispatch, the delayed-action loop and reactive callback
     * delivery all run there.
     */
    private Handler mHandler;
    
    public Handler getHandler() {
        return mHandler;
    }

    private InstructionDispatcher mInstructionDispatcher;
    private Context mApplicationContext;
    private Config mConfig;
    private JavascriptBridge mJavascriptBridge;

    public JavascriptBridge getJavascriptBridge() {
        return mJavascriptBridge;
    }

    /**
     * Returns the current activity rather than the application context, so the result changes as
     * activities are pushed and closed; initialize() hands it to the image loader configuration.
     */
    public Context getContext() {
        return getCurrentActivity();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Strips one trailing slash so later joins can add their own: "base/" becomes "base", while
     * "base//" keeps one slash. The config data file under the root is then appended, so this must
     * run before initialize() serializes the config into the script. A null argument throws on
     * endsWith.
     */
    public void setRootURL(String rootURL) {
        if (rootURL.endsWith("/")) {
            mRootURL = rootURL.substring(0, rootURL.length() - 1);
        } else {
            mRootURL = rootURL;
        }
        mConfig.appendData(mRootURL + "/config.data");
    }

    public String getRootURL() {
        return mRootURL;
    }

    /**
     * Requires setRootURL first, since the bridge, the listing URL and every script file path are
     * built from mRootURL. Custom types and instruction names must be registered before this call,
     * because their constants are written only here. Later calls return at once.
     */
    public void initialize() {
        
        if (mInitialized) {
            return;
        }
        // Set before any work, so a failure further down is not retried by a second call.
        mInitialized = true;

        // Makes disk caching the default for every image the shared ImageLoader displays.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getContext())
                .defaultDisplayImageOptions(displayImageOptions).build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        // The bridge is built from the root activity's application context and the root URL; its
        // listener asks the script to run its initialize function only after the bridge reports
        // success, and on failure only logs.
        mJavascriptBridge = new WebViewJavascriptBridge(getRootActivity().getApplicationContext(), mRootURL);
        mJavascriptBridge.setListener(new JavascriptBridge.JavascriptBridgeListener() {

            @Override
            public void onInitializeSuccess() {
                Log.i(TAG, "Javascript bridge initialized.");
                mJavascriptBridge.callJSFunction("initialize");
            }

            @Override
            public void onInitializeFailure() {
                Log.e(TAG, "Failed to initialize javascript bridge.");
            }

        });
        // Entry point for the script: each argument is one batch, a list of raw instructions, each
        // itself a list. A batch is parsed on the calling thread and dispatched later in a single
        // handler post, so instructions of one batch run in order and batches keep the order of
        // their posts.
        mJavascriptBridge.exposeNativeFunction("sendInstructions", new JavascriptBridge.NativeFunction() {

            @Override
            public void run(Object[] arguments) {
                List<Object> rawInstruction = null;
                for (Object argument : arguments) {
                    // An argument that is not a list of lists throws a ClassCastException out of
                    // run, skipping later arguments and the readiness step below.
                    List<List<Object>> rawInstructions = (List<List<Object>>) argument;

                    final List<Instruction> finalInstructionsToDispatch = new ArrayList<Instruction>(rawInstructions.size());
                    // Parsing stops at the first bad instruction: those before it are still
                    // dispatched, it and every later one in the batch are dropped, and
                    // rawInstruction holds the failing one for the log.
                    try {
                        for (List<Object> rawInstruction_ : rawInstructions) {
                            rawInstruction = rawInstruction_;
                            Instruction instruction = new Instruction(rawInstruction);
                            finalInstructionsToDispatch.add(instruction);
                        }
                    }
                    catch (final Throwable parseError) {
                        Log.e(TAG, "Error when parsing raw instruction: " + JSON.encode(rawInstruction), parseError);
                    }

                    // Dispatch is moved onto the handler's thread, the same thread that runs the
                    // delayed-action loop and reactive callback delivery.
                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            Instruction instruction = null;
                            // One failing instruction aborts the rest of its batch; the log names
                            // the object registered under its id at that moment.
                            try {
                                for (Instruction instruction_ : finalInstructionsToDispatch) {
                                    instruction = instruction_;
                                    mInstructionDispatcher.dispatchInstruction(instruction);
                                }
                            }
                            catch (final Throwable dispatchError) {
                                Log.e(TAG, "Error when dispatching instruction: " + instruction + ". object: " + get(instruction.objectId), dispatchError);
                            }
                        }

                    });

                }

                // Readiness is flagged once the batches are merely posted, so the listener can run
                // before any instruction of this first call has been dispatched.
                if (!mIsReady) {
                    mIsReady = true;
                    if (mListener != null) {
                        mListener.onInitializeSuccess();
                    }
                }
            }

        });
        
        
        // initialize static values
        //
        StringBuilder js = new StringBuilder();

        // config
        js.append("this.CONFIG=" + JSON.encode(mConfig.getData()) + ";\n");
        
        // object types
        //
        for (ObjectType objectType : ObjectType.values.VALUES) {
            // Built-in types are exposed by enum ordinal as TYPE_<NAME>=<ordinal>, so script and
            // native code agree only while the enum order holds; custom names use their numbers
            // from mIntegerByCustomType.
            js.append("this.TYPE_" + objectType.toString() + "=" + objectType.ordinal() + ";\n");
        }
        for(String customType : mGeneratorsForCustomObjectType.keySet()) {
            js.append("this.TYPE_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");    
        }
        
        // animation
        //
        for (AnimationType animationType : AnimationType.values.VALUES) {
            js.append("this.ANIMATION_" + animationType.toString() + "=" + animationType.ordinal() + ";\n");
        }

        // widget types
        //
        for (WidgetType widgetType : WidgetType.values.VALUES) {
            js.append("this.WIDGET_" + widgetType.toString() + "=" + widgetType.ordinal() + ";\n");
        }
        for(String customType : mGeneratorsForCustomWidgetType.keySet()) {
            js.append("this.WIDGET_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");    
        }

        // filter types
        //
        for (FilterType filterType : FilterType.values.VALUES) {
            js.append("this.FILTER_" + filterType.toString() + "=" + filterType.ordinal() + ";\n");
        }
        for(String customType : mGeneratorsForCustomFilterType.keySet()) {
            js.append("this.FILTER_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");    
        }

        // asset types
        //
        for (AssetType assetType : AssetType.values.VALUES) {
            js.append("this.ASSET_" + assetType.toString() + "=" + assetType.ordinal() + ";\n");
        }
        for(String customType : mGeneratorsForCustomAssetType.keySet()) {
            js.append("this.ASSET_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");    
        }

        // action types
        //
        for (ActionType actionType : ActionType.values.VALUES) {
            js.append("this.ACTION_" + actionType.toString() + "=" + actionType.ordinal() + ";\n");
        }
        for(String customType : mGeneratorsForCustomActionType.keySet()) {
            js.append("this.ACTION_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");    
        }


        // instruction types
        //
        for (InstructionType instructionType : InstructionType.values.VALUES) {
            js.append("this.INSTRUCTION_" + instructionType.toString() + "=" + instructionType.ordinal() + ";\n");
        }
        
        for(String customInstructionType : mCustomInstructionTypes) {
            js.append("this.INSTRUCTION_" + customInstructionType + "=" + mIntegerByCustomType.get(customInstructionType) + ";\n");    
        }
        
        // path constants P<i>, P<i>_<jj> and P<i>_<j/10>
        int i, j;
        // For i from 0 to 100, P<i> is 2000000000 + i*100. For i below 100 it also defines
        // P<i>_<jj> for j from 0 to 99 written with two digits (P3_07 = 2000000307), and for each
        // multiple of 10 from 10 to 90 a short alias with the same value (P3_4 = P3_40 =
        // 2000000340). P100 has no suffixed names, and P<i>_00 exists while P<i>_0 does not. The
        // largest value, 2000010000, fits in an int.
        for(i=0; i<=100; ++i) {
            int val = 2000000000 + i*100;
            js.append("this.P" + i + "=" + val + ";");
            if (i<100) {
                for(j=0; j<100; ++j) {
                    if (j<10) {
                        js.append("this.P" + i + "_0" + j + "=" + (val+j) + ";");
                    } else {
                        js.append("this.P" + i + "_" + j + "=" + (val+j) + ";");
                        if (j%10 == 0) {
                            js.append("this.P" + i + "_" + (j/10) + "=" + (val+j) + ";");        
                        }
                    }
                }    
            }
            js.append("\n");
        }
        
        // data path constants DP<i>
        for(i=0; i<=10000; ++i) {
            // DP0 through DP10000 take consecutive values from 2010000000 to 2010010000, one per
            // line, all above the largest P value.
            int val = 2010000000;
            js.append("this.DP" + i + "=" + (val+i) + ";");
            js.append("\n");
        }
        
        // All constants go to the bridge as one script, before the listed files are added and
        // before the bridge is initialized.
        mJavascriptBridge.executeJS(js.toString());

        // Reads the JSON listing at <root>/ml, whose "js" entry must be a list of paths relative
        // to the root. Decode and I/O errors are printed and leave ml null, which is logged below;
        // in each failure branch the bridge is never initialized.
        Map<String, Object> ml = null;
        try {
            String url = null;
            try {
                url = mRootURL + "/ml";
                InputStream mlStream = Files.getStreamFromURL(url);
                try {
                    ml = (Map<String, Object>) JSON.decode(mlStream);
                }
                finally {
                    // Closed in finally so a decode failure still releases the stream.
                    mlStream.close();
                }
            }
            catch (JSONException jsonError) {
                jsonError.printStackTrace();
            }
            catch (IOException ioError) {
                ioError.printStackTrace();
            }

            if (ml == null) {
                Log.e(TAG, "Unable to load js/coffee file listing at " + url);
            }
            else if ((!(ml.get("js") instanceof List<?>))) {
                Log.e(TAG, "No file listing in ml file at " + url);
            }
            else {
                // Each entry is joined to the root and only the path part of the parsed URI
                // becomes the File, so any scheme and host in the root are dropped from the file
                // path.
                for (String subPath : (List<String>) ml.get("js")) {
                    Log.d(TAG, "Add js/coffee file: " + mRootURL + "/" + subPath);
                    mJavascriptBridge.addFile(new File(Uri.parse(mRootURL + "/" + subPath).getPath()));
                }
                // Started only after every listed file has been added.
                mJavascriptBridge.initialize();
            }
        }
        catch (Throwable e) {
            // Also catches errors inside the listing loop, such as an entry that is not a string;
            // the bridge then stays uninitialized.
            Log.e(TAG, "Error when initializing bridge.", e);
        }
    }

    // root activity
    //
    public Activity getRootActivity() {
        return ML451Activity.getCurrent();
    }

    // integers assigned to custom types
    //
    private Map<String, Integer> mIntegerByCustomType = new HashMap<String, Integer>();
    /**
     * Reverse of mIntegerByCustomType, used by createObject to find a custom name from the type
     * number in params[0].
     */
    private Map<Integer, String> mCustomTypeByInteger = new HashMap<Integer, String>();

    /**
     * Returns -1 for a name that was never registered.
     */
    public int getIntegerForCustomType(String customType) {
        Integer val = mIntegerByCustomType.get(customType);
        return val == null ? -1 : val;
    }
    
    /**
     * Returns null for a number no registration produced.
     */
    public String getCustomTypeForInteger(int typeInteger) {
        return mCustomTypeByInteger.get(typeInteger);
    }

    // generators
    //
    private ApplicationGenerator mApplicationGenerator = new ApplicationGenerator() {
        @Override
        public Application getApplication(Object... params) {
            return new BaseApplication();
        }
    };

    /**
     * Takes effect only for APPLICATION instructions that arrive after the call.
     */
    public void setApplicationGenerator(ApplicationGenerator generator) {
        mApplicationGenerator = generator;
    }

    /**
     * Built-in kinds map an enum value to a generator; setupDefaultGenerators installs widget and
     * action entries only, so a built-in AssetType yields null until
     * mapGeneratorForDefaultAssetType is called.
     */
    private Map<WidgetType, WidgetGenerator> mGeneratorsForDefaultWidgetType = new HashMap<WidgetType, WidgetGenerator>();
    private Map<AssetType, AssetGenerator> mGeneratorsForDefaultAssetType = new HashMap<AssetType, AssetGenerator>();
    private Map<ActionType, ActionGenerator> mGeneratorsForDefaultActionType = new HashMap<ActionType, ActionGenerator>();

    /**
     * Custom kinds map a registered name to a generator; the same name also receives a number in
     * mIntegerByCustomType and the reverse map.
     */
    private Map<String, WidgetGenerator> mGeneratorsForCustomWidgetType = new HashMap<String, WidgetGenerator>();
    private Map<String, AssetGenerator> mGeneratorsForCustomAssetType = new HashMap<String, AssetGenerator>();
    private Map<String, FilterGenerator> mGeneratorsForCustomFilterType = new HashMap<String, FilterGenerator>();
    private Map<String, ActionGenerator> mGeneratorsForCustomActionType = new HashMap<String, ActionGenerator>();
    private Map<String, ObjectGenerator> mGeneratorsForCustomObjectType = new HashMap<String, ObjectGenerator>();
    /**
     * Custom instruction names have no generator; they only get numbers and INSTRUCTION_
     * constants.
     */
    private List<String> mCustomInstructionTypes = new ArrayList<String>();

    /**
     * Installs seventeen widget generators and six action generators, each ignoring its params and
     * returning a fresh instance; any WidgetType or ActionType without an entry here, including
     * CUSTOM, makes getWidget or getAction return null.
     */
    private void setupDefaultGenerators() {
        mGeneratorsForDefaultWidgetType.put(WidgetType.EMPTY, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new EmptyWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.ZONES, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ZonesWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.IMAGE, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ImageWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.RICH_IMAGE, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new RichImageWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.ACTIVITY_INDICATOR, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ActivityIndicatorWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.TEXT, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new TextWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LINEAR_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalLinearWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LINEAR_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalLinearWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.GRID_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalGridWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LIST_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalListWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LIST_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalListWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.PAGER_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalPagerWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.DRAWER, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new DrawerWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.COVERFLOW, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new CoverFlowWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.WEB, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new WebWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.TEXTFIELD, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new TextFieldWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.SELECT, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new SelectWidget();
            }
        });
        
        // Action defaults: the instruction's params reach the generator but are not passed on to
        // the action constructors.
        mGeneratorsForDefaultActionType.put(ActionType.PUSH_ACTIVITY, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PushActivityAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.PUSH_MODAL, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PushModalAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.HTTP, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new HTTPAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.PROMPT, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PromptAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.ALERT, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new AlertAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.OPEN, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new OpenAction();
            }
        });
    }

    /**
     * Adds or replaces a built-in mapping; objects already created are not affected.
     */
    public void mapGeneratorForDefaultWidgetType(WidgetType type, WidgetGenerator generator) {
        mGeneratorsForDefaultWidgetType.put(type, generator);
    }

    public void mapGeneratorForDefaultAssetType(AssetType type, AssetGenerator generator) {
        mGeneratorsForDefaultAssetType.put(type, generator);
    }

    public void mapGeneratorForDefaultActionType(ActionType type, ActionGenerator generator) {
        mGeneratorsForDefaultActionType.put(type, generator);
    }

    // all custom types share one counter, each numbered from the start of its own range
    public void mapGeneratorForCustomWidgetType(String customType, WidgetGenerator generator) {
        mGeneratorsForCustomWidgetType.put(customType, generator);
        // Example: registering widget "A", then asset "B", then action "C" gives 10000, 20001 and
        // 30002. Re-registering an existing name gives it a new number from the current map size,
        // and the old number still maps back to the name in mCustomTypeByInteger.
        int val = mIntegerByCustomType.size() + CUSTOM_WIDGET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomAssetType(String customType, AssetGenerator generator) {
        mGeneratorsForCustomAssetType.put(customType, generator);
        int val = mIntegerByCustomType.size() + CUSTOM_ASSET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomFilterType(String customType, FilterGenerator generator) {
        mGeneratorsForCustomFilterType.put(customType, generator);
        int val = mIntegerByCustomType.size() + CUSTOM_FILTER_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomActionType(String customType, ActionGenerator generator) {
        mGeneratorsForCustomActionType.put(customType, generator);
        int val = mIntegerByCustomType.size() + CUSTOM_ACTION_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomObjectType(String customType, ObjectGenerator generator) {
        mGeneratorsForCustomObjectType.put(customType, generator);
        int val = mIntegerByCustomType.size() + CUSTOM_OBJECT_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }
    
    /**
     * Appends the name in registration order for the INSTRUCTION_ constants; a name added twice
     * appears twice in the list and gets a second number.
     */
    public void addCustomInstructionType(String customType) {
        mCustomInstructionTypes.add(customType);
        int val = mIntegerByCustomType.size() + CUSTOM_WIDGET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    /**
     * Custom lookups return null for a name that was never registered, and for a null name, since
     * the map holds no null key.
     */
    public Filter getCustomFilter(String customType, Object... params) {
        FilterGenerator generator = mGeneratorsForCustomFilterType.get(customType);
        return generator == null ? null : generator.getFilter(params);
    }

    public Widget getCustomWidget(String customType, Object... params) {
        WidgetGenerator generator = mGeneratorsForCustomWidgetType.get(customType);
        return generator == null ? null : generator.getWidget(params);
    }

    public Asset getCustomAsset(String customType, Object... params) {
        AssetGenerator generator = mGeneratorsForCustomAssetType.get(customType);
        return generator == null ? null : generator.getAsset(params);
    }

    private Action getCustomAction(String customType, Object... params) {
        ActionGenerator generator = mGeneratorsForCustomActionType.get(customType);
        return generator == null ? null : generator.getAction(params);
    }

    /**
     * Unlike the other lookups, an unknown name yields a bare new Object(), so createObject still
     * registers a placeholder under the id.
     */
    private Object getCustomObject(String customType, Object... params) {
        ObjectGenerator generator = mGeneratorsForCustomObjectType.get(customType);
        return generator == null ? new Object() : generator.getObject(params);
    }

    /**
     * A missing built-in generator gives null, which createObject logs as a failed creation.
     */
    private Widget getWidget(WidgetType widgetType, Object... params) {
        WidgetGenerator generator = mGeneratorsForDefaultWidgetType.get(widgetType);
        return generator == null ? null : generator.getWidget(params);
    }

    private Asset getAsset(AssetType assetType, Object... params) {
        AssetGenerator generator = mGeneratorsForDefaultAssetType.get(assetType);
        return generator == null ? null : generator.getAsset(params);
    }

    private Action getAction(ActionType actionType, Object... params) {
        ActionGenerator generator = mGeneratorsForDefaultActionType.get(actionType);
        return generator == null ? null : generator.getAction(params);
    }

    // current application
    //
    public Application getApplication() {
        return mApplication;
    }

    // current activity stuff
    //
    private Activity mCurrentActivity = getRootActivity();

    /**
     * Starts as the root activity when the instance is built; afterwards only
     * computeCurrentActivity changes it.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    
    /**
     * The content frame, android.R.id.content, of the current activity's window.
     */
    public View getCurrentActivityRootView() {
        return getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }
    
    /**
     * Returns the content frame itself if it is an ExtendedView, else its first direct child that
     * is one, else null; deeper descendants are not searched.
     */
    public ExtendedView getCurrentActivityLegacyExtendedView() {
        ExtendedView extendedView = null;
        
        View view = getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (view instanceof ExtendedView) {
            extendedView = (ExtendedView) view;    
        }
        else if (view instanceof ViewGroup) {
            int len = ((ViewGroup)view).getChildCount();
            for(int i=0; i<len; ++i) {
                View child = ((ViewGroup)view).getChildAt(i);
                if (child instanceof ExtendedView) {
                    extendedView = (ExtendedView) child;
                    break;
                }
            }    
        }
        
        return extendedView;
    }

    /**
     * Null unless the current activity is a WidgetActivity.
     */
    public AQuery getAQuery() {
        AQuery a = null;
        Activity activity = getCurrentActivity();
        if (activity instanceof WidgetActivity) {
            a = ((WidgetActivity) activity).getAQuery();
        }
        return a;
    }

    /**
     * Push callbacks keyed by the widget's object id; pushing the same widget again before
     * retrieval replaces the earlier callback.
     */
    private Map<Integer, SuccessErrorCallback> mPushActivityCallbacks = new HashMap<Integer, SuccessErrorCallback>();

    /**
     * The widget must already be registered: otherwise the callback's onError receives a map with
     * code "unknown" and nothing starts, and a null callback throws there. On success the callback
     * is parked under the id, and the new WidgetActivity gets the same id as its WIDGET_ID extra.
     */
    public void pushActivityWithWidget(Widget widget, SuccessErrorCallback callback) {
        int objectId = getObjectId(widget);
        if (objectId == -1) {
            Log.e(TAG, "Unable to push activity with widget " + widget + ". Object id is undefined.");
            callback.onError(Maps.asMap("code", "unknown", "message", "Unable to push activity with widget " + widget + ". Object id is undefined."));
        }
        else {
            mPushActivityCallbacks.put(objectId, callback);

            Intent intent = new Intent();
            intent.setClass(getContext(), WidgetActivity.class);
            intent.putExtra("WIDGET_ID", objectId);
            
            // Pushing from the root activity disables the start animation; pushes from later
            // activities keep the default one.
            if (getCurrentActivity() == getRootActivity()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * One-shot: a second call for the same id returns null.
     */
    public SuccessErrorCallback getAndRemovePushActivityCallback(int objectId) {
        return mPushActivityCallbacks.remove(objectId);
    }

    /**
     * Stack of pushed activities and closable views, newest last; its topmost Activity decides
     * mCurrentActivity.
     */
    private List<Object> mStackedClosableViews = new WeakArrayList<Object>();

    /**
     * With an empty stack the root activity is finished. Otherwise the newest entry is popped: an
     * activity is finished, dropped from the object registry and the current activity recomputed;
     * a Closable is only closed and keeps its registry entry; anything else is logged.
     */
    public void closeCurrentView() {
        if (mStackedClosableViews.size() == 0) {
            getRootActivity().finish();
        }
        else {
            Object current = mStackedClosableViews.remove(mStackedClosableViews.size() - 1);
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                activity.finish();
                remove(activity);
                computeCurrentActivity();
            }
            else if (current instanceof Closable) {
                ((Closable) current).close();
            }
            else {
                Log.e(TAG, "Unable to close current: " + current);
            }
        }
    }

    /**
     * Picks the newest Activity in the stack, passing over closable views, and falls back to the
     * root activity.
     */
    private void computeCurrentActivity() {
        Activity currentActivity = null;

        for (int i = mStackedClosableViews.size() - 1; i >= 0; --i) {
            Object item = mStackedClosableViews.get(i);
            if (item instanceof Activity) {
                currentActivity = (Activity) item;
                break;
            }
        }

        if (currentActivity == null) {
            currentActivity = getRootActivity();
        }

        mCurrentActivity = currentActivity;

        // Whenever a recomputation finds no Activity in the stack, the root becomes current and is
        // finished as well, so closing the last pushed activity finishes the root too.
        if (getCurrentActivity() == getRootActivity()) {
            getRootActivity().finish();
        }
    }

    /**
     * Removes the activity by identity wherever it sits in the stack, not only at the top, then
     * recomputes; its registry entry is left alone.
     */
    public void removeWidgetActivity(WidgetActivity widgetActivity) {
        mStackedClosableViews.remove(widgetActivity);
        computeCurrentActivity();
    }

    public void removeLegacyReaderActivity(LegacyReaderActivity readerActivity) {
        mStackedClosableViews.remove(readerActivity);
        computeCurrentActivity();
    }

    /**
     * An object already stacked is ignored, so this path never stacks duplicates;
     * pushModalWithWidget stacks modals through it.
     */
    public void addCurrentView(Object current) {
        if (!mStackedClosableViews.contains(current)) {
            mStackedClosableViews.add(current);
            computeCurrentActivity();
        }
    }

    /**
     * Same id check and error map as pushActivityWithWidget. The modal slides in from the top and
     * back out to the top over a black backdrop at 0.4 alpha, receives the callback directly
     * instead of parking it, and is stacked so closeCurrentView can close it.
     */
    public void pushModalWithWidget(Widget widget, SuccessErrorCallback callback) {
        int objectId = getObjectId(widget);
        if (objectId == -1) {
            Log.e(TAG, "Unable to push modal with widget " + widget + ". Object id is undefined.");
            callback.onError(Maps.asMap("code", "unknown", "message", "Unable to push modal with widget " + widget + ". Object id is undefined."));
        }
        else {
            WidgetModalView modalView = new WidgetModalView(getContext(), widget, AnimationType.SLIDE_FROM_TOP, AnimationType.SLIDE_TO_TOP, Colors.asColor("rgba(0,0,0,0.4)"), callback);
            addCurrentView(modalView);
        }
    }

    // object management
    //
    private int mNextNativeObjectId = 1000000000;
    /**
     * Shared owner of every context made by addReactiveCallback.
     */
    ExtendedObject mReactiveCallbacksHolder = new ExtendedObject();

    public int addNativeObject(Object object) {
        return addNativeObject(object, null);
    }

    /**
     * Registers an object created on the native side. An object that already has an id keeps it,
     * gets an error log, and its selector argument is ignored. A new object gets the next id,
     * learns it if it holds one, takes its selector, and unless it is an activity is announced to
     * the script with CREATE_NATIVE_OBJECT carrying the id, the ObjectType ordinal and the raw
     * selector.
     */
    public int addNativeObject(Object object, String selector) {
        int objectId = getObjectId(object);
        if (objectId != -1) {
            Log.e(TAG, "Native object " + object + " was already added to bridge with id " + objectId);
        }
        else {
            // Native ids count up from 1000000000 and are never handed out twice; ids arriving in
            // instructions are used by createObject as given.
            objectId = mNextNativeObjectId++;
            put(objectId, object);

            if (object instanceof ObjectIdHolder) {
                ((ObjectIdHolder) object).setObjectId(objectId);
            }

            if (selector != null) {
                // Each non-empty dot-separated part starting with '#' sets the selector id without
                // the '#', any other non-empty part becomes a class; for example, if "#main.big"
                // splits into "#main" and "big", the id is "main" and the class "big".
                for (String part : Strings.split(selector, ".")) {
                    if (part.length() > 0) {
                        if (part.charAt(0) == '#') {
                            setSelectorId(object, part.substring(1));
                        }
                        else {
                            addSelectorClass(object, part);
                        }
                    }
                }
            }

            // The checks run in order, so an object that is both Widget and Asset is reported as
            // WIDGET; anything that is not a Widget, Asset or Action is reported as CUSTOM.
            if (!(object instanceof Activity)) {
                ObjectType type = ObjectType.CUSTOM;
                if (object instanceof Widget) {
                    type = ObjectType.WIDGET;
                }
                else if (object instanceof Asset) {
                    type = ObjectType.ASSET;
                }
                else if (object instanceof Action) {
                    type = ObjectType.ACTION;
                }

                mInstructionDispatcher.postInstruction(InstructionType.CREATE_NATIVE_OBJECT, objectId, type.ordinal(), selector);
            }
        }
        return objectId;
    }

    /**
     * Creates a reactive context on the widgets session, owned by the shared holder, and returns
     * it so it can later go to removeReactiveContext.
     */
    public SessionContext addReactiveCallback(final SessionContext.SessionContextRunCallback callback) {
        return mReactiveCallbacksHolder.addReactiveCallback(callback, mSession);
    }

    public void removeReactiveContext(SessionContext context) {
        mReactiveCallbacksHolder.removeReactiveContext(context);
    }

    /**
     * Reads the kind from params[0] and, for actions, assets and widgets, the subtype ordinal from
     * params[1]; generators receive the whole params array, type numbers included. Example: params
     * [30002, ordinal of ActionType.CUSTOM] falls in the action window 30000 to 39999, so the name
     * registered as 30002 is found and its generator called. Below 10000, params[0] must be a
     * valid ObjectType ordinal or the array lookup throws. A null result is logged and not
     * registered.
     */
    public Object createObject(Instruction instruction) {
        Object object = null;

        int objectId = instruction.objectId;
        int typeInt = ((Number) instruction.params[0]).intValue();
        ObjectType type;
        if (typeInt >= CUSTOM_RANGE_LENGTH) {
            if (typeInt >= CUSTOM_OBJECT_RANGE_START && typeInt < CUSTOM_OBJECT_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.CUSTOM;
            }
            else if (typeInt >= CUSTOM_ACTION_RANGE_START && typeInt < CUSTOM_ACTION_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.ACTION;
            }
            else if (typeInt >= CUSTOM_ASSET_RANGE_START && typeInt < CUSTOM_ASSET_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.ASSET;
            }
            else if (typeInt >= CUSTOM_WIDGET_RANGE_START && typeInt < CUSTOM_WIDGET_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.WIDGET;
            }
            else {
                type = ObjectType.CUSTOM;
            }
        }
        else {
            type = ObjectType.values.VALUES[typeInt];
        }
        // For actions, assets and widgets the custom name is consulted only when params[1] is the
        // CUSTOM subtype; any other subtype uses the built-in generator even when params[0] lies
        // in a custom window.
        switch (type) {
            case ACTION:
                ActionType actionType = ActionType.values.VALUES[((Number) instruction.params[1]).intValue()];
                if (actionType == ActionType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    object = getCustomAction(customType, instruction.params);
                }
                else {
                    object = getAction(actionType, instruction.params);
                }
                break;

            case ASSET:
                AssetType assetType = AssetType.values.VALUES[((Number) instruction.params[1]).intValue()];
                if (assetType == AssetType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    object = getCustomAsset(customType, instruction.params);
                }
                else {
                    object = getAsset(assetType, instruction.params);
                }
                break;

            case WIDGET:
                WidgetType widgetType = WidgetType.values.VALUES[((Number) instruction.params[1]).intValue()];
                if (widgetType == WidgetType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    object = getCustomWidget(customType, instruction.params);
                }
                else {
                    object = getWidget(widgetType, instruction.params);
                }
                break;

            // Also becomes the application returned by getApplication; a later APPLICATION
            // instruction replaces it.
            case APPLICATION:
                object = mApplicationGenerator.getApplication(instruction.params);
                mApplication = (Application) object;
                break;

            // A built-in ObjectType.CUSTOM ordinal has no registered name, so the lookup gets null
            // and a placeholder Object is created.
            case CUSTOM:
                String customType = mCustomTypeByInteger.get(typeInt);
                object = getCustomObject(customType, instruction.params);
                break;

            default:
                break;
        }
        if (object == null) {
            Log.e(TAG, "Failed to create object with id " + objectId + " from instruction " + instruction);
        }
        else {

            // put only logs when the id is taken, so the newer object wins the id, while the older
            // object still maps to the id in the reverse map.
            put(objectId, object);

            if (object instanceof ObjectIdHolder) {
                ((ObjectIdHolder) object).setObjectId(objectId);
            }
        }

        return object;
    }

    /**
     * Calls onStart only on objects that implement OnStartListener; an unknown id is logged, other
     * objects are skipped without a log.
     */
    public void startObject(Instruction instruction) {
        int objectId = instruction.objectId;
        Object object = get(objectId);
        if (object == null) {
            Log.e(TAG, "Failed to start object with id " + objectId + " from instruction " + instruction + ". Object is null.");
        }
        else {
            if (object instanceof OnStartListener) {
                ((OnStartListener) object).onStart();
            }
        }
    }
    
    /**
     * Ids destroyed at least once, consulted only to keep repeated destroys from logging; the set
     * is never cleared.
     */
    private Set<Integer> mDestroyedObjectIds = new HashSet<Integer>();

    public Object destroyObject(Instruction instruction) {
        return destroyObject(instruction.objectId);
    }
    
    /**
     * An unregistered object maps to id -1 and so reaches the null branch below.
     */
    public Object destroyObject(Object object) {
        return destroyObject(getObjectId(object));
    }

    /**
     * Teardown order: the widget's view, then onDestroy, then release of the object's reactive
     * owner, then the id, the selectors and every per-object callback and receiver entry, and
     * finally DESTROY_OBJECT to the script. Returns the object, or null when the id had nothing
     * registered.
     */
    public Object destroyObject(int objectId) {
        Object object = get(objectId);
        if (object == null) {
            if (!mDestroyedObjectIds.contains(objectId)) {
                Log.e(TAG, "Failed to destroy object with id " + objectId + ". Object is null.");
            }
        }
        else {
            mDestroyedObjectIds.add(objectId);
            
            if (object instanceof Widget) {
                ((Widget)object).destroyViewIfNeeded();
            }
            if (object instanceof OnDestroyListener) {
                ((OnDestroyListener) object).onDestroy();
            }

            // Removing the owner from the map also makes pending invalidations stop
            // re-registering, since their owner check then fails.
            ExtendedObject reactiveObject = mReactiveObjectsByObject.remove(object);
            if (reactiveObject != null) {
                reactiveObject.release();
            }

            remove(objectId);

            String selectorId = getSelectorId(object);
            if (selectorId != null) {
                removeSelectorId(object, selectorId);
            }

            for (String selectorClass : getSelectorClasses(object)) {
                removeSelectorClass(object, selectorClass);
            }

            // Global callbacks and global receivers that name this object's id are not touched.
            mSelectorClassesByObject.remove(object);
            mCallbackIdsByObject.remove(object);
            mCallbackIdsByObjectAndEventName.remove(object);
            mCallbackIdsByObjectAndInstructionType.remove(object);
            mEventReceiversByObjectAndEventName.remove(object);

            // The script is told only after the native teardown is done.
            mInstructionDispatcher.postInstruction(InstructionType.DESTROY_OBJECT, objectId);

        }

        return object;
    }

    public Object get(int objectId) {
        return mObjectsByObjectId.get(objectId);
    }

    /**
     * "#name" returns the single object or null, ".name" a copy of the class list or an immutable
     * empty list, and any other first character null; an empty selector throws on charAt(0). The
     * copy lets callers iterate while classes change.
     */
    public Object get(String selector) {
        Object o = null;
        char first = selector.charAt(0);
        if (first == '#') {
            o = mObjectsBySelectorId.get(selector.substring(1));
        }
        else if (first == '.') {
            List<Object> objectsForClass = mObjectsBySelectorClass.get(selector.substring(1));
            o = objectsForClass != null ? new ArrayList<Object>(objectsForClass) : Collections.EMPTY_LIST;
        }
        return o;
    }

    public Object getBySelectorId(String selectorId) {
        return mObjectsBySelectorId.get(selectorId);
    }

    /**
     * Takes a class name without the dot; same copy and empty-list rules as get(String).
     */
    public Object getBySelectorClass(String selectorClass) {
        List<Object> objectsForClass = mObjectsBySelectorClass.get(selectorClass);
        return objectsForClass != null ? new ArrayList<Object>(objectsForClass) : Collections.EMPTY_LIST;
    }

    /**
     * Reactive owner per object, created lazily by addCallbackForObjectIdAndSessionContextKey and
     * released by destroyObject.
     */
    private HashMap<Object, ExtendedObject> mReactiveObjectsByObject = new HashMap<Object, ExtendedObject>();
    /**
     * Forward registry; mObjectIdsByObject is its reverse, and put and remove(int) change both
     * together.
     */
    private HashMap<Integer, Object> mObjectsByObjectId = new HashMap<Integer, Object>();
    private HashMap<String, Object> mObjectsBySelectorId = new HashMap<String, Object>();
    private HashMap<String, ArrayList<Object>> mObjectsBySelectorClass = new HashMap<String, ArrayList<Object>>();

    private void put(int objectId, Object object) {
        Object previous = mObjectsByObjectId.put(objectId, object);
        mObjectIdsByObject.put(object, objectId);
        if (previous != null) {
            Log.e(TAG, "Replacing an existing object for id: " + objectId + ". This should not happen.");
        }
    }

    /**
     * The first character decides: '#' sets the id, '.' adds a class, anything else is ignored;
     * unlike addNativeObject a single selector part is taken.
     */
    public void putSelector(Object object, String selector) {
        char first = selector.charAt(0);
        if (first == '#') {
            setSelectorId(object, selector.substring(1));
        }
        else if (first == '.') {
            addSelectorClass(object, selector.substring(1));
        }
    }

    /**
     * The last object to claim an id wins the lookup, while the earlier owner keeps its own entry
     * naming the id. Giving an object a new id does not drop its old id from mObjectsBySelectorId.
     */
    public void setSelectorId(Object object, String selectorId) {
        mSelectorIdsByObject.put(object, selectorId);
        Object previous = mObjectsBySelectorId.put(selectorId, object);
        if (previous != null) {
            Log.e(TAG, "Replacing an existing object for selector id: #" + selectorId + ". This should not happen.");
        }
    }

    /**
     * A class the object already has returns before any event. Otherwise the class joins the
     * object's set, the object joins the class list once, and callbacks registered on the object
     * for ADD_ON_ADD_SELECTOR_CLASS_CALLBACK are posted with the class name.
     */
    public void addSelectorClass(Object object, String selectorClass) {
        ArrayList<Object> objectsForClass = mObjectsBySelectorClass.get(selectorClass);
        HashSet<String> objectClasses = mSelectorClassesByObject.get(object);
        if (objectClasses == null) {
            objectClasses = new HashSet<String>();
            mSelectorClassesByObject.put(object, objectClasses);
        }
        else if (objectClasses.contains(selectorClass)) {
            return;
        }

        objectClasses.add(selectorClass);

        if (objectsForClass != null) {
            if (!objectsForClass.contains(object)) {
                objectsForClass.add(object);
            }
        }
        else {
            ArrayList<Object> newObjectsForClass = new ArrayList<Object>();
            newObjectsForClass.add(object);
            mObjectsBySelectorClass.put(selectorClass, newObjectsForClass);
        }

        emitEventForObjectAndInstructionType(object, InstructionType.ADD_ON_ADD_SELECTOR_CLASS_CALLBACK, selectorClass);
    }

    /**
     * Drops both directions of the registry only; selectors and callbacks are left for the caller.
     */
    private void remove(int objectId) {
        Object object = mObjectsByObjectId.remove(objectId);
        mObjectIdsByObject.remove(object);
    }

    /**
     * Does nothing for an object without an id.
     */
    private void remove(Object object) {
        int objectId = getObjectId(object);
        if (objectId != -1) {
            remove(objectId);
        }
    }

    public void removeSelector(Object object, String selector) {
        char first = selector.charAt(0);
        if (first == '#') {
            removeSelectorId(object, selector.substring(1));
        }
        else if (first == '.') {
            removeSelectorClass(object, selector.substring(1));
        }
    }

    /**
     * Drops the id from the lookup even when another object owns it, logging the mismatch; the
     * object's own entry is removed either way.
     */
    public void removeSelectorId(Object object, String selectorId) {
        mSelectorIdsByObject.remove(object);
        Object previous = mObjectsBySelectorId.remove(selectorId);
        if (previous != object) {
            Log.e(TAG, "Removing the selector id #" + selectorId + " of an object while it is another object that has this id is nonsense. Should not happen.");
        }
    }

    /**
     * An object whose set lacks the class returns without an event; an object with no set at all
     * still goes on, so the class list is cleaned and the remove event posted. An emptied class
     * list is dropped, so lookups fall back to the empty list.
     */
    public void removeSelectorClass(Object object, String selectorClass) {
        HashSet<String> objectClasses = mSelectorClassesByObject.get(object);
        if (objectClasses != null) {
            boolean didHaveClass = objectClasses.remove(selectorClass);
            if (!didHaveClass) {
                return;
            }
        }

        ArrayList<Object> objectsForClass = mObjectsBySelectorClass.get(selectorClass);
        if (objectsForClass != null) {
            objectsForClass.remove(object);
            if (objectsForClass.size() == 0) {
                mObjectsBySelectorClass.remove(selectorClass);
            }
        }

        emitEventForObjectAndInstructionType(object, InstructionType.ADD_ON_REMOVE_SELECTOR_CLASS_CALLBACK, selectorClass);
        
    }

    /**
     * True only when the object has an id and that id still maps to an object in the forward
     * registry.
     */
    public boolean contains(Object object) {
        int id = getObjectId(object);
        boolean contains = id != -1 && get(id) != null;
        return contains;
    }

    /**
     * Keyed by the object itself, so lookups follow the object's equals and hashCode.
     */
    private HashMap<Object, Integer> mObjectIdsByObject = new HashMap<Object, Integer>();
    private HashMap<Object, String> mSelectorIdsByObject = new HashMap<Object, String>();
    private HashMap<Object, HashSet<String>> mSelectorClassesByObject = new HashMap<Object, HashSet<String>>();

    public int getObjectId(Object object) {
        Integer value = mObjectIdsByObject.get(object);
        return value == null ? -1 : value;
    }

    public String getSelectorId(Object object) {
        String value = mSelectorIdsByObject.get(object);
        return value;
    }

    /**
     * Returns a copy, which lets destroyObject remove classes while iterating the result.
     */
    public Set<String> getSelectorClasses(Object object) {
        Set<String> value = mSelectorClassesByObject.get(object);
        return value == null ? Collections.EMPTY_SET : new HashSet<String>(value);
    }

    public boolean hasSelectorClass(Object object, String selectorClass) {
        Set<String> value = mSelectorClassesByObject.get(object);
        return value == null ? false : value.contains(selectorClass);
    }

    // widgets by views
    //
    private final HashMap<View, Widget> mWidgetsByView = new HashMap<View, Widget>();

    /**
     * One widget per view; a second put replaces the first without a log.
     */
    public void putWidgetForView(View view, Widget widget) {
        mWidgetsByView.put(view, widget);
    }

    /**
     * Removes whatever is mapped to the view, logging when it was another widget.
     */
    public void removeWidgetForView(View view, Widget widget) {
        Widget mapped = mWidgetsByView.remove(view);
        if (mapped != widget) {
            Log.e(TAG, "Cannot remove widget " + widget + " for view " + view + " that was mapped to " + mapped + " instead.");
        }
    }

    public void removeWidgetForView(View view) {
        mWidgetsByView.remove(view);
    }

    public Widget getWidgetForView(View view) {
        return mWidgetsByView.get(view);
    }

    // root views
    //
    private final HashSet<View> mRootViews = new HashSet<View>();

    /**
     * Marked views end the upward walk in getMarkedRootView; marks are kept until
     * unmarkAsRootView.
     */
    public void markAsRootView(View view) {
        mRootViews.add(view);
    }

    public void unmarkAsRootView(View view) {
        mRootViews.remove(view);
    }

    public boolean isRootView(View view) {
        return mRootViews.contains(view);
    }

    /**
     * Walks up from view and returns the first marked view, possibly view itself, or null once a
     * parent is not a View. Example: a button inside a list inside a marked frame returns the
     * frame. A null argument throws on getParent.
     */
    public View getMarkedRootView(View view) {
        while (!isRootView(view)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
            if (view == null) {
                break;
            }
        }
        return view;
    }

    // object callbacks (emit and dispatch)
    //
    private final HashMap<Object, HashSet<CallbackId>> mCallbackIdsByObject = new HashMap<Object, HashSet<CallbackId>>();
    /**
     * Event emission reads the name-keyed and instruction-keyed maps; mCallbackIdsByObject is only
     * filled here and cleared in destroyObject.
     */
    private final HashMap<String, ArrayList<CallbackId>> mCallbackIdsByGlobalEventName = new HashMap<String, ArrayList<CallbackId>>();
    private final HashMap<Object, HashMap<String, ArrayList<CallbackId>>> mCallbackIdsByObjectAndEventName = new HashMap<Object, HashMap<String, ArrayList<CallbackId>>>();
    private final HashMap<Object, HashMap<InstructionType, ArrayList<CallbackId>>> mCallbackIdsByObjectAndInstructionType = new HashMap<Object, HashMap<InstructionType, ArrayList<CallbackId>>>();

    /**
     * A callback whose objectId differs from the object's id is logged but still stored; the set
     * drops callbacks equal to one already present.
     */
    public void addCallbackForObject(Object object, CallbackId callbackId) {
        HashSet<CallbackId> callbackIds = mCallbackIdsByObject.get(object);
        if (callbackIds == null) {
            callbackIds = new HashSet<CallbackId>();
            mCallbackIdsByObject.put(object, callbackIds);
        }
        
        final int objectId = getObjectId(object);
        if (objectId != callbackId.objectId) {
            Log.e(TAG, "Adding a callback to an object with id " + objectId + " different than callback object id " + callbackId.objectId + " should not happen.");
        }
            
        callbackIds.add(callbackId);
    }

    /**
     * A duplicate is logged yet still appended, so a repeated callback id is posted once per
     * registration.
     */
    public void addCallbackForGlobalEventName(String eventName, CallbackId callbackId) {
        ArrayList<CallbackId> callbackIds = mCallbackIdsByGlobalEventName.get(eventName);
        if (callbackIds == null) {
            callbackIds = new ArrayList<CallbackId>();
            mCallbackIdsByGlobalEventName.put(eventName, callbackIds);
        }

        if (callbackIds.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id " + callbackId.id + " to the same global event " + eventName + " should not happen.");
        }
        callbackIds.add(callbackId);
    }

    /**
     * Same duplicate rule as the global list: logged, then appended.
     */
    public void addCallbackForObjectAndEventName(Object object, String eventName, CallbackId callbackId) {
        HashMap<String, ArrayList<CallbackId>> callbackIdsByEvent = mCallbackIdsByObjectAndEventName.get(object);
        if (callbackIdsByEvent == null) {
            callbackIdsByEvent = new HashMap<String, ArrayList<CallbackId>>();
            mCallbackIdsByObjectAndEventName.put(object, callbackIdsByEvent);
        }

        ArrayList<CallbackId> callbackIdsForEvent = callbackIdsByEvent.get(eventName);
        if (callbackIdsForEvent == null) {
            callbackIdsForEvent = new ArrayList<CallbackId>();
            callbackIdsByEvent.put(eventName, callbackIdsForEvent);
        }

        if (callbackIdsForEvent.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id " + callbackId.id + " to the same event " + eventName + " of object " + object + " should not happen.");
        }
        callbackIdsForEvent.add(callbackId);
    }

    /**
     * Keyed by instruction type, as used by the selector-class add and remove events.
     */
    public void addCallbackForObjectAndInstructionType(Object object, InstructionType type, CallbackId callbackId) {
        HashMap<InstructionType, ArrayList<CallbackId>> callbackIdsByInstruction = mCallbackIdsByObjectAndInstructionType.get(object);
        if (callbackIdsByInstruction == null) {
            callbackIdsByInstruction = new HashMap<InstructionType, ArrayList<CallbackId>>();
            mCallbackIdsByObjectAndInstructionType.put(object, callbackIdsByInstruction);
        }

        ArrayList<CallbackId> callbackIdsForEvent = callbackIdsByInstruction.get(type);
        if (callbackIdsForEvent == null) {
            callbackIdsForEvent = new ArrayList<CallbackId>();
            callbackIdsByInstruction.put(type, callbackIdsForEvent);
        }

        if (callbackIdsForEvent.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id " + callbackId.id + " to the same instruction type event " + type + " of object " + object + " should not happen.");
        }
        callbackIdsForEvent.add(callbackId);
    }

    /**
     * Deferred onto the session's task manager, and the object's id is resolved only when that
     * task runs, so the object must be registered by then or the call is rejected with a log.
     */
    public void addCallbackForObjectAndSessionContextKey(final Object object, final String key, final int parentContextNumber, final CallbackId callbackId) {
        mSession.getTaskManager().add(new Runnable() {

            @Override
            public void run() {
                addCallbackForObjectIdAndSessionContextKey(getObjectId(object), key, parentContextNumber, callbackId);

            }

        }, false);
    }

    /**
     * Binds a callback to a nested session key: a new context reads the key each time it runs and
     * posts RUN_CALLBACK with the value and the context number through the handler. On
     * invalidation the context is released and a fresh one registered, as long as the object keeps
     * the same reactive owner and any parent is still live. A parent number of -1 means none; an
     * unknown or released parent ends the call before anything is created.
     */
    private void addCallbackForObjectIdAndSessionContextKey(final int objectId, final String key, final int parentContextNumber, final CallbackId callbackId) {
        Object object = get(objectId);
        if (object == null) {
            Log.e(TAG, "Assign a callback id for session context key " + key + " on a null object should not happen.");
        }
        else if (callbackId.objectId != objectId) {
            Log.e(TAG, "Assign a callback id for session context key " + key
                    + " on an object that have an id different than the object id on the callback should not happen.");
        }
        else {
            // One owner per object collects all its contexts so destroyObject can release them
            // together.
            ExtendedObject owner = mReactiveObjectsByObject.get(object);
            if (owner == null) {
                owner = new ExtendedObject();
                mReactiveObjectsByObject.put(object, owner);
            }

            SessionContext parentContext = null;
            if (parentContextNumber != -1) {
                parentContext = SessionContext.byNumber(parentContextNumber);
                if (parentContext == null || parentContext.isReleased()) {
                    return;
                }
            }

            SessionContext context = mSession.getNewContextForSession();
            context.setTaskManager(mSession.getTaskManager());
            if (parentContext != null) {
                context.setParentContextNumber(parentContextNumber);
            }
            context.setOwner(owner);
            context.setOnRun(new SessionContext.SessionContextRunCallback() {

                @Override
                public void run(Object ownerReceived, final SessionContext context) {
                    // The value is read when the context runs; only the post to the dispatcher
                    // moves to the handler thread.
                    final Object value = context.getForNestedKey(key);
                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, new Object[] { value, context.getNumber() });
                        }

                    });
                }
            });

            context.setOnInvalidate(new SessionContext.SessionContextInvalidateCallback() {

                @Override
                public void invalidate(Object ownerReceived, SessionContext context) {
                    context.release();
                    boolean shouldRunAgain = false;
                    if (ownerReceived != null) {
                        // Compares against the owner now mapped for the object id; after
                        // destroyObject that lookup gives null, so a destroyed object's contexts
                        // end here.
                        if (ownerReceived == mReactiveObjectsByObject.get(get(objectId))) {
                            Integer parentNumber = context.getParentContextNumber();
                            if (parentNumber == null || parentNumber == -1) {
                                shouldRunAgain = true;
                            }
                            else {
                                SessionContext parentContext = SessionContext.byNumber(parentNumber);
                                if (parentContext != null && !parentContext.isReleased()) {
                                    shouldRunAgain = true;
                                }
                            }
                        }
                    }

                    if (shouldRunAgain) {
                        // Registers again with the original parent number and callback, building a
                        // new context instead of reusing the released one.
                        addCallbackForObjectIdAndSessionContextKey(objectId, key, parentContextNumber, callbackId);
                    }
                }

            });
            // Joined to the owner's list before its first run, so releasing the owner also covers
            // it.
            owner.getContextList().add(context);
            context.run();
        }
    }

    /**
     * Posts RUN_CALLBACK for each callback on this object and event whose objectId equals the
     * object's current id; an unregistered object has id -1 and matches only callbacks carrying
     * -1. The arguments travel as one varargs array.
     */
    public void emitEventForObject(Object object, String eventName, Object... arguments) {
        int objectId = getObjectId(object);
        HashMap<String, ArrayList<CallbackId>> callbacksByEventName = mCallbackIdsByObjectAndEventName.get(object);
        if (callbacksByEventName != null) {
            ArrayList<CallbackId> callbacks = callbacksByEventName.get(eventName);
            if (callbacks != null) {
                for (CallbackId callbackId : callbacks) {
                    if (callbackId.objectId == objectId) {
                        mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, arguments);
                    }
                }
            }
        }
    }

    /**
     * Global callbacks carry their own object id, which is posted as given without a registry
     * check.
     */
    public void emitGlobalEvent(String eventName, Object... arguments) {
        ArrayList<CallbackId> callbacks = mCallbackIdsByGlobalEventName.get(eventName);
        if (callbacks != null) {
            for (CallbackId callbackId : callbacks) {
                mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, callbackId.objectId, callbackId.id, arguments);
            }
        }
    }

    /**
     * Unpacks the list into varargs so each element becomes its own argument.
     */
    public void emitEventForObjectAndInstructionType(Object object, InstructionType type, List<Object> arguments) {
        emitEventForObjectAndInstructionType(object, type, arguments.toArray());
    }

    public void emitEventForObjectAndInstructionType(Object object, InstructionType type, Object... arguments) {
        int objectId = getObjectId(object);
        HashMap<InstructionType, ArrayList<CallbackId>> callbacksByInstructionType = mCallbackIdsByObjectAndInstructionType.get(object);
        if (callbacksByInstructionType != null) {
            ArrayList<CallbackId> callbacks = callbacksByInstructionType.get(type);
            if (callbacks != null) {
                for (CallbackId callbackId : callbacks) {
                    if (callbackId.objectId == objectId) {
                        mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, arguments);
                    }
                }
            }
        }
    }

    // event receivers
    //
    private final HashMap<Object, HashMap<String, ArrayList<EventReceiver>>> mEventReceiversByObjectAndEventName = new HashMap<Object, HashMap<String, ArrayList<EventReceiver>>>();
    /**
     * Receivers are called directly by receiveEvent and receiveGlobalEvent, not posted through the
     * dispatcher.
     */
    private final HashMap<String, ArrayList<EventReceiver>> mEventReceiversByGlobalEventName = new HashMap<String, ArrayList<EventReceiver>>();

    /**
     * A null object is refused with a log; a duplicate receiver is logged and still appended, so
     * it runs once per registration.
     */
    public void addEventReceiverForObjectAndEventName(Object object, String eventName, EventReceiver receiver) {
        if (object == null) {
            Log.e(TAG, "Setting an event receiver to a null object for event " + eventName + " should not happen.");
        }
        else {
            HashMap<String, ArrayList<EventReceiver>> receiversByEventName = mEventReceiversByObjectAndEventName.get(object);
            if (receiversByEventName == null) {
                receiversByEventName = new HashMap<String, ArrayList<EventReceiver>>();
                mEventReceiversByObjectAndEventName.put(object, receiversByEventName);
            }

            ArrayList<EventReceiver> receiversForEventName = receiversByEventName.get(eventName);
            if (receiversForEventName == null) {
                receiversForEventName = new ArrayList<EventReceiver>();
                receiversByEventName.put(eventName, receiversForEventName);
            }

            if (receiversForEventName.contains(receiver)) {
                Log.e(TAG, "Adding twice the same receiver " + receiver + " to the same event " + eventName + " of object " + object + " should not happen.");
            }
            receiversForEventName.add(receiver);
        }
    }

    public void addEventReceiverForGlobalEventName(String eventName, EventReceiver receiver) {
        ArrayList<EventReceiver> receivers = mEventReceiversByGlobalEventName.get(eventName);
        if (receivers == null) {
            receivers = new ArrayList<EventReceiver>();
            mEventReceiversByGlobalEventName.put(eventName, receivers);
        }

        if (receivers.contains(receiver)) {
            Log.e(TAG, "Adding twice the same receiver " + receiver + " to the same global event " + eventName + " should not happen.");
        }
        receivers.add(receiver);
    }

    /**
     * Calls each receiver in registration order on the caller's thread, all with the same params
     * map; a null object is logged and nothing runs.
     */
    public void receiveEvent(Object object, String eventName, Map<String, Object> params) {
        if (object == null) {
            Log.e(TAG, "Triggering and event " + eventName + " to a null object should not happen.");
        }
        else {
            HashMap<String, ArrayList<EventReceiver>> receiversByEventName = mEventReceiversByObjectAndEventName.get(object);
            if (receiversByEventName != null) {
                ArrayList<EventReceiver> receivers = receiversByEventName.get(eventName);
                if (receivers != null) {
                    for (EventReceiver receiver : receivers) {
                        receiver.onEvent(params);
                    }
                }
            }
        }
    }

    /**
     * Same order and thread as receiveEvent, for receivers not tied to an object.
     */
    public void receiveGlobalEvent(String eventName, Map<String, Object> params) {
        ArrayList<EventReceiver> receivers = mEventReceiversByGlobalEventName.get(eventName);
        if (receivers != null) {
            for (EventReceiver receiver : receivers) {
                receiver.onEvent(params);
            }
        }
    }

    /**
     * Null gives null with a log; http, https and file URLs are kept as they are; anything else is
     * joined to the root. Example with root "r": "/img/a.png" and "img/a.png" both become
     * "r/img/a.png".
     */
    public String asURL(String input) {
        String output = input;

        if (input == null) {
            Log.e(TAG, "Giving null input to convert it as URL");
            output = null;
        }
        else if (input.startsWith("https://") || input.startsWith("http://") || input.startsWith("file://")) {
            // already absolute, kept as is
        }
        else {
            if (input.startsWith("/")) {
                output = mRootURL + input;
            }
            else {
                output = mRootURL + "/" + input;
            }
        }

        return output;
    }

    public void emitEvent(Object object, String eventName, List<Object> arguments) {
        emitEventForObject(object, eventName, arguments.toArray());
    }
    
    /**
     * The key/value forms wrap the pairs into one map passed as the single callback argument, in
     * the order given to Maps.asMap; the form without pairs sends no arguments.
     */
    public void emitEventWithKeyValues(Object object, String eventName) {
        emitEventForObject(object, eventName);
    }
    
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1));
    }
    
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2));
    }
    
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3));
    }
    
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4));
    }

    /**
     * The five- to eight-pair forms are named emitEvent rather than emitEventWithKeyValues but
     * build the same single map.
     */
    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5));
    }
    
    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7, String key8, Object val8) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7, key8, val8));
    }

    /**
     * Global counterparts: one map built from the pairs, posted to every callback on the event
     * name.
     */
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1));
    }
    
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3));
    }
    
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4));
    }
    
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5));
    }
    
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7, String key8, Object val8) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7, key8, val8));
    }
    
    
    // touch lock
    //
    private int mNumberOfTouchLocks = 0;

    /**
     * Locks nest as a counter: add, add, remove leaves 1, still locked. The count is not clamped
     * at zero, so an extra remove leaves it negative and the next add does not lock.
     */
    public boolean isTouchLocked() {
        return mNumberOfTouchLocks > 0;
    }

    public void addTouchLock() {
        ++mNumberOfTouchLocks;
    }

    public void removeTouchLock() {
        --mNumberOfTouchLocks;
    }

}
