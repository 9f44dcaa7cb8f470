// Stand-in for Minecraft's FogRenderer: the fog distances of a frame, which Forge's fog event may change.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraftforge.client.event.ViewportEvent;

public final class FogRenderer {
    public record FogParameters(float start, float end) {}

    /** The terrain fog of a frame: from the render distance, or as a fog event listener set it. */
    public static FogParameters setupFog(Camera camera, float renderDistance) {
        ViewportEvent.RenderFog event = ViewportEvent.RenderFog.BUS.post(
                new ViewportEvent.RenderFog(camera, renderDistance * 0.9F, renderDistance));
        return event.isCanceled() ? new FogParameters(event.getNearPlaneDistance(), event.getFarPlaneDistance())
                : new FogParameters(renderDistance * 0.9F, renderDistance);
    }

    private FogRenderer() {}
}
