/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.evdarix.foundation;

public class InvalidFileHeaderException extends Exception {

    public InvalidFileHeaderException(String message) {
        super(message);
    }
}
