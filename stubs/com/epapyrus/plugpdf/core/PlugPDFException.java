package com.epapyrus.plugpdf.core;

/**
 * STAND-IN for the PlugPDF SDK's exceptions (see PlugPDF).
 */
public class PlugPDFException extends Exception {

    public PlugPDFException(String message) {
        super(message);
    }

    /**
     * The licence key was refused.
     */
    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
