/*
 * Checks the settings screen and the saved defaults a new Gexbot declares after
 * initialize(Defaults). It reads the descriptor from createSD() and the values from getSettings().
 * It checks the tab order and the quick-settings count, that every label has been looked up in the
 * resource bundle, and a sample of defaults. It also checks that each row of the first group on
 * the first tab starts at its declared default.
 */
package alralia;

import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.SettingDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: the settings screen the host shows after initialize. */
class SettingsScreenTest {
    /**
     * Runs the harness's static setup before any study is built, and clears its data and log.
     */
    @BeforeAll
    static void host() throws IOException {
        StudyHarness.reset();
    }

    @Test
    void initializeDeclaresTabsDefaultsQuickSettingsAndBundleLabels() {
        Gexbot study = new Gexbot();
        study.initialize(new Defaults());
        SettingsDescriptor sd = study.createSD();

        List<String> tabs = sd.getTabs().stream().map(SettingTab::getName).toList();
        assertEquals(List.of("General", "Call/Put GEX Volume Profile", "Call/Put GEX Open Interest Profile",
                "Long/Short Gamma Profile", "Tables", "Majors"), tabs);
        // Exactly four settings are offered as quick settings.
        assertEquals(4, sd.getQuickSettings().size());

        // Every label the screen shows is text, none is a bundle key left unresolved.
        List<String> labels = new ArrayList<>(tabs);
        for (SettingTab tab : sd.getTabs()) {
            for (SettingGroup group : tab.getGroups()) {
                labels.add(group.getName());
                group.getRows().forEach(row -> labels.add(row.getLabel()));
            }
        }
        // A label made only of capitals, digits and underscores is a bundle key that was never
        // looked up.
        labels.forEach(label -> assertFalse(label.matches("[A-Z0-9_]+"), label));
        assertEquals("GEX Profile", study.get("MENU_GEXBOT"));

        Settings settings = study.getSettings();
        assertEquals("", settings.getString(Gexbot.API_KEY));
        assertEquals("state", settings.getString(Gexbot.GEX_VOLUME_TYPE));
        assertEquals("full", settings.getString(Gexbot.AGG_PERIOD_OI));
        assertEquals("gamma", settings.getString(Gexbot.GREEK_CATEGORY));
        assertEquals(1.0, settings.getDouble(Gexbot.STRIKE_MULT_FACTOR, 0));
        assertEquals(75, settings.getInteger(Gexbot.GEX_X_ALIGN_POSITION_PERCENTAGE));
        assertEquals("RIGHT", settings.getString(Gexbot.OI_BAR_ALIGNMENT));
        assertTrue(settings.getBoolean(Gexbot.GEX_OI_PLOT));
        assertFalse(settings.getBoolean(Gexbot.SHOW_LEVELS_TABLE));
        assertEquals(new Defaults().getGreen(), settings.getColor(Gexbot.CALL_GEX_BAR_COLOR));
        assertTrue(settings.getPath("ZERO_GAMMA").isEnabled());
        assertTrue(settings.getPath("HISTORICAL_ZERO_GAMMA").isShowPoints());
        // The first group of the General tab: each row's declared default must equal the stored
        // value, compared as text.
        for (SettingDescriptor row : sd.getTabs().get(0).getGroups().get(0).getRows()) {
            assertEquals(String.valueOf(row.getDefaultValue()), settings.getString(row.getName()));
        }
    }
}
