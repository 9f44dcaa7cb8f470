/*
 * Walks a mock player along a generated site entrance for each listed access shape, rotation and
 * slope, and checks that it arrives without jumping. For each case it clears a volume and lays a
 * brick pad at the shape front. It then builds the entrance with AncientSites.Builder, one chunk
 * at a time, and replays fixed horizontal moves in both directions. Each run must end within 0.3
 * blocks of the target column, and the number of runs is logged on success.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/** Half-block stairways and ramps must be walkable without jumping in each aligned orientation. */
public final class AccessStepsIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel deep = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain relief = new Terrain(deep.getSeed(), MoriaConfig.cavernScale);
        List<WorldLayout.Shape> shapes = new ArrayList<>();
        // Gate and watch kinds are left out, matching AncientSites.generate, which builds no
        // standard entrance for them; the village shape is tested alongside the others.
        for (WorldLayout.Kind kind : WorldLayout.Kind.values())
            if (kind != WorldLayout.Kind.GATE && kind != WorldLayout.Kind.WATCH)
                shapes.add(WorldLayout.shape(kind));
        shapes.add(VillageLayout.SHAPE);

        // One player is reused for every case, and the cleanup discards it when the test ends.
        ServerPlayer who = h.makeMockServerPlayerInLevel();
        h.addCleanup(ignored -> who.discard());
        BlockPos at = new BlockPos(0, 100, 0);
        who.teleport(new TeleportTransition(deep, Vec3.atBottomCenterOf(at), Vec3.ZERO,
                0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        int moved = 0;
        for (WorldLayout.Shape shape : shapes)
            for (int rotation = 0; rotation < 4; rotation++)
                for (int slope : new int[]{-1, 1}) {
                    // The entrance ends 36 blocks before the shape front, and its far end sits 24
                    // blocks below or above startY depending on slope.
                    int startA = shape.front() - 36;
                    int startY = WorldLayout.entranceFloor(shape, slope * 100);
                    WorldLayout.Entrance slopeEntrance = new WorldLayout.Entrance(
                            startA, startY + slope * 24);
                    WorldLayout.Site site = new WorldLayout.Site(at.getX(), at.getY(), at.getZ(),
                            rotation, WorldLayout.Kind.MINE, 0, 1234L, slopeEntrance);
                    Set<ChunkPos> chunks = new HashSet<>();
                    // Collects every chunk touched by a 19-wide strip running from past the
                    // landing to just beyond the front pad, so the builder writes the whole
                    // entrance.
                    for (int a = startA - 8; a <= shape.front() + 3; a++)
                        for (int b = -9; b <= 9; b++)
                            chunks.add(ChunkPos.containing(new BlockPos(
                                    site.worldX(a, b), site.y(), site.worldZ(a, b))));
                    for (ChunkPos pos : chunks) {
                        AncientSites.Builder builder = new AncientSites.Builder(
                                deep.getChunk(pos.getMinBlockX() >> 4, pos.getMinBlockZ() >> 4), site, relief);
                        builder.box(startA - 9, -30, -9, shape.front() + 4, 110, 9, Blocks.AIR);
                        builder.box(shape.front(), startY - 2, -4, shape.front() + 3, startY, 4,
                                Blocks.DEEPSLATE_BRICKS);
                        builder.siteEntrance(shape);
                    }
                    for (int direction : new int[]{-1, 1}) {
                        // Direction 1 starts on the landing four blocks past the entrance end and
                        // walks to the pad; direction -1 walks the reverse, and each run starts
                        // one block above the floor of its starting column.
                        int fromA = direction == 1 ? startA - 4 : shape.front() + 2;
                        int toA = direction == 1 ? shape.front() + 2 : startA - 4;
                        int floor = direction == 1 ? slopeEntrance.endY() : startY;
                        who.setPos(site.worldX(fromA, 0) + .5, site.y() + floor + 1,
                                site.worldZ(fromA, 0) + .5);
                        who.setOnGround(true);
                        who.getAbilities().flying = false;
                        who.noPhysics = false;
                        // Moves one eighth of a block per tick along the site's a axis, converted
                        // to world space for any rotation, with a downward component that keeps
                        // the player pressed onto the floor while move steps it up over slabs and
                        // stairs.
                        Vec3 input = new Vec3((site.worldX(fromA + direction, 0) - site.worldX(fromA, 0)) * .125,
                                -.2, (site.worldZ(fromA + direction, 0) - site.worldZ(fromA, 0)) * .125);
                        // Eight ticks per block put the nominal path end exactly on toA, so a
                        // player held back by a full-block rise falls short of the 0.3 tolerance;
                        // for example, the 42 blocks from startA-4 to front+2 take 336 ticks.
                        int ticks = Math.abs(toA - fromA) * 8;
                        for (int tick = 0; tick < ticks; tick++) who.move(MoverType.SELF, input);
                        double shortfall = Math.hypot(who.getX() - (site.worldX(toA, 0) + .5),
                                who.getZ() - (site.worldZ(toA, 0) + .5));
                        h.assertTrue(shortfall < .3, "No-jump access traversal: shape=" + shape +
                                " rotation=" + rotation + " slope=" + slope + " direction=" + direction +
                                " shortfall=" + shortfall);
                        moved++;
                    }
                }
        Moria.LOG.info("MORIA ACCESS STEPS PASS: {} player traversals, seven access layouts, both slopes and four rotations, no jumps", moved);
        h.succeed();
    }
    private AccessStepsIntegration() {}
}
