/*
 * Checks the layout code directly from a seed, without a running server. One test bounds site
 * lookup by `WorldLayout.SITE_REACH`. Another checks where watches are placed on their grid, how
 * far they reach, and the shape of the bridge path and arch. The last checks the paging rules of
 * `FindHistory` and `FindSelection`.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LayoutTest {
    private static final long SEED = 42L;
    private final Terrain terrain = new Terrain(SEED, MoriaConfig.cavernScale);

    @Test
    void siteIsFoundWithinItsReachOnly() {
        WorldLayout.Site site = null;
        // Walks grid cells along x from 0 until one holds a site; the loop has no other stop.
        for (int g = 0; site == null; g++) site = WorldLayout.site(SEED, g, 0, terrain);
        assertEquals(site, WorldLayout.siteAt(SEED, site.x(), site.z(), terrain));
        // Offsets of 200 on both axes must still resolve to the same site.
        assertEquals(site, WorldLayout.siteAt(SEED, site.x() - 200, site.z() + 200, terrain));
        // One block beyond `SITE_REACH` along x must no longer give this site.
        assertNotEquals(site, WorldLayout.siteAt(SEED, site.x() + WorldLayout.SITE_REACH + 1, site.z(), terrain));
    }

    @Test
    void watchPlacementCrossesAChasmAndHoldsItsReach() {
        WorldLayout.Site watch = null;
        int gx = 0;
        // `gx` is incremented once more after the site is found, so its cell index is `gx - 1`.
        for (; watch == null; gx++) watch = terrain.watches().site(gx, 0);
        assertEquals(WorldLayout.Kind.WATCH, watch.kind());
        assertEquals(gx - 1, Math.floorDiv(watch.x(), WatchPlacements.GRID));
        // Reach is checked at the corner offset by `REACH` on both axes, which still matches; one
        // block further along x alone gives null.
        assertEquals(watch, terrain.watches().at(watch.x() + WatchPlacements.REACH, watch.z() - WatchPlacements.REACH));
        assertNull(terrain.watches().at(watch.x() + WatchPlacements.REACH + 1, watch.z()));

        int end = WatchLayout.end(watch), span = WatchLayout.halfSpan(watch);
        // The path is at relative height 0 at `a = 0`. The entrance sits at `a = -end` and its
        // `endY` matches the path height there.
        assertEquals(0, WatchLayout.pathY(watch, terrain, 0));
        assertEquals(watch.entrance().endY(), WatchLayout.pathY(watch, terrain, watch.entrance().endA()));
        assertEquals(-end, watch.entrance().endA());
        // Every step between neighbouring positions from `-end` to `end` may change height by at
        // most one block.
        for (int a = -end; a < end; a++)
            assertTrue(Math.abs(WatchLayout.pathY(watch, terrain, a + 1) - WatchLayout.pathY(watch, terrain, a)) <= 1,
                    "walkable path at " + a);
        // The floor must lie more than 24 blocks below the watch's base height.
        assertTrue(terrain.column(watch.x(), watch.z()).floor() < watch.y() - 24, "a chasm under the bridge");
        assertTrue(WatchLayout.archY(watch, 0) > WatchLayout.archY(watch, span), "the arch springs from the towers");
    }

    @Test
    void nextPagesPastEarlierAnswersAndAPlainFindStartsOver() {
        FindHistory history = new FindHistory();
        FindHistory.Point near = new FindHistory.Point(10, 0, 0), mid = new FindHistory.Point(50, 0, 0),
                far = new FindHistory.Point(90, 0, 0);
        // With an empty history, `next` skips the nearest point and returns the second; each later
        // call moves one step further until nothing is left.
        assertEquals(mid, find(history, true, near, mid, far), "next with no history skips the nearest");
        assertEquals(far, find(history, true, near, mid, far));
        assertNull(find(history, true, near, mid, far), "no more sites");
        assertEquals(near, find(history, false, near, mid, far));
        assertEquals(mid, find(history, true, far, mid, near), "the order of offers does not matter");
    }

    /**
     * Opens a selection centred on (0, 0) for player "player" and family "watch". Each point is
     * offered as both its position and its identity, and `finish` returns null when no candidate
     * qualifies.
     */
    private static FindHistory.Point find(FindHistory history, boolean next, FindHistory.Point... points) {
        FindSelection selection = new FindSelection(0, 0, history.begin("player", "watch", next), next);
        for (FindHistory.Point point : points) selection.offer(point, point, -1);
        FindSelection.Candidate result = selection.finish();
        return result == null ? null : result.identity();
    }
}
