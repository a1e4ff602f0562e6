package com.teltara.wmi4java;

/**
 * Signals that a WMI script could not be run or did not complete successfully.
 *
 *
 */
public class WMIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     * @param message description of the failure
     */
    public WMIException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with the given message and the failure that caused it.
     * @param message description of the failure
     * @param cause the underlying failure
     */
    public WMIException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
