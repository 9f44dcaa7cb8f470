/*
 * Builds a mine plan in local coordinates from the site's salt, so the same site always gives the
 * same plan. It has three levels ten blocks apart, each with a main tunnel along a and one cross
 * gallery on each side. Each gallery has four side tunnels, and two of them bend into short spurs;
 * every side tunnel or spur ends in a face. Levels 0 and 1 each get a stair run with two
 * connectors, and three loot caches per level are placed beside chosen faces. The hall, chamber,
 * junction and envelope predicates test local positions against the fixed rooms and the plan's
 * tunnels.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;

/**
 * An abandoned mine on three levels: a central hall, side galleries with worked faces,
 * stair runs between levels and loot caches at chosen faces.
 */
public final class MineLayout {
    public static final WorldLayout.Shape SHAPE = new WorldLayout.Shape(-43, 114, 64, -23, 19, -28);

    /** Local a of the upper and lower stair landings, and their distance from the hall axis. */
    public static final int RAMP_START = -24, RAMP_END = -12, RAMP_CROSS = 27;

    private MineLayout() {}

    /**
     * Tunnels are axis-aligned segments; a and b step one block per step from (a1,b1) toward
     * (a2,b2), and contains widens only across the axis, so a tunnel along a with width 2 and
     * margin 3 covers b from -5 to 5.
     */
    public record Tunnel(int a1, int b1, int a2, int b2, int y, int width) {
        public boolean alongA() { return b1 == b2; }
        public int length() { return Math.abs(a2 - a1) + Math.abs(b2 - b1); }
        public int a(int step) { return a1 + Integer.signum(a2 - a1) * step; }
        public int b(int step) { return b1 + Integer.signum(b2 - b1) * step; }
        public boolean contains(int a, int b, int margin) {
            return a >= Math.min(a1, a2) - (alongA() ? 0 : width + margin)
                && a <= Math.max(a1, a2) + (alongA() ? 0 : width + margin)
                && b >= Math.min(b1, b2) - (alongA() ? width + margin : 0)
                && b <= Math.max(b1, b2) + (alongA() ? width + margin : 0);
        }
    }

    /** A chosen dead end: {@code direction} points from the main tunnel into the extraction face. */
    public record Face(int a, int b, int y, boolean alongA, int direction, int ore) {}

    /** A stair run descending ten blocks to the next floor. */
    public record Ramp(int y, int side) {
        public int floor(int a) {
            // The floor drops one block per step in a past RAMP_START, clamped between 0 and 10:
            // a=-24 gives y, a=-19 gives y-5, and any a from -14 on gives y-10.
            return y - Math.max(0, Math.min(10, a - RAMP_START));
        }
    }

    /** A loot chest position with its table name and index. */
    public record Cache(int a, int y, int b, String table, int index) {}

    public record Plan(
        List<Tunnel> tunnels,
        List<Face> faces,
        List<Ramp> ramps,
        List<Cache> caches
    ) {}

    private static int pick(long seed, int channel, int count) {
        // floorMod keeps the result in 0 to count-1 even when the hash is negative.
        return Math.floorMod(Terrain.hash(seed, channel, 0x4D49_4E45L), count);
    }

