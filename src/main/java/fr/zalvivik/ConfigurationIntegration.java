/*
 * Checks that configured health and damage apply to freshly created mobs and to mobs reloaded from
 * saved data, and that dwarf spawners pick up configured settings on load. Mobs are saved at
 * quarter health under the startup configuration. A temporary properties file then replaces the
 * configuration, and the mobs and spawner data are reloaded and compared. The finally block
 * restores the configuration through the no-argument load and deletes the file, so later tests are
 * not affected.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Verifies that health, damage and dwarf spawners are driven by {@link MoriaConfig} both at startup
 * and when saved entity/spawner data is loaded.
 */
public final class ConfigurationIntegration {
	public static void test(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		String[] ids = {"dwarf_miner", "dwarf_guard", "dwarf_elder", "basalisk", "fallen_king"};
		List<EntityType<? extends Monster>> types = List.of(
				Moria.DWARF_MINER.get(), Moria.DWARF_GUARD.get(), Moria.DWARF_ELDER.get(),
				Moria.BASALISK.get(), Moria.FALLEN_KING.get());
		// Saves each mob under the startup configuration so that loading it later tests the switch
		// to new values.
		ArrayList<CompoundTag> saved = new ArrayList<>();
		for (int i = 0; i < types.size(); ++i) {
			Monster mob = types.get(i).create(level, EntitySpawnReason.COMMAND);
			helper.assertTrue(mob.getMaxHealth() == MoriaConfig.health(ids[i]),
					"Startup attributes follow configuration: " + ids[i]);
			mob.setHealth(mob.getMaxHealth() / 4.0F);
			TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			mob.saveWithoutId(output);
			saved.add(output.buildResult());
		}

		// Saved dwarf spawner data with a current cooldown of 300, built before the new
		// configuration is loaded.
		CompoundTag legacy = DwarfSpawners.settings(ZombieDwarf.Kind.ELDER, 71L);
		legacy.putShort("Delay", (short) 300);
		Path file = null;
		try {
			file = Files.createTempFile("moria-config-integration-", ".properties");
			Files.writeString(file, """
					dwarf_miner_health=80
					dwarf_guard_health=120
					dwarf_elder_health=64
					basalisk_health=250
					fallen_king_health=500
					dwarf_miner_damage_multiplier=2
					dwarf_guard_damage_multiplier=2
					dwarf_elder_damage_multiplier=2
					basalisk_damage_multiplier=2
					fallen_king_damage_multiplier=2
					dwarf_spawner_count=0
					dwarf_spawner_nearby_limit=7
					dwarf_spawner_player_range=24
					dwarf_spawner_delay_multiplier=2
					""");
			MoriaConfig.load(file);
			// Per-type expected attack damage, in the same order as ids, before the configured
			// multiplier of 2 is applied.
			double[] damage = {8.0D, 10.0D, 6.0D, 14.0D, 32.0D};
			for (int i = 0; i < types.size(); ++i) {
				Monster mob = types.get(i).create(level, EntitySpawnReason.COMMAND);
				CompoundTag tag = saved.get(i);
				mob.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
				helper.assertTrue(mob.getMaxHealth() == MoriaConfig.health(ids[i]), "Saved maximum health updated: " + ids[i]);
				// Health is kept as a fraction: a mob saved at a quarter of its old maximum must
				// load at a quarter of its new maximum.
				helper.assertTrue(Math.abs(mob.getHealth() / mob.getMaxHealth() - 0.25D) < 0.001D,
						"Saved wounds preserved: " + ids[i]);
				helper.assertTrue(mob.getAttributeValue(Attributes.ATTACK_DAMAGE)
						== damage[i] * 2.0D, "Saved attack damage updated: " + ids[i]);
			}
			// A standalone spawner whose broadcastEvent does nothing, used only to load and save
			// data.
			BaseSpawner spawner = new BaseSpawner() {
				@Override
				public void broadcastEvent(Level world, BlockPos p, int event) {
				}
			};
			BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
			spawner.load(level, pos, TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), legacy));
			TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			spawner.save(out);
			CompoundTag data = out.buildResult();
			helper.assertTrue(data.getIntOr("SpawnCount", -1) == 0
					&& data.getIntOr("MaxNearbyEntities", -1) == 7
					&& data.getIntOr("RequiredPlayerRange", -1) == 24,
					"Existing dwarf spawner receives configuration");
			// With the delay multiplier at 2, the expected range is 720 to 1200, while the saved
			// Delay of 300 must remain unchanged.
			helper.assertTrue(data.getIntOr("MinSpawnDelay", -1) == 720
					&& data.getIntOr("MaxSpawnDelay", -1) == 1200
					&& data.getIntOr("Delay", -1) == 300,
					"Configured wave delays preserve current cooldown");
			// The same settings but with a plain zombie as SpawnData and SpawnCount 9; keeping 9
			// shows that the configuration only rewrites dwarf spawners.
			CompoundTag vanilla = DwarfSpawners.settings(ZombieDwarf.Kind.ELDER, 71L);
			vanilla.putShort("SpawnCount", (short) 9);
			CompoundTag entity = new CompoundTag();
			entity.putString("id", "minecraft:zombie");
			CompoundTag spawnData = new CompoundTag();
			spawnData.put("entity", entity);
			vanilla.put("SpawnData", spawnData);
			spawner.load(level, pos, TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), vanilla));
			TagValueOutput other = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			spawner.save(other);
			CompoundTag otherData = other.buildResult();
			helper.assertTrue(otherData.getIntOr("SpawnCount", -1) == 9,
					"Vanilla spawners retain their own settings");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Runs even when an assertion fails, so the temporary values never leak into other
			// tests.
			MoriaConfig.load();
			try {
				if (file != null) {
					Files.deleteIfExists(file);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		Moria.LOG.info("MORIA CONFIGURATION PASS: startup attributes, saved health fractions, damage and existing spawner settings");
		helper.succeed();
	}
}
