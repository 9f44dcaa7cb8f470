// Stand-in for Minecraft's FenceBlock: a fence post, collision one and a half blocks high.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) { super(4, 2, 24, properties); }
}
