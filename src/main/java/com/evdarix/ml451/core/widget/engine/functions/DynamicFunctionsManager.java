/*
 * Maps short string identifiers, including symbol aliases such as "<" and ">=", to DynamicFunction
 * instances held in one HashMap, and resolves them by exact key. A manager starts empty.
 * withDefaultFunctions fills it through loadDefaultFunctions, and addFunction can add or replace
 * entries at any time afterwards. The static applyCallback methods accept a callback that is
 * either an identifier or a DynamicFunction. Identifiers are resolved through the functions field
 * of an environment, which is the root layout's data source environment when none is passed. The
 * resolved function's getValue is then called with the arguments, that environment and a variables
 * map, and a callback that cannot be resolved yields null instead of an error.
 */
package com.evdarix.ml451.core.widget.engine.functions;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.collections.ArrayDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.FilterDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.HasDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.IndexDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.InsertDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.JoinDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.LastDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.LengthDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.MergeDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.RangeDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.ReverseSortDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.ShuffleDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.SortDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.SplitDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.collections.SubarrayDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.AndDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.DefinedDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.GreaterThanDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.GreaterThanEqualDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.IfDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.IsDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.IsntDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.LowerThanDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.LowerThanEqualDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.NotDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.compare.OrDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.AndroidDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.At2xDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.DPDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.IOSDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.LandscapeDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.PhoneDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.PortraitDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.RatioDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.RetinaDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.device.TabletDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.media.AudioDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.AddDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.CeilDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.DivideDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.FloatDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.FloorDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.MaxDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.MinDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.ModuloDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.MultiplyDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.RandomDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.RoundDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.SubtractDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.GetDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.InternalDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.SetDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.SetallDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.TriggerDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.session.UnsetDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.CleanHTMLDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.ContentsDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.LowercaseDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.NohtmlDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.PrefixDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.StringDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.SubstringDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.SuffixDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.strings.UppercaseDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.ActivityDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.AlertDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.CloseDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.FadeDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.LiseuseDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.ModalDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.PopoverDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.PromptDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.ui.TranslateDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.ActionDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.AssetDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.DateDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.FunctionsDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.HTTPDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.ImgurlsDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.IncludeDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.JSONDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.LoadDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.LogDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.MD5DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.OpenDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.SaveDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.ShareDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.StatsDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.URLDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.UUIDDynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.XMLDynamicFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a list of default functions for the dynamic function engine.
 *
 * @see DynamicFunction
 */
public class DynamicFunctionsManager extends ExtendedObject {

    /**
     * Collection of functions
     */
    private Map<String, DynamicFunction> mFunctions = new HashMap<>();

