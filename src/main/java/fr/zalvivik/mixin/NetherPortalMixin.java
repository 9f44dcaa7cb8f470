/*
 * Before the vanilla destination search, asks NetherTravel whether it handles the portal at this
 * level and position. If it does, NetherTravel's destination becomes the result; other portals
 * keep the vanilla path.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.NetherTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NetherPortalBlock.class, remap = false)
public abstract class NetherPortalMixin {
	// Portals handled by NetherTravel use its paired destination.
	@Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
	private void moria$pairedTravel(ServerLevel level, Entity entity, BlockPos pos, CallbackInfoReturnable<TeleportTransition> cir) {
		// Setting the return value at the head cancels the vanilla search, so the NetherTravel
		// result is used exactly as returned.
		if (NetherTravel.handles(level, pos)) cir.setReturnValue(NetherTravel.destination(level, entity, pos));
	}
}
