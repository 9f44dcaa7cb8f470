/*
 * Checks that planned sites, their chests and spawners, and villages with their people appear in
 * chunks the depths generate. A `Terrain` with the server's seed supplies each site. Site-local
 * offsets are turned into world positions through `at`, and the generated block entities and
 * entities are then read back. The spawner's settings are checked through its saved NBT. A last
 * test plans a mine first, then turns ruins off and starts a fresh server, which must generate the
 * chunk without its chest.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sites, their chests and spawners, and villages with their people appear in the chunks the depths generate. */
class SitesGenerationTest {
    private static final long SEED = 42L;
    private final MinecraftServer server = TestHost.server(SEED);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);
    private final Terrain terrain = new Terrain(SEED, MoriaConfig.cavernScale);

    /**
     * Converts site-local `a` and `b` through the site's own mapping and adds `y` to the site's
     * base height.
     */
    private static BlockPos at(WorldLayout.Site site, int a, int y, int b) {
        return new BlockPos(site.worldX(a, b), site.y() + y, site.worldZ(a, b));
    }

    @Test
    void aMineHasItsLootChestAndDwarfSpawners() {
        WorldLayout.Site mine = TestHost.site(terrain, WorldLayout.Kind.MINE);
        // The mine's chest sits at local (-18, 1, -10); `assertInstanceOf` both checks and casts
        // the block entity.
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, depths.getBlockEntity(at(mine, -18, 1, -10)));
        assertEquals(ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/mine")), chest.getLootTable());

        DwarfSpawners.Nest nest = DwarfSpawners.nests(mine).get(0);
        SpawnerBlockEntity spawner = assertInstanceOf(SpawnerBlockEntity.class, depths.getBlockEntity(nest.position(mine)));
        // Saves the spawner to NBT with empty registry access. Missing integer or string keys read
        // as their defaults, so they fail the equality checks rather than throw; missing compounds
        // throw from `orElseThrow`.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, RegistryAccess.EMPTY);
        spawner.getSpawner().save(out);
        CompoundTag saved = out.buildResult();
        assertEquals("moria:dwarf_miner", saved.getCompound("SpawnData").orElseThrow()
                .getCompound("entity").orElseThrow().getStringOr("id", ""));
        assertEquals(2, saved.getIntOr("SpawnCount", 0));
        assertEquals(4, saved.getIntOr("MaxNearbyEntities", 0));
        assertEquals(240, saved.getIntOr("MinSpawnDelay", 0));
        assertEquals(480, saved.getIntOr("MaxSpawnDelay", 0));
    }

    @Test
    void aVillageHasEightResidentsTwoGolemsAndRegisteredBeds() {
        WorldLayout.Site village = null;
        for (int g = 0; village == null; g++) village = terrain.villages().site(g, 0);
        // Loads chunks every 16 blocks from -64 to 64 on both axes, 81 calls covering the village
        // square. One server tick follows, then entities within 80 blocks of the centre are
        // counted.
        for (int a = -64; a <= 64; a += 16) for (int b = -64; b <= 64; b += 16) depths.getChunk(at(village, a, 0, b));
        server.tickServer();
        AABB area = new AABB(at(village, 0, 0, 0)).inflate(80);
        assertEquals(8, depths.getEntitiesOfClass(Villager.class, area, v -> true).size());
        assertEquals(2, depths.getEntitiesOfClass(IronGolem.class, area, g -> true).size());
        // Counts home points of interest in an 80-block square around the village centre, in any
        // occupancy.
        assertTrue(depths.getPoiManager().getInSquare(type -> type.is(PoiTypes.HOME), at(village, 0, 0, 0), 80,
                PoiManager.Occupancy.ANY).count() > 0, "a bed is a registered point of interest");
    }

    @Test
    void withRuinsOffNoSiteIsBuilt(@TempDir Path dir) throws IOException {
        long seed = 7L;
        // The mine is planned before ruins are turned off, since site planning returns nothing
        // once ruins are disabled.
        WorldLayout.Site mine = TestHost.site(new Terrain(seed, MoriaConfig.cavernScale), WorldLayout.Kind.MINE);
        Path file = dir.resolve("moria.properties");
        Files.writeString(file, "ruins=false\n");
        MoriaConfig.load(file);
        try {
            // A new server is created after the configuration has loaded, so its depths generate
            // with ruins off.
            ServerLevel level = Main.createServer(seed).getLevel(Moria.DEPTHS);
            assertFalse(level.getBlockEntity(at(mine, -18, 1, -10)) instanceof ChestBlockEntity);
            // The chunk itself must still generate, only without the mine's chest.
            assertNotNull(level.getChunk(at(mine, 0, 0, 0)));
        } finally {
            MoriaConfig.load();
        }
    }
}
