/*
 * Builds the archive site through the builder: a long deepslate hall along a with a curved vault,
 * wooden galleries, book stacks, reading tables, lamps, an enchanting alcove and a side reserve
 * room reached past a = 40. generate is the only entry point and calls the helpers in a fixed
 * order, so later calls overwrite earlier blocks: the interior is carved to air before the vault
 * refills it, the alcove floor replaces the paving, and the reserve threshold cuts through the
 * hall's end wall. Variation between sites comes from b.s.salt() through Terrain.hash, from
 * b.s.variant() for cobwebs, and from b.s.rotation(), which every directional helper applies to
 * its block state.
 */
package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Architecture de l'Archive : nef voutee, deux galeries d'etageres sur colonnes, chaires a lire,
 * lampes murales, un chevet avec table d'enchantement, et une salle de reserve laterale.
 */
final class ArchiveArchitecture {

    /**
     * Builds the shell first and furnishes it after, so everything placed later lands inside an
     * emptied hall.
     */
    static void generate(AncientSites.Builder b) {
        b.box(-32, -2, -20, 42, 26, 20, Blocks.DEEPSLATE_BRICKS);
        // Carves the interior up to y 24 with a two-block wall and floor left around it; vault()
        // later refills the part above the curved ceiling.
        b.box(-30, 1, -18, 40, 24, 18, Blocks.AIR);
        // Cuts the main door through the wall on the low-a end, nine blocks wide (bc -4..4) and
        // ten high.
        b.box(-32, 1, -4, -28, 10, 4, Blocks.AIR); // portail principal (face -X)
        for (int a : new int[] { -30, 40 }) {
            for (int bc : new int[] { -18, 18 }) b.support(a, bc, 0);
        }

        vault(b);
        paving(b);
        galleries(b);
        for (int side : new int[] { -1, 1 }) {
            for (int bay = 0; bay < 3; bay++) bookBay(b, -8 + bay * 15, side, bay);
            // Yields 0 or 1. It is computed for both sides but only used on the +1 side; the -1
            // side always starts its first table at a = 2.
            int reading = Math.floorMod(Terrain.hash(b.s.salt() + 7915L, side, 0L), 2);
            readingTable(b, side < 0 ? 2 : reading, 0, side * 6, side, 5);
            // The second table is five long at a = 17 on the -1 side, and four long at a = 20 on
            // the +1 side.
            readingTable(b, side < 0 ? 17 : 20, 0, side * 6, side, side < 0 ? 5 : 4);
            // Each lamp post stands at bc = side * 10, on the gallery column line, with its
            // lantern hanging toward the nave at side * 9.
            for (int a : new int[] { -22, -7, 8, 23 }) wallLamp(b, a, 5, side * 9, side);
            upperStacks(b, side);
            stairs(b, side);
            // Placed on the gallery terrace, whose planks are at y 11. side + 1 gives indices 0
            // and 2; the reserve uses 5 and 6.
            b.loot(30, 12, side * 14, "archive", side + 1);
        }
        // These a values are the vault rib positions, except -28.
        for (int a : new int[] { -12, 4, 20, 36 }) chandelier(b, a);
        // Each post is a chiseled block with a lantern on top, just outside the polished aisle
        // (|bc| <= 3).
        for (int a : new int[] { -22, -6, 30 })
            for (int bc : new int[] { -4, 4 }) {
                b.set(a, 1, bc, Blocks.CHISELED_DEEPSLATE);
                b.set(a, 2, bc, Blocks.LANTERN);
            }
        enchantingAlcove(b);
        reserve(b);
    }

