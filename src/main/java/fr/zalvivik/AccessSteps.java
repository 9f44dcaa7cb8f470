package fr.zalvivik;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Picks the slab or stair that smooths a one-block step between neighbouring floor heights. */
final class AccessSteps {
    /** Returns a slab or rotated stair when a neighbour lies one block lower, or {@code null} otherwise. */
    static BlockState surface(int floor, int left, int right, int rotation) {
        boolean leftDrop = left == floor - 1;
        boolean rightDrop = right == floor - 1;
        // Only a neighbour exactly one block lower counts; level, higher or deeper neighbours get
        // no step.
        if (!leftDrop && !rightDrop) return null;
        if (leftDrop && rightDrop) return Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState();
        BlockState stair = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState().setValue(
                StairBlock.FACING, leftDrop ? Direction.EAST : Direction.WEST);
        // rotation must be 0 to 3, since it indexes Rotation in declaration order.
        return stair.rotate(Rotation.values()[rotation]);
    }
    private AccessSteps() {}
}
