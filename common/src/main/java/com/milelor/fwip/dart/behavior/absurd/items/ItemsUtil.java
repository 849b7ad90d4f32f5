package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsUtil;
import com.milelor.fwip.dart.behavior.trap.Trap2Util;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Small world-facing helpers shared by the item darts. */
public final class ItemsUtil {
    private ItemsUtil() {
    }

    /** Shared player-immunity check for dart hits. */
    public static boolean playerImmune(DartBehavior dart, DartHit hit) {
        // Hits on players follow the same immunity rule as the soul darts, so both dart families
        // treat players alike.
        return SoulsUtil.playerImmune(dart, hit);
    }

    /** Valid living targets for item mechanics: living, present, non-spectator
     *  creatures. Armor stands and temporary entities stay untouched. */
    public static boolean isCreature(LivingEntity e) {
        return e.isAlive() && !e.isRemoved()
                && !(e instanceof ArmorStand)
                && !(e instanceof TemporaryEntity)
                && !e.isSpectator();
    }

    /**
     * An ownable entity whose owner reference is unset does not count as a pet.
     */
    public static boolean isPet(LivingEntity e) {
        return e instanceof OwnableEntity owned && owned.getOwnerReference() != null;
    }

    /**
     * Null both for entities that cannot be owned and for ownable ones with no owner set.
     */
    public static java.util.@org.jspecify.annotations.Nullable UUID ownerOf(LivingEntity e) {
        return e instanceof OwnableEntity owned && owned.getOwnerReference() != null
                ? owned.getOwnerReference().getUUID() : null;
    }

    /**
     * Width squared times height, treating the footprint as square; a 0.6 wide, 1.8 tall box gives
     * 0.648.
     */
    public static double volume(Entity e) {
        return (double) e.getBbWidth() * (double) e.getBbWidth() * (double) e.getBbHeight();
    }

    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                             SoundSource source, float volume, float pitch) {
        // With a null player the sound goes to every player in range, the source entity included.
        level.playSound(null, at.x, at.y, at.z, sound, source, volume, pitch);
    }

    public static void fx(Entity entity, Identifier fx, int otherId,
                          Vec3 pos, Vec3 vec, int data) {
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(entity, new DartFxPayload(
                fx, entity.getId(), otherId, pos, vec, data));
    }

    /** Detaches the entity from its vehicle, passengers and leash, then saves it
     *  together with its type id. Null when the entity refuses to be saved. */
    public static @org.jspecify.annotations.Nullable CompoundTag saveWithId(Entity e) {
        // Links are cut before saving, so riders, vehicle and leash holder stay behind in the
        // world and are not part of the saved data.
        e.stopRiding();
        e.ejectPassengers();
        if (e instanceof Mob mob && mob.isLeashed()) mob.dropLeash();
        // Problems found while saving are reported under the entity's path and logged when the
        // collector closes.
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(e.problemPath(), Fwip.LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, e.registryAccess());
            // Null, not an empty tag, when the entity declines to save.
            return e.save(out) ? out.buildResult() : null;
        }
    }

    /** Rebuilds an entity from saved data and reapplies its equipment modifiers.
     *  Null when the data cannot be turned back into an entity. */
    public static @org.jspecify.annotations.Nullable Entity restore(
            ServerLevel level, CompoundTag tag
    ) {
        Optional<Entity> made;
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(() -> "fwip_absurd_items", Fwip.LOGGER)) {
            // Spawn reason LOAD treats the entity as coming from stored data, not as a new spawn.
            made = EntityType.create(TagValueInput.create(reporter, level.registryAccess(), tag),
                    level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("Fwip: could not rebuild a creature from its data: {}",
                    ex.toString());
            return null;
        }
        // An empty result, such as one from an unknown entity type, also ends in null.
        Entity e = made.orElse(null);
        // Only living entities carry equipment slots whose items hold attribute modifiers.
        if (e instanceof LivingEntity living) applyEquipmentModifiers(living);
        return e;
    }

    /** Applies the attribute modifiers of every equipped item as transient modifiers. */
    static void applyEquipmentModifiers(LivingEntity e) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = e.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            stack.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = e.getAttributes().getInstance(attribute);
                if (instance == null) return;
                // Replace any modifier already present under the same id.
                instance.removeModifier(modifier.id());
                // Transient modifiers are not written by a later save, so a save and restore cycle
                // does not stack them. Removing the id first keeps a repeat call from adding the
                // same id twice.
                instance.addTransientModifier(modifier);
            });
        }
    }

    /** Adds the entity to the world, retrying once under a fresh UUID. Returns false
     *  when both attempts fail. */
    public static boolean addBack(ServerLevel level, Entity e) {
        // Fall distance left from before the save would otherwise turn into damage after
        // placement.
        e.resetFallDistance();
        if (level.addFreshEntity(e)) return true;
        // A clash with an entity that still holds the same UUID makes the first add fail. The
        // second try uses a fresh id; failures for other reasons happen again.
        e.setUUID(UUID.randomUUID());
        if (level.addFreshEntity(e)) return true;
        Fwip.LOGGER.warn("Fwip: could not put {} back into the world", e);
        return false;
    }

    /** Writes the tag as uncompressed binary NBT, encoded as Base64 text. */
    public static String encode(CompoundTag tag) {
        try {
            // Plain uncompressed NBT bytes. decode reads the same format back.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                NbtIo.write(tag, out);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException ex) {
            throw new IllegalStateException("could not encode creature data", ex);
        }
    }

    /**
     * Reverses encode. Bad Base64 or bad NBT gives null and a warning, not an exception. The read
     * has no size limit.
     */
    public static @org.jspecify.annotations.Nullable CompoundTag decode(String data) {
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return NbtIo.read(in, NbtAccounter.unlimitedHeap());
        } catch (IOException | IllegalArgumentException ex) {
            Fwip.LOGGER.warn("Fwip: unreadable stored creature data: {}", ex.toString());
            return null;
        }
    }

    /** Entity type named in the saved data, or null if there is none or it is
     *  unknown. Problems are discarded rather than logged. */
    public static @org.jspecify.annotations.Nullable EntityType<?> typeOf(
            @org.jspecify.annotations.Nullable CompoundTag tag
    ) {
        if (tag == null) return null;
        // Only the type id is read, so an empty registry access is enough here.
        return EntityType.by(TagValueInput.create(
                ProblemReporter.DISCARDING, RegistryAccess.EMPTY, tag)).orElse(null);
    }

    /** A spot to stand on near {@code start}, centred on its block, or {@code start}
     *  itself when none is found. */
    public static Vec3 standAt(ServerLevel level, Vec3 start, int height) {
        // A height below 1 is treated as 1.
        BlockPos spot = Trap2Util.standSpot(level, BlockPos.containing(start), 3, Math.max(1, height));
        // X and Z move to the block centre and Y stays at the block floor: spot (4, 64, -2) gives
        // (4.5, 64, -1.5).
        return spot != null ? new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5) : start;
    }

    public static boolean isPlayerLike(Entity e) {
        return e instanceof Player;
    }
}
