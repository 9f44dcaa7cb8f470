/*
 * Passes every field-of-view value the camera computes through VaultCinematic.fov, which receives
 * the vanilla value and returns the one actually used, narrowed from double to float.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.VaultCinematic;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Camera.class, remap = false)
public abstract class VaultFovMixin {
	@Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
	private void moria$zoom(CallbackInfoReturnable<Float> ci) {
		ci.setReturnValue((float) VaultCinematic.fov(ci.getReturnValue()));
	}
}
