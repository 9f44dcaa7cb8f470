/*
 * Sends particle effects from the server: a widening ground arc for each hammer-wave step, a
 * rising spiral while the elder charges, and a beam with bursts when the spell lands. Each method
 * only reads positions and block shapes, and all output goes through sendParticles.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.util.Mth;

/** Server-emitted particles for the hammer wave and the elder's spell. */
final class CombatParticles {
	static final int HAMMER_STEPS = 6;

	static void hammerWave(ServerLevel level, Vec3 origin, Vec3 forward, int step) {
		// The radius grows linearly with the step: 2.5 at step 0 and 6.0 at step 5.
		double radius = 2.5D + 3.5D * step / (HAMMER_STEPS - 1);
		double heading = Math.atan2(forward.z, forward.x);
		// acos(0.35) is about 69.5 degrees, so the 25 points span about 139 degrees centred on the
		// heading.
		double halfAngle = Math.acos(0.35D);
		for (int i = 0; i <= 24; ++i) {
			double angle = heading - halfAngle + 2.0D * halfAngle * i / 24.0D;
			double x = origin.x + Math.cos(angle) * radius;
			double z = origin.z + Math.sin(angle) * radius;
			// The search starts two blocks above the origin and scans down through six blocks. It
			// stops at the first block with collision, and points in unloaded chunks are skipped.
			BlockPos ground = BlockPos.containing(x, origin.y + 2.0D, z);
			if (!level.hasChunkAt(ground)) {
				continue;
			}
			for (int down = 0; down <= 5; ++down) {
				BlockPos pos = ground.below(down);
				BlockState state = level.getBlockState(pos);
				VoxelShape shape = state.getCollisionShape(level, pos);
				if (shape.isEmpty()) {
					continue;
				}
				// Particles sit on top of the actual collision shape, so partial blocks are
				// handled correctly.
				double y = pos.getY() + shape.max(Direction.Axis.Y) + 0.15D;
				level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 1, 0.025D, 0.04D, 0.025D, 0.005D);
				if (i % 3 == 0) {
					level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y, z, 3,
							0.08D, 0.08D, 0.08D, 0.08D);
				}
				if (step == 0 && i % 4 == 0) {
					level.sendParticles(ParticleTypes.POOF, x, y + 0.15D, z, 2, 0.12D, 0.1D, 0.12D, 0.04D);
				}
				break;
			}
		}
	}

	static void elderCharge(ServerLevel level, LivingEntity caster, int remaining) {
		// remaining counts down from 15 to 0. Progress goes from 0 to 1, turning the eight-point
		// ring one full revolution while it rises 1.2 blocks.
		double progress = (15 - remaining) / 15.0D;
		for (int i = 0; i < 8; ++i) {
			double angle = i * Math.PI / 4.0D + progress * Math.PI * 2.0D;
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
					caster.getX() + Math.cos(angle) * 0.65D, caster.getY() + 0.25D + progress * 1.2D,
					caster.getZ() + Math.sin(angle) * 0.65D, 1, 0.0D, 0.02D, 0.0D, 0.0D);
		}
		level.sendParticles(ParticleTypes.ENCHANTED_HIT, caster.getX(), caster.getY() + 1.3D, caster.getZ(),
				4, 0.25D, 0.2D, 0.25D, 0.02D);
	}

	static void elderSpell(ServerLevel level, LivingEntity caster, LivingEntity target) {
		Vec3 start = caster.position().add(0.0D, 1.2D, 0.0D);
		Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
		// Four points per block, clamped to between 4 and 48; a distance of 3 gives 12 steps,
		// which is 13 points.
		int steps = Mth.clamp((int) Math.ceil(start.distanceTo(end) * 4.0D), 4, 48);
		for (int i = 0; i <= steps; ++i) {
			Vec3 p = start.lerp(end, i / (double) steps);
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 1, 0.035D, 0.035D, 0.035D, 0.0D);
		}
		for (int i = 0; i < 24; ++i) {
			double angle = i * Math.PI / 12.0D;
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
					caster.getX() + Math.cos(angle) * 1.2D, caster.getY() + 0.3D, caster.getZ() + Math.sin(angle) * 1.2D,
					1, 0.0D, 0.03D, 0.0D, 0.02D);
		}
		level.sendParticles(ParticleTypes.WITCH, end.x, end.y, end.z, 30, 0.4D, 0.5D, 0.4D, 0.08D);
		level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, end.x, end.y, end.z, 12, 0.3D, 0.4D, 0.3D, 0.015D);
	}

	private CombatParticles() {
	}
}
