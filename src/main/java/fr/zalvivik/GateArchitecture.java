/*
 * Builds a symmetric monumental gate in site-local coordinates, where a runs along the road and z
 * across it, with the outer face on the negative-a side. generate levels the ground and lays the
 * road first, because both clear air above them. It then lays foundations and, once for each side
 * -1 and 1, a tower, a low wing, a guardroom, a ramp and a statue, all mirrored across z = 0. The
 * arch comes last, so its platform overwrites the tower blocks it overlaps. The helpers turn
 * directional states to the site's rotation and map local c offsets to one side.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Porte monumentale : nivellement, chaussée, tours, arc central, ailes, salles de garde,
 * escaliers et gardiens, symétriques de part et d'autre de l'axe.
 */
final class GateArchitecture {
    static void generate(AncientSites.Builder b) {
        grade(b);
        approaches(b);

        // Central slab from a -12 to 10 and z -25 to 25, covering the arch and both towers'
        // footprints.
        foundation(b, -12, 10, -25, 25);
        for (int side : new int[] {-1, 1}) {
            // Per-side slab under the ramp, from a 9 to 34; min and max keep the z range ordered,
            // so side -1 gives -24 to -12.
            foundation(b, 9, 34, Math.min(side * 12, side * 24), Math.max(side * 12, side * 24));
            tower(b, side);
            wing(b, side);
            guardroom(b, side);
            stairs(b, side);
            sentinel(b, side);
        }

        arch(b);
        // Posts stand at z ±6, the road's half-width between a -40 and 64, so each one sits on an
        // edge tile at the height pathY gives for that a.
        for (int a : new int[] {-24, 14, 38, 58}) {
            for (int side : new int[] {-1, 1}) {
                int y = GateLayout.pathY(b.s, b.terrain, a);
                int z = side * 6;
                b.box(a, y + 1, z, a, y + 2, z, Blocks.CHISELED_DEEPSLATE);
                b.set(a, y + 3, z, Blocks.LANTERN);
            }
        }

        // Given the same a range as approaches and the same pathY height, so it works on the
        // surface the road laid.
        b.accessSteps(-52, 76, 3, a -> GateLayout.pathY(b.s, b.terrain, a));

        // Both points fall inside a guardroom hollow (a 18 to 34, |z| 25 to 32, y 1 to 8); the
        // trailing 0 and 1 tell the sides apart.
        b.loot(31, 1, -30, "gate", 0);
        b.loot(31, 1, 30, "gate", 1);
    }

