/*
 * Extends the level's entity-in-box query on return: it copies the original result, finds
 * basalisks inside the queried box widened by 48 blocks on each side, and appends each of their
 * parts that overlaps the box and passes the caller's predicate.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.Basalisk;
import fr.zalvivik.BasaliskPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the {@link BasaliskPart}s of nearby {@link Basalisk}s that overlap the
 * queried box to the level's entity-in-box query.
 */
@Mixin(class_1937.class)
abstract class FabricPartQueryMixin {
    @Inject(method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"), cancellable = true)
    private void moria$parts(class_1297 except, class_238 bounds, Predicate<? super class_1297> predicate,
                             CallbackInfoReturnable<List<class_1297>> cir) {
        class_1937 level = (class_1937) (Object) this;
        // Works on a copy so the list from the original call is not changed in place.
        List<class_1297> result = new ArrayList<>(cir.getReturnValue());
        // Widened search, since parts can reach well outside their owner's box.
        for (Basalisk basalisk : level.method_18467(Basalisk.class, bounds.method_1014(48.0))) {
            // Skips the excluded entity and any basalisk for which method_31481 is true, together
            // with all of its parts.
            if (basalisk == except || basalisk.method_31481()) continue;
            for (BasaliskPart part : basalisk.getParts()) {
                // The predicate is applied to parts only; a part whose owner lies outside the
                // widened box, for example more than 48 blocks beyond a small query box, is not
                // found.
                if (part != except && part.method_5829().method_994(bounds) && predicate.test(part)) {
                    result.add(part);
                }
            }
        }
        cir.setReturnValue(result);
    }
}
