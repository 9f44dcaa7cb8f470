/*
 * Makes fire treat the Moria.DEPTHS dimension as a portal dimension by answering true before the
 * normal check runs. Any other dimension keeps the vanilla result.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.Moria;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BaseFireBlock.class, remap = false)
public abstract class FirePortalMixin {
	// The depths count as a portal dimension for fire.
	@Inject(method = "inPortalDimension", at = @At("HEAD"), cancellable = true)
	private static void moria$allowFire(Level level, CallbackInfoReturnable<Boolean> cir) {
		// Only setting the return value cancels; otherwise the vanilla method continues.
		if (level.dimension().equals(Moria.DEPTHS)) cir.setReturnValue(true);
	}
}
