/*
 * Declares one callback that reports untar progress as done out of total.
 */
package com.evdarix.kioskcore.operation.unpacking;

public interface IUntargzListener {
    void onUntargzProgress(int done, int total);
}
