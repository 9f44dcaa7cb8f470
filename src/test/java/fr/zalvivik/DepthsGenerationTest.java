/*
 * Compares blocks generated by the test server's depths dimension with what Terrain, WorldLayout
 * and BiomeRegions compute for the same seed. Each check first finds a spot where one feature
 * alone decides the blocks. The tests cover solid rock and cavern air per column, bedrock at -256,
 * biome ids, a lake's surface, a whole ore outcrop, a landscape landmark's top block, and an
 * avenue deck with open air above.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Chunks of the depths, generated through the server by MoriaGenerator, hold what Terrain plans. */
class DepthsGenerationTest {
    private static final long SEED = 42L;
    private final ServerLevel depths = TestHost.server(SEED).getLevel(Moria.DEPTHS);
    private final Terrain terrain = new Terrain(SEED, MoriaConfig.cavernScale);

    /**
     * True only where no ruin, site, watch, village, landscape span, buried cave or liquid touches
     * the column, so Terrain.solid alone decides every block.
     */
    private boolean plain(int x, int z) {
        Terrain.Column c = terrain.column(x, z);
        return terrain.ruin(x, z) == null && WorldLayout.siteAt(SEED, x, z, terrain) == null
                && terrain.watches().at(x, z) == null && terrain.villages().at(x, z) == null
                && terrain.landscape(x, z, c).spans().isEmpty() && terrain.buriedCaves().column(x, z, c).spans().isEmpty()
                && terrain.liquidLevel(x, z, c) == Integer.MIN_VALUE;
    }

    @Test
    void rockAndCavernFollowTheTerrainWithBedrockAndBiomes() {
        int checked = 0;
        // Tries x = 3, 40, 77, 114, 151 and 188 at z 5, stops after three plain columns, and needs
        // at least one.
        for (int x = 3; x < 200 && checked < 3; x += 37) {
            if (!plain(x, 5)) continue;
            Terrain.Column c = terrain.column(x, 5);
            // From y -251 to 499, each block must be air exactly where Terrain says the column is
            // not solid.
            for (int y = -251; y < 500; y++)
                assertEquals(!terrain.solid(c, y), depths.getBlockState(new BlockPos(x, y, 5)).isAir(), "x " + x + " y " + y);
            assertTrue(depths.getBlockState(new BlockPos(x, -256, 5)).is(Blocks.BEDROCK));
            checked++;
        }
        assertTrue(checked > 0);
        // Samples x = -3000, -1500, 0, 1500 and 3000 at z 700.
        for (int x = -3000; x <= 3000; x += 1500) {
            BlockPos pos = new BlockPos(x, 0, 700);
            assertEquals(Moria.id(BiomeRegions.biome(SEED, x, 700)),
                    depths.getBiome(pos).unwrapKey().orElseThrow().identifier());
        }
    }

    @Test
    void lakesHoldWater() {
        WorldLayout.Lake lake = null;
        for (int g = 0; lake == null; g++) lake = WorldLayout.lake(SEED, g, 0);
        Terrain.Column c = terrain.column(lake.x(), lake.z());
        // The floor must lie below the water level, so the checked block is water, not lake bed.
        assertTrue(c.floor() < lake.level());
        assertTrue(depths.getBlockState(new BlockPos(lake.x(), lake.level(), lake.z())).is(Blocks.WATER));
        assertTrue(depths.getBlockState(new BlockPos(lake.x(), lake.level() + 1, lake.z())).isAir());
    }

    @Test
    void anOutcropIsOreFromItsBottomToTheFloor() {
        List<Block> ores = List.of(Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_COAL_ORE,
                Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_DIAMOND_ORE);
        // Scans chunks 0 to 23 on both axes, testing every third column in chunks with lodes; the
        // first outcrop in a plain column is checked over its full height and ends the test.
        for (int chunkX = 0; chunkX < 24; chunkX++) for (int chunkZ = 0; chunkZ < 24; chunkZ++) {
            List<Terrain.Lode> lodes = terrain.lodes(chunkX, chunkZ, MoriaConfig.lodeFrequency);
            if (lodes.isEmpty()) continue;
            for (int x = chunkX * 16; x < chunkX * 16 + 16; x += 3) for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z += 3) {
                Terrain.Outcrop outcrop = terrain.outcrop(lodes, terrain.column(x, z), false, x, z);
                if (outcrop == null || !plain(x, z)) continue;
                for (int y = outcrop.bottom(); y <= outcrop.top(); y++)
                    assertTrue(depths.getBlockState(new BlockPos(x, y, z)).is(ores.get(outcrop.kind())));
                return;
            }
        }
        throw new AssertionError("no outcrop found");
    }

    @Test
    void landmarksAndAvenuesAreBuiltFromTheirPlans() {
        // Maps landscape material codes to blocks by index, with code 0 as air.
        List<Block> palette = List.of(Blocks.AIR, Blocks.SMOOTH_BASALT, Blocks.BLACKSTONE, Blocks.CALCITE, Blocks.MOSS_BLOCK,
                Blocks.DARK_OAK_LOG, Blocks.AZALEA_LEAVES, Blocks.BONE_BLOCK, Blocks.AMETHYST_BLOCK, Blocks.SOUL_SOIL,
                Blocks.TUFF, Blocks.LAVA, Blocks.WATER, Blocks.SEA_LANTERN, Blocks.SHROOMLIGHT, Blocks.OBSIDIAN,
                Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.IRON_CHAIN, Blocks.RAW_IRON_BLOCK, Blocks.ANVIL);
        BlockPos landmark = null;
        int material = 0;
        // Searches a 5 by 5 grid of biome regions, sampling every 24 blocks within 600 of each
        // region's centre, for a span whose top block still has its own material; the labelled
        // break leaves every loop at the first hit.
        search:
        for (int gx = -2; gx <= 2; gx++) for (int gz = -2; gz <= 2; gz++) {
            BiomeRegions.Region region = BiomeRegions.region(SEED, gx, gz);
            if (region == null) continue;
            for (int x = region.x() - 600; x <= region.x() + 600; x += 24) for (int z = region.z() - 600; z <= region.z() + 600; z += 24) {
                if (terrain.ruin(x, z) != null || WorldLayout.siteAt(SEED, x, z, terrain) != null) continue;
                Terrain.Column c = terrain.column(x, z);
                BiomeLandscapes.Paint paint = terrain.landscape(x, z, c);
                for (BiomeLandscapes.Span span : paint.spans()) {
                    // Skips air spans and spans whose top is painted with another material.
                    if (span.material() <= 0 || paint.at(span.top()) != span.material()) continue;
                    landmark = new BlockPos(x, span.top(), z);
                    material = span.material();
                    break search;
                }
            }
        }
        assertNotNull(landmark);
        assertTrue(depths.getBlockState(landmark).is(palette.get(material)));

        Terrain.Ruin avenue = null;
        for (int g = 0; avenue == null; g++) avenue = terrain.route(g, 0);
        // Takes a point 200 along the avenue from its start, on its centre line, at deck height.
        int a = avenue.minA() + 200;
        BlockPos deck = new BlockPos(avenue.worldX(a, 0), avenue.deckY(a), avenue.worldZ(a, 0));
        int code = terrain.ruinBlock(avenue, deck.getX(), deck.getY(), deck.getZ());
        assertTrue(code > 0);
        // The generated block must be the masonry state that MoriaGenerator maps this ruin code
        // to.
        assertEquals(MoriaGenerator.masonry(code), depths.getBlockState(deck));
        assertTrue(depths.getBlockState(deck.above()).isAir(), "the avenue's vault is open");
    }
}
