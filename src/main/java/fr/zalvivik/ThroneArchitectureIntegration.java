/*
 * Searches outward ring by ring for the first Throne site, force-loads the chunks around it, and
 * waits a number of ticks after loading before inspecting the world. It then scans a box around
 * the room, writes every non-air block to a CSV preview and counts ochre froglights. Within that
 * scan, each floor-supported, two-high air space must have block light of at least 8. Further
 * checks cover the arena headroom, the treasury spawners and chests, and the gated passage. Last,
 * sampled lines of sight from the vault camera to the gate are tested at each zoom step, all
 * inside one tick callback.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Loads the King's room as generated, then measures the block light of every
 * walkable space against the hostile-spawn threshold and checks the arena,
 * treasury, rewards and vault camera path.
 */
public final class ThroneArchitectureIntegration {

    /**
     * Maps room-local coordinates (a along the room axis, z across it, y above the site floor) to
     * a world position through the site's own rotation-aware worldX and worldZ.
     */
    private static BlockPos pos(WorldLayout.Site site, int a, int y, int z) {
        return new BlockPos(site.worldX(a, z), site.y() + y, site.worldZ(a, z));
    }

    public static void test(GameTestHelper helper) {
        ServerLevel depths = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(depths.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        search:
        for (int radius = 0; radius < 40; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Interior cells were already visited at smaller radii.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    WorldLayout.Site s = WorldLayout.site(depths.getSeed(), x, z, terrain);
                    if (s != null && s.kind() == WorldLayout.Kind.THRONE) {
                        found = s;
                        break search;
                    }
                }
            }
        }
        helper.assertTrue(found != null, "Throne exists");
        WorldLayout.Site site = found;

