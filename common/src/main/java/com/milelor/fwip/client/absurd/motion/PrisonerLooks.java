package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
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

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Builds and caches render states for photographed mobs. Each stored mob is
 * recreated client-side once, stripped of name tags, shadows, leashes, fire
 * and hurt flashes, and measured; every frame its body yaw and walk phase are
 * set and it is submitted through the entity render dispatcher.
 */
final class PrisonerLooks {
    private PrisonerLooks() {}

    static final class Look {
        final ClientLevel level;
        final @Nullable EntityRenderState state; // null: the mob couldn't be built or drawn
        final float width;   // walking width, clamped around the hitbox width
        final float slack;   // extra a turning body steps outside it
        final float height;

        Look(ClientLevel level, @Nullable EntityRenderState state, float width, float slack, float height) {
            this.level = level;
            this.state = state;
            this.width = width;
            this.slack = slack;
            this.height = height;
        }
    }

    // oldest looks age out; eviction only costs a rebuild
    private static final int MAX = 48;

    /**
     * Counts down from -2,000,000 so each rebuilt mob gets a distinct negative id.
     */
    private static int nextId = -2_000_000;
    private static final CameraRenderState NO_CAMERA = new CameraRenderState();

    // access-ordered: get() marks an entry used, eldest evicted past MAX
    private static final Map<TypedEntityData<EntityType<?>>, Look> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<TypedEntityData<EntityType<?>>, Look> eldest) {
            return size() > MAX;
        }
    };

    static void clear() {
        CACHE.clear();
    }

    /** The prisoner's look, or null if there is no level or the mob can't be drawn. */
    static @Nullable Look get(TypedEntityData<EntityType<?>> data) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        Look l = CACHE.get(data);
        // Looks keep the level they were built in, so after a level change they are rebuilt.
        if (l == null || l.level != level) {
            l = build(level, data);
            // Failed builds are cached too, with a null state, so a mob that can't be built isn't
            // retried every frame until it is evicted or the level changes.
            CACHE.put(data, l);
        }
        return l.state == null ? null : l;
    }

    private static Look build(ClientLevel level, TypedEntityData<EntityType<?>> data) {
        Entity entity;
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(() -> "photo_prisoner", Fwip.LOGGER)) {
            entity = EntityType.create(data.type(),
                    TagValueInput.create(reporter, level.registryAccess(), data.copyTagWithoutId()),
                    level, EntitySpawnReason.LOAD).orElse(null);
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug("Fwip: can't show a photographed {}: {}", data.type(), ex.toString());
            return new Look(level, null, 0, 0, 0);
        }
        if (entity == null) return new Look(level, null, 0, 0, 0);

        entity.setId(nextId--);
        entity.setPos(0, 0, 0);
        // Old positions and rotations are zeroed as well, so interpolation at any partial tick
        // stays at the origin, facing ahead.
        entity.zo = entity.yo = entity.xo = 0;
        entity.setYRot(0);
        entity.yRotO = 0;
        entity.setXRot(0);
        entity.xRotO = 0;
        // facing straight ahead, not hurt, not dying
        if (entity instanceof LivingEntity l) {
            l.yBodyRot = l.yBodyRotO = 0;
            l.yHeadRot = l.yHeadRotO = 0;
            l.hurtTime = l.deathTime = 0;
        }
        EntityRenderState state;
        try {
            state = dispatcher().extractEntity(entity, 1f);
        } catch (RuntimeException ex) {
            // a mob that fails to extract is skipped rather than breaking the frame
            Fwip.LOGGER.debug("Fwip: can't draw a photographed {}: {}", data.type(), ex.toString());
            return new Look(level, null, 0, 0, 0);
        }
        // strip everything that doesn't belong inside a photo
        state.nameTag = null;
        state.scoreText = null;
        state.shadowPieces.clear();
        state.shadowRadius = 0;
        state.leashStates = null;
        state.displayFireAnimation = false;
        state.outlineColor = 0;
        // The position is zeroed so the state draws at the pose stack's origin.
        state.z = state.y = state.x = 0;
        if (state instanceof LivingEntityRenderState ls) {
            ls.hasRedOverlay = false;
            ls.deathTime = 0;
        }
        float[] profile = profile(entity, state);
        return new Look(level, state, profile[0], profile[1], entity.getBbHeight());
    }

    /**
     * The width the posed model spans when seen at the walking yaw, and the
     * slack its off-centre extent adds, measured by projecting every cube corner
     * of the set-up model. Falls back to a guess from the hitbox width.
     */
    private static float[] profile(Entity entity, EntityRenderState state) {
        // Fallback from the hitbox: a 0.6-wide mob gives width 0.96 and slack 0.12.
        float[] guess = {entity.getBbWidth() * 1.6f, entity.getBbWidth() * 0.2f};
        try {
            if (!(dispatcher().getRenderer(entity) instanceof LivingEntityRenderer<?, ?, ?> renderer)
                    || !(state instanceof LivingEntityRenderState)) return guess;
            EntityModel model = renderer.getModel();
            // The model is posed from the state first, so the cubes are measured in the pose they
            // are drawn in.
            model.setupAnim(state);
            // Running min/max of x, y and z, in that order.
            float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
            Vector3f v = new Vector3f();
            model.root().visit(new PoseStack(), (pose, path, index, cube) -> {
                // Bits 0, 1 and 2 of i pick min or max on x, y and z, covering all eight corners.
                // Dividing by 16 turns model pixels into blocks.
                for (int i = 0; i < 8; i++) {
                    pose.pose().transformPosition(
                            (((i & 1) == 0 ? cube.minX : cube.maxX) / 16f),
                            (((i & 2) == 0 ? cube.minY : cube.maxY) / 16f),
                            (((i & 4) == 0 ? cube.minZ : cube.maxZ) / 16f), v);
                    b[0] = Math.min(b[0], v.x); b[1] = Math.max(b[1], v.x);
                    b[2] = Math.min(b[2], v.y); b[3] = Math.max(b[3], v.y);
                    b[4] = Math.min(b[4], v.z); b[5] = Math.max(b[5], v.z);
                }
            });
            float tall = b[3] - b[2];
            // Written as !(tall > 0.01) so a NaN height also falls back.
            if (!(tall > 0.01f) || b[1] < b[0] || b[5] < b[4]) return guess;
            // Scales model measurements to the hitbox height, e.g. a 1.5-tall model for a 1.8
            // hitbox gives 1.2.
            float size = entity.getBbHeight() / tall; // the projection is in model units
            float width = (b[1] - b[0]) * size;
            float length = (b[5] - b[4]) * size;
            // how far the model's centre sits off its origin, seen at the walking yaw
            float slack = Math.abs(b[4] + b[5]) * 0.5f * size * 0.9063f + Math.abs(b[0] + b[1]) * 0.5f * size * 0.4226f;
            // The seen width is kept between half and three times the hitbox width.
            float wide = Mth.clamp(length * 0.9063f + width * 0.4226f,
                    entity.getBbWidth() * 0.5f, entity.getBbWidth() * 3f);
            // Slack is capped at half the seen width.
            return new float[] {wide, Math.min(slack, wide * 0.5f)};
        } catch (RuntimeException ex) {
            return guess;
        }
    }

    static EntityRenderDispatcher dispatcher() {
        return Minecraft.getInstance().getEntityRenderDispatcher();
    }

    static void submit(Look look, PoseStack poseStack, SubmitNodeCollector collector, int light,
                       float bodyYaw, float walkPos, float walkSpeed, float age) {
        EntityRenderState s = look.state;
        if (s == null) return;
        s.lightCoords = light;
        s.ageInTicks = age;
        if (s instanceof LivingEntityRenderState ls) {
            ls.bodyRot = bodyYaw;        // body turned toward its walk,
            ls.yRot = 0;                 // head straight ahead of it
            ls.xRot = 0;
            ls.walkAnimationPos = walkPos;
            ls.walkAnimationSpeed = walkSpeed;
        }
        // Zero offsets: placement comes entirely from the pose stack.
        dispatcher().submit(s, NO_CAMERA, 0, 0, 0, poseStack, collector);
    }

    /** Submits an already posed state as it is; not cached. */
    static void submitState(EntityRenderState s, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        s.lightCoords = light;
        dispatcher().submit(s, NO_CAMERA, 0, 0, 0, poseStack, collector);
    }

}
