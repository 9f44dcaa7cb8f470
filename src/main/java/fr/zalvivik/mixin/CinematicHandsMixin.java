/*
 * Hides the first-person hands and held item whenever CinematicHands reports them hidden, by
 * cancelling the hand-rendering call at its start.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.CinematicHands;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GameRenderer.class, remap = false)
public abstract class CinematicHandsMixin {
	// Skip rendering hands and held item while cinematic hands are hidden.
	@Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
	private void moria$cinematicHands(CallbackInfo ci) {
		// Cancelling at the head skips the whole hand pass for this render call.
		if (CinematicHands.hidden()) ci.cancel();
	}
}
