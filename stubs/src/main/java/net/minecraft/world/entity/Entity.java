// Stand-in for Minecraft's Entity: id, UUID, type, level, position, rotation, motion, bounding box, synched data, removal and saving.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /**
     * One DamageSources object is shared by every entity in this stub, whereas Minecraft takes the
     * damage sources from the entity's level.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO;
    private AABB bb;
    public int tickCount;
    public double fallDistance;
    public boolean noPhysics;
    public boolean hurtMarked;
    private boolean noGravity;
    private boolean invulnerable;
    private Entity vehicle;
    private Component customName;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = type.getDimensions().makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder data = new SynchedEntityData.Builder(this);
        defineSynchedData(data);
        this.entityData = data.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    /**
     * Only counts the tick and keeps the previous yaw; Minecraft's tick also handles fire, fluids,
     * portals and other per-tick state, none of which happens here.
     */
    public void tick() {
        tickCount++;
        yRotO = yRot;
    }

    // Position, rotation, motion and box

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = type.getDimensions().makeBoundingBox(x, y, z);
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public final double getX() {
        return position.x;
    }

    public final double getY() {
        return position.y;
    }

    public final double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + type.getDimensions().eyeHeight();
    }

    public final Vec3 position() {
        return position;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB box) {
        bb = box;
    }

    public float getBbWidth() {
        return type.getDimensions().width();
    }

    public float getBbHeight() {
        return type.getDimensions().height();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Kind and state

    public boolean is(Entity other) {
        return this == other;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    /** Forge: whether the entity is made of parts, which getParts returns. */
    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /**
     * Only drops the link to the vehicle; Minecraft also removes this entity from the vehicle's
     * passenger list.
     */
    public void stopRiding() {
        vehicle = null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    protected boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** Sounds are not played by the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    // Removal

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    protected void unsetRemoved() {
        removalReason = null;
    }

    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger();
    }

    // Travel

    /** Moves the entity as the transition says; to another level as a copy of this entity there (players override). */
    public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        Entity moved = this;
        if (target != level) {
            moved = type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
            if (moved == null) return null;
            moved.restoreFrom(this);
            setRemoved(RemovalReason.CHANGED_DIMENSION);
        }
        moved.snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        moved.setDeltaMovement(transition.deltaMovement());
        if (moved != this) target.addFreshEntity(moved);
        transition.postTeleportTransition().onTransition(moved);
        return moved;
    }

    /** Copies the saved state of another entity (same type) into this one. */
    public void restoreFrom(Entity other) {
        TagValueOutput data = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        other.saveWithoutId(data);
        load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data.buildResult()));
    }

    public void placePortalTicket(BlockPos pos) {
        if (level instanceof ServerLevel server) server.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(pos), 3);
    }

    /**
     * Takes only id, UUID and position from the packet; Minecraft also applies the packet's
     * rotation and motion.
     */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        setPos(packet.getX(), packet.getY(), packet.getZ());
    }

    // Saving

    public boolean save(ValueOutput output) {
        if (!shouldBeSaved()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    /**
     * Writes separate PosX, MotionX, Yaw and Pitch keys and a string UUID, unlike Minecraft, which
     * stores Pos, Motion and Rotation lists and an int-array UUID along with many more fields, so
     * saves from this stub and from the game do not match.
     */
    public void saveWithoutId(ValueOutput output) {
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.store("UUID", UUIDUtil.STRING_CODEC, uuid);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (invulnerable) output.putBoolean("Invulnerable", true);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("PosX", getX()), input.getDoubleOr("PosY", getY()), input.getDoubleOr("PosZ", getZ()));
        setDeltaMovement(input.getDoubleOr("MotionX", 0), input.getDoubleOr("MotionY", 0), input.getDoubleOr("MotionZ", 0));
        setYRot(input.getFloatOr("Yaw", 0));
        setXRot(input.getFloatOr("Pitch", 0));
        yRotO = yRot;
        fallDistance = input.getDoubleOr("fall_distance", 0);
        input.read("UUID", UUIDUtil.STRING_CODEC).ifPresent(id -> uuid = id);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + EntityType.getKey(type) + "/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(false), DISCARDED(false), UNLOADED_TO_CHUNK(true), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) {
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
