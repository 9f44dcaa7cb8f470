/*
 * Checks the zombie dwarves' timed attacks and the spawners that site generation places for them.
 * Dwarves are created by kind and dropped on flat deepslate arenas. Combat is advanced by calling
 * tickCombat directly, so each test counts the exact ticks between starting a blow and its hit.
 * The first test checks the miner's delayed pickaxe, a dodge by stepping away, the guard's reach
 * and knockback, and the elder's chant with its aura. The second test writes a temporary config
 * file, loads it, and checks that a spawner loaded afterwards takes those values and spawns
 * guards. The default config is restored at the end.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zombie dwarves wind their blows up, each kind with its special, and site spawners send them in configured waves. */
class ZombieDwarfTest {
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);

    /**
     * Builds a 25 by 25 deepslate floor at y 199 with air from y 200 to 204 around (x, 200, 300);
     * the x values 500 and 560 give spans 488 to 512 and 548 to 572, so the two tests' arenas do
     * not overlap.
     */
    private BlockPos arena(int x) {
        return TestHost.arena(depths, new BlockPos(x, 200, 300), 12, 4);
    }

    /**
     * The position is set before the entity is added, so it enters the level where the test wants
     * it.
     */
    private ZombieDwarf dwarf(ZombieDwarf.Kind kind, Vec3 at) {
        ZombieDwarf dwarf = Moria.dwarf(kind).create(depths, EntitySpawnReason.COMMAND);
        dwarf.setPos(at);
        depths.addFreshEntity(dwarf);
        return dwarf;
    }

    private ServerPlayer target(Vec3 at) {
        return TestHost.player(depths, "en_us", at);
    }

    /**
     * Only the dwarf's combat step runs and the server is not ticked, so other entities stay where
     * the test put them.
     */
    private static void ticks(ZombieDwarf dwarf, int n) {
        for (int i = 0; i < n; i++) dwarf.tickCombat((ServerLevel) dwarf.level());
    }

    @Test
    void eachKindsSpecialLandsAfterItsWindUpOnATargetStillInReach() {
        Vec3 point = Vec3.atBottomCenterOf(arena(500));
        ZombieDwarf miner = dwarf(ZombieDwarf.Kind.MINER, point);
        ServerPlayer target = target(point.add(0, 0, 1.2));
        ticks(miner, 40);
        // The blow starts here; 14 ticks later the target is still at 20 health, and the 15th tick
        // lands 16 damage, leaving 4.
        miner.doHurtTarget(depths, target);
        ticks(miner, 14);
        assertEquals(20.0F, target.getHealth(), "the wind-up leaves time to dodge");
        ticks(miner, 1);
        assertEquals(4.0F, target.getHealth(), "the charged pickaxe");
        assertTrue(target.hasEffect(MobEffects.MINING_FATIGUE));

        ZombieDwarf dodged = dwarf(ZombieDwarf.Kind.MINER, point.add(6, 0, 0));
        ServerPlayer quick = target(point.add(6, 0, 1.2));
        ticks(dodged, 40);
        dodged.doHurtTarget(depths, quick);
        // Moves the target from 1.2 to 7 blocks away in z before the blow lands, so the wind-up
        // completes on a target out of reach.
        quick.setPos(point.add(6, 0, 7));
        ticks(dodged, 15);
        assertEquals(20.0F, quick.getHealth(), "out of reach when the blow lands");

        ZombieDwarf guard = dwarf(ZombieDwarf.Kind.GUARD, point.add(-6, 0, 0));
        ServerPlayer bashed = target(point.add(-6, 0, 3.25));
        ticks(guard, 40);
        guard.doHurtTarget(depths, bashed);
        // The guard's target stands 3.25 blocks away and drops from 20 to 6, so the bash deals 14
        // at that range.
        ticks(guard, 15);
        assertEquals(6.0F, bashed.getHealth(), "the shield bash reaches 3.25 blocks");
        assertTrue(bashed.hasEffect(MobEffects.SLOWNESS) && bashed.getDeltaMovement().horizontalDistanceSqr() > 0.2);

        ZombieDwarf elder = dwarf(ZombieDwarf.Kind.ELDER, point.add(0, 0, -6));
        ServerPlayer cursed = target(point.add(0, 0, -2));
        // The elder gets a target instead of a started blow; after 55 ticks its chant has dealt 6,
        // leaving 14.
        elder.setTarget(cursed);
        ticks(elder, 55);
        assertEquals(14.0F, cursed.getHealth(), "the chant's magic");
        assertTrue(cursed.hasEffect(MobEffects.WEAKNESS));
        // The miner at point stands 6 blocks from the elder, so the aura reaches at least that
        // far; amplifier 1 is level II.
        assertEquals(1, miner.getEffect(MobEffects.STRENGTH).getAmplifier(), "nearby dwarves get Strength II");
        assertTrue(miner.hasEffect(MobEffects.SPEED));
        assertFalse(elder.hasEffect(MobEffects.STRENGTH), "but not the elder itself");
    }

    @Test
    void aSpawnerLoadedAfterTheConfigurationCarriesItAndSpawnsItsKind(@TempDir Path dir) throws IOException {
        BlockPos origin = arena(560);
        // The settings tag is built before the config file is loaded, so the values checked below
        // must come from the config applied when the spawner loads, not from the tag.
        CompoundTag settings = DwarfSpawners.settings(ZombieDwarf.Kind.GUARD, 71L);
        Path file = dir.resolve("moria.properties");
        Files.writeString(file, "dwarf_spawner_count=3\ndwarf_spawner_nearby_limit=7\ndwarf_spawner_player_range=24\n"
                + "dwarf_spawner_delay_multiplier=2\n");
        MoriaConfig.load(file);
        try {
            depths.setBlock(origin, Blocks.SPAWNER.defaultBlockState(), 3);
            SpawnerBlockEntity spawner = (SpawnerBlockEntity) depths.getBlockEntity(origin);
            spawner.getSpawner().load(depths, origin, TagValueInput.create(ProblemReporter.DISCARDING,
                    depths.registryAccess(), settings));
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, depths.registryAccess());
            // Saving right after loading reads back exactly what the spawner now holds.
            spawner.getSpawner().save(out);
            CompoundTag saved = out.buildResult();
            assertEquals(3, saved.getIntOr("SpawnCount", 0));
            assertEquals(7, saved.getIntOr("MaxNearbyEntities", 0));
            assertEquals(24, saved.getIntOr("RequiredPlayerRange", 0));
            // 480 and 960 are the delays after dwarf_spawner_delay_multiplier=2 is applied.
            assertEquals(480, saved.getIntOr("MinSpawnDelay", 0));
            assertEquals(960, saved.getIntOr("MaxSpawnDelay", 0));

            // The player stands 8 blocks off on x and z, about 11.3 blocks away, inside the
            // configured range of 24.
            target(Vec3.atBottomCenterOf(origin.offset(8, 0, 8)));
            for (int tick = 0; tick < 3; tick++) server.tickServer();
            var wave = depths.getEntitiesOfClass(ZombieDwarf.class, new AABB(origin).inflate(4), d -> true);
            assertFalse(wave.isEmpty());
            // At most 3, the configured spawn count, within 4 blocks of the spawner.
            assertTrue(wave.size() <= 3);
            for (ZombieDwarf dwarf : wave) assertEquals(ZombieDwarf.Kind.GUARD, dwarf.kind());
        } finally {
            // MoriaConfig is static and shared with every later test on this server, so the
            // finally block restores it even when an assertion fails.
            MoriaConfig.load();
        }
    }
}
