package fr.zalvivik;

/**
 * Lays out a watch: a bridge over a chasm, its towers on both banks (a = +-halfSpan, b = +-15)
 * and the path that runs down to the ground at each bank (a in [-end, end]).
 */
public final class WatchLayout {
    private static final int MAX_SPAN = 56, RAMP = 28;
    public static final WorldLayout.Shape SHAPE = new WorldLayout.Shape(
            -MAX_SPAN - RAMP, MAX_SPAN + RAMP, 22, -24, 23, -MAX_SPAN - RAMP);

    public static int halfSpan(WorldLayout.Site site) {
        // The half span runs from 32 to 56 in steps of 4, so it never exceeds MAX_SPAN.
        return 32 + 4 * Math.floorMod(Terrain.hash(site.salt(), 811L, 0L), 7);
    }

    public static int end(WorldLayout.Site site) {
        return halfSpan(site) + RAMP;
    }

    /** Underside of the arch below the deck: highest at the middle, springing lower at the towers. */
    public static int archY(WorldLayout.Site site, int a) {
        // At a = 0 this gives -7, and at a = ±halfSpan it gives -21.
        double t = (double) a / halfSpan(site);
        return -7 - (int) Math.round(14.0 * t * t);
    }

    /** Local height of the path: level across the span, then a ramp to the ground at each end. */
    public static int pathY(WorldLayout.Site s, Terrain t, int a) {
        int span = halfSpan(s), end = end(s);
        if (Math.abs(a) <= span) return 0;
        int side = Integer.signum(a);
        int ground = t.column(s.worldX(side * end, 0), s.worldZ(side * end, 0)).floor() - s.y();
        // The ramp is linear, and beyond end it stays at ground. With span 40, a = 54 and ground
        // -12, this gives -12 * 14 / 28 = -6.
        return ground * (Math.min(Math.abs(a), end) - span) / RAMP;
    }

    static WorldLayout.Site nearby(long seed, int gx, int gz, int rotation, int variant, long salt, Terrain terrain) {
        int grid = WorldLayout.SITE_GRID;
        return find(gx * grid + 336, gz * grid + 336, 223, rotation, variant, salt, terrain);
    }

    /** The first chasm crossing found on a 16-block lattice of the square [x0, x0 + extent]. */
    static WorldLayout.Site find(int x0, int z0, int extent, int rotation, int variant, long salt, Terrain terrain) {
        // With extent 223, 223 / 16 + 1 = 14 points per side, 196 in all.
        int cells = extent / 16 + 1, count = cells * cells;
        // The scan starts at a point hashed from the salt and wraps around, so each salt tries a
        // different point first.
        int start = Math.floorMod(Terrain.hash(salt, 812L, 0L), count);
        for (int i = 0; i < count; i++) {
            int n = (start + i) % count;
            int x = x0 + (n % cells) * 16, z = z0 + (n / cells) * 16;
            // A point needs a chasm at least 60 deep and no route within the full reach plus 16.
            if (terrain.chasmDepth(x, z) < 60 || terrain.routeNear(x, z, MAX_SPAN + RAMP + 16)) continue;
            // Tries all four rotations, starting from the given one.
            for (int turn = 0; turn < 4; turn++) {
                WorldLayout.Site draft = new WorldLayout.Site(x, 0, z, (rotation + turn) % 4,
                        WorldLayout.Kind.WATCH, variant, salt, null);
                WorldLayout.Site site = crossing(draft, terrain);
                if (site != null) return site;
            }
        }
        return null;
    }

    private static WorldLayout.Site crossing(WorldLayout.Site draft, Terrain terrain) {
        int span = halfSpan(draft), end = end(draft);
        // The deck sits one above the higher bank floor, so it rests on or above both banks.
        int y = Integer.MIN_VALUE;
        for (int side : new int[] {-1, 1}) {
            int x = draft.worldX(side * span, 0), z = draft.worldZ(side * span, 0);
            // Each tower must stand on a bank, not over the chasm.
            if (terrain.chasmDepth(x, z) > 20) return null;
            y = Math.max(y, terrain.column(x, z).floor() + 1);
        }
        // The middle must lie at least 24 below the deck, and the site must stay between -251 and
        // 507 in height.
        if (terrain.column(draft.x(), draft.z()).floor() > y - 24 || y + SHAPE.bottom() <= -251 || y + 40 >= 507)
            return null;
        WorldLayout.Site site = new WorldLayout.Site(draft.x(), y, draft.z(), draft.rotation(), draft.kind(),
                draft.variant(), draft.salt(), null);
        // The path and the towers carve their own room; they only need open cavern around them.
        for (int a = -end; a <= end; a += 4) for (int b = -22; b <= 22; b += 2) {
            int x = site.worldX(a, b), z = site.worldZ(a, b);
            Terrain.Column c = terrain.column(x, z);
            if (c.fullWall() || c.ceiling() < y + 40
                    || Math.abs(b) <= 6 && terrain.liquidLevel(x, z, c) > Math.min(c.floor(), y - 2)) return null;
        }
        for (int side : new int[] {-1, 1}) {
            int ground = terrain.column(site.worldX(side * end, 0), site.worldZ(side * end, 0)).floor() - y;
            // Each bank's ground lies within 24 of the deck, so the 28-block ramp drops less than
            // one block per block.
            if (Math.abs(ground) > RAMP - 4) return null;
        }
        return new WorldLayout.Site(site.x(), y, site.z(), site.rotation(), site.kind(), site.variant(), site.salt(),
                new WorldLayout.Entrance(-end, pathY(site, terrain, -end)));
    }

    private WatchLayout() {}
}
