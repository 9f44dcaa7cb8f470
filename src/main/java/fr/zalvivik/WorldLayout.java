/*
 * Places lakes and buried structure sites on fixed grids, deterministically from the world seed.
 * Each grid cell hashes the seed with its coordinates, and that hash decides whether the cell
 * holds anything, where it sits, and what kind it is. Sites are planned by trying several nudged
 * positions and four rotations. For each try, a floor depth that keeps the structure buried is
 * found first. Then a sloped entrance tunnel is searched for that reaches open, dry ground. The
 * Site record maps local (a, b) structure coordinates to world x/z, and every footprint and
 * entrance check relies on that mapping.
 */
package fr.zalvivik;

/**
 * Places lakes and buried structure sites on fixed grids, deterministically from the world seed.
 */
public final class WorldLayout {
    /**
     * Each kind carries a lowercase id that is passed to MoriaConfig.structureChance as the
     * per-kind spawn chance key.
     */
    public enum Kind {
        MINE("mine"),
        FORGE("forge"),
        GATE("gate"),
        WATCH("watch"),
        ARCHIVE("archive"),
        NECROPOLIS("necropolis"),
        CITY("city"),
        THRONE("throne");

        public final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /**
     * Lake cells are 1024 blocks and site cells 896 blocks; SITE_REACH is how far a point may be
     * from a site centre on either axis and still count as inside it.
     */
    private static final int LAKE_GRID = 1024;
    public static final int SITE_GRID = 896;
    public static final int SITE_REACH = 320;

    public record Lake(int x, int z, int level, double rx, double rz, long salt) {
        /**
         * Returns the elliptical distance from the lake centre, scaled by its radii and wobbled by
         * up to about 8% with two sine terms; 1.0 is the nominal shore. For example, 85 blocks due
         * east with rx 170 gives about 0.5 before the wobble.
         */
        public double radius(int bx, int bz) {
            double dx = (bx - x) / rx, dz = (bz - z) / rz;
            return Math.hypot(dx, dz)
                    * (1.0 + 0.045 * Math.sin((bx - x) * 0.033) + 0.035 * Math.sin((bz - z) * 0.041));
        }
    }

    /**
     * Returns null when the cell's first hash roll fails the configured lake chance. Otherwise the
     * centre lies 384 to 640 blocks into the cell, the radii are 170 to 245, and the water level
     * comes from BiomeRegions from a base offset of 12 to 39.
     */
    public static Lake lake(long seed, int gridX, int gridZ) {
        long hash = Terrain.hash(seed + 92017L, gridX, gridZ);
        if (!MoriaConfig.allows(Terrain.unit(hash), MoriaConfig.value("lake_chance_percent"))) return null;
        int x = gridX * LAKE_GRID + 384 + (int) (Terrain.unit(Terrain.hash(hash, 1, 0)) * 256.0);
        int z = gridZ * LAKE_GRID + 384 + (int) (Terrain.unit(Terrain.hash(hash, 2, 0)) * 256.0);
        double rx = 170 + Terrain.unit(Terrain.hash(hash, 4, 0)) * 75;
        double rz = 170 + Terrain.unit(Terrain.hash(hash, 5, 0)) * 75;
        int level = BiomeRegions.lakeLevel(seed, x, z, rx, rz, 12 + (int) (Terrain.unit(Terrain.hash(hash, 3, 0)) * 28));
        return new Lake(x, z, level, rx, rz, hash);
    }

    /**
     * Only the lake of the point's own cell is checked, and the lake is reported out to radius
     * 1.4, beyond its shore.
     */
    public static Lake lakeAt(long seed, int x, int z) {
        Lake lake = lake(seed, Math.floorDiv(x, LAKE_GRID), Math.floorDiv(z, LAKE_GRID));
        return lake == null || lake.radius(x, z) >= 1.4 ? null : lake;
    }

    /**
     * The lake biome reaches radius 1.2, inside the 1.4 lookup range but past the 1.0 at which
     * liquidLevel puts water.
     */
    public static boolean lakeBiome(long seed, int x, int z) {
        Lake lake = lakeAt(seed, x, z);
        return lake != null && lake.radius(x, z) < 1.2;
    }

