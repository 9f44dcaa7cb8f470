/*
 * Works out what to paint in one x/z column of the cave: the biome's skin material, the lava level
 * and a list of vertical material spans from large landmarks and scattered debris. Each 384-block
 * cell and biome kind gets at most one landmark, planned from hashes of the seed into a list of
 * shapes (ellipsoids, boxes, spikes and leaf blobs) by the foundry, tree, skeleton or inline geode
 * and silence builders. column() projects every shape of the cached plan onto the column, adds
 * SILENCE debris from a 128-block grid, and clips the spans to the column's floor and ceiling.
 * Spans added later take priority in Paint.at, so builders add solids before the air that hollows
 * them. Plans and debris live in two concurrent maps that are cleared wholesale when they grow too
 * large.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Large biome landmarks and scattered debris, laid out deterministically per cell
 * and clipped to the floor and ceiling of the cave column they occupy.
 */
public final class BiomeLandscapes {
    /**
     * Material ids carried in spans. AIR is -1 so that an air span can override an earlier solid
     * span in Paint.at, which returns 0 when no span covers a height; 0 is therefore not one of
     * these materials.
     */
    public static final int AIR = -1, BASALT = 1, BLACKSTONE = 2, CALCITE = 3,
        MOSS = 4, ROOT = 5, LEAVES = 6, BONE = 7, AMETHYST = 8,
        SOUL_SOIL = 9, TUFF = 10, LAVA = 11, WATER = 12, LIGHT = 13, SHROOM = 14,
        OBSIDIAN = 15, BRICKS = 16, CHAIN = 17, RAW_IRON = 18, ANVIL = 19;

    /**
     * A vertical run of one material with inclusive bounds. grounded marks spans that column() may
     * stretch down to the floor when they start within 4 blocks of the landmark base.
     */
    public record Span(int bottom, int top, int material, boolean grounded) {
        public Span(int bottom, int top, int material) { this(bottom, top, material, false); }
    }
    /**
     * Leaf blob with a superellipse footprint (exponent 2.4) roughened by two noise layers, its
     * vertical centre moved by a third layer up to 9 blocks either way; salt keeps the noise of
     * different canopies apart.
     */
    private record Canopy(double x, double y, double z, double rx, double ry, double rz, long salt) implements Shape {
        public void project(int px, int pz, List<Span> out) {
            double dx = (px - x) / rx, dz = (pz - z) / rz;
            // Early reject: if leafNoise stays in -1..1 the noise adds at most .59 to t, and 1.3
            // raised to 2.4 is about 1.88, so columns past 1.3 radii on either axis can never pass
            // the test below.
            if (Math.abs(dx) > 1.3 || Math.abs(dz) > 1.3) return;
            double rough = leafNoise(px, pz, 14, salt) * .45 + leafNoise(px, pz, 5, salt + 17) * .14;
            double t = 1 - Math.pow(Math.abs(dx), 2.4) - Math.pow(Math.abs(dz), 2.4) + rough;
            if (t <= 0) return;
            // Half-thickness follows ry·sqrt(t) as in Ellipsoid, so the blob is thickest at its
            // centre; t = .25 gives half of ry.
            double centre = y + leafNoise(px, pz, 19, salt + 71) * 9.0, h = ry * Math.sqrt(t);
            out.add(new Span((int) Math.ceil(centre - h), (int) Math.floor(centre + h), LEAVES));
        }
    }
    /**
     * Result for one column: surface skin material, fluid material (LAVA or 0) with its level, and
     * the material spans.
     */
    public record Paint(int skin, int fluid, int fluidLevel, List<Span> spans) {
        /**
         * Scans from the last span back, so the span added last wins where spans overlap; a BRICKS
         * span 6..37 followed by an AIR span 6..31 gives AIR at 20 and BRICKS at 35. Returns 0
         * when no span covers y.
         */
        public int at(int y) {
            for (int i = spans.size() - 1; i >= 0; i--) {
                Span s = spans.get(i);
                if (y >= s.bottom && y <= s.top) return s.material;
            }
            return 0;
        }
    }
    /**
     * A landmark piece: appends the vertical spans it covers in one column, or nothing when the
     * column misses it.
     */
    private interface Shape { void project(int x, int z, List<Span> out); }
    private record Ellipsoid(double x, double y, double z, double rx, double ry, double rz, int material) implements Shape {
        public void project(int px, int pz, List<Span> out) {
            // Normalised horizontal distance: t is 1 at the centre and 0 on the rim; rx = 10 with
            // the column 6 blocks off on x gives dx = .6, t = .64 and a half-height of .8·ry.
            double dx = (px - x) / rx, dz = (pz - z) / rz, t = 1 - dx * dx - dz * dz;
            if (t < 0) return;
            double h = ry * Math.sqrt(t);
            // Rounding inward keeps only whole blocks inside; a very flat ellipsoid yields a span
            // only where an integer height lies within h of y, otherwise lo exceeds hi and nothing
            // is added.
            int lo = (int) Math.ceil(y - h), hi = (int) Math.floor(y + h);
            if (lo <= hi) out.add(new Span(lo, hi, material));
        }
    }
    /**
     * Axis-aligned block with inclusive bounds; every column inside the footprint gets the same
     * span y1..y2.
     */
    private record Box(int x1, int y1, int z1, int x2, int y2, int z2, int material, boolean grounded) implements Shape {
        public void project(int x, int z, List<Span> out) {
            if (x >= x1 && x <= x2 && z >= z1 && z <= z2) out.add(new Span(y1, y2, material, grounded));
        }
    }
    /**
     * Spike with a cut-corner footprint that tapers as it rises from base, or descends from it
     * when inverted; upright spikes are grounded, hanging ones are not.
     */
    private record Crystal(double x, double z, int base, int height, double radius, boolean inverted, int material) implements Shape {
        public void project(int px, int pz, List<Span> out) {
            double dx = Math.abs(px - x), dz = Math.abs(pz - z);
            // Takes the larger axis distance or .7 times the sum of both, whichever is greater,
            // cutting the corners of the square; radius 12 with the column 6 off on x alone gives
            // max(6, 4.2) = 6, so norm is .5.
            double norm = Math.max(Math.max(dx, dz), (dx + dz) * .7) / radius;
            if (norm >= 1) return;
            // Height falls with the cube of norm, so the spike keeps most of its height over much
            // of its footprint: norm .5 keeps 87.5%.
            int extent = (int) (height * (1 - norm * norm * norm));
            out.add(inverted ? new Span(base - extent, base, material)
                : new Span(base, base + extent, material, true));
        }
    }

