// Stand-in for the unavailable Android licensing library: reversibly obfuscates strings stored on the device.
package com.android.vending.licensing;

/**
 * Turns a value into an opaque string and back. The key is the name the value is stored under;
 * a value must only read back under the key it was obfuscated with.
 */
public interface Obfuscator {

    /**
     * Returns the obfuscated form of original, bound to key.
     */
    String obfuscate(String original, String key);

    /**
     * Returns the original value of obfuscated.
     *
     * @throws ValidationException if obfuscated is malformed, was made by another obfuscator
     *                             setup, or was bound to a different key
     */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
