// Stand-in for Minecraft's DamageTypes: only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    // Named by the project's data (tag fwip:brittle_no_crack).
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> DROWN = key("drown");

    /** Gives each built-in key its type, for whoever fills the DAMAGE_TYPE registry. */
    static void bootstrap(java.util.function.BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        for (ResourceKey<DamageType> key : java.util.List.of(IN_FIRE, ON_FIRE, LIGHTNING_BOLT, IN_WALL, CACTUS, DRY_OUT, FALL,
                FELL_OUT_OF_WORLD, GENERIC, GENERIC_KILL, MAGIC, THORNS, MOB_ATTACK, MOB_ATTACK_NO_AGGRO, PLAYER_ATTACK, ARROW, EXPLOSION, PLAYER_EXPLOSION,
                STARVE, DROWN)) {
            // Every type here gets its key's path as message id and 0.1 exhaustion, while
            // Minecraft's bootstrap uses camel-case ids such as onFire for on_fire and zero
            // exhaustion for several types, starve and out_of_world among them.
            register.accept(key, new DamageType(key.identifier().getPath(), 0.1F));
        }
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
