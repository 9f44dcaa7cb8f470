// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking and using blocks, with Forge's events that may refuse it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Breaks the block unless it is unbreakable or a listener of the break event refuses. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        if (level.getBlockState(pos).getDestroySpeed(level, pos) < 0 && !player.isCreative()) return false;
        if (BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(pos, player))) return false;
        return level.destroyBlock(pos, !player.isCreative());
    }

    /** Uses the block aimed at: refused by a listener, opened when it holds a container, passed on otherwise. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (PlayerInteractEvent.RightClickBlock.BUS.post(new PlayerInteractEvent.RightClickBlock(player, hit.getBlockPos())))
            return InteractionResult.FAIL;
        // Nothing is opened here: a block with a block entity only yields SUCCESS, while Minecraft
        // runs the block's use.
        return level.getBlockState(hit.getBlockPos()).getBlock() instanceof EntityBlock ? InteractionResult.SUCCESS
                : InteractionResult.PASS;
    }
}
