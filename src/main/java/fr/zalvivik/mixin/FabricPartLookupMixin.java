/*
 * Falls back to a search of basalisk parts when the server level's entity-or-part lookup by id
 * comes back empty.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.Basalisk;
import fr.zalvivik.BasaliskPart;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Resolves entity ids of basalisk parts when the level finds no entity for them. */
@Mixin(class_3218.class)
abstract class FabricPartLookupMixin {
    @Inject(method = "getEntityOrPart", at = @At("RETURN"), cancellable = true)
    private void moria$part(int id, CallbackInfoReturnable<class_1297> cir) {
        // A non-null result from the original lookup is left as it is.
        if (cir.getReturnValue() != null) return;
        // The cast through Object is needed because the mixin class is not declared as a subtype;
        // the scan visits every entity the level iterates, so its cost grows with the entity
        // count.
        for (class_1297 entity : ((class_3218) (Object) this).method_27909()) {
            if (entity instanceof Basalisk basalisk) {
                for (BasaliskPart part : basalisk.getParts()) {
                    if (part.method_5628() == id) {
                        // The first part whose id matches wins and ends the search.
                        cir.setReturnValue(part);
                        return;
                    }
                }
            }
        }
    }
}
