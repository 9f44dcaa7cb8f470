/*
 * Runs a game test in the depths dimension that checks biome searches and locate commands against
 * the level's real generation. Setup finds an arrival for every kind plus a deep_halls arrival,
 * and one tall painted decoration per kind. It asks for each of their chunks to load and removes
 * each ticket at cleanup. A tick callback waits until every load has finished, then checks once
 * that each arrival has the expected generated biome, clear air and ground below, and runs both
 * locate command forms. It also compares each decoration block with the block its paint code
 * names.
 */
package fr.zalvivik;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BiomeIntegration {

    /**
     * A failed assertion during setup ends the test before the tick callback is registered.
     */
    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        // Built from the level's own seed and the configured cavern scale, so the search results
        // describe the same world the level generates.
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        List<BlockPos> arrivals = new ArrayList<>();
        List<CompletableFuture<?>> loads = new ArrayList<>();
        // Arrivals are added in Kind.values() order, which lets the check below read them back by
        // ordinal.
        for (BiomeRegions.Kind kind : BiomeRegions.Kind.values()) {
            BiomeDiscovery.Point point = BiomeDiscovery.find(level.getSeed(), terrain, kind, 0, 0);
            helper.assertTrue(point != null, "Locate " + kind.id);
            BlockPos position = new BlockPos(point.x(), point.y(), point.z());
            arrivals.add(position);
            ChunkPos chunk = ChunkPos.containing(position);
            // Radius 0 loads only the arrival's chunk; the future is kept so the check can wait
            // for it.
            loads.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
            helper.addCleanup(done -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        }
        BiomeDiscovery.Point baseArrival = BiomeDiscovery.findHalls(level.getSeed(), terrain, 0, 0);
        helper.assertTrue(baseArrival != null, "Locate base biome");
        BlockPos baseArrivalPos = new BlockPos(baseArrival.x(), baseArrival.y(), baseArrival.z());
        ChunkPos baseChunk = ChunkPos.containing(baseArrivalPos);
        loads.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, baseChunk, 0));
        helper.addCleanup(done -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, baseChunk, 0));
        List<BlockPos> decorationPositions = new ArrayList<>();
        List<Integer> decorationMaterials = new ArrayList<>();
        for (BiomeRegions.Kind kind : BiomeRegions.Kind.values()) {
            boolean found = false;
            // The label lets the first match leave all four loops at once; the !found tests stop
            // the two outer ones as well.
            search:
            for (int cellX = -8; cellX <= 8 && !found; cellX++) {
                for (int cellZ = -8; cellZ <= 8 && !found; cellZ++) {
                    // Cell coordinates here are absolute, -8 to 8, rather than offset from an
                    // origin cell as in find.
                    BiomeRegions.Region region = BiomeRegions.region(level.getSeed(), cellX, cellZ);
                    if (region == null || region.kind() != kind) continue;
                    // Samples a 24-block grid within 600 blocks of the region centre, skipping
                    // ruins and sites.
                    for (int x = region.x() - 600; x <= region.x() + 600; x += 24) {
                        for (int z = region.z() - 600; z <= region.z() + 600; z += 24) {
                            Terrain.Column column = terrain.column(x, z);
                            BiomeLandscapes.Paint materials = terrain.landscape(x, z, column);
                            if (terrain.ruin(x, z) != null || WorldLayout.siteAt(level.getSeed(), x, z, terrain) != null) continue;
                            for (BiomeLandscapes.Span span : materials.spans()) {
                                // A span counts only with a positive material, a top more than 65
                                // blocks above the floor and no solid terrain at that top.
                                if (span.material() <= 0 || span.top() <= column.floor() + 65 || terrain.solid(column, span.top())) continue;
                                int material = materials.at(span.top());
                                if (material <= 0) continue;
                                decorationPositions.add(new BlockPos(x, span.top(), z));
                                decorationMaterials.add(material);
                                found = true;
                                break search;
                            }
                        }
                    }
                }
            }
            // A kind with no match fails here, so each kind adds exactly one entry and list index
            // equals Kind ordinal, which the final check relies on.
            helper.assertTrue(found, "Monumental decoration in " + kind.id);
            ChunkPos chunk = ChunkPos.containing(decorationPositions.getLast());
            loads.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
            helper.addCleanup(done -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        }
        // A one-slot array, because the lambda cannot reassign a local, makes the check run only
        // once.
        boolean[] checked = {false};
        helper.onEachTick(() -> {
            // Parks the server thread for 5 ms on every tick, including ticks after the check has
            // run.
            LockSupport.parkNanos(5_000_000L);
            if (checked[0] || loads.stream().anyMatch(load -> !load.isDone())) return;
            // Every load is already done here; join rethrows a failed load instead of letting it
            // pass silently.
            loads.forEach(CompletableFuture::join);
            checked[0] = true;
            for (BiomeRegions.Kind kind : BiomeRegions.Kind.values()) {
                BlockPos position = arrivals.get(kind.ordinal());
                if (kind == BiomeRegions.Kind.SILENCE) {
                    // SILENCE arrivals must also sit at Y -99 or lower.
                    helper.assertTrue(position.getY() <= -99, "Silent arrival below Y=-100 ground");
                }
                // Reads the biome the level actually generated at the arrival, by its registry
                // path.
                String generated = level.getBiome(position).unwrapKey().orElseThrow().identifier().getPath();
                helper.assertTrue(generated.equals(kind.id), "Generated biome " + kind.id + " got " + generated);
                helper.assertTrue(level.getBlockState(position).isAir() && level.getBlockState(position.above()).isAir(),
                    "Clear generated arrival " + kind.id);
                helper.assertTrue(!level.getBlockState(position.below()).isAir(), "Ground under arrival " + kind.id);
                CommandDispatcher<CommandSourceStack> commands = level.getServer().getCommands().getDispatcher();
                CommandSourceStack source = level.getServer().createCommandSourceStack().withLevel(level);
                try {
                    // Both the biome subcommand and the short alias must report success with a
                    // positive result.
                    int result = commands.execute("moria find biome " + kind.id, source);
                    helper.assertTrue(result > 0, "Registered working locate command " + kind.id);
                    helper.assertTrue(commands.execute("moria find " + kind.id, source) > 0,
                        "Direct locate alias " + kind.id);
                } catch (CommandSyntaxException exception) {
                    // Syntax errors become unchecked so they can leave the lambda and fail the
                    // test.
                    throw new IllegalStateException(exception);
                }
            }
            String baseBiome = level.getBiome(baseArrivalPos).unwrapKey().orElseThrow().identifier().getPath();
            helper.assertTrue(baseBiome.equals("deep_halls"), "Generated base-biome destination");
            helper.assertTrue(level.getBlockState(baseArrivalPos).isAir(), "Base biome arrival is clear");
            try {
                CommandDispatcher<CommandSourceStack> commands = level.getServer().getCommands().getDispatcher();
                CommandSourceStack source = level.getServer().createCommandSourceStack().withLevel(level);
                helper.assertTrue(commands.execute("moria find biome deep_halls", source) > 0, "Base biome command");
                helper.assertTrue(commands.execute("moria find deep_halls", source) > 0, "Base biome alias");
            } catch (CommandSyntaxException exception) {
                throw new IllegalStateException(exception);
            }
            // Paint material codes index this table, so code 1 is smooth basalt; only codes above
            // 0 were recorded.
            Block[] materials = {
                Blocks.AIR, Blocks.SMOOTH_BASALT, Blocks.BLACKSTONE, Blocks.CALCITE, Blocks.MOSS_BLOCK,
                Blocks.DARK_OAK_LOG, Blocks.AZALEA_LEAVES, Blocks.BONE_BLOCK, Blocks.AMETHYST_BLOCK,
                Blocks.SOUL_SOIL, Blocks.TUFF, Blocks.LAVA, Blocks.WATER, Blocks.SEA_LANTERN,
                Blocks.SHROOMLIGHT, Blocks.OBSIDIAN, Blocks.POLISHED_BLACKSTONE_BRICKS,
                Blocks.IRON_CHAIN, Blocks.RAW_IRON_BLOCK, Blocks.ANVIL
            };
            for (int index = 0; index < decorationPositions.size(); index++) {
                // Decoration i belongs to the kind with ordinal i, by the one-entry-per-kind rule
                // above.
                helper.assertTrue(level.getBlockState(decorationPositions.get(index)).is(materials[decorationMaterials.get(index)]),
                    "Generated monumental scenery " + BiomeRegions.Kind.values()[index]);
            }
            Moria.LOG.info("MORIA BIOMES PASS: seven generated biomes, seven dry arrivals, "
                + "low silent plains, six actual monumental decorations and fourteen locate commands");
            // Reached only after every assertion in this pass has held.
            helper.succeed();
        });
    }
}