    /** Hauteur de la voute pour une position transversale donnee. */
    private static int roof(int bc) {
        // Follows a half-ellipse over the 37-wide nave: bc = 0 gives 17 + 7 = 24, and bc = ±18
        // gives 17 + round(7 * 0.32) = 19.
        return 17 + (int) Math.round(7.0 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(bc / 19.0, 2.0))));
    }

    /**
     * rotation() indexes Rotation.values(), so it must be 0 to 3.
     */
    private static BlockState rotate(AncientSites.Builder b, BlockState state) {
        return state.rotate(Rotation.values()[b.s.rotation()]);
    }

    private static void slab(AncientSites.Builder b, int a, int y, int bc, Block block, boolean top) {
        b.set(a, y, bc, block.defaultBlockState().setValue(SlabBlock.TYPE,
                top ? SlabType.TOP : SlabType.BOTTOM));
    }

    private static void beam(AncientSites.Builder b, int a, int y, int bc, Direction.Axis axis) {
        b.set(a, y, bc, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis)));
    }

    /**
     * along = true links the fence east-west, false links it north-south, before the site rotation
     * is applied.
     */
    private static void fence(AncientSites.Builder b, int a, int y, int bc, boolean along) {
        BlockState fence = Blocks.DARK_OAK_FENCE.defaultBlockState()
                .setValue(FenceBlock.EAST, along).setValue(FenceBlock.WEST, along)
                .setValue(FenceBlock.NORTH, !along).setValue(FenceBlock.SOUTH, !along);
        b.set(a, y, bc, rotate(b, fence));
    }

    private static void stair(AncientSites.Builder b, int a, int y, int bc, Block stairs, Direction facing) {
        b.set(a, y, bc, rotate(b, stairs.defaultBlockState().setValue(StairBlock.FACING, facing)));
    }

    /**
     * CandleBlock.CANDLES only accepts 1 to 4, so setValue throws for any other count.
     */
    private static void candles(AncientSites.Builder b, int a, int y, int bc, int count) {
        b.set(a, y, bc, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, count)
                .setValue(CandleBlock.LIT, true));
    }

    private static void vault(AncientSites.Builder b) {
        // Refills each transverse slice from just above the curve. At bc = ±18, roof is 19, so y
        // 20..24 return to brick; at bc = 0 the box starts at 25 and only touches shell.
        for (int bc = -18; bc <= 18; bc++) b.box(-30, roof(bc) + 1, bc, 40, 26, bc, Blocks.DEEPSLATE_BRICKS);
        // Nervures et piliers muraux, tous les seize blocs.
        for (int a : new int[] { -28, -12, 4, 20, 36 }) {
            // Marks the ceiling surface cell itself, which the refill leaves empty, so each rib is
            // two blocks thick along a.
            for (int bc = -18; bc <= 18; bc++) {
                b.set(a, roof(bc), bc, Blocks.POLISHED_DEEPSLATE);
                b.set(a + 1, roof(bc), bc, Blocks.DEEPSLATE_TILES);
            }
            for (int side : new int[] { -1, 1 }) {
                int bc = side * 18;
                // Each pilaster steps inward from the wall (bc - side). It has a two-high chiseled
                // base, a shaft up to y 18, a wider corbel at 18..19 and a tile ledge at 20.
                b.box(a - 1, 1, bc - side, a + 1, 2, bc, Blocks.CHISELED_DEEPSLATE);   // contrefort
                b.box(a, 3, bc, a + 1, 18, bc, Blocks.POLISHED_DEEPSLATE);             // montant
                b.box(a - 1, 18, bc - side, a + 2, 19, bc, Blocks.POLISHED_DEEPSLATE); // coyau en caisson
                b.box(a - 1, 20, bc - side * 2, a + 2, 20, bc, Blocks.DEEPSLATE_TILES);
            }
        }
        for (int bc = -8; bc <= 8; bc++) { // arc au-dessus du portail
            // Smaller half-ellipse above the door: 15 at bc = 0, down to 12 at bc = ±8, where the
            // posts placed next end.
            int top = 12 + (int) Math.round(3.0 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(bc / 8.0, 2.0))));
            b.box(-30, top, bc, -29, top + 1, bc, Blocks.CHISELED_DEEPSLATE);
        }
        for (int bc : new int[] { -8, 8 }) b.box(-30, 1, bc, -29, 12, bc, Blocks.POLISHED_DEEPSLATE);
    }

    private static void paving(AncientSites.Builder b) {
        // Allee centrale polie encadree de rangees de dalles.
        for (int a = Math.max(-30, b.minA); a <= Math.min(40, b.maxA); a++) {
            for (int bc = Math.max(-18, b.minB); bc <= Math.min(18, b.maxB); bc++) {
                Block block = Math.abs(bc) <= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS;
                // Tile bands cross the aisle wherever a + 28 is a multiple of 16, which are the
                // rib positions. Example: a = -12 gives floorMod(16, 16) = 0.
                if (Math.abs(bc) == 3 || (Math.floorMod(a + 28, 16) == 0 && Math.abs(bc) < 3)) {
                    block = Blocks.DEEPSLATE_TILES;
                }
                // Every eight blocks the aisle border becomes chiseled. Example: a = -20 gives
                // floorMod(8, 8) = 0, but it is not a band row.
                if (Math.abs(bc) == 3 && Math.floorMod(a + 28, 8) == 0) block = Blocks.CHISELED_DEEPSLATE;
                b.set(a, 0, bc, block);
            }
        }
    }

    private static void galleries(AncientSites.Builder b) {
        for (int side : new int[] { -1, 1 }) {
            int bc = side * 14;
            b.box(-27, 11, bc - 3, 35, 11, bc + 3, Blocks.DARK_OAK_PLANKS); // terrasse
            // The walkway deck at side * 10 adds to the terrace span of side * 11..17 already
            // covered by the box at bc ± 3.
            b.box(-27, 11, side * 10, 35, 11, side * 10, Blocks.DARK_OAK_PLANKS); // coursier
            for (int a = -27; a <= 35; a++) {
                beam(b, a, 10, side * 10, Direction.Axis.X);
                fence(b, a, 12, side * 10, true);
            }
            for (int a : new int[] { -27, 35 }) {
                // Closes both ends of the terrace with fences running across it.
                for (int off = 11; off <= 17; off++) fence(b, a, 12, side * off, false);
            }
            for (int a : new int[] { -12, 4, 20, 35 }) { // colonnes et chevetre de la galerie
                b.box(a, 1, side * 10, a, 9, side * 10, Blocks.DARK_OAK_LOG);
                for (int off = 11; off <= 17; off++) beam(b, a, 10, side * off, Direction.Axis.Z);
                // Diagonal braces: y 7, 8, 9 go to offsets 11, 12, 13, under the beams at y 10.
                for (int y = 7; y <= 9; y++) b.set(a, y, side * (10 + (y - 6)), Blocks.DARK_OAK_PLANKS);
            }
        }
        // Passerelle transversale reliant les deux galeries.
        b.box(32, 11, -10, 35, 11, 10, Blocks.DARK_OAK_PLANKS);
        // The crosswalk at a 32..35 links the two galleries at y 11, railed on both a edges for bc
        // -9..9.
        for (int bc = -9; bc <= 9; bc++) for (int a : new int[] { 32, 35 }) fence(b, a, 12, bc, false);
        for (int bc = -10; bc <= 10; bc++) beam(b, 32, 10, bc, Direction.Axis.Z);
    }

    private static void bookBay(AncientSites.Builder b, int a, int side, int bay) {
        // Height is 4 or 5 and length 6 or 7, taken from separate salts keyed by bay and side, so
        // the two values vary independently.
        int height = 4 + Math.floorMod(Terrain.hash(b.s.salt() + 7913L, bay, side), 2);
        int length = 6 + Math.floorMod(Terrain.hash(b.s.salt() + 7914L, bay, side), 2);
        // The four-deep stack spans offsets 12..15 on either side, so the lectern at offset 11
        // stands on its nave face.
        int row0 = side < 0 ? -15 : 12, row1 = side < 0 ? -12 : 15;
        b.box(a, 1, row0, a + length, 1, row1, Blocks.DARK_OAK_PLANKS);        // sol rehausse
        b.box(a, 2, row0, a + length, height, row1, Blocks.BOOKSHELF);         // maconnerie
        for (int end : new int[] { a - 1, a + length + 1 }) {                  // montants ebene
            for (int off : new int[] { 12, 15 }) {
                b.box(end, 1, side * off, end, height + 1, side * off, Blocks.DARK_OAK_LOG);
                slab(b, end, height + 2, side * off, Blocks.DARK_OAK_SLAB, false);
            }
        }
        // The cover runs one block above the top shelf row, level with the tops of the corner
        // logs.
        for (int x = a; x <= a + length; x++) {                                 // couverture
            for (int bc = row0; bc <= row1; bc++) slab(b, x, height + 1, bc, Blocks.DARK_OAK_SLAB, false);
        }
        b.set(a + 2, 1, side * 11, rotate(b, Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, side < 0 ? Direction.SOUTH : Direction.NORTH)));
        // A taller shelf wall against the hall wall (offset 17) faces each bay, capped at y 8.
        b.box(a, 1, side * 17, a + length, 7, side * 17, Blocks.BOOKSHELF);     // parois laterales
        for (int x = a; x <= a + length; x++) slab(b, x, 8, side * 17, Blocks.DARK_OAK_SLAB, false);
        // Only sites with variant above 0 get a cobweb.
        if (b.s.variant() > 0) b.set(a + length, 7, side * 16, Blocks.COBWEB);
    }

    private static void readingTable(AncientSites.Builder b, int a, int y, int bc, int side, int length) {
        // The table spans a..a+length-1 with fence legs at both ends and top slabs at y + 2. For a
        // = 2, length 5: x 2..6, legs at 2 and 6.
        for (int x = a; x < a + length; x++) {
            if (x == a || x == a + length - 1) b.set(x, y + 1, bc, Blocks.DARK_OAK_FENCE);
            slab(b, x, y + 2, bc, Blocks.DARK_OAK_SLAB, true);
        }
        // Chairs go on odd offsets from a on the side-facing row, with bottom-slab benches across:
        // length 5 puts them at a+1 and a+3.
        for (int x = a + 1; x < a + length; x += 2) {
            stair(b, x, y + 1, bc + side * 2, Blocks.DARK_OAK_STAIRS, side < 0 ? Direction.SOUTH : Direction.NORTH);
            slab(b, x, y + 1, bc - side * 2, Blocks.DARK_OAK_SLAB, false);
        }
        b.set(a, y + 3, bc, Blocks.LANTERN);
        candles(b, a + length - 1, y + 3, bc, 2);
        // For length 3 this is a+1, the same x as the single chair, but on the adjacent row.
        b.set(a + length / 2, y + 1, bc + side, rotate(b, Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, side < 0 ? Direction.SOUTH : Direction.NORTH)));
        b.set(a + length - 1, y + 1, bc + side, Blocks.BARREL);
    }

    private static void wallLamp(AncientSites.Builder b, int a, int y, int bc, int side) {
        // A log post at bc + side rises to y + 1, a beam reaches back over bc, and the lantern
        // hangs from it at y.
        b.box(a, 1, bc + side, a, y + 1, bc + side, Blocks.DARK_OAK_LOG);
        beam(b, a, y + 1, bc, Direction.Axis.Z);
        b.set(a, y, bc, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    private static void upperStacks(AncientSites.Builder b, int side) {
        // Four runs start at a = -10, 2, 14 and 26, each eight long, with logs one block past both
        // ends.
        for (int a = -10; a <= 26; a += 12) {
            b.box(a, 12, side * 17, a + 7, 16, side * 17, Blocks.BOOKSHELF); // maconnerie
            for (int x = a; x <= a + 7; x++) slab(b, x, 17, side * 17, Blocks.DARK_OAK_SLAB, false);
            for (int end : new int[] { a - 1, a + 8 }) {
                b.box(end, 12, side * 17, end, 17, side * 17, Blocks.DARK_OAK_LOG);
            }
            beam(b, a + 3, 17, side * 16, Direction.Axis.Z);
            b.set(a + 3, 16, side * 16, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Pupitre de copiste d'altitude + fournitures pour cartes.
        readingTable(b, 13, 11, side * 13, side, 3);
        // A three-long table on the terrace at offset 13 (y 11 planks), plus map gear near the
        // stair head and barrels at the far end.
        b.set(-7, 12, side * 12, Blocks.CARTOGRAPHY_TABLE);
        b.set(27, 12, side * 16, Blocks.BARREL);
        b.set(27, 13, side * 16, Blocks.BARREL);
    }

    private static void stairs(AncientSites.Builder b, int side) {
        int bc = side * 14;
        b.stair(-26, bc, 0, 11, 11);
        for (int i = 1; i < 11; i++) { // paliers pleins
            for (int dz = -2; dz <= 2; dz++) {
                // Ten rows of five stair blocks rise one per block in a, from y 1 at a = -25 to y
                // 10 at a = -16.
                stair(b, -26 + i, i, bc + dz, Blocks.POLISHED_DEEPSLATE_STAIRS, Direction.EAST);
            }
        }
        // Railings follow the same slope, with a plank at y = i and a fence above it, on offsets
        // 11 and 17.
        for (int i = 0; i <= 11; i++) { // rambardes des deux cotes
            for (int off : new int[] { 11, 17 }) {
                b.set(-26 + i, i, side * off, Blocks.DARK_OAK_PLANKS);
                b.set(-26 + i, i + 1, side * off, Blocks.DARK_OAK_FENCE);
            }
        }
        // Sits on the first fence (i = 0, fence at y 1); the second tops the last fence at a =
        // -15, y 12.
        b.set(-26, 2, side * 11, Blocks.LANTERN);
        b.set(-15, 13, side * 17, Blocks.LANTERN);
    }

    private static void chandelier(AncientSites.Builder b, int a) {
        // The chain runs from y 16 up to one below the ceiling at bc = 0 (roof 24), so y 16..23.
        b.box(a, 16, 0, a, roof(0) - 1, 0, Blocks.IRON_CHAIN);
        for (int bc = -3; bc <= 3; bc++) beam(b, a, 15, bc, Direction.Axis.Z);
        for (int dx = -2; dx <= 2; dx++) beam(b, a + dx, 15, 0, Direction.Axis.X);
        for (int bc : new int[] { -3, 3 }) {
            b.set(a, 14, bc, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        for (int dx : new int[] { -2, 2 }) {
            b.set(a + dx, 14, 0, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void enchantingAlcove(AncientSites.Builder b) {
        // Dallage en losange du chevet.
        for (int a = 13; a <= 19; a++) {
            for (int bc = -3; bc <= 3; bc++) {
                // A diamond of radius 5 centred on a = 16, cut by the bc range: at a = 13 only
                // |bc| <= 2 qualifies, since 3 + 3 > 5.
                if (Math.abs(a - 16) + Math.abs(bc) <= 5) b.set(a, 0, bc, Blocks.CHISELED_DEEPSLATE);
            }
        }
        for (int side : new int[] { -1, 1 }) { // rayonnages de part et d'autre
            for (int a = 14; a <= 18; a++) {
                b.set(a, 1, side * 2, Blocks.BOOKSHELF);
                // Only the a = 14 slab is top-half, which gives the candles placed at y 3
                // something to stand on.
                slab(b, a, 2, side * 2, Blocks.DARK_OAK_SLAB, a == 14);
            }
            candles(b, 14, 3, side * 2, 3);
            b.set(19, 1, side * 3, Blocks.LECTERN);
        }
        // Goes after the paving and the diamond floor, so it sits on chiseled deepslate at the
        // centre.
        b.set(16, 1, 0, Blocks.ENCHANTING_TABLE);
    }

    private static void reserve(AncientSites.Builder b) {
        b.room(53, 0, 0, 20, 12, 14);
        b.box(36, -1, -3, 44, 0, 3, Blocks.DEEPSLATE_BRICKS); // seuil vers la grande salle
        // Clears a seven-wide, eight-high opening from the hall through its end wall (a 41..42)
        // into the reserve.
        b.box(36, 1, -3, 44, 8, 3, Blocks.AIR);
        // Portique d'entree et rayonnages de la reserve.
        for (int bc : new int[] { -4, 4 }) b.box(38, 1, bc, 38, 5, bc, Blocks.DARK_OAK_LOG);
        for (int bc = -4; bc <= 4; bc++) beam(b, 38, 5, bc, Direction.Axis.Z);
        // Fills the gateway above the beam with tiles up to y 10.
        b.box(38, 6, -4, 38, 10, 4, Blocks.DEEPSLATE_TILES);
        b.box(39, 1, -3, 39, 4, 3, Blocks.BOOKSHELF);
        for (int side : new int[] { -1, 1 }) {
            // Back wall shelves at offsets 2..4 leave bc -1..1 free in the middle.
            b.box(60, 1, side * 2, 60, 7, side * 4, Blocks.BOOKSHELF); // pignon du fond
            b.box(46, 1, side * 5, 53, 5, side * 5, Blocks.BOOKSHELF); // paroi laterale
            for (int a = 46; a <= 53; a++) slab(b, a, 6, side * 5, Blocks.DARK_OAK_SLAB, false);
            b.set(55, 1, side * 4, Blocks.BARREL);
            b.set(55, 2, side * 4, Blocks.BARREL);
            // The post is at side * 6, and the lantern hangs at y 6 over side * 5 above the shelf
            // cap.
            wallLamp(b, 56, 6, side * 5, side);
        }
        readingTable(b, 48, 0, -2, -1, 3);
        // The table's bench slab for x = 49 landed at bc 0; clearing it keeps the middle row open.
        b.set(49, 1, 0, Blocks.AIR);                       // degage le passage central
        // Two chests sit at the far end with indices 5 and 6.
        b.loot(58, 1, 5, "archive", 5);
        b.loot(58, 1, -5, "archive", 6);
    }
}
