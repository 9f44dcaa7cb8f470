/*
 * Plans the route leading away from a gate site, working in site-local coordinates where a runs
 * along the site's facing and b runs sideways. plan first reuses an existing avenue that crosses
 * the gate axis nearby. Otherwise a salt hash chooses whether to try a new local avenue or a
 * buried adit to an archive, mine or forge first, and the other is tried if that fails. The
 * resulting Link gives stair floor heights and tests which columns belong to the connection.
 */
package fr.zalvivik;

/** Connections from a gate to an avenue or to a buried site. */
public final class GateConnections {
    /** Local distance where the gate stair starts, and the overlap past its ends. */
    private static final int GRADE_BASE_A = 40, GRADE_SKIP = 8;
    private static final int GATE_PAD_HALF_WIDTH = 10;

    /**
     * joinA and joinY are the local distance and height where the stair meets its target; existing
     * marks a reused avenue, which contains then leaves out.
     */
    public record Link(int joinA, int joinY, Terrain.Ruin avenue, boolean existing, WorldLayout.Site destination) {
        /**
         * Ramps linearly from the gate height at GRADE_BASE_A to joinY at joinA and holds joinY
         * beyond it; with gate y 60, joinY 40 and joinA 140, a = 90 gives 60 - 20 * 50 / 100 = 50.
         */
        public int floor(WorldLayout.Site gate, int a) {
            if (a <= GRADE_BASE_A) return gate.y();
            return gate.y() + (joinY - gate.y())
                    * Math.min(a - GRADE_BASE_A, joinA - GRADE_BASE_A) / (joinA - GRADE_BASE_A);
        }

        /**
         * Covers three regions: the stair pad from 40 to joinA + 8 within 10 sideways, a newly
         * planned avenue, and the destination from 8 before its entrance end to maxA + 4 within
         * width + 4.
         */
        public boolean contains(WorldLayout.Site gate, int x, int z) {
            int a = localA(gate, x, z), b = localB(gate, x, z);
            if (a >= GRADE_BASE_A && a <= joinA + GRADE_SKIP && Math.abs(b) <= GATE_PAD_HALF_WIDTH) return true;
            if (avenue != null && !existing && avenue.contains(x, z)) return true;
            if (destination == null) return false;
            WorldLayout.Shape shape = WorldLayout.shape(destination.kind());
            int da = localA(destination, x, z), db = localB(destination, x, z);
            return da >= destination.entrance().endA() - GRADE_SKIP && da <= shape.maxA() + 4
                    && Math.abs(db) <= shape.width() + 4;
        }
    }

    /** Site-local coordinate along the site's rotation. */
    public static int localA(WorldLayout.Site s, int x, int z) {
        // Rotations 2 and 3 negate the offsets of 0 and 1, so with rotation 2, site x 100 and
        // point x 80, a is 20; any rotation outside 0 to 2 falls to the last case.
        return switch (s.rotation()) { case 0 -> x - s.x(); case 1 -> z - s.z(); case 2 -> s.x() - x; default -> s.z() - z; };
    }

    /**
     * Uses the axis perpendicular to localA, so rotation 1 gives b = site x - x.
     */
    public static int localB(WorldLayout.Site s, int x, int z) {
        return switch (s.rotation()) { case 0 -> z - s.z(); case 1 -> s.x() - x; case 2 -> s.z() - z; default -> x - s.x(); };
    }

    static Link plan(WorldLayout.Site gate, Terrain terrain) {
        Link existing = existingAvenue(gate, terrain);
        if (existing != null) return existing;
        // The choice depends only on the gate salt, so a gate always prefers the same kind of
        // link.
        boolean street = Terrain.unit(Terrain.hash(gate.salt(), 901, 0)) < 0.45;
        Link preferred = street ? localAvenue(gate, terrain) : underground(gate, terrain);
        return preferred != null ? preferred : street ? underground(gate, terrain) : localAvenue(gate, terrain);
    }

