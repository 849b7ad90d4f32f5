/*
 * Registers the Wrong Door motion content: three entity types, a photo data component and a
 * photograph item, each held in a static registry entry built through the Reg helpers. The static
 * fields are initialised when the class first loads, so calling init() also creates these entries
 * before its own calls run. init() then sets up sounds, particles, delayed work, perspective
 * grabs, the photo vault, the photo sync payload and the commands, one after another in the order
 * written.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * The Absurd MOTION registrations: the train-track marker, the Wrong Door
 * entity, the photograph entity with its {@link Photo} component, and the
 * photograph item.
 */
public final class AbsurdMotion {
  private AbsurdMotion() {}

  /**
   * A low, flat marker, 0.7 wide and 0.2 tall, with no loot table, sent to clients every 20 ticks.
   */
  public static final RegistryEntry<EntityType<?>, EntityType<TrackMarkerEntity>> TRACK_MARKER =
      Reg.keyed(
          Registries.ENTITY_TYPE,
          "train_track_marker",
          key ->
              EntityType.Builder.of(TrackMarkerEntity::new, MobCategory.MISC)
                  .noLootTable()
                  .sized(0.7F, 0.2F)
                  .clientTrackingRange(8)
                  .updateInterval(20)
                  .build(key));

  /**
   * Sized 1 by 2 to match DoorFrame's DOOR_W and DOOR_H. noSave keeps it out of saved chunks and
   * noSummon blocks the summon command, so it exists only while the code that spawns it keeps it.
   */
  public static final RegistryEntry<EntityType<?>, EntityType<WrongDoorEntity>> WRONG_DOOR =
      Reg.keyed(
          Registries.ENTITY_TYPE,
          "wrong_door",
          key ->
              EntityType.Builder.of(WrongDoorEntity::new, MobCategory.MISC)
                  .noLootTable()
                  .noSave()
                  .noSummon()
                  .fireImmune()
                  .sized(1.0F, 2.0F)
                  .clientTrackingRange(10)
                  .updateInterval(20)
                  .build(key));

  /**
   * Like the door it cannot be summoned, but without noSave it is written to disk with its chunk.
   */
  public static final RegistryEntry<EntityType<?>, EntityType<PhotographEntity>> PHOTOGRAPH =
      Reg.keyed(
          Registries.ENTITY_TYPE,
          "photograph",
          key ->
              EntityType.Builder.of(PhotographEntity::new, MobCategory.MISC)
                  .noLootTable()
                  .noSummon()
                  .sized(2.0F, 2.0F)
                  .clientTrackingRange(10)
                  .updateInterval(20)
                  .build(key));

  /**
   * Registered through Reg.of with a plain supplier rather than a keyed builder. The persistent
   * codec stores the component on saved stacks, and the stream codec carries it to clients.
   */
  public static final RegistryEntry<DataComponentType<?>, DataComponentType<Photo.Item>> PHOTO =
      Reg.of(
          Registries.DATA_COMPONENT_TYPE,
          "photo",
          () ->
              DataComponentType.<Photo.Item>builder()
                  .persistent(Photo.Item.CODEC)
                  .networkSynchronized(Photo.Item.STREAM_CODEC)
                  .build());

  /**
   * stacksTo(1) keeps each photograph in its own slot, so two stacks never merge their photo
   * components.
   */
  public static final RegistryEntry<Item, PhotographItem> PHOTOGRAPH_ITEM =
      Reg.item(
          "photograph",
          PhotographItem::new,
          () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

  /** Initialises the parts of the motion subtree, in order. */
  public static void init() {
    MotionSounds.init();
    MotionParticles.init();
    MotionLater.init();
    PerspectiveGrabs.init();
    PhotoVault.init();
    PhotoSyncPayload.register();
    MotionCommands.init();
  }
}
