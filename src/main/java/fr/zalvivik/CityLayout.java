/*
 * Derives the placement, size and style of each city home deterministically from the site salt,
 * its level and its index.
 */
package fr.zalvivik;

public final class CityLayout {
	public record Home(int level, int index, int floor, int b, int front, int width, int eaves, int style) {
	}

	public static final int LOWER = 24;
	public static final int UPPER = 46;

	public static Home home(WorldLayout.Site s, int level, int index) {
		long h = Terrain.hash(s.salt() + 0x43495459L, level, index);
		// Level 1 floors sit at 24 + 22 = 46, which equals UPPER; indices 0..3 give b = -30, -10,
		// 10 and 30.
		return new Home(level, index, LOWER + level * 22,
				-30 + index * 20, 3 + Math.floorMod(h, 3), 6 + Math.floorMod(Terrain.hash(h, 1, 0), 2),
				7 + Math.floorMod(Terrain.hash(h, 2, 0), 3), (index + level + Math.floorMod(Terrain.hash(s.salt(), 3, 0), 3)) % 3);
	}
}
