/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): a titled group
 * of rows in a settings tab.
 */
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingGroup {
    private final String name;
    private final List<SettingDescriptor> rows = new ArrayList<>();

    public SettingGroup(String name) {
        this.name = name;
    }

    public void addRow(SettingDescriptor row) {
        rows.add(row);
    }

    public String getName() {
        return name;
    }

    public List<SettingDescriptor> getRows() {
        return rows;
    }
}
