// Stand-in for Minecraft's SoundEvents: only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's sounds, registered in the sound event registry. */
public final class SoundEvents {
    private SoundEvents() {
    }

    /**
     * Minecraft registers this as block.anvil.hit; many ids here differ from Minecraft's own,
     * which begin with a category such as block., entity. or item., so looking a sound up by the
     * game's id finds nothing in this stub.
     */
    public static final SoundEvent ANVIL_HIT = register("anvil.hit");
    public static final SoundEvent BELL_BLOCK = register("bell.block");
    /**
     * Minecraft's id for this sound is entity.blaze.shoot.
     */
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = register("chorus.fruit.teleport");
    public static final SoundEvent COMPARATOR_CLICK = register("comparator.click");
    public static final SoundEvent COPPER_TRAPDOOR_CLOSE = register("copper.trapdoor.close");
    public static final SoundEvent COPPER_TRAPDOOR_OPEN = register("copper.trapdoor.open");
    public static final SoundEvent CREEPER_PRIMED = register("entity.creeper.primed");
    public static final SoundEvent EGG_THROW = register("egg.throw");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent FENCE_GATE_CLOSE = register("fence.gate.close");
    public static final SoundEvent FENCE_GATE_OPEN = register("fence.gate.open");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge.use");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire.extinguish");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("fishing.bobber.splash");
    public static final SoundEvent FOX_TELEPORT = register("fox.teleport");
    public static final SoundEvent FROG_AMBIENT = register("entity.frog.ambient");
    public static final SoundEvent FROG_DEATH = register("entity.frog.death");
    public static final SoundEvent FROG_EAT = register("entity.frog.eat");
    public static final SoundEvent FROG_HURT = register("entity.frog.hurt");
    public static final SoundEvent FROG_STEP = register("entity.frog.step");
    public static final SoundEvent FROG_TONGUE = register("entity.frog.tongue");
    /**
     * Minecraft's id for this sound is entity.generic.eat.
     */
    public static final Holder.Reference<SoundEvent> GENERIC_EAT = registerForHolder("generic.eat");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = register("generic.extinguish.fire");
    public static final SoundEvent GENERIC_SPLASH = register("generic.splash");
    public static final SoundEvent GHAST_SHOOT = register("entity.ghast.shoot");
    public static final SoundEvent GHAST_WARN = register("entity.ghast.warn");
    public static final SoundEvent GLASS_BREAK = register("glass.break");
    public static final SoundEvent GLASS_HIT = register("glass.hit");
    public static final SoundEvent GLASS_PLACE = register("glass.place");
    public static final SoundEvent GOAT_RAM_IMPACT = register("goat.ram.impact");
    public static final SoundEvent GRASS_HIT = register("grass.hit");
    public static final SoundEvent GRAVEL_BREAK = register("gravel.break");
    public static final SoundEvent HORSE_ANGRY = register("horse.angry");
    public static final SoundEvent HORSE_GALLOP = register("horse.gallop");
    /**
     * Minecraft's id for this sound is entity.item.pickup.
     */
    public static final SoundEvent ITEM_PICKUP = register("item.pickup");
    public static final SoundEvent LEVER_CLICK = register("lever.click");
    /**
     * Minecraft's ids for the note block sounds are block.note_block.basedrum and the like.
     */
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASEDRUM = registerForHolder("note.block.basedrum");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("note.block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note.block.hat");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_SNARE = registerForHolder("note.block.snare");
    public static final SoundEvent PLAYER_ATTACK_NODAMAGE = register("player.attack.nodamage");
    public static final SoundEvent PLAYER_BREATH = register("player.breath");
    /**
     * Minecraft's id for this sound is entity.player.hurt.
     */
    public static final SoundEvent PLAYER_HURT = register("player.hurt");
    public static final SoundEvent PLAYER_SPLASH = register("player.splash");
    public static final SoundEvent SNOW_PLACE = register("snow.place");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("soul.escape");
    public static final SoundEvent SPIDER_STEP = register("spider.step");
    public static final SoundEvent SQUID_SQUIRT = register("squid.squirt");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent STONE_BUTTON_CLICK_OFF = register("stone.button.click.off");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("stone.button.click.on");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent VILLAGER_HURT = register("villager.hurt");
    public static final SoundEvent VINE_BREAK = register("vine.break");
    public static final SoundEvent VINE_PLACE = register("vine.place");
    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST = registerForHolder("wind.charge.burst");
    public static final SoundEvent WOLF_SHAKE = register("wolf.shake");
    public static final SoundEvent WOODEN_BUTTON_CLICK_OFF = register("wooden.button.click.off");
    public static final SoundEvent WOODEN_BUTTON_CLICK_ON = register("wooden.button.click.on");
    public static final SoundEvent WOODEN_DOOR_OPEN = register("wooden.door.open");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = register("wooden.trapdoor.close");
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = register("wooden.trapdoor.open");
    public static final SoundEvent ZOMBIE_AMBIENT = register("entity.zombie.ambient");
    public static final SoundEvent ZOMBIE_DEATH = register("entity.zombie.death");
    public static final SoundEvent ZOMBIE_HURT = register("entity.zombie.hurt");

    /** Sounds the project names only by id (the borrowed voices), registered under those ids. */
    static {
        for (String path : new String[] {"cat.ambient", "cat.death", "cat.hiss", "cat.hurt", "chicken.ambient",
                "cow.ambient", "creeper.death", "creeper.hurt", "enderman.death", "enderman.hurt", "enderman.scream",
                "enderman.stare", "ghast.ambient", "ghast.death", "ghast.scream", "goat.screaming.ambient",
                "goat.screaming.death", "goat.screaming.hurt", "goat.screaming.ram_impact", "goat.step",
                "pig.ambient", "pig.death", "pig.hurt",
                "warden.attack_impact", "warden.death", "warden.heartbeat", "warden.hurt", "warden.step", "wolf.death",
                "wolf.growl", "wolf.hurt", "wolf.step"}) {
            register("entity." + path);
        }
    }

    /** Registers the sounds above (class initialisation does it), as Minecraft's start does before any is looked up by id. */
    public static void bootstrap() {
    }

    private static SoundEvent register(String path) {
        return registerForHolder(path).value();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), id),
                SoundEvent.createVariableRangeEvent(id));
    }
}
