package com.talrivex.kleidersfix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.TestHost;
import com.talrivex.kleidersfix.core.CallSites;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.renderer.entity.EntityRendererProvider.Context;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RendererCacheTest {

    @TempDir
    static Path game;
    static final Context CONTEXT = new Context();
    static final String SLIM_CTOR = "(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;Z"
            + "Lnet/minecraft/resources/ResourceLocation;)V";

    static int site(String owner) {
        return CallSites.register(owner, SLIM_CTOR, true, "test");
    }

    static Object create(int texture, int site) {
        return RendererCache.create(CONTEXT, true, new ResourceLocation("test", "skin" + texture), site);
    }

    @Test
    void oneRendererPerSiteTextureAndSlimLeastRecentlyUsedFirstOut() throws IOException {
        TestHost.config(game, "cache_limit=8");
        int site = site("com/kleiders/kleidersplayerrenderer/KleidersSkinRenderer");
        assertNotSame(create(0, site), create(0, site("com/kleiders/kleidersplayerrenderer/KleidersSkinRenderer")));
        assertNotSame(create(0, site), RendererCache.create(CONTEXT, false, new ResourceLocation("test", "skin0"), site));
        RendererCache.clear();
        Object first = create(0, site);
        Object second = create(1, site);
        for (int texture = 2; texture < 8; texture++) create(texture, site);
        assertSame(first, create(0, site));
        create(8, site);
        assertEquals(8, RendererCache.size());
        assertSame(first, create(0, site));
        assertNotSame(second, create(1, site));
    }

    @Test
    void aClassWithoutThePublicConstructorFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> create(0, site("java/lang/Object")));
        assertTrue(e.getMessage().contains("Construtor nao encontrado"), e.getMessage());
    }
}