    /**
     * Plan key: 384-block cell coordinates plus biome kind, so one cell can hold a separate plan
     * for each kind that reaches it.
     */
    public record Cell(int x, int z, BiomeRegions.Kind kind) { }
    /**
     * A planned landmark: its shapes plus the highest floor and lowest ceiling sampled around it,
     * which column() uses as reference heights when clipping.
     */
    private record Landmark(int base, int ceiling, List<Shape> shapes) { }

    private final Terrain terrain;
    private final long seed;
    /**
     * A planned absence is stored as an empty Optional because computeIfAbsent stores nothing for
     * a null result, which would replan the cell on every call.
     */
    private final Map<Cell, Optional<Landmark>> cache = new ConcurrentHashMap<>();
    /**
     * Debris shape lists per 128-block grid square, keyed by the packed grid coordinates.
     */
    private final Map<Long, List<Shape>> debris = new ConcurrentHashMap<>();

    public BiomeLandscapes(Terrain terrain, long seed) {
        this.terrain = terrain;
        this.seed = seed;
    }

    /**
     * Builds the paint for column (x, z) from its terrain column c: picks the skin by biome kind,
     * reads the lava level, projects the cell's landmark and, in SILENCE, the square's debris,
     * then clips every span to c's floor and ceiling.
     */
    public Paint column(int x, int z, Terrain.Column c) {
        BiomeRegions.Region region = BiomeRegions.at(seed, x, z);
        // No region or a lake here means nothing to paint: no spans, no fluid and
        // Integer.MIN_VALUE as the level.
        if (region == null || WorldLayout.lakeAt(seed, x, z) != null)
            return new Paint(0, 0, Integer.MIN_VALUE, List.of());
        int skin = switch (region.kind()) {
            case FORGES -> BASALT;
            case FOREST -> TUFF;
            case GARDENS -> MOSS;
            case TITANS -> SOUL_SOIL;
            case GEODES -> CALCITE;
            case SILENCE -> BLACKSTONE;
        };
        // Integer.MIN_VALUE is read as no lava, as the final return shows.
        int liquid = BiomeRegions.lavaLevel(seed, x, z, c);
        // Bounded caches: cleared wholesale once they grow past their limit.
        if (cache.size() > 192) cache.clear();
        // floorDiv keeps negative coordinates in the right cell: x = -1 falls in cell -1, not 0.
        Cell cell = new Cell(Math.floorDiv(x, 384), Math.floorDiv(z, 384), region.kind());
        Landmark landmark = cache.computeIfAbsent(cell, ignored -> Optional.ofNullable(plan(cell))).orElse(null);
        List<Span> spans = new ArrayList<>();
        // Landmark shapes go in first, so debris spans added after them win in Paint.at where they
        // overlap.
        if (landmark != null) for (Shape shape : landmark.shapes) shape.project(x, z, spans);
        if (region.kind() == BiomeRegions.Kind.SILENCE && c.caveBottom() > c.caveTop()) {
            if (debris.size() > 256) debris.clear();
            int gx = Math.floorDiv(x, 128), gz = Math.floorDiv(z, 128);
            // Packs gx into the high 32 bits and gz into the low 32; the mask stops a negative gz
            // from sign-extending over gx.
            long key = (((long) gx) << 32) ^ (gz & 0xffff_ffffL);
            for (Shape shape : debris.computeIfAbsent(key, ignored -> silentDebris(gx, gz)))
                shape.project(x, z, spans);
        }
        // Without a landmark, debris is clipped against this column's own floor and ceiling.
        int landmarkBase = landmark == null ? c.floor() : landmark.base;
        int landmarkCeiling = landmark == null ? c.ceiling() : landmark.ceiling;
        List<Span> clipped = new ArrayList<>();
        for (Span span : spans) {
            int bottom = span.bottom;
            // A grounded span starting within 4 blocks of the landmark base is pulled down to the
            // floor, and the next line then sets it to floor + 1. With floor 40, landmark base 48
            // and span bottom 50: 50 <= 52, so the bottom becomes 41, closing the gap under a pier
            // or spike.
            if (span.grounded && span.bottom <= landmarkBase + 4) bottom = Math.min(bottom, c.floor());
            // No span may start at or below the floor block.
            bottom = Math.max(bottom, c.floor() + 1);
            // Root and blackstone spans reaching near the landmark ceiling are extended up
            // to this column's ceiling; everything else is clipped below it.
            int top = span.top >= landmarkCeiling - 12 && (span.material == ROOT || span.material == BLACKSTONE)
                ? c.ceiling() - 1 : Math.min(span.top, c.ceiling() - 1);
            // Spans lying wholly below the floor or above the ceiling end with bottom above top
            // and are dropped.
            if (bottom <= top) clipped.add(new Span(bottom, top, span.material, span.grounded));
        }
        // The fluid is LAVA only when a lava level was found; the level itself is passed through
        // either way.
        return new Paint(skin, liquid == Integer.MIN_VALUE ? 0 : LAVA, liquid, List.copyOf(clipped));
    }

