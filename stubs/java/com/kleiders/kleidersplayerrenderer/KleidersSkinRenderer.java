// Stand-in for a player renderer of the Kleiders Custom Renderer mod: built for one texture and
// arm model, with the two public constructors that other mods call.
package com.kleiders.kleidersplayerrenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class KleidersSkinRenderer {

    private final ResourceLocation texture;
    private final boolean slim;

    public KleidersSkinRenderer(EntityRendererProvider.Context context, boolean slim, ResourceLocation texture) {
        this.texture = texture;
        this.slim = slim;
    }

    public KleidersSkinRenderer(EntityRendererProvider.Context context, ResourceLocation texture) {
        this(context, false, texture);
    }

    @Override
    public String toString() {
        return String.format("%s%s@%08x", texture.path(), slim ? "(slim)" : "", System.identityHashCode(this));
    }
}
