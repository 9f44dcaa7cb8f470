/*
 * Decides where gates may be placed and how high the approach path runs at each local position.
 * surface validates a draft site: biome, an open and flat terrace, vertical bounds, a generated
 * link, and approach strips that stay close to the planned path. It returns a copy set at the
 * terrace's highest floor, with an entrance placed 44 blocks in front. nearby scans a fixed set of
 * candidate spots in a grid cell, and four rotations at each, with relaxed thresholds. The
 * hash-derived heights stay the same for a given site salt and side.
 */
package fr.zalvivik;

public final class GateLayout {
    public static final WorldLayout.Shape SHAPE = new WorldLayout.Shape(-52, 76, 38, -36, 35, -16);

    public static int towerHeight(WorldLayout.Site site, int side) {
        // The height is 30..33, chosen by the salt and side hash, so each tower may differ.
        return 30 + Math.floorMod(Terrain.hash(site.salt(), side, 801L), 4);
    }
    public static int wingHeight(WorldLayout.Site site, int side) {
        // The height is 11..14, chosen the same way with a different constant.
        return 11 + Math.floorMod(Terrain.hash(site.salt(), side, 802L), 4);
    }
    public static int rearFloor(WorldLayout.Site s, Terrain t) { return pathY(s, t, 68); }

    /**
     * Height relative to site.y. At a <= -44 it is the entrance end height. From -43 to -17 it
     * ramps linearly towards 0; with endY 14, a = -30 gives 14*14/28 = 7, and a = -17 gives 0
     * through integer division. Between -16 and 40 it is flat at 0. Beyond 40 it follows the link
     * floor, or 0 when there is no link.
     */
    public static int pathY(WorldLayout.Site s, Terrain t, int a) {
        if (a < -16) return a <= -44 ? s.entrance().endY() : s.entrance().endY() * (-16 - a) / 28;
        if (a > 40) {
            var link = t.gateLink(s);
            return link == null ? 0 : link.floor(s, a) - s.y();
        }
        return 0;
    }

    static WorldLayout.Site nearby(long seed, int gx, int gz, int rotation, int variant, long salt, Terrain terrain) {
        int[] offsets = {336, 368, 400, 432, 464, 496, 528, 559};
        // Stepping by 17 modulo 64 visits all 64 candidates exactly once, from a hash-chosen
        // start, because 17 and 64 share no factor. With n = 22, x uses offsets[6] = 528 and z
        // uses offsets[2] = 400.
        int start = Math.floorMod(Terrain.hash(salt, 805L, 0L), 64);
        for (int i = 0; i < 64; i++) {
            int n = (start + i * 17) % 64;
            int x = gx * WorldLayout.SITE_GRID + offsets[n % 8];
            int z = gz * WorldLayout.SITE_GRID + offsets[n / 8];
            // Candidates within 144 blocks of a route are skipped.
            if (terrain.routeNear(x, z, 144)) continue;
            for (int turn = 0; turn < 4; turn++) {
                var draft = new WorldLayout.Site(x, 0, z, (rotation + turn) % 4, WorldLayout.Kind.GATE, variant, salt, null);
                var site = surface(draft, terrain, seed, true);
                if (site != null) return site;
            }
        }
        return null;
    }

    static WorldLayout.Site surface(WorldLayout.Site draft, Terrain terrain, long seed) { return surface(draft, terrain, seed, false); }

