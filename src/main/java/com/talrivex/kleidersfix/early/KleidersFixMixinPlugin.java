package com.talrivex.kleidersfix.early;

import com.talrivex.kleidersfix.core.CallSitePatcher;
import com.talrivex.kleidersfix.core.EarlyConfig;
import com.talrivex.kleidersfix.core.KleidersLaunchPlugin;
import com.talrivex.kleidersfix.core.LaunchPluginInstaller;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin de mixin usado como ponto de entrada cedo: em {@link #onLoad(String)}
 * registra o {@code KleidersLaunchPlugin} no ModLauncher atraves do
 * {@code LaunchPluginInstaller}.
 *
 * Isso so acontece no cliente, com {@code patch_renderers} ligado e com o
 * Kleiders Custom Renderer presente na lista de mods do Forge. Erros sao
 * engolidos e logados pra nao quebrar a inicializacao do jogo.
 */
public final class KleidersFixMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");
    static final String KLEIDERS_MODID = "kleiders_custom_renderer";

    @Override
    public void onLoad(final String mixinPackage) {
        // Every failure below is caught and only logged, so the game still starts without the
        // patcher.
        try {
            EarlyConfig.load();
            // On a dedicated server this returns silently, without logging.
            if (!FMLLoader.getDist().isClient()) return;
            if (!EarlyConfig.patchRenderers()) {
                LOGGER.info("[KleidersFix] patch_renderers=false - patcher desligado");
                return;
            }
            // Passing true means an unreadable mod list is taken as the renderer being present, so
            // the patcher is still installed.
            if (!isModPresent(KLEIDERS_MODID, true)) {
                LOGGER.info("[KleidersFix] Kleiders Custom Renderer nao instalado - nada para corrigir");
                return;
            }
            // prepara o CallSitePatcher antes de registrar o plugin
            CallSitePatcher.warmUp();
            // The result is ignored because install() logs its own success or failure.
            LaunchPluginInstaller.install(new KleidersLaunchPlugin());
        } catch (final Throwable t) {
            LOGGER.error("[KleidersFix] Erro ao iniciar o patcher", t);
        }
    }

    /**
     * Checa se um mod esta na {@code LoadingModList} do Forge pelo id. Se a
     * lista ainda nao existir ou a consulta falhar, devolve
     * {@code presentWhenUnknown}.
     */
    static boolean isModPresent(final String modId, final boolean presentWhenUnknown) {
        try {
            LoadingModList mods = LoadingModList.get();
            if (mods == null) return presentWhenUnknown;
            return mods.getModFileById(modId) != null;
        } catch (final Throwable t) {
            return presentWhenUnknown;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // All gating for this config happens in onLoad, so every mixin it lists is applied.
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config file.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }
}
