/*
 * Keeps kiosk member authentication in step with account credentials held in the session context
 * and persisted under "UserCredentials" in user defaults. The first interact call registers an
 * observer that runs the configured success/error callbacks once the catalog refresh after a login
 * or logout ends. When an "observe" param is given, it also registers a reactive callback on the
 * session. On its first pass that callback seeds the context from storage; on every pass, for each
 * account key, it either applies a ready member map through authenticateMember or saves changed
 * credentials and calls authenticateForKey, which starts an authentication operation. Every
 * outcome updates KioskCoreContext's member map, writes authenticated/login/info values under
 * prefixed session keys when a target exists, fires a widget event and posts refresh
 * notifications, with the handling queued on the task manager.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.member.MemberAuhenticateOperation;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Account state is keyed by a per-account key, shared between the session context, the persisted
 * credentials map and KioskCoreContext's members; mParams is inherited from SessionAsset.
 */
public class AccountSessionAsset extends SessionAsset {

    @SuppressWarnings("unchecked")
    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {

        // Setup runs only while getBridge() returns null, so a later interact call on an asset
        // that already has a bridge registers no second observer or reactive callback.
        if (getBridge() == null) {
            super.interact(bridge, params, widget, channel);

            Log.i("451", "INIT ACCOUNT ASSET");

            // Both authenticate paths name this notification in the "notificationName" entry of
            // their "RefreshCatalogAsset" post, so the success/error callbacks run after the
            // catalog refresh, with the notification object as extra data.
            observeNotification("EndRefreshCatalogAfterAuthenticate", new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object object) {
                    executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), (Map<String, Object>)object);
                }
            });

            final String observe;
            // Without an "observe" param, credentials are never watched and only the observer
            // above is active.
            if ((observe = (String)mParams.get("observe")) != null) {
                // observe change on values
                final ValueHolder firstLoop = new ValueHolder(true);
                String defaultDatabaseTmp;
                // A "database" param overrides the "settings.database" config value; the result is
                // only used to fill stored entries that lack a database.
                if ((defaultDatabaseTmp = (String)mParams.get("database")) == null) {
                    defaultDatabaseTmp = (String)WidgetConfig.get("settings.database");
                }
                final String defaultDatabase = defaultDatabaseTmp;

                // Each run reads the context through dotted paths under the observe key; for
                // example, observe "accounts" and key "main" give "accounts.main.login" and
                // "accounts.main.member".
                addReactiveCallback(new SessionContext.SessionContextRunCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run(Object original, SessionContext context) {

                        Map<String, Object> userCredentials;
                        // Stored credentials are deep-copied, so edits below, such as filling a
                        // missing database, change only this local map until it is saved.
                        Object credentialsObj = UserDefaults.load(getActivity(), "UserCredentials");
                        if (credentialsObj != null) {
                            userCredentials = (Map<String, Object>)DeepCopy.of((Map<String, Object>)credentialsObj);
                        } else {
                            userCredentials = new HashMap<>();
                        }

                        Map<String, Object> credentialsMapping = (Map<String, Object>)context.get(observe);
                        // When the context has nothing under the observe key but storage has
                        // entries, the first run copies every stored entry into the context so the
                        // loop below finds them; later runs leave an empty context as it is.
                        if (credentialsMapping == null && userCredentials.size() > 0) {
                            if ((Boolean)firstLoop.value) {
                                // Seed the context with the stored credentials on the first pass

                                for (String key : userCredentials.keySet()) {
                                    context.put(observe + "." + key, DeepCopy.of(userCredentials.get(key)));
                                }

                                credentialsMapping = (Map<String, Object>)context.get(observe);
                            }
                        }

                        // instanceof also rejects null, so nothing happens when neither the
                        // context nor the first-run seeding supplied a map.
                        if (credentialsMapping instanceof Map) {
                            for (String key : credentialsMapping.keySet()) {

                                // A "member" map in the context takes precedence for that key: it
                                // is applied directly, and the login/password path below is
                                // skipped.
                                Object memberObj = context.get(observe + "." + key + ".member");
                                if (memberObj  != null) {
                                    authenticateMember((Map<String, Object>)memberObj, key);
                                } else {

                                    Object uniqueID = context.get(observe + "." + key + ".id");
                                    if (uniqueID == null) {
                                        uniqueID = UUID.randomUUID().toString().toLowerCase();
                                    }

                                    Object login = context.get(observe + "." + key + ".login");
                                    Object password = context.get(observe + "." + key + ".password");
                                    Object database = context.get(observe + "." + key + ".database");

                                    Map<String, Object> credentials = null;
                                    // Credentials are built only when login, password and database
                                    // are all present; otherwise credentials stays null, and a
                                    // null entry saved for the key is what authenticateForKey
                                    // treats as a logout.
                                    if (login != null && password != null && database != null) {
                                        // Warning: Deep copy is NECESSARY here to be sure that the credentials that would be stored are NOT
                                        // referencing data that is elsewhere in the context (could be anything actually!!!, and would be be super bad)
                                        credentials = (Map<String, Object>)DeepCopy.of(Maps.asMap("login", login, "password", password, "database", database, "id", uniqueID));
                                    }

                                    // Only on the first run does a key with incomplete context
                                    // values fall back to its stored entry, and that entry is
                                    // written back into the context so later runs read complete
                                    // values.
                                    if (credentials == null && (Boolean)firstLoop.value) {
                                        // Fall back to the stored credentials on the first pass

                                        credentials = (Map<String, Object>)userCredentials.get(key);

                                        context.put(observe + "." + key, credentials);
                                    }

                                    // previousCredentials comes from the local copy of storage,
                                    // not the context; filling its database here means the filled
                                    // value is what gets saved if the key is updated below.
                                    Map<String, Object> previousCredentials = (Map<String, Object>)userCredentials.get(key);
                                    if (previousCredentials != null && previousCredentials.get("database") == null) {
                                        previousCredentials.put("database", defaultDatabase); // Stored credentials without database get the default one
                                    }

                                    // Saving happens when the built credentials differ from the
                                    // stored ones, or on the first run whenever credentials exist.
                                    // Example: on the first run, a stored {login, password,
                                    // database, id} seeded into the context compares equal, but
                                    // firstLoop forces a save and a fresh authentication.
                                    if (!ExtendedObject.areEqual(credentials, previousCredentials) || (credentials != null && (Boolean)firstLoop.value)) {
                                        // Update credentials
                                        userCredentials.put(key, credentials);
                                        // The save must come before authenticateForKey, which
                                        // reads the credentials back from user defaults instead of
                                        // taking them as an argument.
                                        UserDefaults.save(getActivity(), "UserCredentials", userCredentials);

                                        authenticateForKey(key);
                                    }
                                }
                            }
                        }

                        // Cleared only after every key has been handled, so all keys of the first
                        // run get the first-run fallbacks.
                        firstLoop.value = false;
                    }

                }, getSession());
            }

        }

    }

    @SuppressWarnings("unchecked")
    private void authenticateMember(final Map<String, Object> member, final String key) {

        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                boolean logout = false;
                if (!(member instanceof Map)) {
                    logout = true;
                }
                if (member.size() == 0) {
                    logout = true;
                }

                if (logout) {
                    // Logout
                    if (getTarget() != null) {
                        getSession().putAll(Maps.asMap(
                            getPrefixedKey(key + ".authenticated"), BigDecimal.ZERO,
                            getPrefixedKey(key + ".login"), "",
                            getPrefixedKey(key + ".info"), new HashMap<String, Object>()
                        ));
                    }
                    KioskCoreContext.defaultContext().removeMemberForKey(key);
                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset", Maps.asMap("info", Maps.asMap("refreshAfterProcess", true, "notificationName", "EndRefreshCatalogAfterAuthenticate", "logout", true)));
                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                } else {
                    // Authenticate
                    Map<String, Map<String, Object>> members = KioskCoreContext.defaultContext().getMembersMap();
                    // The previous member is read before addMember replaces it; an unchanged
                    // member still updates the session and fires "load" but posts no refresh
                    // notifications.
                    Object previousMember = members.get(key);

                    if (member instanceof Map) {
                        Object memberInfo = member.get("info");
                        // A missing "info" becomes an empty map, so the session's ".info" value is
                        // always a map.
                        if (memberInfo == null) {
                            memberInfo = new HashMap<>();
                        }

                        KioskCoreContext.defaultContext().addMember(key, member);
                        if (getTarget() != null) {
                            String userLogin = "";
                            // A login that is not a String is written to the session as an empty
                            // string.
                            if (member.get("login") instanceof String) {
                                userLogin = (String)member.get("login");
                            }
                            getSession().putAll(Maps.asMap(
                                    getPrefixedKey(key + ".authenticated"), BigDecimal.ONE,
                                    getPrefixedKey(key + ".login"), userLogin,
                                    getPrefixedKey(key + ".info"), memberInfo
                            ));
                        }

                        triggerWidgetEvent("load", Maps.asMap("member", member));

                        if (!ExtendedObject.areEqual(member, previousMember)) {
                            NotificationCenter.defaultCenter().post("RefreshCatalogAsset", Maps.asMap("info", Maps.asMap("refreshAfterProcess", true, "notificationName", "EndRefreshCatalogAfterAuthenticate", "member", member)));
                            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                        }
                    } else {
                        KioskCoreContext.defaultContext().removeMemberForKey(key);
                        if (getTarget() != null) {
                            getSession().putAll(Maps.asMap(
                                getPrefixedKey(key + ".authenticated"), BigDecimal.ZERO,
                                getPrefixedKey(key + ".login"), "",
                                getPrefixedKey(key + ".info"), new HashMap<String, Object>()
                            ));
                        }

                        triggerWidgetEvent("error", Maps.asMap("error", "Authentication failed."));

                        // The plain refresh notifications, without info, are posted only when a
                        // member had been registered for this key before.
                        if (previousMember instanceof Map) {
                            NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                        }

                        executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), Maps.asMap("error", "Authentication failed."));
                    }
                }
            }
        }, false);
    }

    @SuppressWarnings("unchecked")
    private void authenticateForKey(final String key) {

        Object credentials = null;
        Object credentialsDict = UserDefaults.load(getActivity(), "UserCredentials");
        if (credentialsDict instanceof Map) {
            credentials = ((Map<String, Object>)credentialsDict).get(key);
        }
        if (credentials != null) {
            credentials = DeepCopy.of(credentials);
        }

        // A logout happens when the entry is missing or not a map, when login, password or
        // database is not a String, or when login and password are both empty; for example, an
        // empty login with password "1234" still goes to the server.
        boolean logout = false;
        if (!(credentials instanceof Map)) {
            logout = true;
        } else if (!(((Map<String, Object>)credentials).get("login") instanceof String)) {
            logout = true;
        } else if (!(((Map<String, Object>)credentials).get("password") instanceof String)) {
            logout = true;
        } else if (!(((Map<String, Object>)credentials).get("database") instanceof String)) {
            logout = true;
        } else if (((String)((Map<String, Object>)credentials).get("login")).length() == 0 && ((String)((Map<String, Object>)credentials).get("password")).length() == 0) {
            logout = true;
        }

        Map<String, Map<String, Object>> members = KioskCoreContext.defaultContext().getMembersMap();
        // Captured before the operation starts, so both callbacks compare against the member that
        // was registered when authentication began.
        Object previousMember = members.get(key);

        if (logout) {
            // Logout
            if (getTarget() != null) {
                getSession().putAll(Maps.asMap(
                    getPrefixedKey(key + ".authenticated"), BigDecimal.ZERO,
                    getPrefixedKey(key + ".login"), "",
                    getPrefixedKey(key + ".info"), new HashMap<String, Object>()
                ));
            }
            KioskCoreContext.defaultContext().removeMemberForKey(key);
            NotificationCenter.defaultCenter().post("RefreshCatalogAsset", Maps.asMap("info", Maps.asMap("refreshAfterProcess", true, "notificationName", "EndRefreshCatalogAfterAuthenticate", "logout", true)));
            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
        } else {
            // finalCredentials is the deep copy made above, so the callbacks' login value does not
            // change if storage is rewritten meanwhile.
            final Map<String, Object> finalCredentials = (Map<String, Object>)credentials;

            MemberAuhenticateOperation authenticateOperation = new MemberAuhenticateOperation(getActivity());
            authenticateOperation.setLogin((String)finalCredentials.get("login"));
            authenticateOperation.setPassword((String)finalCredentials.get("password"));
            authenticateOperation.setDatabaseMID((String)finalCredentials.get("database"));
            authenticateOperation.setCacheTime(3600);
            authenticateOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
                @Override
                public void onOperationSuccess(final DefaultOperation operation, final Map<String, Object> result) {

                    getTaskManager().add(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("451", "Success MemberAuthenticateOperation");

                            // Only "mid" and "sync" from the result are registered as the member;
                            // the result's "info" goes to the session alone, or a shared immutable
                            // empty map when absent.
                            Map<String, Object> member = Maps.asMap("mid", result.get("mid"), "sync", result.get("sync"));
                            Map<String, Object> info;
                            if (result.get("info") == null) {
                                info = Collections.EMPTY_MAP;
                            } else {
                                info = (Map<String, Object>)result.get("info");
                            }

                            if (member != null) {
                                KioskCoreContext.defaultContext().addMember(key, member);
                                if (getTarget() != null) {
                                    getSession().putAll(Maps.asMap(
                                            getPrefixedKey(key + ".authenticated"), BigDecimal.ONE,
                                            getPrefixedKey(key + ".login"), finalCredentials.get("login"),
                                            getPrefixedKey(key + ".info"), info
                                    ));
                                }

                                triggerWidgetEvent("load", Maps.asMap("member", member));

                                // Refreshes are posted only when the new member differs from the
                                // one registered before, so re-authenticating an unchanged account
                                // does not reload the catalog.
                                if (!ExtendedObject.areEqual(member, previousMember)) {
                                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset", Maps.asMap("info", Maps.asMap("refreshAfterProcess", true, "notificationName", "EndRefreshCatalogAfterAuthenticate", "member", member)));
                                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                                }
                            } else {
                                KioskCoreContext.defaultContext().removeMemberForKey(key);
                                if (getTarget() != null) {
                                    getSession().putAll(Maps.asMap(
                                            getPrefixedKey(key + ".authenticated"), BigDecimal.ZERO,
                                            getPrefixedKey(key + ".login"), "",
                                            getPrefixedKey(key + ".info"), new HashMap<String, Object>()
                                    ));
                                }

                                triggerWidgetEvent("error", Maps.asMap("error", "Authentication failed."));

                                if (previousMember instanceof Map) {
                                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                                }

                                executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), Maps.asMap("error", "Authentication failed."));
                            }
                        }
                    }, false);
                }

                @Override
                public void onOperationFailed(final DefaultOperation operation, final Map<String, Object> error) {

                    getTaskManager().add(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("451", "Error MemberAuthenticateOperation");

                            // Failure mirrors a rejected login: the member is removed and the
                            // session reset, but the operation's own error map is passed to the
                            // widget event and the error callback.
                            KioskCoreContext.defaultContext().removeMemberForKey(key);
                            if (getTarget() != null) {
                                getSession().putAll(Maps.asMap(
                                        getPrefixedKey(key + ".authenticated"), BigDecimal.ZERO,
                                        getPrefixedKey(key + ".login"), "",
                                        getPrefixedKey(key + ".info"), new HashMap<String, Object>()
                                ));
                            }

                            triggerWidgetEvent("error", Maps.asMap("error", error));

                            if (previousMember instanceof Map) {
                                NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                                NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                            }

                            executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), Maps.asMap("error", error));
                        }
                    }, false);
                }
            });
            // The callback is set before start, so the outcome of the operation reaches the
            // handlers above.
            authenticateOperation.start();
        }
    }

}
