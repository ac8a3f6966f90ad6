/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the style of a
 * line or point series, the value of a path setting.
 */
package com.motivewave.platform.sdk.common;

import java.awt.Color;

/**
 * Keeps the eight style values passed to the constructor in final fields and returns each one
 * unchanged; the dash array is the caller's own array, not a copy.
 */
public class PathInfo {
    private final Color color;
    private final float strokeWidth;
    private final float[] dash;
    private final boolean enabled;
    private final boolean showPath;
    private final boolean showPoints;
    private final Enums.PointType pointType;
    private final Enums.Size pointSize;

    public PathInfo(Color color, float strokeWidth, float[] dash, boolean enabled, boolean showPath,
            boolean showPoints, Enums.PointType pointType, Enums.Size pointSize) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.dash = dash;
        this.enabled = enabled;
        this.showPath = showPath;
        this.showPoints = showPoints;
        this.pointType = pointType;
        this.pointSize = pointSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Color getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float[] getDash() {
        return dash;
    }

    public boolean isShowPath() {
        return showPath;
    }

    public boolean isShowPoints() {
        return showPoints;
    }

    public Enums.PointType getPointType() {
        return pointType;
    }

    public Enums.Size getPointSize() {
        return pointSize;
    }
}