    /**
     * Debris for one 128-block square: up to five boulders around a hashed centre, each placed
     * only on gentle ground in silent_depths away from lakes, the first one sometimes carrying an
     * obsidian spike. Every random choice comes from hashes of seed and grid coordinates, never
     * from call order.
     */
    private List<Shape> silentDebris(int gx, int gz) {
        long h = Terrain.hash(seed + 75064256121171L, gx, gz);
        // Squares whose first hash value is above .38 get no debris.
        if (Terrain.unit(h) > .38) return List.of();
        List<Shape> shapes = new ArrayList<>();
        // The centre lies 48 to 80 blocks into the square, and each boulder up to 22 blocks from
        // it.
        int x = gx * 128 + 48 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * 32);
        int z = gz * 128 + 48 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * 32);
        for (int i = 0; i < 5; i++) {
            int px = x - 22 + (int) (Terrain.unit(Terrain.hash(h, i, 3)) * 44);
            int pz = z - 22 + (int) (Terrain.unit(Terrain.hash(h, i, 4)) * 44);
            int base = terrain.column(px, pz).floor();
            if (WorldLayout.lakeAt(seed, px, pz) != null
                || !BiomeRegions.biome(seed, px, pz).equals("silent_depths")) continue;
            double rx = 4 + Terrain.unit(Terrain.hash(h, i, 5)) * 6;
            double rz = 4 + Terrain.unit(Terrain.hash(h, i, 6)) * 5;
            // Materials cycle by index: 0 and 3 tuff, 1 and 4 basalt, 2 blackstone.
            int material = (i % 3 == 0) ? TUFF : (i % 3 == 1) ? BASALT : BLACKSTONE;
            // low becomes the lowest floor among the centre and the four corners at ±rx, ±rz.
            int low = base;
            for (int dx : new int[] { (int) -rx, (int) rx })
                for (int dz : new int[] { (int) -rz, (int) rz })
                    low = Math.min(low, terrain.column(px + dx, pz + dz).floor());
            // Slope limit: a boulder whose ground drops more than 8 blocks is skipped. The
            // ellipsoid sits at low + 1 so it reaches down to the lowest corner.
            if (base - low <= 8) {
                shapes.add(new Ellipsoid(px, low + 1, pz, rx, 4 + Terrain.unit(Terrain.hash(h, i, 7)) * 7,
                    rz, material));
                // Only the first boulder can carry a spike. Reaching here needs unit(h) ≤ .38, so
                // its height is at most 18 + 15 = 33.
                if (i == 0 && Terrain.unit(Terrain.hash(h, 11, 0)) < .4)
                    shapes.add(new Crystal(px, pz, low - 2, 18 + (int) (Terrain.unit(h) * 40), 5, false, OBSIDIAN));
            }
        }
        return List.copyOf(shapes);
    }

    /**
     * Plans one cell's landmark or returns null. It hashes seed, kind and cell into h, rejects by
     * h, picks a centre, and requires a 7 by 7 sample grid to be all this biome and free of lakes
     * while taking the highest floor as base and the lowest ceiling. It then checks the centre
     * column and the vertical room and hands off to the builder for the kind. Any failed check
     * returns null, which column() caches as no landmark.
     */
    private Landmark plan(Cell cell) {
        long h = Terrain.hash(seed + 357610901061L + cell.kind.ordinal() * 97L, cell.x, cell.z);
        // SILENCE cells go ahead when the hash value is at most .42, other kinds at most .86.
        if (Terrain.unit(h) > (cell.kind == BiomeRegions.Kind.SILENCE ? .42 : .86)) return null;
        // The centre lands 168 to 216 blocks into the 384-block cell.
        int x = cell.x * 384 + 168 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * 48);
        int z = cell.z * 384 + 168 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * 48);
        int base = Integer.MIN_VALUE, ceiling = Integer.MAX_VALUE;
        // Samples offsets -144, -96, …, 144 on both axes, 49 points; the first failing point ends
        // the plan.
        for (int dx = -144; dx <= 144; dx += 48)
            for (int dz = -144; dz <= 144; dz += 48) {
                if (!BiomeRegions.biome(seed, x + dx, z + dz).equals(cell.kind.id)
                    || WorldLayout.lakeAt(seed, x + dx, z + dz) != null) return null;
                Terrain.Column c = terrain.column(x + dx, z + dz);
                base = Math.max(base, c.floor());
                ceiling = Math.min(ceiling, c.ceiling());
            }
        Terrain.Column center = terrain.column(x, z);
        // The centre must not be a wall, needs a pillar value of at least 28 and a floor no more
        // than 72 below base, and there must be at least 160 blocks between base and the lowest
        // ceiling.
        if (center.wall() || center.pillar() < 28 || base - center.floor() > 72
            || ceiling - base < 160) return null;
        // Both flanking foundry halls need clear, non-wall ground around their footprint.
        if (cell.kind == BiomeRegions.Kind.FORGES)
            for (int side : new int[] { -1, 1 })
                for (int dx = -20; dx <= 20; dx += 20)
                    for (int dz = -20; dz <= 20; dz += 20) {
                        Terrain.Column c = terrain.column(x + side * 58 + dx, z - 34 + dz);
                        if (c.wall() || c.pillar() < 25) return null;
                    }
        // Leave headroom below the lowest sampled ceiling.
        int height = Math.min(220, ceiling - base - 16);
        // Shape order matters here: Paint.at lets later spans win.
        List<Shape> shapes = new ArrayList<>();
        switch (cell.kind) {
            case FORGES -> {
                // A foundry with no access path drops the whole landmark.
                if (!foundry(shapes, x, base, z, height, h)) return null;
            }
            case FOREST -> tree(shapes, x, base, z, height, false, h);
            case GARDENS -> {
                tree(shapes, x, base, z, height, true, h);
                for (int side : new int[] { -1, 1 }) {
                    // Per side: a root hanging from just below the ceiling to 24 above base, with
                    // a moss pad and a drop of water near its top.
                    tube(shapes, x + side * 70, ceiling - 1, z + 20, x + side * 45, base + 24, z - 18, 4, ROOT);
                    shapes.add(new Ellipsoid(x + side * 70, ceiling - 6, z + 20, 26, 10, 25, MOSS));
                    // With radii 1.2 and .1 at integer heights, this gives one-block spans only on
                    // the centre column and its four neighbours: one block off, t = 1 - 1/1.44 ≈
                    // .31 and h ≈ .06; diagonal columns have t < 0.
                    shapes.add(new Ellipsoid(x + side * 70, ceiling - 16, z + 28, 1.2, .1, 1.2, WATER));
                }
            }
            // The skeleton ignores height; its parts are fixed offsets from base.
            case TITANS -> skeleton(shapes, x, base, z, h);
            case GEODES -> {
                shapes.add(new Crystal(x, z, base - 2, height - 16, 24, false, AMETHYST));
                for (int i = 0; i < 7; i++) {
                    // Seven satellite spikes evenly spaced on a 65-block ring, the ring turned by
                    // unit(h)·π.
                    double a = i * Math.PI * 2 / 7 + Terrain.unit(h) * Math.PI;
                    double cx = x + Math.cos(a) * 65, cz = z + Math.sin(a) * 65;
                    shapes.add(new Crystal(cx, cz, base - 2, 70 + (int) (Terrain.unit(Terrain.hash(h, i, 9)) * 65), 12, false, AMETHYST));
                    shapes.add(new Ellipsoid(cx, base + 8, cz, 3, 3, 3, LIGHT));
                }
            }
            case SILENCE -> {
                // Five upright obsidian spikes on an 80-block ring, each 13 shorter than the one
                // before, and five blackstone spikes hanging from the ceiling on a 35-block ring.
                // The hanging ones reach the landmark ceiling, so column() extends them to each
                // column's own ceiling.
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2 / 5;
                    shapes.add(new Crystal(x + Math.cos(a) * 80, z + Math.sin(a) * 80, base - 2,
                        height - 20 - i * 13, 12, false, OBSIDIAN));
                    shapes.add(new Crystal(x + Math.cos(a) * 35, z + Math.sin(a) * 35, ceiling - 1,
                        height / 2, 10, true, BLACKSTONE));
                }
            }
        }
        return new Landmark(base, ceiling, List.copyOf(shapes));
    }

    /**
     * Adds a Box given as offsets from (x, base, z); a grounded box is stretched to the floor by
     * column() when its bottom is near base.
     */
    private static void box(List<Shape> s, int x, int base, int z, int x1, int y1, int z1,
                            int x2, int y2, int z2, int material, boolean grounded) {
        s.add(new Box(x + x1, base + y1, z + z1, x + x2, base + y2, z + z2,
            material, grounded));
    }

    /**
     * One usable access path: unit direction, first distance from the centre, and the deck heights
     * relative to base for each distance from start out to 138.
     */
    private record FoundryAccess(int dx, int dz, int start, int[] deck) { }

    // Finds the axis directions along which a deck can descend to level, dry, open
    // ground at the edge of the foundry site.
    private List<FoundryAccess> foundryAccess(int x, int base, int z) {
        List<FoundryAccess> paths = new ArrayList<>();
        for (int direction = 0; direction < 4; direction++) {
            int dx = direction == 0 ? 1 : direction == 2 ? -1 : 0;
            int dz = direction == 1 ? 1 : direction == 3 ? -1 : 0;
            // Decks begin just past the causeway ends on z (90 and -80) and past the platform edge
            // on x (104). They start 2 above base on x, the platform top, and 6 on z, the causeway
            // top.
            int start = dx != 0 ? 105 : dz > 0 ? 91 : 81;
            int startHeight = dx != 0 ? 2 : 6;
            // Decks run out to distance 138: 33 steps on x, 47 on +z, 57 on -z.
            int length = 138 - start;
            int[] deck = new int[length + 1];
            boolean clear = true;
            // Landing test: the 7 by 15 strip at distances 138 to 144 must be within 1 of the
            // floor at 138, dry, and open two and three blocks above that ground.
            int ground = terrain.column(x + dx * 138, z + dz * 138).floor();
            for (int a = 138; a <= 144; a++) for (int b = -7; b <= 7; b++) {
                int px = x + dx * a - dz * b, pz = z + dz * a + dx * b;
                Terrain.Column c = terrain.column(px, pz);
                if (Math.abs(c.floor() - ground) > 1
                    || WorldLayout.liquidLevel(seed, px, pz, c) > c.floor()
                    || terrain.solid(c, ground + 2) || terrain.solid(c, ground + 3)) clear = false;
            }
            if (!clear) continue;
            // Each step starts from a line falling one block per step from startHeight and is
            // raised to the highest floor or liquid level across its 15-block width. A wall or a
            // pillar value under 25 anywhere rejects the path.
            for (int i = 0; i <= length; i++) {
                int a = start + i, bound = startHeight - i;
                for (int b = -7; b <= 7; b++) {
                    int px = x + dx * a - dz * b, pz = z + dz * a + dx * b;
                    Terrain.Column c = terrain.column(px, pz);
                    bound = Math.max(bound, c.floor() - base);
                    int liquid = WorldLayout.liquidLevel(seed, px, pz, c);
                    if (liquid != Integer.MIN_VALUE) bound = Math.max(bound, liquid - base);
                    if (c.wall() || c.pillar() < 25) clear = false;
                }
                deck[i] = bound;
            }
            // Two passes cap the change between neighbours at one block and only ever raise
            // heights. [2, 1, 5] stays the same going forward, then becomes [3, 4, 5] going back,
            // and because deck[0] is no longer 2 that path is rejected.
            for (int i = 1; i <= length; i++) deck[i] = Math.max(deck[i], deck[i - 1] - 1);
            for (int i = length - 1; i >= 0; i--) deck[i] = Math.max(deck[i], deck[i + 1] - 1);
            // Accepts only if the start stayed at startHeight, so the deck meets the platform
            // flush, and the far end comes down to at most one block above the landing ground.
            if (clear && deck[0] == startHeight && deck[length] <= ground - base + 1)
                paths.add(new FoundryAccess(dx, dz, start, deck));
        }
        return paths;
    }

    /**
     * Adds the foundry to the shape list and returns true, or returns false with nothing added
     * when no access path exists. Coordinates are offsets from (x, base, z): a basalt platform on
     * piers, two mirrored furnaces with their lava works, a causeway, a cross bridge and the
     * access decks.
     */
    private boolean foundry(List<Shape> s, int x, int base, int z, int height, long salt) {
        List<FoundryAccess> accesses = foundryAccess(x, base, z);
        if (accesses.isEmpty()) return false;
        box(s, x, base, z, -104, 0, -80, 104, 2, 88, BASALT, false);
        // A 9 by 7 grid of grounded piers at 24-block spacing, 63 in all, under the platform.
        for (int px = -96; px <= 96; px += 24) for (int pz = -72; pz <= 84; pz += 24) {
            box(s, x, base, z, px - 2, -2, pz - 2, px + 2, 1, pz + 2, BRICKS, true);
        }

        for (int side : new int[] { -1, 1 }) {
            // The chimney top lies 150 to 200 above base by hash, but always at least 8 below
            // height.
            int cx = side * 58, top = Math.min(height - 8,
                150 + (int) (Terrain.unit(Terrain.hash(salt, side, 0x49)) * 50));
            // Furnace body: plinth, block and a stepped blackstone roof.
            box(s, x, base, z, cx - 23, 3, -59, cx + 23, 5, -9, BRICKS, false);
            box(s, x, base, z, cx - 21, 6, -57, cx + 21, 37, -11, BRICKS, false);
            for (int i = 0; i < 7; i++) box(s, x, base, z, cx - 21 + i, 38 + i,
                -57 + i, cx + 21 - i, 38 + i, -11 - i, BLACKSTONE, false);
            // Chimney with basalt bands and a blackstone cap.
            box(s, x, base, z, cx - 10, 45, -44, cx + 10, top, -24, BRICKS, false);
            // Basalt bands every 24 blocks from 51, stopping at least 4 below the cap.
            for (int y = 51; y < top - 4; y += 24) {
                box(s, x, base, z, cx - 11, y, -45, cx + 11, y + 2, -23, BASALT, false);
            }
            box(s, x, base, z, cx - 12, top - 2, -46, cx + 12, top, -22, BLACKSTONE, false);
            // Hollow interior, flue and arched opening.
            box(s, x, base, z, cx - 15, 6, -50, cx + 15, 31, -19, AIR, false);
            box(s, x, base, z, cx - 5, 30, -39, cx + 5, top, -29, AIR, false);
            // Arch: one air slice per x offset, 26 high at the centre and 21 at the ends since
            // |a|/2 is integer division. It runs to z = -10, through the front wall at -11.
            for (int a = -10; a <= 10; a++)
                box(s, x, base, z, cx + a, 6, -20, cx + a, 26 - Math.abs(a) / 2, -10, AIR, false);
            box(s, x, base, z, cx - 15, 4, -50, cx + 15, 5, -19, LAVA, false);
            // Lava channel in a blackstone trough running out of the furnace.
            box(s, x, base, z, cx - 4, 3, -20, cx + 4, 5, 34, BLACKSTONE, false);
            box(s, x, base, z, cx - 3, 4, -20, cx + 3, 5, 34, LAVA, false);
            box(s, x, base, z, cx - 4, 6, -20, cx - 4, 6, 34, BLACKSTONE, false);
            box(s, x, base, z, cx + 4, 6, -20, cx + 4, 6, 34, BLACKSTONE, false);
            // Lava basin with a blackstone rim, fed by the channel.
            box(s, x, base, z, cx - 23, 3, 30, cx + 23, 5, 70, BLACKSTONE, false);
            box(s, x, base, z, cx - 20, 4, 33, cx + 20, 5, 67, LAVA, false);
            // Fills the gap in the rim where the channel enters the basin.
            box(s, x, base, z, cx - 3, 4, 30, cx + 3, 5, 34, LAVA, false);
            // Work platform with raw iron and an anvil.
            box(s, x, base, z, cx - 12, 3, -74, cx + 12, 4, -65, BLACKSTONE, false);
            box(s, x, base, z, cx - 9, 5, -72, cx + 3, 7, -67, RAW_IRON, false);
            box(s, x, base, z, cx + 9, 5, -70, cx + 9, 5, -70, ANVIL, false);
            // Brick post with a beam over the basin and a hanging chain.
            int post = side * 94;
            box(s, x, base, z, post - 3, 3, 47, post + 3, 31, 53, BRICKS, false);
            // The beam runs from the post to the furnace centre line, whichever side the post is
            // on; the chain hangs below it at cx over the basin.
            box(s, x, base, z, Math.min(post, cx) - 2, 29, 48, Math.max(post, cx) + 2, 32, 52,
                BASALT, false);
            box(s, x, base, z, cx, 9, 50, cx, 28, 50, CHAIN, false);
        }
        // Central brick causeway.
        box(s, x, base, z, -8, 3, -80, 8, 6, 90, BRICKS, false);
        // Cross bridge with blackstone rails, cut open where it meets the causeway.
        box(s, x, base, z, -91, 7, 14, 91, 8, 20, BRICKS, false);
        for (int pz : new int[] { 13, 21 }) box(s, x, base, z, -91, 9, pz, 91, 9, pz, BLACKSTONE, false);
        // Clears bridge and rails above the causeway. The two brick layers added after it refill
        // that gap as a step (y 7 over z 12..22, y 8 over z 14..20) without rails.
        box(s, x, base, z, -7, 7, 10, 7, 12, 24, AIR, false);
        box(s, x, base, z, -7, 7, 12, 7, 7, 22, BRICKS, false);
        box(s, x, base, z, -7, 7, 14, 7, 8, 20, BRICKS, false);
        for (int px : new int[] { -88, -28, 28, 88 })
            box(s, x, base, z, px - 2, -2, 15, px + 2, 7, 19, BRICKS, true);
        // Decks along each usable access path, with a support pillar every 12 blocks.
        for (FoundryAccess path : accesses) for (int i = 0; i < path.deck.length; i++) {
            // The deck's top is at y with one layer below it; it is 15 blocks wide across the path
            // and one block along it.
            int a = path.start + i, y = path.deck[i];
            int px = path.dx * a, pz = path.dz * a;
            box(s, x, base, z, px - (path.dz == 0 ? 0 : 7), y - 1, pz - (path.dx == 0 ? 0 : 7),
                px + (path.dz == 0 ? 0 : 7), y, pz + (path.dx == 0 ? 0 : 7), BRICKS, false);
            // Pillars run from y - 2 down to at most -2. Their bottom is therefore at or below
            // base - 2, so column() always stretches them to the floor.
            if (i % 12 == 0) box(s, x, base, z, px - 1, Math.min(-2, y - 2), pz - 1,
                px + 1, y - 2, pz + 1, BRICKS, true);
        }
        return true;
    }

    /**
     * Value noise: hashes the four grid corners around (x, z) at spacing size, blends them with
     * smoothstep weights and rescales by ·2 - 1, so unit values in 0..1 come out in -1..1. A point
     * a quarter of the way across a cell gets weight .15625 rather than .25.
     */
    private static double leafNoise(int x, int z, int size, long seed) {
        int gx = Math.floorDiv(x, size), gz = Math.floorDiv(z, size);
        double u = (double) Math.floorMod(x, size) / size;
        double v = (double) Math.floorMod(z, size) / size;
        u = u * u * (3 - 2 * u); v = v * v * (3 - 2 * v);
        double a = Terrain.unit(Terrain.hash(seed, gx, gz)), b = Terrain.unit(Terrain.hash(seed, gx + 1, gz));
        double c = Terrain.unit(Terrain.hash(seed, gx, gz + 1)), d = Terrain.unit(Terrain.hash(seed, gx + 1, gz + 1));
        return ((a + (b - a) * u) * (1 - v) + (c + (d - c) * u) * v) * 2 - 1;
    }

    private void tree(List<Shape> shapes, int x, int base, int z, int height, boolean alive, long salt) {
        // Seeded by the landmark hash, so a given cell grows the same tree whenever it is planned.
        Random random = new Random(salt);
        int wood = alive ? ROOT : BASALT;
        // Vary the trunk height per tree.
        height = (int) (height * (.82 + random.nextDouble() * .18));
        // Trunk points: point 0 sits 3 below the centre floor, so the trunk is buried, and points
        // 1..4 climb evenly to base + height with growing lean and jitter.
        double[] tx = new double[5], ty = new double[5], tz = new double[5];

        // Leaning trunk through five points, joined by tapering limbs.
        tx[0] = x; tz[0] = z; ty[0] = terrain.column(x, z).floor() - 3;
        double leanX = random.nextDouble() * 18 - 9, leanZ = random.nextDouble() * 18 - 9;
        for (int i = 1; i < 5; i++) {
            double t = i / 4.0;
            tx[i] = x + leanX * t + random.nextDouble() * 6 - 3;
            tz[i] = z + leanZ * t + random.nextDouble() * 6 - 3;
            ty[i] = base + height * t;
            // Limb radii taper from 19 to 3.8 in steps of 3.8, each segment starting at the
            // previous one's end radius.
            limb(shapes, tx[i - 1], ty[i - 1], tz[i - 1], tx[i], ty[i], tz[i],
                19 - (i - 1) * 3.8, 19 - i * 3.8, wood);
        }

        // Roots spread from the trunk base down to the surrounding floor.
        int roots = 5 + random.nextInt(3);
        for (int i = 0; i < roots; i++) {
            double angle = i * Math.PI * 2 / roots + random.nextDouble() * .55;
            double reach = 54 + random.nextDouble() * 37;
            double ex = x + Math.cos(angle) * reach, ez = z + Math.sin(angle) * reach;
            // Roots run from 12 above base out 54 to 91 blocks, ending one above the floor there.
            int end = terrain.column((int) ex, (int) ez).floor() + 1;
            limb(shapes, x, base + 12, z, ex, end, ez, 7, 2.5, wood);
        }

        int branches = 5 + random.nextInt(3);
        for (int i = 0; i < branches; i++) {
            // t is the branch's share of trunk height, .30 to .79. joint picks the trunk segment
            // and f the place along it: t = .35 gives 1.4, so joint 1 and f = .4. The min keeps
            // joint + 1 within the five points.
            double t = .30 + i * .065 + random.nextDouble() * .10;
            int joint = Math.min(3, (int) (t * 4));
            double f = t * 4 - joint;
            double ax = tx[joint] + (tx[joint + 1] - tx[joint]) * f;
            double az = tz[joint] + (tz[joint + 1] - tz[joint]) * f;
            double ay = ty[joint] + (ty[joint + 1] - ty[joint]) * f;
            // A fixed angle step plus jitter spreads successive branches around the trunk.
            double angle = i * 2.3999632297 + random.nextDouble() * .8;
            double reach = 49 + random.nextDouble() * 33;
            double ex = ax + Math.cos(angle) * reach, ez = az + Math.sin(angle) * reach;
            double ey = ay + 23 + random.nextDouble() * 26;
            double mx = ax + (ex - ax) * .55, mz = az + (ez - az) * .55;
            double my = ay + 6 + random.nextDouble() * 7;
            // Each branch bends at a midpoint and ends in two forks.
            limb(shapes, ax, ay, az, mx, my, mz, 8, 5, wood);
            limb(shapes, mx, my, mz, ex, ey, ez, 5, 2.5, wood);
            for (int fork = 0; fork < 2; fork++) {
                double turn = angle + (fork == 0 ? -.8 : .8);
                double fx = ex + Math.cos(turn) * 13, fz = ez + Math.sin(turn) * 13;
                double fy = ey + 9 + random.nextDouble() * 12;
                limb(shapes, ex, ey, ez, fx, fy, fz, 3.5, 1.5, wood);
                // Live trees put a canopy on each fork tip and one on the branch end; dead trees
                // instead put a light on the floor below the branch end.
                if (alive) shapes.add(new Canopy(fx, fy + 6, fz,
                    19 + random.nextDouble() * 6, 19 + random.nextDouble() * 10,
                    18 + random.nextDouble() * 7, random.nextLong()));
            }
            if (alive) shapes.add(new Canopy(ex, ey + 7, ez, 26 + random.nextDouble() * 7,
                23 + random.nextDouble() * 9, 25 + random.nextDouble() * 7, random.nextLong()));
            else {
                int ground = terrain.column((int) ex, (int) ez).floor();
                shapes.add(new Ellipsoid(ex, ground + 1, ez, 2, 2, 2, LIGHT));
            }
            if (alive) shapes.add(new Ellipsoid(ex, ey - 12, ez, 2, 2, 2, SHROOM));
        }

        if (alive) {
            // Two crown canopies, one at the trunk top and one beside it.
            shapes.add(new Canopy(tx[4], ty[4] + 6, tz[4], 28, 27, 26, random.nextLong()));
            shapes.add(new Canopy(tx[4] - 12, ty[4] - 8, tz[4] + 13, 22, 26, 23, random.nextLong()));
        }
    }

    /**
     * Builds a tapered cylinder from spheres. steps is the length divided by the end radius (taken
     * as at least 1), so spheres are at most endRadius apart: length 30 with endRadius 2.5 gives
     * 12 steps and 13 spheres, with the radius changing linearly.
     */
    private static void limb(List<Shape> shapes, double x, double y, double z,
                             double ex, double ey, double ez, double startRadius,
                             double endRadius, int material) {
        double length = Math.sqrt((ex - x) * (ex - x) + (ey - y) * (ey - y)
            + (ez - z) * (ez - z));
        int steps = Math.max(1, (int) Math.ceil(length / Math.max(1, endRadius)));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps, r = startRadius + (endRadius - startRadius) * t;
            shapes.add(new Ellipsoid(x + (ex - x) * t, y + (ey - y) * t, z + (ez - z) * t,
                r, r, r, material));
        }
    }

    // A giant skeleton lying along x or z: spine, arched ribs, and a skull with jaw,
    // horns and teeth.
    private void skeleton(List<Shape> s, int x, int base, int z, long h) {
        // A low bit of 0 lays the skeleton along z, otherwise along x; a runs along the body and b
        // across it.
        boolean rotate = (h & 1L) == 0;
        // Spine: 17 vertebrae from -110 to 82, 74 above base at a = 0 and sinking slightly toward
        // the ends.
        for (int a = -110; a <= 92; a += 12) {
            double y = base + 66 + 8 * Math.cos(a / 90.0);
            s.add(new Ellipsoid(x + (rotate ? 0 : a), y, z + (rotate ? a : 0),
                7, 8, 7, BONE));
        }
        // Ribs: 7 positions on two sides, each a quarter arc from the spine top at base + 73 out
        // 51 blocks to a foot 2 above the floor there.
        for (int a = -84; a <= 72; a += 24) for (int side : new int[] { -1, 1 }) {
            int foot = terrain.column(x + (rotate ? side * 51 : a), z + (rotate ? a : side * 51)).floor() + 2;
            // About one sphere per 4 blocks of arc, using at least a 51-block rise; a rise of 60
            // gives ceil(60·π/8) = 24 steps.
            int steps = (int) Math.ceil(Math.max(51, base + 73 - foot) * Math.PI / 8.0);
            for (int i = 0; i <= steps; i++) {
                double t = i * Math.PI / (2 * steps), b = side * Math.sin(t) * 51;
                double y = foot + Math.cos(t) * (base + 73 - foot);
                s.add(new Ellipsoid(x + (rotate ? b : a), y, z + (rotate ? a : b), 4, 5, 4, BONE));
            }
        }

        // Skull: solid bone ovals hollowed by air ovals for the cavity, eye sockets and mouth.
        skullOval(s, x, base, z, rotate, 112, 55, 0, 30, 35, 32, BONE);
        skullOval(s, x, base, z, rotate, 130, 46, 0, 12, 16, 22, BONE);
        skullOval(s, x, base, z, rotate, 118, 51, 0, 20, 24, 24, AIR);
        for (int side : new int[] { -1, 1 })
            skullOval(s, x, base, z, rotate, 124, 65, side * 22, 18, 15, 14, AIR);
        skullOval(s, x, base, z, rotate, 125, 35, 0, 24, 15, 29, AIR);
        skullOval(s, x, base, z, rotate, 139, 61, 0, 10, 9, 6, AIR);
        // Curved jaw bone.
        for (int i = 0; i <= 32; i++) {
            // 33 spheres on a half circle reaching 24 ahead of 112 and 29 to each side; the front
            // at a = 136 sits 20 above base, the ends at b = ±29 sit at 17.
            double angle = -Math.PI / 2 + i * Math.PI / 32;
            skullOval(s, x, base, z, rotate, 112 + 24 * Math.cos(angle),
                17 + 3 * Math.cos(angle), 29 * Math.sin(angle), 5, 5, 5, BONE);
        }

        for (int side : new int[] { -1, 1 }) {
            // Per side: two limbs meeting the jaw end at (112, 17, ±29), a bar across the top of
            // the skull, and a two-part horn tapering from 6 to 1.5.
            skullLimb(s, x, base, z, rotate, 97, 48, side * 25,
                103, 20, side * 27, 6, 5);
            skullLimb(s, x, base, z, rotate, 103, 20, side * 27,
                112, 17, side * 29, 5, 5);
            skullLimb(s, x, base, z, rotate, 124, 79, side * 8,
                113, 85, side * 30, 5, 5);
            skullLimb(s, x, base, z, rotate, 99, 78, side * 19,
                90, 98, side * 30, 6, 3);
            skullLimb(s, x, base, z, rotate, 90, 98, side * 30,
                72, 120, side * 40, 3, 1.5);
            // Upper fangs hang 19 down from 52; lower teeth rise 8 from 20.
            skullTooth(s, x, base, z, rotate, 135, 52, side * 14, 19, 4.0, true);
            skullTooth(s, x, base, z, rotate, 131, 20, side * 17, 8, 3.0, false);
        }
        skullOval(s, x, base, z, rotate, 136, 51, 0, 5, 3, 20, BONE);
        // Three front teeth at b = -6, 0 and 6 hang below a bone bar at 136.
        for (int b = -6; b <= 6; b += 6) skullTooth(s, x, base, z, rotate, 139, 52, b, 10, 2.5, true);
        // Brow row: five ovals from 88 to 112, dropping from 70 to 67 above base.
        for (int a = 88; a <= 112; a += 6)
            skullOval(s, x, base, z, rotate, a, 70 - (a - 88) * .125, 0, 10, 11, 11, BONE);
    }

    /**
     * Adds an Ellipsoid at skeleton coordinates: a along the body, b across it, y above base.
     */
    private static void skullOval(List<Shape> s, int x, int base, int z, boolean rotate,
                                  double a, double y, double b, double ra, double ry,
                                  double rb, int material) {
        // `ra` is the radius along the skeleton's long axis; it swaps with `rb`
        // together with the coordinates when the skeleton lies along z.
        s.add(new Ellipsoid(x + (rotate ? b : a), base + y, z + (rotate ? a : b),
            rotate ? rb : ra, ry, rotate ? ra : rb, material));
    }

    /**
     * Maps two skeleton-space points the same way as skullOval and joins them with a BONE limb.
     */
    private static void skullLimb(List<Shape> s, int x, int base, int z, boolean rotate,
                                  double a, double y, double b, double ea, double ey,
                                  double eb, double r, double er) {
        limb(s, x + (rotate ? b : a), base + y, z + (rotate ? a : b),
            x + (rotate ? eb : ea), base + ey, z + (rotate ? ea : eb), r, er, BONE);
    }

    /**
     * Adds a BONE spike at skeleton-space (a, b) with its base at base + y; down makes it hang
     * from that height.
     */
    private static void skullTooth(List<Shape> s, int x, int base, int z, boolean rotate,
                                   double a, int y, double b, int height, double radius,
                                   boolean down) {
        s.add(new Crystal(x + (rotate ? b : a), z + (rotate ? a : b), base + y,
            height, radius, down, BONE));
    }

    /**
     * Works like limb with a constant radius; the max(1, count) guard turns a zero-length tube
     * into one sphere at its start instead of a NaN position from 0 / 0.0.
     */
    private static void tube(List<Shape> shapes, double x, double y, double z,
                             double ex, double ey, double ez, double radius, int material) {
        int count = (int) Math.ceil(Math.sqrt((ex - x) * (ex - x) + (ey - y) * (ey - y)
            + (ez - z) * (ez - z)) / Math.max(1, radius));
        for (int i = 0; i <= count; i++) { double t = i / (double) Math.max(1, count);
            shapes.add(new Ellipsoid(x + (ex - x) * t, y + (ey - y) * t, z + (ez - z) * t,
                radius, radius, radius, material)); }
    }
}
