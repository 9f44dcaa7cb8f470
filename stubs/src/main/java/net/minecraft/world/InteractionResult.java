// Stand-in for Minecraft's InteractionResult: whether using something went through, failed or was passed on.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
