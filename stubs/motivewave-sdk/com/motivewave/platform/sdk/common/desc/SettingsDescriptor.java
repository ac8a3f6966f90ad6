/*
 * Stand-in for the MotiveWave platform's SDK (the platform ships the real one): the settings
 * dialog a study declares, its tabs and its quick-settings rows.
 */
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingsDescriptor {
    private final List<SettingTab> tabs = new ArrayList<>();
    private final List<List<String>> quickSettings = new ArrayList<>();

    public SettingTab addTab(String name) {
        SettingTab tab = new SettingTab(name);
        tabs.add(tab);
        return tab;
    }

    /** Each call is one row of the quick-settings popover. */
    public void addQuickSettings(String... keys) {
        quickSettings.add(List.of(keys));
    }

    public List<SettingTab> getTabs() {
        return tabs;
    }

    public List<List<String>> getQuickSettings() {
        return quickSettings;
    }

    /** The descriptor declared under the key, or null. */
    public SettingDescriptor getDescriptor(String key) {
        for (SettingTab tab : tabs) {
            for (SettingGroup group : tab.getGroups()) {
                for (SettingDescriptor row : group.getRows()) {
                    if (row.getName().equals(key)) {
                        return row;
                    }
                }
            }
        }
        return null;
    }
}
