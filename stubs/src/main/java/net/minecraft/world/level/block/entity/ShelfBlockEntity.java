// Stand-in for Minecraft's ShelfBlockEntity: the three items shown on a shelf.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ShelfBlockEntity extends BaseContainerBlockEntity {
    public ShelfBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 3); }
}
