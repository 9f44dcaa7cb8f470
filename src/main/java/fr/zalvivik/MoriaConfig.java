/*
 * Holds the settings as a Properties table chained to built-in defaults. load reads the file if
 * there is one, swaps in the new table and recomputes the six cached fields. Every other setting
 * is parsed from the table each time value, count, health, damage or structureChance is called.
 * The static initializers fill the defaults first and then load once.
 */
package fr.zalvivik;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The mod's settings, read from a Java properties file; a missing file or key keeps its default.
 * Loading applies at once: layouts read the values on each call, mobs and spawners when loaded.
 */
public final class MoriaConfig {
    public static final Path FILE = Path.of("config", "moria.properties");
    private static final Properties DEFAULTS = new Properties();

    static {
        String[][] defaults = {
            {"cavern_scale", "1.0"}, {"ruins", "true"}, {"portal_spacing_chunks", "32"},
            {"lode_frequency", "0.35"}, {"exploration_ambience", "true"}, {"ambience_volume", "0.6"},
            {"avenue_chance_percent", "60"}, {"lake_chance_percent", "45"},
            {"village_chance_percent", "55"}, {"remains_chance_percent", "65"},
            {"dwarf_spawner_delay_multiplier", "1"}, {"dwarf_spawner_count", "2"},
            {"dwarf_spawner_nearby_limit", "4"}, {"dwarf_spawner_player_range", "16"},
            {"king_max_reinforcements", "6"},
            {"dwarf_miner_health", "30"}, {"dwarf_guard_health", "36"}, {"dwarf_elder_health", "24"},
            {"basalisk_health", "100"}, {"fallen_king_health", "1000"}};
        for (String[] entry : defaults) DEFAULTS.setProperty(entry[0], entry[1]);
        // Adds a damage multiplier key for each of the five creature ids; for example, basalisk
        // gets basalisk_damage_multiplier.
        for (String id : new String[] {"dwarf_miner", "dwarf_guard", "dwarf_elder", "basalisk", "fallen_king"})
            DEFAULTS.setProperty(id + "_damage_multiplier", "1");
        // Adds one chance key per WorldLayout.Kind, named kind.id plus _chance_percent, with a
        // default of 76.
        for (WorldLayout.Kind kind : WorldLayout.Kind.values())
            DEFAULTS.setProperty(kind.id + "_chance_percent", "76");
    }

    public static double cavernScale;
    public static boolean ruins;
    public static int portalSpacingChunks;
    public static double lodeFrequency;
    public static boolean explorationAmbience;
    public static double ambienceVolume;
    private static Properties values = DEFAULTS;

    static {
        // This load must come after the field initializers above, because values = DEFAULTS would
        // undo an earlier load.
        load();
    }

    /** Reads the default file again. */
    public static void load() {
        load(FILE);
    }

    public static void load(Path file) {
        // Chaining to DEFAULTS makes getProperty fall back to the default for any key the file
        // lacks, while DEFAULTS itself stays untouched.
        Properties read = new Properties(DEFAULTS);
        // A missing file leaves every default in place. A file that cannot be read throws an
        // unchecked exception from load.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // values is swapped in before the fields are recomputed, because value() reads from it.
        values = read;
        cavernScale = value("cavern_scale");
        // parseBoolean gives true only for the text true, in any case; any other text turns ruins
        // off.
        ruins = Boolean.parseBoolean(values.getProperty("ruins").trim());
        // The spacing is at least 5 chunks; for example, a setting of 3 becomes 5.
        portalSpacingChunks = Math.max(5, count("portal_spacing_chunks"));
        // Clamped to the range 0 to 1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        lodeFrequency = Math.max(0.0, Math.min(1.0, value("lode_frequency")));
        explorationAmbience = Boolean.parseBoolean(values.getProperty("exploration_ambience").trim());
        ambienceVolume = value("ambience_volume");
    }

    /**
     * A key with neither a file entry nor a default makes getProperty return null, and trim then
     * throws. Text that is not a number throws NumberFormatException.
     */
    public static double value(String key) {
        return Double.parseDouble(values.getProperty(key).trim());
    }

    public static int count(String key) {
        // The cast truncates toward zero; for example, 2.9 gives 2.
        return (int) value(key);
    }

    public static double health(String id) {
        return value(id + "_health");
    }

    public static double damage(String id) {
        return value(id + "_damage_multiplier");
    }

    /** Percent chance that a grid cell holds a site of this kind; 0 leaves the kind out. */
    public static double structureChance(String kindId) {
        return value(kindId + "_chance_percent");
    }

    /**
     * For a roll in [0, 1), with percent 55, a roll of 0.54 passes and 0.55 fails (55 < 55 is
     * false). A percent of 0 never passes.
     */
    public static boolean allows(double roll, double percent) {
        return roll * 100.0 < percent;
    }

    private MoriaConfig() {}
}
