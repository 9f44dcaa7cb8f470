/*
 * Loads one JSON string catalog per supported locale from the classpath when the class
 * initializes, and maps any client language code to one of those locales. Lookups fall back to
 * English and then to the key itself. It also reveals a three-line intro dialogue one character at
 * a time over INTRO_DURATION ticks.
 */
package fr.zalvivik;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.util.Mth;

final class MoriaLanguage {
    static final int INTRO_DURATION = 400;

    static final Set<String> LOCALES = Set.of(
            "en_us", "fr_fr", "es_es", "pt_pt", "pt_br", "de_de",
            "it_it", "nl_nl", "ja_jp", "zh_cn", "zh_tw", "uk_ua");
    /**
     * Built during class initialization; a missing or unreadable resource throws
     * IllegalStateException, so class initialization fails.
     */
    private static final Map<String, Map<String, String>> CATALOGS = load();

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (String locale : LOCALES) {
            String path = "/assets/moria/lang/" + locale + ".json";
            try (InputStream stream = MoriaLanguage.class.getResourceAsStream(path)) {
                if (stream == null) throw new IllegalStateException("Missing language resource: " + path);
                JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                Map<String, String> entries = new HashMap<>();
                json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                result.put(locale, Map.copyOf(entries));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load " + path, e);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * "PT-BR" normalizes to "pt_br" and matches exactly; "zh_hk" maps to zh_tw; otherwise the
     * language prefix decides, so "fr_ca" gives fr_fr, and null or unknown codes give en_us.
     */
    static String locale(String language) {
        String name = language == null ? "en_us" : language.toLowerCase(Locale.ROOT).replace('-', '_');
        if (LOCALES.contains(name)) return name;
        if (name.equals("zh_hk")) return "zh_tw";
        return switch (name.split("_", 2)[0]) {
            case "fr" -> "fr_fr";
            case "es" -> "es_es";
            case "pt" -> "pt_pt";
            case "de" -> "de_de";
            case "it" -> "it_it";
            case "nl" -> "nl_nl";
            case "ja" -> "ja_jp";
            case "zh" -> "zh_cn";
            case "uk" -> "uk_ua";
            default -> "en_us";
        };
    }

    static Map<String, String> catalog(String language) {
        return CATALOGS.get(locale(language));
    }

    static String text(String language, String key) {
        // The English lookup is evaluated even when the locale has the key.
        return catalog(language).getOrDefault(key, CATALOGS.get("en_us").getOrDefault(key, key));
    }

    static String introText(String language, int elapsed) {
        // Time is clamped to 0..399. slot is 0 for 0..133, 1 for 134..266 and 2 for 267..399;
        // (slot*400+2)/3 gives each slot's start tick (0, 134, 267), so localTime counts from zero
        // within each line.
        int time = Mth.clamp(elapsed, 0, INTRO_DURATION - 1);
        int slot = time * 3 / INTRO_DURATION;
        int localTime = time - ((slot * INTRO_DURATION + 2) / 3);
        String line = text(language, "dialogue.moria.king." + (slot + 1));
        int length = line.codePointCount(0, line.length());
        // Three ticks per code point, capped at 100 and never zero. A 20 code-point line reveals
        // over 60 ticks and shows 10 code points at localTime 30; an empty line yields "".
        int revealTicks = Math.max(1, Math.min(100, length * 3));
        int characters = length * Math.min(localTime, revealTicks) / revealTicks;
        // Counting and cutting by code points keeps surrogate pairs intact.
        return line.substring(0, line.offsetByCodePoints(0, characters));
    }

    private MoriaLanguage() {}
}
