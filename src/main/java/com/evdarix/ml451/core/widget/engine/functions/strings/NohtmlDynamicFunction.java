/*
 * Turns an HTML fragment into plain text, keeping line breaks from br and closing p tags. Each
 * result is cached under the original input in the "html" Cache, so repeated input skips the regex
 * passes.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class NohtmlDynamicFunction extends DynamicFunction {

    private Cache mCache = Cache.forName("html");
    private Pattern mLineBreakTag = Pattern.compile("\\<br[^\\>]*\\>");
    private Pattern mParagraphEndTag = Pattern.compile("\\</p[^\\>]*\\>");
    private Pattern mAnyTag = Pattern.compile("\\<[^\\>]+\\>");
    private Pattern mSpaceRun = Pattern.compile("[\t ]+");
    private Pattern mIndentAfterNewline = Pattern.compile("\n[\t ]+");

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        if (!(arguments.get(0) instanceof String)) {
            return null;
        }

        String text = (String) arguments.get(0);
        String html;

        // A cached non-empty string is returned at once; a cached empty string falls through with
        // html set to empty, which processes back to empty.
        if (mCache.get(text) != null && mCache.get(text) instanceof String) {
            html = (String) mCache.get(text);

            if (!html.isEmpty()) {
                return html;
            }
        } else {
            html = text;
        }

        // Raw newlines, returns and tabs become spaces first, so only tags decide where line
        // breaks fall; "<p>Hi&amp;\n bye</p><br/>x" ends as "Hi& bye", three newlines, then "x".
        String result = html.replace("\n", " ").replace("\r", " ").replace("\t", " ");
        result = mLineBreakTag.matcher(result).replaceAll("\n");
        result = mParagraphEndTag.matcher(result).replaceAll("\n\n");
        // Entities are unescaped only after tags are stripped, so an escaped &lt;b&gt; survives as
        // literal text instead of being removed as a tag.
        result = StringEscapeUtils.unescapeHtml4(mAnyTag.matcher(result).replaceAll(""));
        result = mSpaceRun.matcher(result).replaceAll(" ");
        result = mIndentAfterNewline.matcher(result).replaceAll("\n").trim();

        mCache.put(text, result);

        return result;
    }
}
