// Stand-in for Minecraft's SynchedEntityData: an entity's synched values, with ids numbered along each class hierarchy.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final SyncedDataHolder holder;
    private final Object[] values;
    private final EntityDataAccessor<?>[] accessors;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values, EntityDataAccessor<?>[] accessors) {
        this.holder = holder;
        this.values = values;
        this.accessors = accessors;
    }

    /** The next free id for this class: after every id its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = type; c != null && id < 0; c = c.getSuperclass()) {
            if (ID_COUNTS.containsKey(c)) id = ID_COUNTS.get(c);
        }
        // Ids grow without bound here; Minecraft's defineId throws once an id passes 254.
        ID_COUNTS.put(type, ++id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (accessor.id() >= values.length || accessors[accessor.id()] == null) throw new IllegalArgumentException("Undefined data " + accessor);
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        if (!Objects.equals(values[accessor.id()], value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** Takes the values of the same entity's data elsewhere, as the client does from a data packet. */
    @SuppressWarnings("unchecked")
    public void assignValues(SynchedEntityData from) {
        for (int id = 0; id < Math.min(values.length, from.values.length); id++)
            if (accessors[id] != null) set((EntityDataAccessor<Object>) accessors[id], from.values[id]);
    }

    public static final class Builder {
        private final SyncedDataHolder holder;
        private Object[] values = new Object[8];
        private EntityDataAccessor<?>[] accessors = new EntityDataAccessor<?>[8];

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= values.length) {
                values = java.util.Arrays.copyOf(values, Math.max(id + 1, values.length * 2));
                accessors = java.util.Arrays.copyOf(accessors, values.length);
            }
            if (accessors[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            accessors[id] = accessor;
            values[id] = value;
            return this;
        }

        /**
         * Undefined ids below the highest defined one stay null here; Minecraft's build throws
         * when any such slot is missing.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values, accessors);
        }
    }
}
