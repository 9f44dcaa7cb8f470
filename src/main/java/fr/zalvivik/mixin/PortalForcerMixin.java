/*
 * Keeps ordinary portal travel away from portals that NetherTravel handles. A Nether-bound search
 * that lands on one gets NetherTravel.ordinaryExit instead, and portal creation next to a linked
 * frame moves to a free origin or is given up.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.NetherTravel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.portal.PortalForcer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PortalForcer.class, remap = false)
public abstract class PortalForcerMixin {
	/**
	 * The level this forcer works in; both hooks query NetherTravel against it.
	 */
	@Shadow @Final protected ServerLevel level;

	@Inject(method = "findClosestPortalPosition", at = @At("RETURN"), cancellable = true)
	private void moria$keepOrdinaryRoutes(
		BlockPos origin,
		boolean toNether,
		WorldBorder border,
		CallbackInfoReturnable<Optional<BlockPos>> cir
	) {
		// Applies only to toNether searches made in the Nether level, and only when vanilla found
		// a position that NetherTravel claims.
		if (toNether && level.dimension().equals(Level.NETHER)
			&& cir.getReturnValue().isPresent()
			&& NetherTravel.handles(level, cir.getReturnValue().get())) {
			cir.setReturnValue(NetherTravel.ordinaryExit(level, origin, border));
		}
	}

	@Inject(method = "createPortal", at = @At("HEAD"), cancellable = true)
	private void moria$protectLinkedFrames(
		BlockPos origin,
		Direction.Axis axis,
		CallbackInfoReturnable<Optional<BlockUtil.FoundRectangle>> cir
	) {
		if (NetherTravel.linkedNearby(level, origin)) {
			Optional<BlockPos> free = NetherTravel.freeCreationOrigin(level, origin);
			// Re-enters createPortal at the free origin, which passes through this hook again. No
			// free origin means no portal is created.
			cir.setReturnValue(free.isEmpty() ? Optional.empty() : level.getPortalForcer().createPortal(free.get(), axis));
		}
	}
}
