/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a choice among
 * options; the stored value is the chosen option's value.
 */
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.NVP;

import java.util.List;

public class DiscreteDescriptor extends SettingDescriptor {
    public DiscreteDescriptor(String name, String label, String defaultValue, List<NVP> options) {
        super(name, label, defaultValue);
    }
}
