// Stand-in for Minecraft's TeleportTransition: where an entity goes (level, position, motion, rotation) and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {};
    /**
     * This stub does nothing here, unlike Minecraft, where this step plays the portal travel sound
     * to a teleported player.
     */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity -> {};
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> entity.placePortalTicket(BlockPos.containing(entity.position()));

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
        this(newLevel, position, deltaMovement, yRot, xRot, DO_NOTHING);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
