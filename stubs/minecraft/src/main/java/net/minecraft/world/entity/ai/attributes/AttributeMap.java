// Stand-in for Minecraft's AttributeMap: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;
    /** The instances changed since the entity's tracker last told the clients. */
    private final java.util.Set<AttributeInstance> toSync = new java.util.LinkedHashSet<>();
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
                inst.setOnDirty(i -> {
                    // Every dirtied instance is queued for sync here; Minecraft queues only
                    // attributes flagged client-syncable.
                    toSync.add(i);
                    onUpdated.accept(i.getAttribute());
                });
            }
            return inst;
        });
    }

    public java.util.Set<AttributeInstance> getAttributesToSync() {
        return toSync;
    }

    /** Every instance in use, as a client that starts tracking the entity is sent them. */
    public java.util.Collection<AttributeInstance> getSyncableAttributes() {
        // Keeps every instance; Minecraft also drops those whose attribute is not client-syncable.
        return attributes.values().stream().filter(java.util.Objects::nonNull).toList();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        // Creates and keeps an instance for a supplied attribute even on a read, so it is then
        // saved; Minecraft reads an existing instance or else the supplier, without creating one.
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        // As in getValue, a read creates the instance.
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }

    /** Each instance in use: its attribute's id, its base value and its permanent modifiers. */
    public void save(ValueOutput.ValueOutputList out) {
        for (AttributeInstance inst : attributes.values()) {
            Identifier id = inst == null ? null : BuiltInRegistries.ATTRIBUTE.getKey(inst.getAttribute().value());
            if (id == null) continue;
            ValueOutput o = out.addChild();
            o.putString("id", id.toString());
            o.putDouble("base", inst.getBaseValue());
            ValueOutput.ValueOutputList modifiers = o.childrenList("modifiers");
            for (AttributeModifier m : inst.permanentModifiers()) {
                ValueOutput mo = modifiers.addChild();
                mo.putString("id", m.id().toString());
                mo.putDouble("amount", m.amount());
                mo.putString("operation", m.operation().name().toLowerCase(Locale.ROOT));
            }
        }
    }

    /** Reads back what {@link #save} wrote; attributes this map does not hold are skipped. */
    public void load(Iterable<ValueInput> in) {
        for (ValueInput i : in) {
            Identifier id = Identifier.tryParse(i.getStringOr("id", ""));
            Holder<Attribute> attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.get(id).orElse(null);
            AttributeInstance inst = attribute == null ? null : getInstance(attribute);
            if (inst == null) continue;
            inst.setBaseValue(i.getDoubleOr("base", inst.getBaseValue()));
            for (ValueInput m : i.childrenListOrEmpty("modifiers")) {
                Identifier modifier = Identifier.tryParse(m.getStringOr("id", ""));
                if (modifier == null) continue;
                inst.addOrReplacePermanentModifier(new AttributeModifier(modifier, m.getDoubleOr("amount", 0.0),
                        AttributeModifier.Operation.valueOf(m.getStringOr("operation", "add_value").toUpperCase(Locale.ROOT))));
            }
        }
    }
}
