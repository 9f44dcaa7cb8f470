/*
 * Persists portal pairs between the overworld and the depths, keyed by a cell number, and a set of
 * cells refused for pairing, in the overworld's data storage. add, reject and retry mark the data
 * dirty so the next save writes it, and known reports whether a cell has already been decided
 * either way.
 */
package fr.zalvivik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved portal pairs between the overworld and the depths, plus cells rejected for pairing. */
public final class PortalData extends SavedData {
    public record Pair(long cell, BlockPos overworld, BlockPos depths) {
        public static final Codec<Pair> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("cell").forGetter(Pair::cell),
                BlockPos.CODEC.fieldOf("overworld").forGetter(Pair::overworld),
                BlockPos.CODEC.fieldOf("depths").forGetter(Pair::depths)
        ).apply(instance, Pair::new));
    }

    /**
     * Saves pairs as a list of their values; on load a later entry with the same cell replaces an
     * earlier one.
     */
    static final Codec<PortalData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Pair.CODEC.listOf().fieldOf("pairs").forGetter(data -> List.copyOf(data.pairs.values())),
            Codec.LONG.listOf().fieldOf("rejected").forGetter(data -> List.copyOf(data.rejected))
    ).apply(instance, PortalData::new));
    /**
     * When no saved file exists, the no-argument constructor supplies empty data.
     */
    private static final SavedDataType<PortalData> TYPE = new SavedDataType<>(Moria.id("portal_network"),
            PortalData::new, CODEC, null);

    /**
     * Insertion order keeps the saved list stable; re-adding a cell keeps its first position.
     */
    public final Map<Long, Pair> pairs = new LinkedHashMap<>();
    public final Set<Long> rejected = new HashSet<>();

    public PortalData() {
    }

    private PortalData(List<Pair> entries, List<Long> failures) {
        // add does not clear a rejection, so a cell can sit in both collections.
        for (Pair pair : entries) pairs.put(pair.cell, pair);
        rejected.addAll(failures);
    }

    public static PortalData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void add(Pair pair) {
        pairs.put(pair.cell, pair);
        setDirty();
    }

    public void reject(long cell) {
        rejected.add(cell);
        setDirty();
    }

    public void retry(long cell) {
        // Marks dirty only when the cell was actually rejected, avoiding a needless save.
        if (rejected.remove(cell)) setDirty();
    }

    public boolean known(long cell) {
        return pairs.containsKey(cell) || rejected.contains(cell);
    }
}