    /** Nivelle le terrain autour de la porte ; le raccord remonte progressivement sur 12 blocs. */
    private static void grade(AncientSites.Builder b) {
        for (int a = Math.max(-30, b.minA); a <= Math.min(52, b.maxA); a++) {
            for (int z = Math.max(-50, b.minB); z <= Math.min(50, b.maxB); z++) {
                // Blocks outside the flat zone (a -18 to 40, |z| ≤ 38), taking the largest
                // overshoot on any axis; a = 46, z = 0 gives 6.
                int distance = Math.max(0, Math.max(Math.max(-18 - a, a - 40), Math.abs(z) - 38));
                Terrain.Column c = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z));
                int ground = c.floor() - b.s.y();
                // Scales the ground offset by distance/12: ground -6 at distance 6 gives
                // round(-3.0) = -3, halfway to level 0; at distance 0 top is 0, and from 12 on it
                // equals ground.
                int top = (int) Math.round(ground * Math.min(1.0, distance / 12.0));
                b.box(a, ground, z, a, top, z, Blocks.DEEPSLATE);
                /* Dans la zone plane, tout le volume jusqu'au plafond est dégagé. */
                if (distance == 0) {
                    b.box(a, 1, z, a, c.ceiling() - b.s.y() - 1, z, Blocks.AIR);
                }
            }
        }
    }

    /**
     * Indexes Rotation.values() with the site's rotation, so rotation() must be 0 to 3; states
     * built in local orientation are turned to match the site.
     */
    private static BlockState rotate(AncientSites.Builder b, BlockState s) {
        return s.rotate(Rotation.values()[b.s.rotation()]);
    }

    /**
     * Bottom half only and not rotated, since a slab's half does not depend on facing.
     */
    private static void slab(AncientSites.Builder b, int a, int y, int z, Block block) {
        b.set(a, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    /**
     * facing is written in local coordinates, as if the site were unrotated, and rotate turns it.
     */
    private static void stair(AncientSites.Builder b, int a, int y, int z, Block block, Direction facing) {
        b.set(a, y, z, rotate(b, block.defaultBlockState().setValue(StairBlock.FACING, facing)));
    }

    /**
     * c is a distance from the axis, mapped to z = side * c with the ends ordered; side -1 with c
     * 13 to 22 becomes z -22 to -13.
     */
    private static void cross(AncientSites.Builder b, int side, int startA, int startY, int startC,
            int endA, int endY, int endC, Block block) {
        b.box(
                startA,
                startY,
                Math.min(side * startC, side * endC),
                endA,
                endY,
                Math.max(side * startC, side * endC),
                block);
    }

    /**
     * Fills bricks from one below the ground up to -1 (only -1 when ground is 0 or higher), then
     * caps at 0; ground -5 fills -6 to -1.
     */
    private static void foundation(AncientSites.Builder b, int fromA, int toA, int fromZ, int toZ) {
        for (int a = Math.max(fromA, b.minA); a <= Math.min(toA, b.maxA); a++) {
            for (int z = Math.max(fromZ, b.minB); z <= Math.min(toZ, b.maxB); z++) {
                int ground = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z)).floor() - b.s.y();
                b.box(a, Math.min(ground - 1, -1), z, a, -1, z, Blocks.DEEPSLATE_BRICKS);
                b.set(a, 0, z, Blocks.POLISHED_DEEPSLATE);
            }
        }
    }

    /** Chaussée d'accès et dégagement au-dessus. */
    private static void approaches(AncientSites.Builder b) {
        for (int a = Math.max(-52, b.minA); a <= Math.min(76, b.maxA); a++) {
            int y = GateLayout.pathY(b.s, b.terrain, a);
            // Half-width 6 between a -40 and 64, 8 at the outer ends; the cells at |z| == width
            // get edge tiles.
            int width = a >= -40 && a <= 64 ? 6 : 8;
            for (int z = Math.max(-width, b.minB); z <= Math.min(width, b.maxB); z++) {
                int ground = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z)).floor() - b.s.y();
                // Fills any dip under the road from one below the ground up to y-1; where the
                // ground is higher, only y-1 gets a block.
                b.box(a, Math.min(ground - 1, y - 1), z, a, y - 1, z, Blocks.DEEPSLATE_BRICKS);
                b.set(a, y, z, Math.abs(z) == width ? Blocks.DEEPSLATE_TILES : Blocks.POLISHED_DEEPSLATE);
                int ceiling = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z)).ceiling() - b.s.y() - 1;
                // Clears at least 16 blocks above the road, or up to the column's ceiling when
                // that is higher.
                b.box(a, y + 1, z, a, Math.max(y + 16, ceiling), z, Blocks.AIR);
            }
        }
        // Runs after the road loop, so this full-width strip at a 30 to 34 replaces road blocks
        // there with the level-0 platform.
        foundation(b, 30, 34, -34, 34);
    }

    /** Tour de garde d'un côté de l'arc. */
    private static void tower(AncientSites.Builder b, int side) {
        int h = GateLayout.towerHeight(b.s, side);
        for (int a = -9; a <= 9; a++) {
            for (int c = 10; c <= 25; c++) {
                // Skips the 2x2 corners where |a| ≥ 8 and c is 10, 11, 24 or 25, notching the a -9
                // to 9, c 10 to 25 footprint.
                if (Math.abs(a) < 8 || c > 11 && c < 24) {
                    b.box(a, 1, side * c, a, h - 2, side * c, Blocks.DEEPSLATE_BRICKS);
                    /* Soubassement sculpté et bandeaux sur les faces extérieures. */
                    if (a == -9 || a == 9 || c == 10 || c == 25) {
                        b.box(a, 1, side * c, a, 3, side * c, Blocks.CHISELED_DEEPSLATE);
                        b.set(a, 19, side * c, Blocks.POLISHED_ANDESITE);
                        b.set(a, h - 3, side * c, Blocks.POLISHED_ANDESITE);
                    }
                    slab(b, a, h - 1, side * c, Blocks.DEEPSLATE_TILE_SLAB);
                    /* Créneaux sur le pourtour. */
                    boolean edge = Math.abs(a) >= 7 || c <= 12 || c >= 23;
                    // floorMod keeps negative a correct, cycling two merlons and two gaps: a -9, c
                    // 10 gives 1 (merlon); a -8, c 10 gives 2 (gap).
                    if (edge && Math.floorMod(a + c, 4) < 2) {
                        b.box(a, h, side * c, a, h + 1, side * c, Blocks.DEEPSLATE_TILES);
                    }
                }
            }
        }

        /* Volumes intérieurs et passages. */
        cross(b, side, -6, 1, 13, 6, 18, 22, Blocks.AIR);
        // Spans c 12 to 23, one block wider than the hollow below, so the floor rests on the
        // walls.
        cross(b, side, -6, 20, 12, 6, 20, 23, Blocks.POLISHED_DEEPSLATE);
        cross(b, side, -6, 21, 12, 6, h - 4, 23, Blocks.AIR);
        // Door cuts: a ground door on the +a face, an upper door over c 14 to 16 that lines up
        // with the ramp and its landing at y 20, and a passage through c 9 to 13 onto the arch
        // platform.
        cross(b, side, 6, 1, 19, 10, 5, 21, Blocks.AIR);
        cross(b, side, 6, 21, 14, 10, 25, 16, Blocks.AIR);
        cross(b, side, -4, 21, 9, 4, 25, 13, Blocks.AIR);
        for (int a : new int[] {-7, 7}) {
            for (int c : new int[] {12, 23}) {
                // Pillars at a ±7, c 12 and 23 lie in wall cells that the hollow cuts leave solid.
                b.box(a, 4, side * c, a, h - 4, side * c, Blocks.POLISHED_BASALT);
            }
        }
        // Levels 8 and 14 open the ground-floor hollow and 24 the upper room; each cut runs past
        // the wall (a -10, c 26) to open outside, with bars set mid-wall.
        for (int y : new int[] {8, 14, 24}) {
            cross(b, side, -10, y, 17, -6, y + 2, 17, Blocks.AIR);
            b.box(-8, y, side * 17, -8, y + 2, side * 17, Blocks.IRON_BARS);
            cross(b, side, -1, y, 22, 1, y + 2, 26, Blocks.AIR);
            cross(b, side, -1, y, 24, 1, y + 2, 24, Blocks.IRON_BARS);
        }
        /* Lanternes sur la face extérieure. */
        for (int c : new int[] {13, 23}) {
            // Andesite at y 22 holds each lantern just outside the outer face at a -9.
            b.set(-10, 22, side * c, Blocks.POLISHED_ANDESITE);
            b.set(-10, 23, side * c, Blocks.LANTERN);
        }
        /* Atelier au rez-de-chaussée et lanterne à l'étage. */
        b.set(2, 1, side * 21, Blocks.BARREL);
        b.set(3, 1, side * 21, Blocks.SMITHING_TABLE);
        b.set(2, 2, side * 21, Blocks.LANTERN);
        b.set(-4, 21, side * 21, Blocks.CHISELED_DEEPSLATE);
        b.set(-4, 22, side * 21, Blocks.LANTERN);

    }

    /** Arc central de la porte. */
    private static void arch(AncientSites.Builder b) {
        /* Voussoirs. */
        for (int z = -10; z <= 10; z++) {
            // top = 19 - |z| gives the V-shaped underside: 19 at z 0, 9 at z ±10. All blocks from
            // top to 20 are solid, so the opening narrows upward; Math.max keeps the fill at y 1
            // or above.
            int top = 19 - Math.abs(z);
            b.box(-5, Math.max(1, top), z, 5, 20, z, Blocks.DEEPSLATE_BRICKS);
            for (int a : new int[] {-6, 6}) {
                // Trim on both faces follows the same curve, two blocks high.
                b.box(a, Math.max(1, top), z, a, top + 1, z, Blocks.POLISHED_ANDESITE);
                b.set(a, 20, z, Blocks.CHISELED_DEEPSLATE);
            }
        }

        /* Vantaux de bois cerclés de basalte. */
        for (int side : new int[] {-1, 1}) {
            // Leaves stand at |z| 8, outside the road's half-width of 6, which keeps the roadway
            // clear.
            b.box(-4, 1, side * 8, 4, 10, side * 8, Blocks.DARK_OAK_PLANKS);
            for (int y : new int[] {2, 7, 10}) {
                b.box(-4, y, side * 8, 4, y, side * 8, Blocks.POLISHED_BASALT);
            }
            b.box(-6, 1, side * 10, -6, 8, side * 10, Blocks.POLISHED_ANDESITE);
            for (int z = 8; z <= 10; z++) {
                b.set(-7, 3, side * z, Blocks.CHISELED_DEEPSLATE);
            }
            b.set(-7, 4, side * 9, Blocks.LANTERN);
        }

        /* Herse sous l'arc. */
        for (int z = -6; z <= 6; z++) {
            // Starting at 16 for even |z| and 17 for odd gives a toothed lower edge; north and
            // south connections join the bars along z before rotate turns them.
            for (int y = 16 + Math.abs(z) % 2; y <= 18; y++) {
                b.set(0, y, z, rotate(b, Blocks.IRON_BARS.defaultBlockState()
                        .setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true)));
            }
        }

        /* Plateforme au sommet de l'arc. */
        b.box(-5, 20, -12, 5, 20, 12, Blocks.POLISHED_DEEPSLATE);

        /* Parapets. */
        for (int a : new int[] {-5, 5}) {
            for (int z = -11; z <= 11; z++) {
                // Low north and south sides link the wall pieces along z; the state is then
                // rotated like the bars.
                b.set(a, 21, z, rotate(b, Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState()
                        .setValue(BlockStateProperties.NORTH_WALL, WallSide.LOW)
                        .setValue(BlockStateProperties.SOUTH_WALL, WallSide.LOW)));
                // floorMod handles negative z, giving caps at -10, -5, 0, 5 and 10.
                if (Math.floorMod(z, 5) == 0) {
                    b.set(a, 22, z, Blocks.CHISELED_DEEPSLATE);
                }
            }
        }
        // Each lantern rests on a y 22 cap, since -10, 0 and 10 are multiples of 5.
        for (int z : new int[] {-10, 0, 10}) {
            b.set(-5, 23, z, Blocks.LANTERN);
        }

        /* Fronton sur la face extérieure. */
        b.box(-6, 22, -4, -6, 23, 4, Blocks.DEEPSLATE_TILES);
        b.box(-6, 24, -2, -6, 24, 2, Blocks.POLISHED_ANDESITE);
        b.set(-7, 21, 0, Blocks.CHISELED_DEEPSLATE);
    }

    /** Aile basse en ruine. */
    private static void wing(AncientSites.Builder b, int side) {
        foundation(b, -4, 4, Math.min(side * 25, side * 38), Math.max(side * 25, side * 38));
        int h = GateLayout.wingHeight(b.s, side);
        for (int c = 25; c <= 38; c++) {
            // Steps down past c 32 by integer halves: c 34 loses 1, c 36 loses 2, c 38 loses 3;
            // with h 12, c 38 tops out at 9.
            int top = h - Math.max(0, c - 32) / 2;
            // From c 35 on, a column drops 2 more when Terrain.hash of salt, c and side is a
            // multiple of 3.
            if (c >= 35 && Math.floorMod(Terrain.hash(b.s.salt(), c, side), 3) == 0) {
                top -= 2;
            }
            cross(b, side, -2, 1, c, 2, top, c, Blocks.DEEPSLATE_BRICKS);
            for (int a = -2; a <= 2; a++) {
                slab(b, a, top + 1, side * c, Blocks.DEEPSLATE_BRICK_SLAB);
            }

            /* Créneaux alternés. */
            if ((c % 4) < 2) {
                cross(b, side, -2, top + 1, c, 2, top + 2, c, Blocks.DEEPSLATE_TILES);
            }
            if (c % 5 == 0) {
                // Buttresses at c 25, 30 and 35 on the -a side, stopping one below the wall top.
                cross(b, side, -4, 1, c, -3, top - 1, c, Blocks.POLISHED_DEEPSLATE);
            }
        }
    }

    /** Salle de garde. */
    private static void guardroom(AncientSites.Builder b, int side) {
        foundation(b, 16, 36, Math.min(side * 23, side * 34), Math.max(side * 23, side * 34));
        cross(b, side, 16, 1, 23, 36, 9, 34, Blocks.DEEPSLATE_BRICKS);
        // The hollow leaves two-block walls and a roof at y 9; the next cut opens a door through
        // the c 23 wall, toward the tower.
        cross(b, side, 18, 1, 25, 34, 8, 32, Blocks.AIR);
        cross(b, side, 21, 1, 22, 23, 5, 25, Blocks.AIR);

        /* Contreforts extérieurs. */
        for (int a : new int[] {17, 25, 35}) {
            cross(b, side, a, 1, 23, a, 9, 23, Blocks.POLISHED_BASALT);
        }

        /* Embrasures.*/
        for (int a : new int[] {20, 29, 33}) {
            // Each slit runs to c 35, past the wall at 33 and 34, and is barred at 34.
            cross(b, side, a, 4, 33, a, 6, 35, Blocks.AIR);
            b.box(a, 4, side * 34, a, 6, side * 34, Blocks.IRON_BARS);
        }

        /* Plafond voûté. */
        for (int c = 22; c <= 35; c++) {
            // Rises one per c from 10 at c 22 to 16 at c 28 and 29, then falls back to 10 at c 35.
            int y = 10 + Math.min(c - 22, 35 - c);
            for (int a = 15; a <= 37; a++) {
                // Each half faces the ridge; the side test swaps south and north because mirroring
                // reverses z. The roof overhangs one block past each end wall (a 15 and 37).
                stair(b, a, y, side * c, Blocks.DEEPSLATE_TILE_STAIRS, c <= 28 ? (side > 0 ? Direction.SOUTH : Direction.NORTH) : (side > 0 ? Direction.NORTH : Direction.SOUTH));
            }
            for (int a : new int[] {16, 36}) {
                // Fills each end wall from y 10 to just under the roof line, closing the gable.
                b.box(a, 10, side * c, a, y - 1, side * c, Blocks.DEEPSLATE_BRICKS);
            }
        }

        /* Pilastres du pignon. */
        for (int c : new int[] {24, 33}) {
            cross(b, side, 37, 1, c, 37, 8, c, Blocks.POLISHED_DEEPSLATE);
        }

        /* Fenêtre grillagée du pignon. */
        cross(b, side, 35, 4, 28, 37, 6, 29, Blocks.AIR);
        // Bars go in the middle of the end wall, which spans a 35 and 36.
        cross(b, side, 36, 4, 28, 36, 6, 29, Blocks.IRON_BARS);

        /* Réserve, établi et banc. */
        b.set(19, 1, side * 31, Blocks.BARREL);
        b.set(19, 2, side * 31, Blocks.BARREL);
        b.set(20, 1, side * 31, Blocks.CRAFTING_TABLE);
        b.set(20, 2, side * 31, Blocks.LANTERN);
        for (int a = 19; a <= 22; a++) {
            slab(b, a, 1, side * 27, Blocks.DARK_OAK_SLAB);
        }

        /* Lanterne suspendue. */
        b.box(22, 6, side * 24, 22, 6, side * 24, Blocks.POLISHED_ANDESITE);
        b.set(22, 5, side * 24, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /** Escalier à rampes menant au sommet de l'arc. */
    private static void stairs(AncientSites.Builder b, int side) {
        // Each step moves one toward -a and one up: step 0 at a 29, step 20 at a 9, y 20.
        for (int step = 0; step <= 20; step++) {
            int a = 29 - step;
            // Gives each stair a solid row beneath it.
            cross(b, side, a, step - 1, 14, a, step - 1, 16, Blocks.POLISHED_DEEPSLATE);
            for (int c = 14; c <= 16; c++) {
                if (step == 0) {
                    b.set(a, 0, side * c, Blocks.POLISHED_DEEPSLATE);
                } else {
                    // WEST is local -a, the direction of the climb.
                    stair(b, a, step, side * c, Blocks.POLISHED_DEEPSLATE_STAIRS, Direction.WEST);
                }
            }
            for (int c : new int[] {13, 17}) {
                b.set(a, step, side * c, Blocks.POLISHED_DEEPSLATE);
                b.set(a, step + 1, side * c, Blocks.DEEPSLATE_BRICK_WALL);
            }
            // Piers at a 19 and 9 fill from y 1 to two below the step, meeting the row beneath it.
            if (step == 10 || step == 20) {
                cross(b, side, a, 1, 14, a, step - 2, 16, Blocks.DEEPSLATE_BRICKS);
            }
        }
        // Landing at y 20 replaces the last stair at a 9 and meets the tower's upper door.
        cross(b, side, 7, 20, 14, 9, 20, 16, Blocks.POLISHED_DEEPSLATE);
    }

    /** Statue de gardien devant la tour. */
    private static void sentinel(AncientSites.Builder b, int side) {
        // z is already mirrored, so parts symmetric in dz need no side handling; only the weapon
        // uses side to stay on the outer side.
        int z = side * 18;
        /* Socle. */
        b.box(-12, 1, z - 4, -10, 3, z + 4, Blocks.CHISELED_DEEPSLATE);
        for (int dz : new int[] {-2, 2}) {
            b.box(-11, 4, z + dz - 1, -10, 7, z + dz + 1, Blocks.POLISHED_BASALT);
            b.box(-12, 4, z + dz - 1, -11, 5, z + dz + 1, Blocks.POLISHED_DEEPSLATE);
        }
        /* Corps et bras. */
        b.box(-11, 8, z - 3, -10, 14, z + 3, Blocks.POLISHED_DEEPSLATE);
        for (int dz : new int[] {-4, 4}) {
            b.box(-11, 11, z + dz, -10, 15, z + dz, Blocks.CHISELED_DEEPSLATE);
        }
        /* Tête. */
        b.box(-12, 16, z - 2, -10, 18, z + 2, Blocks.POLISHED_ANDESITE);
        b.box(-12, 13, z - 2, -11, 15, z + 2, Blocks.CALCITE);
        b.box(-13, 11, z - 1, -12, 14, z + 1, Blocks.CALCITE);
        b.set(-13, 10, z, Blocks.CALCITE);
        b.box(-13, 16, z, -12, 17, z, Blocks.POLISHED_ANDESITE);
        for (int dz : new int[] {-1, 1}) {
            b.set(-12, 17, z + dz, Blocks.DEEPSLATE_TILES);
        }
        /* Casque. */
        b.box(-13, 18, z - 3, -10, 18, z + 3, Blocks.POLISHED_BASALT);
        b.box(-12, 19, z - 2, -10, 20, z + 2, Blocks.POLISHED_BASALT);
        b.box(-12, 21, z, -10, 21, z, Blocks.CHISELED_DEEPSLATE);
        /* Arme tenue côté extérieur. */
        b.box(-11, 5, z + side * 5, -11, 15, z + side * 5, Blocks.POLISHED_BASALT);
        // min and max order the guard's z range; side -1 (z -18) gives -24 to -22.
        b.box(-12, 12, Math.min(z + side * 4, z + side * 6), -11, 14, Math.max(z + side * 4, z + side * 6), Blocks.POLISHED_ANDESITE);
    }

    /**
     * Static methods only; never instantiated.
     */
    private GateArchitecture() {}
}
