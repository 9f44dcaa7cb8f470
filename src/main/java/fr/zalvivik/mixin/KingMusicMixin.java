/*
 * Stops the vanilla music manager from ticking while KingMusicClient reports active, by cancelling
 * tick at its head. Ticking resumes unchanged once it is inactive.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.KingMusicClient;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MusicManager.class, remap = false)
public abstract class KingMusicMixin {
	// Skip vanilla music ticking while the king's music is active.
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void moria$royalMusic(CallbackInfo ci) {
		if (KingMusicClient.active()) ci.cancel();
	}
}
