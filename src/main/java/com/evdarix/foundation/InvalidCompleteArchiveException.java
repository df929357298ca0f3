/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.evdarix.foundation;

public class InvalidCompleteArchiveException extends Exception {

    public InvalidCompleteArchiveException(String message) {
        super(message);
    }
}
