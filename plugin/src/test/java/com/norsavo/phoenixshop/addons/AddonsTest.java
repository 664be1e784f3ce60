package com.norsavo.phoenixshop.addons;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.addons.autosell.AutoSellAddon;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.Addon;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonGate;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonRefusedException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Add-on jars in the data folder's addons/: refused on Lite; on Premium only the paid official ones it owns. */
public class AddonsTest {

    /** An add-on that does nothing. */
    public static class SampleAddon extends Addon {
        @Override
        public String getRequiredPluginVersion() {
            return null;
        }

        @Override
        public void init() {
        }

        @Override
        public void load() {
        }

        @Override
        public void unload() {
        }

        @Override
        public void reload() {
        }
    }

    @Test
    void liteRefusesEveryAddon(@TempDir File folder) throws Exception {
        File data = new File(folder, "plugins/PhoenixShopLite");
        addonJar(new File(data, "addons"));
        try (Started lite = Started.lite(folder)) {
            assertTrue(lite.core().getAddonRegistry().getAddonsLookupMap().isEmpty());
            File[] logs = new File(data, "support-logs").listFiles();
            assertTrue(Files.readString(logs[0].toPath()).contains("The Sample add-on didn't load because add-ons need PhoenixShop Premium."));
        }
    }

    @Test
    void premiumLoadsNoAddonInLimitedModeAndRefusesThePaidOfficialOnesItDoesNotOwn(@TempDir File folder) throws Exception {
        addonJar(new File(folder, "plugins/PhoenixShop/addons"));
        try (Started premium = Started.premium(folder)) {
            premium.await(premium.platform::isStarted);
            assertTrue(premium.core().getAddonRegistry().getAddonsLookupMap().isEmpty());
            AddonGate gate = premium.core().getAddonRegistry().getGate();
            gate.check("Sample", SampleAddon.class);
            assertThrows(AddonRefusedException.class, () -> gate.check("AutoSell", AutoSellAddon.class));
        }
    }

    @Test
    void premiumBehindItsLicenceEnablesAThirdPartyAddonAndListsIt(@TempDir File folder) throws Exception {
        addonJar(new File(folder, "plugins/PhoenixShop/addons"));
        try (Started premium = Started.premium(folder)) {
            premium.await(premium.platform::isStarted);
            premium.core().exitLimitedMode();
            assertTrue(premium.core().getAddonRegistry().getAddon("Sample").isEnabled());
            CraftPlayer alice = premium.admin("Alice");
            premium.server.runOnMain(() -> alice.performCommand("pshop addons"));
            premium.await(() -> alice.getMessages().contains("+ Sample"));
            assertTrue(alice.getMessages().contains("Other add-ons (1/1 installed):"), alice.getMessages().toString());
        }
    }

    private static void addonJar(File folder) throws Exception {
        folder.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "Sample.jar")))) {
            jar.putNextEntry(new JarEntry("addon.yml"));
            jar.write(("name: Sample\nmain: " + SampleAddon.class.getName() + "\nversion: '1.0'\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
