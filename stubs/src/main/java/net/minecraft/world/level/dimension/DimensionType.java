// Stand-in for Minecraft's DimensionType: a dimension's coordinate scale, sky, ceiling and vertical extent.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale, boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
