/*
 * Builds deterministic terrain from a seed and a horizontal scale. Every noise value, feature
 * placement and random roll is a hash of the seed and integer coordinates, so the same inputs
 * always give the same world. surfaceColumn shapes a column's floor, ceiling, walls, pillars and
 * lake basins, and column passes that result through SilentTerrain.apply. solid then decides each
 * block from that column. Ore lodes, scattered ore, chasm diamonds and the ruined roads (route,
 * ruin, hallSlice, ruinBlock) are layered over those columns. Three lookups are memoised in
 * concurrent maps, and each map is emptied as a whole once it holds more than 256 entries.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Smooth multi-level terrain. */
public final class Terrain {
    /**
     * HEIGHT equals MAX_Y minus MIN_Y: 512 - (-256) = 768.
     */
    public static final int MIN_Y = -256, HEIGHT = 768, MAX_Y = 512;
    private final long seed;
    private final double scale;
    private final BiomeLandscapes landscapes;
    private final SilentTerrain silent;
    private final BuriedCaves buried;
    private final VillageLayout villages;
    private final WatchPlacements watches;
    /**
     * Values are wrapped in Optional because ConcurrentHashMap.computeIfAbsent records nothing
     * when its function returns null. The wrapper lets a cell with no route (or no site, or no
     * link) be cached as empty instead of being recomputed on every call.
     */
    private final Map<Long, Optional<Ruin>> routes = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, Optional<WorldLayout.Site>> sites = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<WorldLayout.Site, Optional<GateConnections.Link>> gateLinks = new java.util.concurrent.ConcurrentHashMap<>();
    public static final int ROAD_GRID = 4096;
    public static final int ROAD_RAMP = 128;
    public GateConnections.Link gateLink(WorldLayout.Site gate) {
        if (gateLinks.size() > 256) gateLinks.clear();
        // The cache size is checked before the lookup, so the map never grows much past 256
        // entries. Clearing it only costs recomputation, since GateConnections.plan is called
        // again for the same key.
        return gateLinks.computeIfAbsent(gate, key -> Optional.ofNullable(GateConnections.plan(key, this))).orElse(null);
    }
    public int liquidLevel(int x, int z, Column c) { return WorldLayout.liquidLevel(seed, x, z, c); }
    boolean matches(long otherSeed, double otherScale) { return seed == otherSeed && scale == otherScale; }
    WorldLayout.Site plannedSite(long layoutSeed, int gx, int gz) {
        // The site cache is keyed only by grid cell, so rejecting a different layout seed keeps
        // this cache tied to this terrain's seed.
        if (layoutSeed != seed) throw new IllegalArgumentException("Mismatched layout seed");
        if (sites.size() > 256) sites.clear();
        // gx fills the high 32 bits and gz is masked into the low 32 so a negative gz does not
        // sign-extend over gx. For example, gx=1 and gz=-1 give 0x00000001_FFFFFFFF.
        long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
        return sites.computeIfAbsent(key, cached -> Optional
            .ofNullable(WorldLayout.planSite(seed, gx, gz, this))).orElse(null);
    }
    public Terrain(long seed, double scale) {
        this.seed = seed;
        this.scale = scale;
        // Each helper receives this terrain before construction finishes, so a helper should not
        // sample columns from its own constructor.
        landscapes = new BiomeLandscapes(this, seed);
        silent = new SilentTerrain(this, seed);
        buried = new BuriedCaves(this, seed);
        villages = new VillageLayout(this, seed);
        watches = new WatchPlacements(this, seed);
    }

    public long seed() { return seed; }
    public VillageLayout villages() { return villages; }
    public WatchPlacements watches() { return watches; }
    public BuriedCaves buriedCaves() { return buried; }
    public BiomeLandscapes.Paint landscape(int x, int z, Column column) {
        return landscapes.column(x, z, column);
    }

