/*
 * Adds a spawn-reason field to each class_1308 mob: finalizeSpawn stores the reason, saving writes
 * the enum constant's name under "MoriaSpawnReason", and loading restores it, all exposed through
 * FabricSpawnReason.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.FabricSpawnReason;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the {@code finalizeSpawn} reason and keeps it in the mob's save data. */
@Mixin(class_1308.class)
abstract class FabricSpawnReasonMixin implements FabricSpawnReason {
    /**
     * Null until finalizeSpawn runs or a save holding a readable reason is loaded.
     */
    @Unique
    private class_3730 moria$reason;

    @Override
    public class_3730 moria$spawnReason() {
        return this.moria$reason;
    }

    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void moria$reason(class_5425 level, class_1266 difficulty, class_3730 reason,
                              class_1315 data, CallbackInfoReturnable<class_1315> cir) {
        // Set at HEAD, so the reason is in place before the body of finalizeSpawn runs.
        this.moria$reason = reason;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void moria$saveReason(class_2487 tag, CallbackInfo ci) {
        // A mob that never had a reason writes no key, which loads back as null.
        if (this.moria$reason != null) tag.method_10582("MoriaSpawnReason", this.moria$reason.name());
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void moria$loadReason(class_2487 tag, CallbackInfo ci) {
        // Cleared first so that loading a tag without the key leaves no earlier reason behind.
        this.moria$reason = null;
        if (tag.method_10573("MoriaSpawnReason", 8)) {
            try {
                // A stored name that no longer matches a constant makes valueOf throw, which
                // leaves the reason null.
                this.moria$reason = class_3730.valueOf(tag.method_10558("MoriaSpawnReason"));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
