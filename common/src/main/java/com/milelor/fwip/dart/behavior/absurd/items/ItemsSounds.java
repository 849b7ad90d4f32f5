/*
 * Declares 39 sound events for the five item darts as static fields grouped by feature: food
 * chain, inventory ecosystem, loot goblin, knockback bank and sound tax. Each field keeps the
 * RegistryEntry handle that FwipSounds.register returns, and each id is the feature prefix, a dot
 * and the sound name. Registration happens when the class initializes, in field declaration order,
 * and init is what triggers it.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Sounds for the item darts.
 */
public final class ItemsSounds {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ItemsSounds() {
    }

    // --- Food chain --------------------------------------------------------------------------
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_HUNGRY =
            FwipSounds.register("food_chain.hungry");
    /**
     * The food-chain group has six entries, each id starting with food_chain. and ending in the
     * lower-case form of the constant's suffix, so FOOD_SLURP registers food_chain.slurp.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_SLURP =
            FwipSounds.register("food_chain.slurp");
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_GULP =
            FwipSounds.register("food_chain.gulp");
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_RUMBLE =
            FwipSounds.register("food_chain.rumble");
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_BURST =
            FwipSounds.register("food_chain.burst");
    public static final RegistryEntry<SoundEvent, SoundEvent> FOOD_BURP =
            FwipSounds.register("food_chain.burp");

    // --- Inventory ecosystem -----------------------------------------------------------------
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_SHRINK =
            FwipSounds.register("inventory_ecosystem.shrink");
    /**
     * The inventory-ecosystem group has seven entries; the constants use the CRITTER_ prefix while
     * their ids use inventory_ecosystem., so CRITTER_HOP registers inventory_ecosystem.hop and a
     * text search for one name will not find the other.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_POCKET =
            FwipSounds.register("inventory_ecosystem.pocket");
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_HOP =
            FwipSounds.register("inventory_ecosystem.hop");
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_MUNCH =
            FwipSounds.register("inventory_ecosystem.munch");
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_HISS =
            FwipSounds.register("inventory_ecosystem.hiss");
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_RELEASE =
            FwipSounds.register("inventory_ecosystem.release");
    public static final RegistryEntry<SoundEvent, SoundEvent> CRITTER_REFUSE =
            FwipSounds.register("inventory_ecosystem.refuse");

    // --- Loot goblin -------------------------------------------------------------------------
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_SPROUT =
            FwipSounds.register("loot_goblin.sprout");
    /**
     * The loot-goblin group has seven entries under the loot_goblin. prefix, so GOBLIN_GIGGLE
     * registers loot_goblin.giggle.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_GIGGLE =
            FwipSounds.register("loot_goblin.giggle");
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_GRAB =
            FwipSounds.register("loot_goblin.grab");
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_HURT =
            FwipSounds.register("loot_goblin.hurt");
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_DEATH =
            FwipSounds.register("loot_goblin.death");
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_COLLAPSE =
            FwipSounds.register("loot_goblin.collapse");
    public static final RegistryEntry<SoundEvent, SoundEvent> GOBLIN_STEP =
            FwipSounds.register("loot_goblin.step");

    // --- Knockback bank ----------------------------------------------------------------------
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_OPEN =
            FwipSounds.register("knockback_bank.open");
    /**
     * The knockback-bank group has nine entries; BANK_ constants map to knockback_bank. ids, so
     * BANK_DEPOSIT registers knockback_bank.deposit.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_DEPOSIT =
            FwipSounds.register("knockback_bank.deposit");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_SHAKE =
            FwipSounds.register("knockback_bank.shake");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_RATTLE =
            FwipSounds.register("knockback_bank.rattle");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_WITHDRAW =
            FwipSounds.register("knockback_bank.withdraw");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_LAUNCH =
            FwipSounds.register("knockback_bank.launch");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_EMPTY =
            FwipSounds.register("knockback_bank.empty");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_KNOCK =
            FwipSounds.register("knockback_bank.knock");
    public static final RegistryEntry<SoundEvent, SoundEvent> BANK_CLOSE =
            FwipSounds.register("knockback_bank.close");

    // --- Sound tax ---------------------------------------------------------------------------
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_LEVY =
            FwipSounds.register("sound_tax.levy");
    /**
     * The sound-tax group has ten entries; TAX_ constants map to sound_tax. ids, and names of more
     * than one word keep their underscore after the dot, so TAX_SPIKE_HIT registers
     * sound_tax.spike_hit.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_SPIKES =
            FwipSounds.register("sound_tax.spikes");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_SPIKE_HIT =
            FwipSounds.register("sound_tax.spike_hit");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_NOTE =
            FwipSounds.register("sound_tax.note");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_BOTTLE =
            FwipSounds.register("sound_tax.bottle");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_PLAYBACK =
            FwipSounds.register("sound_tax.playback");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_SPHERE_GONG =
            FwipSounds.register("sound_tax.sphere_gong");
    /**
     * TAX_SPHERE_GONG and TAX_SPHERE_RING are separate registrations with distinct ids,
     * sound_tax.sphere_gong and sound_tax.sphere_ring, despite the shared sphere prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_SPHERE_RING =
            FwipSounds.register("sound_tax.sphere_ring");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_POP =
            FwipSounds.register("sound_tax.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAX_END =
            FwipSounds.register("sound_tax.end");

    /**
     * The body is empty; calling it still forces the class to initialize, which runs all 39
     * registrations above, and later calls do nothing more because a class initializes only once.
     */
    static void init() {
    }
}