    public static long hash(long seed, long x, long z) {
        // The seed is combined with both coordinates through large odd multipliers. Three
        // xor-shift-and-multiply rounds then spread every input bit across the result, so
        // neighbouring coordinates give unrelated values.
        long h = seed ^ x * 7146057691288625177L ^ z * -7046029254386353131L;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        return h ^ h >>> 31;
    }
    /**
     * Keeps the top 53 bits and scales them by 2^-53, giving a double in [0, 1) with full mantissa
     * precision. For example, h = -1 maps to just below 1.
     */
    public static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }
    /**
     * Quintic fade 6t^5 - 15t^4 + 10t^3. It maps 0 to 0 and 1 to 1 with zero slope at both ends,
     * and smooth(0.5) = 0.5.
     */
    private static double smooth(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /**
     * Value noise: the four lattice corners around the point each get a hashed value in [0, 1),
     * salted by seed + salt. These are blended with the fade curve and rescaled to [-1, 1). size
     * is the lattice spacing in scaled blocks, and different salts give independent fields.
     */
    private double noise(double x, double z, double size, long salt) {
        x /= size;
        z /= size;
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double u = smooth(x - ix), v = smooth(z - iz);
        double a = lerp(unit(hash(seed + salt, ix, iz)), unit(hash(seed + salt, ix + 1, iz)), u);
        double b = lerp(unit(hash(seed + salt, ix, iz + 1)), unit(hash(seed + salt, ix + 1, iz + 1)), u);
        return lerp(a, b, v) * 2 - 1;
    }
    // Wall boundary sampled every 32 blocks and smoothly interpolated between levels.
    public record WallProfile(List<Double> levels) {
        /**
         * The list is copied and unmodifiable. solid expects at least two levels; wallProfile
         * supplies 25, one per 32 blocks from -256 to 512.
         */
        public WallProfile { levels = List.copyOf(levels); }
        public boolean solid(int y) {
            // at is the fractional sample index. For y = -240, at = 0.5 and i = 0, so the result
            // is halfway between levels 0 and 1. The index is clamped to size - 2, so y = 512
            // gives i = 23 with a blend of 1, which reads the last level.
            double at = (y - MIN_Y) / 32.0;
            int i = Math.max(0, Math.min(this.levels.size() - 2, (int) at));
            return lerp(this.levels.get(i), this.levels.get(i + 1), smooth(at - i)) >= 0;
        }
    }
    public record Column(int floor, int ceiling, double pillar, boolean wall, double detail,
                         int caveBottom, int caveTop, WallProfile wallProfile) {
        /**
         * The default cave band has bottom MAX_VALUE and top MIN_VALUE. Every y below it counts as
         * outside the band, so solid keeps such a column solid all the way below the floor.
         */
        public Column(int floor, int ceiling, double pillar, boolean wall, double detail) {
            this(floor, ceiling, pillar, wall, detail,
                Integer.MAX_VALUE, Integer.MIN_VALUE, null);
        }
        /**
         * A wall without a profile is solid at every height. A wall with a profile is solid only
         * where the interpolated level is at least zero.
         */
        public boolean fullWall() { return this.wall && this.wallProfile == null; }
        public Column withCave(int bottom, int top) {
            return new Column(this.floor, this.ceiling, this.pillar, this.wall, this.detail,
                bottom, top, this.wallProfile);
        }
    }
    private double wallNoise(double x, int y, double z,
                             int horizontal, int vertical, long salt) {
        // y is cut into layers of height vertical, each with its own noise field (the salt
        // advances by 0x1_0000_0001 per layer). The layer and the next are faded together, so the
        // field changes smoothly with height.
        int layer = Math.floorDiv(y, vertical);
        double t = smooth((double) Math.floorMod(y, vertical) / vertical);
        double a = noise(x, z, horizontal, salt + layer * 0x1_0000_0001L);
        double b = noise(x, z, horizontal, salt + (layer + 1) * 0x1_0000_0001L);
        return lerp(a, b, t);
    }
    private WallProfile wallProfile(double x, double z, double boundary, double detail) {
        List<Double> levels = new ArrayList<>(25);
        // Samples y = -256, -224, …, 512, which is 25 levels matching WallProfile's 32-block
        // spacing.
        for (int y = MIN_Y; y <= MAX_Y; y += 32) {
            // Large folds plus smaller crevices shape the wall face.
            double fold = wallNoise(x, y, z, 90, 96, 201) * 16;
            double crevice = wallNoise(x, y, z, 29, 32, 202) * 5;
            // A level of zero or more marks solid rock. The folds add at most ±16, the crevices ±5
            // and the detail term ±2.2 (detail lies within ±5.5), so the total offset stays under
            // 24. This is why surfaceColumn builds a profile only for boundaries between -24 and
            // 24.
            levels.add(boundary + fold + crevice + detail * 0.4);
        }
        return new WallProfile(levels);
    }

    public SilentTerrain.Cave silentCave(int gx, int gz) { return silent.cave(gx, gz); }
    public Column column(int worldX, int worldZ) {
        // SilentTerrain.apply may replace the surface column, for example by adding a cave band.
        // Callers that need the final shape use this method, not surfaceColumn.
        return silent.apply(worldX, worldZ, surfaceColumn(worldX, worldZ));
    }
    // How far the chasm cuts below the floor at this column.
    public double chasmDepth(int worldX, int worldZ) {
        // This repeats the chasm term that surfaceColumn subtracts from the floor, using the same
        // noise salt and constants.
        double x = worldX / this.scale, z = worldZ / this.scale;
        double ridge = Math.abs(this.noise(x, z, 390, 2));
        // fissure is 1 on the ridge noise's zero line and falls to 0 where |ridge| reaches 0.105.
        // The 0.6 power widens the chasm's steep sides, and the depth peaks at 245 times the
        // regional weight.
        double fissure = 1 - Math.min(1, ridge / 0.105);
        return Math.pow(fissure, 0.6) * 245 * BiomeRegions.chasmWeight(this.seed, worldX, worldZ);
    }

    Column surfaceColumn(int worldX, int worldZ) {
        double x = worldX / scale, z = worldZ / scale;
        double detail = noise(x, z, 23, 87) * 4 + noise(x, z, 8, 90) * 1.5;
        double broad = noise(x, z, 310, 1);
        double ridge = Math.abs(noise(x, z, 390, 2));
        double fissure = 1 - Math.min(1, ridge / 0.105);
        // Narrow chasms follow the zero lines of the ridge noise.
        double chasm = Math.pow(fissure, 0.6) * 245 * BiomeRegions.chasmWeight(seed, worldX, worldZ);
        // The floor sits around 28, moved by two noise octaves and the detail term, and is lowered
        // by the chasm depth. The ceiling sits around 290, and detail is subtracted from it, so
        // rough spots narrow the gap from both sides.
        int floor = (int) (28 + noise(x, z, 145, 3) * 43 + noise(x, z, 49, 4) * 13 - chasm + detail);
        int ceiling = (int) (290 + noise(x, z, 270, 5) * 92 + noise(x, z, 80, 6) * 20 - detail);
        // boundary is positive only where the broad noise exceeds 0.61, or where |noise 9| exceeds
        // 0.095, whichever is lower. It is scaled by 160 so it crosses the ±24 wall thresholds
        // quickly.
        double boundary = Math.min((broad - .61) * 160, (Math.abs(noise(x, z, 145, 9)) - .095) * 160);
        floor = BiomeRegions.floor(seed, worldX, worldZ, floor);

        // Large lakes are carved as basins below the existing shoreline.
        WorldLayout.Lake lake = WorldLayout.lakeAt(seed, worldX, worldZ);
        if (lake != null) {
            double r = lake.radius(worldX, worldZ);
            // Inside the lake (r ≤ 1) the floor forms a bowl: at r = 0 it is level - 37, and at r
            // = 1 it is level + 3 (plus a little detail). An infinite negative boundary removes
            // walls there.
            if (r <= 1) {
                floor = (int) Math.round(lake.level() + 3 - 40 * (1 - r * r) + detail * .25);
                boundary = Double.NEGATIVE_INFINITY;
            } else {
                // Between r = 1 and 1.4 the floor eases from level + 4 back to the natural floor.
                // For example, r = 1.2 gives blend = smooth(0.5) = 0.5, the midpoint.
                double blend = smooth(Math.min(1, (r - 1) / 0.4));
                floor = (int) Math.round(lerp(lake.level() + 4 + detail * .25, floor, blend));
                // Walls stay suppressed up to r = 1.25. After that the cap rises from -24 to 104
                // at r = 1.4, so walls return only past the blend band.
                boundary = r < 1.25 ? Double.NEGATIVE_INFINITY
                    : Math.min(boundary, -24 + 128 * (r - 1.25) / 0.15);
            }
        }

        // Sparse support pillars, at most one per 112-block cell.
        int cx = (int) Math.floor(x / 112), cz = (int) Math.floor(z / 112);
        // pillar ends up as the signed distance from this point to the nearest pillar surface
        // among the 3×3 neighbouring cells (negative means inside). 10000 stands for no pillar
        // nearby.
        double pillar = 10000;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            long h = hash(seed + 11, cx + dx, cz + dz);
            // A cell keeps its pillar when unit(h) ≤ 0.59. The centre is 16 to 96 blocks into the
            // 112-block cell, and the radius is 8 to 26.
            if (unit(h) > 0.59) continue;
            double px = (cx + dx) * 112 + 16 + unit(hash(h, 1, 0)) * 80;
            double pz = (cz + dz) * 112 + 16 + unit(hash(h, 2, 0)) * 80;
            double radius = 8 + unit(hash(h, 3, 0)) * 18;
            pillar = Math.min(pillar, Math.hypot(x - px, z - pz) - radius);
        }
        WallProfile profile = null;
        boolean wall = boundary >= 24;
        // Outside ±24 the wall offsets cannot change the sign, so the column is either a full wall
        // or open. Inside that range a profile is built. It is kept only when some levels are
        // solid and some are open, and wall is set if any level is solid.
        if (boundary > -24 && boundary < 24) {
            profile = wallProfile(x, z, boundary, detail);
            boolean any = false, all = true;
            for (double level : profile.levels) {
                any |= level >= 0;
                all &= level >= 0;
            }
            wall = any;
            if (!any || all) profile = null;
        }
        // The floor is clamped at -244 so it stays above the solid band that solid keeps below
        // MIN_Y + 5.
        return new Column(Math.max(-244, floor), ceiling, pillar, wall, detail,
            Integer.MAX_VALUE, Integer.MIN_VALUE, profile);
    }

    public boolean solid(Column c, int y) {
        // The order matters. The bottom and top five-block bands, anything at or above the
        // ceiling, and full walls are solid before the floor or the pillars are considered.
        if (y < MIN_Y + 5 || y >= MAX_Y - 5 || y >= c.ceiling || c.fullWall()) return true;
        if (y <= c.floor) {
            // Below the floor only the cave band is open; pillars stay solid through it.
            return y < c.caveBottom || y > c.caveTop || c.pillar < 25;
        }
        // Between floor and ceiling, a partial wall's profile is checked before the pillar shape.
        if (c.wallProfile != null && c.wallProfile.solid(y)) return true;
        double t = (y - c.floor) / (double) (c.ceiling - c.floor);
        // t runs from 0 at the floor to 1 at the ceiling, and flare grows from 0 at mid-height to
        // 16 at either end. For example, t = 0 gives 16 × 1^5 = 16, so pillars widen into their
        // bases and caps.
        double flare = 16 * Math.pow(Math.abs(t - 0.5) * 2, 5);
        // The pillar radius wobbles with height through a sine term of amplitude 1.8, and detail
        // shifts its phase.
        return c.pillar < flare + c.detail * 0.6 + Math.sin(y * 0.045 + c.detail) * 1.8;
    }

    public record Lode(double x, double y, double z, double rx, double ry, double rz, double angle,
                       int kind, long salt) {
        public boolean contains(int bx, int by, int bz) {
            double dx = bx - x, dz = bz - z;
            double ca = Math.cos(angle), sa = Math.sin(angle);
            // The offset is rotated into the lode's frame: a runs along its axis, b across it, and
            // each is divided by its radius.
            double a = (dx * ca + dz * sa) / rx;
            double b = (-dx * sa + dz * ca) / rz;
            // A gentle vertical bend along the lode.
            double c = (by - y - Math.sin(a * 4) * 1.8) / ry;
            double edge = a * a + b * b + c * c;
            // The inner core (edge < 0.78) is always ore. The shell out to edge 1 is filled for a
            // hashed 65% of blocks, giving a ragged surface.
            return edge < 0.78 || edge < 1 && unit(hash(salt, bx + by * 7919L, bz)) > 0.35;
        }
    }
    // At most one lode per 192-block cell, placed a few blocks below the floor.
    public Lode primaryLode(int gx, int gz, double frequency) {
        long h = hash(seed + 104, gx, gz);
        // The roll uses the same hash as lodes, so a cell that passes there passes here too.
        // frequency is the chance in [0, 1] that a cell holds a lode.
        if (frequency <= 0 || unit(h) > frequency) return null;
        // The lode centre lies 32 to 160 blocks into its 192-block cell.
        double x = gx * 192 + 32 + unit(hash(h, 1, 0)) * 128;
        double z = gz * 192 + 32 + unit(hash(h, 2, 0)) * 128;
        Column c = column((int) x, (int) z);
        double roll = unit(hash(h, 3, 0));
        // The kind chances are about 34%, 23%, 19%, 14%, 6.5%, 2.7% and 0.8% for kinds 0 to 6.
        // Kind 6 is also shrunk to 0.42 of the normal size.
        int kind = roll < 0.34 ? 0 : roll < 0.57 ? 1
            : roll < 0.76 ? 2 : roll < 0.90 ? 3
            : roll < 0.965 ? 4 : roll < 0.992 ? 5 : 6;
        double size = kind == 6 ? 0.42 : 1.0;
        // The centre lies 3 to 8 blocks below the floor at that point. This floor comes from
        // column, so it includes SilentTerrain's changes.
        double y = c.floor - 3 - unit(hash(h, 4, 0)) * 5;
        double angle = unit(hash(h, 5, 0)) * Math.PI;
        return new Lode(x, y, z,
            (19 + unit(hash(h, 6, 0)) * 10) * size, 4 * size, 6 * size,
            angle, kind, h);
    }
    public List<Lode> lodes(int chunkX, int chunkZ, double frequency) {
        List<Lode> out = new ArrayList<>();
        // This is the 192-block cell holding the chunk's first block. Its 3×3 neighbours are
        // scanned because a lode up to 29 blocks long can cross cell borders.
        int gx = Math.floorDiv(chunkX * 16, 192), gz = Math.floorDiv(chunkZ * 16, 192);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            long h = hash(seed + 104, gx + dx, gz + dz);
            if (frequency <= 0 || unit(h) > frequency) continue;
            double x = (gx + dx) * 192 + 32 + unit(hash(h, 1, 0)) * 128;
            double z = (gz + dz) * 192 + 32 + unit(hash(h, 2, 0)) * 128;
            // The chunk spans offsets 0 to 15, so this keeps lodes whose centre is within 40
            // blocks of the chunk on every side.
            if (x < chunkX * 16 - 40 || x > chunkX * 16 + 55
                    || z < chunkZ * 16 - 40 || z > chunkZ * 16 + 55) continue;
            // primaryLode repeats the hash test passed above, so l is not null here. The list
            // therefore holds the lodes in pairs: each parent followed by its companion.
            Lode l = primaryLode(gx + dx, gz + dz, frequency); out.add(l);
            // Each lode gets a companion vein derived from the parent.
            double size = l.kind == 6 ? 0.42 : 1.0;
            // The companion sits 13 blocks along the parent's axis and 2 blocks lower, turned 0.7
            // radians and made smaller. It shares the parent's salt and kind.
            out.add(new Lode(l.x + Math.cos(l.angle) * 13,
                l.y - 2, l.z + Math.sin(l.angle) * 13,
                15 * size, 3.5 * size, 5 * size, l.angle + 0.7,
                l.kind, l.salt));
        }
        return out;
    }
    // Outcrops expose a short contiguous column beneath the terrain surface.
    public record Outcrop(int bottom, int top, int kind) {}
    public Outcrop outcrop(List<Lode> lodes, Column column, boolean submerged, int x, int z) {
        // Outcrops appear only on dry ground with two open blocks above the floor.
        if (submerged || solid(column, column.floor + 1) || solid(column, column.floor + 2)) return null;
        for (Lode l : lodes) {
            // A tighter footprint than the lode itself.
            double dx = x - l.x, dz = z - l.z;
            double ca = Math.cos(l.angle), sa = Math.sin(l.angle);
            // The footprint is an ellipse with 58% of the lode's length and 38% of its width. The
            // edge threshold is jittered between 0.85 and 1.15 per block, so the rim looks broken.
            double along = (dx * ca + dz * sa) / (l.rx * 0.58);
            double across = (-dx * sa + dz * ca) / (l.rz * 0.38);
            double edge = along * along + across * across;
            if (edge > 0.85 + unit(hash(l.salt, x, z)) * 0.30) continue;
            int top = column.floor;
            // The floor must lie from just below the lode to 12 blocks above it, or the downward
            // scan could not reach it.
            if (top < l.y - l.ry - 2 || top > l.y + l.ry + 12) continue;
            // Scans down from the floor (or from the lode's top if lower) through at most 12
            // blocks. The first block inside the lode sets the outcrop's bottom, and the first
            // matching lode in list order wins.
            for (int y = Math.min(top, (int) Math.ceil(l.y + l.ry + 2));
                 y >= Math.max(top - 12, (int) Math.floor(l.y - l.ry - 2)); y--)
                if (l.contains(x, y, z)) return new Outcrop(y, top, l.kind);
        }
        return null;
    }
    // Small ore blobs, at most one per 8-block cube; -1 where there is none.
    public int scatteredOre(int x, int y, int z) {
        int cx = Math.floorDiv(x, 8), cy = Math.floorDiv(y, 8), cz = Math.floorDiv(z, 8);
        // Multiplying cy by 2^32 + 1 folds the vertical cell into the x argument, so each 8-block
        // cube gets its own hash.
        long h = hash(seed + 1330791763L, cx + cy * 4294967297L, cz);
        // About 72% of cubes hold a blob. Its centre lies 2 to 5 blocks into the cube on each
        // axis.
        if (unit(h) > 0.72d) return -1;
        double dx = Math.floorMod(x, 8) - (2 + unit(hash(h, 1, 0)) * 3);
        double dy = Math.floorMod(y, 8) - (2 + unit(hash(h, 2, 0)) * 3);
        double dz = Math.floorMod(z, 8) - (2 + unit(hash(h, 3, 0)) * 3);
        double roll = unit(hash(h, 4, 0));
        int kind = roll < 0.32 ? 0 : roll < 0.53 ? 1
            : roll < 0.80 ? 2 : roll < 0.90 ? 3
            : roll < 0.965 ? 4 : roll < 0.995 ? 5 : 6;
        // For kind 6 the radius is 1.1, so only the centre block and very close neighbours
        // qualify. For example, an offset of (1, 1, 0) gives 2 > 1.21. Other kinds have a radius
        // of 1.35 to 2.0.
        double radius = kind == 6 ? 1.1d : 1.35d + unit(hash(h, 5, 0)) * 0.65d;
        return dx * dx + dy * dy + dz * dz <= radius * radius ? kind : -1;
    }

    // Rare diamond blobs in the 24 blocks beneath deep chasm floors.
    public boolean chasmDiamond(Column c, int x, int y, int z) {
        // Applies only to open, pillar-free columns whose floor is at -144 or lower, and only in
        // the 24 blocks from the floor down.
        if (c.floor > -144 || c.wall || c.pillar < 24
                || y > c.floor || y <= c.floor - 24 || y < MIN_Y + 5) return false;
        int cx = Math.floorDiv(x, 8), cy = Math.floorDiv(y, 8), cz = Math.floorDiv(z, 8);
        long h = hash(seed + 19220843235069508L, cx + cy * 4294967297L, cz);
        // About 2.5% of cubes qualify, and each blob has radius 1.25 (1.5625 is its square).
        if (unit(h) >= 0.025) return false;
        double dx = Math.floorMod(x, 8) - (2 + unit(hash(h, 1, 0)) * 3);
        double dy = Math.floorMod(y, 8) - (2 + unit(hash(h, 2, 0)) * 3);
        double dz = Math.floorMod(z, 8) - (2 + unit(hash(h, 3, 0)) * 3);
        return dx * dx + dy * dy + dz * dz <= 1.5625;
    }

    public record Ruin(int x, int y, int z, boolean alongX, long salt,
                       int minA, int maxA, int startY, int endY) {
        /**
         * along and across map world coordinates into the route's frame, and worldX and worldZ map
         * back. The axis chosen by alongX swaps roles.
         */
        public int along(int bx, int bz) { return alongX ? bx - x : bz - z; }
        public int across(int bx, int bz) { return alongX ? bz - z : bx - x; }
        public int worldX(int a, int b) { return x + (alongX ? a : b); }
        public int worldZ(int a, int b) { return z + (alongX ? b : a); }
        public boolean contains(int bx, int bz) {
            int a = along(bx, bz);
            // The route corridor is 33 blocks wide, covering across offsets -16 to 16.
            return a >= minA && a <= maxA && Math.abs(across(bx, bz)) <= 16;
        }
        public int deckY(int a) {
            // The deck slopes over the first and last 128 blocks from each end's floor to the
            // route height, using integer division. For example, with minA = -1400, startY = 20
            // and y = 60, a = -1336 gives 20 + 40 × 64 / 128 = 40.
            if (a < minA + ROAD_RAMP) return startY + (y - startY) * (a - minA) / ROAD_RAMP;
            if (a > maxA - ROAD_RAMP) return endY + (y - endY) * (maxA - a) / ROAD_RAMP;
            return y;
        }
    }
    // At most one route per 4096-block cell, cached per cell.
    public Ruin route(int gx, int gz) {
        if (this.routes.size() > 256) this.routes.clear();
        long key = (((long) gx) << 32) ^ (gz & 0xffffffffL);
        // The cache is checked for its size and then filled by computeIfAbsent, so routes for the
        // same cell are created once while cached.
        return routes.computeIfAbsent(key, ignored -> Optional
            .ofNullable(createRoute(gx, gz))).orElse(null);
    }
    private Ruin createRoute(int gx, int gz) {
        long h = hash(seed + 501, gx, gz);
        // The chance check uses the same hash and test as nearRouteBounds, so that filter and this
        // method agree on which cells have routes.
        if (!MoriaConfig.ruins || !MoriaConfig.allows(unit(h),
                MoriaConfig.value("avenue_chance_percent"))) return null;
        // The anchor lies 1920 to 2176 blocks into the 4096-block cell, and the low hash bit picks
        // the axis. The deck is at least at height 48.
        int x = gx * ROAD_GRID + 1920 + (int) (unit(hash(h, 1, 0)) * 256);
        int z = gz * ROAD_GRID + 1920 + (int) (unit(hash(h, 2, 0)) * 256);
        boolean alongX = (h & 1) == 0;
        int y = Math.max(column(x, z).floor + 2, 48);
        // The preferred reach is 1408 + 8k with k from 0 to 48, so 1408 to 1792 blocks. The 1792
        // limit in nearRouteBounds matches this.
        int start = roadEnd(x, z, y, alongX, -1, 1408 + (int)(unit(hash(h, 3, 0)) * 49) * 8);
        int end = roadEnd(x, z, y, alongX, 1, 1408 + (int)(unit(hash(h, 4, 0)) * 49) * 8);
        // roadEnd returns 0 when no end is found, so a route exists only when both directions
        // succeed.
        if (start != 0 && end != 0) {
            int startY = column(x + (alongX ? start : 0), z + (alongX ? 0 : start)).floor;
            int endY = column(x + (alongX ? end : 0), z + (alongX ? 0 : end)).floor;
            return new Ruin(x, y, z, alongX, h, start, end, startY, endY);
        }
        return null;
    }
    private int roadEnd(int x, int z, int y, boolean alongX, int sign, int preferred) {
        // Tries ends from the preferred distance inward in steps of 8, stopping at 896. The first
        // distance that passes every test wins.
        for (int distance = preferred; distance >= 896; distance -= 8) {
            int a = sign * distance;
            int px = x + (alongX ? a : 0), pz = z + (alongX ? 0 : a);
            Column c = column(px, pz);
            // An end must be within 96 blocks of the deck height and outside every lake.
            if (Math.abs(c.floor - y) > 96 || WorldLayout.lakeAt(seed, px, pz) != null) continue;
            boolean open = true;
            // Also rejects the end if a lake lies within 128 blocks back toward the anchor or 8
            // blocks beyond it.
            for (int step=-128; step<=8; step+=8) {
                int wx = px + (alongX ? sign * step : 0), wz = pz + (alongX ? 0 : sign * step);
                if (WorldLayout.lakeAt(seed, wx, wz) != null) { open=false; break; }
            }
            if (!open) continue;
            int previous = c.floor;
            // The nine blocks outward from the end must climb by at most 1 per block and be open
            // just above the floor. Across an 11-block width they must also be open at floor + 2
            // and floor + 7.
            for (int step=0; step<=8; step++) {
                int wx = px + (alongX ? sign * step : 0), wz = pz + (alongX ? 0 : sign * step);
                Column next = column(wx, wz);
                if (Math.abs(next.floor - previous) > 1 || solid(next, next.floor + 1)) {
                    open = false; break;
                }
                for (int across=-5; across<=5; across++) {
                    Column side = column(wx + (alongX ? 0 : across), wz + (alongX ? across : 0));
                    if (solid(side, next.floor + 2) || solid(side, next.floor + 7)) { open=false; break; }
                }
                if (!open) break;
                previous = next.floor;
            }
            if (open) return a;
        }
        return 0;
    }
    public Ruin ruin(int worldX, int worldZ) {
        int gx = Math.floorDiv(worldX, ROAD_GRID), gz = Math.floorDiv(worldZ, ROAD_GRID);
        // The box test avoids creating a route, which samples many columns, for points that cannot
        // be on one.
        if (!this.nearRouteBounds(gx, gz, worldX, worldZ, 0)) return null;
        Ruin r = route(gx, gz);
        return r != null && r.contains(worldX, worldZ) ? r : null;
    }
    private boolean nearRouteBounds(int gx, int gz, int x, int z, int margin) {
        long h = hash(seed + 501, gx, gz);
        if (!MoriaConfig.ruins || !MoriaConfig.allows(unit(h),
                MoriaConfig.value("avenue_chance_percent"))) return false;
        int ax = gx * ROAD_GRID + 1920 + (int) (unit(hash(h, 1, 0)) * 256);
        int az = gz * ROAD_GRID + 1920 + (int) (unit(hash(h, 2, 0)) * 256);
        int dx = x - ax, dz = z - az;
        // The box covers the longest possible route (1792 blocks each way) and its 16-block
        // half-width, widened by margin.
        return Math.abs((h & 1) == 0 ? dx : dz) <= 1792 + margin
            && Math.abs((h & 1) == 0 ? dz : dx) <= 16 + margin;
    }
    public boolean routeNear(int x, int z, int margin) {
        // Visits every route cell touched by the square of half-side margin around the point,
        // since a route's corridor can reach beyond its own cell.
        for (int gx=Math.floorDiv(x-margin, ROAD_GRID); gx<=Math.floorDiv(x+margin, ROAD_GRID); gx++)
            for (int gz=Math.floorDiv(z-margin, ROAD_GRID); gz<=Math.floorDiv(z+margin, ROAD_GRID); gz++) {
                if (!this.nearRouteBounds(gx, gz, x, z, margin)) continue;
                Ruin r = route(gx, gz);
                if (r != null && r.along(x,z) >= r.minA-margin && r.along(x,z) <= r.maxA+margin
                        && Math.abs(r.across(x,z)) <= 16+margin) return true;
            }
        return false;
    }
    public record HallSlice(boolean covered, boolean rib, int ground,
                            int plinthTop, int columnTop) {}
    private boolean intersectsHall(Ruin r, int along) {
        for (int across : new int[] {-5, 0, 5}) {
            int x = r.x + (r.alongX ? along : across), z = r.z + (r.alongX ? across : along);
            // Checks three lanes at deck + 5. Rock in any one of them means the hall passes
            // through rock at this point along the route.
            if (solid(column(x,z), r.deckY(along) + 5)) return true;
        }
        return false;
    }
    public HallSlice hallSlice(Ruin r, int x, int z) {
        int a = r.alongX ? x - r.x : z - r.z;
        // covered looks two blocks either way to smooth out gaps. mouth marks a covered block
        // where rock ends within three blocks, which is the opening of the hall.
        boolean covered = intersectsHall(r,a) || intersectsHall(r,a-2) || intersectsHall(r,a+2);
        boolean mouth = covered && (!intersectsHall(r,a-3) || !intersectsHall(r,a+3));
        int b = r.alongX ? z - r.z : x - r.x;
        Column local = column(x, z);
        // The route is split into 24-block bays, and start is chosen so that floorMod(start + 60,
        // 24) = 0. For example, a = 0 gives floorMod(61, 24) = 13, so start = -12. Each a maps to
        // the bay spanning start - 1 to start + 22.
        int start = a - Math.floorMod(a + 61, 24) + 1;
        int deck = r.deckY(a);
        int plinth = deck + 2, top = local.ceiling + 1;
        // The column zone covers along offsets start - 1 to start + 4 and across offsets 9 to 14
        // on either side. It is skipped in bays within 8 blocks of either route end.
        if (start >= r.minA + 8 && start + 4 <= r.maxA - 8
                && a <= start + 4 && Math.abs(b) >= 9 && Math.abs(b) <= 14) {
            int side = b < 0 ? -1 : 1, highest = MIN_Y;
            // The plinth rises to three blocks over the highest floor at the zone's four corners,
            // but no higher than deck + 3.
            for (int da : new int[] {-1, 4}) for (int db : new int[] {9, 14}) {
                int px = r.x + (r.alongX ? start + da : side * db);
                int pz = r.z + (r.alongX ? side * db : start + da);
                highest = Math.max(highest, column(px, pz).floor);
            }
            plinth = Math.min(deck + 3, highest + 3);
            long columnSeed = hash(r.salt, start, side);
            // About 22% of column sites are broken short, topping out 12 to 67 blocks above the
            // deck with a slight tilt. The others reach one block past the ceiling.
            if (unit(columnSeed) < 0.22)
                top = deck + 12 + (int)(unit(hash(columnSeed,1,0)) * 56)
                    + (a - start)/2 + (Math.abs(b) - 10)/2;
        }
        // Ribs mark mouths and two of every twelve along offsets.
        return new HallSlice(covered, mouth || Math.floorMod(a, 12) <= 1,
            local.floor, plinth, top);
    }
    public static int vaultHeight(int across) {
        int b = Math.abs(across);
        // The vault is 13 blocks tall over the middle five lanes, then steps down to 12, 11 and 9
        // toward the sides.
        return b <= 2 ? 13 : b == 3 ? 12 : b == 4 ? 11 : 9;
    }
    // Block kind at a ruin position; -1 marks carved air.
    public int ruinBlock(Ruin r, int x, int y, int z) {
        return ruinBlock(r, hallSlice(r, x, z), x, y, z);
    }
    public int ruinBlock(Ruin r, HallSlice slice, int x, int y, int z) {
        // Results: 0 leaves the block to the terrain, -1 carves it, and other values choose a
        // building block kind. The checks run in priority order and the first match wins.
        int a = r.alongX ? x - r.x : z - r.z, b = r.alongX ? z - r.z : x - r.x;
        if (a < r.minA || a > r.maxA || Math.abs(b) > 16) return 0;
        int deck = r.deckY(a), dy = y - deck, width = Math.abs(b);
        long h = hash(r.salt, x + y * 341L, z);
        // The hall itself is carved first, so no later rule can fill it.
        if (width <= 5 && dy >= 1 && dy <= vaultHeight(b)) return -1;
        // Where the hall runs through rock, a vaulted roof and side walls are built.
        if (slice.covered && width <= 7) {
            int roof = vaultHeight(Math.min(width, 5));
            // The roof band above the vault is two blocks thick, or three at ribs.
            if (dy > roof && dy <= roof + (slice.rib ? 3 : 2))
                return slice.rib ? 4 : 1;
            if (width >= 6 && dy >= 1 && dy <= 11) {
                // This marks every 12th along offset at mid-height on the inner wall face.
                if (width == 6 && dy == 6 && Math.floorMod(a, 12) == 0) return 3;
                if (slice.rib) return dy == 3 || dy == 9 ? 5 : 4;
                return unit(h) < 0.12 ? 2 : 1;
            }
        }
        if (y == deck && Math.abs(b) <= 5) return unit(h) < .07 ? 2 : 1;
        // Low kerb along both sides of the deck.
        if (width == 6 && dy == 0) return 4;
        if (width == 6 && dy == 1) {
            // Station 0 is the bay start, so the kerb posts at stations 1 to 4 line up with the
            // column bays. Between them, each side has one worn run per 37-block stretch, 2 to 6
            // blocks long and starting 3 to 27 blocks in.
            int s = Math.floorMod(a + 60, 24);
            if (s >= 1 && s <= 4) return 5;
            if (s == 0 || s == 5) return 4;
            long wear = hash(r.salt ^ 0x45444745534cL, Math.floorDiv(a,37), b < 0 ? -1 : 1);
            int wearStart = 3 + (int)(unit(wear) * 25);
            int wearLength = 2 + (int)(unit(hash(wear,1,0)) * 5);
            int wearStation = Math.floorMod(a,37);
            return wearStation >= wearStart && wearStation < wearStart + wearLength
                ? 2 : 1;
        }
        // Sunken channel beside the deck at each column bay.
        int station = Math.floorMod(a + 60, 24);
        int buildingStart = a - Math.floorMod(a + 61, 24) + 1;
        if (buildingStart >= r.minA + 8 && buildingStart + 4 <= r.maxA - 8
                && a >= buildingStart && a <= buildingStart + 3 && width >= 6 && width <= 10) {
            // The channel deepens outward from the deck: 2, 3, 4, 6 and 8 blocks for widths 6 to
            // 10.
            int depth = switch (width) {
                case 6 -> 2; case 7 -> 3; case 8 -> 4; case 9 -> 6; default -> 8;
            };
            if (dy <= -1 && dy >= -depth) {
                if (width == 10 && dy <= -3) return 5;
                if (dy == -1 || dy == -depth || a == buildingStart || a == buildingStart + 3)
                    return 4;
                return unit(h) < .12 ? 2 : 1;
            }
        }
        // Square columns on plinths set into the ground beside the road.
        boolean columnZone = buildingStart >= r.minA + 8 && buildingStart + 4 <= r.maxA - 8
            && a <= buildingStart + 4 && width >= 9 && width <= 14;
        if (columnZone) {
            boolean core = a >= buildingStart && a <= buildingStart + 3 && width >= 10 && width <= 13;
            // The column runs from two blocks below the local floor up to columnTop. The top two
            // blocks of the plinth differ from the rest.
            if (y >= slice.ground - 2 && y <= slice.columnTop) {
                if (y <= slice.plinthTop)
                    return y >= slice.plinthTop - 1 ? 4 : 1;
                if (core) {
                    // Marker one block past the bay start, on the inner column face at deck + 9.
                    if (y == deck + 9 && station == 1 && width == 10) return 3;
                    if (y == slice.plinthTop + 3 || y >= slice.columnTop - 2) return 5;
                    return unit(h) < .18 ? 2 : 1;
                }
                if (y >= slice.columnTop - 2) return 4;
            }
        }
        // Supports under the deck: solid piers near each station, arches between them.
        if (width <= 5 && dy <= -2 && y >= slice.ground - 2) {
            // Solid piers stand at stations 0 to 3, under the column bays, and within 3 blocks of
            // either route end.
            if (a <= r.minA + 3 || a >= r.maxA - 3 || station <= 3) {
                return unit(h) < .12 ? 2 : 1;
            }
            double span = (station - 3) / 21d;
            // Between piers the arch underside follows a sine curve. Station 4 gives depth 2 +
            // round(10 × (1 - sin(π/21))) = 11, while station 13 gives 2, the crown.
            int depth = 2 + (int) Math.round(10 * (1 - Math.sin(Math.PI * span)));
            if (dy >= -depth) return dy == -depth ? 4 : 1;
        }
        // Sub-floor directly beneath the deck.
        if (y == deck - 1 && Math.abs(b) <= 7) return 2;
        return 0;
    }
}
