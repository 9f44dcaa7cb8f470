/*
 * Places the watch site's blocks in site-local coordinates: a along the bridge, z across it and y
 * from the site floor. generate builds the arched span and its approach path, clipped to the
 * builder's minA..maxA, then the access steps, four corner towers with loot and two gateways.
 * tower builds one tower's shell, windows, crown, stairs and doorway. Later placements overwrite
 * earlier ones, so the order of calls decides what stands.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Block placement for the watch site: the bridge, its path and the four
 * corner towers.
 */
final class WatchArchitecture {
    static void generate(AncientSites.Builder b) {
        int span = WatchLayout.halfSpan(b.s), edge = WatchLayout.end(b.s);
        // Each side gets a four-high pier from archY at z ±5 with a chiseled block outside it, and
        // every 12th a adds a brick column between arch + 4 and y -3. The deck is bricks from y -3
        // to -1.
        for (int a = Math.max(-span, b.minA); a <= Math.min(span, b.maxA); a++) {
            int arch = WatchLayout.archY(b.s, a);
            for (int side : new int[] {-1, 1}) {
                b.box(a, arch, 5 * side, a, arch + 3, 5 * side, Blocks.POLISHED_DEEPSLATE);
                b.set(a, arch, 6 * side, Blocks.CHISELED_TUFF_BRICKS);
                if (Math.floorMod(a, 12) == 0) b.box(a, arch + 4, 5 * side, a, -3, 5 * side,
                        Blocks.DEEPSLATE_BRICKS);
            }
            b.box(a, -3, -5, a, -1, 5, Blocks.DEEPSLATE_BRICKS);
        }
        for (int a = Math.max(-edge, b.minA); a <= Math.min(edge, b.maxA); a++) {
            int y = WatchLayout.pathY(b.s, b.terrain, a);
            for (int z = -6; z <= 6; z++) {
                if (Math.abs(a) > span) {
                    // Beyond the span, fill down to the ground under the path.
                    Terrain.Column c = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z));
                    // Math.min keeps at least two blocks of fill under the path even where the
                    // ground is higher.
                    b.box(a, Math.min(y - 2, c.floor() - b.s.y()), z, a, y - 1, z,
                            Blocks.DEEPSLATE_BRICKS);
                }
                b.set(a, y, z, Math.abs(z) == 4 ? Blocks.POLISHED_TUFF : Blocks.POLISHED_DEEPSLATE);
                b.box(a, y + 1, z, a, y + 6, z, Blocks.AIR);
            }
            // The parapet is placed after the headroom is cleared, so it replaces that air at z
            // ±6. Every 16th a holds a chiseled post topped by a lamp.
            for (int side : new int[] {-1, 1}) {
                b.set(a, y + 1, 6 * side, Blocks.DEEPSLATE_BRICKS);
                slab(b, a, y + 2, 6 * side, Blocks.DEEPSLATE_BRICK_SLAB);
                if (Math.floorMod(a, 16) == 0) {
                    b.box(a, y + 1, 6 * side, a, y + 2, 6 * side, Blocks.CHISELED_TUFF_BRICKS);
                    b.set(a, y + 3, 6 * side, lamp(b));
                }
            }
        }
        b.accessSteps(-edge, edge, 3, x -> WatchLayout.pathY(b.s, b.terrain, x));
        int index = 0;
        // Towers sit at both ends of the span, 15 blocks out on each side. Loot indices 0..3 go to
        // (-span,-15), (-span,15), (span,-15) and (span,15), each two blocks into the tower
        // interior.
        for (int end : new int[] {-1, 1}) for (int side : new int[] {-1, 1}) {
            int a = end * span, z = side * 15;
            tower(b, a, z, side);
            b.loot(a + 2, 1, z + 2, "watch", index++);
        }
        for (int a : new int[] {-span + 5, span - 5}) {
            for (int side : new int[] {-1, 1}) b.box(a - 1, 1, 7 * side, a + 1, 10, 7 * side,
                    Blocks.POLISHED_BASALT);
            for (int z = -7; z <= 7; z++) {
                // The stepped lintel (7 - |z|) / 2 gives 11 at z ±7 and ±6, rising to 14 at z 0
                // and ±1. The centre's outer tuff is then swapped for a chiseled block.
                int y = 11 + (7 - Math.abs(z)) / 2;
                b.box(a - 1, y, z, a + 1, y + 1, z, Blocks.DEEPSLATE_TILES);
                b.set(a - 2, y, z, Blocks.POLISHED_TUFF);
            }
            b.set(a - 2, 14, 0, Blocks.CHISELED_TUFF_BRICKS);
        }
    }

    private static Block lamp(AncientSites.Builder b) {
        return b.s.variant() == 2 ? Blocks.COPPER_LANTERN.waxed().weathered()
                : Blocks.COPPER_LANTERN.waxed().exposed();
    }

    private static BlockState rotate(AncientSites.Builder b, BlockState state) {
        // Site rotation 0..3 indexes the Rotation constants in declared order, and any other value
        // throws.
        return state.rotate(Rotation.values()[b.s.rotation()]);
    }

    private static void slab(AncientSites.Builder b, int a, int y, int z, Block block) {
        b.set(a, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    private static void tower(AncientSites.Builder b, int a, int z, int side) {
        // Foundation under the tower footprint, down to the ground.
        for (int x = a - 6; x <= a + 6; x++) for (int c = z - 6; c <= z + 6; c++) if (b.inside(x, c)) {
            Terrain.Column ground = b.terrain.column(b.s.worldX(x, c), b.s.worldZ(x, c));
            b.box(x, Math.min(-2, ground.floor() - b.s.y()), c, x, 0, c, Blocks.DEEPSLATE_BRICKS);
        }
        // The 13 by 13 brick block from y 1 to 20 is hollowed 11 by 11 up to y 19, leaving
        // one-block walls and a roof at y 20 over a polished floor at y 0.
        b.box(a - 6, 1, z - 6, a + 6, 20, z + 6, Blocks.DEEPSLATE_BRICKS);
        b.box(a - 5, 1, z - 5, a + 5, 19, z + 5, Blocks.AIR);
        b.box(a - 5, 0, z - 5, a + 5, 0, z + 5, Blocks.POLISHED_DEEPSLATE);
        for (int dx : new int[] {-6, 6}) for (int dz : new int[] {-6, 6}) {
            b.box(a + dx, 1, z + dz, a + dx, 18, z + dz, Blocks.POLISHED_BASALT);
            b.box(a + dx - 1, 1, z + dz - 1, a + dx + 1, 2, z + dz + 1, Blocks.CHISELED_DEEPSLATE);
        }
        // Windows at y 6 and 13 are four-high, three-wide openings in the dx ±6 walls with bars
        // only in the centre, plus a fully barred window in the outer wall at z + 6 * side. Bar
        // links are set unrotated and then turned with the site.
        for (int y : new int[] {6, 13}) {
            for (int dx : new int[] {-6, 6}) {
                b.box(a + dx, y, z - 1, a + dx, y + 3, z + 1, Blocks.AIR);
                for (int dy = 0; dy < 3; dy++) b.set(a + dx, y + dy, z, rotate(b, Blocks
                        .COPPER_BARS.waxed().weathered().defaultBlockState()
                        .setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true)));
            }
            b.box(a - 1, y, z + 6 * side, a + 1, y + 3, z + 6 * side, Blocks.AIR);
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 3; dy++)
                b.set(a + dx, y + dy, z + 6 * side, rotate(b, Blocks.COPPER_BARS.waxed().weathered()
                        .defaultBlockState().setValue(IronBarsBlock.EAST, true)
                        .setValue(IronBarsBlock.WEST, true)));
        }
        // These bands run around the wall ring, corners included, so they replace the basalt
        // corner columns at y 4 and 18.
        for (int y : new int[] {4, 18}) for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++)
            if (Math.abs(dx) == 6 || Math.abs(dz) == 6) b.set(a + dx, y, z + dz, Blocks.POLISHED_TUFF);
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) if (Math.abs(dx) == 7 || Math.abs(dz) == 7) {
            b.set(a + dx, 19, z + dz, Blocks.DEEPSLATE_TILES);
            b.set(a + dx, 20, z + dz, Blocks.CHISELED_TUFF_BRICKS);
            b.set(a + dx, 21, z + dz, Blocks.DEEPSLATE_BRICKS);
            // Every third crown position, shifted by the salt's low bit, gets a slab instead of a
            // two-high merlon.
            if (Math.floorMod(dx + dz + (int) (b.s.salt() & 1), 3) != 0) b.box(a + dx, 22, z + dz,
                    a + dx, 23, z + dz, Blocks.DEEPSLATE_BRICKS);
            else slab(b, a + dx, 22, z + dz, Blocks.DEEPSLATE_BRICK_SLAB);
        }
        // face is one block outside the wall that faces the bridge, z 8 for the tower at z 15. The
        // chiseled column and trims stand one more block toward the bridge.
        int face = z - 7 * side;
        b.box(a - 2, 9, face, a + 2, 16, face, Blocks.DEEPSLATE_TILES);
        b.box(a, 10, face - side, a, 14, face - side, Blocks.CHISELED_TUFF_BRICKS);
        if (b.s.variant() == 1) {
            b.box(a - 1, 13, face - side, a + 1, 13, face - side, Blocks.POLISHED_TUFF);
            b.set(a - 1, 15, face - side, Blocks.CHISELED_TUFF_BRICKS);
            b.set(a + 1, 15, face - side, Blocks.CHISELED_TUFF_BRICKS);
        } else b.box(a - 2, 14, face - side, a + 2, 15, face - side, Blocks.POLISHED_TUFF);
        // The first flight climbs from y 1 to 10 toward +z at dx -4..-3 onto the y 10 landing at z
        // + 5. The second flight climbs back at dx 3..4 to y 20, and its air boxes open the roof
        // above the top steps.
        for (int step = 0; step < 10; step++) {
            int c = z - 5 + step, y = 1 + step;
            b.box(a - 4, y - 1, c, a - 3, y - 1, c, Blocks.DEEPSLATE_BRICKS);
            b.box(a - 4, y, c, a - 3, y + 4, c, Blocks.AIR);
            for (int dx : new int[] {-4, -3}) b.set(a + dx, y, c, rotate(b, Blocks
                    .DEEPSLATE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH)));
        }
        b.box(a - 4, 10, z + 5, a + 4, 10, z + 5, Blocks.POLISHED_DEEPSLATE);
        for (int step = 0; step < 10; step++) {
            int c = z + 4 - step, y = 11 + step;
            b.box(a + 3, y - 1, c, a + 4, y - 1, c, Blocks.DEEPSLATE_BRICKS);
            b.box(a + 3, y, c, a + 4, y + 4, c, Blocks.AIR);
            for (int dx : new int[] {3, 4}) b.set(a + dx, y, c, rotate(b, Blocks
                    .DEEPSLATE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH)));
        }
        b.set(a - 2, 1, z - 4, Blocks.CHISELED_DEEPSLATE);
        b.set(a - 2, 2, z - 4, lamp(b));
        b.set(a, 11, z + 5, lamp(b));
        if (b.s.variant() > 0) b.set(a + 5, 17, z + 4, Blocks.COBWEB);
        // The doorway to the bridge uses min and max to order the z bounds for either side, so
        // side 1 spans z 6..9, from the parapet line to the tower wall. It is paved at y 0, edged
        // by one-high bricks at dx ±2 and topped by a tuff lintel at y 6.
        b.box(a - 1, 1, Math.min(z - 6 * side, 6 * side), a + 1, 5,
                Math.max(z - 6 * side, 6 * side), Blocks.AIR);
        b.box(a - 2, 0, Math.min(z - 6 * side, 6 * side), a + 2, 0,
                Math.max(z - 6 * side, 6 * side), Blocks.POLISHED_DEEPSLATE);
        for (int dx : new int[] {-2, 2})
            for (int c = 6; c <= 9; c++) b.set(a + dx, 1, c * side, Blocks.DEEPSLATE_BRICKS);
        b.box(a - 2, 6, z - 6 * side, a + 2, 6, z - 6 * side, Blocks.POLISHED_TUFF);
    }

    private WatchArchitecture() { }
}
