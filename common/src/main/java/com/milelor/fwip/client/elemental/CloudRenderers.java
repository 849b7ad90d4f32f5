package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.elemental.InkCloud;
import com.milelor.fwip.dart.behavior.elemental.SporeCloud;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The ink and spore clouds, which are pure data on the server, drawn as a drift of camera-facing
 * puffs scattered through the cloud's sphere. The puffs fade in over the first ticks and out over
 * the last second of the cloud's life.
 */
public final class CloudRenderers {
    private CloudRenderers() {}

    public static final class State extends EntityRenderState {
        /** the sphere's radius */
        float radius;
        /** {@code age + partial}, in ticks */
        float age;
        /** the cloud's full life, in ticks */
        int life;
        /** per-instance salt, so two clouds scatter differently */
        int seed;
        /** an ink cloud burst under water */
        boolean water;
    }

    /** Ticks the puffs take to fade in. */
    private static final float FADE_IN = 6.0F;
    /** Ticks before the end of life over which the puffs fade out. */
    private static final float FADE_OUT = 20.0F;

    /** Shared scatter and fade; the subclasses choose the look of one puff. */
    abstract static class Cloud<T extends Entity> extends EntityRenderer<T, State> {
        Cloud(EntityRendererProvider.Context context) {
            super(context);
            // Clouds cast no shadow.
            shadowRadius = 0.0F;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        /** The sphere, not the entity's box: an underwater cloud outgrows its box. */
        @Override
        protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
            float r = radius(entity);
            Vec3 c = entity.position();
            return new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
        }

        abstract float radius(T entity);

        /** The puff's sheet (four frames side by side). */
        abstract RenderType type(State s);

        /** How many puffs a cloud of this radius shows. */
        abstract int puffs(State s);

        /** The puff's edge length in blocks, for noise {@code n} in [0, 1). */
        abstract float size(State s, float n);

        /** The puff's colour at full opacity {@code alpha}. */
        abstract int color(State s, int alpha);

        /** The puff's drift away from its home point, in blocks. */
        abstract void drift(State s, int i, float[] out);

