// Stand-in for Minecraft's VillagerProfession: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's job: its name. The keys are registered in BuiltInRegistries.VILLAGER_PROFESSION. */
public record VillagerProfession(Component name) {
    public static final ResourceKey<VillagerProfession> NONE = register("none");
    public static final ResourceKey<VillagerProfession> CLERIC = register("cleric");
    public static final ResourceKey<VillagerProfession> FLETCHER = register("fletcher");

    private static ResourceKey<VillagerProfession> register(String name) {
        // Unlike Minecraft's, a profession here holds only its name: no job sites, wanted items or
        // work sound.
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(Component.translatable("entity.minecraft.villager." + name)));
        return key;
    }
}
