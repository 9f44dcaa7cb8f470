/*
 * Places at most one small ruin per qualifying chunk on open cave floors. plan hashes the world
 * seed with the chunk's 16-by-16-chunk region, so each region offers one candidate chunk; it then
 * tests the 11-by-11 patch of columns around that chunk's centre for flat, open, dry floor.
 * generate repeats that selection for the chunk being built and checks that the space above is
 * still air. It then draws one of four layouts through a Painter, which maps every offset through
 * the plan's quarter-turn.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Small abandoned remains in open cave floors: a camp, mine works,
 * a smithy or a shrine, chosen and rotated from the site hash.
 */
public final class SmallRemains {
    /**
     * x, y, z give the centre block on the highest floor of the site. kind picks the layout from 0
     * to 3, and salt is the region hash, reused for rotation and small per-site variations.
     */
    public record Plan(int x, int y, int z, int kind, long salt) {
        /** Quarter-turn rotation taken from bits 24-25 of the salt. */
        int rotation() {
            return (int) ((salt >>> 24) & 3);
        }

        /**
         * Turns a layout offset about the centre and keeps dy: offset (3, 0) becomes (0, 3) at
         * rotation 1, (-3, 0) at 2 and (0, -3) at 3. Absolute values are kept, so a footprint
         * within ±4 stays within ±4 however it turns.
         */
        BlockPos pos(int dx, int dy, int dz) {
            int rx = switch (rotation()) {
                case 0 -> dx;
                case 1 -> -dz;
                case 2 -> -dx;
                default -> dz;
            };
            int rz = switch (rotation()) {
                case 0 -> dz;
                case 1 -> dx;
                case 2 -> -dz;
                default -> -dx;
            };
            return new BlockPos(x + rx, y + dy, z + rz);
        }
    }

