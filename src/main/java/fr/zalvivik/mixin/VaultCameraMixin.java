/*
 * After the camera aligns with its entity, asks VaultCinematic for a pose based on the current
 * position and rotation. A non-null pose overrides both, and a null one leaves the camera as
 * vanilla placed it.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.VaultCinematic;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, remap = false)
public abstract class VaultCameraMixin {
	@Shadow protected abstract void setPosition(Vec3 position);
	@Shadow protected abstract void setRotation(float yaw, float pitch);

	@Inject(method = "alignWithEntity", at = @At("TAIL"))
	private void moria$doorShot(CallbackInfo ci) {
		Camera camera = (Camera) (Object) this;
		var pose = VaultCinematic.pose(camera.position(), camera.yRot(), camera.xRot());
		if (pose != null) {
			// Uses the shadowed setters, which this mixin declares as protected members of Camera.
			setPosition(pose.position());
			setRotation(pose.yaw(), pose.pitch());
		}
	}
}
