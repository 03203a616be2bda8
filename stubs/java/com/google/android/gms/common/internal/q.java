package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services base library (not served here): the precondition checks h calls.
 */
public final class q {
    private q() {
    }

    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