    private static WorldLayout.Site surface(WorldLayout.Site draft, Terrain terrain, long seed, boolean relaxed) {
        // relief caps the terrace floor spread, while cut and fill bound how far the approach
        // ground may rise above or drop below the path. Relaxed mode loosens all three.
        int relief = relaxed ? 32 : 14, cut = relaxed ? 12 : 2, fill = relaxed ? 24 : 8;
        String biome = BiomeRegions.biome(seed, draft.x(), draft.z());
        if (!biome.equals("deep_halls")) return null;
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // A coarse pass every 4 blocks rejects most bad drafts early, before the full pass checks
        // every column of the terrace.
        for (int a = -18; a <= 40; a += 4)
            for (int b = -38; b <= 38; b += 4) {
                var c = terrain.column(draft.worldX(a,b), draft.worldZ(a,b));
                if (!open(seed, terrain, draft, a, b, c, relaxed)) return null;
                low = Math.min(low, c.floor());
                high = Math.max(high, c.floor());
                if (high - low > relief) return null;
            }
        for (int a = -18; a <= 40; a++) for (int b = -38; b <= 38; b++) {
            var c = terrain.column(draft.worldX(a,b), draft.worldZ(a,b));
            if (!open(seed, terrain, draft, a, b, c, relaxed)) return null;
            low = Math.min(low, c.floor());
            high = Math.max(high, c.floor());
            if (high - low > relief) return null;
        }
        if (high + SHAPE.top() + 24 >= 507 || high + SHAPE.bottom() <= -251)
            return null;
        int front = terrain.column(draft.worldX(-44, 0), draft.worldZ(-44, 0)).floor();
        // The site sits at the highest terrace floor. The entrance height is stored relative to
        // it, measured at a = -44.
        var s = new WorldLayout.Site(draft.x(), high, draft.z(), draft.rotation(), draft.kind(), draft.variant(), draft.salt(), new WorldLayout.Entrance(-44, front - high));
        var link = terrain.gateLink(s);
        if (link == null) return null;
        // For both the front (a -52..-17) and rear (a 41..76) strips, the end height must be
        // within 20 of the site. Every column in b ±8 must be open, away from routes, and within
        // cut/fill of pathY.
        for (int sign : new int[]{-1, 1}) {
            int end = sign < 0 ? -44 : 76;
            int target = sign < 0 ? s.entrance().endY() : pathY(s, terrain, end);
            if (Math.abs(target) > 20) return null;
            for (int a = sign < 0 ? -52 : 41; a <= (sign < 0 ? -17 : 76); a++)
                for (int b = -8; b <= 8; b++) {
                    int x = s.worldX(a,b), z = s.worldZ(a,b);
                    var c = terrain.column(x,z);
                    if (!open(seed, terrain, s, a, b, c, relaxed) || terrain.routeNear(x,z,12)) return null;
                    int path = s.y() + pathY(s, terrain, a);
                    if (c.floor() > path + cut || c.floor() < path - fill) return null;
                }
            // Only the front then needs 8 more columns beyond the end, a = -53..-60, that step by
            // at most 1 block and have two free blocks above the floor.
            if (sign <= 0) {
                int previous = s.y() + target;
                for (int distance = 9; distance <= 16; distance++) {
                    int a = end + sign * distance;
                    var c = terrain.column(s.worldX(a,0), s.worldZ(a,0));
                    if (!open(seed, terrain, s, a, 0, c, relaxed)
                        || Math.abs(c.floor() - previous) > 1
                        || terrain.solid(c, c.floor() + 1)
                        || terrain.solid(c, c.floor() + 2)) return null;
                    previous = c.floor();
                }
            }
        }
        return s;
    }

    private static boolean open(long seed, Terrain terrain, WorldLayout.Site s, int a, int b, Terrain.Column c, boolean relaxed) {
        int x = s.worldX(a,b), z = s.worldZ(a,b);
        // A column counts as open only when all of these hold: no wall, a large enough pillar
        // value, at least 100 blocks between floor and ceiling, liquid no higher than the floor,
        // and the deep_halls biome. In strict mode the blocks at 1 and 40 above the floor must
        // also be free.
        return !c.wall() && c.pillar() >= (relaxed ? 8 : 26)
            && c.ceiling() - c.floor() >= 100
            && WorldLayout.liquidLevel(seed, x, z, c) <= c.floor()
            && BiomeRegions.biome(seed, x, z).equals("deep_halls")
            && (relaxed || (!terrain.solid(c, c.floor() + 1) && !terrain.solid(c, c.floor() + 40)));
    }

    private GateLayout() {}
}