    public record Entrance(int endA, int endY) {
    }

    public record Site(int x, int y, int z, int rotation, Kind kind, int variant, long salt, Entrance entrance) {
        /**
         * Rotates local (a, b) by quarter turns around the site origin. Rotation 1 maps (a, b) to
         * (-b, a), so a point 10 blocks ahead along a lands 10 blocks along +z.
         */
        public int worldX(int a, int b) {
            return x + switch (rotation) {
                case 0 -> a;
                case 1 -> -b;
                case 2 -> -a;
                default -> b;
            };
        }

        public int worldZ(int a, int b) {
            return z + switch (rotation) {
                case 0 -> b;
                case 1 -> a;
                case 2 -> -b;
                default -> -a;
            };
        }
    }

    /**
     * Both the selection roll and the kind come from the same key, so the chance used is the one
     * for the kind this cell would get.
     */
    private static boolean siteSelected(long key) {
        return MoriaConfig.ruins && MoriaConfig.allows(Terrain.unit(key), MoriaConfig.structureChance(siteKind(key).id));
    }

    private static Kind siteKind(long key) {
        // Cumulative thresholds on an independent roll give MINE 23%, FORGE 20%, GATE 16%, WATCH
        // 13%, ARCHIVE 11%, NECROPOLIS 10%, CITY 4.5% and THRONE 2.5%.
        double roll = Terrain.unit(Terrain.hash(key, 3, 0));
        return roll < 0.23 ? Kind.MINE : roll < 0.43 ? Kind.FORGE : roll < 0.59 ? Kind.GATE
                : roll < 0.72 ? Kind.WATCH : roll < 0.83 ? Kind.ARCHIVE : roll < 0.93 ? Kind.NECROPOLIS
                : roll < 0.975 ? Kind.CITY : Kind.THRONE;
    }

    /**
     * Bounds are in local coordinates: a runs from minA to maxA, b spans plus or minus width,
     * heights run from bottom to top relative to the floor, and front is the a where the entrance
     * tunnel leaves the structure.
     */
    public record Shape(int minA, int maxA, int width, int bottom, int top, int front) {
    }

    public static Shape shape(Kind kind) {
        return switch (kind) {
            case MINE -> MineLayout.SHAPE;
            case FORGE -> new Shape(-34, 36, 20, -2, 35, -32);
            case GATE -> GateLayout.SHAPE;
            case WATCH -> WatchLayout.SHAPE;
            case ARCHIVE -> new Shape(-32, 63, 20, -2, 26, -30);
            case NECROPOLIS -> new Shape(-16, 46, 40, -3, 27, -14);
            case CITY -> new Shape(-75, 36, 45, -24, 85, -73);
            case THRONE -> new Shape(-54, 85, 29, -2, 40, -52);
        };
    }

    /**
     * The city's entrance lands on whichever of its two inner floors, 24 or 46, is nearer the
     * tunnel's end height. The shape is identified by record equality, and every other shape
     * enters at floor 0.
     */
    public static int entranceFloor(Shape shape, int endY) {
        return shape.equals(shape(Kind.CITY)) ? (Math.abs(endY - 24) < Math.abs(endY - 46) ? 24 : 46) : 0;
    }

    /**
     * Interpolates the tunnel height linearly from endY at endA to the chosen floor at front. For
     * a city with front -73, endA -113 and endY 30, a = -93 gives 24 + 6 * 20 / 40 = 27.
     */
    public static int entranceY(Shape shape, Entrance entrance, int a) {
        if (a <= entrance.endA()) return entrance.endY();
        int base = entranceFloor(shape, entrance.endY());
        int length = shape.front() - entrance.endA();
        return base + (entrance.endY() - base) * (shape.front() - a) / length;
    }

    public static Site site(long seed, int gx, int gz, Terrain terrain) {
        return terrain.plannedSite(seed, gx, gz);
    }

