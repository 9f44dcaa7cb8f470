// Stand-in for Minecraft's BlockEntity: extra data at one block position, with its state and level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    /**
     * Does nothing here; Minecraft's setChanged marks the chunk as needing a save and updates
     * neighbouring comparators.
     */
    public void setChanged() {}
}
