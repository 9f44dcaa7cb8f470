/*
 * Writes the throne hall into an AncientSites.Builder as box and block placements in local
 * coordinates: a runs along the nave, y is up, and z runs across the nave, centred on z = 0.
 * generate calls the steps in a fixed order. shell first fills a solid brick block and hollows out
 * the vaulted interior, and each later step paints over what came before, so the later step wins
 * wherever two overlap. The vault profile, the ARENA_* bounds and BAYS are shared so that ribs,
 * chains, columns and alcoves land on the carved ceiling and walls. Mirrored features loop over
 * side = -1 and 1 and multiply their z offsets by it.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builds the throne hall: the vaulted nave with its colonnade and relief
 * alcoves, the entrance arch, the throne dais and the treasury behind it.
 */
final class ThroneArchitecture {

    /**
     * Order matters. shell must run first because it fills the whole volume with brick. Its
     * carving starts at y 1, so floor then retiles the y 0 layer that is still solid. The dais,
     * threshold and treasury later replace parts of the floor and walls.
     */
    static void generate(AncientSites.Builder b) {
        shell(b);
        floor(b);
        colonnade(b);
        reliefs(b);
        // Cornice bands running the length of both walls.
        for (int side : new int[]{-1, 1}) {
            // The cornice sits at z = ±26, just inside the last carved row at ±27. It is laid
            // after the columns, so its froglights at z = ±25, y 25 replace capital blocks where a
            // column's capital reaches that row.
            b.box(-52, 24, side * 26, 55, 25, side * 26, Blocks.POLISHED_ANDESITE);
            b.box(-52, 26, side * 27, 55, 26, side * 27, Blocks.CHISELED_DEEPSLATE);
            for (int a = -50; a <= 50; a += 5) b.set(a, 25, side * 25, Blocks.OCHRE_FROGLIGHT);
        }
        chandeliers(b);
        threshold(b);
        dais(b);
        treasury(b);
        ThroneVault.generate(b);
        // Loot cache near the entrance.
        b.loot(-42, 1, 25, "watch", 40);
    }

    /**
     * The carved hall runs from ARENA_FRONT - 8 = -52 to ARENA_BACK + 25 = 55 along a, and out to
     * ±(ARENA_HALF_WIDTH + 10) = ±27 across z. Columns stand at ±(ARENA_HALF_WIDTH + 5) = ±22, and
     * changing a constant moves every feature derived from it.
     */
    static final int ARENA_FRONT = -44;
    static final int ARENA_BACK = 30;
    static final int ARENA_HALF_WIDTH = 17;

    /**
     * These are the six column positions along a, 16 apart. The alcoves in reliefs sit 8 further
     * on, halfway between bays.
     */
    private static final int[] BAYS = {-42, -26, -10, 6, 22, 38};

    /**
     * This is the ceiling height across the nave: a downward parabola using integer division. z =
     * 0 gives 38, z = ±17 gives 38 - 289/60 = 34, and z = ±27 gives 38 - 12 = 26. shell carves up
     * to this height, rib takes its top two blocks, and chandelier chains climb to it.
     */
    static int vault(int z) {
        return 38 - (z * z) / 60;
    }

    /**
     * Turns a state by the Rotation whose ordinal is b.s.rotation(), so direction-dependent
     * properties such as bar connections follow the builder's rotation setting. The index must be
     * 0 to 3.
     */
    private static BlockState rotate(AncientSites.Builder b, BlockState s) {
        return s.rotate(Rotation.values()[b.s.rotation()]);
    }

