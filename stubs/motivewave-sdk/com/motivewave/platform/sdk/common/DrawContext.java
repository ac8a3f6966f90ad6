/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): maps prices and
 * times to the pixels of the chart area. Prices run from low at the bottom to high at the top,
 * times from start at the left to end at the right, in one-minute bars.
 */
package com.motivewave.platform.sdk.common;

import java.awt.Rectangle;

public class DrawContext {
    private final Rectangle bounds;
    private final double low;
    private final double high;
    private final long startMillis;
    private final long endMillis;

    public DrawContext(Rectangle bounds, double low, double high, long startMillis, long endMillis) {
        this.bounds = bounds;
        this.low = low;
        this.high = high;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public int translateValue(double value) {
        return bounds.y + (int) Math.round((high - value) / (high - low) * bounds.height);
    }

    public int translateTime(long millis) {
        return bounds.x + (int) Math.round((double) (millis - startMillis) * bounds.width / (endMillis - startMillis));
    }

    public long translate2Time(int x) {
        return startMillis + Math.round((double) (x - bounds.x) * (endMillis - startMillis) / bounds.width);
    }

    public int getBarWidth() {
        return (int) Math.max(1, bounds.width * 60_000L / Math.max(1L, endMillis - startMillis));
    }
}
