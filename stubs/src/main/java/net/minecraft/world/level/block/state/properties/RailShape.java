// Stand-in for Minecraft's RailShape: the course of a rail, turned as the block is rotated.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.world.level.block.Rotation;

public enum RailShape {
    NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
    SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST;

    private RailShape clockwise() {
        return switch (this) {
            case NORTH_SOUTH -> EAST_WEST;
            case EAST_WEST -> NORTH_SOUTH;
            case ASCENDING_EAST -> ASCENDING_SOUTH;
            case ASCENDING_SOUTH -> ASCENDING_WEST;
            case ASCENDING_WEST -> ASCENDING_NORTH;
            case ASCENDING_NORTH -> ASCENDING_EAST;
            case SOUTH_EAST -> SOUTH_WEST;
            case SOUTH_WEST -> NORTH_WEST;
            case NORTH_WEST -> NORTH_EAST;
            case NORTH_EAST -> SOUTH_EAST;
        };
    }

    public RailShape rotate(Rotation rotation) {
        RailShape shape = this;
        for (int i = 0; i < rotation.ordinal(); i++) shape = shape.clockwise();
        return shape;
    }
}
