// Stand-in for Minecraft's LecternBlock: a facing lectern.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LecternBlock extends HorizontalDirectionalBlock {
    public LecternBlock(BlockBehaviour.Properties properties) { super(properties); }
}