    /**
     * cx and cz are chunk coordinates. The result depends only on Terrain and the config, and
     * generate calls it again for the chunk it builds.
     */
    public static Plan plan(Terrain t, int cx, int cz) {
        int gx = Math.floorDiv(cx, 16);
        int gz = Math.floorDiv(cz, 16);
        long h = Terrain.hash(t.seed() + 90457602345294L, gx, gz);
        if (!MoriaConfig.ruins || !MoriaConfig.allows(Terrain.unit(Terrain.hash(h, 4, 0)), MoriaConfig.value("remains_chance_percent"))) return null;
        // Only the chunk whose position inside the region matches the hash's low 4 bits (x) and
        // bits 8-11 (z) qualifies; for example, h ending in hex 0305 selects local chunk (5, 3).
        if (Math.floorMod(cx, 16) != Math.floorMod(h, 16)
                || Math.floorMod(cz, 16) != Math.floorMod(h >>> 8, 16)) return null;
        // The centre of the chunk, so the ±5 scan and every placed offset fall on local columns 3
        // to 13 of this same chunk.
        int x = cx * 16 + 8, z = cz * 16 + 8;
        int low = Integer.MAX_VALUE, high = -256;
        if (t.routeNear(x, z, 32) || t.buriedCaves().protectedColumn(x, z)) return null;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                Terrain.Column c = t.column(x + dx, z + dz);
                low = Math.min(low, c.floor());
                high = Math.max(high, c.floor());
                // A single wall column, a pillar below 12, under 12 blocks between floor and
                // ceiling, or liquid reaching the floor anywhere in the patch rejects the site.
                if (c.wall() || c.pillar() < 12 || c.ceiling() - c.floor() < 12
                        || t.liquidLevel(x + dx, z + dz, c) >= c.floor()) return null;
            }
        }
        // Floors may differ by at most 2; the plan sits on the highest one and the foundation
        // fills the lower columns up to it.
        if (high - low > 2) return null;
        // Site clearance is part of selection.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            Terrain.Column c = t.column(x + dx, z + dz);
            if (t.solid(c, high + 1) || t.solid(c, high + 6)) return null;
        }
        // kind comes from bits 16-17 of the hash and rotation from bits 24-25, so the two vary
        // independently.
        return new Plan(x, high, z, Math.floorMod(h >>> 16, 4), h);
    }

    public static void generate(ChunkAccess chunk, Terrain t) {
        Plan p = plan(t, Math.floorDiv(chunk.getPos().getMinBlockX(), 16),
                Math.floorDiv(chunk.getPos().getMinBlockZ(), 16));
        if (p == null) return;
        // Skips the site if anything already placed in the chunk fills the 11-by-11-by-6 space
        // that plan judged clear from Terrain alone.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 1; y <= 6; y++)
            if (!chunk.getBlockState(new BlockPos(p.x + x, p.y + y, p.z + z)).isAir()) return;

        Painter b = new Painter(chunk, p);
        // Foundation filled down to the ground in each column; roughly
        // one column in five is gravel instead of cobbled deepslate.
        for (int x = -4; x <= 4; x++) for (int z = -3; z <= 3; z++) {
            // Leaves out the corners of the 9-by-7 pad.
            if (Math.abs(x) == 4 && Math.abs(z) == 3) continue;
            BlockPos groundPos = p.pos(x, 0, z);
            // The column lies inside the scanned patch, whose floors span at most 2, so ground is
            // -2 to 0 and each column gets one to three blocks.
            int ground = t.column(groundPos.getX(), groundPos.getZ()).floor() - p.y;
            // The hash ignores y, so a whole column is either gravel or cobbled deepslate.
            for (int y = ground; y <= 0; y++) b.set(x, y, z,
                    Math.floorMod(Terrain.hash(p.salt, x, z), 5) == 0 ? Blocks.GRAVEL : Blocks.COBBLED_DEEPSLATE);
        }

        // Offsets below are in the unrotated frame; Painter turns both the positions and the block
        // states.
        switch (p.kind) {
            case 0 -> {
                // The abandoned camp: a cold campfire, carpets and a
                // supply barrel
                b.set(0, 1, 0, Blocks.CAMPFIRE.defaultBlockState().setValue(
                        net.minecraft.world.level.block.CampfireBlock.LIT, false));
                for (int x = -3; x <= -2; x++) for (int z = -1; z <= 2; z++)
                    b.set(x, 1, z, Blocks.CARPET.gray());
                // Fence posts holding a slab awning
                for (int x : new int[]{-4, 3}) for (int y = 1; y <= 3; y++)
                    b.set(x, y, -3, Blocks.DARK_OAK_FENCE);
                for (int x = -4; x <= 3; x++)
                    b.set(x, 4, -3, Blocks.DARK_OAK_SLAB);
                for (int x = -4; x <= -1; x++)
                    b.set(x, 4, -2, Blocks.DARK_OAK_SLAB);
                b.set(-4, 3, -2, Blocks.COBWEB);
                b.cache(3, 1, 2, "camp");
            }
            case 1 -> {
                // Abandoned mine works: a stretch of rail, logs,
                // grindstones and raw iron
                for (int x = -3; x <= 3; x++)
                    b.set(x, 1, -2, Blocks.RAIL.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.RailBlock.SHAPE,
                                    net.minecraft.world.level.block.state.properties.RailShape.EAST_WEST));
                for (int x = -2; x <= 2; x++)
                    b.set(x, 1, 1, Blocks.DARK_OAK_LOG.defaultBlockState().setValue(
                            net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                            net.minecraft.core.Direction.Axis.X));
                for (int x = -2; x <= 2; x++)
                    b.set(x, 2, 1, Blocks.DARK_OAK_TRAPDOOR.defaultBlockState().setValue(
                            net.minecraft.world.level.block.TrapDoorBlock.OPEN, true));
                for (int x : new int[]{-2, 2}) {
                    b.set(x, 1, 0, Blocks.GRINDSTONE);
                    b.set(x, 1, 2, Blocks.GRINDSTONE);
                }
                b.set(0, 1, 2, Blocks.RAW_IRON_BLOCK);
                b.set(1, 1, 3, Blocks.TUFF);
                b.set(-1, 2, 1, Blocks.COBWEB);
            }
            case 2 -> {
                // The smithy: a broken brick wall, anvil and smithing table
                for (int x = -3; x <= 3; x++) for (int y = 1; y <= 1 + Math.floorMod(
                        Terrain.hash(p.salt, x, 9), 3); y++)
                    b.set(x, y, -3, Blocks.DEEPSLATE_BRICKS);
                b.set(-2, 1, 0, Blocks.SMITHING_TABLE);
                b.set(-1, 1, 0, Blocks.DARK_OAK_PLANKS);
                b.set(1, 1, 0, Blocks.CHIPPED_ANVIL);
                b.set(-2, 2, 0, Blocks.COPPER_LANTERN.waxed().weathered());
                b.cache(3, 1, 1, "workshop");
            }
            default -> {
                // A small deepslate shrine with candles
                for (int x = -2; x <= 2; x++) b.set(x, 1, 0, Blocks.POLISHED_DEEPSLATE);
                for (int x = -1; x <= 1; x++) for (int y = 2; y <= 4; y++)
                    b.set(x, y, 0, Blocks.DEEPSLATE_BRICKS);
                b.set(0, 3, -1, Blocks.CHISELED_TUFF);
                b.set((p.salt & 1) == 0 ? -1 : 1, 4, -1, Blocks.CHISELED_DEEPSLATE);
                b.set(0, 5, 0, Blocks.DEEPSLATE_BRICK_SLAB);
                b.set(-2, 2, 0, Blocks.CANDLE);
                b.set(2, 2, 0, Blocks.CANDLE);
                b.set(1, 1, 2, Blocks.MOSS_CARPET);
            }
        }
    }

    /** Places blocks relative to the plan, applying its rotation. */
    static final class Painter {
        final ChunkAccess chunk;
        final Plan p;

        Painter(ChunkAccess chunk, Plan p) {
            this.chunk = chunk;
            this.p = p;
        }

        void set(int x, int y, int z, Block b) {
            set(x, y, z, b.defaultBlockState());
        }

        void set(int x, int y, int z, net.minecraft.world.level.block.state.BlockState state) {
            BlockPos pos = p.pos(x, y, z);
            // Rotation.values() runs NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90. This
            // matches pos, which at rotation 1 turns east (1, 0) into south (0, 1). Entity blocks
            // such as the campfire get a default block entity at the same position.
            state = state.rotate(net.minecraft.world.level.block.Rotation.values()[p.rotation()]);
            chunk.setBlockState(pos, state, 0);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock b) {
                var be = b.newBlockEntity(pos, state);
                if (be != null) chunk.setBlockEntity(be);
            }
        }

        /**
         * set first places the up-facing barrel with an empty block entity, which the new
         * BarrelBlockEntity then replaces. Slots 4, 13 and 22 form the middle column of the
         * barrel's three rows of nine, holding the book, 1 to 3 bread and 2 to 6 torches.
         */
        void cache(int x, int y, int z, String story) {
            BlockPos pos = p.pos(x, y, z);
            var state = Blocks.BARREL.defaultBlockState().setValue(
                    net.minecraft.world.level.block.BarrelBlock.FACING, net.minecraft.core.Direction.UP);
            set(x, y, z, state);
            var barrel = new net.minecraft.world.level.block.entity.BarrelBlockEntity(pos, state);
            barrel.setItem(4, ExpeditionClues.book(story, null));
            barrel.setItem(13, new ItemStack(net.minecraft.world.item.Items.BREAD,
                    1 + Math.floorMod(p.salt, 3)));
            barrel.setItem(22, new ItemStack(net.minecraft.world.item.Items.TORCH,
                    2 + Math.floorMod(p.salt >>> 8, 5)));
            chunk.setBlockEntity(barrel);
        }
    }

    private SmallRemains() {
    }
}
