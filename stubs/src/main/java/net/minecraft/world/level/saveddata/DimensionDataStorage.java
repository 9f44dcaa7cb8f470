// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one instance per id, kept in memory.
package net.minecraft.world.level.saveddata;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Only the in-memory map is consulted; the game first tries to load the data from the
        // level's saved file.
        return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get());
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) { return (T) cache.get(type.id()); }
}
