/*
 * Client-side wiring on the mod event bus: it empties RendererCache whenever renderer layers are
 * rebuilt and, at client setup, logs whether the renderer patch is switched off, inactive, or how
 * many call sites it has rewritten.
 */
package com.talrivex.kleidersfix.client;

import com.talrivex.kleidersfix.core.CallSites;
import com.talrivex.kleidersfix.core.EarlyConfig;
import com.talrivex.kleidersfix.core.LaunchPluginInstaller;

import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class KleidersFixClient {

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");

    private KleidersFixClient() {}

    /**
     * Must be given the mod bus, since both events listened for here are posted there.
     */
    public static void init(IEventBus modBus) {
        // Descarta o cache sempre que as camadas dos renderers sao recriadas.
        modBus.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.AddLayers.class,
                event -> RendererCache.clear());

        modBus.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class,
                event -> report());
    }

    /**
     * The checks run in this order, so a config switch-off is reported even when the patcher is
     * also absent. The count covers only classes transformed before client setup.
     */
    private static void report() {
        if (!EarlyConfig.patchRenderers()) {
            LOGGER.info("[KleidersFix] Desligado pela config (patch_renderers=false)");
            return;
        }
        if (!LaunchPluginInstaller.isInstalled()) {
            LOGGER.warn("[KleidersFix] Patcher NAO esta ativo"
                    + " (Kleiders ausente ou ModLauncher incompativel)");
            return;
        }
        LOGGER.info("[KleidersFix] {} lugar(es) com renderer do Kleiders corrigido(s) ate agora",
                CallSites.count());
    }
}
