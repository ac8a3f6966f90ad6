/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a figure that the
 * platform paints over the chart.
 */
package com.motivewave.platform.sdk.draw;

import com.motivewave.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;

public abstract class Figure {
    public abstract void draw(Graphics2D g, DrawContext ctx);
}
