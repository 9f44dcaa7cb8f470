/*
 * Decides, for each 384-block grid cell, whether a buried cave network exists, and reports which
 * vertical spans of any column it carves. Each network is planned once per cell from the world
 * seed. It is a set of tube segments that radiate from a centre, plus an optional sloping walk-in
 * corridor that leads to lower outside ground. Plans and per-tile roof limits sit in two
 * concurrent caches, each cleared whole once it holds more than 128 entries. column() clips tube
 * spans under a roof kept below the lowest nearby floor, and returns nothing wherever
 * protectedColumn reserves space for routes, sites, watches or villages.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rare connected, fractal galleries entirely below erosion's protective dry roof.  A connected network can
 * open naturally on one sloping wall without removing more than a miniature fraction of any mountain.
 */
public final class BuriedCaves {
    /**
     * Side of the square cell that owns at most one network; plan() places its centre 176 to 207
     * blocks into the cell on each axis.
     */
    public static final int GRID = 384;
    /**
     * Vertical cover kept between galleries and the floor above, and the horizontal margin kept
     * around routes and site footprints.
     */
    public static final int ROOF = 12;
    /**
     * Horizontal radius over which roofTile takes the lowest limit, the gap kept above existing
     * caves, and the thinnest pillar a column may have and still be carved.
     */
    public static final int COLLAR = 6;

    private final Terrain terrain;
    private final long seed;

    /**
     * Inclusive vertical range of carved blocks.
     */
    public record Span(int bottom, int top) {
        public boolean contains(int y) {
            return y >= bottom && y <= top;
        }
    }

    /**
     * Carved ranges of one column; spans may overlap, and contains is true when any of them holds
     * y.
     */
    public record Slice(List<Span> spans) {
        public static final Slice EMPTY = new Slice(List.of());

        public Slice {
            spans = List.copyOf(spans);
        }

        public boolean contains(int y) {
            for (var span : spans)
                if (span.contains(y)) return true;
            return false;
        }
    }

