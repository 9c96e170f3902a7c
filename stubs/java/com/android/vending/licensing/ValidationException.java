// Stand-in for the unavailable Android licensing library: thrown when an obfuscated value can't be read back.
package com.android.vending.licensing;

/**
 * An obfuscated value failed to decode or didn't match the key it was read with.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
