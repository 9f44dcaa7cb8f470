// Stand-in for Minecraft's PlayerAdvancements: the criteria a player has been awarded, per advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();

    /** Awards a criterion of the advancement; false when it is not one of its criteria or was already awarded. */
    public boolean award(ServerAdvancementManager.AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) return false;
        // Unlike Minecraft, finishing an advancement grants no rewards here.
        return awarded.computeIfAbsent(advancement.id(), id -> new LinkedHashSet<>()).add(criterion);
    }

    public Set<String> getAwarded(Identifier advancement) { return awarded.getOrDefault(advancement, Set.of()); }

    public boolean isDone(ServerAdvancementManager.AdvancementHolder advancement) {
        return getAwarded(advancement.id()).containsAll(advancement.criteria());
    }
}
