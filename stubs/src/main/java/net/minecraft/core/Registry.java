// Stand-in for Minecraft's Registry: the values of one kind by Identifier, with holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> registerValue(ResourceKey<T> key, T value);
    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T getValue(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    Holder<T> wrapAsHolder(T value);
    Set<T> getTagOrEmpty(TagKey<T> tag);
    void addToTag(TagKey<T> tag, T value);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default boolean containsKey(Identifier id) { return getValue(id) != null; }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.registerValue(ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerValue(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerValue(ResourceKey.create((ResourceKey<? extends Registry<T>>) registry.key(), id), value);
    }
}
