/*
 * Main dashboard activity that reacts to changes in the shared "widgets" session. A non-null
 * "application.reader" entry opens the PDF reader for the issue whose URL it holds. A reachability
 * flag replays URL calls that were queued while offline. Back presses and resumes clear session
 * entries to leave nested states. Push messages carried in the launch intent are shown in a
 * dialog. Article sharing turns the article's HTML file into an email intent.
 */
package com.evdarix.ml451.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.core.dashboard.DashboardActivity;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.v2.lib.http.HTTPRequest;
import com.evdarix.ml451.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppActivity extends DashboardActivity {

    /**
     * Mirrors the latest "application.reachability" value; callURLWhenOnline decides between
     * sending and queueing from it.
     */
    private boolean mOnline = false;

    /**
     * Guards against opening the reader again while the same reader entry stays in the session.
     */
    private boolean mReaderStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("MLDEBUG", "App version com.sofoot.sofootmag v3.7-20160302");

        String ojdURL = null;
        String ojdKey = null;

        final AppActivity activity = this;
        // Starts the push registration service ten seconds (10 * 1000 ms) after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent registrationIntent = new Intent(activity, AppRegistrationIntentService.class);
                startService(registrationIntent);
            }
        }, 10 * 1000);

        // Runs on every "widgets" session change; a non-null "application.reader" map opens the
        // reader once, and again only after the entry has gone or the activity has resumed.
        Session.byName("widgets").addReactiveCallback(new SessionContext.SessionContextRunCallback() {
            @Override
            public void run(Object value, SessionContext sessionContext) {
                // Unchecked cast; the entry is expected to be a map holding at least a "url"
                // string.
                final Map<String, Object> readerInfo = (Map<String, Object>)sessionContext.get("application.reader");

                if (readerInfo == null) {
                    mReaderStarted = false;
                } else if (!mReaderStarted) {
                    mReaderStarted = true;

                    // Opening is deferred by 1 ms to the main looper, outside the session
                    // callback.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the last two path segments of the URL path, so "/a/b/c/d.pdf"
                            // becomes "/a/b" as the reader directory.
                            String readeDirectory = Uri.parse(((String) readerInfo.get("url"))).getPath();

                            readeDirectory = readeDirectory.substring(0, readeDirectory.lastIndexOf("/"));
                            readeDirectory = readeDirectory.substring(0, readeDirectory.lastIndexOf("/"));

                            try {
                                // Enables article mode and sharing, and routes shared articles to
                                // onShareArticle.
                                PdfReader reader = new PdfReader(AppActivity.this.getApplicationContext(), readeDirectory, new PdfReader.Configuration() {
                                    @Override
                                    public boolean isArticlesModeEnabled() {
                                        return true;
                                    }

                                    @Override
                                    public boolean isArticlesSharingEnabled() {
                                        return true;
                                    }

                                    @Override
                                    public void shareArticleContent(PdfReader.Article article, Activity callerActivity) {
                                        AppActivity.this.onShareArticle(article);
                                    }
                                });
                                reader.startReaderActivity(activity);

                                if(ojdURL != null && ojdKey != null) {
                                    int year = Numbers.asInt(Session.byName("widgets").get("application.reader.issue.year"));
                                    int month = Numbers.asInt(Session.byName("widgets").get("application.reader.issue.month"));
                                    int day = Numbers.asInt(Session.byName("widgets").get("application.reader.issue.day"));
                                    // Builds a yyyymmdd string, zero-padding month and day, so
                                    // month 3 and day 7 become "03" and "07".
                                    String date = Strings.asString(year) + (month < 10 ? "0" : "") + Strings.asString(month) + (day < 10 ? "0" : "") + Strings.asString(day);

                                    // Looks up the value under the configured key in the standard
                                    // account info.
                                    String ojd = Strings.asString(Session.byName("widgets").get("user.account.standard.info." + ojdKey));

                                    if (ojd != null) {
                                        // Fills the {ojd} and {date} placeholders of the URL
                                        // template.
                                        final String url = ojdURL.replace("{ojd}", ojd).replace("{date}", date);

                                        callURLWhenOnline(url);
                                    }
                                }
                            } catch (Throwable e) {
                                // Failures are only printed, and mReaderStarted stays true until
                                // the entry is removed or the activity resumes.
                                e.printStackTrace();
                            }
                        }
                    }, 1);
                }
            }
        }, Session.byName("widgets"));

        final Handler handler = new Handler();
        Session.byName("widgets").addReactiveCallback(new SessionContext.SessionContextRunCallback() {
            @Override
            public void run(Object value, SessionContext sessionContext) {
                // Runs on every session change and refreshes the online flag from the reachability
                // entry.
                Object reachability = sessionContext.get("application.reachability");

                mOnline = Booleans.asBoolean(reachability);

                if (mOnline) {
                    // Waits 2.5 s, then checks mOnline again, so a brief reconnection followed by
                    // a drop does not flush the queue.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnline) {
                                sendPendingRequests();
                            }
                        }
                    }, 2500);
                }
            }
        }, Session.byName("widgets"));

        // Shows the message carried by the launch intent; the empty button handler just lets the
        // dialog close.
        if (getIntent().hasExtra("KC_DISPLAY_MESSAGE")) {

            new AlertDialog.Builder(this)
                    .setTitle("SO FOOT Mag")
                    .setMessage(getIntent().getStringExtra("KC_DISPLAY_MESSAGE"))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Same dialog for intents delivered while the activity is already running.
        if (intent.hasExtra("KC_DISPLAY_MESSAGE")) {

            new AlertDialog.Builder(this)
                .setTitle("SO FOOT Mag")
                .setMessage(intent.getStringExtra("KC_DISPLAY_MESSAGE"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        Session currentSession = Session.byName("widgets");

        // Resetting the flag and removing the reader entry mean that returning from the reader
        // leaves no entry that would reopen it.
        mReaderStarted = false;

        Object pdfWidget = currentSession.get("application.reader");

        if (pdfWidget != null)
        {
            currentSession.remove("application.reader");
        }
    }

    @Override
    public void setContentView(View view) {

        // Phones are locked to portrait before any content is attached.
        if (DeviceInfo.isPhone()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.setContentView(view);
    }

    @Override
    public void onBackPressed() {

        // Back unwinds one state per press: the open reader first, then the purchase prompt, then
        // focus back to catalog, and only after that the default behaviour.
        Session session = Session.byName("widgets");

        if (session.get("application.reader") != null) {

            session.remove("application.reader");
        }

        else if (session.get("application.focus.show_focus_purchase") != null) {

            session.remove("application.focus.show_focus_purchase");
        }

        else if ("focus".equals(session.get("navigation.location"))) {

            // Set navigation location to catalog
            session.put("navigation.location", "catalog");
            session.remove("application.focus.navigation");
        }

        else {

            super.onBackPressed();
        }
    }

    public void onShareArticle(PdfReader.Article article) {
        try {
            // Reads the article's HTML file from its local path; read or send errors are logged
            // and not rethrown.
            String articleContent = Strings.getStringFromFile(article.uri.getPath());

            sendEmail(getApplicationContext(), article.title, articleContent);
        } catch (Throwable e) {
            Log.e("MLDEBUG", "Error when sharing article", e);
        }
    }

    public static final boolean sendEmail(Context context, String subject, String html) {

        // Keeps the text from the first "<body" (any case) up to, but not including, the final
        // character.
        html = html.substring(html.toLowerCase().indexOf("<body"), html.length() - 1);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Required because the caller passes the application context, not an activity.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "J'ai pens\u00e9 que cet article pourrait t'int\u00e9resser :\n\n" + Html.fromHtml(Strings.cleanHTML(html)));
        try {
            // Tries the email MIME type first and falls back to plain text when no handler starts.
            // The method returns false only when both attempts fail.
            emailIntent.setType("message/rfc822");
            context.startActivity(emailIntent);
        } catch (final Throwable e) {
            try {
                emailIntent.setType("text/plain");
                context.startActivity(emailIntent);
            } catch (Throwable e2) {
                Log.e("MLDEBUG", "Error when sharing article", e2);
                return false;
            }
        }

        return true;
    }

    // Queues the call while offline; it is replayed by sendPendingRequests once reachable.
    private void callURLWhenOnline(final String url) {
        if (!mOnline) {
            // The stored list is copied so the added URL goes into a fresh, mutable list that is
            // saved back in full.
            List<String> list = (List<String>) UserDefaults.load(this, "hybrid_kiosk_pending_calls");
            if (list == null) {
                list = new ArrayList<>();
            } else {
                list = new ArrayList<>(list);
            }
            list.add(url);

            UserDefaults.save(this, "hybrid_kiosk_pending_calls", list);
        } else {
            // Results are only logged; a failed call is not queued again.
            HTTPRequest httpRequest = new HTTPRequest(url, new HTTPRequest.HTTPRequestCallback() {
                @Override
                public void onSuccess(HTTPRequest request, Map<String, Object> headers) {
                    Log.d("MLDEBUG", "Success calling OJD: " + url);
                }

                @Override
                public void onError(HTTPRequest request, Map<String, Object> headers) {
                    Log.d("MLDEBUG", "Error calling OJD: " + url + " " + headers);
                }
            });
            httpRequest.execute();
        }
    }

    private void sendPendingRequests() {
        List<String> list = (List<String>) UserDefaults.load(this, "hybrid_kiosk_pending_calls");
        if (list == null) {
            return;
        }

        // Snapshots the queue and saves an empty one before replaying, so URLs re-queued by
        // callURLWhenOnline while offline are kept rather than overwritten.
        List<String> listToCall = new ArrayList<String>(list);
        List<String> listEmpty = new ArrayList<String>();

        UserDefaults.save(this, "hybrid_kiosk_pending_calls", listEmpty);

        for (String url : listToCall) {
            callURLWhenOnline(url);
        }
    }
}
