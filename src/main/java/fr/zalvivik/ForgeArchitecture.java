/*
 * Builds a forge hall into an AncientSites.Builder using local coordinates: the first is along the
 * hall, the second is height and the third is across it, with side values of -1 and 1 mirroring a
 * feature onto either long wall. generate runs shell first, since it fills the whole volume with
 * deepslate bricks and then carves the interior, so later pieces are not overwritten by it. Then
 * come four hearth bays, the lifting frame, end stores, lantern posts and three loot spots. Bay
 * positions and materials and the trolley position come from ForgeLayout for the builder's s.
 * Directional states go through rotate so they follow s.rotation().
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

final class ForgeArchitecture {
    static void generate(AncientSites.Builder b) {
        shell(b);
        // Two rows times two sides gives four hearth bays.
        for (int row = 0; row < 2; row++) for (int side : new int[]{-1, 1})
            hearth(b, ForgeLayout.bay(b.s, row, side));
        liftingFrame(b);
        stores(b);
        // Each post stands against a side wall at z = side * 17; z - side steps one block toward
        // the centre for the bracket and the lantern hung below it.
        for (int a : new int[]{-28, -20, 0, 22, 32}) for (int side : new int[]{-1, 1}) {
            int z = side * 17;
            b.box(a, 1, z, a, 6, z, Blocks.POLISHED_BASALT);
            b.set(a, 6, z - side, Blocks.POLISHED_ANDESITE);
            b.set(a, 5, z - side, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        b.loot(27, 1, 12, "forge", 0);
        b.loot(-25, 1, -14, "forge", 1);
        b.loot(29, 1, 0, "forge", 2);
    }

    private static BlockState rotate(AncientSites.Builder b, BlockState state) {
        // The rotation value indexes Rotation.values(), so it must lie in 0 to 3.
        return state.rotate(Rotation.values()[b.s.rotation()]);
    }

    private static void cross(AncientSites.Builder b, int side, int a1, int y1, int c1, int a2, int y2, int c2, Block block) {
        // Depths c1 and c2 are measured from the centre line and multiplied by side; min and max
        // keep the corners ordered, so side -1 with depths 9 to 18 fills z -18 to -9.
        b.box(a1, y1, Math.min(side * c1, side * c2), a2, y2, Math.max(side * c1, side * c2), block);
    }

    private static void slab(AncientSites.Builder b, int a, int y, int z, Block block) {
        b.set(a, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    private static void stair(AncientSites.Builder b, int a, int y, int z, Block block, Direction facing) {
        b.set(a, y, z, rotate(b, block.defaultBlockState().setValue(StairBlock.FACING, facing)));
    }

    private static int roof(int z) {
        // Height of an elliptical vault: z = 0 gives 18 + 8 = 26, and z = 18 gives 18 + round(8 *
        // 0.32) = 21. The max with 0 keeps the root real for |z| above 19.
        return 18 + (int) Math.round(8 * Math.sqrt(Math.max(0, 1 - Math.pow(z / 19.0, 2))));
    }

    private static void shell(AncientSites.Builder b) {
        b.box(-34, -2, -20, 36, 28, 20, Blocks.DEEPSLATE_BRICKS);
        // Each cross slice is hollowed from y 1 up to its vault height, leaving the brick walls at
        // |z| 19 to 20 and the roof above.
        for (int z = -18; z <= 18; z++) b.box(-32, 1, z, 34, roof(z), z, Blocks.AIR);
        // Cuts an opening through the near end wall.
        b.box(-34, 1, -4, -30, 10, 4, Blocks.AIR);
        // Roof ribs and wall pilasters at each bay line.
        for (int a : new int[]{-31, -20, 0, 22, 33}) {
            for (int z = -18; z <= 18; z++) {
                // Ribs replace the top air block of each slice, so they follow the vault curve.
                b.set(a, roof(z), z, Blocks.POLISHED_ANDESITE);
                b.set(a + 1, roof(z), z, Blocks.DEEPSLATE_TILES);
            }
            for (int side : new int[]{-1, 1}) {
                int z = side * 18;
                b.box(a, 1, z, a + 1, 17, z, Blocks.POLISHED_DEEPSLATE);
                b.box(a - 1, 1, z - side, a + 1, 2, z, Blocks.CHISELED_DEEPSLATE);
                b.box(a - 1, 17, z - side, a + 1, 18, z, Blocks.POLISHED_ANDESITE);
            }
        }
        // Floor: polished central lane, tiled borders and cross bands every 8 blocks.
        for (int a = Math.max(-32, b.minA); a <= Math.min(34, b.maxA); a++)
            for (int z = Math.max(-18, b.minB); z <= Math.min(18, b.maxB); z++) {
            Block floor = Math.abs(z) <= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS;
            // && binds before ||, so tiles go on the border rows |z| = 4 and on cross bands inside
            // the lane where (a + 28) mod 8 is 0, such as a = -28, -20 and 4.
            if (Math.abs(z) == 4 || Math.floorMod(a + 28, 8) == 0 && Math.abs(z) <= 3) floor = Blocks.DEEPSLATE_TILES;
            // Where a band meets a border row the tile becomes chiseled deepslate.
            if (Math.abs(z) == 4 && Math.floorMod(a + 28, 8) == 0) floor = Blocks.CHISELED_DEEPSLATE;
            b.set(a, 0, z, floor);
        }
        // Framed panel on the far end wall.
        b.box(34, 8, -6, 34, 19, 6, Blocks.DEEPSLATE_TILES);
        for (int z : new int[]{-6, 6}) b.box(33, 8, z, 33, 19, z, Blocks.POLISHED_BASALT);
        b.box(33, 8, -6, 33, 8, 6, Blocks.POLISHED_ANDESITE);
        b.box(33, 19, -6, 33, 19, 6, Blocks.POLISHED_ANDESITE);
        b.box(33, 10, 0, 33, 15, 0, Blocks.CHISELED_DEEPSLATE);
        b.box(33, 16, -3, 33, 17, 3, Blocks.POLISHED_ANDESITE);
        for (int z : new int[]{-4, 4}) b.set(33, 16, z, Blocks.CHISELED_DEEPSLATE);

        for (int a : new int[]{-32, 34}) for (int z : new int[]{-18, 18}) b.support(a, z, 0);
    }

    private static void hearth(AncientSites.Builder b, ForgeLayout.Bay bay) {
        int a = bay.a(); int side = bay.side(); int w = bay.halfWidth(); int hood = bay.hood();
        // Masonry value 0 selects tuff bricks; any other value selects stone bricks.
        Block masonry = bay.masonry() == 0 ? Blocks.TUFF_BRICKS : Blocks.STONE_BRICKS;
        Block steps = bay.masonry() == 0 ? Blocks.TUFF_BRICK_STAIRS : Blocks.STONE_BRICK_STAIRS;
        Block cornice = bay.masonry() == 0 ? Blocks.TUFF_BRICK_SLAB : Blocks.STONE_BRICK_SLAB;

        // Basalt base, masonry body and a lava-floored firebox behind iron bars.
        cross(b, side, a - w, 0, 9, a + w, 0, 18, Blocks.POLISHED_BASALT);
        cross(b, side, a - w, 1, 10, a + w, 5, 17, masonry);
        cross(b, side, a - 2, 1, 11, a + 2, 4, 15, Blocks.AIR);
        // Lava floors the firebox at y 0, under the air cut just above it.
        cross(b, side, a - 2, 0, 11, a + 2, 0, 15, Blocks.LAVA);
        for (int x = a - 2; x <= a + 2; x++) for (int y = 1; y <= 3; y++)
            b.set(x, y, side * 10, rotate(b, Blocks.IRON_BARS.defaultBlockState()
                    .setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)));

        // Masonry lintel and stair ledge over the open mouth.
        for (int dx = -2; dx <= 2; dx++) {
            // Outer columns drop the lintel to y 3, replacing the top bar there to form shoulders.
            int top = 4 - (Math.abs(dx) == 2 ? 1 : 0);
            b.set(a + dx, top, side * 10, masonry);
            stair(b, a + dx, 5, side * 9, steps, side > 0 ? Direction.SOUTH : Direction.NORTH);
        }
        // Basalt pilasters at both outer edges, each capped with a bottom slab.
        for (int dx : new int[]{-w, w}) { cross(b, side, a + dx, 1, 9, a + dx, 5, 10, Blocks.POLISHED_BASALT);
            slab(b, a + dx, 6, side * 9, Blocks.POLISHED_DEEPSLATE_SLAB); }

        // A slab cornice carries up into a tapering hood and chimney.
        for (int x = a - w; x <= a + w; x++) for (int c = 10; c <= 17; c++) slab(b, x, 6, side * c, cornice);
        for (int y = 6; y <= hood; y++) {
            // Half-width shrinks by one per level and never goes below 1: with w = 4, y 6 gives 3,
            // y 7 gives 2, and y 8 and up give 1.
            int half = Math.max(1, w - (y - 5));
            cross(b, side, a - half, y, 12, a + half, y, 17, Blocks.DEEPSLATE_TILES);
            cross(b, side, a, y, 14, a, y, 15, Blocks.AIR);
        }
        // The chimney runs to y 35, which is above the shell's top at y 28.
        cross(b, side, a - 1, hood + 1, 14, a + 1, 35, 16, Blocks.DEEPSLATE_TILES);
        // One air column at depth 15 links the firebox to the chimney top.
        cross(b, side, a, 2, 15, a, 35, 15, Blocks.AIR);
        // Basalt bands ring the flue at three heights, skipping the flue cell itself.
        for (int y : new int[]{hood + 2, 17, 23}) for (int x = a - 1; x <= a + 1; x++) for (int c = 14; c <= 16; c++)
            if (x != a || c != 15) b.set(x, y, side * c, Blocks.POLISHED_BASALT);

        // Workstations beside each hearth.
        b.set(a - 3, 1, side * 7, rotate(b, Blocks.ANVIL.defaultBlockState().setValue(AnvilBlock.FACING, Direction.EAST)));
        b.set(a - 3, 1, side * 8, rotate(b, Blocks.GRINDSTONE.defaultBlockState().setValue(
                GrindstoneBlock.FACING, side > 0 ? Direction.NORTH : Direction.SOUTH)));
        b.set(a + 2, 1, side * 7, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        b.set(a + 3, 1, side * 7, Blocks.SMITHING_TABLE);
        b.set(a + 4, 1, side * 7, rotate(b, Blocks.BLAST_FURNACE.defaultBlockState().setValue(
                AbstractFurnaceBlock.FACING, side > 0 ? Direction.NORTH : Direction.SOUTH)));
        b.set(a + 4, 2, side * 7, Blocks.LANTERN);
        // Stock 0 gives raw iron, 1 gives raw copper and any other value gives coal.
        Block ore = bay.stock() == 0 ? Blocks.RAW_IRON_BLOCK : bay.stock() == 1 ? Blocks.RAW_COPPER_BLOCK : Blocks.COAL_BLOCK;
        // The bin sits past the bay's outer edge, away from a = 0: a = -20 with w = 4 gives -25.
        // When a is 0, signum is 0 and the bin stays at a.
        int bin = a + Integer.signum(a) * (w + 1);
        // Slab-rimmed trough holding the bay's raw material.
        for (int dx = -1; dx <= 1; dx++) for (int c = 13; c <= 16; c++) if (dx != 0 || c == 13 || c == 16)
            slab(b, bin + dx, 1, side * c, Blocks.POLISHED_DEEPSLATE_SLAB);
        b.set(bin, 1, side * 14, ore); b.set(bin, 1, side * 15, ore);
    }

    private static void liftingFrame(AncientSites.Builder b) {
        for (int a : new int[]{-20, 0, 22}) for (int side : new int[]{-1, 1}) {
            // Posts stand at z = ±6 on a chiseled base, with arms at a ± 1 near the top.
            int z = side * 6; b.box(a, 1, z, a, 11, z, Blocks.POLISHED_ANDESITE); b.set(a, 1, z, Blocks.CHISELED_DEEPSLATE);
            for (int dx : new int[]{-1, 1}) b.box(a + dx, 10, z, a + dx, 11, z, Blocks.POLISHED_ANDESITE);
            b.set(a, 7, z - side, Blocks.POLISHED_ANDESITE);
            b.set(a, 6, z - side, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Beams run along the hall at y 12 on both post lines as X-axis basalt, with slabs on top.
        for (int a = -21; a <= 23; a++) for (int side : new int[]{-1, 1}) { b.set(a, 12, side * 6,
                rotate(b, Blocks.POLISHED_BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)));
            slab(b, a, 13, side * 6, Blocks.POLISHED_DEEPSLATE_SLAB); }
        int trolley = ForgeLayout.trolley(b.s);
        for (int z = -6; z <= 6; z++) b.set(trolley, 14, z,
                rotate(b, Blocks.POLISHED_BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z)));
        // Chiseled blocks replace the beam slabs where the crosspiece rests.
        for (int z : new int[]{-6, 6}) b.set(trolley, 13, z, Blocks.CHISELED_DEEPSLATE);
        b.box(trolley, 6, -2, trolley, 13, -2, Blocks.IRON_CHAIN);
        // Small iron-bar holder hanging from the chain.
        b.set(trolley, 5, -2, rotate(b, Blocks.IRON_BARS.defaultBlockState().setValue(IronBarsBlock.SOUTH, true)));
        b.set(trolley, 5, -1, rotate(b, Blocks.IRON_BARS.defaultBlockState().setValue(IronBarsBlock.NORTH, true)));
        b.set(trolley, 6, -1, Blocks.IRON_BARS);
    }

    private static void stores(AncientSites.Builder b) {
        // Java's % gives 0 for -27 and -24, so those two cells become barrels and the rest planks.
        for (int a = -29; a <= -23; a++) { b.set(a, 1, -17, a % 3 == 0 ? Blocks.BARREL : Blocks.DARK_OAK_PLANKS);
            b.set(a, 2, -17, Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)); }
        b.set(-29, 3, -17, Blocks.LANTERN); b.set(-24, 3, -17, Blocks.FLOWER_POT);
        b.set(-29, 1, 13, Blocks.BARREL); b.set(-29, 2, 13, Blocks.BARREL); b.set(-28, 1, 13, Blocks.BARREL);
        for (int z : new int[]{-16, -11, 11, 16}) {
            b.box(31, 1, z, 31, 6, z, Blocks.POLISHED_ANDESITE); b.box(32, 1, z, 32, 6, z, Blocks.POLISHED_ANDESITE);
        }
        // The shelf slabs replace the a = 31 posts at y 3 and 6.
        for (int side : new int[]{-1, 1}) for (int y : new int[]{3, 6}) for (int z = 11; z <= 16; z++)
            b.set(31, y, side * z, Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        // Barrels at y 1 and y 4 sit on the floor and on the lower shelf.
        for (int z : new int[]{-15, -13, 13, 15}) { b.set(31, 1, z, Blocks.BARREL); b.set(31, 4, z, Blocks.BARREL); }
        for (int side : new int[]{-1, 1}) for (int z = 3; z <= 6; z++) { b.set(32, 1, side * z, Blocks.POLISHED_ANDESITE);
            b.set(32, 2, side * z, Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)); }
        b.set(32, 3, -5, Blocks.FLOWER_POT); b.set(32, 3, 5, Blocks.FLOWER_POT);
        for (int z : new int[]{-7, 7}) { b.set(32, 1, z, Blocks.CHISELED_DEEPSLATE); b.set(32, 2, z, Blocks.LANTERN); }
    }

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ForgeArchitecture() {}
}
