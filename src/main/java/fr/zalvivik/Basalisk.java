/*
 * Runs a segmented boss monster made of a head (part 0) and 18 breakable body segments (parts 1 to
 * 18), each part with its own hitbox. hurtPart tracks per-segment health and a bitmask of broken
 * segments. The head takes ordinary damage only after every segment is broken, which also moves
 * the boss to phase 4. The server AI step cycles through phases 0 (surface chase and slam), 1, 2
 * (hidden, travelling to an emergence point) and 3, then back to 0. Each tick settles the body on
 * the ground, eases per-joint ground offsets and rebuilds every part box from the rig pose. Phase,
 * phase start, the moving flag, the broken mask and the offsets are kept in synced entity data, so
 * the client renderer poses the same bones.
 */
package fr.zalvivik;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Basalisk extends Monster implements GeoEntity {
	/**
	 * Mask with the low 18 bits set, one per segment: bit i-1 stands for part i, and equality with
	 * this value means every segment is broken.
	 */
	public static final int ALL_BROKEN = 262143;

	private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.defineId(Basalisk.class, EntityDataSerializers.INT);

	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(Basalisk.class, EntityDataSerializers.INT);

	/**
	 * Game time when the current phase began. Phase ages are measured from it, so it must change
	 * whenever PHASE does, as phase(int) ensures.
	 */
	private static final EntityDataAccessor<Long> PHASE_START = SynchedEntityData.defineId(Basalisk.class, EntityDataSerializers.LONG);

	private static final EntityDataAccessor<Boolean> MOVING = SynchedEntityData.defineId(Basalisk.class, EntityDataSerializers.BOOLEAN);
	/**
	 * One synced vertical offset per rig joint, 19 to match parts; written on the server by
	 * updateGroundOffsets and read by partPose.
	 */
	private static final List<EntityDataAccessor<Float>> GROUND_OFFSETS = IntStream.range(0, 19)
			.mapToObj(i -> SynchedEntityData.defineId(Basalisk.class, EntityDataSerializers.FLOAT)).toList();

	/**
	 * Client-side last and current synced offsets, lerped by partial tick in partPose;
	 * clientGroundReady stays false until the first client tick fills both.
	 */
	private final float[] previousGroundOffsets = new float[19];
	private final float[] clientGroundOffsets = new float[19];
	private boolean clientGroundReady;
	/**
	 * Downward speed built up by settleOnGround while falling; reset to 0 on landing or outside
	 * the surface phases.
	 */
	private double settlingSpeed;

	/**
	 * Index 0 is the head and 1 to 18 are the segments; segmentHealth and lastHit are indexed by
	 * part minus one.
	 */
	private final BasaliskPart[] parts = new BasaliskPart[19];
	private final float[] segmentHealth = new float[18];
	private final long[] lastHit = new long[18];

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final MoriaBossBar boss = new MoriaBossBar(UUID.randomUUID(), Component.translatable("entity.moria.basalisk"),
			BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20);

	private int attackTimer;
	private Vec3 destination;

	public Basalisk(EntityType<? extends Basalisk> type, Level level) {
		super(type, level);

		for (int i = 0; i < parts.length; i++) {
			parts[i] = new BasaliskPart(this, i);
		}
		Arrays.fill(segmentHealth, 16f);
		// Half of Long.MIN_VALUE, so now minus lastHit in hurtPart cannot overflow and the first
		// hit on a segment always clears the 10-tick cooldown.
		Arrays.fill(lastHit, Long.MIN_VALUE / 2);
		noPhysics = true;
		setNoGravity(true);
		xpReward = 80;
		phase(0);
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, MoriaConfig.health("basalisk"))
				.add(Attributes.ATTACK_DAMAGE, 14.0 * MoriaConfig.damage("basalisk"))
				.add(Attributes.ARMOR, 6.0)
				.add(Attributes.MOVEMENT_SPEED, 0.23)
				.add(Attributes.FOLLOW_RANGE, 64.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}

	@Override
	protected void registerGoals() {
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(BROKEN, 0);
		b.define(PHASE, 0);
		b.define(PHASE_START, 0L);
		b.define(MOVING, false);
		for (EntityDataAccessor<Float> offset : GROUND_OFFSETS) {
			b.define(offset, 0f);
		}
	}

	public int broken() {
		return entityData.get(BROKEN);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	public long phaseStart() {
		return entityData.get(PHASE_START);
	}

	public boolean moving() {
		return entityData.get(MOVING);
	}

	/**
	 * The head never counts as destroyed; part 3 maps to bit 2, so a mask of 0b100 destroys only
	 * it.
	 */
	public boolean destroyed(int part) {
		return part > 0 && (broken() & 1 << part - 1) != 0;
	}

	/**
	 * A part can be hit only while the boss is alive, the part is unbroken, the phase is not 2,
	 * and its rig pose keeps the joint above -110 in Y.
	 */
	public boolean partActive(int part) {
		return isAlive() && !destroyed(part) && phase() != 2
				&& BasaliskRig.pose(part, level().getGameTime(), phase(), phaseStart(), moving()).translation().y > -110;
	}

	/**
	 * Every phase change restarts the phase clock and clears MOVING; the age checks in
	 * customServerAiStep depend on that reset.
	 */
	void phase(int phase) {
		entityData.set(PHASE, phase);
		entityData.set(PHASE_START, level().getGameTime());
		entityData.set(MOVING, false);
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public BasaliskPart[] getParts() {
		return parts;
	}

	/**
	 * The main entity is not pickable; the part boxes set in tick carry the hitboxes.
	 */
	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	@Override
	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
		super.recreateFromPacket(packet);

		// Client parts take the ids that follow the main entity's id, packet id + 1 through + 19,
		// in index order.
		for (int i = 0; i < parts.length; i++) {
			parts[i].setId(packet.getId() + i + 1);
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/**
	 * Index 0 goes to hurtServer. A segment hit is refused while the part is inactive, for
	 * non-positive damage, or when the base invulnerability check rejects the source, and each
	 * segment accepts at most one hit per 10 ticks. Example: 20 damage on a segment at 16 health
	 * clamps it to 0 and sets its bit; if that was the last unset bit, the boss enters phase 4.
	 */
	public boolean hurtPart(int index, ServerLevel level, DamageSource source, float damage) {
		if (index == 0) {
			return hurtServer(level, source, damage);
		} else if (!partActive(index) || damage <= 0 || isInvulnerableToBase(source)) {
			return false;
		}

		long now = level.getGameTime();
		// A hit at tick 105 after one at tick 100 is ignored.
		if (now - lastHit[index - 1] < 10) {
			return false;
		}
		lastHit[index - 1] = now;
		setPersistenceRequired();
		segmentHealth[index - 1] = Math.max(0f, segmentHealth[index - 1] - damage);

		if (source.getEntity() instanceof LivingEntity attacker) {
			setTarget(attacker);
		}

		burst(level, parts[index].getBoundingBox().getCenter(), 24);
		playSound(SoundEvents.STONE_BREAK, 2f, 0.6f);

		if (segmentHealth[index - 1] == 0f) {
			// The shift parses as 1 << (index - 1), so segment 1 sets bit 0.
			entityData.set(BROKEN, broken() | 1 << index - 1);

			if (broken() == ALL_BROKEN) {
				phase(4);
			}
		}
		return true;
	}

	/**
	 * Damage that bypasses invulnerability always applies. Otherwise the head is immune until
	 * every segment is broken, and a player who hits it gets an overlay message. After that it
	 * takes damage only while part 0 is active and the source is not in-wall damage.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return super.hurtServer(level, source, damage);
		} else if (broken() != ALL_BROKEN) {
			if (source.getEntity() instanceof ServerPlayer player) {
				player.sendOverlayMessage(Component.translatable("message.moria.basalisk.armored"));
			}
			return false;
		} else if (partActive(0) && !source.is(DamageTypes.IN_WALL)) {
			setPersistenceRequired();
			return super.hurtServer(level, source, damage);
		} else {
			return false;
		}
	}

	/**
	 * On the client after its first tick, the ground offset is interpolated between the last two
	 * synced values; on the server, or before that first tick, the synced value is used directly.
	 * The offset is added to the rig pose's Y.
	 */
	public BasaliskRig.Pose partPose(int index, double time, float partial) {
		float offset = level().isClientSide() && clientGroundReady
				? Mth.lerp(partial, previousGroundOffsets[index], clientGroundOffsets[index])
				: entityData.get(GROUND_OFFSETS.get(index));
		return BasaliskRig.pose(index, time, phase(), phaseStart(), moving()).offsetY(offset);
	}

	/**
	 * Runs only in loaded chunks. The support search starts half a block above the body, and the
	 * body snaps to the support when it is no lower than 0.02 below its current Y.
	 */
	private void settleOnGround() {
		if (!level().hasChunkAt(blockPosition())) {
			return;
		}
		// Snap onto the support below; otherwise fall with a capped speed.
		double support = BasaliskGrounding.support(level(), getX(), getZ(), getY() + 0.5, 64);
		// A non-finite support is treated as no floor, so the body keeps falling.
		if (Double.isFinite(support) && support >= getY() - 0.02) {
			setPos(getX(), support, getZ());
			settlingSpeed = 0;
			return;
		}

		// Speed drops by 0.08 per tick down to -1.5: from rest the first fall step is -0.08, the
		// second -0.16, and a step that would pass the support stops on it.
		settlingSpeed = Math.max(-1.5, settlingSpeed - 0.08);
		double y = getY() + settlingSpeed;
		if (Double.isFinite(support) && y <= support) {
			y = support;
			settlingSpeed = 0;
		}
		setPos(getX(), y, getZ());
	}

	/**
	 * Offsets aim at the floor only while the body sits within 0.1 of the support under its
	 * centre; otherwise every target is 0, which eases the joints back to the plain rig pose.
	 */
	private void updateGroundOffsets() {
		double anchor = BasaliskGrounding.support(level(), getX(), getZ(), getY() + 0.5, 2);
		boolean landed = Double.isFinite(anchor) && Math.abs(anchor - getY()) < 0.1;

		// Ground each joint on the floor under its box, starting from the
		// offset of the joint before it.
		double previous = -BasaliskRig.restBottom(3) + 0.03;
		for (int i = 0; i < 19; i++) {
			double target = landed ? previous : 0;
			if (landed && (i >= 3 || i == 0 && phase() == 4)) {
				// The pose is taken as phase 4 or phase 0, so grounding during phase 3 uses
				// surface poses.
				BasaliskRig.Pose surfacePose = BasaliskRig.pose(i, level().getGameTime(), phase() == 4 ? 4 : 0, phaseStart(), moving());
				AABB box = BasaliskRig.bounds(i, surfacePose, getYRot(), position());
				Vec3 center = box.getCenter();
				double floor = BasaliskGrounding.support(level(), center.x, center.z, getY() + 2, 18);
				if (Double.isFinite(floor)) {
					// Shifts the joint so that its box bottom plus 0.08 sits 0.03 above the floor.
					target = floor - (box.minY + 0.08) + 0.03;
				}
				// Keep the chain continuous by limiting the step from the previous joint.
				if (i >= 3) {
					// Example: with previous 2.0 and a floor target of 4.0, the target becomes
					// 3.5.
					target = Mth.clamp(target, previous - 1.5, previous + 1.5);
				}
			}

			if (i >= 3) {
				previous = target;
			}
			EntityDataAccessor<Float> key = GROUND_OFFSETS.get(i);
			float current = entityData.get(key);
			// Each tick moves a synced offset at most 0.25 toward its target, so a change of 1.0
			// takes four ticks.
			entityData.set(key, (float) (current + Mth.clamp(target - current, -0.25, 0.25)));
		}
	}

	@Override
	public void tick() {
		super.tick();

		// Velocity is cleared and physics and gravity are forced off every tick, so position
		// changes come from the setPos calls in this class.
		setDeltaMovement(Vec3.ZERO);
		noPhysics = true;
		setNoGravity(true);

		if (!level().isClientSide() && isAlive()) {
			// Only the surface phases settle onto the ground.
			if (phase() == 0 || phase() == 4) {
				settleOnGround();
			} else {
				settlingSpeed = 0;
			}
			// Offsets keep updating in phase 3 but stay frozen in phases 1 and 2.
			if (phase() == 0 || phase() == 3 || phase() == 4) {
				updateGroundOffsets();
			}
		}

		if (level().isClientSide()) {
			// Shifts current to previous for the partial-tick lerp; on the first client tick both
			// take the synced value, so joints don't jump from 0.
			for (int i = 0; i < 19; i++) {
				float target = entityData.get(GROUND_OFFSETS.get(i));
				previousGroundOffsets[i] = clientGroundReady ? clientGroundOffsets[i] : target;
				clientGroundOffsets[i] = target;
			}
			clientGroundReady = true;
		}

		// Every hitbox is recalculated from the same bone math as the model.
		for (int i = 0; i < parts.length; i++) {
			AABB box = BasaliskRig.bounds(i, partPose(i, level().getGameTime(), 1), getYRot(), position());
			parts[i].setPos(box.getCenter());
			// A broken part gets a zero-size box at the body position, so it exists but has no
			// extent.
			parts[i].setBoundingBox(destroyed(i) ? new AABB(position(), position()) : box);
		}

		if (level() instanceof ServerLevel server) {
			// Progress follows the remaining segments until all are broken, then head health: with
			// 6 broken it is 12/18, about 0.667.
			boss.setProgress(broken() == ALL_BROKEN
					? getHealth() / getMaxHealth()
					: (18 - Integer.bitCount(broken())) / 18.0F);
			boss.setName(Component.translatable(broken() == ALL_BROKEN
					? "boss.moria.basalisk.head"
					: "boss.moria.basalisk.segments", 18 - Integer.bitCount(broken())));
			boss.update(this, 80);
		}
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		// The target is replaced by the nearest living, non-creative, non-spectator player within
		// 64 blocks whenever the current one is not such a player within 96 blocks, so a target is
		// kept until it moves well beyond pickup range.
		if (!isAlive()) {
			return;
		}

		LivingEntity target = getTarget();
		if (!(target instanceof Player p) || p.isCreative() || p.isSpectator()
				|| !p.isAlive() || distanceToSqr(p) > 96 * 96) {
			setTarget(level.players().stream()
					.filter(q -> q.isAlive() && !q.isCreative() && !q.isSpectator() && distanceToSqr(q) < 64 * 64)
					.min(Comparator.comparingDouble(this::distanceToSqr))
					.orElse(null));
			target = getTarget();
		}

		// Phases 1 and 3 last 68 ticks each. Phase 2 picks a destination once, moves 0.65 per tick
		// straight at it, and switches to 3 on arrival once at least 40 ticks have passed; phase 3
		// ends in phase 0 with the destination cleared.
		long age = level.getGameTime() - phaseStart();
		if (phase() == 1 && age >= 68) {
			phase(2);
		} else if (phase() == 2) {
			if (destination == null) {
				destination = findEmergence(level, target);
			}
			if (destination != null) {
				moveToward(destination, 0.65, false);
				if (position().distanceToSqr(destination) < 1 && age >= 40) {
					setPos(destination);
					phase(3);
				}
			}
			// Fallback after 200 ticks with no spot near the target: search around the body and
			// jump straight there.
			if (age > 200 && destination == null) {
				destination = findEmergence(level, null);
				if (destination != null) {
					setPos(destination);
					phase(3);
				}
			}
		} else if (phase() == 3 && age >= 68) {
			phase(0);
			destination = null;
		} else if (phase() == 0 || phase() == 4) {
			entityData.set(MOVING, false);
			if (target != null) {
				double distance = distanceToSqr(target);
				if (distance > 16) {
					moveToward(target.position(), phase() == 4 ? 0.16 : 0.23, true);
				}
				if (distance < 100 && hasLineOfSight(target)) {
					attack(level);
				} else {
					attackTimer = 0;
				}
			}
			// After 240 ticks on the surface with a target, phase 0 starts the phase 1 sequence
			// with a sound.
			if (phase() == 0 && age > 240 && target != null) {
				phase(1);
				playSound(SoundEvents.IRON_GOLEM_DEATH, 2f, 0.5f);
			}
		}

		// Debris particles every 5 ticks during phases 1 and 3.
		if ((phase() == 1 || phase() == 3) && age % 5 == 0) {
			burst(level, position().add(0, 0.2, 0), 18);
		}
	}

	/**
	 * Surface moves turn at most 2 degrees per tick and step along the facing rather than straight
	 * at the goal; they land on a floor found within 3 blocks and are dropped unless clear()
	 * passes. Other moves go straight at the goal horizontally and change Y by at most 0.5 per
	 * tick. MOVING is set only when a step is taken.
	 */
	private void moveToward(Vec3 goal, double speed, boolean surface) {
		Vec3 delta = goal.subtract(position());
		double len = delta.horizontalDistance();
		if (len < 0.1) {
			if (!surface) {
				setPos(getX(), getY() + Mth.clamp(delta.y, -0.5, 0.5), getZ());
			}
			return;
		}
		// Yaw 0 faces +Z; a goal toward +X gives atan2(-1, 0), which is -90 degrees, and -sin of
		// that heading steps +X.
		float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		setYRot(Mth.rotateIfNecessary(getYRot(), yaw, 2));
		setYBodyRot(getYRot());
		double heading = Math.toRadians(getYRot());
		Vec3 next = position().add(surface ? -Math.sin(heading) * speed : delta.x / len * speed,
				0,
				surface ? Math.cos(heading) * speed : delta.z / len * speed);
		if (surface) {
			BlockPos floor = ground(level(), BlockPos.containing(next), 3);
			if (floor == null) {
				return;
			}
			// The body stands one block above the solid floor block.
			next = new Vec3(next.x, floor.getY() + 1, next.z);
			if (!clear(level(), BlockPos.containing(next), 2, 10)) {
				return;
			}
		} else {
			next = new Vec3(next.x, getY() + Mth.clamp(delta.y, -0.5, 0.5), next.z);
		}
		setPos(next);
		entityData.set(MOVING, true);
	}

	/**
	 * Tries 12 random columns up to 12 blocks away on X and Z from the target, or from the body
	 * when the target is null. A column qualifies when it has a floor within 16 blocks vertically
	 * and a 7x7 clear area 11 blocks tall above it. Returns the bottom centre of the block above
	 * that floor, or null.
	 */
	private Vec3 findEmergence(ServerLevel level, LivingEntity target) {
		BlockPos center = target == null ? blockPosition() : target.blockPosition();
		for (int attempt = 0; attempt < 12; attempt++) {
			BlockPos p = center.offset(random.nextInt(25) - 12, 0, random.nextInt(25) - 12);
			BlockPos floor = ground(level, p, 16);
			if (floor != null && clear(level, floor.above(), 3, 11)) {
				return Vec3.atBottomCenterOf(floor.above());
			}
		}
		return null;
	}

	/**
	 * Scans from range above down to range below and returns the highest solid-render block with
	 * air directly above, or null; unloaded positions are skipped.
	 */
	static BlockPos ground(LevelReader level, BlockPos p, int range) {
		for (int dy = range; dy >= -range; dy--) {
			BlockPos q = p.offset(0, dy, 0);
			if (level.hasChunkAt(q) && level.getBlockState(q).isSolidRender() && level.getBlockState(q.above()).isAir()) {
				return q;
			}
		}
		return null;
	}

	/**
	 * Checks a square of side 2*radius+1 around p. Each column needs a loaded floor within 2
	 * blocks of the layer below p and no fluid in its height cells, and every cell from 2 blocks
	 * up must be air; the two lowest layers may hold solid blocks.
	 */
	static boolean clear(LevelReader level, BlockPos p, int radius, int height) {
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				BlockPos floor = p.offset(x, -1, z);
				if (!level.hasChunkAt(floor) || ground(level, floor, 2) == null) {
					return false;
				}
				for (int y = 0; y < height; y++) {
					BlockState block = level.getBlockState(p.offset(x, y, z));
					if (!block.getFluidState().isEmpty() || y >= 2 && !block.isAir()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The slam is counted in calls. Call 1 plays the warning, and call 25 hits every non-creative,
	 * non-spectator player within 7 blocks (49 squared) who is in line of sight. The timer wraps
	 * to 0 at 75, so a target kept in range is slammed once per 75 ticks. The box prefilter is 14
	 * wide and spans 3 below to 8 above.
	 */
	private void attack(ServerLevel level) {
		if (++attackTimer == 1) {
			playSound(SoundEvents.IRON_GOLEM_ATTACK, 2f, 0.5f);
			burst(level, position(), 30);
		}
		if (attackTimer == 25) {
			burst(level, position(), 80);
			playSound(SoundEvents.GENERIC_EXPLODE.value(), 1, 0.7f);
			for (Player p : level.getEntitiesOfClass(Player.class,
					new AABB(position().add(-7, -3, -7), position().add(7, 8, 7)))) {
				if (!p.isCreative() && !p.isSpectator() && distanceToSqr(p) < 49 && hasLineOfSight(p)) {
					p.hurtServer(level, damageSources().mobAttack(this),
							(float) (14.0 * MoriaConfig.damage("basalisk")));
					p.knockback(1.3, getX() - p.getX(), getZ() - p.getZ(), damageSources().mobAttack(this),
							(float) (14.0 * MoriaConfig.damage("basalisk")));
				}
			}
		}
		if (attackTimer >= 75) {
			attackTimer = 0;
		}
	}

	/**
	 * Deepslate block particles spread 2 horizontally and 0.4 vertically.
	 */
	private static void burst(ServerLevel level, Vec3 pos, int count) {
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
				pos.x, pos.y, pos.z, count, 2, 0.4, 2, 0.1);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putInt("BasaliskBroken", broken());
		out.putInt("BasaliskPhase", phase());
		out.putLong("BasaliskPhaseStart", phaseStart());
		for (int i = 0; i < 18; i++) {
			out.putFloat("BasaliskSegment" + i, segmentHealth[i]);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		MobBalance.health(this, "basalisk");
		getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(14.0 * MoriaConfig.damage("basalisk"));
		int mask = in.getIntOr("BasaliskBroken", 0) & ALL_BROKEN;
		for (int i = 0; i < 18; i++) {
			segmentHealth[i] = Mth.clamp(in.getFloatOr("BasaliskSegment" + i, 16), 0, 16);
			if (segmentHealth[i] == 0) {
				mask |= 1 << i;
			}
			if ((mask & 1 << i) != 0) {
				segmentHealth[i] = 0;
			}
		}
		entityData.set(BROKEN, mask);
		entityData.set(PHASE, mask == ALL_BROKEN ? 4 : Mth.clamp(in.getIntOr("BasaliskPhase", 0), 0, 3));
		// A missing start defaults to the current time, which restarts the phase clock.
		entityData.set(PHASE_START, in.getLongOr("BasaliskPhaseStart", level().getGameTime()));
	}

	MoriaBossBar bossBar() {
		return boss;
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		boss.removeAllPlayers();
		super.remove(reason);
	}
}
