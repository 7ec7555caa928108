package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Small helpers for objects.
 */
public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