    /**
     * Places the bottom-half form of a slab. The block must carry SlabBlock.TYPE, or setValue
     * throws.
     */
    private static void slab(AncientSites.Builder b, int a, int y, int z, Block slab) {
        b.set(a, y, z, slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    /**
     * Builds a mirrored box. z1 and z2 are given as positive-side offsets, multiplied by side,
     * then sorted so box gets min before max. For side = -1, z1 = 6 and z2 = 10, the box spans z
     * -10 to -6.
     */
    private static void cross(AncientSites.Builder b, int side, int a1, int y1,
                              int z1, int a2, int y2, int z2, Block block) {
        b.box(a1, y1, Math.min(side * z1, side * z2), a2, y2, Math.max(side * z1, side * z2), block);
    }

    private static void shell(AncientSites.Builder b) {
        // This solid brick block reaches a layer or two past the interior on every face: a
        // -54..57, y -2..40, z -29..29.
        b.box(-54, -2, -29, 57, 40, 29, Blocks.DEEPSLATE_BRICKS);
        for (int z = -(ARENA_HALF_WIDTH + 10); z <= ARENA_HALF_WIDTH + 10; z++) {
            // Each z row is hollowed from y 1 up to vault(z) inclusive, which forms the curved
            // ceiling.
            b.box(ARENA_FRONT - 8, 1, z, ARENA_BACK + 25, vault(z), z, Blocks.AIR);
        }
    }

    private static void floor(AncientSites.Builder b) {
        // Both loops are clipped to the builder's minA..maxA and minB..maxB window, with the B
        // bounds limiting z, so positions outside it are never visited.
        for (int a = Math.max(ARENA_FRONT - 8, b.minA); a <= Math.min(ARENA_BACK + 25, b.maxA); a++) {
            for (int z = Math.max(-(ARENA_HALF_WIDTH + 10), b.minB); z <= Math.min(ARENA_HALF_WIDTH + 10, b.maxB); z++) {
                int az = Math.abs(z);
                int diamond = Math.abs(a + 8) + az;
                Block surface = Blocks.DEEPSLATE_TILES;
                // Each test below can overwrite the one before it, so priority rises downwards.
                // The order is base tiles, then andesite lines every 10 along a and at |z| 18 and
                // 26, then deepslate lines at a ≡ 1 (mod 10) and |z| 17, then the red runner (|z|
                // ≤ 2) edged in blackstone at |z| 3.
                if (Math.floorMod(a, 10) == 0 || az == ARENA_HALF_WIDTH + 1 || az == ARENA_HALF_WIDTH + 9) {
                    surface = Blocks.POLISHED_ANDESITE;
                }
                if (Math.floorMod(a, 10) == 1 || az == ARENA_HALF_WIDTH) {
                    surface = Blocks.POLISHED_DEEPSLATE;
                }
                if (az <= 2) surface = Blocks.DYED_TERRACOTTA.red();
                if (az == 3) surface = Blocks.POLISHED_BLACKSTONE;
                // diamond is the taxicab distance from (a = -8, z = 0), which gives a medallion of
                // radius 13 over the runner, with andesite rings at 9 and 13. Gold marks ring 12
                // where it crosses the five-wide axes: a = -8, z = 12 has diamond 12 and |a + 8| =
                // 0, so it is gold. A chiseled cross fills the centre out to 5.
                if (diamond <= 13) {
                    surface = diamond == 13 || diamond == 9 ? Blocks.POLISHED_ANDESITE : Blocks.POLISHED_BLACKSTONE;
                    if (diamond == 12 && (az <= 2 || Math.abs(a + 8) <= 2)) surface = Blocks.GOLD_BLOCK;
                    if (diamond <= 5 && (az <= 1 || Math.abs(a + 8) <= 1)) surface = Blocks.CHISELED_DEEPSLATE;
                }
                b.set(a, 0, z, surface);
                // This is applied last, so each point where both a and z are multiples of 5
                // becomes a froglight, even inside the medallion. For example, a = -10, z = 0
                // would otherwise be chiseled deepslate.
                if (Math.floorMod(a, 5) == 0 && Math.floorMod(z, 5) == 0) b.set(a, 0, z, Blocks.OCHRE_FROGLIGHT);
            }
        }
    }

    private static void colonnade(AncientSites.Builder b) {
        for (int a : BAYS) {
            for (int side : new int[]{-1, 1}) column(b, a, side);
            rib(b, a);
        }
    }

    private static void column(AncientSites.Builder b, int a, int side) {
        // The plinth, the bands at y 3, 12 and 23, and the capital are wider than the 3×3 basalt
        // shaft. So the bands stick out one block all round.
        int z = side * (ARENA_HALF_WIDTH + 5);
        b.box(a - 2, 1, z - 2, a + 2, 2, z + 2, Blocks.CHISELED_DEEPSLATE);
        b.box(a - 1, 3, z - 1, a + 1, 23, z + 1, Blocks.POLISHED_BASALT);
        for (int y : new int[]{3, 12, 23}) {
            b.box(a - 2, y, z - 2, a + 2, y, z + 2, Blocks.POLISHED_ANDESITE);
        }
        b.box(a - 3, 24, z - 3, a + 3, 25, z + 3, Blocks.POLISHED_DEEPSLATE);
        for (int da : new int[]{-2, 2}) {
            for (int dz : new int[]{-2, 2}) {
                b.set(a + da, 2, z + dz, Blocks.OCHRE_FROGLIGHT);
                b.set(a + da, 12, z + dz, Blocks.OCHRE_FROGLIGHT);
                b.set(a + da, 25, z + dz, Blocks.OCHRE_FROGLIGHT);
            }
        }
        // Caged lamps on the inward face: a froglight flanked by iron bars.
        for (int y : new int[]{7, 16, 22}) {
            // cz is two blocks from the column axis toward the nave centre, just outside the
            // shaft. For example, z = 22 on side 1 gives cz = 20.
            int cz = z - side * 2;
            b.set(a, y - 1, cz, Blocks.CHISELED_POLISHED_BLACKSTONE);
            b.set(a, y, cz, Blocks.OCHRE_FROGLIGHT);
            slab(b, a, y + 1, cz, Blocks.POLISHED_BLACKSTONE_SLAB);
            for (int da : new int[]{-1, 1}) {
                // The bars sit either side of the lamp along a, with their east and west
                // connections set before rotation.
                b.set(a + da, y, cz, bars(b, Direction.Axis.X));
            }
        }
        for (int da : new int[]{-3, 3}) {
            slab(b, a + da, 26, z, Blocks.POLISHED_ANDESITE_SLAB);
        }
    }

    /**
     * Sets both connections on one axis explicitly, then rotates: X sets east and west, and any
     * other axis sets north and south.
     */
    private static BlockState bars(AncientSites.Builder b, Direction.Axis axis) {
        BlockState s = Blocks.IRON_BARS.defaultBlockState();
        s = axis == Direction.Axis.X
                ? s.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)
                : s.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
        return rotate(b, s);
    }

    /** Vault rib with a gold keystone, and the ridge beam. */
    private static void rib(AncientSites.Builder b, int a) {
        // For each z row, the rib fills the two topmost carved blocks, vault(z) - 1 and vault(z),
        // three wide. Below it is a stud that is a froglight where |z| is a multiple of 6.
        for (int z = -(ARENA_HALF_WIDTH + 10); z <= ARENA_HALF_WIDTH + 10; z++) {
            int y = vault(z);
            b.box(a - 1, y - 1, z, a + 1, y, z, Blocks.POLISHED_ANDESITE);
            b.set(a, y - 2, z, Math.abs(z) % 6 == 0 ? Blocks.OCHRE_FROGLIGHT : Blocks.CHISELED_DEEPSLATE);
        }
        b.box(ARENA_FRONT - 8, 37, 0, ARENA_BACK + 25, 38, 0, Blocks.POLISHED_DEEPSLATE);
        // The keystone at y 36 replaces the z = 0 stud just placed, which had been a froglight
        // since 0 % 6 == 0.
        b.set(a, 36, 0, Blocks.GOLD_BLOCK);
    }

    /** Relief alcoves in cut stone and red terracotta along both flanks. */
    private static void reliefs(AncientSites.Builder b) {
        for (int a : new int[]{-34, -18, -2, 14, 30, 46}) {
            for (int side : new int[]{-1, 1}) alcove(b, a, side);
        }
    }

    private static void alcove(AncientSites.Builder b, int a, int side) {
        // wallZ = ±27 is the outermost carved row. The recess cuts one block into the brick at |z|
        // 28 for a ±5, y 4–21, and the terracotta backing replaces the shell's last layer at |z|
        // 29.
        int wallZ = side * (ARENA_HALF_WIDTH + 10);
        cross(b, side, a - 5, 4, ARENA_HALF_WIDTH + 10, a + 5, 21, ARENA_HALF_WIDTH + 11, Blocks.AIR);
        for (int d = -5; d <= 5; d++) {
            // height = 23 - |d| forms a gable: 23 at the centre and 18 at d = ±5. The andesite and
            // chiseled blocks trace it at |z| 28, and where the gable rises past the recess top at
            // y 21 they are set into the brick.
            int height = 23 - Math.abs(d);
            b.box(a + d, 4, side * (ARENA_HALF_WIDTH + 12), a + d, height, side * (ARENA_HALF_WIDTH + 12),
                    Blocks.DYED_TERRACOTTA.red());
            b.set(a + d, height, side * (ARENA_HALF_WIDTH + 11), Blocks.POLISHED_ANDESITE);
            b.set(a + d, height + 1, side * (ARENA_HALF_WIDTH + 11), Blocks.CHISELED_DEEPSLATE);
            slab(b, a + d, 4, side * (ARENA_HALF_WIDTH + 11), Blocks.DEEPSLATE_TILE_SLAB);
        }
        for (int d : new int[]{-6, 6}) {
            // The pilasters stand on the hall side at |z| 27, one block beyond the recess's a ±5.
            b.box(a + d, 1, wallZ, a + d, 19, wallZ, Blocks.POLISHED_ANDESITE);
        }
        b.box(a, 8, side * (ARENA_HALF_WIDTH + 11), a, 17, side * (ARENA_HALF_WIDTH + 11), Blocks.POLISHED_BASALT);
        b.box(a - 3, 14, side * (ARENA_HALF_WIDTH + 11), a + 3, 16, side * (ARENA_HALF_WIDTH + 11), Blocks.POLISHED_ANDESITE);
        b.set(a, 17, side * (ARENA_HALF_WIDTH + 11), Blocks.GOLD_BLOCK);
        for (int d : new int[]{-4, 4}) {
            for (int y : new int[]{5, 12, 19}) {
                b.set(a + d, y, side * (ARENA_HALF_WIDTH + 11), Blocks.OCHRE_FROGLIGHT);
            }
        }
        for (int d : new int[]{-3, 3}) {
            b.set(a + d, 2, wallZ, Blocks.CHISELED_DEEPSLATE);
            b.set(a + d, 3, wallZ, Blocks.LANTERN);
        }
    }

    /** Chandeliers hanging from the vault along the nave. */
    private static void chandeliers(AncientSites.Builder b) {
        // -34, -2 and 30 are all alcove positions, so each chandelier hangs between bays rather
        // than under a keystone. Its central chain reaches y 36, just below the ridge beam.
        for (int a : new int[]{ARENA_FRONT + 10, -2, ARENA_BACK}) {
            b.box(a, 24, 0, a, 36, 0, Blocks.IRON_CHAIN);
            // Each pass lays one block of each arm of the centre cross and of the four sides of a
            // 9×9 ring at y 23, with froglights at the ring corners. Where a cross end meets the
            // ring, the later pass overwrites the earlier one.
            for (int d = -4; d <= 4; d++) {
                b.set(a + d, 23, 0, Blocks.POLISHED_BLACKSTONE);
                b.set(a, 23, d, Blocks.POLISHED_BLACKSTONE);
                for (int side : new int[]{-1, 1}) {
                    b.set(a + d, 23, side * 4, Math.abs(d) % 4 == 0 ? Blocks.OCHRE_FROGLIGHT : Blocks.CHISELED_POLISHED_BLACKSTONE);
                    b.set(a + side * 4, 23, d, Math.abs(d) % 4 == 0 ? Blocks.OCHRE_FROGLIGHT : Blocks.CHISELED_POLISHED_BLACKSTONE);
                }
            }
            b.set(a, 23, 0, Blocks.OCHRE_FROGLIGHT);
            for (int da : new int[]{-4, 4}) {
                for (int dz : new int[]{-4, 4}) {
                    b.set(a + da, 22, dz, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
                    // The corner chains run from y 24 to vault(±4) = 38 - 16/60 = 38, the top
                    // carved block.
                    b.box(a + da, 24, dz, a + da, vault(dz), dz, Blocks.IRON_CHAIN);
                }
            }
        }
    }

    private static void threshold(AncientSites.Builder b) {
        // a = -50 is the inner edge of the three-deep arch band, which spans a -52 to -50.
        int a = ARENA_FRONT - 6;

        // Stepped arch band over the entrance.
        for (int z = -(ARENA_HALF_WIDTH - 4); z <= ARENA_HALF_WIDTH - 4; z++) {
            // y = 23 - |z| steps the band down one block per row outward, from 23 at z = 0 to 10
            // at z = ±13, with its stud two blocks above.
            int y = 23 - Math.abs(z);
            b.box(ARENA_FRONT - 8, y, z, a, y + 1, z, Blocks.POLISHED_ANDESITE);
            b.set(a, y + 2, z, Math.abs(z) % 4 == 0 ? Blocks.OCHRE_FROGLIGHT : Blocks.CHISELED_DEEPSLATE);
        }
        for (int side : new int[]{-1, 1}) {
            b.box(ARENA_FRONT - 8, 1, side * (ARENA_HALF_WIDTH - 5), a, 12, side * (ARENA_HALF_WIDTH - 5), Blocks.POLISHED_BASALT);
            // The door leaves are dark oak two deep at |z| 6–10, y 1–10. The froglight row at y 10
            // then replaces their top layer.
            cross(b, side, ARENA_FRONT - 8, 1, 6, ARENA_FRONT - 7, 10, 10, Blocks.DARK_OAK_PLANKS);
            for (int y : new int[]{2, 8}) {
                cross(b, side, a, y, 6, a, y, 10, Blocks.CHISELED_POLISHED_BLACKSTONE);
            }
            b.set(a, 6, side * 8, Blocks.OCHRE_FROGLIGHT);
            cross(b, side, ARENA_FRONT - 8, 10, 6, ARENA_FRONT - 7, 10, 10, Blocks.OCHRE_FROGLIGHT);
        }

        // This is cut last, so it clears whatever the steps above left in a -54..-49, |z| ≤ 4, y
        // 1–10. Starting at -54 takes it through the two front brick layers.
        b.box(ARENA_FRONT - 10, 1, -4, ARENA_FRONT - 5, 10, 4, Blocks.AIR); // entrance opening
        for (int z : new int[]{-3, 0, 3}) b.set(ARENA_FRONT - 8, 0, z, Blocks.OCHRE_FROGLIGHT);
    }

    /** The stepped dais with the throne, the sigil wall behind it and the two sentinels. */
    private static void dais(AncientSites.Builder b) {
        for (int step = 0; step < 5; step++) {
            // Step s fills a 32+s..51, y 0..s, |z| ≤ 13-s, so each step rises one and narrows one
            // per side. Step 2, for example, spans a 34–51 and |z| ≤ 11 up to y 2, and the top at
            // y 4 covers a 36–51, |z| ≤ 9.
            b.box(32 + step, 0, -13 + step, 51, step, 13 - step, Blocks.POLISHED_DEEPSLATE);
            for (int z = -13 + step; z <= 13 - step; z++) {
                b.set(32 + step, step, z, Math.abs(z) % 5 == 0 ? Blocks.OCHRE_FROGLIGHT : Blocks.POLISHED_ANDESITE);
            }
        }
        for (int a : new int[]{40, 45, 50}) {
            for (int z : new int[]{-8, -5, 0, 5, 8}) b.set(a, 4, z, Blocks.OCHRE_FROGLIGHT);
        }
        for (int a : new int[]{40, 45, 50}) {
            // These lights at |z| 11, y 2 lie on step 2's exposed tread, beyond step 3's |z| ≤ 10.
            for (int z : new int[]{-11, 11}) b.set(a, 2, z, Blocks.OCHRE_FROGLIGHT);
        }
        // Throne seat and red terracotta back.
        b.box(45, 5, -3, 49, 7, 3, Blocks.CHISELED_DEEPSLATE);
        b.box(43, 5, -3, 44, 5, 3, Blocks.POLISHED_DEEPSLATE);
        b.box(44, 6, -3, 44, 6, 3, Blocks.POLISHED_DEEPSLATE);
        // The lights climb the seat front: y is 5 for a = 43, 6 for a = 44, and 7 for a = 46 and
        // 48, the top layer of the step, the riser and the seat.
        for (int a : new int[]{43, 44, 46, 48}) for (int z : new int[]{-2, 2}) b.set(a, a == 43 ? 5 : a == 44 ? 6 : 7, z, Blocks.OCHRE_FROGLIGHT);
        b.box(49, 8, -3, 50, 17, 3, Blocks.CHISELED_DEEPSLATE);
        b.box(45, 8, -4, 49, 9, -4, Blocks.POLISHED_DEEPSLATE);
        b.box(45, 8, 4, 49, 9, 4, Blocks.POLISHED_DEEPSLATE);
        for (int z : new int[]{-4, 4}) {
            b.set(47, 9, z, Blocks.OCHRE_FROGLIGHT);
            b.box(50, 8, z, 51, 19, z, Blocks.POLISHED_ANDESITE);
            b.set(50, 20, z, Blocks.GOLD_BLOCK);
        }
        b.box(49, 10, -2, 49, 16, 2, Blocks.DYED_TERRACOTTA.red());
        b.set(49, 15, 0, Blocks.GOLD_BLOCK);
        b.box(50, 18, -3, 51, 20, 3, Blocks.CHISELED_DEEPSLATE);
        b.box(50, 21, -1, 51, 22, 1, Blocks.GOLD_BLOCK);
        for (int z : new int[]{-3, 0, 3}) b.set(49, 17, z, Blocks.OCHRE_FROGLIGHT);
        // This pass replaces the gold blocks set at (50, 20, ±4) above with froglights.
        for (int z : new int[]{-4, 0, 4}) b.set(50, 20, z, Blocks.OCHRE_FROGLIGHT);
        b.box(50, 22, -1, 51, 22, 1, Blocks.OCHRE_FROGLIGHT);

        // Diamond sigil on the back wall behind the throne.
        for (int z = -16; z <= 16; z++) {
            for (int y = 10; y <= 35; y++) {
                // diamond is the taxicab distance from (y = 24, z = 0) on the back wall at a = 55.
                // Ring 11 is froglight, rings 12 and 16 are andesite, the inside is blackstone and
                // the outside is tiles. For example, z = 5, y = 30 gives 5 + 6 = 11, a froglight.
                int diamond = Math.abs(z) + Math.abs(y - 24);
                Block s = diamond == 11 ? Blocks.OCHRE_FROGLIGHT
                        : diamond == 12 || diamond == 16 ? Blocks.POLISHED_ANDESITE
                        : diamond < 11 ? Blocks.POLISHED_BLACKSTONE : Blocks.DEEPSLATE_TILES;
                b.set(55, y, z, s);
                if (y == 35 && Math.abs(z) % 5 == 0) b.set(55, y, z, Blocks.OCHRE_FROGLIGHT);
            }
        }
        for (int side : new int[]{-1, 1}) sentinel(b, side);
    }

    private static void sentinel(AncientSites.Builder b, int side) {
        // The sentinels stand at z = ±20 on the hall floor, outside the dais's |z| ≤ 13. Offsets
        // multiplied by side, such as the staff at z + side * 4, put those details on the
        // wall-facing flank.
        int z = side * 20;
        b.box(50, 1, z - 3, 54, 3, z + 3, Blocks.CHISELED_DEEPSLATE);
        for (int dz : new int[]{-2, 2}) {
            b.box(51, 4, z + dz, 53, 8, z + dz, Blocks.POLISHED_BASALT);
            b.set(50, 3, z + dz, Blocks.OCHRE_FROGLIGHT);
        }
        b.box(51, 9, z - 2, 54, 15, z + 2, Blocks.POLISHED_DEEPSLATE);
        b.box(50, 13, z - 3, 53, 16, z + 3, Blocks.CHISELED_POLISHED_BLACKSTONE);
        b.box(50, 17, z - 2, 53, 20, z + 2, Blocks.POLISHED_ANDESITE);
        for (int dz : new int[]{-3, 3}) b.set(52, 16, z + dz, Blocks.OCHRE_FROGLIGHT);
        // Calcite face and basalt crown.
        b.box(49, 15, z - 1, 50, 18, z + 1, Blocks.CALCITE);
        b.set(49, 14, z, Blocks.CALCITE);
        b.box(50, 21, z - 3, 53, 21, z + 3, Blocks.POLISHED_BASALT);
        b.box(51, 22, z - 2, 53, 23, z + 2, Blocks.POLISHED_BASALT);
        for (int dz : new int[]{-1, 1}) b.set(49, 19, z + dz, Blocks.OCHRE_FROGLIGHT);
        b.box(50, 5, z + side * 4, 50, 18, z + side * 4, Blocks.POLISHED_BASALT);
        b.box(49, 16, Math.min(z + side * 3, z + side * 5), 50, 19, Math.max(z + side * 3, z + side * 5), Blocks.POLISHED_ANDESITE);
        for (int y : new int[]{9, 14, 22}) b.set(54, y, z, Blocks.OCHRE_FROGLIGHT);
    }

    private static void treasury(AncientSites.Builder b) {
        b.room(72, 0, 0, 26, 15, 24);
        // The passage starts at a = 53, between the dais and the back wall, and runs through the
        // brick at 56–57. It has a brick floor at y -1..0 and is cleared at y 1–8 for |z| ≤ 3,
        // staying below the sigil, which starts at y 10.
        b.box(ARENA_BACK + 23, -1, -3, ARENA_BACK + 32, 0, 3, Blocks.DEEPSLATE_BRICKS);
        b.box(ARENA_BACK + 23, 1, -3, ARENA_BACK + 32, 8, 3, Blocks.AIR);
        for (int side : new int[]{-1, 1}) {
            // The gateway frame stands at a = 58, with pillars at |z| 4 and side panels at |z| 5.
            b.box(ARENA_BACK + 28, 1, side * 4, ARENA_BACK + 28, 9, side * 4, Blocks.CHISELED_POLISHED_BLACKSTONE);
            b.set(ARENA_BACK + 28, 2, side * 4, Blocks.GOLD_BLOCK);
            b.set(ARENA_BACK + 28, 8, side * 4, Blocks.GOLD_BLOCK);
            b.box(ARENA_BACK + 28, 3, side * 5, ARENA_BACK + 28, 6, side * 5, Blocks.POLISHED_ANDESITE);
            b.set(ARENA_BACK + 28, 4, side * 5, Blocks.OCHRE_FROGLIGHT);
        }
        b.box(ARENA_BACK + 28, 9, -4, ARENA_BACK + 28, 10, 4, Blocks.CHISELED_DEEPSLATE);
        b.set(ARENA_BACK + 28, 9, 0, Blocks.GOLD_BLOCK);
        for (int a = ARENA_BACK + 25; a <= ARENA_BACK + 50; a += 5) {
            for (int z = -10; z <= 10; z += 5) {
                // Floor lights sit on a 5-grid from a 55 to 80. At a = 55, inside the passage,
                // only z = 0 passes |z| ≤ 3; from a = 60 on, every grid point is lit.
                if (a >= ARENA_BACK + 30 || Math.abs(z) <= 3) b.set(a, 0, z, Blocks.OCHRE_FROGLIGHT);
            }
        }
        // Basalt pillar pairs stand at |z| 10, with an andesite beam across at y 12, at a = 62, 72
        // and 82.
        for (int a : new int[]{ARENA_BACK + 32, ARENA_BACK + 42, ARENA_BACK + 52}) {
            for (int side : new int[]{-1, 1}) {
                b.box(a, 1, side * 10, a, 11, side * 10, Blocks.POLISHED_BASALT);
                b.set(a, 5, side * 9, Blocks.OCHRE_FROGLIGHT);
            }
            b.box(a, 12, -10, a, 12, 10, Blocks.POLISHED_ANDESITE);
        }
        for (int z : new int[]{-8, 0, 8}) {
            // Three chests sit at a = 80, z = -8, 0 and 8. The last argument is z + 10, giving 2,
            // 10 and 18.
            b.loot(ARENA_BACK + 50, 1, z, "throne", z + 10);
        }
    }

    private ThroneArchitecture() {}
}