    /**
     * The unadjusted centre lies 336 to 559 blocks into the cell. WATCH sites are placed wholly by
     * WatchLayout. Other kinds try nine offsets of up to 64 blocks, clamped back into that window,
     * with all four rotations at each, and the first draft that finds a floor and an entrance
     * wins.
     */
    static Site planSite(long seed, int gx, int gz, Terrain terrain) {
        long key = Terrain.hash(seed + 712931L, gx, gz);
        if (!siteSelected(key)) return null;
        int originalX = gx * SITE_GRID + 336 + (int) (Terrain.unit(Terrain.hash(key, 1, 0)) * 224.0);
        int originalZ = gz * SITE_GRID + 336 + (int) (Terrain.unit(Terrain.hash(key, 2, 0)) * 224.0);
        Kind kind = siteKind(key);
        int rotation = (int) (Terrain.unit(Terrain.hash(key, 4, 0)) * 4.0);
        int variant = (int) (Terrain.unit(Terrain.hash(key, 5, 0)) * 3.0);
        if (kind == Kind.WATCH) return WatchLayout.nearby(seed, gx, gz, rotation, variant, key, terrain);
        Shape shape = shape(kind);

        for (int[] offset : new int[][] {{0, 0}, {64, 0}, {-64, 0}, {0, 64}, {0, -64},
                {64, 64}, {-64, -64}, {64, -64}, {-64, 64}}) {
            int x = Math.max(gx * SITE_GRID + 336, Math.min(gx * SITE_GRID + 559, originalX + offset[0]));
            int z = Math.max(gz * SITE_GRID + 336, Math.min(gz * SITE_GRID + 559, originalZ + offset[1]));
            // Positions within 144 blocks of a route are skipped.
            if (terrain.routeNear(x, z, 144)) continue;
            for (int turn = 0; turn < 4; turn++) {
                Site draft = new Site(x, 0, z, (rotation + turn) % 4, kind, variant, key, null);
                if (kind == Kind.GATE) {
                    Site gate = GateLayout.surface(draft, terrain, seed);
                    if (gate != null) return gate;
                    continue;
                }
                int y = buriedFloor(draft, shape, terrain);
                if (y == Integer.MIN_VALUE) continue;
                draft = new Site(x, y, z, draft.rotation, kind, variant, key, null);
                Entrance entrance = siteEntrance(draft, shape, terrain, seed);
                if (entrance != null) return new Site(x, y, z, draft.rotation, kind, variant, key, entrance);
            }
        }
        // Only gates get a fallback placement when every draft fails; other kinds leave the cell
        // empty.
        return kind == Kind.GATE ? GateLayout.nearby(seed, gx, gz, rotation, variant, key, terrain) : null;
    }

    /**
     * Finds the highest structure floor that keeps the shape's top at least 6 blocks below the
     * cave floor of every open column in its footprint plus a 4-block margin. Full-wall columns
     * impose no limit. The result is capped at 90 and abandoned once it drops below -248 minus the
     * shape's bottom. For example, a floor of 40 and a top of 35 allow at most -1.
     */
    static int buriedFloor(Site site, Shape shape, Terrain terrain) {
        int minimum = -248 - shape.bottom;
        int highest = 90;
        for (int a = shape.minA - 4; a <= shape.maxA + 4; a++) for (int b = -shape.width - 4; b <= shape.width + 4; b++) {
            Terrain.Column column = terrain.column(site.worldX(a, b), site.worldZ(a, b));
            if (column.fullWall()) continue;
            highest = Math.min(highest, column.floor() - shape.top - 6);
            if (highest < minimum) return Integer.MIN_VALUE;
        }
        return highest;
    }

