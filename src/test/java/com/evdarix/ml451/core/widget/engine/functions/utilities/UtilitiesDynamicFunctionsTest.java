/*
 * Exercises the utility functions that FunctionCalls.call runs by name, against a real layout
 * environment rather than mocks. setUp writes fixture files into a temporary "bin" folder that
 * serves as the layout root. It builds a WidgetLayoutDataSource over that folder with a freshly
 * named session and gives its environment a Robolectric activity. It also starts a loopback
 * HttpServer that answers /feed.json with one fixed JSON body. Each test calls functions by name
 * and compares the results with values built by the map, list and d helpers. tearDown stops the
 * server so its port is released after every test.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.list;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesDynamicFunctionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FunctionCalls f;
    private Session session;
    private File dir;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TaskManager.init();
        // The layout root is this "bin" subfolder, not the temporary folder itself, so a file can
        // sit one level above it.
        dir = folder.newFolder("bin");
        write("part.data", "{\"title\": \"Mars\", \"free\": true}");
        // Keys take the form "name(params)" and map to instruction bodies, which the functions
        // test loads and then calls by those names.
        write("defs.data", "{\"twice(x)\": [\"_multiply\", \"<@x>\", 2], \"label(a,b)\": [\"_string\", \"<@a>\", \" \", \"<@b>\"]}");
        // Valid JSON that decodes to a list rather than a map; it checks that "functions" accepts
        // only a map of definitions.
        write("list.data", "[1, 2]");
        write("menu.xml", "<menu><item id=\"1\">Une</item><item id=\"2\">Deux</item></menu>");
        // outside.xml really exists in the parent folder, so a null from "../outside.xml" comes
        // from the path leaving the root, not from a missing file.
        folder.newFile("outside.xml");

        // The nanoTime suffix gives every setUp a session name that no earlier test used, so saved
        // and loaded values start empty.
        session = Session.byName("functions-test-" + System.nanoTime());
        WidgetLayoutDataSource dataSource = new WidgetLayoutDataSource("file://" + dir.getAbsolutePath(), "root", "root", "data", session);
        InstructionsEngineEnvironment env = dataSource.getEnv();
        // A real activity is needed because "open" starts an intent, which the test reads back
        // through the activity's shadow.
        env.activity = Robolectric.buildActivity(Activity.class).setup().get();
        f = new FunctionCalls(env);

        // Port 0 lets the system choose a free port, and serverUrl reads the chosen port back from
        // getAddress; backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.json", exchange -> {
            byte[] body = "{\"ok\": true, \"n\": [1, 2]}".getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as Content-Length, so the client reads the whole body
            // and then sees it end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String serverUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void jsonXmlAndIncludeDecodeDataWithBooleansAsNumbers() {
        // The URL is fetched and decoded during the call itself, and JSON true becomes the number
        // 1 rather than a Boolean.
        assertEquals(map("ok", d("1"), "n", list(d("1"), d("2"))), f.call("json", serverUrl("/feed.json")));
        assertEquals(map("ok", d("0")), f.call("json", "{\"ok\": false}"));
        // "feed.json" is neither a file in the layout root nor valid JSON text, so nothing decodes
        // and the result is null.
        assertNull(f.call("json", "feed.json"));

        // The decoded XML is keyed by its root element name, so "menu" has to be unwrapped before
        // its children can be read.
        Map<String, Object> menu = (Map<String, Object>) ((Map<String, Object>) f.call("xml", "menu.xml")).get("menu");
        // Both items repeat under one tag name, so they come back as a list in document order,
        // with attributes as keys and element text under "text".
        assertEquals(list(map("id", "1", "text", "Une"), map("id", "2", "text", "Deux")), menu.get("item"));
        // A path leaving the layout directory reads nothing.
        assertNull(f.call("xml", "../outside.xml"));

        // "part" resolves to part.data in the layout root, and false/true come back as 0/1 just as
        // they do with json.
        assertEquals(map("title", "Mars", "free", d("1")), f.call("include", "part"));
        assertNull(f.call("include", "missing"));
    }

    @Test
    public void functionsDefinesCallableFunctionsFromAFile() {
        // "functions" returns null itself; its effect is to register twice and label as functions
        // callable by name.
        assertNull(f.call("functions", "defs"));
        assertEquals(d("8"), f.call("twice", d("4")));
        // twice(x) multiplies by 2, so -1.5 gives -3; decimal arguments pass through unchanged.
        assertEquals(d("-3"), f.call("twice", d("-1.5")));
        assertEquals("Une Deux", f.call("label", "Une", "Deux"));

        assertNull(f.call("functions", "missing"));
        // A file that is JSON but no map defines nothing.
        assertNull(f.call("functions", "list"));
    }

    @Test
    public void imgurlsListsTheImageSourcesOfEachDocument() {
        String head = "<p>" + StringUtils.repeat("x", 200) + "</p>";
        // Double- and single-quoted src values are both read, even when another attribute comes
        // first, and they are returned in document order.
        assertEquals(list("a.png", "b.jpg"), f.call("imgurls", head + "<img src=\"a.png\"><img alt='' src='b.jpg'>"));
        // Documents sharing a long beginning keep their own images.
        assertEquals(list("c.png"), f.call("imgurls", head + "<img src=\"c.png\">"));
    }

    @Test
    public void saveAndLoadKeepValuesInPreferences() {
        // save returns the value it stored, and the nested list round-trips unchanged through
        // load.
        assertEquals(map("a", list(d("1"), "x")), f.call("save", "prefs", map("a", list(d("1"), "x"))));
        assertEquals(map("a", list(d("1"), "x")), f.call("load", "prefs"));
        // A Boolean saved as true reads back as the number 1.
        f.call("save", "flag", true);
        assertEquals(d("1"), f.call("load", "flag"));

        // Saving null clears the key, so load then gives null, just as it does for a key that was
        // never saved.
        f.call("save", "prefs", null);
        assertNull(f.call("load", "prefs"));
        assertNull(f.call("load", "never"));
    }

    @Test
    public void dateAndMd5FormatTheirInput() {
        long time = 1615800000000L;
        // Expected strings come from the same JDK DateFormat in the same default locale, so the
        // test holds in any locale; one style formats the date only, two format date and time.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time)), f.call("date", d(String.valueOf(time)), "long"));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time)),
                f.call("date", d(String.valueOf(time)), "short", "short"));
        // With no arguments the result is an empty string rather than null.
        assertEquals("", f.call("date"));

        // The digest is returned as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", f.call("md5", "abc"));
        // The number 12 hashes like the string "12", so numbers are hashed by their text form.
        assertEquals(f.call("md5", "12"), f.call("md5", d("12")));
        assertNull(f.call("md5"));
    }

    @Test
    public void urlOpenUuidAndLogWorkOnPaths() {
        String base = "file://" + dir.getAbsolutePath();
        assertEquals(base + "/img/a.png", f.call("url", "img/a.png"));
        assertEquals("https://example.org/a", f.call("url", "https://example.org/a"));
        assertEquals("file:///sdcard/a.pdf", f.call("url", "/sdcard/a.pdf"));
        assertNull(f.call("url", d("1")));

        // getNextStartedActivity returns and consumes the intent the activity recorded, so it
        // reads exactly the one this call started.
        f.call("open", "https://example.org/a");
        Intent intent = shadowOf(f.env.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/a", intent.getDataString());

        String uuid = (String) f.call("uuid");
        // The pattern requires lowercase hex and the version digit 4, and two calls must give
        // different values.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(uuid, f.call("uuid"));

        // log returns its first argument and ignores any further ones; with no arguments it
        // returns null.
        assertEquals("a", f.call("log", "a", d("2")));
        assertNull(f.call("log"));
    }

    @Test
    public void httpCallsBackWithTheBodyOrTheFailedUrl() throws InterruptedException {
        // Callbacks run only while the main looper is idled from this thread, so a plain ArrayList
        // is shared without locking.
        final List<Object> results = new ArrayList<>();
        DynamicFunction success = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                results.add(map("success", arguments.get(0)));
                return null;
            }
        };
        DynamicFunction error = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                results.add(map("error", arguments.get(0)));
                return null;
            }
        };

        // http returns null at once, and its result arrives later through success or error.
        assertNull(f.call("http", serverUrl("/feed.json"), success, error));
        // A path the server has no handler for makes error receive the requested URL itself.
        f.call("http", serverUrl("/missing"), success, error);
        // A relative name is read from the layout root and decoded like include, so it reaches
        // success with the map from part.data.
        f.call("http", "part.data", success, error);

        // The fetches run on a background thread and call back through the main looper.
        long end = System.currentTimeMillis() + 5000;
        // The wait ends once all three callbacks have run, or after 5 seconds. idle() runs the
        // callbacks posted so far, and the sleep gives the background fetches time to finish.
        while (results.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(3, results.size());
        // Completion order is not fixed, so each result is checked with contains rather than by
        // position.
        assertTrue(results.contains(map("success", map("ok", d("1"), "n", list(d("1"), d("2"))))));
        assertTrue(results.contains(map("error", serverUrl("/missing"))));
        assertTrue(results.contains(map("success", map("title", "Mars", "free", d("1")))));
    }

    @Test
    public void assetAndActionHandTheirCommandToTheBridge() {
        final List<Object> received = new ArrayList<>();
        // The bridge shares the environment's session, so commands sent by asset and action reach
        // the generator and handler registered here.
        SessionBridge bridge = new SessionBridge(session);
        // The generator is registered for asset "json" and the handler for action "request_issue";
        // each records the command map it receives.
        bridge.addSessionAssetGenerator((command, widgetId, current, event, widget) -> {
            received.add(command);
            return null;
        }, "json");
        bridge.addSessionActionHandler((command, event, widget) -> {
            received.add(command);
            return null;
        }, "request_issue");

        Map<String, Object> asset = map("asset", "json", "target", "feed", "url", serverUrl("/feed.json"));
        Map<String, Object> action = map("action", "request_issue", "issue", map("mid", d("7")));
        // Both calls return null, and each hands over its whole map, which received then holds
        // equal to the original.
        assertNull(f.call("asset", asset));
        assertNull(f.call("action", action));
        // Commands without their name, or that are no map, go nowhere.
        f.call("asset", map("target", "feed"));
        f.call("action", "request_issue");

        // Only the two well-formed commands arrive, and in the order they were sent.
        assertEquals(list(asset, action), received);
    }
}
