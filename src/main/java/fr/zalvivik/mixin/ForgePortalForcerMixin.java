/*
 * Hooks two points of PortalForcer, working on the forcer's own level f_77648_ and leaving all
 * decisions to NetherTravel. After the portal search in level Level.f_46429_ it can swap the found
 * portal for NetherTravel.ordinaryExit. Before portal creation it can move or cancel building when
 * NetherTravel.linkedNearby reports a linked portal.
 */
package fr.zalvivik.mixin;

import fr.zalvivik.NetherTravel;

import java.util.Optional;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.portal.PortalForcer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forge portal search and creation, funnelled through the {@link NetherTravel} decisions.
 */
@Mixin(PortalForcer.class)
abstract class ForgePortalForcerMixin {
    @Shadow @Final private ServerLevel f_77648_;

    @Inject(method = "findPortalAround", at = @At("RETURN"), cancellable = true)
    private void moria$ordinaryExit(BlockPos origin, boolean toNether, WorldBorder border,
            CallbackInfoReturnable<Optional<BlockUtil.FoundRectangle>> cir) {
        // Only a search with toNether true, in Level.f_46429_, that found a portal whose f_124348_
        // position NetherTravel.handles accepts is replaced; every other result stays.
        if (!toNether || !f_77648_.m_46472_().equals(Level.f_46429_)
                || cir.getReturnValue().isEmpty()
                || !NetherTravel.handles(f_77648_, cir.getReturnValue().get().f_124348_)) {
            return;
        }
        // When ordinaryExit has no position, the search result becomes empty.
        cir.setReturnValue(NetherTravel.ordinaryExit(f_77648_, origin, border).map(pos -> {
            BlockState target = f_77648_.m_8055_(pos);
            ChunkPos chunk = new ChunkPos(pos);
            // The exit's chunk gets a TicketType.f_9447_ ticket before its blocks are read.
            f_77648_.m_7726_().m_8387_(TicketType.f_9447_, chunk, 3, pos);
            Direction.Axis axis = target.m_61143_(NetherPortalBlock.f_54904_);
            // The rectangle grows from pos along the block's axis and Y, up to 21 blocks each way,
            // over blocks whose state equals the exit block's state exactly.
            return BlockUtil.m_124334_(pos, axis, 21, Direction.Axis.Y, 21,
                    p -> f_77648_.m_8055_(p).equals(target));
        }));
    }

    @Inject(method = "createPortal", at = @At("HEAD"), cancellable = true)
    private void moria$protectFrames(BlockPos origin, Direction.Axis axis, CallbackInfoReturnable<Optional<BlockUtil.FoundRectangle>> cir) {
        if (NetherTravel.linkedNearby(f_77648_, origin)) {
            // If freeCreationOrigin finds no origin, the result is empty and no portal is built.
            cir.setReturnValue(NetherTravel.freeCreationOrigin(f_77648_, origin)
                    .flatMap(free -> f_77648_.m_8871_().m_77666_(free, axis)));
        }
    }
}
