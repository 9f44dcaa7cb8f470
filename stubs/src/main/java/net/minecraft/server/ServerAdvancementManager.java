// Stand-in for Minecraft's ServerAdvancementManager: the advancements loaded from data, each with its criteria names.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    /**
     * Holds only criterion names in this stub, where Minecraft's holder wraps a full Advancement.
     */
    public record AdvancementHolder(Identifier id, Set<String> criteria) {}

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public void add(Identifier id, Set<String> criteria) { advancements.put(id, new AdvancementHolder(id, Set.copyOf(criteria))); }
}
