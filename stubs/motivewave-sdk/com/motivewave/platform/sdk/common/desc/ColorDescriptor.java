/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a colour setting.
 */
package com.motivewave.platform.sdk.common.desc;

public class ColorDescriptor extends SettingDescriptor {
    public ColorDescriptor(String name, String label, java.awt.Color defaultValue) {
        super(name, label, defaultValue);
    }
}