        @Override
        public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
            // Fade in from 0 and out over the last FADE_OUT ticks; a spent cloud draws nothing.
            float fade = Math.min(1.0F, s.age / FADE_IN) * Mth.clamp((s.life - s.age) / FADE_OUT, 0.0F, 1.0F);
            int alpha = Mth.floor(255.0F * fade);
            if (alpha <= 4) {
                return;
            }
            RenderType type = type(s);
            int color = color(s, alpha);
            float[] d = new float[3];
            int n = puffs(s);
            for (int i = 0; i < n; i++) {
                // A uniform point in the sphere: a random direction, and a cube-root radius so
                // the puffs do not crowd the middle. 0.8 keeps the puffs' edges inside.
                float yaw = SwarmRenderer.rnd(s.seed, i, 11) * Mth.TWO_PI;
                float cosPitch = SwarmRenderer.rnd(s.seed, i, 12) * 2.0F - 1.0F;
                float sinPitch = Mth.sqrt(1.0F - cosPitch * cosPitch);
                float dist = s.radius * 0.8F * (float) Math.cbrt(SwarmRenderer.rnd(s.seed, i, 13));
                drift(s, i, d);
                float x = Mth.cos(yaw) * sinPitch * dist + d[0];
                float y = cosPitch * dist + d[1];
                float z = Mth.sin(yaw) * sinPitch * dist + d[2];
                int frame = (int) (SwarmRenderer.rnd(s.seed, i, 14) * 4.0F);
                boolean flip = SwarmRenderer.rnd(s.seed, i, 15) < 0.5F;
                SwarmRenderer.sprite(poseStack, collector, camera, type, x, y, z,
                        size(s, SwarmRenderer.rnd(s.seed, i, 16)), frame, flip, color, s.lightCoords);
            }
            super.submit(s, poseStack, collector, camera);
        }
    }

    /** The ink cloud: large, dark, slowly churning puffs; bluer under water. */
    public static final class Ink extends Cloud<InkCloud> {
        private static final Identifier TEXTURE = Fwip.id("textures/entity/elemental/ink_cloud.png");

        public Ink(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public void extractRenderState(InkCloud cloud, State state, float partialTick) {
            super.extractRenderState(cloud, state, partialTick);
            state.radius = cloud.radius();
            state.age = cloud.age() + partialTick;
            state.life = cloud.life();
            state.seed = cloud.getId() * 7919;
            state.water = cloud.underwater();
        }

        @Override
        float radius(InkCloud cloud) {
            return cloud.radius();
        }

        @Override
        RenderType type(State s) {
            return RenderTypes.entityTranslucent(TEXTURE);
        }

        @Override
        int puffs(State s) {
            // About 2 per square block of radius: 18 at the default 3, capped at 48.
            return Mth.clamp(Math.round(s.radius * s.radius * 2.0F), 6, 48);
        }

        @Override
        float size(State s, float n) {
            // 1.2 to 2.0 blocks at the default radius of 3, growing with the cloud.
            return (1.2F + n * 0.8F) * s.radius / 3.0F;
        }

        @Override
        int color(State s, int alpha) {
            // Ink is never fully opaque, so shapes inside still show faintly.
            int a = alpha * 220 / 255;
            return s.water ? ARGB.color(a, 24, 30, 52) : ARGB.color(a, 22, 20, 28);
        }

        @Override
        void drift(State s, int i, float[] out) {
            // A slow churn, each puff on its own phase.
            float p = SwarmRenderer.rnd(s.seed, i, 17) * Mth.TWO_PI;
            out[0] = Mth.sin(s.age * 0.04F + p) * 0.3F;
            out[1] = Mth.sin(s.age * 0.03F + p * 2.0F) * 0.15F;
            out[2] = Mth.cos(s.age * 0.04F + p) * 0.3F;
        }
    }

    /** The spore cloud: small, pale green puffs that swirl and slowly rise. */
    public static final class Spores extends Cloud<SporeCloud> {
        private static final Identifier TEXTURE = Fwip.id("textures/entity/elemental/spore_cloud.png");

        public Spores(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public void extractRenderState(SporeCloud cloud, State state, float partialTick) {
            super.extractRenderState(cloud, state, partialTick);
            state.radius = cloud.radius();
            state.age = cloud.age() + partialTick;
            state.life = cloud.life();
            state.seed = cloud.getId() * 7919;
            state.water = false;
        }

        @Override
        float radius(SporeCloud cloud) {
            return cloud.radius();
        }

        @Override
        RenderType type(State s) {
            return RenderTypes.entityTranslucent(TEXTURE);
        }

        @Override
        int puffs(State s) {
            // Smaller puffs, so more of them: 27 at the default radius of 3, capped at 64.
            return Mth.clamp(Math.round(s.radius * s.radius * 3.0F), 8, 64);
        }

        @Override
        float size(State s, float n) {
            return 0.5F + n * 0.4F;
        }

        @Override
        int color(State s, int alpha) {
            return ARGB.color(alpha * 170 / 255, 196, 214, 120);
        }

        @Override
        void drift(State s, int i, float[] out) {
            // A swirl around the vertical axis plus a slow rise that wraps within 0.6 blocks.
            float p = SwarmRenderer.rnd(s.seed, i, 17) * Mth.TWO_PI;
            float w = 0.05F + SwarmRenderer.rnd(s.seed, i, 18) * 0.05F;
            out[0] = Mth.sin(s.age * w + p) * 0.4F;
            out[1] = (s.age * 0.01F + SwarmRenderer.rnd(s.seed, i, 19) * 0.6F) % 0.6F - 0.3F;
            out[2] = Mth.cos(s.age * w + p) * 0.4F;
        }
    }
}