    /**
     * Loads default functions.
     */
    protected void loadDefaultFunctions() {

        /* Device based API */
        mFunctions.put("dp", new DPDynamicFunction());
        // Every registration is a plain HashMap put. A later put with the same identifier replaces
        // the earlier instance without any warning. Keys are compared exactly and
        // case-sensitively, so "Tablet" or "TABLET" would not resolve to this entry.
        mFunctions.put("tablet", new TabletDynamicFunction());
        mFunctions.put("phone", new PhoneDynamicFunction());
        mFunctions.put("ratio", new RatioDynamicFunction());
        mFunctions.put("at2x", new At2xDynamicFunction());

        /* Strings */
        mFunctions.put("string", new StringDynamicFunction());
        // Each put creates a new function instance at load time. Building a second manager with
        // withDefaultFunctions therefore produces a separate set of objects, not shared references
        // to this manager's functions.
        mFunctions.put("uppercase", new UppercaseDynamicFunction());
        mFunctions.put("lowercase", new LowercaseDynamicFunction());
        mFunctions.put("nohtml", new NohtmlDynamicFunction());
        mFunctions.put("prefix", new PrefixDynamicFunction());
        mFunctions.put("suffix", new SuffixDynamicFunction());
        mFunctions.put("substring", new SubstringDynamicFunction());

        /* Compare */
        mFunctions.put("defined", new DefinedDynamicFunction());
        // "if" is stored under the same flat key space as every other name. Adding a function
        // called "if" through addFunction after loading would replace it for every later lookup
        // through this manager.
        mFunctions.put("if", new IfDynamicFunction());
        mFunctions.put("is", new IsDynamicFunction());
        mFunctions.put("isnt", new IsntDynamicFunction());
        // The word and symbol forms in this block are aliases: "isnt" and "!=", "lt" and "<", "gt"
        // and ">", "lte" and "<=", "gte" and ">=". Each pair resolves to its own instance of the
        // same class, so a script may use either spelling. Replacing one spelling through
        // addFunction leaves its partner pointing at the default.
        mFunctions.put("!=", new IsntDynamicFunction());
        mFunctions.put("lt", new LowerThanDynamicFunction());
        mFunctions.put("<", new LowerThanDynamicFunction());
        mFunctions.put("gt", new GreaterThanDynamicFunction());
        mFunctions.put(">", new GreaterThanDynamicFunction());
        mFunctions.put("lte", new LowerThanEqualDynamicFunction());
        mFunctions.put("<=", new LowerThanEqualDynamicFunction());
        mFunctions.put("gte", new GreaterThanEqualDynamicFunction());
        mFunctions.put(">=", new GreaterThanEqualDynamicFunction());
        mFunctions.put("not", new NotDynamicFunction());
        mFunctions.put("and", new AndDynamicFunction());
        mFunctions.put("or", new OrDynamicFunction());


        /* Collections */
        mFunctions.put("insert", new InsertDynamicFunction());
        // Collection functions are keyed by their script names. The map places no limit on what
        // the arguments hold; interpreting them is left entirely to each function's getValue.
        mFunctions.put("filter", new FilterDynamicFunction());
        mFunctions.put("merge", new MergeDynamicFunction());
        mFunctions.put("array", new ArrayDynamicFunction());
        mFunctions.put("range", new RangeDynamicFunction());
        mFunctions.put("length", new LengthDynamicFunction());
        mFunctions.put("has", new HasDynamicFunction());
        mFunctions.put("last", new LastDynamicFunction());
        mFunctions.put("split", new SplitDynamicFunction());
        mFunctions.put("join", new JoinDynamicFunction());
        mFunctions.put("subarray", new SubarrayDynamicFunction());

        /* Utilities */
        mFunctions.put("asset", new AssetDynamicFunction());
        // Utility identifiers share the same namespace as the device, string and math functions. A
        // name must be unique across all groups, not just within its block.
        mFunctions.put("open", new OpenDynamicFunction());
        mFunctions.put("imgurls", new ImgurlsDynamicFunction());
        mFunctions.put("md5", new MD5DynamicFunction());
        mFunctions.put("uuid", new UUIDDynamicFunction());
        mFunctions.put("log", new LogDynamicFunction());
        mFunctions.put("save", new SaveDynamicFunction());
        mFunctions.put("load", new LoadDynamicFunction());
        mFunctions.put("include", new IncludeDynamicFunction());

        /* Session */
        mFunctions.put("set", new SetDynamicFunction());
        // Each session identifier maps to its own class. Removing or overriding one of them, for
        // example "get", does not affect "set" or "unset".
        mFunctions.put("setall", new SetallDynamicFunction());
        mFunctions.put("unset", new UnsetDynamicFunction());
        mFunctions.put("get", new GetDynamicFunction());
        mFunctions.put("trigger", new TriggerDynamicFunction());
        mFunctions.put("internal", new InternalDynamicFunction());

        /* Math functions */
        mFunctions.put("floor", new FloorDynamicFunction());
        // Math functions are registered under lowercase names only. A script calling "Floor" gets
        // null from get and null from applyCallback, not an exception.
        mFunctions.put("ceil", new CeilDynamicFunction());
        mFunctions.put("round", new RoundDynamicFunction());
        mFunctions.put("random", new RandomDynamicFunction());
        mFunctions.put("float", new FloatDynamicFunction());
        mFunctions.put("add", new AddDynamicFunction());
        // "substract" and "subtract" both map to SubtractDynamicFunction, each with a separate
        // instance. Scripts written with either spelling resolve to the same operation.
        mFunctions.put("substract", new SubtractDynamicFunction());
        mFunctions.put("subtract", new SubtractDynamicFunction());
        mFunctions.put("multiply", new MultiplyDynamicFunction());
        mFunctions.put("divide", new DivideDynamicFunction());
        mFunctions.put("modulo", new ModuloDynamicFunction());
        mFunctions.put("max", new MaxDynamicFunction());
        mFunctions.put("min", new MinDynamicFunction());

        /* Others */
        mFunctions.put("action", new ActionDynamicFunction());
        // The block comments only group the puts for reading and have no effect on lookup. A name
        // such as "index" is found the same way whichever block it sits in.
        mFunctions.put("url", new URLDynamicFunction());
        mFunctions.put("index", new IndexDynamicFunction());
        mFunctions.put("shuffle", new ShuffleDynamicFunction());
        mFunctions.put("contents", new ContentsDynamicFunction());
        mFunctions.put("cleanhtml", new CleanHTMLDynamicFunction());
        mFunctions.put("sort", new SortDynamicFunction());
        mFunctions.put("rsort", new ReverseSortDynamicFunction());
        // "retina", "portrait" and "landscape" come from the device package even though they are
        // registered in this block. Their placement here changes nothing at runtime.
        mFunctions.put("retina", new RetinaDynamicFunction());
        mFunctions.put("portrait", new PortraitDynamicFunction());
        mFunctions.put("landscape", new LandscapeDynamicFunction());
        mFunctions.put("date", new DateDynamicFunction());
        mFunctions.put("http", new HTTPDynamicFunction());
        mFunctions.put("json", new JSONDynamicFunction());
        mFunctions.put("xml", new XMLDynamicFunction());

        /* UI functions */
        mFunctions.put("share", new ShareDynamicFunction());
        // UI functions are looked up like any other entry. Whether one of them touches the screen
        // is decided inside its own getValue, not by the manager.
        mFunctions.put("modal", new ModalDynamicFunction());
        mFunctions.put("popover", new PopoverDynamicFunction());
        mFunctions.put("liseuse", new LiseuseDynamicFunction());
        mFunctions.put("close", new CloseDynamicFunction());
        mFunctions.put("activity", new ActivityDynamicFunction());
        mFunctions.put("fade", new FadeDynamicFunction());
        mFunctions.put("translate", new TranslateDynamicFunction());
        // "android" and "ios" use classes from the device package but are registered among the UI
        // functions. As elsewhere, the grouping is cosmetic.
        mFunctions.put("android", new AndroidDynamicFunction());
        mFunctions.put("ios", new IOSDynamicFunction());
        mFunctions.put("alert", new AlertDynamicFunction());
        mFunctions.put("prompt", new PromptDynamicFunction());
        mFunctions.put("audio", new AudioDynamicFunction());


        /* Debug functions */
        mFunctions.put("functions", new FunctionsDynamicFunction());
        // The debug identifiers are loaded by default like every other entry. A manager built with
        // withDefaultFunctions therefore always exposes "functions" and "stats" unless they are
        // later overridden through addFunction.
        mFunctions.put("stats", new StatsDynamicFunction());
    }