    /** A nearby existing avenue crossing the gate's axis within reach of its stair. */
    private static Link existingAvenue(WorldLayout.Site g, Terrain t) {
        // Searches the gate's road grid cell and its eight neighbours.
        int gx = Math.floorDiv(g.x(), Terrain.ROAD_GRID), gz = Math.floorDiv(g.z(), Terrain.ROAD_GRID);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Terrain.Ruin r = t.route(gx + dx, gz + dz);
            // Skips routes parallel to the gate axis; an even rotation faces along x, so only
            // routes running along z are kept.
            if (r == null || r.alongX() == (g.rotation() % 2 == 0)) continue;
            // The crossing point takes the gate's coordinate on its own axis and the route's
            // coordinate on the other.
            int a = localA(g, r.alongX() ? g.x() : r.x(), r.alongX() ? r.z() : g.z());
            if (a < 104 || a > 288) continue;
            int x = g.worldX(a, 0), z = g.worldZ(a, 0), along = r.along(x, z);
            // The crossing must clear each route ramp by 8 so the stair meets level deck.
            if (along < r.minA() + Terrain.ROAD_RAMP + 8
                    || along > r.maxA() - Terrain.ROAD_RAMP - 8) continue;
            int y = r.deckY(along);
            // Rise may not exceed a - 44, so a crossing at a = 104 may differ from the gate by up
            // to 60.
            if (Math.abs(y - g.y()) > a - 44) continue;
            return new Link(a, y, r, true, null);
        }
        return null;
    }

    /** Short buried adit leading down to a below-grade destination. */
    private static Link underground(WorldLayout.Site g, Terrain t) {
        WorldLayout.Kind[] order = {WorldLayout.Kind.ARCHIVE, WorldLayout.Kind.MINE, WorldLayout.Kind.FORGE};
        // The hash picks which kind is tried first, then the order wraps around.
        int offset = Math.floorMod(Terrain.hash(g.salt(), 902, 0), order.length);
        for (int choice = 0; choice < order.length; choice++) {
            WorldLayout.Kind kind = order[(offset + choice) % order.length];
            if (MoriaConfig.structureChance(kind.id) == 0.0) continue;
            WorldLayout.Shape shape = WorldLayout.shape(kind);
            // Each strength is a distance ahead of the gate at which a draft destination is
            // placed.
            int[] strengths = kind == WorldLayout.Kind.MINE ? new int[]{192, 200, 184}
                    : new int[]{232, 248, 216};
            for (int strength : strengths) {
                long salt = Terrain.hash(g.salt(), strength, 903 + kind.ordinal());
                WorldLayout.Site draft = new WorldLayout.Site(g.worldX(strength, 0), 0, g.worldZ(strength, 0),
                        g.rotation(), kind, g.variant(), salt, null);
                int y = WorldLayout.buriedFloor(draft, shape, t);
                if (y == Integer.MIN_VALUE) continue;
                // 88 is the adit mouth, measured from the gate.
                int endA = 88 - strength, length = shape.front() - endA;
                // The destination must lie at least 13 below the gate and drop no more than length
                // - 4.
                if (y >= g.y() - 12 || g.y() - y > length - 4) continue;

                // Samples each a at five lateral offsets from -6 to 6; the break leaves only the b
                // loop, and the dry test in the outer loop ends the rest.
                boolean dry = true;
                for (int a = endA; a <= shape.front() && dry; a++)
                    for (int b = -6; b <= 6; b += 3) {
                        int x = draft.worldX(a, b), z = draft.worldZ(a, b);
                        Terrain.Column c = t.column(x, z);
                        int floor = g.y() + (y - g.y()) * (a - endA) / length;
                        if (t.routeNear(x, z, 12) || t.liquidLevel(x, z, c) > floor - 3
                                && floor + 16 > c.floor()) { dry = false; break; }
                    }
                if (!dry) continue;

                // joinY equals the gate height, so floor keeps the stair level up to the mouth;
                // the drop is recorded in the Entrance instead.
                return new Link(88 - GRADE_SKIP, g.y(), null, false,
                        new WorldLayout.Site(draft.x(), y, draft.z(), draft.rotation(), kind,
                                draft.variant(), salt, new WorldLayout.Entrance(endA, g.y() - y)));
            }
        }
        return null;
    }

    /** New avenue across the gate corridor whose both ends open onto flat, dry floor. */
    private static Link localAvenue(WorldLayout.Site g, Terrain t) {
        if (MoriaConfig.value("avenue_chance_percent") == 0.0) return null;
        // The avenue deck sits at least at height 48 and crosses at 144, 176 or 208, starting from
        // a hashed choice.
        int y = Math.max(g.y(), 48), offset = Math.floorMod(Terrain.hash(g.salt(), 904, 0), 3);
        for (int choice = 0; choice < 3; choice++) {
            int a = 144 + ((offset + choice) % 3) * 32;
            if (y - g.y() > a - 44) continue;
            int x = g.worldX(a, 0), z = g.worldZ(a, 0);
            // The avenue runs across the gate axis.
            boolean alongX = g.rotation() % 2 != 0;
            int negative = 0, positive = 0;
            // On each side, the farthest end from 224 inward to 144 in steps of 8 that lies within
            // 124 of deck height and passes openEnd is kept.
            for (int sign : new int[]{-1, 1}) for (int distance = 224; distance >= 144; distance -= 8) {
                int px = x + (alongX ? sign * distance : 0), pz = z + (alongX ? 0 : sign * distance);
                int floor = t.column(px, pz).floor();
                if (Math.abs(floor - y) <= 124 && openEnd(t, px, pz, alongX, sign, floor)) {
                    if (sign < 0) negative = -distance; else positive = distance;
                    break;
                }
            }
            // Zero means no end was found, since accepted distances are never zero.
            if (negative == 0 || positive == 0) continue;
            int startY = t.column(x + (alongX ? negative : 0), z + (alongX ? 0 : negative)).floor();
            int endY = t.column(x + (alongX ? positive : 0), z + (alongX ? 0 : positive)).floor();
            Terrain.Ruin ruin = new Terrain.Ruin(x, y, z, alongX, Terrain.hash(g.salt(), 905, 0),
                    negative, positive, startY, endY);
            boolean dry = true;
            // The span, extended 8 past each end, must stay 20 clear of other routes.
            for (int distance = negative - 8; distance <= positive + 8; distance += 8)
                if (t.routeNear(x + (alongX ? distance : 0), z + (alongX ? 0 : distance), 20)) {
                    dry = false; break;
                }
            if (dry) return new Link(a, y, ruin, false, null);
        }
        return null;
    }

    /** Checks that an avenue end meets level, dry, open floor with headroom and a wide base. */
    private static boolean openEnd(Terrain t, int x, int z, boolean alongX, int sign, int floor) {
        int before = floor;
        // Walks 17 columns outward; each step may change floor by at most 1 and needs no liquid
        // above the floor and two free blocks above it.
        for (int offset = 0; offset <= 16; offset++) {
            int px = x + (alongX ? sign * offset : 0), pz = z + (alongX ? 0 : sign * offset);
            Terrain.Column c = t.column(px, pz);
            if (Math.abs(c.floor() - before) > 1 || t.liquidLevel(px, pz, c) > c.floor()
                    || t.solid(c, c.floor() + 1) || t.solid(c, c.floor() + 2))
                return false;
            before = c.floor();
            // Only the end column gets a 15-wide cross check: floor between -24 and +8, no liquid
            // above floor, no full wall, pillar at least 8 and ceiling at least 32 above.
            if (offset == 0) for (int lateral = -7; lateral <= 7; lateral++) {
                int lx = px + (alongX ? 0 : lateral), lz = pz + (alongX ? lateral : 0);
                Terrain.Column s = t.column(lx, lz);
                if (s.floor() > floor + 8 || s.floor() < floor - 24
                        || t.liquidLevel(lx, lz, s) > floor || s.fullWall()
                        || s.pillar() < 8.0 || s.ceiling() < floor + 32)
                    return false;
            }
        }
        return true;
    }

    private GateConnections() {}
}
