/*
 * Builds the slice of an ancient site that lies inside one chunk, working in site coordinates: a
 * runs along the site's facing, b runs across it, and y is relative to the site's base height.
 * generate creates a Builder for the chunk and passes it to the architecture for the site kind. It
 * then adds the standard entrance except for gates and watches, throne waystones for thrones, and
 * spawners and clues for every kind. Builder works out the chunk footprint in a/b once, and set
 * drops anything outside it, so each architecture can describe the whole site while each chunk
 * keeps only its own part.
 */
package fr.zalvivik;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Generates the part of an ancient site that falls inside one chunk. */
public final class AncientSites {
    public static void generate(ChunkAccess chunk, WorldLayout.Site site, Terrain terrain) {
        Builder b = new Builder(chunk, site, terrain);
        switch (site.kind()) {
            case MINE -> MineArchitecture.generate(b);
            case FORGE -> ForgeArchitecture.generate(b);
            case GATE -> { GateConnectionArchitecture.generate(b); GateArchitecture.generate(b); }
            case WATCH -> WatchArchitecture.generate(b);
            case ARCHIVE -> ArchiveArchitecture.generate(b);
            case NECROPOLIS -> NecropolisArchitecture.generate(b);
            case CITY -> CityArchitecture.generate(b);
            case THRONE -> ThroneArchitecture.generate(b);
            default -> { }
        }
        if (site.kind() != WorldLayout.Kind.GATE && site.kind() != WorldLayout.Kind.WATCH) b.siteEntrance();
        if (site.kind() == WorldLayout.Kind.THRONE) StructureWaystones.throne(b);
        DwarfSpawners.generate(b);
        ExpeditionClues.generate(b);
    }

    static final class Builder {
        final ChunkAccess chunk;
        final WorldLayout.Site s;
        final Terrain terrain;
        /**
         * These are the inclusive a/b bounds of this chunk's 16 by 16 footprint, filled in by the
         * constructor.
         */
        final int minA;
        final int maxA;
        final int minB;
        final int maxB;

        Builder(ChunkAccess chunk, WorldLayout.Site site, Terrain terrain) {
            this.chunk = chunk;
            this.s = site;
            this.terrain = terrain;
            int x0 = chunk.getPos().getMinBlockX() - s.x();
            int x1 = x0 + 15;
            int z0 = chunk.getPos().getMinBlockZ() - s.z();
            int z1 = z0 + 15;
            // Rotation 0 keeps the x,z offsets; rotation 1 treats a as z and b as -x; rotation 2
            // negates both; rotation 3 treats a as -z and b as x. A negated axis swaps its min and
            // max: for a site at x 10, a chunk starting at x 0 and rotation 2, x0=-10 and x1=5, so
            // minA=-5 and maxA=10.
            minA = s.rotation() == 0 ? x0 : s.rotation() == 1 ? z0 : s.rotation() == 2 ? -x1 : -z1;
            maxA = s.rotation() == 0 ? x1 : s.rotation() == 1 ? z1 : s.rotation() == 2 ? -x0 : -z0;
            minB = s.rotation() == 0 ? z0 : s.rotation() == 1 ? -x1 : s.rotation() == 2 ? -z1 : x0;
            maxB = s.rotation() == 0 ? z1 : s.rotation() == 1 ? -x0 : s.rotation() == 2 ? -z0 : x1;
        }

