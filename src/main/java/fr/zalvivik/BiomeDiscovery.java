/*
 * Finds a standing spot one block above a column's floor that lies in the wanted biome. The spot
 * must be open at floor+1 and floor+3, have no lava or liquid above the floor, lie outside any
 * ruin and have no landscape paint in the three blocks above the floor. find scans around the
 * nearest regions of a kind, drawn from a 25 by 25 cell window. findHalls searches rings around a
 * point with no region lookup.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Finds clear, dry arrival points for biomes by searching around generated regions. */
public final class BiomeDiscovery {

    public record Point(int x, int y, int z) {}

    /** Returns a clear arrival in the nearest regions of the kind within twelve cells, or null. */
    public static Point find(long seed, Terrain terrain, BiomeRegions.Kind kind, int originX, int originZ) {
        // floorDiv keeps negative coordinates in the right cell, so x = -1 falls in cell -1, not
        // cell 0.
        int originCellX = Math.floorDiv(originX, BiomeRegions.GRID);
        int originCellZ = Math.floorDiv(originZ, BiomeRegions.GRID);
        List<BiomeRegions.Region> regions = new ArrayList<>();
        for (int cellX = -12; cellX <= 12; cellX++) {
            for (int cellZ = -12; cellZ <= 12; cellZ++) {
                BiomeRegions.Region region = BiomeRegions.region(seed, originCellX + cellX, originCellZ + cellZ);
                if (region != null && region.kind() == kind) regions.add(region);
            }
        }
        // Nearest region centre first, measured as straight-line distance from the origin block.
        regions.sort(Comparator.comparingDouble(region -> Math.hypot((double) region.x() - originX, (double) region.z() - originZ)));
        for (BiomeRegions.Region region : regions) {
            // Square rings in 32-block steps out to 256 blocks; radius 0 is the region centre
            // alone, and radius r has 8r points.
            for (int radius = 0; radius <= 8; radius++) {
                for (int deltaX = -radius; deltaX <= radius; deltaX++) {
                    for (int deltaZ = -radius; deltaZ <= radius; deltaZ++) {
                        // Skips interior points, which smaller rings have already tried.
                        if (Math.abs(deltaX) != radius && Math.abs(deltaZ) != radius) continue;
                        int x = region.x() + deltaX * 32, z = region.z() + deltaZ * 32;
                        Terrain.Column column = terrain.column(x, z);
                        if (!BiomeRegions.biome(seed, x, z).equals(kind.id)
                            || terrain.solid(column, column.floor() + 1) || terrain.solid(column, column.floor() + 3)
                            || BiomeRegions.lavaLevel(seed, x, z, column) > column.floor()
                            || terrain.ruin(x, z) != null) continue;
                        BiomeLandscapes.Paint paint = terrain.landscape(x, z, column);
                        // find needs paint exactly 0 in all three blocks, while findHalls below
                        // accepts any value at or below 0.
                        if (paint.at(column.floor() + 1) == 0 && paint.at(column.floor() + 2) == 0
                            && paint.at(column.floor() + 3) == 0) return new Point(x, column.floor() + 1, z);
                    }
                }
            }
        }
        // Reached when no region of the kind is in range or none of its ring points qualify.
        return null;
    }

    /** Searches outward in 32-block rings for a clear deep_halls arrival, or returns null. */
    public static Point findHalls(long seed, Terrain terrain, int originX, int originZ) {
        // Up to 96 rings of 32 blocks reaches 3072 blocks from the origin along each axis.
        for (int radius = 0; radius <= 96; radius++) {
            for (int deltaX = -radius; deltaX <= radius; deltaX++) {
                for (int deltaZ = -radius; deltaZ <= radius; deltaZ++) {
                    if (Math.abs(deltaX) != radius && Math.abs(deltaZ) != radius) continue;
                    int x = originX + deltaX * 32, z = originZ + deltaZ * 32;
                    if (!BiomeRegions.biome(seed, x, z).equals("deep_halls")) continue;
                    Terrain.Column column = terrain.column(x, z);
                    BiomeLandscapes.Paint paint = terrain.landscape(x, z, column);
                    if (!terrain.solid(column, column.floor() + 1) && !terrain.solid(column, column.floor() + 3)
                        && terrain.ruin(x, z) == null && WorldLayout.liquidLevel(seed, x, z, column) <= column.floor()
                        && paint.at(column.floor() + 1) <= 0 && paint.at(column.floor() + 2) <= 0
                        && paint.at(column.floor() + 3) <= 0) return new Point(x, column.floor() + 1, z);
                }
            }
        }
        return null;
    }

    private BiomeDiscovery() {}
}
