// Stand-in for Minecraft's BuiltInRegistries: only what this mod calls.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;

/** The registries filled in code, each registered in {@link #REGISTRY}. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    private static final WritableRegistry<Registry<?>> WRITABLE_REGISTRY = new MappedRegistry<>(Registries.ROOT_REGISTRY_NAME, Lifecycle.stable());
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = registerSimple(Registries.BLOCK);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = registerSimple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = registerSimple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = registerSimple(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.Item> ITEM = registerSimple(Registries.ITEM);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.storage.loot.functions.LootItemFunction>> LOOT_FUNCTION_TYPE = registerSimple(Registries.LOOT_FUNCTION_TYPE);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = registerSimple(Registries.MENU);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = registerSimple(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = registerSimple(Registries.POTION);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = registerSimple(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.world.item.crafting.RecipeType> RECIPE_TYPE = registerSimple(Registries.RECIPE_TYPE);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = registerSimple(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION = registerSimple(Registries.VILLAGER_PROFESSION);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = registerSimple(Registries.RECIPE_SERIALIZER);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT);
    public static final Registry<java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper>> TEST_FUNCTION = registerSimple(Registries.TEST_FUNCTION);
    public static final Registry<net.minecraft.server.level.TicketType> TICKET_TYPE = registerSimple(Registries.TICKET_TYPE);
    public static final Registry<net.minecraft.advancements.triggers.CriterionTrigger<?>> TRIGGER_TYPE = registerSimple(Registries.TRIGGER_TYPE);

    /**
     * Each registry here is a plain MappedRegistry, whereas in Minecraft BLOCK and ITEM are
     * defaulted registries (default air) and ENTITY_TYPE one with default pig, giving that entry
     * for an unknown name.
     */
    private static <T> Registry<T> registerSimple(net.minecraft.resources.ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, Lifecycle.stable());
        @SuppressWarnings("unchecked")
        net.minecraft.resources.ResourceKey<Registry<?>> asEntry = (net.minecraft.resources.ResourceKey<Registry<?>>) (Object) key;
        WRITABLE_REGISTRY.register(asEntry, registry, net.minecraft.core.RegistrationInfo.BUILT_IN);
        return registry;
    }
}
