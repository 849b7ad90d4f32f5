// Stand-in for Minecraft's AttributeMap: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;
    private java.util.function.Consumer<Holder<Attribute>> onUpdated = attribute -> {
    };

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** Who is told when an instance's value may have changed. */
    public void setOnUpdated(java.util.function.Consumer<Holder<Attribute>> onUpdated) {
        this.onUpdated = onUpdated;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeInstance inst = supplier.createInstance(a);
            if (inst != null) {
                inst.setOnDirty(i -> onUpdated.accept(i.getAttribute()));
            }
            return inst;
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }
}
