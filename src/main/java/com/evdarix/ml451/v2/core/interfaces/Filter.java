/*
 * Predicates that decide whether an object matches a selector condition. A condition can be
 * selector-class membership or its absence, widget orientation or height-to-width ratio, device
 * orientation or form factor, or a custom filter from the bridge, and BatchFilter combines several
 * with AND. fromInstruction turns an instruction whose params[0] is a FilterType ordinal into a
 * filter: class, ratio and custom filters are created per call, and the parameterless kinds come
 * back as shared instances. Each kind overrides equals and hashCode with its own base value, so
 * filters can be compared and held in the hash sets that BatchFilter uses to build new batches.
 */
package com.evdarix.ml451.v2.core.interfaces;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.FilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class Filter {

	/**
	 * There is one shared instance per stateless kind; their equals accepts any instance of the
	 * same class anyway.
	 */
	private static final HorizontalFilter sHorizontalFilter = new HorizontalFilter();
	private static final VerticalFilter sVerticalFilter = new VerticalFilter();
	private static final PortraitFilter sPortraitFilter = new PortraitFilter();
	private static final LandscapeFilter sLandscapeFilter = new LandscapeFilter();
	private static final PhoneFilter sPhoneFilter = new PhoneFilter();
	private static final TabletFilter sTabletFilter = new TabletFilter();

	/**
	 * The constructor is private, so only the classes nested here can extend Filter.
	 */
	private Filter() {}

	public abstract boolean matchesWithObject(Object object);

	public static Filter fromInstruction(Instruction instruction) {
		Filter filter = null;
		// params[0] is an ordinal; a number past the last FilterType throws
		// ArrayIndexOutOfBoundsException.
		FilterType filterType = FilterType.values()[((Number) instruction.params[0]).intValue()];
		switch (filterType) {
			case CLASS:
				filter = new ClassFilter((String) instruction.params[1]);
				break;
			case NOT_CLASS:
				filter = new NotClassFilter((String) instruction.params[1]);
				break;
			case VERTICAL:
				filter = sVerticalFilter;
				break;
			case HORIZONTAL:
				filter = sHorizontalFilter;
				break;
			case PORTRAIT:
				filter = sPortraitFilter;
				break;
			case LANDSCAPE:
				filter = sLandscapeFilter;
				break;
			case PHONE:
				filter = sPhoneFilter;
				break;
			case TABLET:
				filter = sTabletFilter;
				break;
			case RATIO:
				// params[1] is a two-element list [from, to], for example [1.5, 2.5].
				List<Number> array = (List<Number>) instruction.params[1];
				float from = array.get(0).floatValue();
				float to = array.get(1).floatValue();
				filter = new RatioFilter(from, to);
				break;
			case CUSTOM:
				String key = (String) instruction.params[1];
				// params[1] is the custom filter key and params[2] a list of arguments, passed on
				// as an array; the result is whatever the bridge returns for that key.
				filter = Bridge.getInstance().getCustomFilter(key, ((List) instruction.params[2]).toArray());
				break;
			// Unhandled types yield null, so callers must check the result.
			default:
				break;
		}
		return filter;
	}

	public static class ClassFilter extends Filter {
		private String mName;

		public ClassFilter(String name) {
			super();
			mName = name;
		}

		@Override
		public boolean matchesWithObject(Object object) {
			return Bridge.getInstance().hasSelectorClass(object, mName);
		}

		@Override
		public boolean equals(Object object) {
			// Two filters are equal when their class names are equal; if mName is null, equals and
			// hashCode throw NullPointerException.
			return this == object || (object instanceof ClassFilter && mName.equals(((ClassFilter) object).mName));
		}

		@Override
		public int hashCode() {
			// Base values differ per kind: 1001000 here, 1000000 for NotClassFilter and 1002000 to
			// 1009000 for the others. This keeps a class filter and a not-class filter on the same
			// name apart.
			return 1001000 + mName.hashCode();
		}

		@Override
		public String toString() {
			return "ClassFilter(" + mName + ")";
		}
	}

	public static class NotClassFilter extends Filter {
		private String mName;

		public NotClassFilter(String name) {
			super();
			mName = name;
		}

		@Override
		public boolean matchesWithObject(Object object) {
			// Returns the exact negation of ClassFilter for the same name.
			return !Bridge.getInstance().hasSelectorClass(object, mName);
		}

		@Override
		public boolean equals(Object object) {
			return this == object || (object instanceof NotClassFilter && mName.equals(((NotClassFilter) object).mName));
		}

		@Override
		public int hashCode() {
			return 1000000 + mName.hashCode();
		}

		@Override
		public String toString() {
			return "NotClassFilter(" + mName + ")";
		}
	}

	public static class VerticalFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			// Non-widgets never match.
			return (object instanceof Widget) && ((Widget) object).isVertical();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof VerticalFilter;
		}

		@Override
		public int hashCode() {
			return 1002000;
		}

		@Override
		public String toString() {
			return "VerticalFilter";
		}
	}

	public static class HorizontalFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			return (object instanceof Widget) && ((Widget) object).isHorizontal();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof HorizontalFilter;
		}

		@Override
		public int hashCode() {
			return 1003000;
		}

		@Override
		public String toString() {
			return "HorizontalFilter";
		}
	}

	public static class PortraitFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			// The object is ignored and the result depends only on device state at call time, so
			// it can change between calls for the same object.
			return DeviceInfo.isPortrait();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof PortraitFilter;
		}

		@Override
		public int hashCode() {
			return 1004000;
		}

		@Override
		public String toString() {
			return "PortraitFilter";
		}
	}

	public static class LandscapeFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			return DeviceInfo.isLandscape();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof LandscapeFilter;
		}

		@Override
		public int hashCode() {
			return 1005000;
		}

		@Override
		public String toString() {
			return "LandscapeFilter";
		}
	}

	public static class PhoneFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			return DeviceInfo.isPhone();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof PhoneFilter;
		}

		@Override
		public int hashCode() {
			return 1006000;
		}

		@Override
		public String toString() {
			return "PhoneFilter";
		}
	}

	public static class TabletFilter extends Filter {

		@Override
		public boolean matchesWithObject(Object object) {
			return DeviceInfo.isTablet();
		}

		@Override
		public boolean equals(Object object) {
			return this == object || object instanceof TabletFilter;
		}

		@Override
		public int hashCode() {
			return 1007000;
		}

		@Override
		public String toString() {
			return "TabletFilter";
		}
	}

	public static class RatioFilter extends Filter {

		private float mFrom;
		private float mTo;

		public RatioFilter(float from, float to) {
			super();
			mFrom = from;
			mTo = to;
		}

		@Override
		public boolean matchesWithObject(Object object) {
			if (object instanceof Widget) {
				Widget widget = (Widget) object;
				// Height is divided by width, and multiplying by 1.0f first makes the division
				// float; for example, height 200 and width 100 give 2.0.
				float ratio = 1.0f * widget.getHeight() / widget.getWidth();
				// The range is half-open: 2.0 matches [1.5, 2.5) but not [1.0, 2.0).
				return ratio >= mFrom && ratio < mTo;
			} else {
				return false;
			}
		}

		@Override
		public boolean equals(Object object) {
			return this == object || (object instanceof RatioFilter && mFrom == ((RatioFilter) object).mFrom && mTo == ((RatioFilter) object).mTo);
		}

		@Override
		public int hashCode() {
			// For example, from 1.0 and to 2.0 give 1008000 + round(1000 + 2200) = 1011200, while
			// swapping the bounds gives 1011100.
			return 1008000 + Math.round((mFrom * 1000) + (mTo * 1100));
		}

		@Override
		public String toString() {
			return "RatioFilter(" + mFrom + "," + mTo + ")";
		}
	}

	public static class BatchFilter extends Filter {

		/**
		 * The count is cached at construction; the Collection constructor keeps the caller's
		 * collection without copying it, so the size is taken at that moment.
		 */
		private int mFiltersLen;
		private Collection<Filter> mFilters;

		public BatchFilter(Filter... filters) {
			super();
			mFilters = new ArrayList<Filter>(filters.length);
			for (Filter filter : filters) {
				mFilters.add(filter);
			}
			mFiltersLen = mFilters.size();
		}

		public BatchFilter(Collection<Filter> filters) {
			super();
			mFilters = filters;
			mFiltersLen = mFilters.size();
		}

		public int size() {
			return mFiltersLen;
		}

		public BatchFilter createNewByAddingFilter(Filter filter) {
			// The filters are copied into a HashSet, so adding one already present leaves the
			// content unchanged and member order is not kept.
			Collection<Filter> newFilters = new HashSet<Filter>(mFilters);
			newFilters.add(filter);
			return new BatchFilter(newFilters);
		}

		public BatchFilter createNewByRemovingFilter(Filter filter) {
			Collection<Filter> newFilters = new HashSet<Filter>(mFilters);
			newFilters.remove(filter);
			// Returns null instead of an empty batch when the last filter is removed.
			if (newFilters.size() == 0) {
				return null;
			} else {
				return new BatchFilter(newFilters);
			}
		}

		@Override
		public boolean matchesWithObject(Object object) {
			// This is a logical AND that stops at the first filter that fails; an empty batch
			// matches everything.
			boolean res = true;
			for (Filter filter : mFilters) {
				res = filter.matchesWithObject(object);
				if (!res) {
					break;
				}
			}
			return res;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			} else if (object instanceof BatchFilter) {
				// Sizes are checked first; when they are equal, the loop below removes each of the
				// other batch's filters from a copy of this one's.
				if (mFiltersLen != ((BatchFilter) object).mFiltersLen) {
					return false;
				}
				// Compared regardless of order, each filter counted as often as it occurs.
				List<Filter> rest = new ArrayList<Filter>(mFilters);
				for (Filter filter : ((BatchFilter) object).mFilters) {
					if (!rest.remove(filter)) {
						return false;
					}
				}
				return rest.isEmpty();
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			int hash = 1009000;
			for (Filter filter : mFilters) {
				// Members are summed with each offset by 1000000, so the hash ignores order, as
				// equals does; for example, ClassFilter("a") and PhoneFilter give 1009000 + (1000
				// + "a".hashCode()) + 6000.
				hash += filter.hashCode() - 1000000;
			}
			return hash;
		}

		@Override
		public String toString() {
			// Produces text such as [ClassFilter(a), PhoneFilter], in the collection's iteration
			// order.
			StringBuilder builder = new StringBuilder();
			int i = 0;
			builder.append('[');
			for (Filter filter : mFilters) {
				if (i++ > 0) {
					builder.append(", ");
				}
				builder.append(filter.toString());
			}
			builder.append(']');
			return builder.toString();
		}
	}

}