    /**
     * Creates a new functions manager, with default functions loaded.
     *
     * @return a new functions manager
     */
    public static DynamicFunctionsManager withDefaultFunctions() {
        // The plain constructor leaves mFunctions empty. The built-in identifiers exist only when
        // loadDefaultFunctions runs, which this factory does before handing the manager out.
        DynamicFunctionsManager manager = new DynamicFunctionsManager();
        manager.loadDefaultFunctions();
        return manager;
    }

    /**
     * Gets a {@link DynamicFunction} given its identifier
     *
     * @param identifier String identifier
     * @return null if not found, the function otherwise
     */
    public DynamicFunction get(String identifier) {
        // Returns null for an unknown identifier. It also returns null for a null identifier,
        // unless something was registered under the null key through addFunction, which HashMap
        // permits. The match is exact: get("If") is null even though "if" is registered.
        return mFunctions.get(identifier);
    }

    /**
     * Adds a function to the collection.
     *
     * @param function   function to register
     * @param identifier function identifier
     */
    public void addFunction(DynamicFunction function, String identifier) {
        // The argument order is function first, then identifier, the reverse of the underlying
        // put. An identifier that already exists, including a default such as "add", has its
        // previous function replaced for every later lookup through this manager.
        mFunctions.put(identifier, function);
    }