    public record Tube(double x, double y, double z, double endX, double endY, double endZ,
            double radius, double height) {
        /**
         * Returns the range this segment carves in the column, or null outside it. The column is
         * projected onto the segment's horizontal line, and the leftover horizontal distance d
         * gives q = 1 - d²/radius². The half-height shrinks as height·√q, so the cross-section is
         * elliptical. Example: with radius 3, height 3.45 and centre y 10, a column on the axis
         * has q 1, h 3.45 and span 7..13.
         */
        Span at(int px, int pz) {
            // Bounding reject before horizontal projection makes the thousands of per-column gallery samples cheap.
            if (px < Math.min(x, endX) - radius || px > Math.max(x, endX) + radius
                    || pz < Math.min(z, endZ) - radius || pz > Math.max(z, endZ) + radius) return null;
            double dx = endX - x;
            double dz = endZ - z;
            double lengthSquared = dx * dx + dz * dz;
            // A segment with no horizontal length keeps progress at 0 so there is no division by
            // zero; otherwise progress is clamped to 0..1, so the ends are rounded rather than
            // extended.
            double progress = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((px - x) * dx + (pz - z) * dz) / lengthSquared));
            double ax = px - x - dx * progress;
            double az = pz - z - dz * progress;
            double q = 1 - (ax * ax + az * az) / (radius * radius);
            if (q <= 0) return null;
            // The centre height is interpolated with the same progress, so a sloping segment tilts
            // its cavity.
            double cy = y + (endY - y) * progress;
            double h = height * Math.sqrt(q);
            return new Span((int) Math.ceil(cy - h), (int) Math.floor(cy + h));
        }
    }

    /** A walkable slope from the surface into an authored-scale frontier of the connected galleries. */
    public record Mouth(int x, int z, int dx, int dz, int reach, int ground, long salt) {
        /**
         * Local frame: a runs from the network centre (a 0) outward along the unit axis (dx, dz)
         * and b runs across it. worldX and worldZ rotate (a, b) into world coordinates, and at()
         * applies the inverse.
         */
        public int worldX(int a, int b) {
            return x + dx * a - dz * b;
        }

        public int worldZ(int a, int b) {
            return z + dz * a + dx * b;
        }

        /**
         * The floor rises linearly from 16 below the exterior ground at a 0 to the ground itself
         * at a = reach, using integer division. Past reach, max clamps it at ground. Example:
         * reach 64 and a 32 give 16·32/64 = 8, so the floor is ground − 8.
         */
        public int floorAt(int a) {
            return ground - Math.max(0, 16 * (reach - a) / reach);
        }

        /**
         * The corridor runs 3 blocks past the exterior point, wanders sideways by up to 0.65, and
         * has a half-width of 1.9 to 2.6 that varies with a and salt. Its span starts one block
         * above floorAt and is at least three blocks tall. Example: on the centre line with radius
         * 2.25, the top is floor + 3 + (int) 2.81 = floor + 5.
         */
        public Span at(int px, int pz) {
            int a = (px - x) * dx + (pz - z) * dz;
            double b = -(px - x) * dz + (pz - z) * dx;
            if (a < 0 || a > reach + 3) return null;
            double winding = 0.65 * Math.sin(a * 0.065);
            b -= winding;
            double radius = 2.25 + 0.35 * Math.sin(a * 0.19 + Terrain.unit(salt) * 6.0);
            if (Math.abs(b) >= radius) return null;
            int floor = floorAt(a);
            return new Span(floor + 1, floor + 3 + (int) (1.25 * Math.sqrt(radius * radius - b * b)));
        }
    }

    /**
     * An empty tube list means the cell has no network; a null mouth means the network has no
     * entrance.
     */
    public record Network(List<Tube> tubes, Mouth mouth) {
        public Network {
            tubes = List.copyOf(tubes);
        }
    }

    /**
     * Keys are packed coordinates of cells (networks) or 16x16 tiles (roofs); a cleared entry is
     * rebuilt on its next request.
     */
    private final Map<Long, Network> networks = new ConcurrentHashMap<>();
    private final Map<Long, int[]> roofs = new ConcurrentHashMap<>();

    public BuriedCaves(Terrain terrain, long seed) {
        this.terrain = terrain;
        this.seed = seed;
    }

    /**
     * x goes into the high 32 bits and z into the low 32; masking z stops a negative z from
     * sign-extending over x.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    public Network network(int gx, int gz) {
        if (networks.size() > 128) networks.clear();
        return networks.computeIfAbsent(key(gx, gz), ignored -> plan(gx, gz));
    }

    public Slice column(int x, int z, Terrain.Column column) {
        // Columns whose pillar is thinner than COLLAR, or whose floor is below -232, are never
        // carved.
        if (column.pillar() < COLLAR || column.floor() < -232) return Slice.EMPTY;
        // floorDiv keeps negative coordinates in the right cell, e.g. x = -1 falls in cell -1, not
        // 0.
        Network network = network(Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
        if (network.tubes.isEmpty()) return Slice.EMPTY;
        List<Span> candidates = new ArrayList<>();
        for (var tube : network.tubes) {
            var span = tube.at(x, z);
            if (span != null) candidates.add(span);
        }
        Span mouth = network.mouth == null ? null : network.mouth.at(x, z);
        if (candidates.isEmpty() && mouth == null) return Slice.EMPTY;
        // The protection test runs only once something would be carved, since it queries routes,
        // sites, watches and villages.
        if (protectedColumn(x, z)) return Slice.EMPTY;
        List<Span> result = new ArrayList<>();
        if (!candidates.isEmpty()) {
            int roof = safeRoof(x, z);
            for (var span : candidates) {
                int low = Math.max(-244, span.bottom);
                int high = Math.min(roof, span.top);
                // Where the corridor passes, tubes carve nothing below its lowest air block, so
                // its footing stays solid.
                if (mouth != null) low = Math.max(low, mouth.bottom);
                if (high >= low) result.add(new Span(low, high));
            }
        }
        // The corridor span is added without the roof clip so it can open to the surface.
        if (mouth != null) result.add(mouth);
        return result.isEmpty() ? Slice.EMPTY : new Slice(result);
    }

    /** A safety collar around anything traversable/buildable, independent of whether generation has reached a chunk. */
    public boolean protectedColumn(int x, int z) {
        if (terrain.routeNear(x, z, ROOF)) return true;
        WorldLayout.Site site = WorldLayout.siteAt(seed, x, z, terrain);
        if (site != null && protectedSite(site, WorldLayout.shape(site.kind()), x, z)) return true;
        if (terrain.watches().at(x, z) != null) return true;
        WorldLayout.Site village = terrain.villages().at(x, z);
        return village != null && protectedSite(village, VillageLayout.SHAPE, x, z);
    }

    /**
     * Gate sites first check their link. The offset is then turned by the site's quarter-turn
     * rotation into a (along) and b (across); any rotation other than 0, 1 or 2 is treated as 3.
     * The footprint from minA to maxA, and out to width on each side, is widened by ROOF.
     */
    private boolean protectedSite(WorldLayout.Site site, WorldLayout.Shape shape, int x, int z) {
        if (site.kind() == WorldLayout.Kind.GATE) {
            var link = terrain.gateLink(site);
            if (link != null && link.contains(site, x, z)) return true;
        }
        int rawX = x - site.x();
        int rawZ = z - site.z();
        int a = switch (site.rotation()) {
            case 0 -> rawX;
            case 1 -> rawZ;
            case 2 -> -rawX;
            default -> -rawZ;
        };
        int b = switch (site.rotation()) {
            case 0 -> rawZ;
            case 1 -> -rawX;
            case 2 -> -rawZ;
            default -> rawX;
        };
        if (a >= shape.minA() - ROOF && a <= shape.maxA() + ROOF
                && Math.abs(b) <= shape.width() + ROOF) return true;
        // Reserve clear headroom over the site-approach road / landing ledge as well, not only over the footprint.
        return site.entrance() != null && a >= site.entrance().endA() - 28 && a <= shape.front() + ROOF
                && Math.abs(b) <= 20;
    }

    /**
     * Roof limits are cached per 16x16 tile; the index is localX·16 + localZ, and floorMod keeps
     * both in 0..15 for negative coordinates.
     */
    private int safeRoof(int x, int z) {
        if (roofs.size() > 128) roofs.clear();
        int gx = Math.floorDiv(x, 16);
        int gz = Math.floorDiv(z, 16);
        return roofs.computeIfAbsent(key(gx, gz), ignored -> roofTile(gx, gz))[Math.floorMod(x, 16) * 16 + Math.floorMod(z, 16)];
    }

    /**
     * Samples 28x28 columns: the tile plus COLLAR on each side. Each sample allows carving up to
     * ROOF under its floor and, if it has a cave (caveBottom not MAX_VALUE), up to COLLAR under
     * that cave. Each tile column then takes the minimum over the 13x13 window centred on it.
     * Example: a neighbour 5 blocks away with floor 40 caps the column at 28.
     */
    private int[] roofTile(int gx, int gz) {
        int size = 16 + COLLAR * 2;
        int[][] surface = new int[size][size];
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++) {
                var column = terrain.column(gx * 16 + x - COLLAR, gz * 16 + z - COLLAR);
                surface[x][z] = Math.min(column.floor() - ROOF, column.caveBottom() == Integer.MAX_VALUE
                        ? Integer.MAX_VALUE : column.caveBottom() - COLLAR);
            }
        int[] result = new int[256];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int safe = Integer.MAX_VALUE;
                for (int dx = 0; dx <= COLLAR * 2; dx++)
                    for (int dz = 0; dz <= COLLAR * 2; dz++) safe = Math.min(safe, surface[x + dx][z + dz]);
                result[x * 16 + z] = safe;
            }
        }
        return result;
    }

    /**
     * Returns an empty network when the hash unit exceeds 0.62 or the centre floor is below -191.
     * The start height is 40 to 64 under the centre floor; with an entrance it is instead the
     * corridor's inner floor + 4, i.e. ground − 12. Eight branches of 14 steps, 9 blocks each, run
     * from there. Four branches are at right angles and four more are turned 45°. Chambers sit at
     * steps 6 and 11 and at the centre, 129 tubes in all.
     */
    private Network plan(int gx, int gz) {
        long h = Terrain.hash(seed + 72934220186948L, gx, gz);
        if (Terrain.unit(h) > 0.62) return new Network(List.of(), null);
        int x = gx * GRID + 176 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * 32.0);
        int z = gz * GRID + 176 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * 32.0);
        var center = terrain.column(x, z);
        if (center.floor() < -191) return new Network(List.of(), null);
        Mouth mouth = Terrain.unit(Terrain.hash(h, 3, 0)) < 0.45 ? mouth(x, z, h) : null;
        double y = mouth == null
                ? center.floor() - 40 - Terrain.unit(Terrain.hash(h, 4, 0)) * 24
                : mouth.floorAt(0) + 4;
        List<Tube> tubes = new ArrayList<>();
        double baseAngle = Terrain.unit(Terrain.hash(h, 5, 0)) * Math.PI * 2;
        for (int branch = 0; branch < 8; branch++) {
            double angle = baseAngle + branch % 4 * Math.PI * 0.5 + (branch >= 4 ? Math.PI * 0.25 : 0);
            double px = x;
            double py = y;
            double pz = z;
            long b = Terrain.hash(h, branch, 6);
            for (int step = 1; step <= 14; step++) {
                double bend = 0.48 * Math.sin(step * 0.48 + Terrain.unit(b) * 6.0);
                double nx = px + Math.cos(angle + bend) * 9;
                double nz = pz + Math.sin(angle + bend) * 9;
                // Height is taken from y, not the previous point, so offsets never accumulate.
                // Branches 3 and 7 fall 1.8 per step (25.2 by step 14), the others 0.45 (6.3),
                // plus a ±6 sine.
                double ny = y + Math.sin(step * 0.30 + branch) * 6 - step * (branch % 4 == 3 ? 1.8 : 0.45);
                double radius = 2.6 + Terrain.unit(Terrain.hash(b, step, 1)) * 1.7;
                tubes.add(new Tube(px, py, pz, nx, ny, nz, radius, 2.4 + radius * 0.35));
                if (step == 6 || step == 11) tubes.add(new Tube(nx, ny, nz, nx + 4, ny - 1, nz - 3,
                        7 + Terrain.unit(Terrain.hash(b, step, 2)) * 4, 4.5));
                px = nx;
                py = ny;
                pz = nz;
            }
        }
        tubes.add(new Tube(x, y, z, x + 5, y, z + 3, 9, 5));
        return new Network(tubes, mouth);
    }

    /**
     * Tries up to twelve corridors: four directions, starting from a hash-chosen one, at reaches
     * 48, 64 and 80. It returns the first whose exterior ground lies 24 to 65 below the centre
     * floor and not below -226, and whose every cell from a 0 to reach + 3 and b -4 to 4 passes
     * the checks below. That b range covers the corridor's widest extent of about 3.25.
     */
    private Mouth mouth(int x, int z, long h) {
        var center = terrain.column(x, z);
        if (center.pillar() < 40 || protectedColumn(x, z)) return null;
        int directionStart = (int) (Terrain.unit(Terrain.hash(h, 8, 0)) * 4);
        for (int turn = 0; turn < 4; turn++) {
            for (int reach : new int[] {48, 64, 80}) {
                int d = (directionStart + turn) % 4;
                int dx = d == 0 ? 1 : d == 2 ? -1 : 0;
                int dz = d == 1 ? 1 : d == 3 ? -1 : 0;
                var outside = terrain.column(x + dx * reach, z + dz * reach);
                int ground = outside.floor();
                if (center.floor() - ground < 24 || center.floor() - ground > 65
                        || ground < -226) continue;
                var candidate = new Mouth(x, z, dx, dz, reach, ground, h);
                boolean fits = true;
                // A failing check breaks the b loop, and the fits flag then ends the a loop.
                for (int a = 0; fits && a <= reach + 3; a++) {
                    for (int b = -4; b <= 4; b++) {
                        int px = candidate.worldX(a, b);
                        int pz = candidate.worldZ(a, b);
                        var c = terrain.column(px, pz);
                        if (c.pillar() < 32 || protectedColumn(px, pz)
                                || WorldLayout.liquidLevel(seed, px, pz, c) > c.floor()
                                || c.caveBottom() != Integer.MAX_VALUE) {
                            fits = false;
                            break;
                        }
                        // The corridor must not cut below the exterior ground and needs enough covering stone inside.
                        if (c.floor() < ground - 3 || (b == 0 && a <= reach && c.floor() < ground)
                                || (a < reach - 20 && c.floor() < ground + 8)) {
                            fits = false;
                            break;
                        }
                        // Past reach the outside must be open: a floor no more than 3 above ground
                        // with no solid block at ground + 6, and on the centre line a floor within
                        // one block of ground.
                        if (a >= reach) {
                            if (c.floor() > ground + 3 || terrain.solid(c, ground + 6)) {
                                fits = false;
                                break;
                            }
                            if (b == 0 && (c.floor() < ground - 1 || c.floor() > ground + 1)) {
                                fits = false;
                                break;
                            }
                        }
                    }
                }
                if (fits) return candidate;
            }
        }
        return null;
    }
}
