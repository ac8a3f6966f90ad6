/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the point shapes
 * and sizes a path setting offers.
 */
package com.motivewave.platform.sdk.common;

public final class Enums {
    private Enums() {
    }

    public enum PointType {
        DOT, CIRCLE, SQUARE, TRIANGLE_UP, TRIANGLE_DOWN, DASH, X
    }

    public enum Size {
        VERY_SMALL, SMALL, MEDIUM, LARGE, VERY_LARGE
    }
}
