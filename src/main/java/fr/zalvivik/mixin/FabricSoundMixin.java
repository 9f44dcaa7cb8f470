/*
 * Client mixin that lets KingMusicClient veto a sound before it plays.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.KingMusicClient;

import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels sounds that the king music asks to suppress. */
@Mixin(class_1140.class)
abstract class FabricSoundMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void moria$music(class_1113 sound, CallbackInfo ci) {
        // Cancelling at HEAD stops the play call before any of its work runs, so a suppressed
        // sound is never started.
        if (KingMusicClient.suppress(sound)) ci.cancel();
    }
}
