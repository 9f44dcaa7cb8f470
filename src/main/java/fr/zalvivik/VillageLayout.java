/*
 * Decides where villages go and how they are laid out. Each GRID cell holds at most one site,
 * which plan works out lazily and site caches per cell. at maps a world position to its cell's
 * site, and contains tests a point against a site's rotated footprint and entrance route. The
 * static house, streetB and vaultHeight give seed-stable geometry in site-local coordinates, with
 * a along the street and b across it.
 */
package fr.zalvivik;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Places village sites on a coarse grid and lays out their houses and street.
 */
public final class VillageLayout {
    public static final int GRID = 2048;
    public static final int REACH = 384;
    public static final WorldLayout.Shape SHAPE = new WorldLayout.Shape(
            -50, 56, 44, -3, 30, -48);

    /**
     * The sign of b picks the street side, and frontB and porchB step from the centre back toward
     * b = 0. For example, b 27, halfDepth 7 and style 1 give frontB 20 and porchB 16, and eaves 5
     * with halfWidth 8 gives roofTop 10.
     */
    public record House(int a, int b, int halfWidth, int halfDepth, int eaves,
                        int style, int doorOffset) {
        public int side() { return Integer.signum(b); }
        public int doorA() { return a + doorOffset; }
        public int frontB() { return b - side() * halfDepth; }
        public int porchB() { return frontB() - side() * (style == 1 ? 4 : 3); }
        public int roofTop() { return eaves + 1 + (halfWidth + 1) / 2; }
    }

    /**
     * Indices 2k and 2k+1 share the base a = -34 + 24k plus a pick jitter and sit on opposite
     * sides of the street, even indices on b < 0. Index 5 has base a 14 on the positive side. Each
     * field reads its own pick channel of one per-site, per-index hash, so repeated calls agree.
     */
    public static House house(WorldLayout.Site site, int index) {
        if (index < 0 || index >= 8) throw new IllegalArgumentException("House index: " + index);
        long h = Terrain.hash(site.salt() + 310568637253L, index, 0);
        int a = -34 + (index / 2) * 24 + pick(h, 1, 5) - 2;
        int side = index % 2 == 0 ? -1 : 1;
        int halfWidth = 7 + pick(h, 3, 2);
        int halfDepth = 6 + pick(h, 4, 3);
        int eaves = 5 + pick(h, 5, 3);
        int style = pick(h, 6, 3);
        int doorOffset = pick(h, 7, 3) - 1;
        return new House(a, side * (25 + pick(h, 2, 5)),
                halfWidth, halfDepth, eaves, style, doorOffset);
    }

    /**
     * Rehashes h with the channel and truncates Terrain.unit times count. For unit values in [0,1)
     * the result is 0..count-1.
     */
    private static int pick(long h, int channel, int count) {
        return (int) (Terrain.unit(Terrain.hash(h, channel, 0)) * count);
    }

    /** Small sideways wobble of the street line, at most two blocks. */
    public static int streetB(WorldLayout.Site site, int a) {
        // Two sines of size at most 1 keep the rounded result within -2..2. The first sine is zero
        // at a = -48 and a = 54, and the salt shifts the phase of the second per site.
        return (int) Math.round(2.0 * Math.sin((a + 48) * Math.PI / 102.0)
                * Math.sin(a * 0.045 + Terrain.unit(site.salt()) * Math.PI * 2.0));
    }

    /**
     * across 0 gives 27, and any |across| of 43 or more clamps u to 0, giving 13. For across 21, u
     * is 0.76 and its root 0.87, so the height is 13 + 12 = 25.
     */
    public static int vaultHeight(int across) {
        double u = Math.max(0.0, 1.0 - Math.pow(across / 43.0, 2.0));
        return 13 + (int) Math.round(14.0 * Math.sqrt(u));
    }

    public static boolean contains(WorldLayout.Site s, int x, int z) {
        if (s == null) return false;
        int dx = x - s.x(), dz = z - s.z();
        int a = switch (s.rotation()) { case 0 -> dx; case 1 -> dz; case 2 -> -dx; default -> -dz; };
        int b = switch (s.rotation()) { case 0 -> dz; case 1 -> -dx; case 2 -> -dz; default -> dx; };
        // The entrance route in front of the site also counts, bounded laterally.
        return (a >= SHAPE.minA() && a <= SHAPE.maxA() && Math.abs(b) <= SHAPE.width())
                || (s.entrance() != null && a >= s.entrance().endA() - 8
                && a < SHAPE.front() && Math.abs(b) <= 8);
    }

