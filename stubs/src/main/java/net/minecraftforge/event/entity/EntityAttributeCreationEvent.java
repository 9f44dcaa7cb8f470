// Stand-in for Forge's EntityAttributeCreationEvent: the mod gives the default attributes of its living entity types.
package net.minecraftforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class EntityAttributeCreationEvent {
    public static final EventBus<EntityAttributeCreationEvent> BUS = EventBus.create(EntityAttributeCreationEvent.class);
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes;

    /** Listeners' put calls fill the given map (held by the host). */
    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes) {
        this.attributes = attributes;
    }

    /**
     * A type put twice just overwrites here; Forge throws IllegalStateException when the type
     * already has default attributes.
     */
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        attributes.put(type, supplier);
    }
}
