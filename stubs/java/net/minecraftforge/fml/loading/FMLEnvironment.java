// Stand-in for Forge's FMLEnvironment: the side, read from FMLLoader when first used.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    public static final Dist dist = FMLLoader.getDist();
}
