package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipTags;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Math, entity classification and serialisation shared between the tripwire components.
 */
public final class Trap2Util {

    private Trap2Util() {}

    // -----------------------------------------------------------------------------------------
    // Entity classification: which entities a tripwire reacts to.
    // -----------------------------------------------------------------------------------------

    /** Entities a tripwire must never react to. */
    public static boolean neverTarget(LivingEntity e) {
        if (e instanceof Player) {
            return true;
        }
        if (e instanceof AbstractVillager || e instanceof IronGolem || e instanceof ArmorStand) {
            return true;
        }
        // TripwireCord implements TemporaryEntity, so a cord never reacts to another cord.
        if (e instanceof TemporaryEntity) {
            return true;
        }
        // Any tamed entity with an owner is excluded, whoever the owner is.
        if (e instanceof OwnableEntity o && o.getOwnerReference() != null) {
            return true;
        }
        return e.is(FwipTags.DART_NEVER_TARGET);
    }

    public static boolean isHostileTarget(LivingEntity e) {
        // Dead and spectating entities, and everything neverTarget excludes, are rejected before
        // the Enemy check.
        if (!e.isAlive() || e.isSpectator() || neverTarget(e)) {
            return false;
        }
        if (!(e instanceof Enemy)) {
            return false;
        }
        // Matryoshka minis are never targets.
        return !MatryoshkaDart.isMini(e);
    }

    public static boolean isPetOf(LivingEntity e, @Nullable Entity owner) {
        // Null owner or unowned entity gives false. Owners are compared by UUID, not by instance.
        return owner != null && e instanceof OwnableEntity o
                && o.getOwnerReference() != null
                && owner.getUUID().equals(o.getOwnerReference().getUUID());
    }

    // -----------------------------------------------------------------------------------------
    // Maths
    // -----------------------------------------------------------------------------------------

    /**
     * A foot position where an entity {@code height} blocks tall can stand, near {@code start}.
     * Steps up at most two blocks to get clear, then searches at most {@code maxDown} blocks down
     * for something solid or fluid underneath. Returns null if no such spot is found.
     */
    public static @Nullable BlockPos standSpot(ServerLevel level, BlockPos start, int maxDown, int height) {
        BlockPos.MutableBlockPos p = start.mutable();

        // Step up, at most two blocks, while the column is obstructed.
        for (int up = 0; up < 2 && !fits(level, p, height); up++) {
            p.move(Direction.UP);
        }
        // The loop can reach its bound while still blocked, so the column is checked once more
        // here.
        if (!fits(level, p, height)) {
            return null; // still obstructed
        }

        // Runs maxDown + 1 times. With maxDown 0, only support directly under the start counts. A
        // negative maxDown always gives null.
        for (int i = 0; i <= maxDown; i++) {
            BlockPos below = p.below();
            BlockState b = level.getBlockState(below);
            if (!b.getCollisionShape(level, below).isEmpty() || !b.getFluidState().isEmpty()) {
                return p.immutable();
            }
            // Keeps the current spot rather than moving into a column that does not fit, for
            // example one reaching an unloaded block.
            if (!fits(level, below, height)) {
                return p.immutable();
            }
            p.move(Direction.DOWN);
        }
        return null;
    }

    /**
     * A height of 0 or less always fits. Unloaded blocks count as obstructed.
     */
    private static boolean fits(ServerLevel level, BlockPos p, int height) {
        for (int y = 0; y < height; y++) {
            BlockPos q = p.above(y);
            if (!level.isLoaded(q) || !level.getBlockState(q).getCollisionShape(level, q).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Horizontal unit direction from one point to another, defaulting along X when there is no horizontal offset. */
    public static Vec3 flatDir(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        // A squared length under 1.0E-6 means less than 0.001 blocks of horizontal offset, too
        // small to normalise reliably.
        return d.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : d.normalize();
    }

    // -----------------------------------------------------------------------------------------
    // Serialisation
    // -----------------------------------------------------------------------------------------

    public static CompoundTag save(Entity e) {
        // The collector is closed when the try block exits, after the entity is written.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
                e.problemPath(), Fwip.LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, e.registryAccess());
            e.saveWithoutId(out);
            return out.buildResult();
        }
    }

    /** A copy of the tag without UUID, passengers, leash and root vehicle, ready to spawn again. */
    public static CompoundTag forRespawn(CompoundTag tag) {
        // Works on a copy so the caller's tag is left unchanged. Dropping UUID lets the respawned
        // entity get a new one instead of reusing the saved entity's.
        CompoundTag t = tag.copy();
        t.remove("UUID");
        t.remove("Passengers");
        t.remove("leash");
        t.remove("RootVehicle");
        return t;
    }

    /**
     * False when either side is null.
     */
    public static boolean sameId(@Nullable UUID a, @Nullable Entity b) {
        return a != null && b != null && a.equals(b.getUUID());
    }
}
