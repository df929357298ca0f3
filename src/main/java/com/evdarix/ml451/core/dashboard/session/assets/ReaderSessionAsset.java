package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.ml451.core.session.SessionAsset;

/**
 * The reader's target. It holds no data of its own: when an issue is opened, request_issue writes
 * {url, issue, custom} to the target of every reader asset on the bridge, and the activity
 * watching that key opens the reader.
 */
public class ReaderSessionAsset extends SessionAsset {

    public ReaderSessionAsset() {
    }
}