        // The forced ticket is centred on the chunk holding room point a=12, with radius 5.
        ChunkPos chunk = ChunkPos.containing(pos(site, 12, 0, 0));
        CompletableFuture<?> ready = depths.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 5);
        // The cleanup removes the ticket with the same type, chunk and radius, so the forced
        // ticket is fully released when the test ends.
        helper.addCleanup(unused -> depths.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 5));
        // One-element arrays give the tick lambda mutable state while the captured variables stay
        // effectively final.
        boolean[] done = {false};
        int[] wait = {0};
        helper.onEachTick(() -> {
            // The server thread is parked about 5 ms on every tick, before the done check, so this
            // also happens while waiting for the load.
            LockSupport.parkNanos(5_000_000L);
            // done stops the body from running again on later ticks once it has started.
            if (done[0] || !ready.isDone()) return;
            ready.join();
            // give the real light engine many game ticks after the room loads
            if (++wait[0] < 25) return;
            done[0] = true;

        List<String> rows = new ArrayList<>();
        int fixtures = 0, checked = 0, dark = 0, min = 15;
        List<String> darkSamples = new ArrayList<>();
        // These bounds match the room box used by ThroneReset.inside: a -54..85, z -29..29, y
        // -2..40.
        for (int a = -54; a <= 85; a++) {
            for (int z = -29; z <= 29; z++) {
                for (int y = -2; y <= 40; y++) {
                    BlockPos abs = pos(site, a, y, z);
                    BlockState state = depths.getBlockState(abs);
                    if (!state.isAir()) {
                        // (4 - rotation) % 4 picks the inverse turn, so rotation 0 gives NONE and
                        // rotation 1 gives values()[3], COUNTERCLOCKWISE_90. The exported state is
                        // therefore in room-local orientation.
                        BlockState local = state.rotate(Rotation.values()[(4 - site.rotation()) % 4]);
                        // Commas inside the state string become semicolons, so each row keeps
                        // exactly five columns.
                        rows.add(a + "," + y + "," + z + "," + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                                + "," + local.toString().replace(',', ';'));
                        if (state.is(Blocks.OCHRE_FROGLIGHT)) fixtures++;
                        if (state.is(Blocks.LANTERN)) helper.assertTrue(state.canSurvive(depths, abs),
                                "Lantern has a real support at " + abs);
                    }
                    // the room interior checked for spawnable spaces
                    if (a < -52 || a > 55 || Math.abs(z) > 27 || y < 1 || y > 37) continue;
                    // A candidate is air with air above and a sturdy top face below.
                    if (!state.isAir() || !depths.getBlockState(abs.above()).isAir()
                            || !depths.getBlockState(abs.below()).isFaceSturdy(depths, abs.below(), Direction.UP)) continue;
                    checked++; // every dry, two-high, floor-supported room location
                    // Only the block-light layer is read; sky light is ignored.
                    int light = depths.getBrightness(LightLayer.BLOCK, abs);
                    min = Math.min(min, light);
                    if (light < 8) {
                        dark++;
                        // At most 300 examples are kept, which bounds the failure message.
                        if (darkSamples.size() < 300) darkSamples.add(a + "," + y + "," + z + "=" + light);
                    }
                }
            }
        }

        boolean wellLit;
        try {
            Files.write(Path.of("throne-preview.csv"), rows);
            // If the CSV write throws, the test fails with a RuntimeException before any lighting
            // assertion runs.
            wellLit = fixtures >= 250;
        } catch (IOException e) { throw new RuntimeException(e); }
        helper.assertTrue(wellLit, "Integrated floor, vault and wall lighting");
        helper.assertTrue(checked > 4_000, "Lighting check covers the room's usable surfaces");
        helper.assertTrue(dark == 0, "All potential ordinary monster spawn spaces have block light >=8 (dimension threshold is 7): min="
                + min + ", dark=" + dark + ", examples=" + darkSamples);

        // The arena floor is continuous paving with twelve blocks of clear headroom.
        for (int a = ThroneArchitecture.ARENA_FRONT; a <= ThroneArchitecture.ARENA_BACK; a++) {
            // The arena floor is at y=0, and every cell above it up to y=12 must be air.
            for (int z = -ThroneArchitecture.ARENA_HALF_WIDTH; z <= ThroneArchitecture.ARENA_HALF_WIDTH; z++) {
                BlockPos floor = pos(site, a, 0, z);
                helper.assertTrue(depths.getBlockState(floor).isFaceSturdy(depths, floor, Direction.UP),
                        "Arena has continuous full-block paving");
                for (int y = 1; y <= 12; y++) {
                    helper.assertTrue(depths.getBlockState(pos(site, a, y, z)).isAir(),
                            "75 x 35 arena has twelve blocks of unobstructed headroom");
                }
            }
        }

        // Nests are derived from the site alone. The a > 55 check places each one past the far
        // edge of the lighting window.
        helper.assertTrue(DwarfSpawners.nests(site).size() == 2, "Only the two treasury defenders remain");
        for (DwarfSpawners.Nest nest : DwarfSpawners.nests(site)) {
            helper.assertTrue(nest.a() > 55, "No independent spawner in the arena");
            helper.assertTrue(depths.getBlockEntity(nest.position(site)) instanceof SpawnerBlockEntity,
                    "Treasury defender retained");
        }
        // The three reward chests sit at a=80, at z -8, 0 and 8.
        for (int z : new int[]{-8, 0, 8}) {
            BlockPos chestPos = pos(site, 80, 1, z);
            helper.assertTrue(depths.getBlockEntity(chestPos) instanceof ChestBlockEntity, "Royal reward retained");
            helper.assertTrue(depths.getBlockState(chestPos.above()).isAir(), "Royal chest lid is clear");
        }
        // The treasury passage is open except for the royal gate at a = 59..60.
        for (int a = 53; a <= 62; a++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    // Slices a=59 and a=60 must be gate blocks; every other cell in a 53..62, y
                    // 1..3, z -3..3 must be air.
                    helper.assertTrue(a != 59 && a != 60 ? depths.getBlockState(pos(site, a, y, z)).isAir()
                            : depths.getBlockState(pos(site, a, y, z)).is(Moria.ROYAL_GATE.get()),
                            "Treasury passage is sealed only at the door");
                }
            }
        }

        // The vault camera stays clear and frames the whole gate at every zoom step.
        BlockPos gate = pos(site, 59, 1, 0);
        // 21 zoom steps run from 0.0 to 1.0 in increments of 0.05.
        for (int step = 0; step <= 20; step++) {
            double zoom = step / 20.0;
            Vec3 eye = VaultCameraPath.position(gate, site.rotation(), zoom);
            // A 0.8-block cube around the eye must touch no collision shape.
            helper.assertTrue(depths.noCollision(AABB.ofSize(eye, 0.8, 0.8, 0.8)),
                    "Whole camera volume clears throne and floor throughout zoom");
            Vec3 target = VaultCameraPath.target(gate);
            Vec3 forward = VaultCameraPath.forward(site.rotation());
            // right is forward turned a quarter in the horizontal plane; forward (1,0,0) gives
            // right (0,0,1).
            Vec3 right = new Vec3(-forward.z, 0, forward.x);
            for (int side : new int[]{-1, 0, 1}) {
                for (int vertical : new int[]{-1, 0, 1}) {
                    // This builds nine points across the gate face: the target pulled back 0.51
                    // along forward, then shifted by ±3.45 sideways and ±3.95 vertically.
                    Vec3 end = target.subtract(forward.scale(0.51))
                            .add(right.scale(side * 3.45)).add(0, vertical * 3.95, 0);
                    // depth is the distance from the eye to the point, measured along the view
                    // axis.
                    double depth = end.subtract(eye).dot(forward);
                    // The vertical offset must stay under depth × tan(fov/2); a 70-degree fov
                    // gives tan 35° ≈ 0.70, so at depth 10 the offset must be under about 7
                    // blocks.
                    helper.assertTrue(Math.abs(end.y - eye.y) < depth * Math.tan(
                                    Math.toRadians(VaultCameraPath.fov(zoom) / 2.0)),
                            "Full gate height fits inside zoomed frame");
                    // Each sight line is sampled at 61 evenly spaced points, each tested with a
                    // tiny box.
                    for (int sample = 0; sample <= 60; sample++) {
                        Vec3 point = eye.lerp(end, sample / 60.0);
                        helper.assertTrue(depths.noCollision(AABB.ofSize(point, 0.01, 0.01, 0.01)),
                                "Throne cannot obscure any part of the gate");
                    }
                }
            }
        }

        Moria.LOG.info("MORIA THRONE ARCHITECTURE PASS: 75 x 35 clear arena, {} spawn surfaces at light >=8 "
                + "(minimum {}), {} integrated lights, two rear defenders, three royal rewards; rotation {}",
                checked, min, fixtures, site.rotation());
            // Reached only after every assertion in this callback has passed.
            helper.succeed();
        });
    }
}
