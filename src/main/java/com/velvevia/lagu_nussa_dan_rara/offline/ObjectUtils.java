/*
 * A single null-safe equality test, so callers need no null check on either argument.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(final Object a, final Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
