package com.talrivex.kleidersfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.client.RendererCache;
import com.talrivex.kleidersfix.core.CallSites;
import com.talrivex.kleidersfix.core.KleidersLaunchPlugin;
import com.talrivex.kleidersfix.core.LaunchPluginInstaller;

import cpw.mods.modlauncher.Launcher;

import host.ForgeClient;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRendererProvider.Context;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of JOBS.md, through the stand-in Forge client that joins the mod as Forge does. */
class JobsTest {

    @TempDir
    static Path game;
    static ClassLoader loader;
    static IEventBus modBus;
    static final Context CONTEXT = new Context();

    @BeforeAll
    static void start() throws Exception {
        loader = ForgeClient.start(game, List.of("kleiders_custom_renderer", "cpm"));
        modBus = ForgeClient.constructMod();
    }

    static Object render(String skin, boolean slim) throws Exception {
        Method render = Class.forName(ForgeClient.MCREATOR_RENDER, true, loader)
                .getMethod("render", Context.class, ResourceLocation.class, boolean.class);
        return render.invoke(null, CONTEXT, new ResourceLocation("capes", skin), slim);
    }

    @Test
    void modStartRegistersTheStatusReport() throws Exception {
        render("steve", false);
        String log = TestHost.log(() -> modBus.post(new FMLClientSetupEvent()));
        assertTrue(log.contains("2 lugar(es) com renderer do Kleiders corrigido(s)"), log);
    }

    @Test
    void earlyConfigWritesTheTemplate() throws Exception {
        String template = Files.readString(game.resolve("config/kleidersfix-early.properties"));
        assertTrue(template.startsWith("# Kleiders Anim Fix") && template.contains("cache_limit=128"), template);
    }

    @Test
    void mixinPluginInstallsTheLaunchPlugin() throws Exception {
        render("steve", false);
        assertTrue(LaunchPluginInstaller.isInstalled());
        assertTrue(Launcher.INSTANCE.launchPlugins().plugins().get(KleidersLaunchPlugin.NAME) instanceof KleidersLaunchPlugin);
    }

    @Test
    void callSitesOfOtherModsArePatched() throws Exception {
        render("steve", false);
        assertEquals(2, CallSites.count());
        assertEquals(ForgeClient.MCREATOR_RENDER + ".render", CallSites.get(0).location());
    }

    @Test
    void renderersAreReusedPerTextureAndSlim() throws Exception {
        assertSame(render("steve", true), render("steve", true));
        assertSame(render("alex", false), render("alex", false));
        assertNotSame(render("steve", true), render("steve", false));
        assertNotSame(render("steve", true), render("alex", true));
    }

    @Test
    void addLayersClearsTheCache() throws Exception {
        render("steve", false);
        modBus.post(new EntityRenderersEvent.AddLayers());
        assertEquals(0, RendererCache.size());
    }

    @Test
    void cpmSkipsMcreatorModels() throws Exception {
        Class<?> manager = Class.forName(ForgeClient.CPM_MANAGER, true, loader);
        Method read = manager.getMethod("getHolderSafe", Object.class, String.class, Function.class, Object.class, boolean.class);
        Method write = manager.getMethod("getHolderSafe", Object.class, String.class, Consumer.class, boolean.class);
        Object cpm = manager.getConstructor().newInstance();
        Object mcreatorModel = Class.forName(ForgeClient.MCREATOR_RENDER, true, loader).getConstructor().newInstance();
        List<Object> set = new ArrayList<>();

        assertEquals("default", read.invoke(cpm, mcreatorModel, "head", (Function<Object, Object>) h -> "model", "default", false));
        write.invoke(cpm, mcreatorModel, "head", (Consumer<Object>) set::add, false);
        assertFalse(set.contains(mcreatorModel));
        assertEquals("model", read.invoke(cpm, CONTEXT, "head", (Function<Object, Object>) h -> "model", "default", false));
        write.invoke(cpm, CONTEXT, "head", (Consumer<Object>) set::add, false);
        assertEquals(List.of(CONTEXT), set);
    }
}
