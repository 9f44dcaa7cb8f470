/*
 * A block that accepts block events 1 and 2 with a rotation from 0 to 3, starting or stopping the
 * vault cinematic at its position on the client.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RoyalGateBlock extends Block {
    public RoyalGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int event, int rotation) {
        // Any other event or rotation returns false; accepted events return true on both sides.
        if (event != 1 && event != 2 || rotation < 0 || rotation > 3) return false;
        if (level.isClientSide()) {
            // Event 1 starts the vault cinematic on the client, event 2 stops it.
            if (event == 1) VaultCinematic.start(pos, rotation);
            else VaultCinematic.stop(pos);
        }
        return true;
    }
}
