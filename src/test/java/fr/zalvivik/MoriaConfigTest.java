/*
 * Checks `MoriaConfig`'s static values, both with their defaults and after reading a properties
 * file. Because the values are static, `@AfterEach` reloads the default file so that no test
 * leaves changes behind for later ones. A missing file keeps every default. A written file changes
 * values at once, keeps the defaults of keys it leaves out, and replaces some out-of-range
 * numbers. With ruins turned off, `WorldLayout.site` plans no site at all.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoriaConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void reload() {
        MoriaConfig.load();
    }

    @Test
    void missingFileKeepsDefaults() {
        // A missing file must neither throw nor change any default.
        MoriaConfig.load(dir.resolve("absent.properties"));
        assertEquals(1000.0, MoriaConfig.health("fallen_king"));
        assertEquals(36.0, MoriaConfig.health("dwarf_guard"));
        assertEquals(1.0, MoriaConfig.damage("basalisk"));
        assertEquals(6, MoriaConfig.count("king_max_reinforcements"));
        assertEquals(76.0, MoriaConfig.structureChance("city"));
        assertTrue(MoriaConfig.ruins);
        assertTrue(MoriaConfig.allows(0.75, 76.0));
        assertFalse(MoriaConfig.allows(0.0, 0.0));
    }

    @Test
    void fileChangesValuesAtOnceAndLoadReadsTheDefaultAgain() throws IOException {
        Path file = dir.resolve("moria.properties");
        Files.writeString(file, "fallen_king_health=500\ndwarf_guard_damage_multiplier=2\nruins=false\n"
                + "portal_spacing_chunks=2\nlode_frequency=3\n");
        MoriaConfig.load(file);
        assertEquals(500.0, MoriaConfig.health("fallen_king"));
        assertEquals(2.0, MoriaConfig.damage("dwarf_guard"));
        assertEquals(36.0, MoriaConfig.health("dwarf_guard"), "keys left out keep their default");
        // The file's 2 and 3 are not taken as given: the spacing reads 5 and the lode frequency
        // reads 1.0.
        assertEquals(5, MoriaConfig.portalSpacingChunks);
        assertEquals(1.0, MoriaConfig.lodeFrequency);
        // With ruins off, cell (0, 0) returns no site at all.
        assertNull(WorldLayout.site(42L, 0, 0, new Terrain(42L, MoriaConfig.cavernScale)), "ruins off leaves sites out");
        MoriaConfig.load();
        assertEquals(1000.0, MoriaConfig.health("fallen_king"));
        assertTrue(MoriaConfig.ruins);
    }
}
