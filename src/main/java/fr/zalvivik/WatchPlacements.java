/*
 * Plans watch bridges lazily, one grid cell at a time, and caches each cell's result. plan rolls
 * the configured chance, searches an inner square of the cell with WatchLayout.find, and drops the
 * watch if any site from the site grid or any village is too close. at maps a column to its cell
 * and keeps the watch only if the column lies within REACH on both axes.
 */
package fr.zalvivik;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watch bridges of their own grid, beside those that the site grid holds: at most one per
 * 1024-block cell, kept clear of the other sites and villages.
 */
public final class WatchPlacements {
    public static final int GRID = 1024;
    public static final int REACH = 320;

    private final Terrain terrain;
    private final long seed;
    /**
     * Optional lets a cell that has no watch be cached as well, since ConcurrentHashMap cannot
     * store null.
     */
    private final Map<Long, Optional<WorldLayout.Site>> sites = new ConcurrentHashMap<>();

    public WatchPlacements(Terrain terrain, long seed) {
        this.terrain = terrain;
        this.seed = seed;
    }

    public WorldLayout.Site site(int gx, int gz) {
        // Past 128 entries the whole cache is cleared, and later calls plan their cells again from
        // the seed.
        if (sites.size() > 128) sites.clear();
        // gx goes into the high 32 bits and gz into the low 32 bits. The mask stops a negative gz
        // from sign-extending over gx; for example, gz = -1 gives 0xFFFFFFFF.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        return sites.computeIfAbsent(key, k -> Optional.ofNullable(plan(gx, gz))).orElse(null);
    }

    /** The watch whose reach holds this column, if any. */
    public WorldLayout.Site at(int x, int z) {
        WorldLayout.Site s = site(Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
        return s != null && Math.abs(x - s.x()) <= REACH && Math.abs(z - s.z()) <= REACH ? s : null;
    }

    private WorldLayout.Site plan(int gx, int gz) {
        long h = Terrain.hash(seed + 5286913L, gx, gz);
        // With ruins off, or a failed roll against the watch chance, the cell gets no watch.
        if (!MoriaConfig.ruins || !MoriaConfig.allows(Terrain.unit(h),
                MoriaConfig.structureChance(WorldLayout.Kind.WATCH.id))) return null;
        // The rotation is in 0 to 3 and the variant in 0 to 2, both derived from the cell hash.
        int rotation = (int) (Terrain.unit(Terrain.hash(h, 4, 0)) * 4.0);
        int variant = (int) (Terrain.unit(Terrain.hash(h, 5, 0)) * 3.0);
        // The search square starts 336 blocks into the cell and spans 1024 - 640 - 32 = 352
        // blocks. The centre therefore lies 336 to 688 blocks in, so a reach of 320 stays between
        // 16 and 1008, inside the cell.
        WorldLayout.Site site = WatchLayout.find(gx * GRID + REACH + 16, gz * GRID + REACH + 16,
                GRID - 2 * REACH - 32, rotation, variant, h, terrain);
        if (site == null) return null;
        int x = site.x(), z = site.z();
        // Every site-grid cell within REACH is checked; a site closer than REACH on both axes
        // cancels the watch.
        for (int nx = Math.floorDiv(x - REACH, WorldLayout.SITE_GRID); nx <= Math.floorDiv(x + REACH, WorldLayout.SITE_GRID); nx++)
            for (int nz = Math.floorDiv(z - REACH, WorldLayout.SITE_GRID); nz <= Math.floorDiv(z + REACH, WorldLayout.SITE_GRID); nz++) {
                WorldLayout.Site other = WorldLayout.site(seed, nx, nz, terrain);
                if (other != null && Math.abs(x - other.x()) < REACH && Math.abs(z - other.z()) < REACH) return null;
            }
        // Villages are checked out to twice REACH; one within the two reaches added together on
        // both axes cancels the watch.
        for (int nx = Math.floorDiv(x - 2 * REACH, VillageLayout.GRID); nx <= Math.floorDiv(x + 2 * REACH, VillageLayout.GRID); nx++)
            for (int nz = Math.floorDiv(z - 2 * REACH, VillageLayout.GRID); nz <= Math.floorDiv(z + 2 * REACH, VillageLayout.GRID); nz++) {
                WorldLayout.Site village = terrain.villages().site(nx, nz);
                if (village != null && Math.abs(x - village.x()) < REACH + VillageLayout.REACH && Math.abs(z - village.z()) < REACH + VillageLayout.REACH) return null;
            }
        return site;
    }
}
