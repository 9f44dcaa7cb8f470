/*
 * Builds a deepslate mine into a site Builder from a MineLayout plan: a vaulted hall, three levels
 * of side chambers, tunnels with timber frames, ramps, ore faces, rail lines and loot chests.
 * generate runs the whole job in a fixed order: solid stone first, then carving, then fittings, so
 * later air is not refilled and decorations sit in carved space. Each random choice comes from
 * Terrain.hash of the site salt and a position. rotate, lamp and chain read the site's rotation
 * and variant, so one site always yields the same blocks.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Tunnels, junction frames, hall, chambers, ramps and ore faces of the mine. */
final class MineArchitecture {
    static void generate(AncientSites.Builder b) {
        MineLayout.Plan plan = MineLayout.plan(b.s);
        // The solid brick block walls the hall; the vault's peak of 17 stays under its top at 19.
        b.box(-30, -2, -15, 30, 19, 15, Blocks.DEEPSLATE_BRICKS);
        for (int y : new int[]{0, -10, -20}) {
            for (int side : new int[]{-1, 1}) {
                // One deepslate block per chamber spans z 10 to 24 on its side, from y-2 to y+8.
                // The chambers carved later at 12 to 22 keep their walls, and the ore placed at
                // z=23 sits in stone.
                b.box(0, y - 2, Math.min(side * 10, side * 24), 23, y + 8, Math.max(side * 10, side * 24), Blocks.DEEPSLATE);
            }
        }
        // All shells go in before any tunnel is carved; a later shell would otherwise refill the
        // air of an earlier tunnel where two cross.
        for (MineLayout.Tunnel t : plan.tunnels()) shell(b, t);
        // Each ramp gets a seven-wide deepslate sleeve over a from -26 to -10, following its floor
        // height.
        for (MineLayout.Ramp r : plan.ramps()) for (int a = -26; a <= -10; a++) b.box(a, r.floor(a) - 2, r.side() * MineLayout.RAMP_CROSS - 3, a, r.floor(a) + 7, r.side() * MineLayout.RAMP_CROSS + 3, Blocks.DEEPSLATE);
        for (MineLayout.Tunnel t : plan.tunnels()) excavate(b, t);
        // Carves the hall vault: for each z the air reaches roof(z), e.g. 17 at z=0 and 14 at
        // z=±13.
        for (int z = -13; z <= 13; z++) b.box(-28, 1, z, 28, roof(z), z, Blocks.AIR);
        for (int y : new int[]{0, -10, -20}) for (int side : new int[]{-1, 1}) {
            int lo = Math.min(side * 12, side * 22), hi = Math.max(side * 12, side * 22);
            // The chamber air runs from y+1 to y+6, and the chamber beams later sit in that top
            // row.
            b.box(2, y, lo, 21, y, hi, Blocks.POLISHED_DEEPSLATE); b.box(2, y + 1, lo, 21, y + 6, hi, Blocks.AIR);
        }
        hall(b);
        // A frame goes every nine steps from step 5, stopping short of the last three steps, e.g.
        // steps 5, 14 and 23 for length 30. Positions that MineLayout.junction reports are
        // skipped.
        for (MineLayout.Tunnel t : plan.tunnels()) for (int step = 5; step < t.length() - 3; step += 9) {
            int a = t.a(step), z = t.b(step); if (!MineLayout.junction(plan, t, a, z)) frame(b, t, a, z);
        }
        for (MineLayout.Face f : plan.faces()) face(b, f);
        chambers(b);
        for (MineLayout.Ramp r : plan.ramps()) ramp(b, r);
        BlockState rail = rotate(b, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        // A rail line runs along z=0 at each level. Every a with floorMod 0 (e.g. -24, -21, 0)
        // gets a log sleeper lying across the track; the rest get gravel, with rail on top.
        for (int y : new int[]{0, -10, -20}) for (int a = -25; a <= 99; a++) {
            b.set(a, y, 0, Math.floorMod(a, 3) == 0 ? rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z)) : Blocks.GRAVEL.defaultBlockState());
            b.set(a, y + 1, 0, rail);
        }
        // Each level ends in a chiseled block at a=101. Its mine chest at z=-18 takes the level
        // number as index: y=0, -10 and -20 give 0, 1 and 2.
        for (int y : new int[]{0, -10, -20}) { b.set(101, y + 1, 0, Blocks.CHISELED_DEEPSLATE); b.loot(17, y + 1, -18, "mine", -y / 10); }
        b.loot(-18, 1, -10, "mine", 8);
        for (MineLayout.Cache c : plan.caches()) b.loot(c.a(), c.y(), c.b(), c.table(), c.index());
    }

    /**
     * Rotation.values() runs NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90; the site
     * rotation must be 0 to 3 or the lookup throws.
     */
    private static BlockState rotate(AncientSites.Builder b, BlockState s) { return s.rotate(Rotation.values()[b.s.rotation()]); }
    /**
     * Variant 1 gives exposed copper, 2 weathered, and any other value unaffected copper, all
     * waxed.
     */
    private static Block lamp(AncientSites.Builder b) { return switch (b.s.variant()) { case 1 -> Blocks.COPPER_LANTERN.waxed().exposed(); case 2 -> Blocks.COPPER_LANTERN.waxed().weathered(); default -> Blocks.COPPER_LANTERN.waxed().unaffected(); }; }
    private static Block chain(AncientSites.Builder b) { return switch (b.s.variant()) { case 1 -> Blocks.COPPER_CHAIN.waxed().exposed(); case 2 -> Blocks.COPPER_CHAIN.waxed().weathered(); default -> Blocks.COPPER_CHAIN.waxed().unaffected(); }; }
    /**
     * A half-ellipse profile: 13 at the walls plus up to 4 at the centre, e.g. z=7 gives
     * 13+round(4·0.866)=16. Clamping holds every |z|≥14 at 13.
     */
    private static int roof(int z) { return 13 + (int) Math.round(4 * Math.sqrt(Math.max(0, 1 - Math.pow(z / 14.0, 2)))); }

    private static void shell(AncientSites.Builder b, MineLayout.Tunnel t) {
        // Padding is only across the tunnel: width+1 on each side plus one more. A width-2 tunnel
        // along A gets stone from b-4 to b+4, one block past each end, from y-2 to y+7.
        int da = t.alongA() ? 0 : t.width() + 1, db = t.alongA() ? t.width() + 1 : 0;
        b.box(Math.min(t.a1(), t.a2()) - da - 1, t.y() - 2, Math.min(t.b1(), t.b2()) - db - 1, Math.max(t.a1(), t.a2()) + da + 1, t.y() + 7, Math.max(t.b1(), t.b2()) + db + 1, Blocks.DEEPSLATE);
    }

    private static void excavate(AncientSites.Builder b, MineLayout.Tunnel t) {
        // Every centreline step, both ends included, is swept across the full width.
        for (int step = 0; step <= t.length(); step++) for (int cross = -t.width(); cross <= t.width(); cross++) {
            int a = t.a(step) + (t.alongA() ? 0 : cross), z = t.b(step) + (t.alongA() ? cross : 0);
            if (!b.inside(a, z)) continue;
            // Edge columns get a cobbled floor and four air instead of five, so the ceiling steps
            // from y+5 at the sides to y+6 in the middle. A ceiling block is tuff when its hash
            // rolls under 0.18.
            b.set(a, t.y(), z, Math.abs(cross) == t.width() ? Blocks.COBBLED_DEEPSLATE : Blocks.POLISHED_DEEPSLATE);
            int h = Math.abs(cross) == t.width() ? 4 : 5; b.box(a, t.y() + 1, z, a, t.y() + h, z, Blocks.AIR);
            long k = Terrain.hash(b.s.salt(), a + t.y() * 1337L, z); b.set(a, t.y() + h + 1, z, Terrain.unit(k) < 0.18 ? Blocks.TUFF : Blocks.DEEPSLATE);
        }
    }

    private static void frame(AncientSites.Builder b, MineLayout.Tunnel t, int a, int z) {
        int y = t.y(), w = t.width();
        for (int side : new int[]{-1, 1}) {
            int x = a + (t.alongA() ? 0 : side * w), c = z + (t.alongA() ? side * w : 0);
            // Each side has a post at the tunnel edge and a top-half stair one cell in at y+4 as a
            // bracket; the beam at y+5 then fills the centre's top air row.
            b.set(x, y + 1, c, Blocks.CHISELED_DEEPSLATE); b.box(x, y + 2, c, x, y + 4, c, Blocks.STRIPPED_DARK_OAK_LOG);
            int ba = a + (t.alongA() ? 0 : side * (w - 1)), bb = z + (t.alongA() ? side * (w - 1) : 0);
            // On the positive side the stair faces the positive direction, e.g. SOUTH for side +1
            // in a tunnel along A, so it turns toward its own post.
            Direction f = t.alongA() ? (side > 0 ? Direction.SOUTH : Direction.NORTH) : (side > 0 ? Direction.EAST : Direction.WEST);
            b.set(ba, y + 4, bb, rotate(b, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, f).setValue(StairBlock.HALF, Half.TOP)));
        }
        for (int cross = -w; cross <= w; cross++) b.set(a + (t.alongA() ? 0 : cross), y + 5, z + (t.alongA() ? cross : 0), rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, t.alongA() ? Direction.Axis.Z : Direction.Axis.X)));
        // XOR with a fixed constant keeps frame rolls apart from the excavation rolls at the same
        // spot. A lantern hangs when the roll is 0.4 or more.
        long k = Terrain.hash(b.s.salt() ^ 0x4142414e444f4eL, a + y * 341L, z); boolean oil = Terrain.unit(k) >= 0.4;
        if (oil) b.set(a, y + 4, z, lamp(b).defaultBlockState().setValue(LanternBlock.HANGING, true));
        // Unlit frames get cobwebs at 0.5 and lit ones at 0.15. The low bit of k picks the side,
        // and a third roll under 0.35 makes two webs, laid one and two steps along the tunnel
        // beside the bracket.
        if (Terrain.unit(Terrain.hash(k, 1, 0)) < (oil ? 0.15 : 0.5)) {
            int side = (k & 1) == 0 ? -1 : 1;
            for (int offset = 1; offset <= (Terrain.unit(Terrain.hash(k, 2, 0)) < 0.35 ? 2 : 1); offset++) {
                int wa = a + (t.alongA() ? offset : side * (w - 1)), wz = z + (t.alongA() ? side * (w - 1) : offset);
                b.set(wa, y + 4, wz, Blocks.COBWEB);
            }
        }
    }

    private static void hall(AncientSites.Builder b) {
        // Floor: a polished walk at |z|≤3, tile bands at |z|=4 and 12 where the pillars stand, and
        // bricks elsewhere.
        for (int a = -28; a <= 28; a++) for (int z = -13; z <= 13; z++) { Block f = Math.abs(z) <= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS; if (Math.abs(z) == 4 || Math.abs(z) == 12) f = Blocks.DEEPSLATE_TILES; b.set(a, 0, z, f); }
        // Four two-wide ribs (a and a+1) follow the vault through roof(z). Each has pillars at
        // z=±12 with a capital, and a log arm reaching in to z=±9 where a chain and lantern hang.
        for (int a : new int[]{-22, -8, 8, 24}) {
            for (int z = -13; z <= 13; z++) { b.set(a, roof(z), z, Blocks.POLISHED_TUFF); b.set(a + 1, roof(z), z, Blocks.DEEPSLATE_TILES); }
            for (int side : new int[]{-1, 1}) { int z = side * 12; b.box(a, 1, z, a + 1, 2, z, Blocks.CHISELED_DEEPSLATE); b.box(a, 3, z, a + 1, 12, z, Blocks.POLISHED_DEEPSLATE); b.box(a - 1, 12, z - side, a + 2, 13, z, Blocks.CHISELED_TUFF_BRICKS); b.set(a, 8, side * 9, Blocks.DARK_OAK_LOG); for (int c = 10; c <= 11; c++) b.set(a, 8, side * c, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z))); b.box(a, 6, side * 9, a, 7, side * 9, chain(b)); b.set(a, 5, side * 9, lamp(b).defaultBlockState().setValue(LanternBlock.HANGING, true)); }
        }
        for (int a = -25; a <= -21; a++) { b.set(a, 1, -11, a == -25 ? Blocks.CRAFTING_TABLE : Blocks.DARK_OAK_PLANKS); b.set(a, 2, -11, Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)); }
        b.set(-25, 3, -11, lamp(b)); b.set(-21, 3, -11, Blocks.FLOWER_POT);
        // Shelf contents are written straight into the block entity just placed, found through
        // b.chunk at its world position. This runs only for columns b.inside accepts. Slot 0 gets
        // one iron pickaxe, four torches or four bread.
        for (int a : new int[]{-25, -22, -19}) { b.set(a, 3, -13, rotate(b, Blocks.DARK_OAK_SHELF.defaultBlockState().setValue(ShelfBlock.FACING, Direction.SOUTH))); if (b.inside(a, -13)) { BlockPos p = new BlockPos(b.s.worldX(a, -13), b.s.y() + 3, b.s.worldZ(a, -13)); if (b.chunk.getBlockEntity(p) instanceof Container c) c.setItem(0, new ItemStack(a == -25 ? Items.IRON_PICKAXE : a == -22 ? Items.TORCH : Items.BREAD, a == -25 ? 1 : 4)); } }
        b.set(-25, 1, 10, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        // Only the first call is inside the loop; the last one stacks a barrel on the one at -22.
        for (int a : new int[]{-22, -20}) b.set(a, 1, 10, Blocks.BARREL); b.set(-22, 2, 10, Blocks.BARREL);
        for (int a : new int[]{16, 22}) { b.set(a, 1, 9, Blocks.CHISELED_DEEPSLATE); b.box(a, 2, 9, a, 8, 9, Blocks.STRIPPED_DARK_OAK_LOG); }
        for (int a = 16; a <= 22; a++) b.set(a, 9, 9, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)));
        // The hook lands at a=18, 19 or 20 from the salt. The chain from y3 to y7 hangs below the
        // grindstone fixed under the y9 beam.
        int hook = 18 + Math.floorMod(Terrain.hash(b.s.salt(), 91, 0), 3); b.box(hook, 3, 9, hook, 7, 9, chain(b));
        b.set(hook, 8, 9, rotate(b, Blocks.GRINDSTONE.defaultBlockState().setValue(GrindstoneBlock.FACE, AttachFace.CEILING)));
        for (int a = 18; a <= 20; a++) { b.set(a, 1, 9, Blocks.COBBLED_DEEPSLATE); b.set(a, 1, 8, rotate(b, Blocks.COPPER_BARS.waxed().weathered().defaultBlockState().setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true))); }
        b.set(19, 2, 9, Blocks.RAW_IRON_BLOCK);
        for (int a = -4; a <= 2; a++) for (int z : new int[]{-11, -10}) b.set(a, 1, z, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)));
        for (int a = -3; a <= 1; a++) b.set(a, 2, -11, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)));
        // Java's % keeps the sign, but -2, 0 and 2 all give 0, so barrels go there and planks go
        // between.
        for (int a = -3; a <= 2; a++) b.set(a, 1, 10, a % 2 == 0 ? Blocks.BARREL : Blocks.DARK_OAK_PLANKS);
    }

    private static void chambers(AncientSites.Builder b) {
        for (int level = 0; level < 3; level++) for (int side : new int[]{-1, 1}) {
            int y = -10 * level;
            // Posts at a=3 and 20 stand at the back wall, beams run in z from 12 to 22 at y+6, and
            // a lantern hangs at z=±15.
            for (int a : new int[]{3, 20}) { b.box(a, y + 1, side * 22, a, y + 5, side * 22, Blocks.STRIPPED_DARK_OAK_LOG); for (int c = 12; c <= 22; c++) b.set(a, y + 6, side * c, rotate(b, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z))); b.set(a, y + 5, side * 15, lamp(b).defaultBlockState().setValue(LanternBlock.HANGING, true)); }
            for (int a : new int[]{4, 5}) b.set(a, y + 1, side * 21, Blocks.BARREL); b.set(4, y + 2, side * 21, Blocks.BARREL);
            b.set(19, y + 1, side * 21, Blocks.CRAFTING_TABLE); b.set(19, y + 2, side * 21, Blocks.FLOWER_POT);
            // Ore alternates by level and side, shifted by the salt. With floorMod(salt,3)=0,
            // level 0 gives copper on side -1 and iron on +1, and level 2 gives copper on +1. It
            // goes at z=±23 in the outer stone.
            Block ore = (level + (side > 0 ? 1 : 0) + Math.floorMod(b.s.salt(), 3)) % 3 == 0 ? Blocks.DEEPSLATE_COPPER_ORE : Blocks.DEEPSLATE_IRON_ORE;
            b.set(7, y + 2, side * 23, ore); b.set(8, y + 3, side * 23, ore);
        }
    }

    private static void face(AncientSites.Builder b, MineLayout.Face f) {
        // Ore 0 is coal, 1 is iron, and any other value is copper.
        Block ore = f.ore() == 0 ? Blocks.DEEPSLATE_COAL_ORE : f.ore() == 1 ? Blocks.DEEPSLATE_IRON_ORE : Blocks.DEEPSLATE_COPPER_ORE;
        for (int cross = -2; cross <= 2; cross++) for (int dy = 1; dy <= 5; dy++) {
            int a = f.a() + (f.alongA() ? 0 : cross), z = f.b() + (f.alongA() ? cross : 0); long h = Terrain.hash(b.s.salt(), a + (f.y() + dy) * 173L, z);
            // One hash per cell drives both tests. Ore comes only in the middle three columns at
            // dy 2 and 3, on a roll under 0.6. Elsewhere a roll under 0.35 gives tuff, so an
            // ore-eligible cell that misses, rolling 0.6 or more, becomes deepslate.
            b.set(a, f.y() + dy, z, Math.abs(cross) <= 1 && dy >= 2 && dy <= 3 && Terrain.unit(h) < .6 ? ore : Terrain.unit(h) < .35 ? Blocks.TUFF : Blocks.DEEPSLATE);
        }
    }

    private static void ramp(AncientSites.Builder b, MineLayout.Ramp r) {
        int z = r.side() * MineLayout.RAMP_CROSS;
        for (int a = MineLayout.RAMP_START; a <= MineLayout.RAMP_END; a++) {
            // Each column gets a three-deep floor and five air above, five wide. Two-high brick
            // walls on the outer cells leave a three-wide walk.
            int y = r.floor(a); b.box(a, y - 2, z - 2, a, y, z + 2, Blocks.POLISHED_DEEPSLATE); b.box(a, y + 1, z - 2, a, y + 5, z + 2, Blocks.AIR);
            for (int side : new int[]{-1, 1}) b.box(a, y + 1, z + side * 2, a, y + 2, z + side * 2, Blocks.DEEPSLATE_BRICKS);
            // The middle three floor cells become west-facing stairs, except in the first column
            // and from a=-14 on.
            if (a > MineLayout.RAMP_START && a < -14) for (int cross = -1; cross <= 1; cross++) b.set(a, y, z + cross, rotate(b, Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST)));
            // Lights at a=-21 and -15: a log in the top air row with a lantern hung below it.
            if (a == -21 || a == -15) { b.set(a, y + 5, z, Blocks.DARK_OAK_LOG); b.set(a, y + 4, z, lamp(b).defaultBlockState().setValue(LanternBlock.HANGING, true)); }
        }
        // Clears the full five-wide section at both ends, removing the low walls there so the ramp
        // opens onto whatever it joins.
        for (int a : new int[]{MineLayout.RAMP_START, MineLayout.RAMP_END}) b.box(a, r.floor(a) + 1, z - 2, a, r.floor(a) + 5, z + 2, Blocks.AIR);
    }

    private MineArchitecture() {}
}
