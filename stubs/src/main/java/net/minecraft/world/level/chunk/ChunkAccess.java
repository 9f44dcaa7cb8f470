// Stand-in for Minecraft's ChunkAccess: a 16-wide column of block states (sections of a global palette) and block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    protected final ChunkPos chunkPos;
    protected final int minY;
    protected final int height;
    protected final short[][] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.minY = heightAccessor.getMinY();
        this.height = heightAccessor.getHeight();
        this.sections = new short[(height + 15) >> 4][];
        this.blockEntities = new HashMap<>();
    }

    /** A chunk taking over the blocks and block entities of another (a generated chunk becoming a level chunk). */
    protected ChunkAccess(ChunkAccess from) {
        this.chunkPos = from.chunkPos;
        this.minY = from.minY;
        this.height = from.height;
        this.sections = from.sections;
        this.blockEntities = from.blockEntities;
    }

    private static synchronized int id(BlockState state) {
        if (state.equals(Blocks.AIR.defaultBlockState())) return 0;
        Integer id = IDS.get(state);
        if (id == null) {
            if (STATES.isEmpty()) STATES.add(Blocks.AIR.defaultBlockState());
            id = STATES.size();
            STATES.add(state);
            IDS.put(state, id);
        }
        return id;
    }

    private static synchronized BlockState state(int id) { return id == 0 ? Blocks.AIR.defaultBlockState() : STATES.get(id); }

    private static int index(BlockPos pos) { return (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15; }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        short[] section = sections[(pos.getY() - minY) >> 4];
        return section == null ? Blocks.AIR.defaultBlockState() : state(section[index(pos)] & 0xFFFF);
    }

    /** Sets a block and returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return null;
        int s = (pos.getY() - minY) >> 4;
        int id = id(state);
        short[] section = sections[s];
        if (section == null) {
            if (id == 0) return null;
            section = sections[s] = new short[4096];
        }
        int old = section[index(pos)] & 0xFFFF;
        if (old == id) return null;
        section[index(pos)] = (short) id;
        return state(old);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos().immutable(), entity); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public abstract void addEntity(Entity entity);

    /** The highest block of the column matching the heightmap type, or minY - 1 when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column from the top on every call instead of reading a stored heightmap as
        // Minecraft does.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int s = sections.length - 1; s >= 0; s--) {
            if (sections[s] == null) continue;
            for (int y = minY + s * 16 + 15; y >= minY + s * 16; y--)
                if (type.isOpaque().test(getBlockState(p.set(x & 15 | chunkPos.getMinBlockX(), y, z & 15 | chunkPos.getMinBlockZ())))) return y;
        }
        return minY - 1;
    }
}
