/*
 * Builds an underground city as block placements on an AncientSites.Builder, in a frame where a
 * and z are horizontal and y is height. generate runs the vaulted chamber, then two terraces each
 * followed by four homes from CityLayout, then the forehall, street details and monument. Later
 * writes replace earlier ones, so solid fills come first and later carvings open passages through
 * them. Facing-dependent blocks (logs, stairs, fences, beds) are turned by the site's rotation
 * through rotated before placement; slabs and plain blocks go to the builder unchanged.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.SlabType;

final class CityArchitecture {
    /**
     * Order matters: homes must follow the terrace they stand on, and the forehall runs after the
     * chamber and terraces so its air boxes cut through the chamber's west wall and the terrace
     * rails.
     */
    static void generate(AncientSites.Builder b) {
        chamber(b);
        for (int level = 0; level < 2; level++) {
            terrace(b, level);
            for (int i = 0; i < 4; i++) {
                home(b, CityLayout.home(b.s, level, i));
            }
        }
        forehall(b);
        streetDetails(b);
        monument(b);
    }

    /**
     * Rotation.values() has four entries, so b.s.rotation() must be 0..3 or the lookup throws
     * ArrayIndexOutOfBoundsException. Only the state is rotated; coordinates pass through as
     * given.
     */
    private static BlockState rotated(AncientSites.Builder b, BlockState state) {
        return state.rotate(Rotation.values()[b.s.rotation()]);
    }

    private static void beam(AncientSites.Builder b, int a, int y, int z, Direction.Axis axis) {
        b.set(a, y, z, rotated(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis)));
    }

    /**
     * Slabs have no horizontal facing, so this helper skips rotated.
     */
    private static void slab(AncientSites.Builder b, int a, int y, int z, Block block, boolean top) {
        b.set(a, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM));
    }

    private static void stairs(AncientSites.Builder b, int a, int y, int z, Block block, Direction facing) {
        b.set(a, y, z, rotated(b, block.defaultBlockState().setValue(StairBlock.FACING, facing)));
    }

    /**
     * alongA true connects east and west so the rail runs along a; false connects north and south
     * so it runs along z.
     */
    private static void rail(AncientSites.Builder b, int a, int y, int z, boolean alongA) {
        b.set(a, y, z, rotated(b, Blocks.DARK_OAK_FENCE.defaultBlockState()
            .setValue(FenceBlock.EAST, alongA).setValue(FenceBlock.WEST, alongA)
            .setValue(FenceBlock.NORTH, !alongA).setValue(FenceBlock.SOUTH, !alongA)));
    }

    /**
     * y is the lantern's height; its chiseled stand replaces whatever was at y-1.
     */
    private static void lamp(AncientSites.Builder b, int a, int y, int z) {
        b.set(a, y - 1, z, Blocks.CHISELED_DEEPSLATE);
        b.set(a, y, z, Blocks.LANTERN);
    }

    // Height of the elliptical chamber ceiling at the given z.
    private static int vault(int z) {
        // Rises from 65 at z=±44 to 82 at z=0; z=20 gives 17*sqrt(1-0.207)≈15.1, rounded to 15, so
        // 80. Math.max keeps the root's argument non-negative once |z| passes 44.
        return 65 + (int) Math.round(17.0 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(z / 44.0, 2.0))));
    }

    private static void chamber(AncientSites.Builder b) {
        // After each slice is emptied from y 25 up to and including vault(z) and tiled above,
        // brick walls remain at a -26..-25, a 29..31 and z ±44..±45, over a floor from y 22 to 24.
        b.box(-26, 22, -45, 31, 85, 45, Blocks.DEEPSLATE_BRICKS);
        for (int z = -43; z <= 43; z++) {
            b.box(-24, 25, z, 28, vault(z), z, Blocks.AIR);
            b.box(-24, vault(z) + 1, z, 28, 85, z, Blocks.DEEPSLATE_TILES);
        }
        // Each of the five ribs gets an east pilaster with capital and a ceiling band at z and
        // z+1, both at height vault(z).
        for (int z : new int[]{-40, -20, 0, 20, 40}) {
            b.box(27, 24, z - 1, 29, 75, z + 1, Blocks.POLISHED_DEEPSLATE);
            b.box(25, 73, z - 2, 29, 76, z + 2, Blocks.CHISELED_DEEPSLATE);
            for (int a = -24; a <= 28; a++) {
                b.set(a, vault(z), z, Blocks.POLISHED_DEEPSLATE);
                b.set(a, vault(z), z + 1, Blocks.POLISHED_DEEPSLATE);
            }
        }
        for (int z : new int[]{-44, 44}) {
            for (int a : new int[]{-23, -5, 13, 28}) {
                b.box(a, 24, z - 1, a + 1, 68, z + 1, Blocks.POLISHED_DEEPSLATE);
                b.box(a - 1, 67, z - 1, a + 2, 70, z + 1, Blocks.CHISELED_DEEPSLATE);
            }
        }
    }

    private static void terrace(AncientSites.Builder b, int level) {
        // Level 1 sits 22 blocks above level 0; the deck is three blocks thick with its top at y.
        int y = CityLayout.LOWER + level * 22;
        b.box(-24, y - 2, -44, 28, y, 44, Blocks.DEEPSLATE_BRICKS);
        // Only cells inside both the terrace area and the builder's minA..maxA and minB..maxB
        // ranges get the pattern; elsewhere the plain brick from the box stays.
        for (int a = Math.max(-24, b.minA); a <= Math.min(28, b.maxA); a++) {
            for (int z = Math.max(-43, b.minB); z <= Math.min(43, b.maxB); z++) {
                Block block = Blocks.DEEPSLATE_BRICKS;
                // Later rules win: (a=-13, z=0) starts polished as cross street and ends as tile
                // edging, while (a=-10, z=20) ends chiseled.
                if (a >= -12 && a <= -8 || Math.abs(z) <= 2) {
                    block = Blocks.POLISHED_DEEPSLATE;
                }
                if (a == -13 || a == -7 || Math.abs(z) == 3) {
                    block = Blocks.DEEPSLATE_TILES;
                }
                if (a == -10 && Math.floorMod(z, 10) == 0) {
                    block = Blocks.CHISELED_DEEPSLATE;
                }
                b.set(a, y, z, block);
            }
        }
        for (int z = -43; z <= 43; z++) {
            // The west rail stops for |z|≤6, leaving a 13-block gap mid-edge.
            if (Math.abs(z) > 6) {
                rail(b, -24, y + 1, z, false);
            }
            if (level == 1) {
                b.set(-24, y - 2, z, Blocks.POLISHED_DEEPSLATE);
                // Upper level only: columns at a -23..-22 rise from 25 to 43 in groups of three
                // where (z+40) mod 20 is 0..2, e.g. z=-40..-38 and 40..42.
                if (Math.floorMod(z + 40, 20) <= 2) {
                    b.box(-23, 25, z, -22, 43, z, Blocks.POLISHED_DEEPSLATE);
                }
            }
        }
        for (int z : new int[]{-43, 43}) {
            for (int a = -23; a <= 27; a++) {
                rail(b, a, y + 1, z, true);
            }
        }
        for (int z : new int[]{-40, -20, 0, 20, 40}) {
            // No west lamp at z=0, where the rail gap is.
            if (z != 0) {
                lamp(b, -22, y + 2, z);
            }
            lamp(b, -5, y + 2, z);
            if (level == 0) {
                // Lower level only: the plank rows at y 42, 43 and 44 are 1, 2 and 3 blocks long
                // toward negative a, replacing the post's top with a stepped bracket.
                b.box(-2, y + 1, z, -2, 43, z, Blocks.DARK_OAK_LOG);
                for (int n = 0; n < 3; n++) {
                    b.box(-2 - n, 42 + n, z, -2, 42 + n, z, Blocks.DARK_OAK_PLANKS);
                }
            }
        }
        for (int z = -42; z <= 42; z += 4) {
            // z runs -42 to 42 by 4, and the step count (z+42)/4 alternates the light: z=-42 puts
            // it at a=-7, z=-38 at a=-13, each replacing the tile edging there.
            int a = Math.floorMod((z + 42) / 4, 2) == 0 ? -7 : -13;
            b.set(a, y - 1, z, Blocks.SHROOMLIGHT);
            b.set(a, y, z, Blocks.STAINED_GLASS.gray());
        }
        // On the lower level the moss and mushroom go at z+2, which is 38 for the bench at 36 and
        // -34 for the one at -36.
        for (int z : new int[]{-36, 36}) {
            for (int a = -18; a <= -15; a++) {
                slab(b, a, y + 1, z, Blocks.DARK_OAK_SLAB, false);
            }
            b.set(-17, y + 1, z + 1, Blocks.BARREL);
            if (level == 0) {
                b.set(-16, y + 1, z + 2, Blocks.MOSS_BLOCK);
                b.set(-16, y + 2, z + 2, Blocks.POTTED_RED_MUSHROOM);
            }
        }
    }

    private static void home(AncientSites.Builder b, CityLayout.Home h) {
        // f is the front wall's a, the back wall is fixed at a=26, z is the centre line, w the
        // half width and e the wall height above floor y.
        int f = h.front(), z = h.b(), y = h.floor(), w = h.width(), e = h.eaves();
        Block wall = h.style() == 2 ? Blocks.DEEPSLATE_TILES : Blocks.DEEPSLATE_BRICKS;
        b.box(f, y + 1, z - w, 26, y + e, z + w, wall);
        b.box(f + 1, y + 1, z - w + 1, 25, y + e - 1, z + w - 1, Blocks.AIR);
        // Cuts a doorway three wide and four high through the front wall.
        b.box(f, y + 1, z - 1, f + 1, y + 4, z + 1, Blocks.AIR);
        b.set(f, y + 5, z, Blocks.CHISELED_DEEPSLATE);
        for (int side : new int[]{-1, 1}) {
            b.box(f - 1, y + 1, z + side * 2, f - 1, y + 4, z + side * 2, Blocks.POLISHED_DEEPSLATE);
            // Both stairs face the door's centre line (south for z-1, north for z+1) before
            // rotation.
            stairs(b, f - 1, y + 4, z + side, Blocks.DEEPSLATE_BRICK_STAIRS, side < 0 ? Direction.SOUTH : Direction.NORTH);
            for (int a : new int[]{f, 26}) {
                b.box(a, y + 1, z + side * w, a, y + e, z + side * w, Blocks.CHISELED_DEEPSLATE);
            }
            // Windows sit four off centre with a top-slab sill and an east-facing stair hood
            // outside at f-1.
            b.box(f, y + 2, z + side * 4, f, y + 4, z + side * 4, Blocks.GLASS);
            slab(b, f - 1, y + 1, z + side * 4, Blocks.POLISHED_DEEPSLATE_SLAB, true);
            stairs(b, f - 1, y + 5, z + side * 4, Blocks.DEEPSLATE_TILE_STAIRS, Direction.EAST);
            if (h.style() == 1) {
                b.box(f, y + 1, z + side * (w - 1), f, y + e, z + side * (w - 1), Blocks.DARK_OAK_LOG);
            }
        }
        for (int dz = -w - 1; dz <= w + 1; dz++) {
            // rise drops one per block from the centre: with w=5, dz runs -6..6, the ridge slab at
            // dz=0 sits at y+e+7 and the stairs at dz=±6 at y+e+1, one block past each side wall.
            int rise = w + 1 - Math.abs(dz), top = y + e + 1 + rise;
            if (Math.abs(dz) <= w) {
                b.box(f, y + e + 1, z + dz, f, top - 1, z + dz, h.style() == 1 ? Blocks.DARK_OAK_PLANKS : wall);
                b.box(26, y + e + 1, z + dz, 26, top - 1, z + dz, wall);
            }
            // Roof also overhangs one block front and back, from f-1 to 27.
            for (int a = f - 1; a <= 27; a++) {
                if (dz == 0) {
                    slab(b, a, top, z, Blocks.POLISHED_DEEPSLATE_SLAB, false);
                } else {
                    // Stairs face the ridge: south for negative dz, north for positive.
                    stairs(b, a, top, z + dz, h.style() == 0 ? Blocks.DEEPSLATE_BRICK_STAIRS : Blocks.DEEPSLATE_TILE_STAIRS,
                        dz < 0 ? Direction.SOUTH : Direction.NORTH);
                }
            }
            if (Math.abs(dz) <= w) {
                for (int a = f + 1; a <= 25; a++) {
                    slab(b, a, y + e, z + dz, Blocks.DARK_OAK_SLAB, false);
                }
            }
        }
        for (int dz = -w; dz <= w; dz++) {
            // Z-axis logs replace the front wall's top row.
            beam(b, f, y + e, z + dz, Direction.Axis.Z);
        }
        b.box(f, y + e + 2, z, f, y + e + 4, z, Blocks.GLASS);
        for (int side : new int[]{-1, 1}) {
            b.box(f, y + e + 2, z + side, f, y + e + 4, z + side, h.style() == 1 ? Blocks.DARK_OAK_LOG : Blocks.POLISHED_DEEPSLATE);
        }
        b.set(f, y + e + 5, z, Blocks.CHISELED_DEEPSLATE);
        if (h.style() != 2) {
            // Styles 0 and 1 get a porch three blocks deep; style 2 gets only a slab canopy and a
            // standing lamp at z-4.
            int porch = f - 3;
            for (int dz : new int[]{-3, 3}) {
                b.box(porch, y + 1, z + dz, porch, y + 5, z + dz, Blocks.DARK_OAK_LOG);
                for (int a = porch; a < f; a++) {
                    beam(b, a, y + 5, z + dz, Direction.Axis.X);
                }
            }
            for (int dz = -3; dz <= 3; dz++) {
                for (int a = porch; a <= f; a++) {
                    slab(b, a, y + 6, z + dz, Blocks.DARK_OAK_SLAB, false);
                }
            }
            for (int dz = -3; dz <= 3; dz++) {
                beam(b, porch, y + 5, z + dz, Direction.Axis.Z);
            }
            b.set(porch, y + 4, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        } else {
            for (int dz = -3; dz <= 3; dz++) {
                slab(b, f - 1, y + 6, z + dz, Blocks.DEEPSLATE_TILE_SLAB, false);
            }
            lamp(b, f - 2, y + 2, z - 4);
        }
        b.set(22, y + 1, z - 4, Blocks.BARREL);
        b.set(22, y + 2, z - 4, Blocks.BARREL);
        b.set(10, y + 1, z + 4, h.index() % 2 == 0 ? Blocks.CRAFTING_TABLE : Blocks.SMITHING_TABLE);
        b.set(24, y + 1, z + 4, Blocks.FURNACE);
        if (h.style() != 2) {
            // Styles 0 and 1: the flue rises inside from above the furnace, then a 2x2 stack
            // reaches y+e+8 with slabs at y+e+9.
            b.box(24, y + 2, z + 4, 24, y + e - 1, z + 4, Blocks.DEEPSLATE_BRICKS);
            b.box(24, y + e, z + 4, 25, y + e + 8, z + 5, Blocks.DEEPSLATE_BRICKS);
            for (int a = 24; a <= 25; a++) {
                for (int dz = 4; dz <= 5; dz++) {
                    slab(b, a, y + e + 9, z + dz, Blocks.POLISHED_DEEPSLATE_SLAB, false);
                }
            }
        }
        // Rotated once so foot (a=23) and head (a=22) keep the head toward the facing side.
        BlockState bed = rotated(b, Blocks.BED.brown().defaultBlockState().setValue(BedBlock.FACING, Direction.WEST));
        b.set(23, y + 1, z - 2, bed.setValue(BedBlock.PART, BedPart.FOOT));
        b.set(22, y + 1, z - 2, bed.setValue(BedBlock.PART, BedPart.HEAD));
        for (int a = 17; a <= 19; a++) {
            slab(b, a, y + 2, z - 4, Blocks.DARK_OAK_SLAB, true);
        }
        b.set(17, y + 1, z - 4, Blocks.DARK_OAK_FENCE);
        b.set(19, y + 1, z - 4, Blocks.DARK_OAK_FENCE);
        b.set(18, y + 3, z - 4, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
        b.set(25, y + e - 1, z, Blocks.SHROOMLIGHT);
        // The number comes from level and z: level 1 with z=-20 gives 10-20+35=25.
        b.loot(20, y + 1, z + 4, "city", h.level() * 10 + z + 35);
        if (b.s.variant() > 0) {
            b.set(25, y + e - 1, z + w - 1, Blocks.COBWEB);
        }
    }

    private static void forehall(AncientSites.Builder b) {
        b.box(-75, 22, -21, -25, 68, 21, Blocks.DEEPSLATE_BRICKS);
        for (int z = -19; z <= 19; z++) {
            // Roof runs from 66 at z=0 to 61 at z=±19 (7*sqrt(0.0975)≈2.2, rounded to 2). The air
            // reaches a -26..-25, opening the chamber's west wall across |z|≤19.
            int roof = 59 + (int) Math.round(7.0 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(z / 20.0, 2.0))));
            b.box(-73, 25, z, -25, roof, z, Blocks.AIR);
            for (int a : new int[]{-71, -55, -39, -25}) {
                b.set(a, roof, z, Blocks.POLISHED_DEEPSLATE);
            }
        }
        // The entrance opening, nine wide and ten tall, starts one above the floor WorldLayout
        // derives from the site's kind and entrance end.
        int entry = WorldLayout.entranceFloor(WorldLayout.shape(b.s.kind()), b.s.entrance().endY());
        b.box(-75, entry + 1, -4, -71, entry + 10, 4, Blocks.AIR);
        // Nine-wide walkway topped at 46 into the chamber, plus a landing at a -72..-66 spanning z
        // ±18 where both staircases begin.
        b.box(-73, 44, -4, -24, 46, 4, Blocks.DEEPSLATE_BRICKS);
        b.box(-72, 44, -18, -66, 46, 18, Blocks.DEEPSLATE_BRICKS);
        b.box(-73, 47, -4, -24, 52, 4, Blocks.AIR);
        for (int a = -65; a <= -25; a++) {
            for (int z : new int[]{-5, 5}) {
                b.set(a, 46, z, Blocks.POLISHED_DEEPSLATE);
                rail(b, a, 47, z, true);
            }
        }
        // Each corbel widens one block per side per row from 43 to 45; the lamp sets its chiseled
        // base at 47, in the rail line.
        for (int a : new int[]{-69, -53, -37, -25}) {
            for (int z : new int[]{-5, 5}) {
                b.box(a, 25, z, a + 1, 43, z, Blocks.POLISHED_DEEPSLATE);
                for (int n = 0; n < 3; n++) {
                    b.box(a - n, 43 + n, z, a + 1 + n, 43 + n, z, Blocks.CHISELED_DEEPSLATE);
                }
                lamp(b, a, 48, z);
            }
        }
        for (int[] span : new int[][]{{-69, -53}, {-53, -37}, {-37, -25}}) {
            for (int a = span[0]; a <= span[1]; a++) {
                // t maps each span onto -1..1: ends fill from 35, and a=-65 gives t=-0.5, so
                // 35+round(9*0.866)=43.
                double t = 2.0 * (a - span[0]) / (span[1] - span[0]) - 1.0;
                int underside = 35 + (int) Math.round(9.0 * Math.sqrt(Math.max(0.0, 1.0 - t * t)));
                for (int z : new int[]{-5, 5}) {
                    b.box(a, underside, z, a, 43, z, Blocks.POLISHED_DEEPSLATE);
                }
            }
        }
        for (int side : new int[]{-1, 1}) {
            int z = side * 14;
            for (int step = 0; step <= 22; step++) {
                // Step k sits at a=-65+k, y=46-k, descending from 46 to 24 at a=-43.
                int a = -65 + step, y = 46 - step;
                b.box(a, y - 2, z - 2, a, y, z + 2, Blocks.POLISHED_DEEPSLATE);
                b.box(a, y + 1, z - 2, a, y + 5, z + 2, Blocks.AIR);
                // First and last steps stay full blocks; steps 1..21 are west-facing stairs, up
                // the slope.
                if (step > 0 && step < 22) {
                    for (int dz = -2; dz <= 2; dz++) {
                        stairs(b, a, y, z + dz, Blocks.POLISHED_DEEPSLATE_STAIRS, Direction.WEST);
                    }
                }
                for (int dz : new int[]{-3, 3}) {
                    b.set(a, y, z + dz, Blocks.POLISHED_DEEPSLATE);
                    b.set(a, y + 1, z + dz, Blocks.DARK_OAK_FENCE);
                }
                // These lamps replace the outer curb fence with their chiseled base.
                if (step == 4 || step == 10 || step == 16) {
                    lamp(b, a, y + 2, z + side * 3);
                }
            }
            // Lower landing at floor 24 meets the last step at a=-43.
            b.box(-42, 22, z - 3, -25, 24, z + 3, Blocks.POLISHED_DEEPSLATE);
            b.box(-42, 25, z - 3, -24, 30, z + 3, Blocks.AIR);
            for (int a : new int[]{-69, -43, -29}) {
                lamp(b, a, a == -69 ? 48 : 26, z + side * 3);
            }
            for (int a : new int[]{-71, -55, -39, -25}) {
                // Pilasters stand at z=±20, just outside the carved space, with shroomlights on
                // their inner face.
                b.box(a, 25, side * 20, a + 1, 59, side * 20, Blocks.POLISHED_DEEPSLATE);
                b.set(a, 32, side * 19, Blocks.SHROOMLIGHT);
            }
        }
        // Runs after the terraces, clearing chamber wall and rail where walkway and landings meet
        // the chamber.
        b.box(-27, 47, -4, -23, 51, 4, Blocks.AIR);
        for (int z : new int[]{-14, 14}) {
            b.box(-27, 25, z - 2, -23, 29, z + 2, Blocks.AIR);
        }
    }

    private static void monument(AncientSites.Builder b) {
        for (int dy = -6; dy <= 6; dy++) {
            for (int z = -6; z <= 6; z++) {
                int r = dy * dy + z * z;
                // Ring for r 20..36 (dy=0 gives |z| 5..6); the X reaches three out, since 2*3*3=18
                // is under 20 and 2*4*4=32 is not.
                if (r <= 36 && r >= 20) {
                    b.set(28, 70 + dy, z, Blocks.CHISELED_DEEPSLATE);
                }
                if (Math.abs(dy) == Math.abs(z) && r < 20) {
                    b.set(28, 70 + dy, z, Blocks.CALCITE);
                }
            }
        }
        // Replaces the X's centre.
        b.set(28, 70, 0, Blocks.SEA_LANTERN);
        for (int z : new int[]{-20, 20}) {
            b.support(28, z, 24);
        }
    }

    private static void streetDetails(AncientSites.Builder b) {
        for (int da = -2; da <= 2; da++) {
            for (int dz = -2; dz <= 2; dz++) {
                int a = -18 + da, z = 24 + dz;
                // Chebyshev distance 2 forms the rim; the inner 3x3 gets water, whose centre is
                // then replaced.
                if (Math.max(Math.abs(da), Math.abs(dz)) == 2) {
                    b.set(a, 25, z, Blocks.POLISHED_DEEPSLATE);
                    slab(b, a, 26, z, Blocks.POLISHED_DEEPSLATE_SLAB, false);
                } else {
                    b.set(a, 25, z, Blocks.WATER);
                }
            }
        }
        b.set(-18, 25, 24, Blocks.CHISELED_DEEPSLATE);
        b.set(-18, 26, 24, Blocks.SEA_LANTERN);
        slab(b, -18, 27, 24, Blocks.POLISHED_DEEPSLATE_SLAB, false);
        // Corner log posts of a stall on the a -21..-15, z -27..-21 footprint, under the slab roof
        // at 52.
        for (int a : new int[]{-21, -15}) {
            for (int z : new int[]{-27, -21}) {
                b.box(a, 47, z, a, 51, z, Blocks.DARK_OAK_LOG);
            }
        }
        for (int a = -21; a <= -15; a++) {
            for (int z = -27; z <= -21; z++) {
                slab(b, a, 52, z, Blocks.DARK_OAK_SLAB, false);
            }
        }
        for (int z = -27; z <= -21; z++) {
            // Takes the place of the two front post tops and carries the hanging lantern at z=-24.
            beam(b, -15, 51, z, Direction.Axis.Z);
        }
        b.set(-15, 50, -24, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        for (int z = -26; z <= -22; z++) {
            slab(b, -16, 48, z, Blocks.DARK_OAK_SLAB, true);
        }
        for (int z : new int[]{-26, -22}) {
            b.set(-16, 47, z, Blocks.DARK_OAK_FENCE);
        }
        b.set(-20, 47, -25, Blocks.BARREL);
        b.set(-20, 48, -25, Blocks.BARREL);
        b.set(-20, 47, -22, Blocks.HAY_BLOCK);
    }
}
