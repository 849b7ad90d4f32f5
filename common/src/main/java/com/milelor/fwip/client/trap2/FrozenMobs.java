package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.trap.AmberMob;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

/**
 * Draws a mob from its stored data. Each (data, pose) pair is built into an entity once, extracted
 * into an {@link EntityRenderState}, and that state is cached in a bounded LRU map.
 * Nothing is added to a level.
 */
public final class FrozenMobs {

    private FrozenMobs() {
    }

    /**
     * Equality comes from the record's components, so a null pose and each distinct pose are
     * cached separately.
     */
    private record Key(TypedEntityData<EntityType<?>> data, AmberMob.@Nullable Pose pose) {
    }

    /** Distinct (data, pose) pairs kept cached - past this the least recently used is dropped. */
    private static final int MAX = 64;

    /**
     * A cached result for one key. A null {@code state} records that the mob could not be built,
     * so the failure is not retried every frame in the same level.
     */
    private static final class Entry {
        final ClientLevel level;
        final @Nullable EntityRenderState state;
        final float width;
        final float height;

        Entry(ClientLevel level, @Nullable EntityRenderState state, float width, float height) {
            this.level = level;
            this.state = state;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Access order makes get refresh an entry's recency; removeEldestEntry runs after each put, so
     * at most MAX entries remain. The map is unsynchronized, so all calls must come from one
     * thread.
     */
    private static final Map<Key, Entry> CACHE =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, FrozenMobs.Entry> eldest) {
                    return size() > MAX;
                }
            };

    /** Drops every cached mob. */
    static void clear() {
        CACHE.clear();
    }

    /** A drawable mob plus its bounding box size, so a caller can fit it into a frame. */
    public record Frozen(EntityRenderState state, float width, float height) {
    }

    /** The drawable form of a stored mob in the given pose, or null if there is no level or it cannot be built. */
    public static @Nullable Frozen get(TypedEntityData<EntityType<?>> data, AmberMob.@Nullable Pose pose) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Key key = new Key(data, pose);
        Entry e = CACHE.get(key);
        // Entries built for another level are rebuilt.
        if (e == null || e.level != level) {
            e = build(level, data, pose);
            // A failed build is stored as an entry with a null state, so the next frame returns
            // null without retrying.
            CACHE.put(key, e != null ? e : new Entry(level, null, 0, 0));
            if (e == null) {
                return null;
            }
        }
        return e.state == null ? null : new Frozen(e.state, e.width, e.height);
    }

    private static @Nullable Entry build(ClientLevel level, TypedEntityData<EntityType<?>> data,
            AmberMob.@Nullable Pose pose) {
        Entity entity;
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(() -> "frozen_mob", Fwip.LOGGER)) {
            entity = EntityType.create(data.type(),
                            TagValueInput.create(reporter, level.registryAccess(), data.copyTagWithoutId()),
                            level, EntitySpawnReason.LOAD)
                    .orElse(null);
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug("Fwip: can't show a stored {}: {}", data.type(), ex.toString());
            return null;
        }
        if (entity == null) {
            return null;
        }

        // Negative ids, counting down, so these entities never share an id with a real one.
        entity.setId(nextId--);

        entity.setPos(0, 0, 0);
        // Previous position and rotations are set equal to the current ones so extraction at any
        // partial tick gives the same pose.
        entity.xo = entity.yo = entity.zo = 0.0;
        if (pose != null) {
            entity.setYRot(pose.bodyYaw());
            entity.yRotO = pose.bodyYaw();
            entity.setXRot(pose.pitch());
            entity.xRotO = pose.pitch();
            entity.tickCount = (int) pose.age();
            if (entity instanceof LivingEntity living) {
                living.yBodyRot = living.yBodyRotO = pose.bodyYaw();
                living.yHeadRot = living.yHeadRotO = pose.headYaw();
                living.walkAnimation.stop();
                // Advance the walk cycle to the stored position, then set the stored speed.
                living.walkAnimation.setSpeed(pose.walkPos());
                living.walkAnimation.update(pose.walkPos(), 1.0f, 1.0f);
                living.walkAnimation.setSpeed(pose.walkSpeed());
            }
        } else if (entity instanceof LivingEntity living) {
            living.yBodyRot = living.yBodyRotO = entity.getYRot();
            living.yHeadRot = living.yHeadRotO = entity.getYRot();
        }

        EntityRenderState state;
        try {
            state = dispatcher().extractEntity(entity, 1f);
        } catch (RuntimeException ex) {
            Throwable root = ex;
            // Walks to the innermost cause; the self-reference check stops a cause chain that
            // points at itself.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            Fwip.LOGGER.warn("Fwip: can't draw a stored {} ({})", data.type(), root.toString(), root);
            return null;
        }
        // The state is a copy; clear everything that should not show on a frozen mob.
        state.nameTag = null;
        state.scoreText = null;
        state.shadowPieces.clear();
        state.shadowRadius = 0;
        state.leashStates = null;
        state.displayFireAnimation = false;
        state.outlineColor = 0;
        // Position is zeroed because submit draws at the pose stack's origin with a zero offset.
        state.z = 0;
        state.y = 0;
        state.x = 0;
        if (state instanceof LivingEntityRenderState living) {
            living.hasRedOverlay = false;
            living.deathTime = 0;
            if (pose != null) {
                living.bodyRot = pose.bodyYaw();
                // Head yaw is stored relative to the body and wrapped: head 350 with body 10 gives
                // 340, wrapped to -20.
                living.yRot = Mth.wrapDegrees(pose.headYaw() - pose.bodyYaw());
                living.xRot = pose.pitch();
                living.walkAnimationPos = pose.walkPos();
                living.walkAnimationSpeed = pose.walkSpeed();
                living.ageInTicks = pose.age();
            } else {
                // With no stored pose the mob is shown standing still.
                living.walkAnimationSpeed = 0;
            }
        }
        return new Entry(level, state, entity.getBbWidth(), entity.getBbHeight());
    }

    /** Next id for a built entity; only ever decremented. */
    private static int nextId = -1_000_000;

    /** Camera state passed to the dispatcher when submitting a frozen mob. */
    private static final CameraRenderState NO_CAMERA = new CameraRenderState();

    static EntityRenderDispatcher dispatcher() {
        return Minecraft.getInstance().getEntityRenderDispatcher();
    }

    /** Submits a frozen mob at the pose stack's origin with the given light. */
    public static void submit(Frozen f, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        // The cached state is shared by every caller with the same key, so light is overwritten on
        // each submit before drawing.
        f.state().lightCoords = light;
        dispatcher().submit(f.state(), NO_CAMERA, 0, 0, 0, poseStack, collector);
    }
}
