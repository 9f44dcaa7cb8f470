// Stand-in for Forge's DeferredRegister: keeps a mod's entries and creates and registers them when the host posts RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modId;
    private final List<Entry<? extends T>> entries = new ArrayList<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modId) {
        this.key = key;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry.getRegistryKey(), modId);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modId) {
        return new DeferredRegister<>(key, modId);
    }

    /**
     * Forge throws at once on a name that is already registered in the same DeferredRegister; this
     * stub adds a second entry with the same id.
     */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(modId, name));
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    public void register(BusGroup group) {
        RegisterEvent.getBus(group).addListener(event -> {
            Registry<T> registry = event.getRegistry(key);
            if (registry != null) for (Entry<? extends T> entry : entries) entry.create(registry);
        });
    }

    private record Entry<I>(RegistryObject<I> object, Supplier<? extends I> supplier) {
        void create(Registry<? super I> registry) {
            I value = supplier.get();
            Registry.register(registry, object.id, value);
            object.value = value;
        }
    }
}