    public static Plan plan(WorldLayout.Site site) {
        List<Tunnel> tunnels = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        List<Ramp> ramps = new ArrayList<>();
        for (int level = 0; level < 3; level++) {
            int y = -10 * level;
            // On level 0 the main tunnel starts at the hall edge at -28; the lower levels extend
            // to -40.
            tunnels.add(new Tunnel(level == 0 ? -28 : -40, 0, 104, 0, y, 3));
            for (int side : new int[] { -1, 1 }) {
                long seed = Terrain.hash(site.salt(), level, side);
                // The cross gallery sits 28 to 36 blocks from the axis on this side.
                int crossB = side * (28 + pick(seed, 0, 9));
                // The gateways lie at a=10, then 39–45, 66–74 and 93–99.
                int[] gateways = { 10, 42 + pick(seed, 1, 7) - 3, 70 + pick(seed, 2, 9) - 4, 96 + pick(seed, 3, 7) - 3 };
                tunnels.add(new Tunnel(10, crossB, gateways[3], crossB, y, 2));
                for (int i = 0; i < gateways.length; i++) {
                    int a = gateways[i];
                    // Each side tunnel runs 9 to 22 blocks past the cross gallery, so every side
                    // tunnel crosses it.
                    int run = side * (Math.abs(crossB) + 9 + pick(seed, 10 + i, 14));
                    tunnels.add(new Tunnel(a, 0, a, run, y, 2));
                    // The two middle side tunnels turn toward +a for 5 to 9 blocks and end in a
                    // face facing +a; the others end in a face straight ahead in the side's
                    // direction.
                    if (i == 1 || i == 2) {
                        int turn = a + 5 + pick(seed, 20 + i, 5);
                        tunnels.add(new Tunnel(a, run, turn, run, y, 2));
                        faces.add(new Face(turn + 1, run, y, true, 1, pick(seed, 30 + i, 3)));
                    } else {
                        // Faces are added as side -1 then side +1, four each, so each level has
                        // eight faces in a fixed order, and the caches below depend on that order.
                        faces.add(new Face(a, run + side, y, false, side, pick(seed, 30 + i, 3)));
                    }
                }
            }
            if (level < 2) {
                // The stair of level 0 goes down on the +b side and that of level 1 on the -b
                // side; its upper connector is on the current level and its lower one ten blocks
                // below.
                int side = level == 0 ? 1 : -1;
                ramps.add(new Ramp(y, side));
                tunnels.add(new Tunnel(RAMP_START, 0, RAMP_START, side * RAMP_CROSS, y, 2));
                tunnels.add(new Tunnel(RAMP_END, 0, RAMP_END, side * RAMP_CROSS, y - 10, 2));
            }
        }

        List<Cache> caches = new ArrayList<>();
        for (int level = 0; level < 3; level++) {
            long seed = Terrain.hash(site.salt(), level, 0x4341_4348L);
            int negative = pick(seed, 0, 4);
            int positive = pick(seed, 1, 4);
            int extraFace = pick(seed, 2, 2);
            // Adding 1 to 3 before taking mod 4 keeps the extra face different from the face
            // already chosen on that side; for example, negative 3 with pick 1 gives (3+1+1)%4=1.
            int extraOffset = ((extraFace == 0 ? negative : positive) + 1 + pick(seed, 3, 3)) % 4;
            int[] chosen = { negative, 4 + positive, extraFace * 4 + extraOffset };
            for (int i = 0; i < chosen.length; i++) {
                Face face = faces.get(level * 8 + chosen[i]);
                // Each cache sits next to its face, one block to the side and two blocks back from
                // the face.
                int a = face.alongA() ? face.a() - 2 : face.a() + 1;
                int b = face.alongA() ? face.b() + 1 : face.b() - face.direction() * 2;
                // Only the third cache on levels 1 and 2 uses the mine table, and the indices 32
                // to 40 differ for all nine caches.
                caches.add(new Cache(a, face.y() + 1, b, i == 2 && level > 0 ? "mine" : "mine_gallery", 0x20 + level * 3 + i));
            }
        }
        return new Plan(List.copyOf(tunnels), List.copyOf(faces), List.copyOf(ramps), List.copyOf(caches));
    }

    /** The side chambers on either side of the hall, on every floor. */
    public static boolean chamber(int a, int b) {
        return a >= 2 && a <= 21
            && Math.abs(b) >= 12 && Math.abs(b) <= 22;
    }

    public static boolean junction(Plan plan, Tunnel current, int a, int b) {
        // The hall counts only on level 0, the chambers count on every level, and other tunnels
        // count within a 3-block margin on the same level.
        if ((current.y() == 0 && hall(a, b)) || chamber(a, b)) return true;
        for (Tunnel other : plan.tunnels()) {
            if (other == current || other.y() != current.y()) continue;
            if (other.contains(a, b, 3)) return true;
        }
        return false;
    }

    public static boolean hall(int a, int b) {
        return a >= -28 && a <= 28 && Math.abs(b) <= 13;
    }

    /** Whether a local position lies within the mine's bounding volume. */
    public static boolean envelope(Plan plan, int a, int y, int b) {
        // Covers the hall with room above it, then the chambers, tunnel boxes padded by one block
        // along their axis and width plus 2 across, and the stair corridor following its sloping
        // floor.
        if (a >= -30 && a <= 30 && Math.abs(b) <= 15 && y >= -2 && y <= 19) return true;
        // Side chambers on each of the three floors.
        for (int floor : new int[] { 0, -10, -20 }) {
            if (a >= 0 && a <= 23 && Math.abs(b) >= 10 && Math.abs(b) <= 24 && y >= floor - 2 && y <= floor + 8)
                return true;
        }
        for (Tunnel tunnel : plan.tunnels()) {
            int da = tunnel.alongA() ? 1 : tunnel.width() + 2;
            int db = tunnel.alongA() ? tunnel.width() + 2 : 1;
            if (a >= Math.min(tunnel.a1(), tunnel.a2()) - da && a <= Math.max(tunnel.a1(), tunnel.a2()) + da
                && b >= Math.min(tunnel.b1(), tunnel.b2()) - db && b <= Math.max(tunnel.b1(), tunnel.b2()) + db
                && y >= tunnel.y() - 2 && y <= tunnel.y() + 7) return true;
        }
        for (Ramp ramp : plan.ramps()) {
            if (a >= -26 && a <= -10 && Math.abs(b - ramp.side() * RAMP_CROSS) <= 3
                && y >= ramp.floor(a) - 2 && y <= ramp.floor(a) + 7) return true;
        }
        return false;
    }
}
