// Stand-in for Minecraft's Heightmap: the kinds of column height and which blocks count for each.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(s -> !s.isAir() && s.getFluidState().isEmpty()),
        OCEAN_FLOOR(s -> !s.isAir() && s.getFluidState().isEmpty()),
        /**
         * Minecraft counts only blocks that block motion or hold fluid; here every non-air block
         * counts.
         */
        MOTION_BLOCKING(s -> !s.isAir()),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.isAir() && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }

    private Heightmap() {}
}
