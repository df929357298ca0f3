/*
 * Static helpers shared by widgets. They compare parameter maps while ignoring keys that start
 * with an underscore, resolve a widget's session, track live widgets in a weakly held registry,
 * and decide whether a widget must be rebuilt for new parameters. Registry lookups by name, wid or
 * count all go through getAllWidgets, which takes the registry lock and orders widgets by their
 * Long keys.
 */
package com.evdarix.ml451.core.widget.base;

import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WithRunnableInstruction;
import org.arakhne.afc.references.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WidgetUtils {

    /**
     * Values are held weakly, so registration alone does not keep a widget alive. Every access
     * locks on this map, and callers check each returned entry for null.
     */
    public final static WeakValueHashMap<Object, WidgetView> widgets = new WeakValueHashMap<Object, WidgetView>();

    /**
     * Device class code passed to data-source name resolution, computed once when the class loads.
     */
    private static char sDevice = DeviceInfo.isPhone() ? 'p' : 't';

    // Compare
    public static void compareParams(Map<String, Object> firstParams, Map<String, Object> secondParams, ValueHolder sourceChanged, ValueHolder mainParamsChanged) {
        // Both flags start false and stay false when both arguments are the same reference; if
        // exactly one is null, both become true. Otherwise visible keys other than "source" decide
        // mainParamsChanged, and "source" alone decides sourceChanged. For example, {a:1,
        // source:"x", _t:5} against {a:1, source:"y"} sets only sourceChanged.
        sourceChanged.value = false;
        mainParamsChanged.value = false;

        if (firstParams != secondParams) {
            if ((firstParams == null && secondParams != null) || (firstParams != null && secondParams == null)) {
                sourceChanged.value = true;
                mainParamsChanged.value = true;
            }
            else {
                // Takes the union of both key sets, so a key present on only one side is compared
                // against null.
                Set<String> keys = new HashSet<>();
                for (String key : firstParams.keySet()) {
                    if (!key.startsWith("_")) {
                        keys.add(key);
                    }
                }
                for (String key : secondParams.keySet()) {
                    if (!key.startsWith("_")) {
                        keys.add(key);
                    }
                }
                keys.remove("source");

                for (String key : keys) {
                    if (!ExtendedObject.areEqual(firstParams.get(key), secondParams.get(key))) {
                        mainParamsChanged.value = true;
                        break;
                    }
                }

                sourceChanged.value = !ExtendedObject.areEqual(firstParams.get("source"), secondParams.get("source"));
            }
        }
    }

    // Utils

    public static boolean areParamsEqual(Object firstParams, Object secondParams) {
        // Deep comparison. Maps match when every key not starting with an underscore matches
        // recursively; lists match when their lengths are equal and elements match pairwise.
        // Anything else, including a map against a list, falls back to equals.
        boolean ret = false;

        if (firstParams == secondParams) {
            ret = true;
        }
        else if ((firstParams == null && secondParams != null) || (firstParams != null && secondParams == null)) {
            ret = false;
        }
        else if (firstParams instanceof Map<?, ?> && secondParams instanceof Map<?, ?>) {
            ret = true;
            Set<String> keys = new HashSet<>();
            keys.addAll(((Map<String, Object>) firstParams).keySet());
            keys.addAll(((Map<String, Object>) secondParams).keySet());
            for (String key : keys) {
                if (!key.startsWith("_") && !areParamsEqual(((Map<String, Object>) firstParams).get(key), ((Map<String, Object>) secondParams).get(key))) {
                    ret = false;
                    break;
                }
            }
        }
        else if (firstParams instanceof List<?> && secondParams instanceof List<?>) {
            int len1 = ((List<Object>) firstParams).size();
            if (len1 == ((List<Object>) secondParams).size()) {
                ret = true;
                for (int i = 0; i < len1; i++) {
                    if (!areParamsEqual(((List<Object>) firstParams).get(i), ((List<Object>) secondParams).get(i))) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        else {
            ret = firstParams.equals(secondParams);
        }

        return ret;
    }

    public static Map<String, Object> getVisibleParamsWithParams(Object params) {
        Map<String, Object> ret;

        // Returns a fresh map without underscore keys, or the shared immutable empty map for null
        // or non-map input.
        if (params != null && params instanceof Map<?, ?>) {
            ret = new HashMap<>();
            for (String key : ((Map<String, Object>) params).keySet()) {
                if (!key.startsWith("_")) {
                    ret.put(key, ((Map<String, Object>) params).get(key));
                }
            }
        }
        else {
            ret = Collections.emptyMap();
        }

        return ret;
    }

    public static Session getWidgetSessionWithParams(Map<String, Object> params) {
        // Precedence is "session", then "__session", then the session named "widgets". A String
        // value is looked up by name, and anything that does not end up as a Session yields null.
        Object session = params.get("session");
        if (session == null) {
            session = params.get("__session");
        }
        if (session == null) {
            session = Session.byName("widgets");
        }
        if (session instanceof String) {
            session = Session.byName((String) session);
        }
        return (session instanceof Session) ? (Session) session : null;
    }

    // Widgets cache

    public static WidgetView getWidgetForKey(Object key) {
        // A null key returns null without taking the registry lock.
        WidgetView widget = null;

        if (key != null) {
            synchronized (widgets) {
                widget = widgets.get(key);
            }
        }

        return widget;
    }

    /**
     * Replaces any widget already stored under the same key.
     */
    public static void setWidgetForKey(WidgetView widget, Object key) {
        synchronized (widgets) {
            widgets.put(key, widget);
        }
    }

    public static List<WidgetView> getWidgetsForName(String name) {
        List<WidgetView> ret = new ArrayList<>();

        // A null name selects the widgets whose computed name is null.
        if (name != null) {
            for (WidgetView widget : getAllWidgets()) {
                if (widget != null && name.equals(widget.getComputedName())) {
                    ret.add(widget);
                }
            }
        }
        else {
            for (WidgetView widget : getAllWidgets()) {
                if (widget != null && widget.getComputedName() == null) {
                    ret.add(widget);
                }
            }
        }

        return ret;
    }

    public static List<WidgetView> getAllWidgets() {
        synchronized (widgets) {
            // Only Long keys are listed, sorted ascending, so callers see widgets in key order;
            // widgets stored under other key types are left out.
            List<Long> keys = new ArrayList<>();

            for (Object key: widgets.keySet()) {
                if (key instanceof Long) {
                    keys.add((Long) key);
                }

            }

            Collections.sort(keys);

            List<WidgetView> ret = new ArrayList<>(keys.size());
            for (Long key: keys) {
                ret.add(widgets.get(key));
            }

            return ret;
        }
    }

    public static Map<String, Integer> getWidgetOccurencesByName() {
        Map<String, Integer> ret = new HashMap<String, Integer>();
        String name;

        for (WidgetView widget : getAllWidgets()) {
            if (widget != null) {
                name = widget.getComputedName();
                // Widgets without a computed name are counted together under "(anonymous)".
                if (name == null) { name = "(anonymous)"; }

                if (ret.containsKey(name)) {
                    ret.put(name, ret.get(name) + 1);
                }
                else {
                    ret.put(name, 1);
                }
            }
        }

        return ret;
    }

    public static List<List<Object>> getOrderedWidgetOccurencesByName() {
        Map<String, Integer> occurencesByName = getWidgetOccurencesByName();
        List<List<Object>> ret = new ArrayList<>();

        for (String name : occurencesByName.keySet()) {
            ret.add(Lists.<Object>asList(name, occurencesByName.get(name)));
        }

        // Sorted by count ascending, so the most frequent name comes last, e.g. [[b,1],[a,3]].
        Collections.sort(ret, new Comparator<List<Object>>() {
            @Override
            public int compare(List<Object> o1, List<Object> o2) {
                return ((Integer) o1.get(1)).compareTo( (Integer) o2.get(1));
        }});

        return ret;
    }

    public static WidgetView getWidgetForWid(String wid) {
        WidgetView ret = null;

        for (WidgetView widget : getAllWidgets()) {
            // Returns the first widget in key order with this wid that has not been released.
            if (widget != null && widget.getWid() != null && widget.getWid().equals(wid) && !widget.isReleased()) {
                ret = widget;
                break;
            }
        }

        return ret;
    }

    public static boolean shouldReloadWidget(WidgetView oldWidget, Object oldParams, android.view.ViewGroup.LayoutParams layout) {
        boolean ret = false;

        // If both arguments are null, nothing existed, so there is no reload; a missing widget or
        // missing parameters forces one.
        if (oldWidget != null || oldParams != null) {
            if (oldWidget == null) {
                ret = true;
            }
            else {
                if (oldParams == null) {
                    ret = true;
                }
                else {
                    // An unnamed widget, parameters that are not one of the three widget
                    // instruction types, or an instruction without a name all force a reload.
                    if (oldWidget.getName() != null) {
                        WidgetRunnableInstruction oldWidgetInstruction = null;

                        if (oldParams instanceof WidgetRunnableInstruction) {
                            oldWidgetInstruction = (WidgetRunnableInstruction) oldParams;
                        }
                        else if (oldParams instanceof WithRunnableInstruction) {
                            oldWidgetInstruction = ((WithRunnableInstruction) oldParams).getWidget();
                        }
                        else if (oldParams instanceof IncludeWidgetRunnableInstruction) {
                            oldWidgetInstruction = ((IncludeWidgetRunnableInstruction) oldParams).getWidget();
                        }

                        if (oldWidgetInstruction == null) {
                            ret = true;
                        }
                        else {
                            String availableWidgetName = oldWidgetInstruction.getName();

                            if (availableWidgetName == null) {
                                ret = true;
                            }
                            else {
                                // The name is resolved for the device class, 'p' or 'l' for
                                // portrait or landscape, and 'v' when the layout is not wider than
                                // tall, else 'h'; a 300x500 layout gives 'v'. A reload is needed
                                // only when the resolved name differs from the widget's computed
                                // name.
                                availableWidgetName = oldWidget.getDataSource().getAvailableWidgetName(availableWidgetName, sDevice, DeviceInfo.isPortrait() ? 'p' : 'l', layout.width <= layout.height ? 'v' : 'h');

                                if (!availableWidgetName.equals(oldWidget.getComputedName())) {
                                    ret = true;
                                }
                            }
                        }
                    }
                    else {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

}
