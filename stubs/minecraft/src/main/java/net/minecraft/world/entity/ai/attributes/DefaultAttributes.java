// Stand-in for Minecraft's DefaultAttributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier everyAttribute;

    /** Where the loaders' attribute registration puts each living type's supplier. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The registered supplier; the player has its own; any other living type gets every attribute at its default. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) {
            return s;
        }
        if (type == EntityTypes.PLAYER) {
            s = Player.createAttributes().build();
            SUPPLIERS.put(type, s);
            return s;
        }
        return everyAttribute();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    private static synchronized AttributeSupplier everyAttribute() {
        if (everyAttribute == null) {
            AttributeSupplier.Builder b = AttributeSupplier.builder();
            for (Field f : Attributes.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Holder.class) {
                    try {
                        b.add((Holder<Attribute>) f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // A mob whose type registered no supplier walks at the scale of the project's own mobs (0.35 is fast).
            b.add(Attributes.MOVEMENT_SPEED, 0.25);
            everyAttribute = b.build();
        }
        return everyAttribute;
    }
}