    private final Terrain terrain;
    private final long seed;
    /**
     * Optional lets cells without a site be cached too, since ConcurrentHashMap takes no null
     * values, so a failed plan is not rerun.
     */
    private final Map<Long, Optional<WorldLayout.Site>> sites = new ConcurrentHashMap<>();

    public VillageLayout(Terrain terrain, long seed) {
        this.terrain = terrain;
        this.seed = seed;
    }

    public WorldLayout.Site site(int gx, int gz) {
        // Keep the cache small: drop everything once it grows past 128 grids.
        if (sites.size() > 128) sites.clear();
        // gz is masked to the low 32 bits so a negative gz cannot spill into the half that holds
        // gx.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        return sites.computeIfAbsent(key, k -> Optional.ofNullable(plan(gx, gz))).orElse(null);
    }

    public WorldLayout.Site at(int x, int z) {
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        if (Math.floorMod(x, GRID) < 320 || Math.floorMod(x, GRID) > GRID - 320
                || Math.floorMod(z, GRID) < 320 || Math.floorMod(z, GRID) > GRID - 320) return null;
        WorldLayout.Site s = site(gx, gz);
        return s != null && Math.abs(x - s.x()) <= REACH && Math.abs(z - s.z()) <= REACH ? s : null;
    }

    private WorldLayout.Site plan(int gx, int gz) {
        long h = Terrain.hash(seed + 24287440042805061L, gx, gz);
        if (!MoriaConfig.ruins || !MoriaConfig.allows(Terrain.unit(h),
                MoriaConfig.value("village_chance_percent"))) return null;
        // For unit values in [0,1) the base sits 832..1215 blocks into the cell, and each
        // candidate below moves it 160 blocks along one axis.
        int ox = gx * GRID + 832 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * 384.0);
        int oz = gz * GRID + 832 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * 384.0);
        for (int[] offset : new int[][] {{0,0},{160,0},{-160,0},{0,160},{0,-160}}) {
            int x = ox + offset[0], z = oz + offset[1];
            // A candidate fails if a route passes within REACH, if any WorldLayout site lies
            // within 600 on both axes, or if any pillar on a 4-block lattice 60 blocks around it
            // is below 8. The inner break leaves only the b loop, and clear ends the a loop.
            if (terrain.routeNear(x, z, REACH)) continue;
            boolean clear = true;
            for (int nx = Math.floorDiv(x - 600, WorldLayout.SITE_GRID); nx <= Math.floorDiv(x + 600, WorldLayout.SITE_GRID); nx++)
                for (int nz = Math.floorDiv(z - 600, WorldLayout.SITE_GRID); nz <= Math.floorDiv(z + 600, WorldLayout.SITE_GRID); nz++) {
                    WorldLayout.Site other = WorldLayout.site(seed, nx, nz, terrain);
                    if (other != null && Math.abs(x - other.x()) < 600 && Math.abs(z - other.z()) < 600) clear = false;
                }
            for (int a = -60; a <= 60 && clear; a += 4)
                for (int b = -60; b <= 60; b += 4)
                    if (terrain.column(x + a, z + b).pillar() < 8) { clear = false; break; }
            if (!clear) continue;
            // Rotations start at h & 3 and wrap through all four.
            for (int turn = 0; turn < 4; turn++) {
                WorldLayout.Site draft = new WorldLayout.Site(x, 0, z, (int) ((h + turn) & 3),
                        WorldLayout.Kind.CITY, 0, h, null);
                // Find a floor buried in rock for this orientation.
                int y = WorldLayout.buriedFloor(draft, SHAPE, terrain);
                if (y == Integer.MIN_VALUE) continue;
                // The draft is rebuilt with the found floor before asking for an entrance, and the
                // first rotation that has both a floor and an entrance wins.
                draft = new WorldLayout.Site(x, y, z, draft.rotation(), draft.kind(), 0, h, null);
                WorldLayout.Entrance e = WorldLayout.siteEntrance(draft, SHAPE, terrain, seed);
                if (e != null) return new WorldLayout.Site(x, y, z, draft.rotation(), draft.kind(), 0, h, e);
            }
        }
        return null;
    }
}
