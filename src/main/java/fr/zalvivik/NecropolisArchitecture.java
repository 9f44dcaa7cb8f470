/*
 * Builds a buried necropolis into an AncientSites.Builder in site-local coordinates: a deepslate
 * shell, a vaulted nave with a raised balcony, six ribs, ten chapels taken from
 * NecropolisLayout.tombs, two stairs and an entrance. Each write replaces what was there, so the
 * order of steps in generate decides what survives. Air carved after a fill opens a passage, and
 * details placed later sit on or replace earlier blocks. Oriented states go through rotate, which
 * reads the site rotation from builder.s.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

final class NecropolisArchitecture {
    static void generate(AncientSites.Builder builder) {
        builder.box(-16, -3, -40, 46, 27, 40, Blocks.DEEPSLATE);
        builder.box(-15, -1, -38, 40, 26, 38, Blocks.DEEPSLATE_BRICKS);
        // Each nave column is cleared from y 1 up to vault(x), which is 22 at the walls x = -14
        // and 4 and 25 in the middle.
        for (int x = -14; x <= 4; x++) builder.box(x, 1, -37, x, NecropolisLayout.vault(x), 37, Blocks.AIR);
        for (int x = -14; x <= 39; x++) for (int z = -37; z <= 37; z++) {
            Block floor = x < 5 ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE_TILES;
            if (x == -7 || x == 3 || Math.abs(z) == 36) floor = Blocks.POLISHED_TUFF;
            // floorMod keeps negative z right (z = -7 gives 7), so these tile rows fall at z = ±7,
            // ±21 and ±35, where the ribs stand. This check runs after the tuff stripes, so it
            // overrides them there.
            if (x < 4 && Math.floorMod(z, 14) == 7) floor = Blocks.DEEPSLATE_TILES;
            builder.set(x, 0, z, floor);
        }
        builder.box(-5, 11, -37, 6, 12, 37, Blocks.DEEPSLATE_BRICKS);
        builder.box(-5, 12, -37, 5, 12, 37, Blocks.POLISHED_DEEPSLATE);
        // The parapet on the balcony's lower-x edge is a tuff curb, copper bars linked along z,
        // and a bottom slab on top.
        for (int z = -32; z <= 32; z++) {
            builder.set(-6, 12, z, Blocks.POLISHED_TUFF);
            builder.set(-6, 13, z, bars(builder, Direction.Axis.Z));
            slab(builder, -6, 14, z, Blocks.DEEPSLATE_TILE_SLAB);
        }
        for (int z : new int[] {-35, -21, -7, 7, 21, 35}) rib(builder, z);
        // The stairs are carved after the balcony, ribs and chapels, so each flight cuts through
        // the deck and the rib corbels where it crosses z 32 to 36; for example, step 7 at x = -5
        // clears y 8 to 13.
        for (NecropolisLayout.Tomb tomb : NecropolisLayout.tombs(builder.s)) chapel(builder, tomb);

        for (int side : new int[] {-1, 1}) stairs(builder, side);

        for (int side : new int[] {-1, 1}) {
            int z = side * 37;
            builder.box(-10, 15, z, -2, 23, z, Blocks.DEEPSLATE_TILES);
            for (int x : new int[] {-10, -2}) builder.box(x, 15, z - side, x, 23, z - side, Blocks.POLISHED_TUFF);
            builder.box(-6, 17, z - side, -6, 21, z - side, Blocks.CHISELED_TUFF_BRICKS);
            builder.box(-8, 20, z - side, -4, 20, z - side, Blocks.CHISELED_TUFF_BRICKS);
        }

        // Entrance portal on the west end
        builder.box(-16, 1, -4, -12, 10, 4, Blocks.AIR);
        // Basalt columns stand at z = ±5, just outside the cleared width, and a tuff lintel at y
        // 11 closes the top of the ten-high opening.
        for (int side : new int[] {-1, 1}) {
            builder.box(-15, 1, side * 5, -14, 9, side * 5, Blocks.POLISHED_BASALT);
            builder.set(-14, 10, side * 4, Blocks.CHISELED_TUFF_BRICKS);
        }
        builder.box(-15, 11, -4, -14, 11, 4, Blocks.POLISHED_TUFF);
    }

    /**
     * Indexes Rotation by the site rotation, so builder.s.rotation() must be 0 to 3; in enum
     * order, 1 is a clockwise quarter turn and 3 a counterclockwise one.
     */
    private static net.minecraft.world.level.block.state.BlockState rotate(AncientSites.Builder builder,
            net.minecraft.world.level.block.state.BlockState state) {
        return state.rotate(Rotation.values()[builder.s.rotation()]);
    }

    private static void slab(AncientSites.Builder builder, int x, int y, int z, Block block) {
        builder.set(x, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    private static net.minecraft.world.level.block.state.BlockState bars(AncientSites.Builder builder,
            Direction.Axis axis) {
        var bars = Blocks.COPPER_BARS.waxed().weathered().defaultBlockState();
        // Z links north and south for runs along z; any other axis links east and west.
        bars = axis == Direction.Axis.Z ? bars.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true)
                : bars.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true);
        return rotate(builder, bars);
    }

    private static Block lantern(int patina) {
        return switch (patina) {
            case 1 -> Blocks.COPPER_LANTERN.waxed().exposed();
            case 2 -> Blocks.COPPER_LANTERN.waxed().weathered();
            default -> Blocks.COPPER_LANTERN.waxed().unaffected();
        };
    }

    private static void rib(AncientSites.Builder builder, int z) {
        // vault(x) is the top cleared cell, so the tuff arch replaces the highest air block of
        // each column.
        for (int x = -14; x <= 4; x++) builder.set(x, NecropolisLayout.vault(x), z, Blocks.POLISHED_TUFF);
        for (int x : new int[] {-14, 4}) {
            builder.box(x, 1, z - 1, x, 2, z + 1, Blocks.CHISELED_TUFF_BRICKS);
            builder.box(x, 3, z, x, 21, z, Blocks.POLISHED_BASALT);
            builder.box(x, 21, z - 1, x, 22, z + 1, Blocks.POLISHED_TUFF);
        }
        // The corbel under the balcony starts lower toward +x: x = 1 and 0 start at y 8, x = -2 at
        // 9 and x = -4 at 10, and all end at 10.
        for (int x = -5; x <= 1; x++) builder.box(x, 8 + Math.max(0, 1 - x) / 2, z, x, 10, z, Blocks.DEEPSLATE_TILES);
        // At x = -11 the vault top is 23, so the chain replaces that rib block and reaches into
        // the brick above, and the lantern hangs from it.
        builder.box(-11, 23, z, -11, 24, z, Blocks.COPPER_CHAIN.waxed().weathered());
        builder.set(-11, 22, z, lantern(builder.s.variant()).defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
    }

    private static void chapel(AncientSites.Builder builder, NecropolisLayout.Tomb tomb) {
        int y = tomb.y();
        int z = tomb.b();
        for (int c = -5; c <= 5; c++) {
            // Vault profile across the chapel: |c| up to 2 gives 9 blocks of headroom, 3 gives 8,
            // 4 gives 7 and 5 gives 6, with a tile roof just above.
            int top = 9 - Math.max(0, Math.abs(c) - 2);
            builder.box(8, y + 1, z + c, 38, y + top, z + c, Blocks.AIR);
            builder.box(8, y + top + 1, z + c, 38, y + top + 1, z + c, Blocks.DEEPSLATE_TILES);
        }
        for (int x = 8; x <= 38; x++) for (int c = -5; c <= 5; c++) {
            Block paving = Math.abs(c) == 4 ? Blocks.POLISHED_TUFF : Blocks.DEEPSLATE_TILES;
            if ((x == 21 || x == 30) && Math.abs(c) <= 3) paving = Blocks.POLISHED_DEEPSLATE;
            builder.set(x, y, z + c, paving);
        }
        for (int x : new int[] {10, 20, 35}) for (int c = -5; c <= 5; c++) {
            int top = 9 - Math.max(0, Math.abs(c) - 2);
            builder.set(x, y + top, z + c, Blocks.POLISHED_TUFF);
        }
        for (int side : new int[] {-1, 1}) {
            int edge = z + side * 6;
            builder.box(4, y + 1, edge, 7, y + 2, edge, Blocks.CHISELED_TUFF_BRICKS);
            builder.box(5, y + 3, edge, 6, y + 8, edge, Blocks.POLISHED_BASALT);
            builder.box(4, y + 8, edge - 1, 7, y + 9, edge + 1, Blocks.POLISHED_TUFF);
            for (int x : new int[] {18, 30, 35}) {
                // Niches are cut into the wall at |c| = 6 on a tuff shelf; those at x 30 and 35
                // get one or two candles, depending on whether the patina is even or odd.
                builder.box(x, y + 2, z + side * 6, x + 1, y + 5, z + side * 6, Blocks.AIR);
                builder.set(x, y + 2, z + side * 6, Blocks.CHISELED_TUFF_BRICKS);
                builder.set(x + 1, y + 2, z + side * 6, Blocks.POLISHED_TUFF);
                if (x != 18) candles(builder, x, y + 3, z + side * 6, 1 + tomb.patina() % 2);
            }
        }
        builder.box(4, y + 10, z - 6, 8, y + 10, z + 6, Blocks.TUFF_BRICKS);
        for (int c = -6; c <= 6; c++) slab(builder, 3, y + 11, z + c, Blocks.TUFF_BRICK_SLAB);
        for (int c = -3; c <= 3; c++) {
            // Arched doorway: |c| up to 1 clears 7 high, while 2 and 3 clear 6 because 3/2 rounds
            // down to 1. It spans x 4 to 9 so it meets the chapel air that starts at x = 8.
            int top = 7 - Math.abs(c) / 2;
            builder.box(4, y + 1, z + c, 9, y + top, z + c, Blocks.AIR);
            builder.box(4, y + top + 1, z + c, 7, y + top + 1, z + c, Blocks.POLISHED_TUFF);
        }
        for (int side : new int[] {-1, 1}) builder.box(4, y + 1, z + side * 4, 6, y + 6, z + side * 4,
                Blocks.DEEPSLATE_TILES);
        builder.set(3, y + 8, z, Blocks.CHISELED_TUFF_BRICKS);
        builder.set(3, y + 7, z, lantern(tomb.patina()).defaultBlockState()
                .setValue(LanternBlock.HANGING, true));

        // Sarcophagus along the chapel axis
        int end = 22 + tomb.length();
        builder.box(22, y + 1, z - 1, end, y + 1, z + 1, Blocks.CHISELED_DEEPSLATE);
        builder.box(23, y + 2, z - 1, end - 1, y + 2, z + 1,
                tomb.style() == 1 ? Blocks.POLISHED_TUFF : Blocks.POLISHED_ANDESITE);
        for (int x = 23; x < end; x++) for (int side : new int[] {-1, 1})
            slab(builder, x, y + 2, z + side * 2, Blocks.DEEPSLATE_TILE_SLAB);
        builder.box(end, y + 2, z - 1, end, y + 4, z + 1, Blocks.DEEPSLATE_TILES);
        builder.set(end - 1, y + 3, z, Blocks.CHISELED_TUFF_BRICKS);
        candles(builder, 23, y + 3, z, 2 + tomb.patina() % 2);

        builder.box(38, y + 3, z - 2, 38, y + 7, z + 2, Blocks.POLISHED_DEEPSLATE);
        builder.box(37, y + 4, z, 37, y + 6, z, Blocks.CHISELED_TUFF_BRICKS);
        if (tomb.style() == 0) {
            builder.set(37, y + 6, z - 1, Blocks.POLISHED_TUFF);
            builder.set(37, y + 6, z + 1, Blocks.POLISHED_TUFF);
        } else if (tomb.style() == 1) {
            builder.box(37, y + 6, z - 2, 37, y + 7, z - 1, Blocks.POLISHED_TUFF);
        } else for (int c : new int[] {-2, 0, 2}) builder.set(37, y + 7, z + c, Blocks.CHISELED_TUFF_BRICKS);
        builder.set(36, y + 2, z, Blocks.CHISELED_DEEPSLATE);
        builder.set(36, y + 3, z, Blocks.SOUL_LANTERN);
        if (tomb.webs()) {
            builder.set(11, y + 6, z - 4, Blocks.COBWEB);
            builder.set(12, y + 7, z - 4, Blocks.COBWEB);
        }
        // The last argument is z + 40, plus 100 on the upper level: z = -28 below gives 12 and z =
        // 14 above gives 154. Since z + 40 stays within 12 to 68, each tomb gets its own value.
        if (tomb.reward())
            builder.loot(31, y + 1, z + 3, "necropolis", z + 40 + y / 12 * 100);
    }

    private static void candles(AncientSites.Builder builder, int x, int y, int z, int count) {
        builder.set(x, y, z, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, count).setValue(CandleBlock.LIT, true));
    }

    /**
     * Twelve steps facing local +x rise one block per block, from x -12 at y 1 to x -1 at y 12,
     * centred on z = ±34 and five wide. They end at a landing at x 0 to 3, level with the balcony
     * deck.
     */
    private static void stairs(AncientSites.Builder builder, int side) {
        int z = side * 34;
        for (int step = 0; step < 12; step++) {
            int x = -12 + step;
            int y = step + 1;
            builder.box(x, 0, z - 2, x, y - 1, z + 2, Blocks.DEEPSLATE_BRICKS);
            builder.box(x, y, z - 2, x, y + 5, z + 2, Blocks.AIR);
            for (int c = -2; c <= 2; c++) builder.set(x, y, z + c, rotate(builder, Blocks.DEEPSLATE_BRICK_STAIRS
                    .defaultBlockState().setValue(StairBlock.FACING, Direction.EAST)));
            // Each step's parapet is a polished deepslate block with bars one above it, at y =
            // step + 2.
            for (int c : new int[] {-3, 3}) {
                builder.set(x, y, z + c, Blocks.POLISHED_DEEPSLATE);
                builder.set(x, y + 1, z + c, bars(builder, Direction.Axis.X));
            }
        }
        builder.box(0, 12, z - 2, 3, 12, z + 2, Blocks.POLISHED_DEEPSLATE);
        builder.box(0, 13, z - 2, 3, 18, z + 2, Blocks.AIR);
        for (int x : new int[] {-13, 1}) {
            int y = x < 0 ? 0 : 12;
            builder.set(x, y + 1, z + side * 3, Blocks.CHISELED_TUFF_BRICKS);
            builder.set(x, y + 2, z + side * 3, lantern(builder.s.variant()));
        }
    }

    private NecropolisArchitecture() {}
}
