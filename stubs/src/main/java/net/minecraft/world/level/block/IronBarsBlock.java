// Stand-in for Minecraft's IronBarsBlock: thin bars joined to their neighbours.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(BlockBehaviour.Properties properties) { super(2, 2, 16, properties); }
}
