// Stand-in for Forge's RegisterEvent: posted by the host once per registry, on a mod's bus group, to fill that registry.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterEvent {
    private static final Map<BusGroup, EventBus<RegisterEvent>> BUSES = new ConcurrentHashMap<>();
    private final Registry<?> registry;

    /** E.g. {@code for (Registry<?> r : BuiltInRegistries.ALL) RegisterEvent.getBus(group).post(new RegisterEvent(r));} */
    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup group) {
        return BUSES.computeIfAbsent(group, g -> EventBus.create(RegisterEvent.class));
    }

    /** The registry being filled if it is the one named by {@code key}, else null. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return registry.key().equals(key) ? (Registry<T>) registry : null;
    }
}
