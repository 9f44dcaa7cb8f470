// Stand-in for Minecraft's AnvilBlock: a facing anvil.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AnvilBlock extends HorizontalDirectionalBlock {
    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }
}
