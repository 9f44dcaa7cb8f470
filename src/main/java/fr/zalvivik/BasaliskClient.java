/*
 * Registers a renderer that draws the boss from the same rig poses the server uses for its
 * hitboxes. For each frame, addRenderData copies the broken mask, the phase, the interpolated yaw
 * and 19 bone poses into a State. adjustRenderPose then turns the model by that yaw, and
 * adjustModelBonesForRender writes each pose onto its named bone, hiding broken bones and all
 * bones in phase 2.
 */
package fr.zalvivik;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Client-only renderer that poses the model bones from the Basalisk rig. */
public final class BasaliskClient {
	public static void register() {
		EntityRenderersEvent.RegisterRenderers.BUS.addListener(event -> event.registerEntityRenderer(
				Moria.BASALISK.get(), Renderer::new));
	}

	/**
	 * Render state holding GeckoLib data tickets in a map, plus per-frame copies of the entity's
	 * state.
	 */
	public static final class State extends LivingEntityRenderState implements GeoRenderState {
		final Map<DataTicket<?>, Object> data = new HashMap<>();
		final BasaliskRig.Pose[] bones = new BasaliskRig.Pose[19];
		int broken;
		int phase;
		float yaw;

		@Override public <D> void addGeckolibData(DataTicket<D> ticket, D value) { data.put(ticket, value); }
		@Override public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }
		@Override public Map<DataTicket<?>, Object> getDataMap() { return data; }
	}

	private static final class Renderer extends GeoEntityRenderer<Basalisk, State> {
		Renderer(EntityRendererProvider.Context context) { super(context, Moria.BASALISK.get()); }

		@Override public State createRenderState(Basalisk entity, Void unused) { return new State(); }

		@Override public void addRenderData(Basalisk entity, Void unused, State state, float partial) {
			state.broken = entity.broken();
			state.phase = entity.phase();
			// rotLerp interpolates across the 180/-180 seam.
			state.yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
			for (int i = 0; i < 19; i++) {
				// Fractional game time keeps the animation smooth between ticks.
				state.bones[i] = entity.partPose(i, entity.level().getGameTime() + (double) partial, partial);
			}
		}

		@Override public void adjustRenderPose(RenderPassInfo<State> pass) {
			// Turn the model to face along the entity's yaw.
			pass.poseStack().rotateDegrees(Axis.YP, 180 - pass.renderState().yaw);
		}

		@Override public void adjustModelBonesForRender(RenderPassInfo<State> pass, BoneSnapshots snapshots) {
			State state = pass.renderState();
			for (int i = 0; i < 19; i++) {
				int index = i;
				// Bones missing from the model are skipped; index is an effectively final copy for
				// the lambda.
				snapshots.get(BasaliskRig.NAMES[i]).ifPresent(bone -> {
					BasaliskRig.Pose p = state.bones[index];
					bone.setRotation((float) p.rotation().x, (float) p.rotation().y, (float) p.rotation().z);
					bone.setTranslateX((float) p.translation().x);
					bone.setTranslateY((float) p.translation().y);
					bone.setTranslateZ((float) p.translation().z);
					// Same test as Basalisk.destroyed: bone i hides when bit i-1 is set, and the
					// head hides only in phase 2.
					bone.skipRender(state.phase == 2 || index > 0 && (state.broken & 1 << index - 1) != 0);
				});
			}
		}

		/**
		 * Culls beyond 256 blocks. Otherwise it draws when any part box is in view, so a body
		 * visible only through its segments still renders, and it falls back to the default check.
		 */
		@Override public boolean shouldRender(Basalisk entity, Frustum frustum, double x, double y, double z, float partial) {
			if (entity.distanceToSqr(x, y, z) > 256 * 256) {
				return false;
			}
			for (BasaliskPart part : entity.getParts()) {
				if (frustum.isVisible(part.getBoundingBox())) {
					return true;
				}
			}
			return super.shouldRender(entity, frustum, x, y, z, partial);
		}
	}

	private BasaliskClient() {
	}
}