        boolean inside(int a, int b) { return a >= minA && a <= maxA && b >= minB && b <= maxB; }
        void set(int a, int y, int b, Block block) { set(a, y, b, block.defaultBlockState()); }
        void set(int a, int y, int b, BlockState state) {
            // Besides leaving the chunk footprint, writes are limited to world heights from -250
            // to 506.
            if (!inside(a, b) || s.y() + y <= -251 || s.y() + y >= 507) return;
            BlockPos p = new BlockPos(s.worldX(a, b), s.y() + y, s.worldZ(a, b));
            // Deepslate bricks crack with a chance of 0.06 plus 0.06 per variant, so 0.12 at
            // variant 1; hashing salt and position makes the choice the same on every run.
            if (state.is(Blocks.DEEPSLATE_BRICKS) && Terrain.unit(Terrain.hash(s.salt(), p.getX() + p.getY() * 7907L, p.getZ()))
                    < 0.06 + s.variant() * 0.06)
                state = Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
            chunk.setBlockState(p, state, 0);
            // Entity blocks get a fresh default block entity, while any other block clears a block
            // entity left at that spot, so overwriting a chest leaves no stray entity.
            if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity entity = entityBlock.newBlockEntity(p, state);
                if (entity != null) chunk.setBlockEntity(entity);
            } else if (chunk.getBlockEntity(p) != null) chunk.removeBlockEntity(p);
        }
        void box(int a1, int y1, int b1, int a2, int y2, int b2, Block block) {
            // The a and b ranges are clamped to the chunk bounds first, so the loops skip
            // off-chunk columns; y is left for set to filter, and all bounds are inclusive.
            for (int a = Math.max(a1, minA); a <= Math.min(a2, maxA); a++)
                for (int b = Math.max(b1, minB); b <= Math.min(b2, maxB); b++)
                    for (int y = y1; y <= y2; y++) set(a, y, b, block);
        }
        /**
         * Builds a brick shell centred on a and b, from two below y up to y+height. It hollows the
         * shell to leave two-thick walls, cuts a 5-wide doorway up to y+6 through the low-a wall
         * and hangs a shroomlight under the ceiling. Halves use integer division, so a length of 9
         * spans a-4 to a+4.
         */
        void room(int a, int y, int b, int length, int height, int width) {
            box(a - length / 2, y - 2, b - width / 2, a + length / 2, y + height, b + width / 2, Blocks.DEEPSLATE_BRICKS);
            box(a - length / 2 + 2, y + 1, b - width / 2 + 2, a + length / 2 - 2, y + height - 2, b + width / 2 - 2, Blocks.AIR);
            box(a - length / 2, y + 1, b - 2, a - length / 2 + 2, y + 6, b + 2, Blocks.AIR);
            set(a, y + height - 2, b, Blocks.SHROOMLIGHT);
        }
        /**
         * Builds a hall along a from front to back with a two-block brick skin and a 9-wide,
         * 10-high opening through the front wall. Pillar pairs stand every 12 blocks from front+6,
         * each with a light two blocks toward the centre. Supports go at the four corners, and
         * worn variants get cobwebs every 17 blocks.
         */
        void hall(int front, int back, int halfWidth, int y, int height) {
            box(front - 2, y - 2, -halfWidth - 2, back + 2, y + height + 2, halfWidth + 2, Blocks.DEEPSLATE_BRICKS);
            box(front, y + 1, -halfWidth, back, y + height, halfWidth, Blocks.AIR);
            box(front - 2, y + 1, -4, front + 2, y + 10, 4, Blocks.AIR);
            for (int a = front + 6; a < back; a += 12) for (int side : new int[]{-1, 1}) {
                int z = side * (halfWidth - 1);
                box(a, y + 1, z - 1, a + 1, y + height, z + 1, Blocks.POLISHED_DEEPSLATE);
                set(a, y + 7, z - side * 2, Blocks.SHROOMLIGHT);
            }
            for (int a : new int[]{front, back}) for (int z : new int[]{-halfWidth, halfWidth}) support(a, z, y);
            if (s.variant() > 0) for (int a = front + 4; a < back; a += 17) set(a, y + height - 1, halfWidth - 2, Blocks.COBWEB);
        }
        /**
         * Drops a 3 by 3 pillar from the terrain floor up to top; the early return keeps one block
         * of margin because the pillar spans a-1 to a+1. If the floor lies above top, min leaves
         * only the single layer at top.
         */
        void support(int a, int b, int top) {
            if (a + 1 < minA || a - 1 > maxA || b + 1 < minB || b - 1 > maxB) return;
            int floor = terrain.column(s.worldX(a, b), s.worldZ(a, b)).floor() - s.y();
            box(a - 1, Math.min(floor, top), b - 1, a + 1, top, b + 1, Blocks.POLISHED_DEEPSLATE);
        }
        void siteEntrance() { siteEntrance(WorldLayout.shape(s.kind())); }
        /**
         * Cuts the passage from just inside the shape front back to the entrance end, then a
         * landing and gateway beyond the end, then smooths the half-block steps. When the end is
         * not behind the front, length is zero or less and no passage is cut.
         */
        void siteEntrance(WorldLayout.Shape shape) {
            WorldLayout.Entrance entrance = s.entrance();
            int front = shape.front();
            int end = entrance.endA();
            int length = front - end;
            int target = entrance.endY();
            for (int step = 1; step <= length; step++) {
                // Step 1 is the column just before the front, and step length is the end column
                // itself.
                int a = front - step;
                int y = WorldLayout.entranceY(shape, entrance, a);
                box(a, y - 2, -5, a, y, 5, Blocks.DEEPSLATE_BRICKS);
                // A column counts as covered when terrain is solid five blocks above its floor;
                // covered columns get a roof and full-height walls, open ones only a two-high
                // parapet.
                boolean covered = terrain.solid(terrain.column(s.worldX(a, 0), s.worldZ(a, 0)), s.y() + y + 5);
                for (int b = -4; b <= 4; b++) {
                    // The arch lowers by one block for every two blocks from the centre: 12 at b 0
                    // and ±1, 11 at ±2 and ±3, 10 at ±4.
                    int roof = 12 - Math.abs(b) / 2;
                    box(a, y + 1, b, a, y + roof, b, Blocks.AIR);
                    if (covered) box(a, y + roof + 1, b, a, y + roof + 2, b,
                            step % 12 == 0 ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS);
                }
                for (int b : new int[]{-5, 5}) {
                    box(a, y + 1, b, a, y + (covered ? 11 : 2), b, step % 12 == 0
                            ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS);
                    // Every 12th step gets chiseled trim and a light, and on open stretches also a
                    // support pillar down to the terrain.
                    if (step % 12 == 0) {
                        set(a, y + (covered ? 6 : 2), b, Blocks.SHROOMLIGHT);
                        if (!covered) support(a, b, y);
                    }
                }
            }
            // The landing is 9 long and 17 wide with 16 blocks of headroom, framed by chiseled
            // pillars at b ±7 and a lintel across their tops from target+12 to target+14.
            box(end - 8, target - 2, -8, end, target, 8, Blocks.POLISHED_DEEPSLATE);
            box(end - 8, target + 1, -8, end, target + 16, 8, Blocks.AIR);
            for (int side : new int[]{-1, 1}) {
                int b = side * 7;
                box(end - 1, target + 1, b - 1, end + 1, target + 11, b + 1, Blocks.CHISELED_DEEPSLATE);
                set(end - 2, target + 9, b, Blocks.SHROOMLIGHT);
            }
            box(end - 1, target + 12, -8, end + 1, target + 14, 8, Blocks.DEEPSLATE_BRICKS);
            box(end - 1, target + 13, -4, end + 1, target + 14, 4, Blocks.CHISELED_DEEPSLATE);
            // Clamping a into [end, front] makes neighbours past either end read that end's own
            // height, so no step is placed where the passage meets the landing or the pad.
            accessSteps(end, front, 2, a -> WorldLayout.entranceY(shape, entrance, Math.max(end, Math.min(front, a))));
        }
        /** Lays a slab or stair across the path wherever the floor drops one block to a neighbour. */
        void accessSteps(int start, int end, int halfWidth, IntUnaryOperator floor) {
            // Only this chunk's columns are visited, but floor is also called for a-1 and a+1, so
            // it must accept any a. AccessSteps.surface gives a slab where both neighbours are one
            // lower, a stair where only one is, and nothing otherwise; heights 4,5,5 at a-1,a,a+1
            // give a stair at a, turned by the site rotation so it follows the a axis in the
            // world.
            for (int a = Math.max(start, minA); a <= Math.min(end, maxA); a++) {
                int y = floor.applyAsInt(a);
                BlockState state = AccessSteps.surface(y, floor.applyAsInt(a - 1),
                        floor.applyAsInt(a + 1), s.rotation());
                if (state == null) continue;
                // The step replaces the top floor block at height y across 2·halfWidth+1 columns.
                for (int b = Math.max(-halfWidth, minB); b <= Math.min(halfWidth, maxB); b++)
                    set(a, y, b, state);
            }
        }
        /**
         * Builds a straight flight along +a from (a,b), rising from bottom to top over length
         * steps, 5 wide with three floor layers and four blocks of headroom.
         */
        void stair(int a, int b, int bottom, int top, int length) {
            for (int step = 0; step <= length; step++) {
                // Integer division spreads the rise over the run, so bottom 0, top 3 and length 6
                // give 0,0,1,1,2,2,3; each rise stays at most one block while top-bottom does not
                // exceed length.
                int y = bottom + (top - bottom) * step / length;
                box(a + step, y - 2, b - 2, a + step, y, b + 2, Blocks.POLISHED_DEEPSLATE);
                box(a + step, y + 1, b - 2, a + step, y + 4, b + 2, Blocks.AIR);
                // Neighbour heights use the same formula with the step clamped to 0..length, so
                // the first and last steps compare against themselves at the ends.
                BlockState state = AccessSteps.surface(y,
                        bottom + (top - bottom) * Math.max(0, step - 1) / length,
                        bottom + (top - bottom) * Math.min(length, step + 1) / length,
                        s.rotation());
                if (state == null) continue;
                for (int cross = b - 2; cross <= b + 2; cross++) set(a + step, y, cross, state);
            }
        }
        /**
         * Places a chest on a brick base with air above, facing a side chosen by rotation. It then
         * replaces the default entity that set created with one bound to the chests/table loot
         * table, seeded from salt and index so each chest's roll is reproducible.
         */
        void loot(int a, int y, int b, String table, int index) {
            // The early return attaches the chest entity only in the chunk that owns the column.
            if (!inside(a, b)) return;
            set(a, y - 1, b, Blocks.DEEPSLATE_BRICKS);
            set(a, y + 1, b, Blocks.AIR);
            Direction facing = s.rotation() == 0 ? Direction.WEST : s.rotation() == 1 ? Direction.NORTH
                    : s.rotation() == 2 ? Direction.EAST : Direction.SOUTH;
            BlockState state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
            set(a, y, b, state);
            BlockPos p = new BlockPos(s.worldX(a, b), s.y() + y, s.worldZ(a, b));
            ChestBlockEntity chest = new ChestBlockEntity(p, state);
            chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/" + table)));
            chest.setLootTableSeed(Terrain.hash(s.salt(), index, 4103L));
            chunk.setBlockEntity(chest);
        }
    }
}
