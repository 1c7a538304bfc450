package com.talrivex.kleidersfix.mixin.cpm;

import com.talrivex.kleidersfix.core.EarlyConfig;

import java.util.function.Consumer;
import java.util.function.Function;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Faz os {@code getHolderSafe} do {@code ModelRenderManager} do CPM ignorarem
 * os modelos que {@link EarlyConfig#isIgnoredCpmModel(Object)} manda ignorar:
 * a leitura devolve o valor padrao e a escrita nao faz nada. {@code @Pseudo}
 * permite que a classe alvo nao exista, e o
 * {@link com.talrivex.kleidersfix.early.CpmMixinPlugin} so deixa o mixin ser
 * aplicado com o CPM presente.
 */
@Pseudo
@Mixin(targets = "com.tom.cpm.shared.model.render.ModelRenderManager", remap = false)
public abstract class CpmModelRenderManagerMixin {

    /**
     * With require = 0, a signature that does not match skips this injection instead of failing
     * the mixin. remap = false because the target is not a Minecraft class.
     */
    @Inject(
            method = "getHolderSafe(Ljava/lang/Object;Ljava/lang/String;Ljava/util/function/Function;Ljava/lang/Object;Z)Ljava/lang/Object;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void kleidersfix$skipModelReading(final Object holder,
                                              final String boneId,
                                              final Function<?, ?> getter,
                                              final Object defaultValue,
                                              final boolean needLayer,
                                              final CallbackInfoReturnable<Object> cir) {
        // Returning at HEAD means the original body, including the getter, never runs for ignored
        // holders. Other holders go through unchanged.
        if (EarlyConfig.isIgnoredCpmModel(holder)) {
            cir.setReturnValue(defaultValue);
        }
    }

    /**
     * The void overload follows the same rule: require = 0 tolerates a missing signature.
     */
    @Inject(
            method = "getHolderSafe(Ljava/lang/Object;Ljava/lang/String;Ljava/util/function/Consumer;Z)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void kleidersfix$skipModelWriting(final Object holder,
                                              final String boneId,
                                              final Consumer<?> setter,
                                              final boolean needLayer,
                                              final CallbackInfo ci) {
        // Cancelling skips the setter entirely for ignored holders.
        if (EarlyConfig.isIgnoredCpmModel(holder)) {
            ci.cancel();
        }
    }
}
