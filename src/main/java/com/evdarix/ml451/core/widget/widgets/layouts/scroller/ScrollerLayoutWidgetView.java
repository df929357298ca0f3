/*
 * Turns the widget's "source", "items", "orientation", "snap" and "padding" params into template
 * rects, which ScrollerAdapter.getRects converts to pixel rects for the current page size. Those
 * rects are bucketed into 200 px zones along the scroll axis, so only subwidgets whose zones fall
 * inside the viewport plus a preload margin are created and added as children. Scrolling moves
 * this view's own scroll offset through scrollTo, with pager-style touch handling: drag, fling,
 * snap to page and damped overscroll. loadParams sets up the adapter and listener, and
 * layoutSubviews then runs scrollerInit before scrollerLayoutSubviews. A 200 ms timer posts
 * updates to the view's handler, which refresh the instantiated items and report the current page
 * and item through ScrollerListener.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.scroller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.ExtendedScrollView;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.ZoomerLayoutWidgetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scroller Widget Layout.
 * <p/>
 * Lays out its subwidgets in a scrollable (optionally snapping) grid; only the items near the visible area are instantiated.
 */
public class ScrollerLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * Template rects, one per source item, kept in an encoded form rather than pixels. left and
     * top hold a placement code: 0 restarts at the origin, 1 reuses the previous item's
     * coordinate, and any other value advances past the previous item. right and bottom hold a
     * size: a plain value scaled by Units.scaleFactor, or a value above 1000000000 read as a
     * fraction of the page.
     */
    protected Rect[] mRects;
    /**
     * Portrait and landscape template sets, filled when "items" is a map with a "portrait" key;
     * getRects picks one by device orientation.
     */
    protected Rect[] mRectsPortrait;
    protected Rect[] mRectsLandscape;
    /**
     * Template sets filled when "items" is a map with a "vertical" key; getRects picks one by
     * whether the page is taller than it is wide.
     */
    protected Rect[] mRectsVertical;
    protected Rect[] mRectsHorizontal;
    /**
     * For each template rect, the index of the page that the item closes, or -1. getRects
     * stretches such an item so it ends exactly on that page's boundary.
     */
    protected Integer[] mPageEndRects;
    protected Integer[] mPageEndRectsPortrait;
    protected Integer[] mPageEndRectsLandscape;
    protected Integer[] mPageEndRectsVertical;
    protected Integer[] mPageEndRectsHorizontal;

    /**
     * Grid columns and rows per page for mRects; the suffixed fields hold the same for the other
     * template sets. getRects uses them to split the spacing between the items of a row or column.
     */
    protected int mItemsX;
    protected int mItemsY;
    protected int mItemsXVertical;
    protected int mItemsYVertical;
    protected int mItemsXHorizontal;
    protected int mItemsYHorizontal;
    protected int mItemsXLandscape;
    protected int mItemsYLandscape;
    protected int mItemsXPortrait;
    protected int mItemsYPortrait;

    private Map<Integer, WidgetView> mPreviouslyUsedItems;

    /**
     * Page count, current item and current page as last reported through ScrollerListener;
     * getPageCount returns mNumberOfPages, and the "move" action compares against mCurrentPage.
     */
    protected int mNumberOfPages = 1;
    protected int mCurrentItem = 0;
    protected int mCurrentPage = 0;

    /**
     * Set to true by prepareWidgetParams when any source entry is a map that carries its own size.
     */
    protected boolean mUsingCustomRects = false;

    /**
     * Snap, orientation and spacing in pixels from the params; createScrollView copies them into
     * the scroller fields.
     */
    protected boolean mSnap;
    protected boolean mVertical;
    protected int mSpacing;

    protected boolean mIsFirstLayout = true;

    /**
     * Size last seen by layoutSubviews. A different incoming size triggers scrollerInit, a reload
     * flag and scrollerReset; loadParams sets both to 0 after creation, so the first non-zero
     * layout counts as a change.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;
    /**
     * Both are set to -1 on creation and on each size change, so the outer test in layoutSubviews
     * passes and mLastWidth and mLastHeight decide.
     */
    private int mWidthWhenCreatingScrollView = -1;
    private int mHeightWhenCreatingScrollView = -1;

    /**
     * Number of delayed moves still pending. While above zero, setX is ignored so the view stays
     * parked off-screen, and scrollerUpdateCurrentPageAndItem does not notify the listener.
     */
    private int mNumberOfMoves = 0;
    /**
     * Number of open 500 ms windows after creation or a rebuild. While above zero, "move" actions
     * are postponed by 500 ms with the view hidden.
     */
    private int mNumberOfActionsBeforeSafeMove = 0;

    /**
     * True once loadParams has built the scroll state; a change of "orientation", "items" or
     * "source" clears it and rebuilds.
     */
    private boolean mScrollerCreated = false;

    protected int mScrollerSpacing;
    /**
     * One slot per adapter item, indexed like mScrollerRects. A slot is non-null only while its
     * item is instantiated and added as a child; scrollerUpdateVisibleItems fills and empties the
     * slots.
     */
    protected ExtendedView[] mScrollerItems;

    /**
     * Size last handled by scrollerLayoutSubviews. scrollerReset zeroes them so the next layout
     * recomputes rects and visible items.
     */
    protected int mScrollerLastWidth = 0;
    protected int mScrollerLastHeight = 0;

    /**
     * Content extent, the largest right and bottom over mScrollerRects; bounces, clamping, page
     * counts and zone counts all derive from it.
     */
    protected int mScrollerContentWidth;
    protected int mScrollerContentHeight;

    protected ExtendedScrollView.ExtendedScrollViewListener mScrollerListener;
    protected ExtendedScrollView.ExtendedScrollViewAdapter mScrollerAdapter;
    protected Rect[] mScrollerRects;
    /**
     * Zone index to the set of item indexes whose rects overlap that 200 px slice of the scroll
     * axis, so finding visible items means reading a few sets instead of testing every rect.
     */
    protected List<Set<Integer>> mScrollerRectsByZone;

    /**
     * Last clamped scroll value and last visible zone range. A value of -1 forces the next update
     * pass to recompute instead of returning early.
     */
    protected int mScrollerLastScrollValue = -1;
    protected int mScrollerFirstVisibleZone = -1;
    protected int mScrollerLastVisibleZone = -1;
    /**
     * Indexes of the instantiated items. The sorted copy is in ascending order and is used to find
     * the current item.
     */
    protected Set<Integer> mScrollerVisibleItems;
    protected List<Integer> mScrollerVisibleItemsSorted;
    /**
     * Guards scrollerUpdateVisibleItems against re-entry while it adds or removes children.
     */
    protected boolean mScrollerIsUpdatingVisibleItems = false;

    /**
     * Extra distance loaded beyond each side of the viewport, in viewport lengths: 1.0 with a 1000
     * px page preloads 1000 px before and after.
     */
    protected float mScrollerPreloadAmplitude = 1.0f;

    /**
     * Scroll position along the axis as a fraction from 0 to 1 of the scrollable range.
     */
    protected float mScrollerProgression = 0;

    /**
     * Current page (rounded down), current item, nearest page for snapping (rounded) and total
     * page count, all recomputed by scrollerUpdateCurrentPageAndItem.
     */
    protected int mScrollerCurrentPage = 0;
    protected int mScrollerCurrentItem = 0;
    protected int mScrollerCurrentPageForSnap = 0;
    protected int mScrollerNumberOfPages = 1;

    /**
     * Last values sent to the listener; -1 makes the first computed position always differ and get
     * reported.
     */
    protected int mScrollerLastCurrentPage = -1;
    protected int mScrollerLastCurrentItem = -1;
    protected int mScrollerLastNumberOfPages = -1;
    /**
     * Count of animations in progress. Each animated move increments it and a Timeout decrements
     * it later; while above zero, position changes are not reported.
     */
    protected int mScrollerNumberOfAnimations = 0;

    /**
     * When true, the next visible-items pass asks the adapter again for every kept item so it can
     * resize its content.
     */
    protected boolean mScrollerShouldReloadVisibleItemsFromAdapter = false;

    /**
     * The timer fires on a background thread; the handler posts its work back to the thread that
     * created this view.
     */
    private Timer mScrollerTimer = new Timer();
    private Handler mScrollerHandler = new Handler();
    private boolean mScrollerSnap = false;
    private boolean mScrollerIsVertical;
    private boolean mScrollerBounces = true;
    /**
     * Set in onLayout once rects, items and zones exist; the timer clears it to rerun onLayout
     * while a start page is pending.
     */
    private boolean mScrollerIsLayoutReady = false;
    /**
     * Page to jump to on the first ready layout, or -1 for none. While it is 0 or more, position
     * changes are not reported and resize does not record a page to restore.
     */
    private int mScrollerStartPage = -1;
    /**
     * Set once scrollerLayoutSubviews has computed rects for a size; onLayout waits for it before
     * finishing the first layout.
     */
    private boolean mScrollerIsSuitableForDisplay = false;
    private Runnable mScrollerMoveToPageRunnable = null;

    /**
     * True between scrollerInit and scrollerClear. Touch handling, computeScroll, layout and
     * scroll updates do nothing while it is false.
     */
    private boolean mInit = false;

    /**
     * Internal use only. Indicates that the pager is in an idle, settled state.
     * The current page is fully in view and no animation is in progress.
     */
    public static final int SCROLL_STATE_IDLE = 0;

    /**
     * Internal use only. Indicates that the pager is currently being dragged by the user.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    /**
     * Internal use only. Indicates that the pager is in the process of settling to a final position.
     */
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Idle, dragging or settling; the timer refreshes items only while idle.
     */
    private int mScrollerScrollState = SCROLL_STATE_IDLE;

    /**
     * Edge band in pixels used to detect gutter drags, and the minimum finger travel for a fling
     * to count.
     */
    private int mScrollerGutterSize;
    /**
     * A settling animation closer than this to its target is finished rather than caught by a new
     * touch.
     */
    private static final int CLOSE_ENOUGH = 2; // dp

    /**
     * Drives animated scrolls with the quintic interpolator; computeScroll reads its position on
     * each frame.
     */
    private Scroller mScrollerScroller;
    private static final boolean USE_CACHE = true;

    /**
     * These constants are in dp and are turned into pixels with DeviceInfo.getDensity in
     * scrollerInitTouchAssets.
     */
    private static final int DEFAULT_GUTTER_SIZE = 16; // dp
    private static final int MIN_FLING_VELOCITY = 400; // dp
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dp

    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    /**
     * Upper bound in ms on any animation started by smoothScrollTo.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms

    // 200 px <=> 1 zone
    // children rects are stored by zone. A zone is a 200px portion of the content view.
    private static final int ZONE_SIZE = 200;

    /**
     * mScrollerIsUnableToDrag is set when the gesture goes to a scrollable child or moves along
     * the cross axis; it stays set until UP or CANCEL.
     */
    private boolean mScrollerIsBeingDragged;
    private boolean mScrollerIsUnableToDrag;
    private boolean mScrollerScrollingCacheEnabled;

    private boolean mScrollerPopulatePending;
    /**
     * Paging touch slop in pixels that a finger must cross before a drag starts.
     */
    private int mScrollerTouchSlop;
    private VelocityTracker mScrollerVelocityTracker = null;

    /**
     * While true, onTouchEvent consumes events without acting on them.
     */
    private boolean mScrollerFakeDragging;

    /**
     * Initial positions are where the gesture went down; last positions move with each drag step
     * and are rebased when the active pointer changes.
     */
    private float mScrollerInitialMotionX;
    private float mScrollerInitialMotionY;
    private float mScrollerLastMotionX;
    private float mScrollerLastMotionY;
    /**
     * Pointer id the drag follows, or INVALID_POINTER when no gesture is tracked.
     */
    private int mScrollerActivePointerId;
    /**
     * Snap page recorded at ACTION_DOWN; on UP a fast fling moves one page from here rather than
     * from the page reached by dragging.
     */
    private int mScrollerInitialPage = 0;

    /**
     * Page to scroll back to after a size change.
     */
    private int mShouldRecomputeScrollPosition = -1;

    /**
     * Runs when a settling scroll completes: the state returns to idle, which lets the timer
     * resume refreshing items.
     */
    private final Runnable mScrollerEndScrollRunnable = new Runnable() {
        public void run() {
            scrollerSetScrollState(SCROLL_STATE_IDLE);
            scrollerPopulate();
        }
    };

    /**
     * Fling velocity bounds in pixels per second; the maximum caps VelocityTracker output.
     */
    private int mScrollerMinimumVelocity;
    private int mScrollerMaximumVelocity;

    /**
     * Passes everything to the base class; scroll state is built later, in loadParams and
     * layoutSubviews.
     */
    public ScrollerLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    /**
     * Reads "orientation", "snap" and "source", and builds the template rects either from an
     * "items" grid or from one entry per source item. A missing "snap" defaults to true unless
     * "legacy" is present and false.
     */
    @Override
    protected void prepareWidgetParams(final Map<String, Object> params) {
        super.prepareWidgetParams(params);

        if ("vertical".equals(params.get("orientation"))) {
            mVertical = true;
        } else {
            mVertical = false;
        }
        mUsingCustomRects = false;

        // compatibility
        if (params.get("snap") != null) {
            mSnap = Booleans.asBoolean(params.get("snap"));
        } else {
            if (params.get("legacy") != null && Booleans.asBoolean(params.get("legacy")) == false) {
                mSnap = false;
            } else {
                mSnap = true;
            }
        }

        // A missing "source" becomes an empty list, giving zero template rects.
        List<Object> source = (List<Object>) params.get("source");
        if (source == null) {
            source = Collections.emptyList();
        }
        // Collects the unwrapped source values in the same order as the rects and replaces
        // "source" in the params afterwards.
        List<Object> newSource = new ArrayList<Object>(source.size());
        mRects = new Rect[source.size()];
        mPageEndRects = new Integer[mRects.length];

        int i = 0;
        // With "items", the grid builder replaces both arrays, and "source" is left as it was
        // given.
        if (params.get("items") != null) {
            initRectsFromItemsWithParams(params, source.size());
        } else {
            for (final Object item : source) {
                final Rect rect = new Rect();

                // Map entries carry their own size, in one of two shapes.
                if (item instanceof Map) {
                    mUsingCustomRects = true;
                    final Map<String, Object> map = (Map<String, Object>) item;
                    Object val = null;

                    // Shape {"size": s, "source": x}: the size and the real source are separate
                    // keys.
                    if (map.containsKey("size")) {
                        // new way
                        val = map.get("size");
                        newSource.add(map.get("source"));
                    } else {
                        // legacy
                        if (map.size() == 1) {
                            for (final Object key : map.keySet()) {
                                val = key;
                                newSource.add(map.get(key));
                                break;
                            }
                        }
                    }

                    // Along the scroll axis the item starts after the previous one (code 2);
                    // across it, it keeps the previous coordinate (code 1).
                    if (val != null) {
                        if (mVertical) {
                            // hPos: left
                            rect.left = 1;
                            // vPos: top
                            rect.top = 2;
                        } else {
                            // hPos: left
                            rect.left = 2;
                            // vPos: top
                            rect.top = 1;
                        }

                        int size;
                        if (val instanceof String) {
                            // A percentage is stored above 1000000000: "25%" gives 1000000000 +
                            // round(25 * 100) = 1000002500, which getRects reads as 2500 / 10000
                            // of the page, a quarter page.
                            if (((String) val).endsWith("%")) {
                                size = 1000000000 + Math.round(Float.valueOf(((String) val).substring(0, ((String) val).length() - 1)) * 100.0f);
                            } else {
                                size = Numbers.asInt(val);
                            }
                        } else {
                            size = ((Number) val).intValue();
                        }
                        // The cross-axis size 1000010000 decodes in getRects to 10000 / 10000 of
                        // the page, the full page height or width.
                        if (mVertical) {
                            rect.right = 1000010000;
                            rect.bottom = size;
                        } else {
                            rect.right = size;
                            rect.bottom = 1000010000;
                        }
                    }
                } else {
                    // A plain entry restarts at 0 across the axis, advances along it and fills the
                    // whole page, so each such item is one page.
                    if (mVertical) {
                        // hPos: left
                        rect.left = 0;
                        // vPos: top
                        rect.top = 2;
                    } else {
                        // hPos: left
                        rect.left = 2;
                        // vPos: top
                        rect.top = 0;
                    }
                    rect.right = 1000010000;
                    rect.bottom = 1000010000;

                    newSource.add(item);
                }
                // -1 means the item is not stretched to a page boundary.
                mPageEndRects[i] = -1;
                mRects[i++] = rect;
            }
            params.put("source", newSource);

            // One item per row and column, so getRects subtracts no shared spacing.
            mItemsX = 1;
            mItemsY = 1;
        }
    }

    /**
     * Parses "items" into a grid per page and stores the template rects from getRectsMap. It
     * accepts a string "X Y", a single count, or a map with "portrait" and "landscape" or
     * "vertical" and "horizontal" values, each in those same forms.
     */
    protected void initRectsFromItemsWithParams(final Map<String, Object> params, final int len) {
        final Object items = params.get("items");
        Object value = items;
        int x, y;
        Map<String, Object> rectsMap;

        // "3 2" means 3 columns and 2 rows per page.
        if (value instanceof String) {
            if (((String) value).indexOf(' ') != -1) {
                final String[] parts = Strings.split((String) value, " ");
                x = Integer.valueOf(parts[0]);
                y = Integer.valueOf(parts[1]);
            } else {
                // A single count runs along the scroll axis: in vertical mode "4" gives 1 column
                // and 4 rows per page.
                if (mVertical) {
                    x = 1;
                    y = Numbers.asInt(value);
                } else {
                    x = Numbers.asInt(value);
                    y = 1;
                }
            }
            rectsMap = getRectsMap(x, y, len);
            mRects = (Rect[]) rectsMap.get("rects");
            mPageEndRects = (Integer[]) rectsMap.get("pageEndRects");
            mItemsX = x;
            mItemsY = y;
        } else {
            // Both members of a pair are parsed now, and getRects chooses between them at layout
            // time. A map with neither key leaves the template sets unchanged.
            if (value instanceof Map) {
                if (((Map) items).containsKey("portrait")) {
                    value = ((Map) items).get("portrait");
                    if (value instanceof String && ((String) value).contains(" ")) {
                        final String[] parts = Strings.split((String) value, " ");
                        x = Numbers.asInt(parts[0]);
                        y = Numbers.asInt(parts[1]);
                    } else {
                        if (mVertical) {
                            x = 1;
                            y = Numbers.asInt(value);
                        } else {
                            x = Numbers.asInt(value);
                            y = 1;
                        }
                    }
                    rectsMap = getRectsMap(x, y, len);
                    mRectsPortrait = (Rect[]) rectsMap.get("rects");
                    mPageEndRectsPortrait = (Integer[]) rectsMap.get("pageEndRects");
                    mItemsXPortrait = x;
                    mItemsYPortrait = y;

                    // The second member of the pair is read without a containsKey test.
                    value = ((Map) items).get("landscape");
                    if (value instanceof String && ((String) value).contains(" ")) {
                        final String[] parts = Strings.split((String) value, " ");
                        x = Numbers.asInt(parts[0]);
                        y = Numbers.asInt(parts[1]);
                    } else {
                        if (mVertical) {
                            x = 1;
                            y = Numbers.asInt(value);
                        } else {
                            x = Numbers.asInt(value);
                            y = 1;
                        }
                    }
                    rectsMap = getRectsMap(x, y, len);
                    mRectsLandscape = (Rect[]) rectsMap.get("rects");
                    mPageEndRectsLandscape = (Integer[]) rectsMap.get("pageEndRects");
                    mItemsXLandscape = x;
                    mItemsYLandscape = y;
                } else if (((Map) items).containsKey("vertical")) {
                    value = ((Map) items).get("vertical");
                    if (value instanceof String && ((String) value).contains(" ")) {
                        final String[] parts = Strings.split((String) value, " ");
                        x = Numbers.asInt(parts[0]);
                        y = Numbers.asInt(parts[1]);
                    } else {
                        if (mVertical) {
                            x = 1;
                            y = Numbers.asInt(value);
                        } else {
                            x = Numbers.asInt(value);
                            y = 1;
                        }
                    }
                    rectsMap = getRectsMap(x, y, len);
                    mRectsVertical = (Rect[]) rectsMap.get("rects");
                    mPageEndRectsVertical = (Integer[]) rectsMap.get("pageEndRects");
                    mItemsXVertical = x;
                    mItemsYVertical = y;

                    value = ((Map) items).get("horizontal");
                    if (value instanceof String && ((String) value).contains(" ")) {
                        final String[] parts = Strings.split((String) value, " ");
                        x = Numbers.asInt(parts[0]);
                        y = Numbers.asInt(parts[1]);
                    } else {
                        if (mVertical) {
                            x = 1;
                            y = Numbers.asInt(value);
                        } else {
                            x = Numbers.asInt(value);
                            y = 1;
                        }
                    }
                    rectsMap = getRectsMap(x, y, len);
                    mRectsHorizontal = (Rect[]) rectsMap.get("rects");
                    mPageEndRectsHorizontal = (Integer[]) rectsMap.get("pageEndRects");
                    mItemsXHorizontal = x;
                    mItemsYHorizontal = y;
                }
            } else {
                // Any other value, such as a Number, is a single count along the scroll axis.
                if (mVertical) {
                    x = 1;
                    y = Numbers.asInt(value);
                } else {
                    x = Numbers.asInt(value);
                    y = 1;
                }
                rectsMap = getRectsMap(x, y, len);
                mRects = (Rect[]) rectsMap.get("rects");
                mPageEndRects = (Integer[]) rectsMap.get("pageEndRects");
                mItemsX = x;
                mItemsY = y;
            }
        }
    }

    /**
     * Builds len template rects for an x by y grid and marks the items that close a page. Each
     * size is a page fraction: x = 4 gives pW = 1000000000 + round(10000 / 4) = 1000002500, a
     * quarter of the page width.
     */
    protected Map<String, Object> getRectsMap(final int x, final int y, final int len) {
        final Map<String, Object> rectsMap = new HashMap<String, Object>();
        int v, pageIndex;

        final Rect[] rects = new Rect[len];
        final Integer[] pageEndRects = new Integer[len];
        final int pW = 1000000000 + Math.round(10000.0f / (float) x);
        final int pH = 1000000000 + Math.round(10000.0f / (float) y);
        final int itemsPerPage = x * y;

        for (int i = 0; i < len; i++) {
            final Rect rect = new Rect();
            pageIndex = -1;

            // Vertical grids fill rows left to right. The first item of a row (i % x == 0)
            // restarts left at 0 and advances top; the others keep the row's top and advance left.
            if (mVertical) {
                if (i % x == 0) {
                    // hPos: left
                    rect.left = 0;
                    // vPos: top
                    rect.top = 2;
                } else {
                    // hPos: left
                    rect.left = 2;
                    // vPos: top
                    rect.top = 1;
                }
                // An item in the last row of its page closes that page. With x = 2 and y = 3 (6
                // per page), i = 4 and 5 get page 0 and i = 10 and 11 get page 1.
                v = i % itemsPerPage;
                if ((v >= (y - 1) * x)) {
                    pageIndex = i / itemsPerPage;
                }
            } else {
                // Horizontal grids fill columns top to bottom. The first item of a column advances
                // left and restarts top at 0; the others keep the column's left and advance top.
                if (i % y == 0) {
                    rect.left = 2;
                    rect.top = 0;
                } else {
                    rect.left = 1;
                    rect.top = 2;
                }
                v = i % itemsPerPage;
                // An item in the last column of its page closes that page, mirroring the vertical
                // rule.
                if ((v >= (x - 1) * y)) {
                    pageIndex = i / itemsPerPage;
                }
            }
            rect.right = pW;
            rect.bottom = pH;
            pageEndRects[i] = pageIndex;
            rects[i] = rect;
        }

        rectsMap.put("rects", rects);
        rectsMap.put("pageEndRects", pageEndRects);

        return rectsMap;
    }

    /**
     * On the first call it registers the "move" action and opens a 500 ms safe window. On every
     * call it applies "padding", rebuilds when layout-defining keys change, creates scroll state,
     * adapter and listener if needed, schedules a "start" move, and requests a reload.
     */
    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);
        boolean reloadData = true;

        // Moves that arrive within 500 ms of creation are postponed while the window is open.
        if (previousParams == null) {
            mNumberOfActionsBeforeSafeMove++;
            Timeout.set(new Runnable() {
                @Override
                public void run() {
                    mNumberOfActionsBeforeSafeMove--;
                }
            }, 500);

            /**
             * Register the move action
             */
            handleInternalAction("move", new WidgetView.ActionHandler() {
                @Override
                public void run(final Map<String, Object> info) {
                    /**
                     * Make sure that the action will be handled in main thread
                     */
                    TaskManager.main().add(new Runnable() {
                        @Override
                        public void run() {
                            final Runnable doMove = new Runnable() {
                                @Override
                                public void run() {
                                    int page;
                                    int item = -1;

                                    if (info.get("item") != null) { // Item, float or string
                                        // An "item" of "2.6" rounds to 3; its page is derived only
                                        // for the comparison below.
                                        item = Math.max(0, Math.round(Float.valueOf("" + info.get("item"))));
                                        page = getPageIndexFromItemIndex(item);
                                    } else {
                                        if (info.get("page") != null) { // Page
                                            page = Math.round(Float.valueOf("" + info.get("page")));
                                        } else { // Unexpected value
                                            return;
                                        }
                                    }
                                    page = Math.max(0, page);
                                    page = Math.min(page, ((SubwidgetLayoutWidgetView) mSelf).size());
                                    // Item moves run every time; page moves run only when the page
                                    // differs from the reported current page.
                                    if (item != -1 || mCurrentPage != page) {
                                        boolean animated = true;
                                        if (info.containsKey("animated")) {
                                            animated = Booleans.asBoolean(info.get("animated"));
                                        }
                                        // Holds listener notifications for one second so the
                                        // intermediate positions of the move are not reported.
                                        mScrollerNumberOfAnimations++;
                                        if (item != -1) {
                                            moveToItemIndex(item, animated);
                                        } else {
                                            moveToPageIndex(page, animated);
                                        }
                                        Timeout.set(new Runnable() {
                                            @Override
                                            public void run() {
                                                mScrollerNumberOfAnimations--;
                                            }
                                        }, 1000);
                                    }
                                }
                            };

                            // Inside the safe window the view is parked off-screen and the move
                            // runs 500 ms later; the last pending move to finish brings the view
                            // back.
                            if (mNumberOfActionsBeforeSafeMove == 0) {
                                doMove.run();
                            } else {
                                mNumberOfMoves++;
                                fakeHide();
                                Timeout.set(new Runnable() {
                                    @Override
                                    public void run() {
                                        doMove.run();
                                        mNumberOfMoves--;
                                        if (mNumberOfMoves == 0) {
                                            fakeShow();
                                        }
                                    }
                                }, 500);
                            }
                        }
                    }, false);
                }
            });
        }

        boolean isFirstTime = false;
        if (params.containsKey("padding")) {
            // Padding is in units: "10" with a scale factor of 2 gives a spacing of 20 px.
            mSpacing = Math.round(Float.valueOf("" + params.get("padding")) * Units.scaleFactor());
        }

        // Rebuilds only if scroll state already exists and "orientation", "items" or "source"
        // changed. scrollerClear drops the items and timer, and a new safe window opens.
        if (mScrollerCreated == true && (hasChangedOnKey("orientation", previousParams, params) || hasChangedOnKey("items", previousParams, params) || hasChangedOnKey("source", previousParams, params))) {
            scrollerClear();
            mScrollerCreated = false;

            mNumberOfActionsBeforeSafeMove++;
            Timeout.set(new Runnable() {
                @Override
                public void run() {
                    mNumberOfActionsBeforeSafeMove--;
                }
            }, 500);
        }

        if (mScrollerCreated == false) {
            isFirstTime = true;
            float preload = 1.0f;
            // "preload" is used only when it is a Number; otherwise one viewport is preloaded on
            // each side.
            if (mParams.get("preload") instanceof Number) {
                preload = ((Number) mParams.get("preload")).floatValue();
            }

            // 3) create scrollview
            createScrollView(mSnap, mSpacing, mVertical, preload);
            // With the last size at 0, the next layoutSubviews with a real size counts as a change
            // and runs scrollerInit.
            mWidthWhenCreatingScrollView = -1;
            mHeightWhenCreatingScrollView = -1;
            mLastWidth = 0;
            mLastHeight = 0;

            // 4) update scroller params
            Object value = mParams.get("scrollbar");
            // A missing "scrollbar" or the number 0 turns the scrollbar off; anything else turns
            // it on. This must come after createScrollView, which sets the axis it reads.
            if (value == null || ((value instanceof Number) && ((Number) value).intValue() == 0)) {
                scrollerSetScrollbarEnabled(false);
            } else {
                scrollerSetScrollbarEnabled(true);
            }
            value = mParams.get("bounces");
            if (value != null && (!(value instanceof Number) || ((Number) value).intValue() == 1)) {
                scrollerSetBounces(false);
            } else {
                scrollerSetBounces(true);
            }

            // 5) add adapter
            ScrollerAdapter adapter = new ScrollerAdapter();
            scrollerSetAdapter(adapter);

            // 6) add listener
            ScrollerListener listener = new ScrollerListener();
            scrollerSetListener(listener);

            // The "start" move waits 500 ms so content size is computed by the reload first; the
            // view stays parked off-screen until the move is done.
            if (mParams.get("start") != null) {
                mNumberOfMoves++;
                fakeHide();
                // to be sure that the contentW/H is computed once we reload the data
                Timeout.set(new Runnable() {
                    @Override
                    public void run() {
                        moveToItemIndex(mParams.get("start"), false);
                        mNumberOfMoves--;
                        if (mNumberOfMoves == 0) {
                            fakeShow();
                        }
                    }
                }, 500);
            }

            // requestLayout lets layoutSubviews build the scroll state for the current size.
            mScrollerCreated = true;

            requestLayout();
        }

        if (reloadData) {
            if (isFirstTime || previousParams == null || mParams.get("transition") == null) {
                scrollerReloadData();
            } else {
                scrollerReloadData();
            }
        }
    }

    /**
     * Position updates are dropped while moves are pending, so a layout cannot bring the parked
     * view back early; fakeShow calls super.setX to bypass this.
     */
    @Override
    public void setX(float x) {
        if (mNumberOfMoves == 0) {
            super.setX(x);
        }
    }

    /**
     * Hides by moving the view to x = -9999, leaving visibility and layout untouched.
     */
    protected void fakeHide() {
        super.setX(-9999);
    }

    /**
     * Restores the x computed for this widget.
     */
    protected void fakeShow() {
        super.setX(extended().getComputedX());
    }

    /**
     * Register move instruction.
     *
     * @param page page id 0-based
     */
    @SuppressWarnings("unused")
    protected void moveToPageIndex(Object page) {
        // Jumps without animation.
        moveToPageIndex(page, false);
    }

    /**
     * Register move instruction.
     *
     * @param page     page id 0-based
     * @param animated if the move movement is smoothened or not
     */
    @SuppressWarnings("unused")
    protected void moveToPageIndex(Object page, boolean animated) {
        // Numbers.asInt converts page values that come as strings or other numbers.
        scrollerMoveToPageIndex(Numbers.asInt(page), animated);
    }

    /**
     * Used by the "move" action and the "start" param; the item index is converted and then
     * clamped in scrollerMoveToItemIndexInternal.
     */
    protected void moveToItemIndex(Object item, boolean animated) {
        scrollerMoveToItemIndex(Numbers.asInt(item), animated);
    }

    /**
     * Runs only after loadParams has created the scroll state. On a size change it initialises
     * once, marks kept items for reload and clears cached sizes so scrollerLayoutSubviews rebuilds
     * rects; every call then lays out the items. scrollerInit must run before
     * scrollerLayoutSubviews, which does nothing until mInit is set.
     */
    @Override
    public void layoutSubviews(final int width, final int height) {
        if (mParams != null && mScrollerCreated) {
            // store for layout
            if ((mWidthWhenCreatingScrollView == -1 || mHeightWhenCreatingScrollView == -1) || (mWidthWhenCreatingScrollView != width || mHeightWhenCreatingScrollView != height)) {
                if (mLastWidth != width || mLastHeight != height) {
                    mLastWidth = width;
                    mLastHeight = height;
                    mWidthWhenCreatingScrollView = -1;
                    mHeightWhenCreatingScrollView = -1;

                    scrollerInit();
                    scrollerReloadVisibleItemsFromAdapterOnNextLayout();
                    scrollerReset();
                }
            }
            scrollerLayoutSubviews(width, height);
        }
    }

    /**
     * Page count last reported by the listener, 1 until the first report.
     */
    @Override
    protected int getPageCount() {
        return mNumberOfPages;
    }

    /**
     * Lets the base class release first, then drops the templates, stops the timer and releases
     * every instantiated item.
     */
    @Override
    public boolean release() {
        final boolean result = super.release();

        // layout
        mRects = null;
        mPageEndRects = null;

        // Locked on mSelf so this map is cleared under the same monitor other code may hold on the
        // widget.
        synchronized (mSelf) {
            if (mPreviouslyUsedItems != null) {
                mPreviouslyUsedItems.clear();
                mPreviouslyUsedItems = null;
            }
        }

        scrollerRelease();

        return result;
    }

    /**
     * No view is created here: the settings are stored and read by the scroller methods, and
     * scrollerSetScrollbarEnabled depends on the axis set here.
     */
    protected void createScrollView(final boolean snap, final int spacing, final boolean vertical, final float preload) {
        // update values
        mScrollerPreloadAmplitude = preload;
        mScrollerIsVertical = vertical;
        mScrollerSnap = snap;
        mScrollerSpacing = spacing;
    }

    /**
     * Clearing mInit makes the next layoutSubviews run scrollerInit again, which starts a new
     * timer since scrollerRelease discards the old one. The last-reported values return to -1 so
     * the rebuilt position gets reported.
     */
    public void scrollerClear() {
        mInit = false;
        scrollerRelease();
        mScrollerVisibleItems = null;
        mScrollerItems = null;
        mScrollerRects = null;
        mScrollerIsLayoutReady = false;
        mScrollerLastCurrentPage = -1;
        mScrollerLastCurrentItem = -1;
        mScrollerLastNumberOfPages = -1;
        mScrollerIsSuitableForDisplay = false;
    }

    /**
     * Runs once per init cycle. It sets up touch values, empty item sets and a timer that fires
     * every 200 ms after a 200 ms delay. The timer thread only checks state and posts; the layout
     * request and item refresh run on the handler's thread.
     */
    public void scrollerInit() {
        if (!mInit) {
            mInit = true;
            scrollerInitTouchAssets();
            mScrollerVisibleItems = new HashSet<Integer>();
            mScrollerItems = new ExtendedView[0];

            if (mScrollerTimer == null) {
                mScrollerTimer = new Timer();
            }
            mScrollerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The idle test is repeated after posting because a drag may begin between the
                    // timer tick and the handler run.
                    if (!isReleased() && scrollerCanAutoUpdateFromScroll()) {
                        Handler handler = mScrollerHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (!isReleased()) {
                                        // While a start page is pending, clearing the ready flag
                                        // and requesting layout makes onLayout run its start-page
                                        // jump again.
                                        if (mScrollerIsLayoutReady == true) {
                                            if (mScrollerStartPage >= 0) {
                                                mScrollerIsLayoutReady = false;
                                                requestLayout();
                                            }
                                        }
                                        if (scrollerCanAutoUpdateFromScroll()) {
                                            try {
                                                scrollerUpdateFromScroll();
                                            } catch (Throwable e) {
                                                if (!isReleased()) {
                                                    Log.e("451", "error when updating from scroll " + e.getMessage());
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }, 200, 200);
        }
    }

    private boolean scrollerCanAutoUpdateFromScroll() {
        return mScrollerScrollState == SCROLL_STATE_IDLE;
    }

    /**
     * Converts the dp constants with the device density: at density 2 the gutter is 32 px, the
     * minimum fling velocity 800 px/s and the close-enough distance 4 px.
     */
    private void scrollerInitTouchAssets() {
        mScrollerScrollState = SCROLL_STATE_IDLE;

        mScrollerGutterSize = Math.round(DEFAULT_GUTTER_SIZE * DeviceInfo.getDensity());

        mScrollerScroller = new Scroller(getContext(), sScrollerInterpolator);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mScrollerTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        mScrollerMinimumVelocity = (int) (MIN_FLING_VELOCITY * DeviceInfo.getDensity());
        mScrollerMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScrollerFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * DeviceInfo.getDensity());
        mScrollerCloseEnough = (int) (CLOSE_ENOUGH * DeviceInfo.getDensity());
    }

    /**
     * True when the touch lies in the edge band and moves inward. With width 1080 and gutter 32, x
     * = 10 with dx = +5 and x = 1060 with dx = -5 both count.
     */
    private boolean scrollerIsGutterDrag(float x, float dx, float y, float dy) {
        boolean result = false;
        if (!mScrollerIsVertical) {
            if ((x < mScrollerGutterSize && dx > 0) || (x > getWidth() - mScrollerGutterSize && dx < 0)) {
                result = true;
            }
        } else {
            if ((y < mScrollerGutterSize && dy > 0) || (y > getHeight() - mScrollerGutterSize && dy < 0)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Tests scroll amount for responsiveness.
     */
    protected boolean scrollerCanScroll(View v, boolean checkV, int dx, int dy, int x, int y) {
        // Walks children topmost first and recurses into the one under the point, moving the point
        // into its space by adding this group's scroll offset and subtracting the child's left and
        // top. The root is called with checkV false so this view never counts itself.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                // This will not work for transformed views in Honeycomb+
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        scrollerCanScroll(child, true, dx, dy, x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        // The delta is negated because dragging right (dx > 0) needs the content to scroll toward
        // its start.
        return !mScrollerIsVertical ? (checkV && ViewCompat.canScrollHorizontally(v, -dx)) : (checkV && ViewCompat.canScrollVertically(v, -dy));
    }

    /**
     * Set a new scroll state for the pager.
     * Call this method whenever the state changes.
     */
    private void scrollerSetScrollState(int newState) {
        // The state is read by the timer guard and by the catch test on touch down.
        if (mScrollerScrollState != newState) {
            mScrollerScrollState = newState;
        }
    }

    /**
     * set/unset the cache enabled on each child view
     */
    private void scrollerSetScrollingCacheEnabled(boolean enabled) {
        // Acts only when the value changes; it turns the drawing cache on for non-GONE children
        // during drags and settles and off when they end.
        if (mScrollerScrollingCacheEnabled != enabled) {
            mScrollerScrollingCacheEnabled = enabled;
            if (USE_CACHE) {
                final int size = getChildCount();
                for (int i = 0; i < size; ++i) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        child.setDrawingCacheEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * The page size is the widget's computed size rather than Android's measured size.
     */
    private int scrollerGetClientWidth() {
        return (int) this.extended().getComputedWidth(); // we do not include padding, etc
    }

    private int scrollerGetClientHeight() {
        return (int) this.extended().getComputedHeight(); // we do not include padding, etc
    }

    private void scrollerPopulate() {

    }

    /**
     * Acts only while settling: Scroller.abortAnimation moves it to its final position, the view
     * jumps there, and the end runnable returns the state to idle now or on the next animation
     * frame.
     */
    private void scrollerCompleteScroll(boolean postEvents) {
        boolean needPopulate = mScrollerScrollState == SCROLL_STATE_SETTLING;
        if (needPopulate) {
            // Done with scroll, no longer want to cache view drawing.
            scrollerSetScrollingCacheEnabled(false);
            mScrollerScroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = mScrollerScroller.getCurrX();
            int y = mScrollerScroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
        }
        mScrollerPopulatePending = false;
        if (needPopulate) {
            if (postEvents) {
                ViewCompat.postOnAnimation(this, mScrollerEndScrollRunnable);
            } else {
                mScrollerEndScrollRunnable.run();
            }
        }
    }

    /**
     * Moves by the finger delta along the scroll axis, starting from the unclipped virtual
     * position so overscroll damping applies to the total. From a virtual 100 with a delta of 3.6
     * it scrolls to 103 and shifts the last motion by 0.6, so the lost fraction is added on the
     * next move.
     */
    private boolean scrollerPerformDrag(float x, float y) {
        boolean needsInvalidate = false;

        if (!mScrollerIsVertical) {
            final float deltaX = mScrollerLastMotionX - x;
            mScrollerLastMotionX = x;

            float oldScrollX = scrollerGetVirtualScrollX();
            float scrollX = oldScrollX + deltaX;
            mScrollerLastMotionX += scrollX - (int) scrollX;
            scrollTo((int) scrollX, (int) scrollerGetVirtualScrollY());
        } else {
            final float deltaY = mScrollerLastMotionY - y;
            mScrollerLastMotionY = y;

            float oldScrollY = scrollerGetVirtualScrollY();
            float scrollY = oldScrollY + deltaY;
            mScrollerLastMotionY += scrollY - (int) scrollY;
            scrollTo((int) scrollerGetVirtualScrollX(), (int) scrollY);
        }

        return needsInvalidate;
    }

    /**
     * Unclipped horizontal scroll position.
     */
    private float scrollerGetVirtualScrollX() {
        // The last position requested through scrollTo or smoothScrollTo, before damping or
        // clamping; scrollerEndDrag uses it to detect overscroll.
        return mScrollerVirtualScrollX;
    }

    /**
     * Unclipped vertical scroll position.
     */
    private float scrollerGetVirtualScrollY() {
        return mScrollerVirtualScrollY;
    }

    private float mScrollerVirtualScrollX = 0.0f;
    private float mScrollerVirtualScrollY = 0.0f;

    /**
     * Applies the overscroll handling, then scrolls the view.
     */
    @Override
    public void scrollTo(int x, int y) {
        scrollTo(x, y, true);
    }

    /**
     * Records the requested position, then adjusts it unless transform is false. With bounces,
     * distance past an edge is quartered: content 3000 and width 1000 turn x = 2200 into 2000 +
     * 200 / 4 = 2050, and x = -80 into -20. Without bounces, x is clamped to 0..2000.
     * computeScroll passes false so animation frames apply unchanged.
     */
    public void scrollTo(int x, int y, boolean transform) {
        mScrollerVirtualScrollX = x;
        mScrollerVirtualScrollY = y;

        if (transform) {
            final int width = scrollerGetClientWidth();
            final int height = scrollerGetClientHeight();

            // extends default behavior by overscroll when scrolled to edges
            int contentW = Math.max(width, mScrollerContentWidth);
            int contentH = Math.max(height, mScrollerContentHeight);
            if (mScrollerBounces) {
                if (x < 0) {
                    x = x / 4;
                } else if (x > contentW - width) {
                    x = contentW - width + ((x - (contentW - width)) / 4);
                }
                if (y < 0) {
                    y = y / 4;
                } else if (y > contentH - height) {
                    y = contentH - height + ((y - (contentH - height)) / 4);
                }
            } else {
                // 0 <= x <= maxX && 0 <= y <= maxY
                if (x < 0) {
                    x = 0;
                } else if (x > contentW - width) {
                    x = contentW - width;
                }
                if (y < 0) {
                    y = 0;
                } else if (y > contentH - height) {
                    y = contentH - height;
                }
            }
        }

        super.scrollTo(x, y);
    }

    /**
     * Starts an animated scroll whose duration comes from distance and velocity, capped at 600 ms.
     * Width 1000, dx 1000 and velocity 2000 give distance 500 + 500 * 0.233 = 616.7 and 4 *
     * round(308.35) = 1232 ms, capped to 600. Velocity 0 uses page count instead: dx 1000 with
     * spacing 0 gives (1 + 1) * 100 = 200 ms.
     */
    void smoothScrollTo(int x, int y, float velocity) {
        mScrollerVirtualScrollX = x;
        mScrollerVirtualScrollY = y;
        // The virtual position is already updated before this early return.
        if (getChildCount() == 0) {
            // Nothing to do.
            scrollerSetScrollingCacheEnabled(false);
            return;
        }
        int sx = getScrollX();
        int sy = getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        // Already at the target: any settling is finished and the state goes idle.
        if (dx == 0 && dy == 0) {
            scrollerCompleteScroll(false);
            scrollerPopulate();
            scrollerSetScrollState(SCROLL_STATE_IDLE);
            return;
        }

        scrollerSetScrollingCacheEnabled(true);
        scrollerSetScrollState(SCROLL_STATE_SETTLING);

        int duration;

        if (!mScrollerIsVertical) {
            final int width = scrollerGetClientWidth();
            final int halfWidth = width / 2;
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
            float distance = halfWidth + halfWidth *
                    scrollerDistanceInfluenceForSnapDuration(distanceRatio);

            final float absVelocity = Math.abs(velocity);
            // Fling velocities can be negative; only their magnitude sets the duration.
            if (absVelocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / absVelocity));
            } else {
                final float pageW = width;
                final float pageDelta = (float) Math.abs(dx) / (pageW + mScrollerSpacing);
                duration = (int) ((pageDelta + 1) * 100);
            }
        } else {
            final int height = scrollerGetClientHeight();
            final int halfHeight = height / 2;
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dy) / height);
            float distance = halfHeight + halfHeight * scrollerDistanceInfluenceForSnapDuration(distanceRatio);

            final float absVelocity = Math.abs(velocity);
            if (absVelocity >= 1) {
                duration = 4 * Math.round(1000 * Math.abs(distance / absVelocity));
            } else if (absVelocity > 0) {
                duration = Math.round(1000 / absVelocity);
            } else {
                final float pageH = height;
                final float pageDelta = (float) Math.abs(dy) / (pageH + mScrollerSpacing);
                duration = (int) ((pageDelta + 1) * 100);
            }
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);

        // Suppresses position reports for the length of the animation plus 100 ms.
        mScrollerNumberOfAnimations++;
        mScrollerScroller.startScroll(sx, sy, dx, dy, duration);
        // The invalidation makes the framework call computeScroll, which steps the animation.
        ViewCompat.postInvalidateOnAnimation(this);
        Timeout.set(new Runnable() {
            @Override
            public void run() {
                mScrollerNumberOfAnimations--;
            }
        }, duration + 100);
    }

    /**
     * Quintic ease-out interpolator.
     */
    private static final Interpolator sScrollerInterpolator = new Interpolator() {
        // Quintic ease-out: t = 0.5 gives -(0.5^5) + 1 = 0.96875, so most of the distance is
        // covered early.
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * Called by the framework while drawing. It steps the Scroller, applies its position without
     * damping, and keeps requesting frames until the animation ends, then finishes the scroll with
     * the end runnable posted.
     */
    @Override
    public void computeScroll() {
        if (mInit) {
            if (!mScrollerScroller.isFinished() && mScrollerScroller.computeScrollOffset()) {

                int oldX = getScrollX();
                int oldY = getScrollY();
                int x = mScrollerScroller.getCurrX();
                int y = mScrollerScroller.getCurrY();

                if (oldX != x || oldY != y) {
                    // pass false to avoid overscroll behaviour
                    scrollTo(x, y, false);
                }

                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                scrollerCompleteScroll(true);
            }
        }
    }

    /**
     * Maps a distance ratio from 0 to 1 onto sin((f - 0.5) * 0.3 * PI / 2), about -0.233 to
     * +0.233, so the effective distance ranges from roughly 0.77 to 1.23 half-pages.
     */
    float scrollerDistanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    private static final int INVALID_POINTER = -1;

    /**
     * When the active pointer lifts, the other one (index 1 or 0) takes over, its scroll-axis
     * position becomes the last motion, and the velocity history is cleared so the old pointer's
     * movement does not distort the fling.
     */
    private void scrollerOnSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mScrollerActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            if (!mScrollerIsVertical) {
                mScrollerLastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            } else {
                mScrollerLastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
            }
            mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (mScrollerVelocityTracker != null) {
                mScrollerVelocityTracker.clear();
            }
        }
    }

    /**
     * Decides whether to take the gesture away from the children. While dragging, onTouchEvent
     * then receives the events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onMotionEvent will be called and we do the actual
		 * scrolling there.
		 */

        if (!mInit) {
            return false;
        }

        // Don't (perform focus/move) if Zoomed
        if (ZoomerLayoutWidgetView.hasZoomedContent()) {
            return false;
        }

        final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag.
            mScrollerIsBeingDragged = false;
            mScrollerIsUnableToDrag = false;
            mScrollerActivePointerId = INVALID_POINTER;
            if (mScrollerVelocityTracker != null) {
                mScrollerVelocityTracker.recycle();
                mScrollerVelocityTracker = null;
            }
            return false;
        }
        // For non-DOWN events: an ongoing drag is intercepted, a gesture given up is left alone,
        // and content that fits the viewport is ignored.
        if (action != MotionEvent.ACTION_DOWN) {
            // Shortcut the most recurring case: the user is in the dragging
            // state and he is moving his finger. We want to intercept this
            // motion.
            if (mScrollerIsBeingDragged) {
                return true;
            } else if (mScrollerIsUnableToDrag) {
                return false;
            }

            if (!mScrollerIsVertical) {
                // when using simulated horizontal scrolling, horizontal pager in scrollview do intercept
                if (scrollerGetClientWidth() >= mScrollerContentWidth) {
                    return false; // we just ignore events
                }
            } else if (scrollerGetClientHeight() >= mScrollerContentHeight) {
                return false; // we just ignore events
            }
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
			/*
			 * mScrollerIsBeingDragged == false, otherwise the shortcut would have caught it. Check
			 * whether the user has moved far enough from his original down touch.
			 */

			/*
			* Locally do absolute value. mScrollerLastMotionX is set to the x value
			* of the down event.
			*/
                final int activePointerId = mScrollerActivePointerId;
                if (activePointerId == INVALID_POINTER) {
                    // If we don't have a valid id, the touch down wasn't on this view.
                    break;
                }

                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                // In vertical mode dx is 0, so the nested-scroll test below applies only to
                // horizontal scrolling.
                final float dx = mScrollerIsVertical ? 0 : x - mScrollerLastMotionX;
                final float xDiff = Math.abs(mScrollerIsVertical ? x - mScrollerInitialMotionX : dx);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float dy = mScrollerIsVertical ? y - mScrollerLastMotionY : 0;
                final float yDiff = Math.abs(mScrollerIsVertical ? dy : y - mScrollerInitialMotionY);

                // Unless the finger is in a gutter moving inward, a child that can scroll in this
                // direction gets the gesture for good.
                if (dx != 0 && !scrollerIsGutterDrag(mScrollerLastMotionX, dx, mScrollerLastMotionY, dy) && scrollerCanScroll(this, false, (int) dx, (int) dy, (int) x, (int) y)) {
                    // Nested view has scrollable area under this point. Let it be handled there.
                    mScrollerLastMotionX = x;
                    mScrollerLastMotionY = y;
                    mScrollerIsUnableToDrag = true;
                    return false;
                }
                if (!mScrollerIsVertical) {
                    // A drag starts past the slop when travel is at least twice the cross-axis
                    // travel: xDiff 30, yDiff 10 and slop 16 qualify since 15 > 10. The last
                    // motion starts at the slop boundary so content does not jump by the slop.
                    if (xDiff > mScrollerTouchSlop && 0.5f * xDiff > yDiff) {
                        mScrollerIsBeingDragged = true;
                        scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                        mScrollerLastMotionX = dx > 0 ? mScrollerInitialMotionX + mScrollerTouchSlop : mScrollerInitialMotionX - mScrollerTouchSlop;
                        mScrollerLastMotionY = y;
                        scrollerSetScrollingCacheEnabled(true);
                    } else if (yDiff > mScrollerTouchSlop) {
                        // The finger has moved enough in the vertical
                        // direction to be counted as a drag... abort
                        // any attempt to drag horizontally, to work correctly
                        // with children that have scrolling containers.
                        mScrollerIsUnableToDrag = true;
                    }
                } else {
                    if (yDiff > mScrollerTouchSlop && 0.5f * yDiff > xDiff) {
                        mScrollerIsBeingDragged = true;
                        scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                        mScrollerLastMotionY = dy > 0 ? mScrollerInitialMotionY + mScrollerTouchSlop : mScrollerInitialMotionY - mScrollerTouchSlop;
                        mScrollerLastMotionX = x;
                        scrollerSetScrollingCacheEnabled(true);
                    } else if (xDiff > mScrollerTouchSlop) {
                        // The finger has moved enough in the horizontal
                        // direction to be counted as a drag... abort
                        // any attempt to drag vertically, to work correctly
                        // with children that have scrolling containers.
                        mScrollerIsUnableToDrag = true;
                    }
                }
                if (mScrollerIsBeingDragged) {
                    // Scroll to follow the motion event
                    if (scrollerPerformDrag(x, y)) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {

			/*
			 * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
			 */
                mScrollerLastMotionX = mScrollerInitialMotionX = ev.getX();
                mScrollerLastMotionY = mScrollerInitialMotionY = ev.getY();
                mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mScrollerIsUnableToDrag = false;

                // Steps the Scroller so the catch test compares up-to-date positions.
                mScrollerScroller.computeScrollOffset();
                scrollerUpdateCurrentPageAndItem();
                mScrollerInitialPage = mScrollerCurrentPageForSnap;

                if (!mScrollerIsVertical) {
                    // A settle still more than close-enough from its target is stopped and turned
                    // into a drag, so interception begins at once; otherwise any animation is
                    // finished.
                    if (mScrollerScrollState == SCROLL_STATE_SETTLING && Math.abs(mScrollerScroller.getFinalX() - mScrollerScroller.getCurrX()) > mScrollerCloseEnough) {
                        // Let the user 'catch' the pager as it animates.
                        mScrollerScroller.abortAnimation();
                        mScrollerPopulatePending = false;
                        scrollerPopulate();
                        mScrollerIsBeingDragged = true;
                        scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                    } else {
                        scrollerCompleteScroll(false);
                        mScrollerIsBeingDragged = false;
                    }
                } else {
                    if (mScrollerScrollState == SCROLL_STATE_SETTLING && Math.abs(mScrollerScroller.getFinalY() - mScrollerScroller.getCurrY()) > mScrollerCloseEnough) {
                        // Let the user 'catch' the pager as it animates.
                        mScrollerScroller.abortAnimation();
                        mScrollerPopulatePending = false;
                        scrollerPopulate();
                        mScrollerIsBeingDragged = true;
                        scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                    } else {
                        scrollerCompleteScroll(false);
                        mScrollerIsBeingDragged = false;
                    }
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                scrollerOnSecondaryPointerUp(ev);
                break;
        }

        // The tracker records every event seen here so a velocity exists once the drag moves to
        // onTouchEvent.
        if (mScrollerVelocityTracker == null) {
            mScrollerVelocityTracker = VelocityTracker.obtain();
        }
        mScrollerVelocityTracker.addMovement(ev);

        /*
         * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
        return mScrollerIsBeingDragged;
    }

    /**
     * Handles the gesture once this view owns it and always consumes the event unless an early
     * check declines it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mInit) {
            return false;
        }

        // Don't hscroll if Zoomed
        if (ZoomerLayoutWidgetView.hasZoomedContent()) {
            return false;
        }

        if (mScrollerFakeDragging) {
            // A fake drag is in progress already, ignore this real one
            // but still eat the touch events.
            // (It is likely that the user is multi-touching the screen.)
            return true;
        }

        // Edge-flagged downs are declined so a descendant can take them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false; // Don't handle edge touches immediately -- they may actually belong to one of our
            // descendants.
        }

        if (mScrollerAdapter == null || mScrollerAdapter.getCount() == 0) {
            // Nothing to present or scroll; nothing to touch.
            return false;
        }

        if (!mScrollerIsVertical) {
            // when using simulated horizontal scrolling, horizontal pager in scrollview do intercept
            if (scrollerGetClientWidth() >= mScrollerContentWidth) {
                return false;
            }
        } else if (scrollerGetClientHeight() >= mScrollerContentHeight) {
            return false;
        }

        if (mScrollerVelocityTracker == null) {
            mScrollerVelocityTracker = VelocityTracker.obtain();
        }
        mScrollerVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        boolean needsInvalidate = false;

        switch (action & MotionEventCompat.ACTION_MASK) {
            // This view already owns the touch, so any animation stops and dragging starts at
            // once.
            case MotionEvent.ACTION_DOWN:
                mScrollerScroller.abortAnimation();
                mScrollerPopulatePending = false;
                scrollerPopulate();

                // Remember where the motion event started
                mScrollerIsBeingDragged = true;
                scrollerSetScrollState(SCROLL_STATE_DRAGGING);

                mScrollerLastMotionX = mScrollerInitialMotionX = ev.getX();
                mScrollerLastMotionY = mScrollerInitialMotionY = ev.getY();
                mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            // A drag not yet started begins past the slop when travel exceeds the cross-axis
            // travel; no factor of two is needed here.
            case MotionEvent.ACTION_MOVE:
                if (!mScrollerIsBeingDragged) {
                    if (!mScrollerIsVertical) {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float xDiff = Math.abs(x - mScrollerLastMotionX);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float yDiff = Math.abs(y - mScrollerLastMotionY);

                        if (xDiff > mScrollerTouchSlop && xDiff > yDiff) {
                            mScrollerIsBeingDragged = true;
                            mScrollerLastMotionX = x - mScrollerInitialMotionX > 0 ? mScrollerInitialMotionX + mScrollerTouchSlop : mScrollerInitialMotionX - mScrollerTouchSlop;
                            mScrollerLastMotionY = y;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            scrollerSetScrollingCacheEnabled(true);
                        }
                    } else {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float yDiff = Math.abs(y - mScrollerLastMotionY);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float xDiff = Math.abs(x - mScrollerLastMotionX);

                        if (yDiff > mScrollerTouchSlop && yDiff > xDiff) {
                            mScrollerIsBeingDragged = true;
                            mScrollerLastMotionY = y - mScrollerInitialMotionY > 0 ? mScrollerInitialMotionY + mScrollerTouchSlop : mScrollerInitialMotionY - mScrollerTouchSlop;
                            mScrollerLastMotionX = x;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            scrollerSetScrollingCacheEnabled(true);
                        }
                    }
                }
                if (mScrollerIsBeingDragged) {
                    // update the current page and item in case it is needed to perform snap after dragging
                    scrollerUpdateCurrentPageAndItem();

                    // Scroll to follow the motion event
                    final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                    if (!mScrollerIsVertical) {
                        final float x = MotionEventCompat.getX(ev, activePointerIndex);
                        needsInvalidate |= scrollerPerformDrag(x, 0);
                    } else {
                        final float y = MotionEventCompat.getY(ev, activePointerIndex);
                        needsInvalidate |= scrollerPerformDrag(0, y);
                    }
                }
                break;
            // Velocity is in pixels per second, capped at the maximum. In snap mode a fling above
            // 500 px/s with more than gutter travel moves one page from the initial page, where
            // negative means toward the next page; otherwise it settles on the nearest page. From
            // page 2 with velocity -900 and 60 px travel against a 32 px gutter, the target is
            // page 3.
            case MotionEvent.ACTION_UP:
                if (mScrollerIsBeingDragged) {
                    final VelocityTracker velocityTracker = mScrollerVelocityTracker;

                    velocityTracker.computeCurrentVelocity(1000, mScrollerMaximumVelocity);
                    int initialVelocity = !mScrollerIsVertical ? (int) (VelocityTrackerCompat.getXVelocity(velocityTracker, mScrollerActivePointerId)) : (int) (VelocityTrackerCompat.getYVelocity(velocityTracker, mScrollerActivePointerId));
                    mScrollerPopulatePending = true;

                    if (mScrollerSnap) {
                        if (!mScrollerIsVertical) {
                            int initialPage = mScrollerInitialPage;
                            int finalPage = mScrollerCurrentPageForSnap;
                            int numberOfPages = mScrollerNumberOfPages;
                            final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float x = MotionEventCompat.getX(ev, pointerIndex);
                            final int totalDelta = (int) Math.abs(x - mScrollerInitialMotionX);

                            // velocity is used to select next page to go to quickly through the media
                            if (initialVelocity < -500 && initialPage < numberOfPages - 1 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(initialPage + 1, true, true, initialVelocity);
                            } else if (initialVelocity > 500 && initialPage > 0 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(initialPage - 1, true, true, initialVelocity);
                            } else {
                                scrollerSetCurrentPageInternal(finalPage, true, true, initialVelocity);
                            }
                        } else {
                            int initialPage = mScrollerInitialPage;
                            int finalPage = mScrollerCurrentPageForSnap;
                            int numberOfPages = mScrollerNumberOfPages;
                            final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float y = MotionEventCompat.getY(ev, pointerIndex);
                            final int totalDelta = (int) Math.abs(y - mScrollerInitialMotionY);

                            // velocity is used to select next page to go to quickly through the media
                            if (initialVelocity < -500 && initialPage < numberOfPages - 1 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(initialPage + 1, true, true, initialVelocity);
                            } else if (initialVelocity > 500 && initialPage > 0 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(initialPage - 1, true, true, initialVelocity);
                            } else {
                                scrollerSetCurrentPageInternal(finalPage, true, true, initialVelocity);
                            }
                        }
                    } else {
                        // Without snap, a fling faster than 200 px/s continues by velocity / 7 px:
                        // -1400 px/s scrolls 200 px further. The 0.05 velocity passed on gives the
                        // 600 ms cap in smoothScrollTo.
                        if (!mScrollerIsVertical) {
                            final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float x = MotionEventCompat.getX(ev, pointerIndex);
                            final int totalDelta = (int) Math.abs(x - mScrollerInitialMotionX);

                            if (initialVelocity < -200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX() - initialVelocity / 7, getScrollY(), 0.05f);
                            } else if (initialVelocity > 200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX() - initialVelocity / 7, getScrollY(), 0.05f);
                            } else {
                                scrollerCompleteScroll(false);
                                scrollerPopulate();
                                scrollerSetScrollState(SCROLL_STATE_IDLE);
                            }
                        } else {
                            final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float y = MotionEventCompat.getY(ev, pointerIndex);
                            final int totalDelta = (int) Math.abs(y - mScrollerInitialMotionY);

                            if (initialVelocity < -200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX(), getScrollY() - initialVelocity / 7, 0.05f);
                            } else if (initialVelocity > 200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX(), getScrollY() - initialVelocity / 7, 0.05f);
                            } else {
                                scrollerCompleteScroll(false);
                                scrollerPopulate();
                                scrollerSetScrollState(SCROLL_STATE_IDLE);
                            }
                        }
                    }
                    mScrollerActivePointerId = INVALID_POINTER;
                    // scrollerEndDrag reads the virtual position, which after a fling is the fling
                    // target, so a target past the edge is replaced by an animation to that edge.
                    scrollerEndDrag();
                }
                break;
            // A cancelled drag settles on the nearest page in snap mode; otherwise the content
            // stays where it is, apart from the overscroll return in scrollerEndDrag.
            case MotionEvent.ACTION_CANCEL:
                if (mScrollerIsBeingDragged) {
                    final VelocityTracker velocityTracker = mScrollerVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, mScrollerMaximumVelocity);
                    int velocity = mScrollerIsVertical ? (int) (VelocityTrackerCompat.getYVelocity(velocityTracker, mScrollerActivePointerId)) : (int) (VelocityTrackerCompat.getXVelocity(velocityTracker, mScrollerActivePointerId));
                    if (mScrollerSnap) {
                        scrollerSetCurrentPageInternal(mScrollerCurrentPageForSnap, true, true, velocity);
                    }
                    mScrollerActivePointerId = INVALID_POINTER;
                    scrollerEndDrag();
                }
                break;
            // The new pointer becomes the active one, and the last motion is rebased to it so the
            // content does not jump.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                mScrollerLastMotionX = x;
                mScrollerLastMotionY = MotionEventCompat.getY(ev, index);
                mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP:
                scrollerOnSecondaryPointerUp(ev);
                // After the switch, the last X is rebased to the pointer now active.
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                mScrollerLastMotionX = x;
                break;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    /**
     * Same as scrollerSetCurrentPageInternal with velocity 0, so the duration comes from the page
     * count.
     */
    void scrollerSetCurrenPageInternal(int item, boolean smoothScroll, boolean always) {
        scrollerSetCurrentPageInternal(item, smoothScroll, always, 0);
    }

    /**
     * Does nothing when there are no items, or when always is false and the page is already
     * current. Otherwise the page is clamped to 0..pages - 1 before scrolling.
     */
    void scrollerSetCurrentPageInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mScrollerAdapter == null || mScrollerAdapter.getCount() <= 0) {
            scrollerSetScrollingCacheEnabled(false);
            return;
        }
        if (!always && mScrollerCurrentPage == item && mScrollerNumberOfPages != 0) {
            scrollerSetScrollingCacheEnabled(false);
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= mScrollerNumberOfPages) {
            item = mScrollerNumberOfPages - 1;
        }
        final boolean dispatchSelected = mScrollerCurrentPage != item;

        scrollerScrollToPage(item, smoothScroll, velocity, dispatchSelected);
    }

    /**
     * A page starts at page size plus spacing times its index: width 1000, spacing 20 and page 3
     * give 3060. The cross axis goes back to 0.
     */
    private void scrollerScrollToPage(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        if (!mScrollerIsVertical) {
            // we go to the page left corner
            int destX = (int) ((extended().getComputedWidth() + mScrollerSpacing) * item);
            if (smoothScroll) {
                smoothScrollTo(destX, 0, velocity);
            } else {
                scrollerCompleteScroll(false);
                scrollTo(destX, 0);
            }
        } else {
            int destY = (int) ((extended().getComputedHeight() + mScrollerSpacing) * item);
            if (smoothScroll) {
                smoothScrollTo(0, destY, velocity);
            } else {
                scrollerCompleteScroll(false);
                scrollTo(0, destY);
            }
        }
    }

    /**
     * Resets drag flags and recycles the tracker, then animates back to the nearest valid edge if
     * the virtual position lies before the start or past the end.
     */
    private void scrollerEndDrag() {
        mScrollerIsBeingDragged = false;
        mScrollerIsUnableToDrag = false;

        if (mScrollerVelocityTracker != null) {
            mScrollerVelocityTracker.recycle();
            mScrollerVelocityTracker = null;
        }

        // cancel overscroll
        if (!mScrollerIsVertical) {
            if (scrollerGetVirtualScrollX() < 0) {
                smoothScrollTo(0, getScrollY(), 1.0f);
            } else if (scrollerGetVirtualScrollX() > mScrollerContentWidth - scrollerGetClientWidth()) {
                smoothScrollTo(mScrollerContentWidth - scrollerGetClientWidth(), getScrollY(), 1.0f);
            }
        } else {
            if (scrollerGetVirtualScrollY() < 0) {
                smoothScrollTo(getScrollX(), 0, 1.0f);
            } else if (scrollerGetVirtualScrollY() > mScrollerContentHeight - scrollerGetClientHeight()) {
                smoothScrollTo(getScrollX(), mScrollerContentHeight - scrollerGetClientHeight(), 1.0f);
            }
        }
    }

    /**
     * @param direction negative to test scrolling left
     *                  or position, positive to test scrolling right or position,
     *                  and zero to test the current position
     * @return <code>true</code> if this view supports further scrolling to the left or the side specified by the
     * given direction parameter
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Answers only in horizontal mode with an adapter and rects; direction 0 and content that
        // fits both give false. It uses the real, damped scroll offset.
        Rect[] items;
        boolean result = false;

        if (!mScrollerIsVertical) {
            items = mScrollerRects;

            if (mScrollerAdapter != null && items != null && items.length != 0) {
                int scrollX = getScrollX();
                int clientWidth = scrollerGetClientWidth();
                int contentWidth = mScrollerContentWidth;

                if (clientWidth >= contentWidth) {
                    // we can't (no need to) scroll
                } else {
                    if (direction < 0) {
                        result = (scrollX > 0);
                    } else {
                        if (direction > 0) {
                            result = (scrollX < contentWidth - clientWidth);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param direction negative to test scrolling up
     *                  or position, positive to test scrolling down or position,
     *                  and zero to test the current position
     * @return <code>true</code> if this view supports further scrolling up or down the side specified by the
     * given direction parameter
     */
    @Override
    public boolean canScrollVertically(int direction) {
        // Vertical counterpart of canScrollHorizontally, answering only in vertical mode.
        Rect[] items;
        boolean result = false;

        if (mScrollerIsVertical) {
            items = mScrollerRects;

            if (mScrollerAdapter != null && items != null && items.length != 0) {
                int scrollY = getScrollY();
                int clientHeight = scrollerGetClientHeight();
                int contentHeight = mScrollerContentHeight;

                if (clientHeight >= contentHeight) {
                    // we can't (no need to) scroll
                } else {
                    if (direction < 0) {
                        result = (scrollY > 0);
                    } else {
                        if (direction > 0) {
                            result = (scrollY < contentHeight - clientHeight);
                        }
                    }
                }
            }
        }
        return result;
    }

    private int mScrollerFlingDistance;
    private int mScrollerCloseEnough;

    /**
     * Read by scrollTo to choose between damped overscroll and clamping.
     */
    public void scrollerSetBounces(boolean value) {
        mScrollerBounces = value;
    }

    /**
     * Move to a page index.
     *
     * @param index 0-based index of the target page
     */
    public void scrollerMoveToPageIndex(int index) {
        // Jumps without animation.
        scrollerMoveToPageIndex(index, false);
    }

    /**
     * Move to a page index, with an optional animation.
     *
     * @param index    0-based index of the target page
     * @param animated moves smoothly if true
     */
    public void scrollerMoveToPageIndex(int index, boolean animated) {
        // An animated move passes velocity 1.0, which makes smoothScrollTo's duration hit the 600
        // ms cap for any real distance. A jump refreshes visible items at once. Both then clear
        // cached layout values several times over the next second.
        if (animated) {
            if (!mScrollerIsVertical) {
                smoothScrollTo((int) ((extended().getComputedWidth() + mScrollerSpacing) * index), 0, 1.0f);
            } else {
                smoothScrollTo(0, (int) ((extended().getComputedHeight() + mScrollerSpacing) * index), 1.0f);
            }
        } else {
            if (!mScrollerIsVertical) {
                // we go to top left of page
                scrollTo((int) ((extended().getComputedWidth() + mScrollerSpacing) * index), 0);
            } else {
                scrollTo(0, (int) ((extended().getComputedHeight() + mScrollerSpacing) * index));
            }
            scrollerUpdateFromScroll();
        }
        scrollerResetAfterDelay();
    }

    /**
     * Clamps the index to the rects, then sets the scroll-axis offset to the item's start, keeping
     * the other axis. With snap it rounds down to a multiple of the page and caps at the last full
     * viewport: top 2350 with height 1000 gives 2000, and content 2500 then gives min(2000, 1500)
     * = 1500.
     */
    public void scrollerMoveToItemIndexInternal(int itemIndex, boolean animated) {
        final Rect[] rects = mScrollerRects;

        if (rects != null) {
            final int len = rects.length;
            itemIndex = Math.min(len - 1, Math.max(0, itemIndex));

            int scrollX = getScrollX();
            int scrollY = getScrollY();

            final Rect r = rects[itemIndex];
            if (r != null) {
                if (mScrollerIsVertical) {
                    scrollY = r.top;
                    if (mScrollerSnap) {
                        // we snap to the page
                        scrollY = (int) Math.min(Math.floor(scrollY / scrollerGetClientHeight()) * scrollerGetClientHeight(), scrollerGetContentHeight() - scrollerGetClientHeight());
                    } else {
                        scrollY = Math.min(scrollY, scrollerGetContentHeight() - scrollerGetClientHeight());
                    }
                } else {
                    scrollX = r.left;
                    if (mScrollerSnap) {
                        // we snap to the page
                        scrollX = (int) Math.min(Math.floor(scrollX / scrollerGetClientWidth()) * scrollerGetClientWidth(), scrollerGetContentWidth() - scrollerGetClientWidth());
                    } else {
                        scrollX = Math.min(scrollX, scrollerGetContentWidth() - scrollerGetClientWidth());
                    }
                }
                if (animated) {
                    smoothScrollTo(scrollX, scrollY, 1.0f);
                } else {
                    scrollTo(scrollX, scrollY);
                }
            }
        }
    }

    /**
     * The reset after the move lets the timer rebuild the visible items for the new position.
     */
    public void scrollerMoveToItemIndex(int itemIndex, boolean animated) {
        scrollerMoveToItemIndexInternal(itemIndex, animated);
        scrollerResetAfterDelay();
    }

    /**
     * Clears cached layout values now and every 100 ms from 0 to 900 ms. Each clear makes the next
     * timer pass recompute visible items, since the last scroll value becomes -1.
     */
    protected void scrollerResetAfterDelay() {
        scrollerReset();
        // onLayout won't be called if the size of the view has not changed: we update the view manually in a small fixed amount of time
        for (int i = 0; i < 10; i++) {
            Timeout.set(new Runnable() {
                @Override
                public void run() {
                    scrollerReset();
                }
            }, i * 100);
        }
    }

    /**
     * Hit-tests instantiated items in raw screen coordinates, using each item's computed size for
     * its bounds.
     */
    @Override
    public List<View> findSubviewsAtLocation(final int rawX, final int rawY) {
        float x = rawX, y = rawY;
        final List<View> views = new ArrayList<View>();

        for (final Integer index : mScrollerVisibleItems) {
            final ExtendedView item = mScrollerItems[index];

            if (item != null) {
                final Rect rect = new Rect();
                rect.left = (int) item.getRawX();
                rect.top = (int) item.getRawY();
                rect.right = rect.left + (int) item.extended().getComputedWidth();
                rect.bottom = rect.top + (int) item.extended().getComputedHeight();

                if (rect.contains((int) x, (int) y)) {
                    views.add(item);
                }
            }
        }
        return views;
    }

    public void scrollerSetPreloadAmplitude(float amplitude) {
        mScrollerPreloadAmplitude = amplitude;
    }

    /**
     * Counts scroll updates modulo 5; at the 200 ms timer rate every fifth call, about once a
     * second, forces a full visible-items pass.
     */
    private int mTimerModulo = 0;

    /**
     * Updates page and item, possibly notifying the listener, then clamps the scroll offset to
     * 0..content - page - spacing and refreshes items only when that value changed or a forced
     * pass is due. Content 3060, width 1000 and spacing 20 give an upper bound of 2040.
     */
    protected void scrollerUpdateFromScroll() {
        if (!isReleased() && mInit) {
            mTimerModulo = (mTimerModulo + 1) % 5;
            scrollerUpdateCurrentPageAndItem();
            int scrollValue;
            if (!mScrollerIsVertical) {
                scrollValue = (int) (Math.min(Math.max(0, getScrollX()), scrollerGetContentWidth() - extended().getComputedWidth() - mScrollerSpacing));
            } else {
                scrollValue = (int) (Math.min(Math.max(0, getScrollY()), scrollerGetContentHeight() - extended().getComputedHeight() - mScrollerSpacing));
            }
            // every second, we force the update of the visible items
            if (mTimerModulo == 0) {
                mScrollerFirstVisibleZone = -1;
                mScrollerLastVisibleZone = -1;
                mScrollerLastScrollValue = -1;
            }
            if (scrollValue != mScrollerLastScrollValue) {
                mScrollerLastScrollValue = scrollValue;
                scrollerUpdateVisibleItems();
            }
        }
    }

    protected void scrollerUpdateCurrentPageAndItem() {
        scrollerUpdateCurrentPageAndItem(true);
    }

    /**
     * Pages = ceil(max(1, content / (page + spacing))): 3060 / 1020 gives 3. Progression is scroll
     * / (3 * 1020 - 1020), so scroll 1530 gives 0.75, current page floor(2 * 0.75) = 1 and snap
     * page round(1.5) = 2. The listener hears only changed values, and only with no pending moves,
     * start page or animations.
     */
    protected void scrollerUpdateCurrentPageAndItem(boolean notifyListener) {
        if (!mScrollerIsVertical) {
            final float contentWidth = scrollerGetContentWidth();
            final float pageWidth = extended().getComputedWidth();
            mScrollerNumberOfPages = (int) Math.ceil(Math.max(1, contentWidth / (pageWidth + mScrollerSpacing)));

            float normalizedContentWidth = mScrollerNumberOfPages * (pageWidth + mScrollerSpacing);
            mScrollerProgression = Math.max(0, Math.min(1, 1.0f * getScrollX() / (normalizedContentWidth - pageWidth - mScrollerSpacing)));
        } else {
            final float contentHeight = scrollerGetContentHeight();
            final float pageHeight = extended().getComputedHeight();
            mScrollerNumberOfPages = (int) Math.ceil(Math.max(1, contentHeight / (pageHeight + mScrollerSpacing)));

            float normalizedContentHeight = mScrollerNumberOfPages * (pageHeight + mScrollerSpacing);
            mScrollerProgression = Math.max(0, Math.min(1, 1.0f * getScrollY() / (normalizedContentHeight - pageHeight - mScrollerSpacing)));
        }
        mScrollerCurrentItem = scrollerRetrieveCurrentItemNumber();
        mScrollerCurrentPage = (int) Math.floor((mScrollerNumberOfPages - 1) * mScrollerProgression);
        mScrollerCurrentPageForSnap = Math.round((mScrollerNumberOfPages - 1) * mScrollerProgression);

        if (notifyListener == true && mNumberOfMoves <= 0 && mScrollerStartPage < 0 && mScrollerNumberOfAnimations <= 0) {
            if (mScrollerLastCurrentPage != mScrollerCurrentPage || mScrollerLastCurrentItem != mScrollerCurrentItem || mScrollerLastNumberOfPages != mScrollerNumberOfPages) {
                mScrollerLastCurrentItem = mScrollerCurrentItem;
                mScrollerLastCurrentPage = mScrollerCurrentPage;
                mScrollerLastNumberOfPages = mScrollerNumberOfPages;
                if (mScrollerListener != null) {
                    mScrollerListener.onPositionChange(mScrollerCurrentPage, mScrollerCurrentItem, mScrollerNumberOfPages);
                }
            }
        }
    }

    /**
     * Returns the first instantiated item, in ascending index order, whose midpoint (x + (width +
     * spacing) / 2) is at or past the scroll offset, or 0. Items 500 wide with spacing 20 at 0,
     * 520 and 1040 have midpoints 260, 780 and 1300, so scroll 600 gives item 1.
     */
    protected int scrollerRetrieveCurrentItemNumber() {
        int number = 0;
        if (mScrollerVisibleItemsSorted != null) {
            if (!mScrollerIsVertical) {
                int scroll = getScrollX();
                ExtendedView v;
                int n;

                for (final Integer index : mScrollerVisibleItemsSorted) {
                    v = mScrollerItems[index];

                    if (v != null) {
                        n = Math.round(v.extended().getComputedX() + (v.extended().getComputedWidth() + mScrollerSpacing) / 2.0f);
                        if (n >= scroll) {
                            number = index.intValue();
                            break;
                        }
                    }
                }
            } else {
                int scroll = getScrollY();
                ExtendedView v;
                int n;

                for (final Integer index : mScrollerVisibleItemsSorted) {
                    v = mScrollerItems[index];

                    if (v != null) {
                        n = Math.round(v.extended().getComputedY() + (v.extended().getComputedHeight() + mScrollerSpacing) / 2.0f);
                        if (n >= scroll) {
                            number = index.intValue();
                            break;
                        }
                    }
                }
            }
        }
        return number;
    }

    public int scrollerGetContentWidth() {
        return mScrollerContentWidth;
    }

    public int scrollerGetContentHeight() {
        return mScrollerContentHeight;
    }

    /**
     * True before the start or when the viewport reaches the end; being exactly at the end already
     * counts.
     */
    protected boolean scrollerIsCurrentlyBouncing() {
        boolean result = false;

        if (!mScrollerIsVertical) {
            if (getScrollX() < 0 || (getScrollX() + extended().getComputedWidth() >= scrollerGetContentWidth())) {
                result = true;
            }
        } else {
            if (getScrollY() < 0 || (getScrollY() + extended().getComputedHeight() >= scrollerGetContentHeight())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Inverse of the progression formula: scroll = round(value * (content - page - spacing)).
     * setScrollX goes through the scrollTo override, so damping or clamping applies.
     */
    public void scrollerSetProgression(float value) {
        mScrollerProgression = value;
        if (!mScrollerIsVertical) {
            int scroll = Math.round(mScrollerProgression * (mScrollerContentWidth - extended().getComputedWidth() - mScrollerSpacing));
            setScrollX(scroll);
        } else {
            int scroll = Math.round(mScrollerProgression * (mScrollerContentHeight - extended().getComputedHeight() - mScrollerSpacing));
            setScrollY(scroll);
        }
    }

    /**
     * Repeats the page computation of scrollerUpdateCurrentPageAndItem without changing fields;
     * snap rounds to the nearest page instead of rounding down.
     */
    public int scrollerGetPageFromScroll(boolean snap) {
        float progression = 0;
        int numberOfPages;

        if (!mScrollerIsVertical) {
            final float contentWidth = scrollerGetContentWidth();
            final float pageWidth = extended().getComputedWidth();
            numberOfPages = (int) Math.ceil(Math.max(1, contentWidth / (pageWidth + mScrollerSpacing)));

            float normalizedContentWidth = numberOfPages * (pageWidth + mScrollerSpacing);
            progression = Math.max(0, Math.min(1, 1.0f * getScrollX() / (normalizedContentWidth - pageWidth - mScrollerSpacing)));
        } else {
            final float contentHeight = scrollerGetContentHeight();
            final float pageHeight = extended().getComputedHeight();
            numberOfPages = (int) Math.ceil(Math.max(1, contentHeight / (pageHeight + mScrollerSpacing)));

            float normalizedContentHeight = numberOfPages * (pageHeight + mScrollerSpacing);
            progression = Math.max(0, Math.min(1, 1.0f * getScrollY() / (normalizedContentHeight - pageHeight - mScrollerSpacing)));
        }
        int page = (int) Math.floor((numberOfPages - 1) * progression);
        if (snap == true) {
            page = Math.round((numberOfPages - 1) * progression);
        }
        return page;
    }

    /**
     * On a size change it records the nearest page for onLayout to restore, unless a start page is
     * pending, then rebuilds rects and visible items and marks the view ready for display. Every
     * call then gives each instantiated item its rect's size and position and refreshes from the
     * scroll offset.
     */
    public void scrollerLayoutSubviews(final int width, final int height) {
        if (mInit) {
            if (mScrollerLastWidth != width || mScrollerLastHeight != height) {
                mScrollerLastWidth = width;
                mScrollerLastHeight = height;
                if (mScrollerStartPage < 0) {
                    mShouldRecomputeScrollPosition = scrollerGetPageFromScroll(true);
                }
                float progression = mScrollerProgression;
                // this will also compute possible items
                scrollerUpdateRects();
                scrollerUpdateVisibleItems();
                mScrollerIsSuitableForDisplay = true;
            }

            ExtendedView item;
            int i = 0;
            // Items and rects share indexes because scrollerUpdateRects sizes both from the
            // adapter count, or empties both for a zero size.
            for (final ExtendedView v : mScrollerItems) {
                item = v;
                if (item != null) {
                    Rect rect = mScrollerRects[i];
                    if (rect != null) {
                        item.extended().setWidth(rect.width()).setHeight(rect.height()).setX(rect.left).setY(rect.top);
                    }
                }
                i++;
            }

            scrollerUpdateFromScroll();
        }
    }

    /**
     * Rects are computed at once from the new adapter, then a layout is requested.
     */
    public void scrollerSetAdapter(ExtendedScrollView.ExtendedScrollViewAdapter adapter) {
        mScrollerAdapter = adapter;
        scrollerUpdateRects();
        requestLayout();
    }

    public void scrollerSetListener(ExtendedScrollView.ExtendedScrollViewListener listener) {
        mScrollerListener = listener;
    }

    public ExtendedScrollView.ExtendedScrollViewAdapter scrollerGetAdapter() {
        return mScrollerAdapter;
    }

    /**
     * With a zero width or height, items and rects become empty so nothing is instantiated.
     * Otherwise the item array is reallocated only when the count changes, and rects come from the
     * adapter for a page at the origin. Content size and zones are recomputed afterwards, in that
     * order, because zones depend on content size.
     */
    public void scrollerUpdateRects() {
        final int len = mScrollerAdapter.getCount();
        final int width = (int) extended().getComputedWidth();
        final int height = (int) extended().getComputedHeight();

        if (width <= 0 || height <= 0) {
            if (mScrollerItems == null || mScrollerItems.length != 0) {
                mScrollerItems = new ExtendedView[]{};
            }
            mScrollerRects = new Rect[]{};
        } else {
            if (mScrollerItems == null || mScrollerItems.length != len) {
                mScrollerItems = new ExtendedView[len];
            }
            mScrollerRects = mScrollerAdapter.getRects(new Rect(0, 0, width, height));
        }
        scrollerComputeContentWidthAndHeight();
        scrollerComputeRectsByZone();
    }

    /**
     * Content ends at the largest right and bottom among the rects; with no rects both stay 0.
     */
    protected void scrollerComputeContentWidthAndHeight() {
        mScrollerContentWidth = 0;
        mScrollerContentHeight = 0;

        for (final Rect mScrollerRect : mScrollerRects) {
            int w = mScrollerRect.right;
            if (w > mScrollerContentWidth) {
                mScrollerContentWidth = w;
            }
            int h = mScrollerRect.bottom;
            if (h > mScrollerContentHeight) {
                mScrollerContentHeight = h;
            }
        }
    }

    /**
     * Rects are classified by zone. A zone is a 200px slice of the scrollView along the scroll axis. When we need to find
     * which rects are in a zone, we only need to look at that zone.
     */
    protected void scrollerComputeRectsByZone() {
        // Zones = ceil(content / 200). Each rect joins every zone from left / 200 to floor(right /
        // 200), capped at the last zone: a rect from 900 to 1400 joins zones 4 to 7. A right edge
        // on a zone boundary also joins that next zone, and content 0 gives no zones.
        int rectPX, rectPY, lastRectPX, lastRectPY;
        Rect rect;
        int numberOfZones;

        if (!mScrollerIsVertical) {
            numberOfZones = (int) Math.ceil((1.0f * mScrollerContentWidth) / (1.0f * ZONE_SIZE));
        } else {
            numberOfZones = (int) Math.ceil((1.0f * mScrollerContentHeight) / (1.0f * ZONE_SIZE));
        }
        mScrollerRectsByZone = new ArrayList<Set<Integer>>(numberOfZones);

        for (int i = 0; i < numberOfZones; i++) {
            mScrollerRectsByZone.add(new HashSet<Integer>());
        }

        int numberOfRects = mScrollerRects.length;
        int maxFirstZoneNumberX = numberOfZones - 1;
        int zone;

        if (!mScrollerIsVertical) {
            for (int i = 0; i < numberOfRects; i++) {
                rect = mScrollerRects[i];
                rectPX = (rect.left / ZONE_SIZE);
                lastRectPX = (int) Math.min(maxFirstZoneNumberX, Math.floor((1.0f * rect.right) / (1.0f * ZONE_SIZE)));

                for (zone = rectPX; zone <= lastRectPX; zone++) {
                    Set<Integer> set = mScrollerRectsByZone.get(zone);
                    set.add(i);
                }
            }
        } else {
            for (int i = 0; i < numberOfRects; i++) {
                rect = mScrollerRects[i];
                rectPY = (rect.top / ZONE_SIZE);
                lastRectPY = (int) Math.min(maxFirstZoneNumberX, Math.floor((1.0f * rect.bottom) / (1.0f * ZONE_SIZE)));

                for (zone = rectPY; zone <= lastRectPY; zone++) {
                    Set<Integer> set = mScrollerRectsByZone.get(zone);
                    set.add(i);
                }
            }
        }
    }

    /**
     * Once rects, items and zones exist and a sized layout has run, the view is marked ready, and
     * a pending start page is jumped to, followed by layout resets posted every ms from 100 to
     * 1000 ms. Independently, a page recorded on resize is scrolled back to without animation when
     * snap is on, and the record is cleared either way.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        boolean isReady = mScrollerIsLayoutReady;
        Rect[] rs = mScrollerRects;
        ExtendedView[] items = mScrollerItems;

        if (!isReady && rs != null && rs.length > 0 && items != null && items.length > 0 && mScrollerIsSuitableForDisplay) {
            List<Set<Integer>> list = mScrollerRectsByZone;
            if (list != null && list.size() > 0) {
                mScrollerIsLayoutReady = true;
                final int start = mScrollerStartPage;
                if (start >= 0) {
                    mScrollerStartPage = -1;
                    scrollerMoveToPageIndex(start);
                    scrollerReset();
                    // onLayout won't be called if the size of the view has not changed: we update the view manually in a small fixed amount of time
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            scrollerReset();
                        }
                    };
                    // The loop posts 901 delayed resets, one per millisecond.
                    for (int i = 100; i <= 1000; i++) {
                        mScrollerHandler.postDelayed(runnable, i);
                    }
                }
            }
        }
        if (mShouldRecomputeScrollPosition >= 0) {
            if (mSnap) {
                scrollerScrollToPage(mShouldRecomputeScrollPosition, false, 0, false);
            }
            mShouldRecomputeScrollPosition = -1;
        }
    }

    /**
     * Computes the zone range covering the viewport plus the preload margin on each side, and
     * returns early if it is unchanged. It then removes and may release items that left, reloads
     * kept items when flagged, creates newly visible items, stores the set and its sorted copy,
     * and requests layout. Width 1000, preload 1 and scroll 2500 give zones (2500 - 1000) / 200 =
     * 7 to floor(4500 / 200) = 22, capped to the last zone.
     */
    protected void scrollerUpdateVisibleItems() {
        // Adapter calls and addView can trigger layout, which would re-enter this pass.
        if (!mScrollerIsUpdatingVisibleItems) {
            ExtendedView[] items = mScrollerItems;
            if (items != null && items.length > 0) {
                mScrollerIsUpdatingVisibleItems = true;
                try {
                    Set<Integer> newVisibleItems = new HashSet<Integer>();
                    float preloadAmplitude;
                    int firstVisibleZone;
                    int lastVisibleZone;
                    if (!mScrollerIsVertical) {
                        float w = extended().getComputedWidth();
                        preloadAmplitude = Math.round(mScrollerPreloadAmplitude * w);
                        // Integer division truncates toward zero, and the max with 0 covers a
                        // scroll smaller than the preload: (-500) / 200 = -2 becomes 0.
                        firstVisibleZone = Math.max(0, ((getScrollX() - (int) preloadAmplitude) / ZONE_SIZE));
                        lastVisibleZone = (int) Math.min(mScrollerRectsByZone.size() - 1, Math.floor((1.0f * getScrollX() + w + Math.round(mScrollerPreloadAmplitude * w)) / (1.0f * ZONE_SIZE)));
                        if (firstVisibleZone == mScrollerFirstVisibleZone && lastVisibleZone == mScrollerLastVisibleZone) {
                            mScrollerIsUpdatingVisibleItems = false;
                            return;
                        }
                        mScrollerFirstVisibleZone = firstVisibleZone;
                        mScrollerLastVisibleZone = lastVisibleZone;
                        for (int i = mScrollerFirstVisibleZone; i <= mScrollerLastVisibleZone; i++) {
                            // we do a tests as we change the size of the list in mRectsByZone
                            if (mScrollerRectsByZone.size() > i) {
                                for (final Integer index : mScrollerRectsByZone.get(i)) {
                                    newVisibleItems.add(index);
                                }
                            }
                        }
                    } else {
                        float h = extended().getComputedHeight();
                        preloadAmplitude = Math.round(mScrollerPreloadAmplitude * h);
                        firstVisibleZone = Math.max(0, ((getScrollY() - (int) preloadAmplitude) / ZONE_SIZE));
                        lastVisibleZone = (int) Math.min(mScrollerRectsByZone.size() - 1, Math.floor((1.0f * getScrollY() + h + Math.round(mScrollerPreloadAmplitude * h)) / (1.0f * ZONE_SIZE)));
                        if (firstVisibleZone == mScrollerFirstVisibleZone && lastVisibleZone == mScrollerLastVisibleZone) {
                            mScrollerIsUpdatingVisibleItems = false;
                            return;
                        }
                        mScrollerFirstVisibleZone = firstVisibleZone;
                        mScrollerLastVisibleZone = lastVisibleZone;
                        for (int i = mScrollerFirstVisibleZone; i <= mScrollerLastVisibleZone; i++) {
                            // we do a tests as we change the size of the list in mRectsByZone
                            if (mScrollerRectsByZone.size() > i) {
                                for (final Integer index : mScrollerRectsByZone.get(i)) {
                                    newVisibleItems.add(index);
                                }
                            }
                        }
                    }

                    ExtendedView view;
                    ViewGroup group;

                    // Walks the previous set: items no longer in the new range are detached, their
                    // slot emptied, and the adapter decides whether to release them.
                    for (final Iterator<Integer> iterator = mScrollerVisibleItems.iterator(); iterator.hasNext(); ) {
                        Integer index = iterator.next();

                        if (!newVisibleItems.contains(index)) {
                            ExtendedView v = items[index];

                            view = v;
                            group = view != null ? (ViewGroup) view.getParent() : null;
                            if (group != null) {
                                group.removeView(view);
                            }
                            items[index] = null;

                            if (view != null && mScrollerAdapter.shouldReleaseItem(index, view)) {
                                // we recycle the content here, in the case where we have removed the content because the position has changed
                                // with the recycling, we optimize the use of memory
                                view.release();
                            }
                        } else if (mScrollerShouldReloadVisibleItemsFromAdapter) {
                            // we reload the content to resize the sub elements
                            ExtendedView v = items[index];
                            Rect rect = mScrollerRects[index];
                            if (rect != null && v != null) {
                                // The current view is passed for reuse; if the adapter returns a
                                // different one, it takes the slot and is added, and the old one
                                // is released when the adapter allows it.
                                ExtendedView newView = mScrollerAdapter.getExtendedView(index, v, this, new FrameLayout.LayoutParams(rect.width(), rect.height()));
                                if (newView != v) {
                                    // we do not need to remove the current view, as we get a newer one
                                    // we check that we will release the old view
                                    if (mScrollerAdapter.shouldReleaseItem(index, v)) {
                                        view = v;
                                        view.release();
                                    }
                                    items[index] = newView;
                                    if (newView != null) {
                                        addView(newView);
                                    }
                                }
                            }
                        }
                    }
                    // The reload flag is cleared only after a pass gets past the early return, so
                    // a request stays pending until the zone range changes or a reset clears the
                    // cached zones.
                    mScrollerShouldReloadVisibleItemsFromAdapter = false;

                    for (final Iterator<Integer> iterator = newVisibleItems.iterator(); iterator.hasNext(); ) {
                        int index = iterator.next();

                        // Only indexes new to the set are created; the length checks cover rect
                        // and item arrays that no longer reach an index after a size change.
                        if (!mScrollerVisibleItems.contains(index)) {
                            Rect rect = null;
                            if (mScrollerRects.length > index) {
                                rect = mScrollerRects[index];
                            }
                            if (rect != null && mScrollerItems.length > index) {
                                ExtendedView newView = mScrollerAdapter.getExtendedView(index, null, this, new FrameLayout.LayoutParams(rect.width(), rect.height()));
                                items[index] = newView;
                                if (newView != null) {
                                    addView(newView);
                                }
                            }
                        }
                    }
                    mScrollerVisibleItems = newVisibleItems;

                    // The sorted copy lets scrollerRetrieveCurrentItemNumber scan items in index
                    // order.
                    mScrollerVisibleItemsSorted = new ArrayList<Integer>(mScrollerVisibleItems);
                    Collections.sort(mScrollerVisibleItemsSorted);

                    // we force a new layout
                    requestLayout();
                    mScrollerIsUpdatingVisibleItems = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                    mScrollerIsUpdatingVisibleItems = false;
                }
            }
        }
    }

    /**
     * Takes effect at the next visible-items pass that recomputes the zone range.
     */
    public void scrollerReloadVisibleItemsFromAdapterOnNextLayout() {
        mScrollerShouldReloadVisibleItemsFromAdapter = true;
    }

    /**
     * With the cached size zeroed, the next layout counts as a size change and rebuilds rects and
     * visible items.
     */
    public void scrollerReloadData() {
        scrollerReset();
        requestLayout();
    }

    /**
     * Zeroing the last size forces the size-change branch of scrollerLayoutSubviews, and the -1
     * values keep the next visible-items pass from returning early.
     */
    protected void scrollerReset() {
        mScrollerLastWidth = 0;
        mScrollerLastHeight = 0;
        mScrollerLastScrollValue = -1;
        mScrollerFirstVisibleZone = -1;
        mScrollerLastVisibleZone = -1;
    }

    /**
     * The axis comes from mScrollerIsVertical, so this has to run after createScrollView.
     */
    public void scrollerSetScrollbarEnabled(boolean value) {
        if (!mScrollerIsVertical) {
            setHorizontalScrollBarEnabled(value);
        } else {
            setVerticalScrollBarEnabled(value);
        }
    }

    /*
     * Method to be called to clear memory when the adapter changes for example
     */
    public void scrollerRelease() {
        // Stops the timer (scrollerInit creates a new one), releases every instantiated item, and
        // drops the adapter, listener and item sets; touch handling then declines events until a
        // new adapter is set.
        if (mScrollerTimer != null) {
            mScrollerTimer.cancel();
            mScrollerTimer = null;
        }

        if (mScrollerItems != null) {
            for (ExtendedView item : mScrollerItems) {
                if (item != null) {
                    item.release();
                }
            }
        }

        mScrollerItems = null;
        mScrollerAdapter = null;
        mScrollerListener = null;
        mScrollerVisibleItems = null;
        mScrollerVisibleItemsSorted = null;
        mScrollerRectsByZone = null;
    }

    /**
     * The item index is clamped to 0..size - 1, and the item's start minus half the spacing is
     * divided by the page size and rounded down. Width 1000, spacing 20 and left 2040 give
     * floor(2030 / 1000) = page 2. No rects, or an index beyond them, gives page 0.
     */
    @Override
    protected int getPageIndexFromItemIndex(final int itemIndex) {
        int page = 0;

        final int len = size();
        int i = Math.min(Math.max(0, itemIndex), len - 1);
        final Rect[] rects = mScrollerRects;

        if (rects != null && i < rects.length) {
            final Rect r = rects[i];
            if (mScrollerIsVertical) {
                int y = -mSpacing / 2 + r.top;
                page = (int) Math.max(0, Math.floor(y / extended().getComputedHeight()));
            } else {
                int x = -mSpacing / 2 + r.left;
                page = (int) Math.max(0, Math.floor(x / extended().getComputedWidth()));
            }
        }
        return page;
    }

    /**
     * We use a JazzyViewPager to allow transitions between pages
     */
    public static class CustomViewPager extends JazzyViewPager {
        /**
         * mLastIntercept keeps the pager's own interception decision for every event, including
         * those it is told not to intercept.
         */
        boolean mLastIntercept = false;
        boolean mWaitForChildTouchEvents = false;

        public CustomViewPager(Context context) {
            super(context);
        }

        public boolean shouldHaveInterceptedLastTouchEvent() {
            return mLastIntercept;
        }

        /**
         * While set, the pager keeps tracking the gesture but hands every event to its children.
         */
        public void waitForChildTouchEvents(final boolean value) {
            mWaitForChildTouchEvents = value;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // super is called every time so the pager's drag tracking stays current even when
            // interception is suppressed.
            mLastIntercept = super.onInterceptTouchEvent(ev);

            if (mWaitForChildTouchEvents) {
                return false;
            }
            return mLastIntercept;
        }
    }

    /**
     * Feeds the scroller from this widget: the count is the number of subwidgets, rects come from
     * the template sets, and views come from getWidgetAtIndex.
     */
    protected class ScrollerAdapter extends ExtendedScrollView.ExtendedScrollViewAdapter {

        @Override
        public int getCount() {
            return ((SubwidgetLayoutWidgetView) mSelf).size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses a template set: with "portrait" by device orientation, with "vertical" by
         * whether the page is taller than wide, and mRects when "items" is not a map. A map with
         * neither key yields no rects. The set is converted into pixel rects laid out page after
         * page.
         */
        @Override
        public Rect[] getRects(final Rect pageRect) {
            Rect[] src = new Rect[0];
            Rect[] rects = src;
            Object v = mParams.get("items");
            Integer[] srcPageEndRects = new Integer[0];
            int itemsX = 0, itemsY = 0;

            if (v instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) v;
                if (map.containsKey("portrait")) {
                    if (DeviceInfo.isPortrait()) {
                        src = mRectsPortrait;
                        srcPageEndRects = mPageEndRectsPortrait;
                        itemsX = mItemsXPortrait;
                        itemsY = mItemsYPortrait;
                    } else {
                        src = mRectsLandscape;
                        srcPageEndRects = mPageEndRectsLandscape;
                        itemsX = mItemsXLandscape;
                        itemsY = mItemsYLandscape;
                    }
                } else if (map.containsKey("vertical")) {
                    if (pageRect.width() < pageRect.height()) {
                        src = mRectsVertical;
                        srcPageEndRects = mPageEndRectsVertical;
                        itemsX = mItemsXVertical;
                        itemsY = mItemsYVertical;
                    } else {
                        src = mRectsHorizontal;
                        srcPageEndRects = mPageEndRectsHorizontal;
                        itemsX = mItemsXHorizontal;
                        itemsY = mItemsYHorizontal;
                    }
                }
            } else {
                src = mRects;
                srcPageEndRects = mPageEndRects;
                itemsX = mItemsX;
                itemsY = mItemsY;
            }

            rects = new Rect[src.length];

            Rect r;
            int left = 0, top = 0, w, h, n;
            int pageW = pageRect.width();
            int pageH = pageRect.height();
            int lastW = 0, lastH = 0, leftSpace, rightSpace;
            int index = 0, step;

            for (final Rect rect : src) {
                r = new Rect();

                // Encoded sizes become pixels: 1000002500 with a 1000 px page gives round(2500 *
                // 1000 / 10000) = 250 px, and a plain 50 with scale factor 2 gives 100 px.
                w = rect.right;
                h = rect.bottom;
                if (w > 1000000000) {
                    w = Math.round(((w - 1000000000) * 1.0f * pageW) / 10000.0f);
                } else {
                    w = (int) (w * Units.scaleFactor());
                }
                if (h > 1000000000) {
                    h = Math.round(((h - 1000000000) * 1.0f * pageH) / 10000.0f);
                } else {
                    h = (int) (h * Units.scaleFactor());
                }

                // position
                if (rect.left == 0) {
                    left = 0;
                    r.left = 0;
                } else {
                    if (rect.left == 1) {
                        r.left = left;
                    } else {
                        left += lastW;
                        r.left = left;
                    }
                }

                if (rect.top == 0) {
                    top = 0;
                    r.top = 0;
                } else {
                    if (rect.top == 1) {
                        r.top = top;
                    } else {
                        top += lastH;
                        r.top = top;
                    }
                }

                // size
                if (mVertical) {
                    // An item closing a page ends exactly at that page's edge: page height 1000,
                    // spacing 20, page 0 and top 680 give 1020 - 680 - 20 = 320, ending at 1000.
                    // Others give up spacing * (rows - 1) / rows: with 3 rows and spacing 20, 333
                    // becomes 320, so the next page starts at 1020.
                    if (srcPageEndRects[index] != -1) {
                        h = ((pageH + mSpacing) * (srcPageEndRects[index] + 1)) - r.top - mSpacing;
                    } else {
                        h -= Math.round((1.0f * mSpacing * (itemsY - 1)) / (float) itemsY);
                    }
                    w -= Math.round((1.0f * mSpacing * (itemsX - 1)) / (float) itemsX);
                    r.right = r.left + w;
                    r.bottom = r.top + h;

                    // Spacing is included so the next item starts after a gap.
                    lastW = w + mSpacing;
                    lastH = h + mSpacing;

                    // we check If we are on the last column
                    if (itemsX != 1 && (index % itemsX) == (itemsX - 1)) {
                        leftSpace = pageW - r.right;
                        if (leftSpace < r.width()) {
                            r.right = pageW;
                        }
                    }
                } else {
                    // Horizontal mirror: the item closing a page is widened to the page boundary
                    // and the others share the column spacing.
                    if (srcPageEndRects[index] != -1) {
                        w = ((pageW + mSpacing) * (srcPageEndRects[index] + 1)) - r.left - mSpacing;
                    } else {
                        w -= Math.round((1.0f * mSpacing * (itemsX - 1)) / (float) itemsX);
                    }
                    h -= Math.round((1.0f * mSpacing * (itemsY - 1)) / (float) itemsY);
                    r.right = r.left + w;
                    r.bottom = r.top + h;

                    lastW = w + mSpacing;
                    lastH = h + mSpacing;

                    // we check If we are on the last line
                    if (itemsY != 1 && (index % itemsY) == (itemsY - 1)) {
                        rightSpace = pageH - r.bottom;
                        if (rightSpace < r.height()) {
                            r.bottom = pageH;
                        }
                    }
                }
                rects[index++] = r;
            }
            // In snap mode with horizontal scrolling, each full page is reordered from column
            // order to row order. With 3 columns and 2 rows the new order takes source positions
            // 0, 2, 4, 1, 3, 5, so indexes run along rows; a partial last page keeps column order.
            if (!mVertical && mSnap) {
                // reorder each page's items from column-major to row-major
                Rect[] srcRects = rects;
                final int count = srcRects.length;
                int x;
                int i = 0;

                rects = new Rect[count];
                for (i = 0; i < count; i++) {
                    rects[i] = srcRects[i];
                }

                step = itemsX * itemsY;
                index = 0;
                while ((index + step) <= count) {
                    n = 0;
                    for (int y = 0; y < itemsY; y++) {
                        for (int x0 = 0; x0 < itemsX; x0++) {
                            x = x0 * itemsY;
                            rects[index + n] = srcRects[index + x + y];
                            n++;
                        }
                    }
                    index += step;
                }
            }
            return rects;
        }

        @Override
        public ExtendedView getExtendedView(final int position, final View rawConvertView, final ViewGroup parent, final FrameLayout.LayoutParams layout) {
            WidgetView v, convertView;

            if (rawConvertView instanceof WidgetView) {
                convertView = (WidgetView) rawConvertView;
            } else {
                convertView = null;
            }
            v = getWidgetAtIndex(position, convertView, layout, null);

            return v;
        }
    }

    /**
     * Copies the reported position into the fields read by getPageCount and the "move" action,
     * then passes item and page on through setItemAndPageIndex.
     */
    protected class ScrollerListener extends ExtendedScrollView.ExtendedScrollViewListener {

        @Override
        public void onPositionChange(final int currentPage, final int currentItem, final int numberOfPages) {
            mCurrentItem = currentItem;
            mCurrentPage = currentPage;
            mNumberOfPages = numberOfPages;

            setItemAndPageIndex(currentItem, currentPage);
        }
    }
}