    /**
     * Tries tunnel lengths from 24 to 224 in steps of 8 and returns the first one whose far end is
     * usable. The returned endY is relative to the site floor, as entranceY expects.
     */
    static Entrance siteEntrance(Site site, Shape shape, Terrain terrain, long seed) {
        for (int length = 24; length <= 224; length += 8) {
            int end = shape.front - length;
            if (end - 16 < -320) break;
            int ground = terrain.column(site.worldX(end, 0), site.worldZ(end, 0)).floor();
            // The height to climb, after the city floor adjustment, may be at most length - 4,
            // which keeps the slope under one block per block.
            if (Math.abs(ground - site.y - entranceFloor(shape, ground - site.y)) > length - 4) continue;
            boolean open = true;
            // The tunnel's centre line, sampled every 8 blocks past its end, must stay more than
            // 12 blocks from any route.
            for (int a = shape.front; a >= end - 8 && open; a -= 8) {
                int wx = site.worldX(a, 0), wz = site.worldZ(a, 0);
                if (terrain.routeNear(wx, wz, 12)) open = false;
            }
            scanTiles:
            for (int a = end - 8; a <= end && open; a++) for (int b = -8; b <= 8; b++) {
                Terrain.Column column = terrain.column(site.worldX(a, b), site.worldZ(a, b));
                if (column.floor() > ground + 1 || column.floor() < ground - 12
                        || liquidLevel(seed, site.worldX(a, b), site.worldZ(a, b), column) > column.floor()) {
                    open = false;
                    break;
                }
                for (int dy = 3; dy <= 16; dy++) if (terrain.solid(column, ground + dy)) {
                    open = false;
                    break scanTiles;
                }
            }
            if (!open) continue;
            int previous = ground;
            // The 8 blocks beyond the landing must step by at most one block at a time, stay dry,
            // and have two blocks of headroom, so the approach is walkable.
            for (int a = end - 9; a >= end - 16 && open; a--) {
                int wx = site.worldX(a, 0), wz = site.worldZ(a, 0);
                Terrain.Column column = terrain.column(wx, wz);
                if (liquidLevel(seed, wx, wz, column) > column.floor() || Math.abs(column.floor() - previous) > 1
                        || terrain.solid(column, column.floor() + 1) || terrain.solid(column, column.floor() + 2)) {
                    open = false;
                    break;
                }
                previous = column.floor();
            }
            if (!open) continue;
            // Rejects the tunnel wherever liquid stands over a column of its 13-wide corridor and
            // the tunnel passes less than 16 blocks below that column's floor.
            for (int a = shape.front; a > end && open; a--) for (int b = -6; b <= 6; b++) {
                int wx = site.worldX(a, b), wz = site.worldZ(a, b);
                Terrain.Column column = terrain.column(wx, wz);
                int base = entranceFloor(shape, ground - site.y);
                int path = site.y + base + (ground - site.y - base) * (shape.front - a) / length;
                if (liquidLevel(seed, wx, wz, column) > column.floor() && path + 16 > column.floor()) {
                    open = false;
                    break;
                }
            }
            if (open) return new Entrance(end, ground - site.y);
        }
        return null;
    }

    /**
     * Returns the higher of lake water, present only inside radius 1.0, and the lava level from
     * BiomeRegions; with neither present the result is Integer.MIN_VALUE.
     */
    public static int liquidLevel(long seed, int x, int z, Terrain.Column column) {
        Lake lake = lakeAt(seed, x, z);
        int water = lake != null && lake.radius(x, z) < 1.0 ? lake.level() : Integer.MIN_VALUE;
        return Math.max(water, BiomeRegions.lavaLevel(seed, x, z, column));
    }

    /**
     * Cheap checks come before planning: unselected cells, and points within 16 blocks of a cell
     * edge, return null. Because centres lie 336 to 559 into a cell and reach is 320, no site can
     * cover 16 or fewer blocks from the cell origin or more than 879 into the cell.
     */
    public static Site siteAt(long seed, int x, int z, Terrain terrain) {
        int gx = Math.floorDiv(x, SITE_GRID);
        int gz = Math.floorDiv(z, SITE_GRID);
        long key = Terrain.hash(seed + 712931L, gx, gz);
        if (!siteSelected(key)) return null;
        if (x < gx * SITE_GRID + 16 || x > gx * SITE_GRID + 879
                || z < gz * SITE_GRID + 16 || z > gz * SITE_GRID + 879) {
            return null;
        }
        Site candidate = site(seed, gx, gz, terrain);
        return candidate != null && Math.abs(x - candidate.x) <= SITE_REACH
                && Math.abs(z - candidate.z) <= SITE_REACH ? candidate : null;
    }
}
