/*
 * Tests the Session key-path store and which writes invalidate a SessionContext that read a key.
 * The reader helper builds a context with an invalidation flag and has it read one key. settle
 * idles the main looper until the flag reaches the expected value or two seconds pass. A context
 * is invalidated by a change to the key itself, a prefix of it, a key beneath it or an explicit
 * invalidateKey, but not by sibling or look-alike keys.
 */
package com.evdarix.ml451.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.TaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reactive key-path store: which changes invalidate a context that read a key.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Session session = Session.byName("session-test");

    @Before
    public void setUp() {
        // as ML451Activity does before anything runs
        TaskManager.init();
    }

    /** A context that has read key; the flag turns true when it is invalidated. */
    private AtomicBoolean reader(String key) {
        final AtomicBoolean invalidated = new AtomicBoolean(false);
        // The callback and owner are set before the read, and the read then makes the context
        // depend on key.
        SessionContext context = session.getNewContextForSession();
        context.setOnInvalidate((owner, c) -> invalidated.set(true));
        context.setOwner(this);
        context.get(key);
        return invalidated;
    }

    /**
     * Polls every 5 ms for up to 2 s without failing, then idles once more so work queued after
     * the last check still runs; callers assert afterwards.
     */
    private static void settle(AtomicBoolean flag, boolean expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (flag.get() != expected && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void keysAreDottedPathsIntoOneTree() {
        session.put("shop.items", new java.util.ArrayList<Object>(java.util.Arrays.asList("a", "b")));
        // The segment "1" indexes into the list stored at shop.items, replacing "b" with "c".
        session.put("shop.items.1", "c");
        // Keys passed to putAll are key paths too, so "shop.name" lands in the same "shop" map
        // beside "items".
        session.putAll(Maps.asMap("shop.name", "Kiosk"));
        assertEquals("c", session.get("shop.items.1"));
        assertEquals("Kiosk", ((java.util.Map<?, ?>) session.get("shop")).get("name"));
        // Removing shop.items removes only that branch; shop.name is still readable.
        session.remove("shop.items");
        assertNull(session.get("shop.items"));
        assertEquals("Kiosk", session.get("shop.name"));
    }

    @Test
    public void changeOfTheKeyAPrefixOrAKeyUnderItInvalidates() throws Exception {
        // each change meets a fresh reader, as a change invalidates every reader of the key at once
        AtomicBoolean byKey = reader("a.b");
        session.put("a.b", 1);
        settle(byKey, true);
        assertTrue(byKey.get());

        AtomicBoolean byPrefix = reader("a.b");
        // Removing the parent "a" invalidates a reader of "a.b".
        session.remove("a");
        settle(byPrefix, true);
        assertTrue(byPrefix.get());

        AtomicBoolean byUnder = reader("a.b");
        // A write below "a.b" also invalidates its reader.
        session.put("a.b.c", 2);
        settle(byUnder, true);
        assertTrue(byUnder.get());

        AtomicBoolean byInvalidate = reader("a.b");
        session.invalidateKey("a.b");
        settle(byInvalidate, true);
        assertTrue(byInvalidate.get());
    }

    @Test
    public void changeOfOtherKeysLeavesTheContext() throws Exception {
        AtomicBoolean invalidated = reader("a.b");
        // Shares the text "a.b" but not its path segments, so it leaves the reader alone.
        session.put("a.bc", 1);
        // Contains a.b only below the root key "x", not at the root.
        session.put("x.a.b", 1);
        session.put("a.c", 1);
        // The flag is expected never to turn true, so this waits the full two seconds before the
        // check.
        settle(invalidated, true);
        assertFalse(invalidated.get());
    }

    @Test
    public void nestedKeyReadsItsInnerKeysFirstAndDependsOnAll() throws Exception {
        session.put("current", "m2");
        session.put("issues.m2.title", "Second");
        SessionContext context = session.getNewContextForSession();
        final AtomicBoolean invalidated = new AtomicBoolean(false);
        context.setOnInvalidate((owner, c) -> invalidated.set(true));
        context.setOwner(this);

        // The inner key <current> is read first and gives "m2", so the outer path becomes
        // issues.m2.title.
        assertEquals("Second", context.getForNestedKey("issues.<current>.title"));
        // Changing only the inner key must invalidate the context, since it depended on both keys.
        session.put("current", "m3");
        settle(invalidated, true);
        assertTrue(invalidated.get());
    }
}
