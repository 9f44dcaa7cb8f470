package fr.zalvivik;

/** Deterministic forge bay layout derived from a site's salt. */
public final class ForgeLayout {
    /** Bay centre along the site axis, side (-1 or 1), half width, hood height, masonry variant and stock variant. */
    public record Bay(int a, int side, int halfWidth, int hood, int masonry, int stock) {}

    public static Bay bay(WorldLayout.Site site, int row, int side) {
        long h = Terrain.hash(site.salt() + 301978502981L, row, side);
        // Bay centres fall in -13..-11 for row 0 and 11..13 for row 1. halfWidth is 4 or 5, hood 8
        // to 10 and stock 0 to 2. Masonry parity flips between the two sides of a row and between
        // the two rows on one side.
        return new Bay((row == 0 ? -12 : 12) + Math.floorMod(h, 3) - 1, side,
                4 + Math.floorMod(Terrain.hash(h, 1, 0), 2), 8 + Math.floorMod(Terrain.hash(h, 2, 0), 3),
                (row + (side > 0 ? 1 : 0) + Math.floorMod(site.salt(), 2)) % 2,
                Math.floorMod(Terrain.hash(h, 3, 0), 3));
    }

    /** Trolley offset in [-4, 4] derived from the site salt. */
    public static int trolley(WorldLayout.Site site) {
        // floorMod keeps negative hashes in 0..8, so the result spans -4..4.
        return -4 + Math.floorMod(Terrain.hash(site.salt(), 17L, 91), 9);
    }

    private ForgeLayout() {}
}
