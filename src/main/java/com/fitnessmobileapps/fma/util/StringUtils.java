/*
 * Single null-tolerant emptiness check; a string of spaces still counts as non-empty.
 */
package com.fitnessmobileapps.fma.util;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
