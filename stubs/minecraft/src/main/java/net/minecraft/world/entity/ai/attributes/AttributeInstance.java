// Stand-in for Minecraft's AttributeInstance: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifierById = new LinkedHashMap<>();
    private final Map<Identifier, AttributeModifier> permanentModifiers = new LinkedHashMap<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    /**
     * Until setOnDirty is called, changes notify no one here, unlike Minecraft, whose
     * AttributeInstance constructor takes this callback.
     */
    private java.util.function.Consumer<AttributeInstance> onDirty = inst -> {
    };

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    void setOnDirty(java.util.function.Consumer<AttributeInstance> onDirty) {
        this.onDirty = onDirty;
    }

    private void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(modifierById.values());
    }

    /** The modifiers that are saved with the entity. */
    Collection<AttributeModifier> permanentModifiers() {
        return permanentModifiers.values();
    }

    public AttributeModifier getModifier(Identifier id) {
        return modifierById.get(id);
    }

    public boolean hasModifier(Identifier id) {
        return modifierById.containsKey(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        setDirty();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifierById.put(modifier.id(), modifier);
        setDirty();
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
        addPermanentModifier(modifier);
    }

    public boolean removeModifier(Identifier id) {
        permanentModifiers.remove(id);
        boolean removed = modifierById.remove(id) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier m : modifierById.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                base += m.amount();
            }
        }
        double value = base;
        for (AttributeModifier m : modifierById.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += base * m.amount();
            }
        }
        for (AttributeModifier m : modifierById.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0 + m.amount();
            }
        }
        return attribute.value().sanitizeValue(value);
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifierById.clear();
        modifierById.putAll(other.modifierById);
        permanentModifiers.clear();
        permanentModifiers.putAll(other.permanentModifiers);
        setDirty();
    }
}
