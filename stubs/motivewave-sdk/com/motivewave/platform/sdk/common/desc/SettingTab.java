/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): one tab of the
 * settings dialog.
 */
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingTab {
    private final String name;
    private final List<SettingGroup> groups = new ArrayList<>();

    public SettingTab(String name) {
        this.name = name;
    }

    public SettingGroup addGroup(String name) {
        SettingGroup group = new SettingGroup(name);
        groups.add(group);
        return group;
    }

    public String getName() {
        return name;
    }

    public List<SettingGroup> getGroups() {
        return groups;
    }
}
