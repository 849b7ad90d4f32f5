package com.milelor.fwip.client.absurd.fightcloud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudRosterPayload;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.stuck.BodyPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// The fighter catalogue. Every captured body resolves its renderer, model and texture once,
/// and each of its limb bones becomes a separately drawn part. Bodies without usable bones are
/// drawn whole through the entity render dispatcher instead.
final class FighterLooks {
    private FighterLooks() {}

    /// The kinds of limb a fighter part can be.
    enum Kind {
        ARM,
        LEG,
        HEAD,
        TAIL,
        TENTACLE,
        WING;

        /**
         * `Locale.ROOT` keeps the id the same whatever the default locale is.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /// One limb of a fighter: its model `part`, the unit direction from the pivot toward its
    /// cubes (in model units, y-down), and the part's reach along that direction in blocks.
    static final class Part {
        final Kind kind;
        final ModelPart part;
        final Vector3f axis;
        final float length;
        /// Which side of the body the part is on.
        final boolean leftSide;
        /// The model drawing this part, built once on first submit.
        @Nullable
        PokeModel model;

        Part(Kind kind, ModelPart part, Vector3f axis, float length, boolean leftSide) {
            this.kind = kind;
            this.part = part;
            this.axis = axis;
            this.length = length;
            this.leftSide = leftSide;
        }
    }

    /// A model rooted at a single limb part, always drawn visible.
    static final class PokeModel extends Model<Unit> {
        PokeModel(ModelPart part, Function<Identifier, RenderType> type) {
            super(part, type);
        }

        @Override
        public void setupAnim(Unit state) {
            super.setupAnim(state);
            // The root is forced visible after the base setup, so a part hidden in the entity's
            // own model still draws.
            root().visible = true;
        }
    }

    /// One cast fighter: its captured identity plus, once built, the renderer, its render
    /// state and the limb catalogue.
    static final class Look {
        final int slot;
        final int liveId;
        @Nullable
        final TypedEntityData<EntityType<?>> data;
        ItemStack weapon;
        final float startX;
        final float startY;
        final float startZ;
        @Nullable
        Entity entity;
        /// The living renderer — null when the entity has none.
        @Nullable
        LivingEntityRenderer<?, ?, ?> renderer;
        @Nullable
        LivingEntityRenderState state;
        /// The whole-body fallback's state, extracted once.
        @Nullable
        EntityRenderState fallbackState;
        @Nullable
        EntityModel<?> model;
        @Nullable
        Identifier texture;
        final List<Part> parts = new ArrayList<>();
        boolean built;
        boolean failed;
        final ItemStackRenderState weaponState = new ItemStackRenderState();
        /// The weapon stack changed: its render state is rebuilt on next submit.
        boolean weaponDirty = true;
        long hurtUntil;

        Look(FightCloudRosterPayload.Entry e) {
            slot = e.slot();
            liveId = e.liveId();
            // Absent captured data is stored as null.
            data = e.data().orElse(null);
            weapon = e.weapon();
            startX = e.startX();
            startY = e.startY();
            startZ = e.startZ();
        }

        /// This fighter is drawn whole, having no parts.
        boolean fallback() {
            return built && !failed && parts.isEmpty() && fallbackState != null;
        }

        /// Whether there is anything to draw for this fighter.
        boolean drawable() {
            return built && !failed && (!parts.isEmpty() || fallbackState != null);
        }

        /// A random part of the given kind, or null when the fighter has none.
        @Nullable
        Part pick(Kind preferred, RandomSource r) {
            // A new list is built on every call. Each matching part is equally likely: with two
            // arms, each has a 1 in 2 chance.
            List<Part> of = new ArrayList<>();
            for (Part p : parts) {
                if (p.kind == preferred) of.add(p);
            }
            if (of.isEmpty()) return null;
            return of.get(r.nextInt(of.size()));
        }
    }

    /// Ids for entities parsed here count down from a negative start.
    private static int nextId = -2_000_000;

    /// Build a look's renderer and limb catalogue; runs only once per look.
    static void build(Look look) {
        if (look.built) return;
        // `built` is set first so that a failure, including a thrown exception, is never retried.
        look.built = true;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            look.failed = true;
            return;
        }
        try {
            Entity e;
            // A non-negative id names an entity in the client level. If it is gone, `e` is null
            // and the look fails.
            if (look.liveId >= 0) {
                // A live instance already in the level.
                e = level.getEntity(look.liveId);
            } else if (look.data != null) {
                // A throwaway instance parsed from the captured data.
                try (
                    ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
                        () -> "fight_cloud_look",
                        Fwip.LOGGER)) {
                    e = EntityType.create(
                        look.data.type(),
                        TagValueInput.create(
                            reporter,
                            level.registryAccess(),
                            look.data.copyTagWithoutId()),
                        level,
                        EntitySpawnReason.LOAD).orElse(null);
                }
                if (e != null) {
                    // The parsed body is never spawned: give it a fresh id and zero its
                    // position and rotations.
                    e.setId(nextId--);
                    // Old positions and rotations are zeroed as well, so interpolating between old
                    // and current values stays at the origin.
                    e.setPos(0, 0, 0);
                    e.xo = e.yo = e.zo = 0;
                    if (e instanceof LivingEntity l) {
                        l.yBodyRot = l.yBodyRotO = l.yHeadRot = l.yHeadRotO = 0;
                    }
                }
            } else {
                e = null;
            }
            if (e == null) {
                look.failed = true;
                return;
            }
            look.entity = e;
            // Only a living renderer paired with a living entity yields parts. Everything else
            // goes to the fallback below.
            EntityRenderer<?, ?> r = mc.getEntityRenderDispatcher().getRenderer(e);
            if (r instanceof LivingEntityRenderer<?, ?, ?> lr && e instanceof LivingEntity living) {
                look.renderer = lr;
                look.state = extract(lr, living);
                look.model = lr.getModel();
                look.texture = texture(lr, look.state);
                findParts(look, look.model, e.getType());
            }
            // This is also reached when a living model gives no usable bones.
            if (look.parts.isEmpty()) {
                // Whole-body fallback: no parts were found, so the entity's full render state
                // is extracted once here and drawn by `submitFallback`.
                var s = mc.getEntityRenderDispatcher().extractEntity(e, 1.0F);
                s.nameTag = null;
                s.shadowPieces.clear();
                s.shadowRadius = 0;
                // The world position is cleared, so placement comes from the pose stack alone.
                s.x = s.y = s.z = 0;
                look.fallbackState = s;
            }
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug(
                "Fwip: a fight cloud can't show fighter {}: {}",
                look.data != null ? look.data.type() : look.liveId,
                ex.toString());
            look.failed = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static LivingEntityRenderState extract(LivingEntityRenderer lr, LivingEntity e) {
        // The cast is raw because the renderer's type parameters are unknown here.
        var s = (LivingEntityRenderState) lr.createRenderState(e, 1.0F);
        // No name tag, no red hurt tint, no death pose.
        s.nameTag = null;
        s.hasRedOverlay = false;
        s.deathTime = 0;
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Identifier texture(LivingEntityRenderer lr, LivingEntityRenderState s) {
        return lr.getTextureLocation(s);
    }

    private static void findParts(Look look, EntityModel<?> model, EntityType<?> type) {
        ModelBones bones = ModelBones.of(model, type);
        List<ModelPart> seen = new ArrayList<>();
        // Through `seen`, a bone listed under several kinds keeps the first one. The order is
        // head, left arm, right arm, left leg, right leg, tail, left wing, right wing, then
        // tentacles.
        addBone(look, seen, Kind.HEAD, bones.head(), false);
        for (ModelBones.Bone b : bones.candidates(BodyPart.LEFT_ARM))
            addBone(look, seen, Kind.ARM, b, true);
        for (ModelBones.Bone b : bones.candidates(BodyPart.RIGHT_ARM))
            addBone(look, seen, Kind.ARM, b, false);
        for (ModelBones.Bone b : bones.candidates(BodyPart.LEFT_LEG))
            addBone(look, seen, Kind.LEG, b, true);
        for (ModelBones.Bone b : bones.candidates(BodyPart.RIGHT_LEG))
            addBone(look, seen, Kind.LEG, b, false);
        for (ModelBones.Bone b : bones.candidates(BodyPart.TAIL))
            addBone(look, seen, Kind.TAIL, b, false);
        for (ModelBones.Bone b : bones.candidates(BodyPart.LEFT_WING))
            addBone(look, seen, Kind.WING, b, true);
        for (ModelBones.Bone b : bones.candidates(BodyPart.RIGHT_WING))
            addBone(look, seen, Kind.WING, b, false);
        // Tentacles: any bone with cubes whose name contains "tentacle".
        for (ModelBones.Bone b : bones.withCubes) {
            String n = b.name.toLowerCase(java.util.Locale.ROOT);
            // A tentacle bone already claimed above is skipped.
            if (n.contains("tentacle")) addBone(look, seen, Kind.TENTACLE, b, false);
        }
    }

    /// Add a bone as a part, once: its direction points toward the centre of its cubes, or
    /// along the box's longest axis when that centre sits near the pivot.
    private static void addBone(
        Look look,
        List<ModelPart> seen,
        Kind kind,
        ModelBones.@Nullable Bone b,
        boolean left) {
        // A null bone, or a part already added, is ignored.
        if (b == null || seen.contains(b.part)) return;
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) (Object) b.part).fwip$cubes();
        // Bones without cubes have no extent to measure and are skipped.
        if (cubes.isEmpty()) return;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        for (ModelPart.Cube c : cubes) {
            x0 = Math.min(x0, c.minX);
            y0 = Math.min(y0, c.minY);
            z0 = Math.min(z0, c.minZ);
            x1 = Math.max(x1, c.maxX);
            y1 = Math.max(y1, c.maxY);
            z1 = Math.max(z1, c.maxZ);
        }
        Vector3f centre = new Vector3f((x0 + x1) * 0.5F, (y0 + y1) * 0.5F, (z0 + z1) * 0.5F);
        Vector3f axis;
        // The threshold is squared: the centre must lie more than 0.5 model units from the pivot.
        // For a box spanning x -2..2, y 0..12, z -2..2, the centre is (0, 6, 0) and its squared
        // length is 36, so the axis is (0, 1, 0).
        if (centre.lengthSquared() > 0.25F) {
            axis = new Vector3f(centre).normalize();
        } else {
            // Pivot inside the mass: use the box's longest extent — down, back, or sideways.
            float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
            // Ties favour down, then back. A 4×4×4 cube centred on the pivot points down.
            axis =
                dy >= dx && dy >= dz
                    ? new Vector3f(0, -1, 0)
                    : dz >= dx ? new Vector3f(0, 0, -1) : new Vector3f(1, 0, 0);
        }
        // The reach is the farthest box corner measured along the axis.
        float reach = 0;
        // The reach starts at 0, so a box lying wholly behind the pivot gives 0 and is then
        // clamped. In the leg example, the farthest corner scores 12.
        for (float x : new float[] {
            x0, x1
        })
            for (float y : new float[] {
                y0, y1
            })
                for (float z : new float[] {
                    z0, z1
                })
                    reach = Math.max(reach, x * axis.x + y * axis.y + z * axis.z);
        seen.add(b.part);
        // Dividing by 16 turns model units into blocks, so 12 becomes 0.75. The floor is 0.1
        // block.
        look.parts.add(new Part(kind, b.part, axis, Math.max(0.1F, reach / 16.0F), left));
    }

    /// The uniform scale the renderer applies, read from the x column of a probed pose and
    /// multiplied by the state's scale.
    static float modelScale(Look look) {
        // Looks without a living renderer use a scale of 1.
        if (look.renderer == null || look.state == null) return 1.0F;
        com.mojang.blaze3d.vertex.PoseStack probe = new com.mojang.blaze3d.vertex.PoseStack();
        ((LivingEntityRendererInvoker) (Object) look.renderer).fwip$scale(look.state, probe);
        // A direction ignores translation. Reading only the x column assumes the scale is uniform.
        // For example, a renderer scale of 0.5 and a state scale of 2 give 1.0.
        Vector3f v = probe.last().pose().transformDirection(new Vector3f(1, 0, 0));
        return v.length() * look.state.scale;
    }

    /// Scratch rotation for undoing a part's initial pose in `submitPart`.
    private static final Quaternionf SCRATCH = new Quaternionf();

    /// Submit one limb part: rotated so its axis points up, scaled like the entity, and with
    /// its own initial pose undone so it sits on the origin.
    static void submitPart(
        com.mojang.blaze3d.vertex.PoseStack ps,
        net.minecraft.client.renderer.SubmitNodeCollector collector,
        Look look,
        Part part,
        int light,
        int overlay) {
        // Fallback-only looks submit no parts.
        if (look.renderer == null || look.state == null || look.model == null || look.texture == null)
            return;
        // Vertices see these operations in reverse order: the initial pose is undone first, then
        // the renderer scale, the flip, the entity scale and finally the rotation.
        ps.pushPose();
        // Align the part's axis with +y; the model's y-down flip is applied below.
        Vector3f flipped = new Vector3f(-part.axis.x, -part.axis.y, part.axis.z);
        ps.rotate(new Quaternionf().rotationTo(flipped, new Vector3f(0, 1, 0)));
        // The entity's scale, the model's flip, then the renderer's own scale.
        float s = look.state.scale;
        ps.scale(s, s, s);
        ps.scale(-1.0F, -1.0F, 1.0F);
        ((LivingEntityRendererInvoker) (Object) look.renderer).fwip$scale(look.state, ps);
        // Undo the initial pose: inverse scale, conjugate ZYX rotation, then un-translate.
        PartPose init = part.part.getInitialPose();
        if (init.xScale() != 1.0F || init.yScale() != 1.0F || init.zScale() != 1.0F) {
            // `nonZero` keeps a zero scale from dividing by zero.
            ps.scale(1.0F / nonZero(init.xScale()), 1.0F / nonZero(init.yScale()), 1.0F / nonZero(init.zScale()));
        }
        if (init.xRot() != 0 || init.yRot() != 0 || init.zRot() != 0)
            ps.rotate(SCRATCH.rotationZYX(init.zRot(), init.yRot(), init.xRot()).conjugate());
        // The initial offsets are in model units, so they are divided by 16 to give blocks.
        ps.translate(-init.x() / 16.0F, -init.y() / 16.0F, -init.z() / 16.0F);
        // The part's model is built once and shares the look model's render type mapping.
        if (part.model == null) {
            EntityModel<?> m = look.model;
            part.model = new PokeModel(part.part, m::renderType);
        }
        RenderType type = look.model.renderType(look.texture);
        collector.submitModel(
            part.model,
            Unit.INSTANCE,
            ps,
            type,
            light,
            overlay,
            -1,
            null,
            0);
        ps.popPose();
    }

    private static float nonZero(float f) {
        // Near-zero values become +0.0001 whatever their sign, so the inverse scale is 10000.
        return Math.abs(f) < 0.0001F ? 0.0001F : f;
    }

    /// A limb's reach along its axis, scaled by the entity's model scale.
    static float reach(Look look, Part part) {
        // This is zero parts' concern for fallback looks. `modelScale` returns 1 when there is no
        // living renderer.
        return part.length * modelScale(look);
    }

    /// Draw a fighter whole through the entity render dispatcher, scaled and centred
    /// vertically on the origin, with the given light.
    static void submitFallback(
        com.mojang.blaze3d.vertex.PoseStack ps,
        net.minecraft.client.renderer.SubmitNodeCollector collector,
        Look look,
        float scale,
        int light,
        CameraRenderState camera) {
        EntityRenderState s = look.fallbackState;
        if (s == null || look.entity == null) return;
        ps.pushPose();
        // The scale comes before the translate, so the shift is scaled too. A height of 1.8 at
        // scale 0.5 gives a shift of 0.9 model units, or 0.45 blocks.
        ps.scale(scale, scale, scale);
        // The dispatcher draws with feet at the origin; move down half the body height.
        ps.translate(0.0F, -look.entity.getBbHeight() * 0.5F, 0.0F);
        // The state is shared across submits, so its light is overwritten on every call.
        s.lightCoords = light;
        Minecraft.getInstance().getEntityRenderDispatcher().submit(
            s,
            camera,
            0,
            0,
            0,
            ps,
            collector);
        ps.popPose();
    }

    /// Submit a look's weapon; its item render state is rebuilt only when the stack changed.
    static void submitWeapon(
        PoseStack ps,
        SubmitNodeCollector collector,
        Look look,
        int light)
    {
        if (look.weapon.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Whoever replaces `weapon` must set `weaponDirty`, or the old stack keeps drawing. The
        // slot is passed as the seed.
        if (look.weaponDirty) {
            mc.getItemModelResolver().updateForTopItem(
                look.weaponState, look.weapon, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                mc.level, null, look.slot);
            look.weaponDirty = false;
        }
        ps.pushPose();
        // Turn -90° about X and 180° about Z, then shrink slightly.
        ps.rotateDegrees(Axis.XP, -90.0F);
        ps.rotateDegrees(Axis.ZP, 180.0F);
        ps.scale(0.9F, 0.9F, 0.9F);
        look.weaponState.submit(ps, collector, light, OverlayTexture.NO_OVERLAY, 0);
        ps.popPose();
    }
}
