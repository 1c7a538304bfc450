package com.talrivex.kleidersfix;

import com.talrivex.kleidersfix.client.KleidersFixClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Ponto de entrada do mod. A correcao em si roda no transformador; aqui so registra a parte de cliente. */
@Mod(KleidersFix.MODID)
public final class KleidersFix {

    public static final String MODID = "kleidersfix";

    public KleidersFix() {
        // Only the client registers listeners here, because the renderer classes they touch exist
        // only on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            KleidersFixClient.init(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }
}
