/*
 * Checks the text functions: joining values into text, case changes, prefix and suffix tests,
 * substring clamping, HTML cleaning or stripping, and reading a file relative to
 * env.directoryPath. Each function takes its arguments already computed, and results other than
 * text are BigDecimal.ONE or BigDecimal.ZERO.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsDynamicFunctionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FunctionCalls f = new FunctionCalls();

    @Test
    public void stringAndCaseTurnValuesIntoText() {
        // A null argument is left out, and d("1E+2") is written as plain 100.
        assertEquals("Page 3 of 100", f.call("string", "Page ", d("3"), null, " of ", d("1E+2")));
        assertEquals("", f.call("string"));
        // Case changes also cover accented letters.
        assertEquals("UNE ÉTÉ", f.call("uppercase", "une été"));
        assertEquals("une", f.call("lowercase", "UnE"));
        // A number is turned into text before its case is changed.
        assertEquals("5", f.call("lowercase", d("5")));
        assertNull(f.call("uppercase"));
    }

    @Test
    public void prefixAndSuffixTestTheEnds() {
        assertEquals(BigDecimal.ONE, f.call("prefix", "http://a", "http"));
        assertEquals(BigDecimal.ZERO, f.call("prefix", "a/http", "http"));
        assertEquals(BigDecimal.ONE, f.call("suffix", "a.pdf", ".pdf"));
        assertEquals(BigDecimal.ZERO, f.call("suffix", "a.pdf", "a"));
        // Without a second argument, prefix answers 0.
        assertEquals(BigDecimal.ZERO, f.call("prefix", "http://a"));
    }

    @Test
    public void substringClampsToTheText() {
        assertEquals("azine", f.call("substring", "magazine", d("3")));
        assertEquals("mag", f.call("substring", "magazine", d("0"), d("3")));
        // A negative start is clamped to 0, so two characters from the start remain.
        assertEquals("ma", f.call("substring", "magazine", d("-2"), d("2")));
        // A start past the end gives empty text rather than an error.
        assertEquals("", f.call("substring", "magazine", d("20"), d("2")));
        assertNull(f.call("substring"));
    }

    @Test
    public void htmlIsCleanedOrTurnedIntoText() {
        // List items are turned into comments, and the img element is removed together with the
        // newline it held.
        assertEquals("<ul><!-- class=\"a\">x</li--></ul><p>y</p>",
                f.call("cleanhtml", "<ul><li class=\"a\">x</li></ul><img src=\"i.png\">\n</img><p>y</p>"));
        // Entities are decoded, runs of spaces shrink to one, paragraphs are separated by a blank
        // line, and br becomes a newline.
        assertEquals("Caf\u00e9 & th\u00e9\n\nb\nc",
                f.call("nohtml", "<p>Caf&eacute; &amp;   th&eacute;</p>\n<p><b>b</b><br/>c</p>"));
        // Escaped brackets are text, not tags; tags merely starting with "li" are no list items.
        assertEquals("1 < 2 and 3 > 2", f.call("nohtml", "<p>1 &lt; 2 and 3 &gt; 2</p>"));
        assertEquals("<link rel=\"stylesheet\"><p>y</p>", f.call("cleanhtml", "<link rel=\"stylesheet\"><p>y</p>"));
        // Input other than text gives null for both HTML functions.
        assertNull(f.call("nohtml", d("1")));
        assertNull(f.call("cleanhtml", d("1")));
    }

    @Test
    public void contentsReadsAFileOfTheLayoutDirectory() throws Exception {
        File dir = folder.newFolder("bin");
        Files.write(new File(dir, "about.html").toPath(), "<p>\u00c0 propos</p>".getBytes(StandardCharsets.UTF_8));
        // The file name is resolved against this directory as a file URL.
        f.env.directoryPath = "file://" + dir.getAbsolutePath();

        // The file is read as UTF-8, which keeps the accented letter intact.
        assertEquals("<p>\u00c0 propos</p>", f.call("contents", "about.html"));
        // A missing file gives null.
        assertNull(f.call("contents", "missing.html"));
    }
}
