/*
 * Declares the Absurd dart content as static registry entries built through Reg: six entity types,
 * four item data component types and two items, plus two damage-type keys that are only created
 * here as keys. The init() method then sets up sounds, particles and commands, and registers two
 * dart states by string id with their codecs. It also registers the loot goblin's attributes,
 * hooks a server-stopped callback that clears bank counters, and adds extra creative-tab stacks
 * for the INVENTORY_ECOSYSTEM and SOUND_TAX dart types.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Registers the Absurd dart's entity types, data components, items and
 * damage types, and wires their states, attributes and creative-tab stacks.
 */
public final class AbsurdItems {

    /**
     * Holds only static members, so it cannot be instantiated from outside.
     */
    private AbsurdItems() {}

    // ==========
    // Entity types
    // ==========

    public static final RegistryEntry<EntityType<?>, EntityType<LootGoblinEntity>> LOOT_GOBLIN = Reg.keyed(Registries.ENTITY_TYPE, "loot_goblin", key -> EntityType.Builder.of(LootGoblinEntity::new, MobCategory.MISC)
            .noLootTable()
            .sized(0.5F, 0.75F)
            .eyeHeight(0.5F).clientTrackingRange(10).build(key));

    /** The bank counter entity (non-persistent, see {@code noSave}). */
    public static final RegistryEntry<EntityType<?>, EntityType<BankCounterEntity>> BANK_COUNTER = Reg.keyed(Registries.ENTITY_TYPE, "bank_counter", key -> EntityType.Builder.of(BankCounterEntity::new, MobCategory.MISC)
            .noLootTable()
            .noSave()
            .fireImmune()
            .sized(1.05F, 1.5F)
            .clientTrackingRange(10).updateInterval(1)
            .build(key));

    /**
     * A small fire-immune 0.3 by 0.3 box with an update interval of 1 tick, matching the bank
     * counter and ringing sphere; unlike the bank counter it has no noSave, so it is saved with
     * the world.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<PercussionCube>> PERCUSSION_CUBE = Reg.keyed(Registries.ENTITY_TYPE, "percussion_cube", key -> EntityType.Builder.of(PercussionCube::new, MobCategory.MISC)
            .noLootTable()
            .fireImmune()
            .sized(0.3F, 0.3F)
            .clientTrackingRange(8).updateInterval(1)
            .build(key));

    /**
     * The smallest and least often synced type here: a 0.25 box, tracking range 4 and an update
     * interval of 10 ticks. Unlike the cube, note and sphere, it is not fire-immune.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<SoundSpike>> SOUND_SPIKE = Reg.keyed(Registries.ENTITY_TYPE, "sound_spike", key -> EntityType.Builder.of(SoundSpike::new, MobCategory.MISC)
            .noLootTable()
            .sized(0.25F, 0.25F)
            .clientTrackingRange(4).updateInterval(10)
            .build(key));

    /**
     * Its update interval of 4 ticks sits between the every-tick entities and the sound spike's
     * 10.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<FloatingNote>> FLOATING_NOTE = Reg.keyed(Registries.ENTITY_TYPE, "floating_note", key -> EntityType.Builder.of(FloatingNote::new, MobCategory.MISC)
            .noLootTable()
            .fireImmune()
            .sized(0.5F, 0.5F)
            .clientTrackingRange(8).updateInterval(4)
            .build(key));

    /**
     * The largest box registered here, at 2 by 2, synced every tick within tracking range 10.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<RingingSphere>> RINGING_SPHERE = Reg.keyed(Registries.ENTITY_TYPE, "ringing_sphere", key -> EntityType.Builder.of(RingingSphere::new, MobCategory.MISC)
            .noLootTable()
            .fireImmune()
            .sized(2.0F, 2.0F)
            .clientTrackingRange(10).updateInterval(1)
            .build(key));

    // ==========
    // Pocket Critters
    // ==========

    /** Critter item data. */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<PocketCritterItem.Critter>> CRITTER = Reg.of(Registries.DATA_COMPONENT_TYPE, "pocket_critter", () -> DataComponentType.<PocketCritterItem.Critter>builder().persistent(PocketCritterItem.Critter.CODEC).networkSynchronized(PocketCritterItem.Critter.STREAM_CODEC).build());

