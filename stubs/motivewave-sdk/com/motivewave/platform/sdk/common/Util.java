/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): string helpers.
 */
package com.motivewave.platform.sdk.common;

public final class Util {
    private Util() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
