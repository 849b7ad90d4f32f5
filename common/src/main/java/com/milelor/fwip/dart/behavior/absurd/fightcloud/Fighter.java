package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;

/** One slot in a fight cloud: a summoned body or a player, their weapons and per-strike state. */
final class Fighter {
    /**
     * Slot number, used as the fighter's slot on the wire.
     */
    final int slot;
    final @Nullable LivingEntity body;    // the summoned mob (null for a player slot)
    final @Nullable UUID player;        // the slot's player (null for mobs)
    final List<ItemStack> weapons = new ArrayList<>();
    int phase;
    int wriggles;
    boolean lastJump;
    @Nullable DamageSource knockedOut;
    @Nullable TypedEntityData<EntityType<?>> visual;

    Fighter(int slot, @Nullable LivingEntity body, @Nullable UUID player) {
        this.slot = slot;
        this.body = body;
        this.player = player;
    }

    boolean isPlayer() { return player != null; }

    /** The living fighter - their summoned body, or the player if present and alive. */
    @Nullable LivingEntity living(ServerLevel level) {
        // A body is returned without an alive check; only a player is checked for being alive.
        if (body != null) return body;
        var p = level.getPlayerByUUID(player);
        return p != null && p.isAlive() ? p : null;
    }

    /** The player UUID an entity belongs to: its own for a player, its owner's for an ownable entity. */
    static @Nullable UUID ownerKey(LivingEntity e) {
        // Players are checked first and key on their own UUID.
        if (e instanceof Player p) return p.getUUID();
        // An ownable entity with no owner reference has no key.
        if (e instanceof OwnableEntity o && o.getOwnerReference() != null) {
            return o.getOwnerReference().getUUID();
        }
        return null;
    }

    /**
     * Same owner key, or the same team object. Two entities with neither an owner nor a team are
     * never on the same side.
     */
    static boolean sameSide(LivingEntity a, LivingEntity b) {
        UUID oa = ownerKey(a), ob = ownerKey(b);
        if (oa != null && oa.equals(ob)) return true;
        var ta = a.getTeam();
        var tb = b.getTeam();
        return ta != null && ta == tb;
    }

    /** The entity saved with its type id (decoded by {@link #detachedFrom}). Null if the entity
     *  refuses to save. */
    static @Nullable CompoundTag saveWithId(Entity e) {
        // Closing the collector logs any problems the save reported.
        try (var reporter = new ProblemReporter.ScopedCollector(e.problemPath(), Fwip.LOGGER)) {
            var out = TagValueOutput.createWithContext(reporter, e.registryAccess());
            // This uses save rather than saveWithoutId, so the tag keeps the type id that
            // detachedFrom needs.
            return e.save(out) ? out.buildResult() : null;
        }
    }

    /** Builds a living entity from a saved tag without adding it to the level, then re-applies its
     *  equipment modifiers. Null if the tag can't be decoded or isn't a living entity. */
    static @Nullable LivingEntity detachedFrom(ServerLevel level, CompoundTag tag) {
        Optional<Entity> made;
        try (var reporter = new ProblemReporter.ScopedCollector(() -> "fight_cloud_fighter", Fwip.LOGGER)) {
            // Decoding failures surface as runtime exceptions, caught below.
            made = EntityType.create(TagValueInput.create(reporter, level.registryAccess(), tag), level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        } catch (RuntimeException ex) {
            // A mob that won't decode costs the cloud one fighter, not the whole fight.
            Fwip.LOGGER.warn("Fwip: a fight cloud could not restore a fighter: {}", ex.toString());
            return null;
        }
        // A tag that decodes to a non-living entity gives null.
        if (!made.isEmpty() && made.get() instanceof LivingEntity living) {
            // Transient modifiers are not saved, so gear bonuses must be applied again after a
            // rebuild.
            applyEquipmentModifiers(living);
            return living;
        }
        return null;
    }

    /** Applies each equipped item's attribute modifiers as transient modifiers, replacing any with the
     *  same id. */
    static void applyEquipmentModifiers(LivingEntity e) {
        for (var slot : EquipmentSlot.values()) {
            var stack = e.getItemBySlot(slot);
            if (!stack.isEmpty()) stack.forEachModifier(slot, (attribute, modifier) -> {
                var inst = e.getAttributes().getInstance(attribute);
                if (inst != null) {
                    // An id already present would make the add throw, so remove first. Running
                    // this twice leaves one copy.
                    inst.removeModifier(modifier.id());
                    inst.addTransientModifier(modifier);
                }
            });
        }
    }
}
