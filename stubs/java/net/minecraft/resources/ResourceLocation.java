// Stand-in for Minecraft's ResourceLocation: a namespaced id, equal when both parts are equal.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
