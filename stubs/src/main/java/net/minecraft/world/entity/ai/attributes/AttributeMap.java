// Stand-in for Minecraft's AttributeMap: the attribute instances of one living entity, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    /**
     * Creates every instance up front, while Minecraft creates each one on the first getInstance
     * call for it, starting from the same default values.
     */
    public AttributeMap(AttributeSupplier supplier) {
        for (Holder<Attribute> attribute : supplier.attributes()) instances.put(attribute, supplier.createInstance(attribute));
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return instance.getValue();
    }

    public Collection<AttributeInstance> getInstances() {
        return instances.values();
    }
}
