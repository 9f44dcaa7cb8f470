/*
 * Assigns underground biome provinces to world x/z positions and reshapes terrain height inside
 * them. The world is cut into GRID-sized square cells, and each cell's hash decides whether it
 * holds a province and sets its kind, centre, elliptical radii, base level and salt. Region.radius
 * measures how far a point lies into that ellipse, with a wobbling rim. Every public method
 * rebuilds the province from the seed on each call, so the class keeps no state and calls can come
 * in any order.
 */
package fr.zalvivik;

/**
 * Huge closed biome provinces and their deterministic terrain definition.
 *
 * <p>Large coordinate cells reserve some province slots. Odd noisy rims and two-octave macro harmonics keep
 * coasts and cliffs organic while elliptical radii stay cheaply evaluable. A province is never pasted onto
 * terrain: every height formula decodes the same global seed and blends against the original floor by radius.</p>
 */
public final class BiomeRegions {
    /**
     * Cell side in blocks. A centre lies 1024 to 1279 blocks into its cell and a radius is at most
     * 920, so the unit ellipse stays between blocks 104 and 2199 of the cell and never crosses
     * into a neighbour.
     */
    public static final int GRID = 2304;

    public enum Kind {
        FORGES("sunken_forges"), FOREST("petrified_forest"), GARDENS("forgotten_gardens"),
        TITANS("titans_graveyard"), GEODES("royal_geodes"), SILENCE("silent_depths");

        public final String id;
        Kind(String id) { this.id = id; }
    }
    /**
     * salt is the cell hash, reused to seed this province's terrain noise; level is a base height
     * from -4 to 19.
     */
    public record Region(Kind kind, int x, int z, double rx, double rz, int level, long salt) {
        /**
         * Returns the elliptical distance, where below 1 is inside, scaled by a factor that stays
         * within about 0.94 to 1.06. For example, a point exactly rx blocks east of the centre
         * gives dx=1 and lands slightly inside or outside depending on sin(rx/113).
         */
        public double radius(int px, int pz) {
            double dx = (px - x) / rx, dz = (pz - z) / rz;
            return Math.hypot(dx, dz) * (1D + .035D * Math.sin((px - x) / 113D) + .025D * Math.sin((pz - z) / 97D));
        }
    }

