/*
 * A game test for the depths dimension. It first searches grid cells in square rings around the
 * origin for a mine site, a watch site and one small-remains plan of each of four kinds inside
 * "deep_halls". It checks that the mine's clue destination is reproducible and lands on a real
 * site entrance, then force-loads the chunks around the clue barrel and the plans. A per-tick
 * callback waits until all of them have generated and then runs its checks once, guarded by a
 * flag. Those checks cover the barrel's book and the clear passage, each remains' signature block
 * and solid floor, a CSV dump of nearby blocks, the loaded advancements, and a fake player driven
 * across the bridge.
 */
package fr.zalvivik;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ExpeditionIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel deep = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(deep.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site mine = null;
        WorldLayout.Site watch = null;
        Map<Integer, SmallRemains.Plan> plans = new HashMap<>();
        // Radius runs from 0 to 12, so at most 25×25 = 625 cells are tried. The loop ends at the
        // first ring after which all three searches are satisfied.
        for (int radius = 0; radius <= 12 && (mine == null || watch == null || plans.size() < 4); ++radius) {
            for (int rx = -radius; rx <= radius; ++rx) {
                for (int rz = -radius; rz <= radius; ++rz) {
                    // Interior cells were visited by earlier rings, so only the border is taken:
                    // radius 0 visits (0,0) alone and radius 1 visits 8 cells.
                    if (Math.abs(rx) != radius && Math.abs(rz) != radius) continue;
                    if (mine == null) {
                        WorldLayout.Site site = WorldLayout.site(deep.getSeed(), rx, rz, terrain);
                        // The site lookup can return null or another kind, and only a MINE is
                        // kept.
                        if (site != null && site.kind() == WorldLayout.Kind.MINE) {
                            mine = site;
                        }
                    }
                    if (watch == null) {
                        watch = terrain.watches().site(rx, rz);
                    }
                    // A salted per-cell hash places the candidate inside its 16-block cell. The
                    // low four bits give the x offset and bits 8 to 11 give z. For cell (2,-1)
                    // with offsets 5 and 9, the candidate is x = 37, z = -7.
                    long hash = Terrain.hash(deep.getSeed() + 90457602345294L, rx, rz);
                    SmallRemains.Plan plan = SmallRemains.plan(terrain, rx * 16 + Math.floorMod(hash, 16), rz * 16 + Math.floorMod(hash >>> 8, 16));
                    if (plan == null || !BiomeRegions.biome(deep.getSeed(), plan.x(), plan.z()).equals("deep_halls")) continue;
                    // putIfAbsent keeps the first plan found for each kind, so nearer rings win.
                    // The assertion below needs four distinct kinds.
                    plans.putIfAbsent(plan.kind(), plan);
                }
            }
        }
        h.assertTrue(mine != null && watch != null && plans.size() == 4, "Mine, bridge and all four surface discoveries available");

        ExpeditionClues.Destination destination = ExpeditionClues.destination(terrain, mine);
        h.assertTrue(destination != null && destination.kind().equals("forge"), "Mine ledger points to a real forge");
        // A fresh Terrain from the same seed must give an equal destination, so the result depends
        // only on seed and mine.
        h.assertTrue(destination.equals(ExpeditionClues.destination(new Terrain(deep.getSeed(), MoriaConfig.cavernScale), mine)), "Clue destination reproducible");
        // floorDiv maps block coordinates to the site-grid cell and rounds negatives down, so x =
        // -1 falls in cell -1, not 0.
        WorldLayout.Site destinationSite = WorldLayout.site(deep.getSeed(), Math.floorDiv(destination.x(), WorldLayout.SITE_GRID), Math.floorDiv(destination.z(), WorldLayout.SITE_GRID), terrain);
        h.assertTrue(destinationSite != null && destination.equals(ExpeditionClues.arrival(destinationSite)), "Coordinates are the destination entrance");

        WorldLayout.Site site = mine, bridgeSite = watch;
        // The clue sits 4 along the entrance from endA and 4 across, one block above the entrance
        // floor height at that point.
        int clueA = site.entrance().endA() + 4;
        int floor = WorldLayout.entranceY(WorldLayout.shape(site.kind()), site.entrance(), clueA);
        BlockPos clue = new BlockPos(site.worldX(clueA, 4), site.y() + floor + 1, site.worldZ(clueA, 4));
        // A set, so a chunk shared by the clue and a plan gets only one ticket.
        Set<ChunkPos> chunks = new HashSet<>();
        chunks.add(ChunkPos.containing(clue));
        for (SmallRemains.Plan plan : plans.values()) {
            chunks.add(ChunkPos.containing(new BlockPos(plan.x(), plan.y(), plan.z())));
        }
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (ChunkPos chunk : chunks) {
            // A forced ticket with radius 1 also loads the neighbouring chunks. Each future
            // completes once its chunk is ready.
            futures.add(deep.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 1));
        }
        // Removes the same tickets with the same radius, so the chunks do not stay forced after
        // the test.
        h.addCleanup(ok -> chunks.forEach(chunk ->
                deep.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 1)));
        CompletableFuture<Void> generated = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        // A one-element array, so the lambda can set the flag that stops the checks from running
        // again on later ticks.
        boolean[] checked = {false};
        h.onEachTick(() -> {
            // Blocks the server thread for 5 ms on every tick while waiting.
            LockSupport.parkNanos(5_000_000L);
            if (checked[0] || !generated.isDone()) return;
            // join rethrows any failure from chunk generation on this tick.
            generated.join();
            checked[0] = true;

            h.assertTrue(deep.getBlockEntity(clue) instanceof BarrelBlockEntity, "Clue cache generated in real world");
            BarrelBlockEntity barrel = (BarrelBlockEntity) deep.getBlockEntity(clue);
            // Slot 13 is the centre of the barrel's 27 slots.
            ItemStack written = barrel.getItem(13);
            WrittenBookContent book = written.get(DataComponents.WRITTEN_BOOK_CONTENT);
            h.assertTrue(book != null && book.pages().size() == 3, "Vanilla readable book with story, destination and directions");
            // The second page must hold translatable contents. Its arguments at indexes 1 and 3
            // are compared with the destination's x and z.
            Component page = book.pages().get(1).raw();
            Object[] parameters = ((TranslatableContents) page.getContents()).getArgs();
            h.assertTrue(((Number) parameters[1]).intValue() == destination.x()
                    && ((Number) parameters[3]).intValue() == destination.z(), "Book contains actual target coordinates");
            // Seven positions across the passage at head height, offsets -3 to 3, must be air. The
            // barrel sits at offset 4, just beside them.
            for (int p = -3; p <= 3; ++p) {
                h.assertTrue(deep.getBlockState(new BlockPos(site.worldX(clueA, p), site.y() + floor + 1, site.worldZ(clueA, p))).isAir(),
                        "Clue leaves passage clear");
            }
            barrel.clearContent();
            h.assertTrue(barrel.isEmpty(), "Clue container has no regenerating loot table");

            // One CSV row per non-air block in an 11×11×9 box around each plan. The x column is
            // shifted by kind × 14 so the kinds sit side by side: kind 2 at rx = -5 gives 23.
            List<String> blocks = new ArrayList<>();
            for (SmallRemains.Plan plan : plans.values()) {
                for (int rx = -5; rx <= 5; ++rx) for (int rz = -5; rz <= 5; ++rz) for (int dy = -2; dy <= 6; ++dy) {
                    BlockState state = deep.getBlockState(new BlockPos(plan.x() + rx, plan.y() + dy, plan.z() + rz));
                    if (!state.isAir()) {
                        blocks.add(rx + plan.kind() * 14 + "," + dy + "," + rz + ","
                                + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "," + state.toString().replace(',', ';'));
                    }
                }
                // Kind 2's signature is 2 blocks back in x, and kind 1's is 1 block over in z. All
                // are one block above the plan's base.
                BlockPos signature = plan.pos(plan.kind() == 2 ? -2 : 0, 1, plan.kind() == 1 ? 1 : 0);
                Block expected = switch (plan.kind()) {
                    case 0 -> Blocks.CAMPFIRE;
                    case 1 -> Blocks.DARK_OAK_LOG;
                    case 2 -> Blocks.SMITHING_TABLE;
                    default -> Blocks.POLISHED_DEEPSLATE;
                };
                h.assertTrue(deep.getBlockState(signature).is(expected), "Actual generated vestige kind " + plan.kind());
                // A 9×7 footprint at base height without its four corners, 59 positions, must all
                // be solid.
                for (int rx = -4; rx <= 4; ++rx) for (int rz = -3; rz <= 3; ++rz) {
                    if (Math.abs(rx) == 4 && Math.abs(rz) == 3) continue;
                    h.assertTrue(deep.getBlockState(plan.pos(rx, 0, rz)).isSolid(), "Grounded small discovery");
                }
            }
            try {
                // Writes to the working directory. An I/O error is rethrown unchecked, so the test
                // fails.
                Files.write(Path.of("expedition-preview.csv"), blocks);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            for (String pathName : new String[]{"root", "biomes", "ruins", "crossing", "remains", "king"}) {
                h.assertTrue(deep.getServer().getAdvancements().get(Moria.id("expedition/" + pathName)) != null, "Advancement loaded: " + pathName);
            }

            // The player gets a random UUID. An EmbeddedChannel wraps the connection so
            // placeNewPlayer works without a socket.
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.randomUUID(), "expedition-test"), false);
            ServerPlayer tester = new ServerPlayer(deep.getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            EmbeddedChannel channel = new EmbeddedChannel(connection);
            deep.getServer().getPlayerList().placeNewPlayer(connection, tester, cookie);
            tester.setGameMode(GameType.SURVIVAL);
            // Removes the player and closes the channel when the test ends, whatever the result.
            h.addCleanup(ok -> {
                deep.getServer().getPlayerList().remove(tester);
                channel.close();
            });

            AdvancementHolder crossingAdvancement = deep.getServer().getAdvancements().get(Moria.id("expedition/crossing"));
            Expedition.Journey teleportAttempt = new Expedition.Journey();
            // The bank positions are -end and end in the bridge's path coordinate.
            int end = WatchLayout.end(bridgeSite);
            // Every crossing call below passes a tick value 20 higher than the one before.
            long tick = 20L;
            // Jumping straight from one bank to the other must not count as a crossing
            for (int a : new int[]{-end, end}) {
                tester.setPos(bridgeSite.worldX(a, 0) + 0.5, bridgeSite.y() + WatchLayout.pathY(bridgeSite, terrain, a) + 1, bridgeSite.worldZ(a, 0) + 0.5);
                tester.setOnGround(true);
                Expedition.crossing(tester, terrain, bridgeSite, teleportAttempt, tick);
                tick += 20L;
            }
            h.assertTrue(!tester.getAdvancements().getOrStartProgress(crossingAdvancement).isDone(),
                    "Teleport across does not count as walking");

            Expedition.Journey journey = new Expedition.Journey();
            // Steps of 4 from -end toward end, one call each. Positions that are multiples of 12
            // are raised one block and set off ground. If end were 20, that would be -12, 0 and
            // 12.
            for (int a = -end; a <= end; a += 4) {
                boolean airborne = Math.floorMod(a, 12) == 0;
                tester.setPos(bridgeSite.worldX(a, 0) + 0.5, bridgeSite.y() + WatchLayout.pathY(bridgeSite, terrain, a) + 1 + (airborne ? 1 : 0), bridgeSite.worldZ(a, 0) + 0.5);
                tester.setOnGround(!airborne);
                Expedition.crossing(tester, terrain, bridgeSite, journey, tick);
                tick += 20L;
                // The bridge state in the journey must survive every step, including the airborne
                // ones.
                h.assertTrue(journey.bridge != null, "Walking state retained at " + a + " actual=" + tester.position() + " ground=" + tester.onGround() + " creative=" + tester.isCreative());
            }
            h.assertTrue(tester.getAdvancements().getOrStartProgress(crossingAdvancement).isDone(),
                    "Continuous bank-to-bank crossing grants advancement: walked=" + journey.walked
                            + " bank=" + journey.bank + " last=" + journey.lastA + " end=" + end);

            // A mine site at 0.0 must give "mine", and no site at 190.0 must give "chasm".
            h.assertTrue(Expedition.ambience(site, 0.0, "deep_halls").equals("mine")
                    && Expedition.ambience(null, 190.0, "deep_halls").equals("chasm"), "Ambience follows structure and terrain");
            Moria.LOG.info("MORIA EXPEDITION PASS: real destination book, clear passage, one-time cache, four grounded vestige types, six loaded advancements, walking crossing accepted and teleport rejected");
            // Called inside the tick callback, so the test passes only after the chunks have
            // generated and every check has run.
            h.succeed();
        });
    }
}
