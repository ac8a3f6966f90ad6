/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a line or point
 * style setting. Its default PathInfo is enabled; the line forms show the path, the point form
 * shows its points. The trailing flags only choose the dialog's editors.
 */
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.PathInfo;

import java.awt.Color;

public class PathDescriptor extends SettingDescriptor {
    public PathDescriptor(String name, String label, Color color, float width, float[] dash,
            boolean supportsEnable, boolean supportsColor, boolean supportsWidth) {
        super(name, label, new PathInfo(color, width, dash, true, true, false, null, null));
    }

    public PathDescriptor(String name, String label, Color color, float width, float[] dash,
            boolean supportsEnable, boolean supportsColor, boolean supportsWidth, boolean supportsDash) {
        this(name, label, color, width, dash, supportsEnable, supportsColor, supportsWidth);
    }

    public PathDescriptor(String name, String label, Color color, Enums.PointType pointType, Enums.Size pointSize,
            boolean supportsEnable, boolean supportsColor, boolean supportsPoints) {
        super(name, label, new PathInfo(color, 1.0f, null, true, false, true, pointType, pointSize));
    }
}