    public static Region region(long seed, int gx, int gz) {
        long h = Terrain.hash(seed + 284697775429L, gx, gz);
        // A cell whose hash unit is above .80 holds no province.
        if (Terrain.unit(h) > .80) return null;
        double kindRoll = Terrain.unit(Terrain.hash(h, 1, 0));
        // kindRoll bins: FORGES 0–.18, FOREST .18–.38, GARDENS .38–.60, TITANS .60–.77, GEODES
        // .77–.93, SILENCE the rest.
        var kind = kindRoll < .18 ? Kind.FORGES : kindRoll < .38 ? Kind.FOREST : kindRoll < .60 ? Kind.GARDENS
                : kindRoll < .77 ? Kind.TITANS : kindRoll < .93 ? Kind.GEODES : Kind.SILENCE;
        int x = gx * GRID + 1024 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * 256);
        int z = gz * GRID + 1024 + (int) (Terrain.unit(Terrain.hash(h, 3, 0)) * 256);
        return new Region(kind, x, z, 680 + Terrain.unit(Terrain.hash(h, 4, 0)) * 240,
                680 + Terrain.unit(Terrain.hash(h, 5, 0)) * 240,
                -4 + (int) (Terrain.unit(Terrain.hash(h, 6, 0)) * 24), h);
    }

    public static Region at(long seed, int x, int z) {
        Region r = region(seed, Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
        // Silent depths claims the biome only inside radius .78, although floor() still flattens
        // out to radius 1.
        return r != null && r.radius(x, z) < (r.kind == Kind.SILENCE ? .78 : 1D) ? r : null;
    }

    public static String biome(long seed, int x, int z) {
        // A lake overrides any province.
        if (WorldLayout.lakeBiome(seed, x, z)) return "underground_lake";
        Region r = at(seed, x, z);
        return r == null ? "deep_halls" : r.kind.id;
    }

    /** Suppresses chasms inside forge provinces, fading them back in just past the rim. */
    public static double chasmWeight(long seed, int x, int z) {
        Region p = region(seed, Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
        if (p == null || p.kind != Kind.FORGES) return 1D;
        // Smoothstep from 0 at the rim to 1 at radius 1.10; radius 1.05 gives t=.5 and a weight of
        // .5.
        double t = Math.max(0D, Math.min(1D, (p.radius(x, z) - 1D) / .10D));
        return t * t * (3D - 2D * t);
    }

    public static int floor(long seed, int x, int z, int original) {
        Region province = region(seed, Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
        // Uses region() rather than at(), so the silent flattening reaches the full rim beyond the
        // .78 biome edge. Full blend is reached at radius .80, and Math.min means it only ever
        // lowers the floor.
        if (province != null && province.kind == Kind.SILENCE) {
            double radius = province.radius(x, z);
            if (radius < 1D) {
                double blend = Math.max(0, Math.min(1, (1D - radius) / .20D));
                blend = blend * blend * (3 - 2 * blend);
                double target = SilentTerrain.relief(province.salt, x, z);
                return (int) Math.round(original + (Math.min(original, target) - original) * blend);
            }
        }
        Region r = at(seed, x, z);
        // Floors at or below -128 are left alone, and lines between -128 and -64 fade in through
        // the second factor on the next line.
        if (r == null || r.kind != Kind.FORGES || original <= -128) return original;
        double radius = r.radius(x, z);
        double blend = Math.max(0, Math.min(1, (1D - radius) / .18D)) * Math.max(0, Math.min(1, (original + 128) / 64D));
        // Distance from a sinuous east–west line through the centre; within 85 blocks of it,
        // channel rises linearly toward 1.
        double river = Math.abs((z - r.z) - 100 * Math.sin((x - r.x) / 180D) - 55 * Math.sin((x - r.x) / 71D));
        double channel = Math.max(0, 1D - river / 85D);
        double basin = Math.max(0, Math.min(1, (SilentTerrain.noise(r.salt + 311, x, z, 180) - .10) / .55D));
        double carve = Math.max(channel, basin) * Math.max(0, Math.min(1, (.9D - radius) / .18D));
        // Target floor is level+10 plus noise times 4, cut by up to 34 blocks in channels and
        // basins that fade out between radius .72 and .90.
        double target = r.level + 10 + SilentTerrain.noise(r.salt + 313, x, z, 82) * 4D - 34D * carve;
        return (int) Math.round(original + (target - original) * blend);
    }

    public static int lakeLevel(long seed, int x, int z, double rx, double rz, int original) {
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        // Neighbour cells are scanned because the widened threshold below can reach past the unit
        // ellipse. With rx=rz=40 and a smallest radius of 680, the limit is .80+64/680, about
        // .894.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Region r = region(seed, gx + dx, gz + dz);
            if (r != null && r.kind == Kind.SILENCE && r.radius(x, z) < .80 + Math.max(rx, rz) * 1.6 / Math.min(r.rx, r.rz))
                return -112 + (original - 12) / 4;
        }
        return original;
    }

    public static int lavaLevel(long seed, int x, int z, Terrain.Column c) {
        Region r = at(seed, x, z);
        // Integer.MIN_VALUE signals no lava. Lava fills only forge columns inside radius .92 whose
        // floor lies below the province level, that are not walls and that are outside any lake.
        return r != null && r.kind == Kind.FORGES && r.radius(x, z) < .92 && c.floor() < r.level
                && !c.wall() && WorldLayout.lakeAt(seed, x, z) == null ? r.level : Integer.MIN_VALUE;
    }

    private BiomeRegions() {}
}
