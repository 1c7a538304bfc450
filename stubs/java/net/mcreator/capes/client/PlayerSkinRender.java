// Stand-in for a small MCreator-made mod: its render code builds a new Kleiders renderer on every
// frame, with either constructor.
package net.mcreator.capes.client;

import com.kleiders.kleidersplayerrenderer.KleidersSkinRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PlayerSkinRender {

    public static KleidersSkinRenderer render(EntityRendererProvider.Context context, ResourceLocation texture, boolean slim) {
        if (slim) return new KleidersSkinRenderer(context, true, texture);
        return new KleidersSkinRenderer(context, texture);
    }
}
