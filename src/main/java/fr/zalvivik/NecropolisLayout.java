/*
 * Derives a site's ten tombs: five rows 14 apart on each of two levels 12 apart, with most traits
 * hashed from the site salt. It also gives the nave ceiling height for each x.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;

public final class NecropolisLayout {
    public record Tomb(int b, int y, int length, int style, int patina, boolean webs,
            boolean reward) {}

    public static List<Tomb> tombs(WorldLayout.Site site) {
        var result = new ArrayList<Tomb>();
        for (int level = 0; level < 2; level++) for (int z = -28; z <= 28; z += 14) {
            long salt = Terrain.hash(site.salt(), level, z);
            result.add(new Tomb(z, level * 12, 5 + Math.floorMod(salt, 3),
                    Math.floorMod(Terrain.hash(salt, 1, 0), 3),
                    Math.floorMod(Terrain.hash(salt, 2, 0), 3),
                    Terrain.unit(Terrain.hash(salt, 3, 0)) < 0.40,
                    Math.floorMod(z / 14 + level, 2) == 0));
        }
        return List.copyOf(result);
    }

    // Ceiling height of the nave, rising towards its middle
    public static int vault(int x) {
        // x = -14 and x = 4 give 22, x = -10 gives 24, and from x = -8 to -2 the cap holds it at
        // 25.
        return 22 + Math.min(3, Math.min(x + 14, 4 - x) / 2);
    }

    private NecropolisLayout() {}
}
