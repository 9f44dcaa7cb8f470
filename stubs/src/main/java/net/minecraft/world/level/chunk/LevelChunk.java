// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level; creates and drops block entities as blocks change.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public LevelChunk(Level level, ProtoChunk generated) {
        super(generated);
        this.level = level;
        for (BlockEntity entity : blockEntities.values()) entity.setLevel(level);
    }

    public Level getLevel() { return level; }

    @Override public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft, no heightmaps, light, unsaved flag or place and remove callbacks are
        // updated; only block entities follow the new state.
        BlockState old = super.setBlockState(pos, state, flags);
        if (old == null) return null;
        BlockEntity existing = getBlockEntity(pos);
        if (existing != null && (!state.hasBlockEntity() || !state.is(old.getBlock()))) removeBlockEntity(pos);
        if (state.hasBlockEntity() && getBlockEntity(pos) == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos.immutable(), state);
            if (created != null) setBlockEntity(created);
        }
        return old;
    }

    @Override public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(level);
        super.setBlockEntity(entity);
    }

    @Override public void addEntity(Entity entity) { level.addFreshEntity(entity); }
}
