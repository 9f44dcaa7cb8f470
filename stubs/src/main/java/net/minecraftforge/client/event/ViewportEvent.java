// Stand-in for Forge's ViewportEvent: camera-related render hooks; RenderFog lets listeners change the fog distances.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ViewportEvent {
    private final Camera camera;

    protected ViewportEvent(Camera camera) { this.camera = camera; }

    public Camera getCamera() { return camera; }

    public static class RenderFog extends ViewportEvent {
        public static final EventBus<RenderFog> BUS = EventBus.create(RenderFog.class);
        private float nearPlaneDistance, farPlaneDistance;
        private boolean canceled;

        public RenderFog(Camera camera, float nearPlaneDistance, float farPlaneDistance) {
            super(camera);
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }

        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        public boolean isCanceled() { return canceled; }
    }
}
