// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.exceptions;

/**
 * Thrown by http.ORARequest for a bad url or payload. Unchecked: its callers declare no throws.
 */
public class ORAInvalidRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORAInvalidRequestException(String message) {
        super(message);
    }
}
