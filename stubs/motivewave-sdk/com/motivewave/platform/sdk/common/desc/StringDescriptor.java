/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a text setting.
 */
package com.motivewave.platform.sdk.common.desc;

public class StringDescriptor extends SettingDescriptor {
    public StringDescriptor(String name, String label, String defaultValue) {
        super(name, label, defaultValue);
    }
}
