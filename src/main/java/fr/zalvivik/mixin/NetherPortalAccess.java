/*
 * Exposes the nether portal block's static method that builds a teleport transition from an exit
 * rectangle, so other code can compute an entity's destination in a target level.
 */
package fr.zalvivik.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = NetherPortalBlock.class, remap = false)
public interface NetherPortalAccess {
	@Invoker("getDimensionTransitionFromExit")
	static TeleportTransition moria$transition(
		Entity entity,
		BlockPos currentPortalPos,
		BlockUtil.FoundRectangle foundRectangle,
		ServerLevel newLevel,
		TeleportTransition.PostTeleportTransition postTransition
	) {
		// The mixin replaces this body with the real call, so reaching it means the invoker was
		// not applied.
		throw new AssertionError("Mixin not loaded");
	}
}
