/*
 * Keeps session copies of the local library's issues and of remotely retrieved issues, plus a
 * merged view of both, each stored as a flat list and grouped by title mid. interact registers its
 * observers once per asset. Library-change notifications rerun syncWithLibrary, a
 * "LoadLibraryIssuesAction" notification runs loadRemoteIssues, and several per-issue status
 * notifications are re-posted under a name suffixed with the issue's mid. Both sync paths write
 * their "offline.*" or "remote.*" keys and then call mergedRemoteWithOfflineIssues, which rebuilds
 * the "all.*" keys from what both sides currently hold, so either side may arrive first. All
 * session writes happen inside tasks queued on the task manager.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.right.RightRetrieveOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Dates;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores library information in the session when the library is updated or loaded from remote.
 * Fires the "load" event once the library has been loaded.
 */
public class LibrarySessionAsset extends SessionAsset {
	/**
	 * Set by the first syncWithLibrary run. Until then that run writes the session even without
	 * changes, and it fires "load" exactly once.
	 */
	private boolean mLoaded = false;

	@Override
	public void interact(final SessionBridge bridge, Map<String, Object> params, final WidgetView widget, final String channel) {
		// A bridge that is already set means interact ran before; returning here keeps the
		// observers from being registered twice and the initial sync from running again.
		if (getBridge() != null) {
			return;
		}
		super.interact(bridge, params, widget, channel);

		// The initial sync fills the session with the library's issues and fires "load" without
		// waiting for a change notification.
		syncWithLibrary();
		syncWithPreviewLibrary();

		observeNotification("LibraryDidChangeNotification", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				// Only changes posted with the shared Library instance trigger a resync; the same
				// notification posted with any other object is ignored.
				if (object == Library.getInstance())
					syncWithLibrary();
			}
		});

		observeNotification("PreviewLibraryDidChangeNotification", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				syncWithPreviewLibrary();
			}
		});

		observeNotification("LoadLibraryIssuesAction", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				loadRemoteIssues((Map<String, Object>) object);
			}
		});

		// Re-posts under the event name followed by the issueMID value, so
		// "IssueContentBuyProgress" with mid "42" becomes "IssueContentBuyProgress42" and
		// listeners can subscribe to a single issue. The four observers below relay the same way,
		// and a missing issueMID appends "null".
		observeNotification("IssueContentBuyProgress", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				NotificationCenter.defaultCenter().post("IssueContentBuyProgress" + ((Map<String, Object>) object).get("issueMID"));
			}
		});

		observeNotification("IssueContentBuyStatusChanged", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				NotificationCenter.defaultCenter().post("IssueContentBuyStatusChanged" + ((Map<String, Object>) object).get("issueMID"));
			}
		});

		observeNotification("LibraryIssueContentStatusChangedNotification", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				NotificationCenter.defaultCenter().post("LibraryIssueContentStatusChangedNotification" + ((Map<String, Object>) object).get("issueMID"));
			}
		});

		observeNotification("LibraryIssueDownloadProgressChangedNotification", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				NotificationCenter.defaultCenter().post("LibraryIssueDownloadProgressChangedNotification" + ((Map<String, Object>) object).get("issueMID"));
			}
		});

		observeNotification("LibraryIssueDownloadFailedNotification", new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object) {
				NotificationCenter.defaultCenter().post("LibraryIssueDownloadFailedNotification" + ((Map<String, Object>) object).get("issueMID"));
			}
		});
	}

	/**
	 * Reconciles the session's "offline.issues" with the library's issues by mid, on the task
	 * manager. Starting from the current session list, it appends library issues whose mid is new
	 * and drops session entries whose mid the library no longer has. With session mids {A,B} and
	 * library mids {B,C}, B keeps its session data, C's raw data is appended and A is removed.
	 */
	private void syncWithLibrary() {
		getTaskManager().add(new Runnable() {
			@Override
			public void run() {
				List<Map<String, Object>> sessionIssues = (List<Map<String, Object>>) getSession().get(getPrefixedKey("offline.issues"));
				if (sessionIssues == null)
					sessionIssues = new ArrayList<>();

				// Works on a copy so the list held in the session is untouched until the write
				// below.
				List<Map<String, Object>> updatedIssues = new ArrayList<>(sessionIssues);
				boolean sessionIssuesChanged = false;

				Set<String> sessionIssueMids = new HashSet<>();
				for (Map<String, Object> issue : updatedIssues)
					sessionIssueMids.add((String) issue.get("mid"));

				Set<String> libraryIssueMids = new HashSet<>();
				for (LibraryIssue issue : new ArrayList<>(Library.getInstance().getIssues())) {
					libraryIssueMids.add(issue.getMID());
					if (!sessionIssueMids.contains(issue.getMID())) {
						Map<String, Object> issueData = issue.getRawIssueData();
						updatedIssues.add(issueData);
						sessionIssuesChanged = true;
					}
				}

				for (String mid : sessionIssueMids) {
					if (!libraryIssueMids.contains(mid)) {
						// Iterates over a copy because entries are removed while scanning; every
						// entry with that mid is removed, duplicates included.
						for (Map<String, Object> issue : new ArrayList<>(updatedIssues)) {
							if (mid.equals(issue.get("mid"))) {
								updatedIssues.remove(issue);
								sessionIssuesChanged = true;
							}
						}
					}
				}

				// Groups by parent.title.mid. Issues without a parent, without a title, or without
				// a String title mid are left out of the grouping but stay in the flat list. The
				// groups are filled before the sort below, so each group keeps the reconciled
				// order rather than date order.
				Map<String, List<Map<String, Object>>> issuesByTitle = new HashMap<>();
				for (Map<String, Object> issue : updatedIssues) {
					Map<String, Object> parent = (Map<String, Object>) issue.get("parent");
					if (parent == null)
						continue;

					Map<String, Object> title = (Map<String, Object>) parent.get("title");
					if (title == null)
						continue;

					if (title.get("mid") instanceof String) {
						String titleMid = (String) title.get("mid");

						if (!issuesByTitle.containsKey(titleMid))
							issuesByTitle.put(titleMid, new ArrayList<Map<String, Object>>());

						issuesByTitle.get(titleMid).add(issue);
					}
				}

				// The session and the merged view are rewritten only when something changed, or on
				// the first run so that the keys exist before "load" fires.
				if (sessionIssuesChanged || !mLoaded) {
					Collections.sort(updatedIssues, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
							// Newest first: dates compare as strings, and putting rhs before lhs
							// reverses the order. A missing date compares as "null".
							return String.valueOf(rhs.get("date")).compareTo(String.valueOf(lhs.get("date")));
						}
					});

					getSession().putAll(Maps.asMap(
						getPrefixedKey("offline.issues"), updatedIssues,
						getPrefixedKey("offline.issues_by_title"), issuesByTitle));

					mergedRemoteWithOfflineIssues();
				}

				// Fires "load" after the first sync even when nothing changed; later runs never
				// fire it again.
				if (!mLoaded) {
					mLoaded = true;
					triggerWidgetEvent("load", null);
				}
			}
		}, false);
	}

	/**
	 * Starts a RightRetrieveOperation narrowed by whichever params are present. "BeginActivity" is
	 * posted now, and "EndActivity" is posted from the callback on both success and failure. A
	 * null params map leaves every filter at the operation's default.
	 */
	private void loadRemoteIssues(Map<String, Object> params) {
		NotificationCenter.defaultCenter().post("BeginActivity");

		RightRetrieveOperation rightRetrieveOperation = new RightRetrieveOperation(getActivity());

		if (params != null) {
			if (params.get("categories") != null)
				rightRetrieveOperation.setCategories((List<String>) params.get("categories"));

			if (params.get("titles") != null)
				rightRetrieveOperation.setTitles((List<String>) params.get("titles"));

			if (params.get("versions") != null)
				rightRetrieveOperation.setVersions((List<String>) params.get("versions"));

			if (params.get("start_date") != null)
				rightRetrieveOperation.setStartDate((String) params.get("start_date"));

			if (params.get("end_date") != null)
				rightRetrieveOperation.setEndDate((String) params.get("end_date"));

			if (params.get("with_number_of_pages") != null)
				rightRetrieveOperation.setWithNumberOfPages(Booleans.asBoolean(params.get("with_number_of_pages")));

			if (params.get("with_size") != null)
				rightRetrieveOperation.setWithSize(Booleans.asBoolean(params.get("with_size")));

			if (params.get("with_add_ins") != null)
				rightRetrieveOperation.setWithAddIns(Booleans.asBoolean(params.get("with_add_ins")));
		}

		rightRetrieveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
			@Override
			public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
				getTaskManager().add(new Runnable() {
					@Override
					public void run() {
						NotificationCenter.defaultCenter().post("EndActivity");

						// Expects a list of titles, each with "versions", each version with
						// "issues", and each issue optionally with "add_ins". For any other
						// "value", only "EndActivity" is posted and the session is left unchanged.
						if (result.get("value") instanceof List) {
							List<Map<String, Object>> titles = (List<Map<String, Object>>) result.get("value");
							// The titles are rewritten in place below, so working on a deep copy
							// leaves the operation's result untouched.
							List<Map<String, Object>> titlesCopy = (List<Map<String, Object>>) DeepCopy.of(titles);

							Map<String, List<Map<String, Object>>> issuesByTitle = new HashMap<>();
							List<Map<String, Object>> arrayOfIssuesUnsorted = new ArrayList<>();

							KioskCoreContext kioskCoreContext = KioskCoreContext.defaultContext();
							// The business reference placed in every parent map. "slug" is added
							// only when it is non-empty, and each parent receives its own HashMap
							// copy so that no two entries share one map.
							Map<String, Object> business = Maps.asMap("mid", kioskCoreContext.getBusiness());
							if (kioskCoreContext.getBusinessSlug() != null && kioskCoreContext.getBusinessSlug().length() > 0)
								business.put("slug", kioskCoreContext.getBusinessSlug());

							for (Map<String, Object> title : titlesCopy) {
								title.put("parent", Maps.asMap("business", new HashMap<String, Object>(business)));
								// Renames "title" to "name", the key the parent maps below read
								// the title's name from.
								title.put("name", title.get("title"));
								title.remove("title");

								if (title.get("versions") instanceof List) {
									List<Map<String, Object>> versions = (List<Map<String, Object>>) title.get("versions");
									for (Map<String, Object> version : versions) {
										version.put("parent", Maps.asMap(
											"business", new HashMap<String, Object>(business),
											"title", Maps.asMap(
												"mid", title.get("mid"),
												"name", title.get("name"),
												"periodicity", title.get("periodicity")
											)
										));

										if (version.get("issues") instanceof List) {
											List<Map<String, Object>> issues = (List<Map<String, Object>>) version.get("issues");
											for (Map<String, Object> issue : issues) {
												// Each issue gets the full business, title and
												// version chain, including parent.title.mid, which
												// is the path syncWithLibrary groups by.
												issue.put("parent", Maps.asMap(
													"business", new HashMap<String, Object>(business),
													"title", Maps.asMap(
														"mid", title.get("mid"),
														"name", title.get("name"),
														"periodicity", title.get("periodicity")
													),
													"version", Maps.asMap(
														"mid", version.get("mid"),
														"name", version.get("name")
													)
												));

												// Every retrieved issue is marked with has_right set
												// to BigDecimal.ONE.
												issue.put("has_right", BigDecimal.ONE);

												// Only a date with exactly three dash-separated
												// parts, such as year-month-day, is parsed as
												// midnight by appending "T00:00:00" and rewritten
												// through getStringFromDate. Any other value is kept
												// as it is.
												if (issue.get("date") != null && Strings.split((String) issue.get("date"), "-").length == 3)
													issue.put("date", getStringFromDate(Dates.asDate(issue.get("date") + "T00:00:00")));

												if (issue.get("add_ins") instanceof List) {
													List<Map<String, Object>> addins = (List<Map<String, Object>>) issue.get("add_ins");

													for (Map<String, Object> addin : addins) {
														addin.put("parent", Maps.asMap(
															"business", new HashMap<String, Object>(business),
															"title", Maps.asMap("mid", title.get("mid")),
															"version", Maps.asMap("mid", version.get("mid")),
															"issue", Maps.asMap("mid", issue.get("mid"))
														));

														// Separate year, month and day fields take
														// precedence. The add-in's own "date" string is used
														// only when one of the three is missing, and only
														// when it has three dash-separated parts.
														if (addin.get("year") != null && addin.get("month") != null && addin.get("day") != null)
															addin.put("date", getStringFromDate(Dates.asDate(Numbers.asInt(addin.get("year")), Numbers.asInt(addin.get("month")), Numbers.asInt(addin.get("day")))));
														else {
															if (addin.get("date") instanceof String && Strings.split((String) addin.get("date"), "-").length == 3)
																addin.put("date", getStringFromDate(Dates.asDate(addin.get("date") + "T00:00:00")));
														}
													}
												}

												/* create structure dedicated to issues by title */
												if (!issuesByTitle.containsKey((String) title.get("mid")))
													issuesByTitle.put((String) title.get("mid"), new ArrayList<Map<String, Object>>());

												issuesByTitle.get((String) title.get("mid")).add(issue);
												arrayOfIssuesUnsorted.add(issue);
											}
										}
									}
								}
							}

							List<Map<String, Object>> arrayOfIssuesToSet = new ArrayList<>(arrayOfIssuesUnsorted);

							/* sorting */
							Collections.sort(arrayOfIssuesToSet, new Comparator<Map<String, Object>>() {
								@Override
								public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
									// Oldest first, comparing the strings of the dates; a missing
									// date compares as the text "null".
									return String.valueOf(lhs.get("date")).compareTo(String.valueOf(rhs.get("date")));
								}
							});

							// Replaces earlier remote results entirely. The by-title lists keep
							// retrieval order, while the flat list is sorted by date.
							getSession().putAll(Maps.asMap(
								getPrefixedKey("remote.issues"), arrayOfIssuesToSet,
								getPrefixedKey("remote.issues_by_title"), issuesByTitle));

							mergedRemoteWithOfflineIssues();
						}
					}
				}, false);
			}

			@Override
			public void onOperationFailed(DefaultOperation operation, final Map<String, Object> error) {
				getTaskManager().add(new Runnable() {
					@Override
					public void run() {
						NotificationCenter.defaultCenter().post("EndActivity");
						// Failure leaves the session as it was and passes the error to the widget
						// as an "error" event.
						triggerWidgetEvent("error", Maps.asMap("error", error));
					}
				}, false);
			}
		});

		rightRetrieveOperation.start();
	}

	private void syncWithPreviewLibrary() {

	}

	/**
	 * Builds "all.issues" and "all.issues_by_title" from the remote and offline keys. Remote
	 * entries come first and win on a mid collision, because offline issues are added only when
	 * their mid is not among the remote ones. Remote {A,B} and offline {B,C} give A and B from
	 * remote and C from offline. Either side may be absent, and a missing value counts as empty.
	 */
	private void mergedRemoteWithOfflineIssues() {
		List<Map<String, Object>> sessionOfflineIssues = (List<Map<String, Object>>) getSession().get(getPrefixedKey("offline.issues"));
		List<Map<String, Object>> sessionRemoteIssues = (List<Map<String, Object>>) getSession().get(getPrefixedKey("remote.issues"));
		Map<String, List<Map<String, Object>>> sessionOfflineIssuesByTitle = (Map<String, List<Map<String, Object>>>) getSession().get(getPrefixedKey("offline.issues_by_title"));
		Map<String, List<Map<String, Object>>> sessionRemoteIssuesByTitle = (Map<String, List<Map<String, Object>>>) getSession().get(getPrefixedKey("remote.issues_by_title"));

		// Deep copies keep the stored remote lists unchanged when offline issues are appended to
		// them.
		List<Map<String, Object>> allIssues = (List<Map<String, Object>>) DeepCopy.of(sessionRemoteIssues);
		if (allIssues == null)
			allIssues = new ArrayList<>();

		/* skip offline issues that are already present in the remote issues */
		Set<String> issueMIDs = new HashSet<>();
		for (Map<String, Object> issue : allIssues)
			issueMIDs.add((String) issue.get("mid"));

		if (sessionOfflineIssues != null) {
			for (Map<String, Object> issue : sessionOfflineIssues) {
				if (!issueMIDs.contains((String) issue.get("mid")))
					allIssues.add(issue);
			}
		}

		List<Map<String, Object>> arrayOfAllIssuesToSet = new ArrayList<>(allIssues);

		// Oldest first, like the remote list and opposite to the newest-first "offline.issues".
		Collections.sort(arrayOfAllIssuesToSet, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return String.valueOf(lhs.get("date")).compareTo(String.valueOf(rhs.get("date")));
			}
		});

		Map<String, List<Map<String, Object>>> allIssuesByTitle = (Map<String, List<Map<String, Object>>>) DeepCopy.of(sessionRemoteIssuesByTitle);
		if (allIssuesByTitle == null)
			allIssuesByTitle = new HashMap<>();

		if (sessionOfflineIssuesByTitle != null) {
			// Offline groups are merged per title mid, filtered by the same set of remote mids
			// that filtered the flat list.
			for (String key : sessionOfflineIssuesByTitle.keySet()) {
				if (!allIssuesByTitle.containsKey(key))
					allIssuesByTitle.put(key, new ArrayList<Map<String, Object>>());

				for (Map<String, Object> issue : sessionOfflineIssuesByTitle.get(key)) {
					if (!issueMIDs.contains((String) issue.get("mid")))
						allIssuesByTitle.get(key).add(issue);
				}
			}
		}

		getSession().putAll(Maps.asMap(
			getPrefixedKey("all.issues"), arrayOfAllIssuesToSet,
			getPrefixedKey("all.issues_by_title"), allIssuesByTitle
		));

		if (!KioskCoreContext.defaultContext().isAutomaticManagedPreviews())
			mergedPreviewsWithOfflineIssues();
	}

	private void mergedPreviewsWithOfflineIssues() {

	}

	/**
	 * Formats through Dates.toString, so retrieved issue and add-in dates share one string form.
	 */
	private String getStringFromDate(Date date) {
		return Dates.toString(date);
	}
}
