/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the platform's
 * version and its default colours.
 */
package com.motivewave.platform.sdk.common;

import java.awt.Color;

public class Defaults {
    public String getVersion() {
        return "SDK stand-in";
    }

    public Color getGreen() {
        return new Color(0, 200, 0);
    }

    public Color getRed() {
        return new Color(220, 0, 0);
    }

    public Color getOrange() {
        return new Color(255, 140, 0);
    }
}
