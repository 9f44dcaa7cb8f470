/*
 * Makes the server's entity-or-part lookup by id fall back to BasaliskPart segments when the
 * normal lookup returns null.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.BasaliskPart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class BasaliskPartLookupMixin {
	// Lets the server resolve a basalisk body segment by its entity id.
	@Inject(method = "getEntityOrPart", at = @At("RETURN"), cancellable = true)
	private void moria$resolveBasaliskSegment(int id, CallbackInfoReturnable<Entity> result) {
		// Runs at return, so a non-null result from the normal lookup always wins, and the scan
		// happens only on a miss.
		if (result.getReturnValue() != null) return;
		for (PartEntity<?> part : ((ServerLevel) (Object) this).getPartEntities()) {
			// Other part types are skipped, and the first match ends the scan.
			if (part instanceof BasaliskPart && part.getId() == id) {
				result.setReturnValue(part);
				return;
			}
		}
	}
}
