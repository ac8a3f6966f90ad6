/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a switch setting.
 */
package com.motivewave.platform.sdk.common.desc;

public class BooleanDescriptor extends SettingDescriptor {
    public BooleanDescriptor(String name, String label, boolean defaultValue) {
        super(name, label, defaultValue);
    }
}
