// Stand-in for Minecraft's Camera: the view position, rotation, field of view and fluid of the client camera.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    public float fov = 70.0F;
    public FogType fluidInCamera = FogType.NONE;

    /**
     * partialTick is ignored here, so the camera sits at the entity's current eye position;
     * Minecraft's camera places it between the previous and current positions by the partial tick.
     */
    public void alignWithEntity(Entity entity, float partialTick) {
        setPosition(entity.getEyePosition());
        setRotation(entity.getYRot(), entity.getXRot());
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() { return position; }

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public float calculateFov(float partialTick) { return fov; }

    public FogType getFluidInCamera() { return fluidInCamera; }

    public BlockPos getBlockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }
}
