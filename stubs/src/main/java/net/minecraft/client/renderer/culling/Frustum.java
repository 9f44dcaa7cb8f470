// Stand-in for Minecraft's Frustum: the visible volume, taken as a box.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final AABB view;

    public Frustum(AABB view) { this.view = view; }

    public boolean isVisible(AABB box) {
        return box.maxX >= view.minX && box.minX <= view.maxX && box.maxY >= view.minY && box.minY <= view.maxY
                && box.maxZ >= view.minZ && box.minZ <= view.maxZ;
    }
}
