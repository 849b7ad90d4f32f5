// Stand-in for Minecraft's DefaultAttributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier everyAttribute;
    /** Vanilla mobs' max health and attack damage, where they differ from the attributes' defaults (20 and 2). */
    private static final Map<EntityType<?>, double[]> VANILLA = Map.ofEntries(
            Map.entry(EntityTypes.BAT, new double[] {6, 2}), Map.entry(EntityTypes.BEE, new double[] {10, 2}),
            Map.entry(EntityTypes.BLAZE, new double[] {20, 6}), Map.entry(EntityTypes.CAT, new double[] {10, 3}),
            Map.entry(EntityTypes.CHICKEN, new double[] {4, 2}), Map.entry(EntityTypes.COW, new double[] {10, 2}),
            Map.entry(EntityTypes.ELDER_GUARDIAN, new double[] {80, 8}),
            Map.entry(EntityTypes.ENDERMAN, new double[] {40, 7}),
            Map.entry(EntityTypes.ENDER_DRAGON, new double[] {200, 2}), Map.entry(EntityTypes.EVOKER, new double[] {24, 2}),
            Map.entry(EntityTypes.FOX, new double[] {10, 2}), Map.entry(EntityTypes.FROG, new double[] {10, 10}),
            Map.entry(EntityTypes.GHAST, new double[] {10, 2}), Map.entry(EntityTypes.GIANT, new double[] {100, 50}),
            Map.entry(EntityTypes.GOAT, new double[] {10, 2}), Map.entry(EntityTypes.HUSK, new double[] {20, 3}),
            Map.entry(EntityTypes.ILLUSIONER, new double[] {32, 2}),
            Map.entry(EntityTypes.IRON_GOLEM, new double[] {100, 15}),
            Map.entry(EntityTypes.OCELOT, new double[] {10, 3}), Map.entry(EntityTypes.PIG, new double[] {10, 2}),
            Map.entry(EntityTypes.PIGLIN, new double[] {16, 5}), Map.entry(EntityTypes.PILLAGER, new double[] {24, 5}),
            Map.entry(EntityTypes.RABBIT, new double[] {3, 2}), Map.entry(EntityTypes.RAVAGER, new double[] {100, 12}),
            Map.entry(EntityTypes.SHEEP, new double[] {8, 2}), Map.entry(EntityTypes.SHULKER, new double[] {30, 2}),
            Map.entry(EntityTypes.SPIDER, new double[] {16, 2}), Map.entry(EntityTypes.VEX, new double[] {14, 4}),
            Map.entry(EntityTypes.VINDICATOR, new double[] {24, 5}), Map.entry(EntityTypes.WARDEN, new double[] {500, 30}),
            Map.entry(EntityTypes.WITCH, new double[] {26, 2}), Map.entry(EntityTypes.WITHER, new double[] {300, 2}),
            Map.entry(EntityTypes.WITHER_SKELETON, new double[] {20, 4}), Map.entry(EntityTypes.WOLF, new double[] {8, 4}),
            Map.entry(EntityTypes.ZOMBIE, new double[] {20, 3}), Map.entry(EntityTypes.ZOMBIFIED_PIGLIN, new double[] {20, 5}));
    /** Vanilla mobs that declare no attack damage at all (the harmless ones the project names). */
    private static final Set<EntityType<?>> NO_ATTACK_DAMAGE = Set.of(EntityTypes.CHICKEN, EntityTypes.PIG, EntityTypes.SHEEP);

    /** Where the loaders' attribute registration puts each living type's supplier. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The registered supplier; the player has its own; any other living type gets every attribute at its default. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        // Minecraft's getSupplier is a plain lookup in a fixed table of vanilla types that gives
        // null for a type it lacks; the player, vanilla and every-attribute fallbacks below exist
        // only here.
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) {
            return s;
        }
        if (type == EntityTypes.PLAYER) {
            s = Player.createAttributes().build();
            SUPPLIERS.put(type, s);
            return s;
        }
        // Only max health and attack damage come from vanilla; every other attribute stays at its
        // registered default, so follow range is 32 where vanilla mobs mostly use 16.
        double[] vanilla = VANILLA.get(type);
        if (vanilla != null) {
            boolean attacks = !NO_ATTACK_DAMAGE.contains(type);
            AttributeSupplier.Builder b = everyAttributeBuilder(attacks).add(Attributes.MAX_HEALTH, vanilla[0]);
            s = (attacks ? b.add(Attributes.ATTACK_DAMAGE, vanilla[1]) : b).build();
            SUPPLIERS.put(type, s);
            return s;
        }
        return everyAttribute();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    private static synchronized AttributeSupplier everyAttribute() {
        if (everyAttribute == null) {
            everyAttribute = everyAttributeBuilder(true).build();
        }
        return everyAttribute;
    }

    @SuppressWarnings("unchecked")
    private static AttributeSupplier.Builder everyAttributeBuilder(boolean attacks) {
        AttributeSupplier.Builder b = AttributeSupplier.builder();
        for (Field f : Attributes.class.getFields()) {
            // Gives each mob every listed attribute, where Minecraft gives each type only the
            // attributes its own builder adds.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Holder.class) {
                try {
                    if (attacks || f.get(null) != Attributes.ATTACK_DAMAGE) b.add((Holder<Attribute>) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // A mob whose type registered no supplier walks at the scale of the project's own mobs (0.35 is fast).
        b.add(Attributes.MOVEMENT_SPEED, 0.25);
        return b;
    }
}
