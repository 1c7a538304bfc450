package com.talrivex.kleidersfix.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.TestHost;
import com.talrivex.kleidersfix.core.CallSites;
import com.talrivex.kleidersfix.core.KleidersLaunchPlugin;
import com.talrivex.kleidersfix.core.LaunchPluginInstaller;

import cpw.mods.modlauncher.Launcher;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KleidersFixClientTest {

    @TempDir
    static Path game;

    @Test
    void statusLineSaysDisabledInactiveOrHowManySites() throws IOException {
        IEventBus bus = new IEventBus.Bus();
        KleidersFixClient.init(bus);
        Runnable setup = () -> bus.post(new FMLClientSetupEvent());
        TestHost.config(game, "patch_renderers=false");
        assertTrue(TestHost.log(setup).contains("Desligado pela config"));
        TestHost.config(game, "patch_renderers=true");
        assertTrue(TestHost.log(setup).contains("Patcher NAO esta ativo"));
        new Launcher();
        LaunchPluginInstaller.install(new KleidersLaunchPlugin());
        CallSites.register("com/kleiders/kleidersplayerrenderer/KleidersSkinRenderer", "()V", false, "test");
        assertTrue(TestHost.log(setup).contains("1 lugar(es)"));
    }
}