    /** Bare species id of the critter. */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<Identifier>> CRITTER_SPECIES = Reg.of(Registries.DATA_COMPONENT_TYPE, "critter_species", () -> DataComponentType.<Identifier>builder().persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC).build());

    /** Marker set while the critter is hissing. */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<Unit>> CRITTER_HISSING = Reg.of(Registries.DATA_COMPONENT_TYPE, "critter_hissing", () -> DataComponentType.<Unit>builder().persistent(Unit.CODEC).networkSynchronized(Unit.STREAM_CODEC).build());

    // ==========
    // Sound Tax
    // ==========

    public static final RegistryEntry<DataComponentType<?>, DataComponentType<CapturedSoundItem.Captured>> CAPTURED = Reg.of(Registries.DATA_COMPONENT_TYPE, "captured_sound", () -> DataComponentType.<CapturedSoundItem.Captured>builder().persistent(CapturedSoundItem.Captured.CODEC).networkSynchronized(CapturedSoundItem.Captured.STREAM_CODEC).build());

    /**
     * stacksTo(1) keeps every pocket critter stack at size one, so stacks carrying CRITTER data
     * are never merged.
     */
    public static final RegistryEntry<Item, PocketCritterItem> POCKET_CRITTER = Reg.item("pocket_critter", PocketCritterItem::new, () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Captured sounds stack up to 16; as with any item, stacks only merge when their components,
     * such as CAPTURED, are equal.
     */
    public static final RegistryEntry<Item, CapturedSoundItem> CAPTURED_SOUND = Reg.item("captured_sound", CapturedSoundItem::new, () -> new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /** Sound spike impact. */
    public static final ResourceKey<DamageType> SOUND_SPIKE_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("sound_spike"));

    /** Ringing Sphere damage. */
    public static final ResourceKey<DamageType> RINGING_SPHERE_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("ringing_sphere"));

    /**
     * Ten vanilla types offered as sample critters; init turns each into one creative-tab stack in
     * this order, so adding a type here adds a tab entry.
     */
    static final List<EntityType<?>> SHIPPED_CRITTERS = List.of(EntityTypes.SHEEP, EntityTypes.CHICKEN, EntityTypes.RABBIT, EntityTypes.ZOMBIE, EntityTypes.CREEPER, EntityTypes.PIG, EntityTypes.COW, EntityTypes.FOX, EntityTypes.CAT, EntityTypes.FROG);

    public static void init() {
        ItemsSounds.init();
        ItemsParticles.init();

        // These id strings must stay equal to the state classes' own ids; the bank account literal
        // matches BankAccount.ID, and the registered id and the one returned by stateId() would
        // otherwise differ.
        DartStates.register("fwip:food_chain_belly", FoodChainBelly.CODEC);
        DartStates.register("fwip:knockback_bank_account", BankAccount.CODEC);

        // LOOT_GOBLIN is the only entity type given attributes here, built by
        // LootGoblinEntity.createAttributes.
        FwipRegistry.INSTANCE.registerAttributes(LOOT_GOBLIN, LootGoblinEntity::createAttributes);

        ItemsCommands.init();
        // Bank counters don't outlive the server.
        FwipServerHooks.onServerStopped(s -> BankCounterEntity.clearAll());

        // One critter per shipped species in the creative tab.
        com.milelor.fwip.registry.FwipTabs.addExtraStacks(com.milelor.fwip.dart.DartTypes.INVENTORY_ECOSYSTEM, () -> {
            var out = new java.util.ArrayList<ItemStack>();
            for (var t : SHIPPED_CRITTERS) {
                // Each sample is built from the entity type with an empty CompoundTag and 0, so
                // the tab gets ten stacks, one per SHIPPED_CRITTERS entry.
                out.add(PocketCritterItem.of(t, new net.minecraft.nbt.CompoundTag(), 0));
            }
            return out;
        });
        // Sample captured sounds seeded with vanilla sound events.
        com.milelor.fwip.registry.FwipTabs.addExtraStacks(com.milelor.fwip.dart.DartTypes.SOUND_TAX, () -> java.util.List.of(CapturedSoundItem.of(Identifier.withDefaultNamespace("entity.cow.ambient"), 1f, 1f, java.util.Optional.of(Identifier.withDefaultNamespace("cow"))), CapturedSoundItem.of(Identifier.withDefaultNamespace("entity.zombie.ambient"), 1f, 1f, java.util.Optional.of(Identifier.withDefaultNamespace("zombie"))), CapturedSoundItem.of(Identifier.withDefaultNamespace("entity.chicken.ambient"), 1f, 1f, java.util.Optional.of(Identifier.withDefaultNamespace("chicken")))));
    }
}
