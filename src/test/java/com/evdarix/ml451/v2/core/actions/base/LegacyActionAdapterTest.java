/*
 * getLegacyChannel derives a channel name from the adapter's class name alone; two subclasses that
 * build no legacy action check it.
 */
package com.evdarix.ml451.v2.core.actions.base;

import static org.junit.Assert.assertEquals;

import com.evdarix.ml451.core.session.SessionAction;

import org.junit.Test;

public class LegacyActionAdapterTest {

    /**
     * RequestIssueSessionAction gives "request_issue": the suffix goes and the camel-case words
     * are joined with underscores.
     */
    static class RequestIssueSessionAction extends LegacyActionAdapter {
        @Override
        protected SessionAction createLegacyAction() {
            return null;
        }
    }

    static class ShareAction extends LegacyActionAdapter {
        @Override
        protected SessionAction createLegacyAction() {
            return null;
        }
    }

    @Test
    public void channelDropsTheWholeSuffixAndSplitsTheWords() {
        assertEquals("request_issue", new RequestIssueSessionAction().getLegacyChannel());
        assertEquals("share", new ShareAction().getLegacyChannel());
    }
}
