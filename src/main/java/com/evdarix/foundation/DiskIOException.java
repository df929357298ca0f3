/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.evdarix.foundation;

public class DiskIOException extends Exception {

    public DiskIOException(String message) {
        super(message);
    }
}
