/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a whole-number
 * setting. Minimum, maximum and step only bound the dialog's spinner.
 */
package com.motivewave.platform.sdk.common.desc;

public class IntegerDescriptor extends SettingDescriptor {
    public IntegerDescriptor(String name, String label, int defaultValue, int min, int max, int step) {
        super(name, label, defaultValue);
    }
}
