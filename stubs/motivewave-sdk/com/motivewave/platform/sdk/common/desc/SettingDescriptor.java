/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): one row of the
 * settings dialog, its key, label and default value.
 */
package com.motivewave.platform.sdk.common.desc;

public abstract class SettingDescriptor {
    private final String name;
    private final String label;
    private final Object defaultValue;

    protected SettingDescriptor(String name, String label, Object defaultValue) {
        this.name = name;
        this.label = label;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
