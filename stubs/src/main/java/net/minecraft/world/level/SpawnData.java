// Stand-in for Minecraft's SpawnData: the entity tag a spawner creates, with its optional custom spawn rules.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn, CompoundTag customSpawnRules) {
    public static final Codec<SpawnData> CODEC = RecordCodecBuilder.create(i -> i.group(
            CompoundTag.CODEC.fieldOf("entity").forGetter(SpawnData::entityToSpawn),
            CompoundTag.CODEC.optionalFieldOf("custom_spawn_rules", new CompoundTag()).forGetter(SpawnData::customSpawnRules)
    ).apply(i, SpawnData::new));

    public SpawnData() { this(new CompoundTag(), new CompoundTag()); }

    public CompoundTag getEntityToSpawn() { return entityToSpawn; }
}
