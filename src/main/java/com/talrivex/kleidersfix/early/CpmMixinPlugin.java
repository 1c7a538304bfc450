package com.talrivex.kleidersfix.early;

import com.talrivex.kleidersfix.core.EarlyConfig;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin da config de mixins do Customizable Player Models. Garante que a
 * {@link EarlyConfig} foi carregada e so deixa os mixins serem aplicados quando
 * a opcao de ignorar modelos do CPM esta ligada e o CPM esta presente; na
 * duvida sobre a presenca do CPM, nao aplica.
 */
public final class CpmMixinPlugin implements IMixinConfigPlugin {

    private static final String CPM_MODID = "cpm";

    @Override
    public void onLoad(final String mixinPackage) {
        // The config has to be loaded before shouldApplyMixin reads it.
        EarlyConfig.load();
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Both checks must pass. Passing false means an unreadable mod list counts as CPM absent,
        // so the mixins are skipped.
        return EarlyConfig.cpmIgnoreModels()
                && KleidersFixMixinPlugin.isModPresent(CPM_MODID, false);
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
    public void preApply(final String targetClassName, final ClassNode targetClass,
                         final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass,
                          final String mixinClassName, final IMixinInfo mixinInfo) {
    }
}
