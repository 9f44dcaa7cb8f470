// Stand-in for Minecraft's GameRenderer: owns the main camera; drawing the held item only counts frames.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public int itemInHandFrames;

    public Camera getMainCamera() { return mainCamera; }

    public void renderItemInHand(float partialTick) { itemInHandFrames++; }
}
