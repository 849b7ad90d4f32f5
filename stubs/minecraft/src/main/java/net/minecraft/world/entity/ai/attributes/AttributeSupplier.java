// Stand-in for Minecraft's AttributeSupplier: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() {
        return new Builder();
    }

    private AttributeInstance getAttributeInstance(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return inst;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getBaseValue();
    }

    /**
     * Takes no dirty callback, unlike Minecraft's createInstance, which is given one; AttributeMap
     * sets it afterwards through setOnDirty.
     */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) {
            return null;
        }
        AttributeInstance inst = new AttributeInstance(attribute);
        inst.replaceFrom(template);
        return inst;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new HashMap<>();

        public Builder() {
        }

        public Builder add(Holder<Attribute> attribute) {
            builder.put(attribute, new AttributeInstance(attribute));
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            AttributeInstance inst = new AttributeInstance(attribute);
            inst.setBaseValue(value);
            builder.put(attribute, inst);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(builder);
        }
    }
}