    /**
     * Shortcut function to apply a callback using the root layout's environment.
     *
     * @param callback             callback to apply
     * @param arguments            arguments to pass to the callback
     * @param optionalDataSourceMap optional variables map
     * @return the callback's result, or null if no function was resolved
     */
    public static Object applyCallback(Object callback, List<Object> arguments, Map<String, Object>
            optionalDataSourceMap) {
        // Passing a null environment makes the four-argument overload resolve the root layout
        // view's data source environment afresh on each call.
        return applyCallback(callback, arguments, optionalDataSourceMap, null);
    }

    /**
     * Applies a callback, given either as a function or as a function identifier.
     *
     * @param callback             callback to apply
     * @param arguments            arguments to pass to the callback
     * @param optionalDataSourceMap optional variables map
     * @param optionalEnv          optional environment, the root layout's one is used if null
     * @return the callback's result, or null if no function was resolved
     */
    public static Object applyCallback(Object callback, List<Object> arguments, Map<String, Object>
            optionalDataSourceMap, InstructionsEngineEnvironment optionalEnv) {

        // Local copies let the method substitute defaults for null inputs without reassigning its
        // parameters.
        InstructionsEngineEnvironment env = optionalEnv;
        Map<String, Object> map = optionalDataSourceMap;

        // The environment is fetched at call time, so it follows whichever layout view
        // getRootLayoutView reports as root at that moment. It is not cached between calls.
        if (env == null) {
            WidgetLayoutDataSource dataSource = WidgetLayoutView.getRootLayoutView().getDataSource();
            env = dataSource.getEnv();
        }

        // A null variables map is replaced so getValue never receives null. The replacement from
        // Collections.emptyMap is immutable, so any attempt to write into it throws
        // UnsupportedOperationException.
        if (optionalDataSourceMap == null) map = Collections.emptyMap();

        // There are three cases. A String is looked up by name, a DynamicFunction is used
        // directly, and anything else, including null, a number or a list, leaves function null.
        DynamicFunction function = null;
        if (callback instanceof String) {
            // The lookup goes through the environment's own functions manager, not the class this
            // static method belongs to, so identifiers added to that manager with addFunction are
            // visible here. For example, the callback "add" with arguments [2, 3] finds
            // AddDynamicFunction when the environment's manager was built by withDefaultFunctions.
            // That function then receives [2, 3], env and the map.
            function = env.functions.get((String) callback);
        } else if (callback instanceof DynamicFunction) {
            function = (DynamicFunction) callback;
        }

        // The arguments list is passed through as given, without checks. Whatever getValue
        // returns, including null, becomes the result of applyCallback.
        if (function != null) {
            return function.getValue(arguments, env, map);
        }

        // Reached only when the callback was neither a resolvable identifier nor a
        // DynamicFunction. Callers cannot tell this case apart from a resolved function that
        // returned null itself.
        return null;
    }
}
