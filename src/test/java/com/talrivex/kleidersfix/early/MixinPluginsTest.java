package com.talrivex.kleidersfix.early;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.TestHost;
import com.talrivex.kleidersfix.core.KleidersLaunchPlugin;
import com.talrivex.kleidersfix.core.LaunchPluginInstaller;

import cpw.mods.modlauncher.Launcher;

import host.ForgeClient;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinPluginsTest {

    @TempDir
    static Path game;

    @Test
    void onLoadInstallsOnceAndOnlyOnAClientWithKleidersAndPatching() throws IOException {
        Launcher launcher = new Launcher();
        TestHost.config(game, "patch_renderers=false");
        LoadingModList.of(List.of(KleidersFixMixinPlugin.KLEIDERS_MODID));
        new KleidersFixMixinPlugin().onLoad(null);
        TestHost.config(game, "patch_renderers=true");
        FMLLoader.setDist(Dist.DEDICATED_SERVER);
        new KleidersFixMixinPlugin().onLoad(null);
        FMLLoader.setDist(Dist.CLIENT);
        LoadingModList.of(List.of("cpm"));
        new KleidersFixMixinPlugin().onLoad(null);
        assertFalse(LaunchPluginInstaller.isInstalled());
        assertTrue(launcher.launchPlugins().plugins().isEmpty());

        LoadingModList.of(List.of(KleidersFixMixinPlugin.KLEIDERS_MODID));
        new KleidersFixMixinPlugin().onLoad(null);
        Object installed = launcher.launchPlugins().plugins().get(KleidersLaunchPlugin.NAME);
        new KleidersFixMixinPlugin().onLoad(null);
        assertTrue(installed instanceof KleidersLaunchPlugin);
        assertSame(installed, launcher.launchPlugins().plugins().get(KleidersLaunchPlugin.NAME));
    }

    @Test
    void cpmMixinAppliesOnlyWithCpmPresentAndIgnoringOn() throws IOException {
        CpmMixinPlugin plugin = new CpmMixinPlugin();
        String target = ForgeClient.CPM_MANAGER;
        String mixin = "com.talrivex.kleidersfix.mixin.cpm.CpmModelRenderManagerMixin";
        TestHost.config(game, "cpm_ignore_models=true");
        TestHost.setStatic(LoadingModList.class, "instance", null);
        // A mod list that can't be read counts as CPM absent, and as Kleiders present.
        assertFalse(plugin.shouldApplyMixin(target, mixin));
        assertTrue(KleidersFixMixinPlugin.isModPresent(KleidersFixMixinPlugin.KLEIDERS_MODID, true));
        LoadingModList.of(List.of("cpm"));
        assertTrue(plugin.shouldApplyMixin(target, mixin));
        TestHost.config(game, "cpm_ignore_models=false");
        assertFalse(plugin.shouldApplyMixin(target, mixin));
    }
}
