/*
 * Checks the stores and lookups beneath the parent's pages under Robolectric: Store's PIN hash,
 * length clamp and mode derivation, the launcher-app list in Apps, and brand detection in
 * DeviceGuides. The test reads and seeds Store's preferences file directly, and fills
 * Robolectric's package manager through Driver.install.
 */
package cn.eldevan.quizguard.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules the parent's jobs rest on: Store, Apps, DeviceGuides. */
@RunWith(RobolectricTestRunner.class)
public class ParentRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file Store writes, opened directly to seed older keys and to inspect
     * what is stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("guard", Context.MODE_PRIVATE);

    @Test public void storeChecksThePinAgainstItsHashAndClampsTheLength() throws Exception {
        Store store = new Store(app);
        // With no PIN saved, every PIN is refused.
        assertFalse(store.checkPin("123456"));
        store.setPin("123456");
        assertTrue(store.checkPin("123456"));
        assertFalse(store.checkPin("123457"));
        // No stored value equals the raw PIN, so only a derived form is kept.
        assertFalse(prefs.getAll().containsValue("123456"));
        // 5 is raised to 10 and 900 cut to 300: the length stays within 10–300 s.
        store.duration(5);
        assertEquals(10, store.duration());
        store.duration(900);
        assertEquals(300, store.duration());
    }

    @Test public void storeDerivesTheModeFromTheOlderKeysAndKeepsItWhileARoundRuns() {
        // With no mode key, active with strict off gives mode 1 and active alone gives mode 2.
        prefs.edit().putBoolean("active", true).putBoolean("strict", false).commit();
        assertEquals(1, new Store(app).mode());
        prefs.edit().clear().putBoolean("active", true).commit();
        assertEquals(2, new Store(app).mode());
        prefs.edit().clear().commit();
        Store store = new Store(app);
        Session round = new Session();
        round.start(0, 0, 30_000);
        // Saving a running round writes no mode, so cleared preferences still give mode 0.
        store.save(round);
        assertEquals(0, store.mode());
    }

    @Test public void appListLeavesOutThisAppHomesSettingsAndInstallersSortedByLabel() throws Exception {
        Driver.install("com.example.bee", "Bee", Intent.CATEGORY_LAUNCHER);
        Driver.install("com.example.ant", "ant", Intent.CATEGORY_LAUNCHER);
        // A home-screen app, system settings and a package installer are all left out even with a
        // launcher entry.
        Driver.install("com.example.home", "桌面", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME);
        Driver.install("com.android.settings", "设置", Intent.CATEGORY_LAUNCHER);
        Driver.install("com.google.android.packageinstaller", "安装", Intent.CATEGORY_LAUNCHER);
        List<String> labels = new ArrayList<>();
        for (Apps.Item item : Apps.list(app)) labels.add(item.label);
        // "ant" comes before "Bee" although 'B' sorts before 'a' by char code, so labels are
        // compared ignoring case.
        assertEquals(Arrays.asList("ant", "Bee"), labels);
        assertEquals("Bee", Apps.label(app, "com.example.bee"));
        // An uninstalled package falls back to its package name as its label.
        assertEquals("com.example.gone", Apps.label(app, "com.example.gone"));
    }

    @Test public void phoneGuideDetectsTheBrandFromManufacturerOrBrandFirstHitFirst() {
        // Manufacturer and brand name different entries; one index comes back.
        ShadowBuild.setManufacturer("HONOR");
        ShadowBuild.setBrand("huawei");
        assertEquals(3, DeviceGuides.detected());
        // With an unknown manufacturer the brand decides, and changing only the brand changes the
        // index.
        ShadowBuild.setManufacturer("unknown");
        ShadowBuild.setBrand("samsung");
        assertEquals(6, DeviceGuides.detected());
        ShadowBuild.setBrand("google");
        assertEquals(7, DeviceGuides.detected());
    }
}
