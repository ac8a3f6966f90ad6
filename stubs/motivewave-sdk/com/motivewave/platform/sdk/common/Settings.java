/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a study's
 * setting values. A getter gives the stored value, else the default of the descriptor declared
 * under that key, else the fallback. The host stores values with setValue.
 */
package com.motivewave.platform.sdk.common;

import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Settings {
    private final SettingsDescriptor descriptor;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Settings(SettingsDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    private Object value(String key) {
        Object value = values.get(key);
        if (value == null) {
            SettingDescriptor declared = descriptor.getDescriptor(key);
            value = declared == null ? null : declared.getDefaultValue();
        }
        return value;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object value = value(key);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return value(key) instanceof Boolean value ? value : def;
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int def) {
        return value(key) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String key, double def) {
        return value(key) instanceof Number value ? value.doubleValue() : def;
    }

    public Color getColor(String key) {
        return value(key) instanceof Color value ? value : null;
    }

    public PathInfo getPath(String key) {
        return value(key) instanceof PathInfo value ? value : null;
    }

    /** Host side: stores a value, as the settings dialog does. */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
