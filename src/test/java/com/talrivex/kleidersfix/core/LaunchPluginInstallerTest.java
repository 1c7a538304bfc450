package com.talrivex.kleidersfix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.TestHost;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

class LaunchPluginInstallerTest {

    static ILaunchPluginService plugin(String name) {
        return new ILaunchPluginService() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
                return EnumSet.noneOf(Phase.class);
            }
        };
    }

    @BeforeEach
    void notInstalled() {
        TestHost.setStatic(LaunchPluginInstaller.class, "installed", false);
    }

    @Test
    void goesLastKeepingTheOthersAndFailsSoftlyWithoutALauncher() {
        Launcher.INSTANCE = null;
        assertFalse(LaunchPluginInstaller.install(new KleidersLaunchPlugin()));

        ILaunchPluginService mixin = plugin("mixin");
        ILaunchPluginService other = plugin("other");
        Launcher launcher = new Launcher(mixin, other);
        ILaunchPluginService kleiders = new KleidersLaunchPlugin();
        assertTrue(LaunchPluginInstaller.install(kleiders));
        assertEquals(List.of(mixin, other, kleiders), List.copyOf(launcher.launchPlugins().plugins().values()));
    }

    @Test
    void aPluginAlreadyThereUnderTheNameIsKept() {
        ILaunchPluginService there = plugin(KleidersLaunchPlugin.NAME);
        Launcher launcher = new Launcher(there);
        assertTrue(LaunchPluginInstaller.install(new KleidersLaunchPlugin()));
        assertTrue(LaunchPluginInstaller.isInstalled());
        assertSame(there, launcher.launchPlugins().plugins().get(KleidersLaunchPlugin.NAME));
    }
}
