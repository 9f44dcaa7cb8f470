// Stand-in for Minecraft's EntityRenderState: what a renderer extracts from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
