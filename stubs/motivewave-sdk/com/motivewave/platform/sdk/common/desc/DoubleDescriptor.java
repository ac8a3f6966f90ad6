/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a decimal
 * setting. Minimum, maximum and step only bound the dialog's spinner.
 */
package com.motivewave.platform.sdk.common.desc;

public class DoubleDescriptor extends SettingDescriptor {
    public DoubleDescriptor(String name, String label, double defaultValue, double min, double max, double step) {
        super(name, label, defaultValue);
    }
}
