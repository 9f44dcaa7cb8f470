/*
 * After each load, retunes block spawners whose next spawn is one of three dwarf ids, taking
 * delay, count, nearby limit and player range from MoriaConfig. A saved MoriaFastStart flag
 * records that the first delay was already shortened, so that happens at most once per spawner
 * across saves and reloads.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.MoriaConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BaseSpawner.class, remap = false)
public abstract class DwarfSpawnerMixin {
	@Shadow private int spawnDelay;
	@Shadow private int minSpawnDelay;
	@Shadow private int maxSpawnDelay;
	@Shadow private int spawnCount;
	@Shadow private int maxNearbyEntities;
	@Shadow private int requiredPlayerRange;
	@Shadow private SpawnData nextSpawnData;

	@Unique private boolean moria$fastStart;

	// Apply configured values to dwarf spawners on load and shorten the first delay once.
	@Inject(method = "load", at = @At("TAIL"))
	private void moria$upgrade(Level level, BlockPos pos, ValueInput input, CallbackInfo ci) {
		// A missing tag reads as false, so a spawner saved without the flag counts as not yet
		// fast-started.
		moria$fastStart = input.getBooleanOr("MoriaFastStart", false);
		if (nextSpawnData == null) return;
		String id = nextSpawnData.getEntityToSpawn().getStringOr("id", "");
		if (!id.equals("moria:dwarf_miner") && !id.equals("moria:dwarf_guard") && !id.equals("moria:dwarf_elder")) return;
		boolean elder = id.equals("moria:dwarf_elder");
		// Elder spawners get a longer base range. For example, a multiplier of 0.5 gives elders
		// 180 to 300 and the others 120 to 240, and the cast truncates toward zero.
		minSpawnDelay = (int) ((elder ? 360 : 240) * MoriaConfig.value("dwarf_spawner_delay_multiplier"));
		maxSpawnDelay = (int) ((elder ? 600 : 480) * MoriaConfig.value("dwarf_spawner_delay_multiplier"));
		spawnCount = MoriaConfig.count("dwarf_spawner_count");
		maxNearbyEntities = MoriaConfig.count("dwarf_spawner_nearby_limit");
		requiredPlayerRange = MoriaConfig.count("dwarf_spawner_player_range");
		if (moria$fastStart) return;
		// Only a pending delay from 1 to 159 is cut to zero. A delay of 0, or of 160 and above, is
		// left alone, but the flag is still set.
		if (spawnDelay > 0 && spawnDelay < 160) spawnDelay = 0;
		moria$fastStart = true;
	}

	@Inject(method = "save", at = @At("HEAD"))
	private void moria$saveUpgrade(ValueOutput output, CallbackInfo ci) {
		if (moria$fastStart) output.putBoolean("MoriaFastStart", true);
	}
}
