// Stand-in for Forge's EntityRenderersEvent: AddLayers is posted when renderer layers are rebuilt.
package net.minecraftforge.client.event;

public abstract class EntityRenderersEvent {

    public static class AddLayers extends EntityRenderersEvent {
    }
}
