// Stand-in for Minecraft's BaseSpawner: a mob spawner's settings and next spawn data, loaded and saved with the vanilla tag names.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    private SpawnData nextSpawnData;

    public void load(Level level, BlockPos pos, ValueInput input) {
        spawnDelay = input.getIntOr("Delay", 20);
        // SpawnPotentials is neither read here nor written by save, unlike Minecraft.
        nextSpawnData = input.read("SpawnData", SpawnData.CODEC).orElseGet(SpawnData::new);
        minSpawnDelay = input.getIntOr("MinSpawnDelay", 200);
        maxSpawnDelay = input.getIntOr("MaxSpawnDelay", 800);
        spawnCount = input.getIntOr("SpawnCount", 4);
        maxNearbyEntities = input.getIntOr("MaxNearbyEntities", 6);
        requiredPlayerRange = input.getIntOr("RequiredPlayerRange", 16);
        spawnRange = input.getIntOr("SpawnRange", 4);
    }

    public void save(ValueOutput output) {
        output.putInt("Delay", spawnDelay);
        output.putInt("MinSpawnDelay", minSpawnDelay);
        output.putInt("MaxSpawnDelay", maxSpawnDelay);
        output.putInt("SpawnCount", spawnCount);
        output.putInt("MaxNearbyEntities", maxNearbyEntities);
        output.putInt("RequiredPlayerRange", requiredPlayerRange);
        output.putInt("SpawnRange", spawnRange);
        if (nextSpawnData != null) output.store("SpawnData", SpawnData.CODEC, nextSpawnData);
    }

    /** One spawner tick: counts down while a player is near, then spawns a wave of the next entity (no light check: no light engine). */
    public void serverTick(ServerLevel level, BlockPos pos) {
        if (nextSpawnData == null || !isNearPlayer(level, pos)) return;
        if (spawnDelay == -1) delay(level, pos);
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        String id = nextSpawnData.getEntityToSpawn().getStringOr("id", "");
        EntityType<?> type = id.isEmpty() ? null : BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        if (type == null) {
            delay(level, pos);
            return;
        }
        RandomSource random = level.getRandom();
        boolean spawned = false;
        for (int i = 0; i < spawnCount; i++) {
            // Only the id is used; Minecraft loads the whole entity tag onto the new entity.
            Entity entity = type.create(level, EntitySpawnReason.SPAWNER);
            if (entity == null) break;
            entity.snapTo(pos.getX() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5, pos.getY() + random.nextInt(3) - 1,
                    pos.getZ() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5, random.nextFloat() * 360.0F, 0.0F);
            // Minecraft also checks the type's spawn placement rules here, unless custom spawn
            // rules are set.
            if (!level.noCollision(entity)) continue;
            // Counts subclasses too; Minecraft counts only the exact class.
            int nearby = level.getEntitiesOfClass(entity.getClass(), new AABB(pos).inflate(spawnRange), e -> true).size();
            if (nearby >= maxNearbyEntities) {
                delay(level, pos);
                return;
            }
            // Minecraft finalizes only when the entity tag holds just the id.
            if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.SPAWNER, null);
            if (level.addFreshEntity(entity)) spawned = true;
        }
        if (spawned) delay(level, pos);
    }

    private boolean isNearPlayer(Level level, BlockPos pos) {
        for (var player : level.players())
            if (!player.isSpectator() && player.position().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < (double) requiredPlayerRange * requiredPlayerRange)
                return true;
        return false;
    }

    private void delay(Level level, BlockPos pos) {
        // No new spawn data is drawn from spawn potentials here, unlike Minecraft.
        spawnDelay = maxSpawnDelay <= minSpawnDelay ? minSpawnDelay : minSpawnDelay + level.getRandom().nextInt(maxSpawnDelay - minSpawnDelay);
        broadcastEvent(level, pos, 1);
    }

    public abstract void broadcastEvent(Level level, BlockPos pos, int event);

    public SpawnData getNextSpawnData() { return nextSpawnData; }
    public int getSpawnDelay() { return spawnDelay; }
    public int getMinSpawnDelay() { return minSpawnDelay; }
    public int getMaxSpawnDelay() { return maxSpawnDelay; }
    public int getSpawnCount() { return spawnCount; }
    public int getMaxNearbyEntities() { return maxNearbyEntities; }
    public int getRequiredPlayerRange() { return requiredPlayerRange; }
    public int getSpawnRange() { return spawnRange; }
}
