/*
 * Draws a building-shaped entity that walks on four legs. It works in two steps, and
 * extractRenderState must run before submit. extractRenderState copies everything for the frame
 * into a State: the cached baked mesh (kept current by ensureMesh, possibly built off the render
 * thread), per-cell light, a body matrix for bob, shake, yaw and bite tilt, door and wag animation
 * values, block-entity and hanging render states, and leg positions solved with two-bone IK.
 * submit reads only that State. Inside the body pose it emits the three mesh layers, skipping
 * animated or filtered cells, then each animated cell, then the contents. After popping that pose
 * it draws the legs and helm parts in world space.
 */
package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingShape;
import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draw-call-minimal renderer. Every static cell is baked into a chunk-style mesh
 * ({@link BuildingMesh}) emitted through PoseStack moving-block geometry with per-cell
 * light, while only the few animated things (door leaves, the wagging cell, block
 * entities, hangings, leg models) are submitted individually.
 */
public final class BuildingRenderer extends EntityRenderer<PossessedBuildingEntity, BuildingRenderer.State> {
    /**
     * Texture for the leg models; submitLegs binds it through an entity cutout render type.
     */
    static final Identifier LEG_TEXTURE =
            Fwip.id("textures/entity/possessed_building/leg.png");
    /**
     * The five leg-piece model ids are looked up on every submitLegs call; if any one is absent,
     * no legs are drawn.
     */
    static final Identifier M_HIP = Fwip.id("possessed_building/hip");
    static final Identifier M_THIGH = Fwip.id("possessed_building/thigh");
    static final Identifier M_KNEE = Fwip.id("possessed_building/knee");
    static final Identifier M_SHIN = Fwip.id("possessed_building/shin");
    static final Identifier M_FOOT = Fwip.id("possessed_building/foot");

    /** Hurt tint for the static mesh: multiply green+blue only (red stays full). */
    private static final int HURT_TINT = 0xFFFF7A7A;

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit; when visible is false,
     * submit returns before drawing anything.
     */
    public static final class State extends EntityRenderState {
        boolean visible;
        /**
         * The mesh and shape are taken from the client cache, so cell indices in light, doorLower,
         * doorUpper and wagCell all refer to the baked mesh's shape.
         */
        @Nullable BuildingMesh mesh;
        @Nullable BuildingShape shape;
        /**
         * Packed light per cell index; readers that get an index past its length fall back to full
         * light 0xF000F0.
         */
        int[] light = new int[0];
        /**
         * -1 means no tint; HURT_TINT is used while hurtTime or deathTime is positive.
         */
        int tint = -1;

        /**
         * Maps body-local block coordinates to entity-relative world coordinates; it is reset with
         * identity() on every extraction, so no transform carries over between frames.
         */
        final org.joml.Matrix4f body = new org.joml.Matrix4f();

        // Door leaves drawn individually (they must swing).
        int doorLower = -1;
        /**
         * The partner leaf from doorPartner; a negative value is skipped in submit, so a single
         * door draws only its lower cell.
         */
        int doorUpper = -1;
        /**
         * Degrees equal to the hinge sign times 95 times the open fraction; for example sign -1
         * with open 1.1 gives -104.5.
         */
        float doorAngle;
        /**
         * Hinge line offset inside the door cell, in block units, as returned by hinge().
         */
        float hingeX, hingeZ;

        // Wagging block cell.
        int wagCell = -1;
        /**
         * Yaw in degrees and upward hop in blocks for wagCell; these are only read when wagCell is
         * not negative.
         */
        float wagYaw, wagHop;

        // Tile-entity / hanging contents (kept individual).
        final List<BeSubmit> blockEntities = new ArrayList<>();
        final List<HangSubmit> hangings = new ArrayList<>();

        // Legs.
        final Leg[] legs = {new Leg(), new Leg(), new Leg(), new Leg()};
        /**
         * Footprint-derived width applied to every leg piece, clamped to 0.9..4.0 in extractLegs.
         */
        float legThickness = 1f;

        int filter; // cells hidden: 0 none, 1 those >= progress, 2 those < progress
        /**
         * Cell index threshold for filter; for example filter 1 with progress 5 draws only cells 0
         * to 4.
         */
        int progress;
        float yaw; // CW world yaw
        /**
         * Null when HelmRender.extract gives nothing, in which case submit draws no wheel, chains
         * or arms.
         */
        HelmRender.@Nullable Helm helm;
    }

    /**
     * A block entity's render state together with its cell position, which submit uses as a
     * translation inside the body pose.
     */
    record BeSubmit(BlockPos local, BlockEntityRenderState state) {}
    /**
     * A hanging entity's render state with the renderer that made it; submit casts the renderer
     * back and translates by local inside the body pose.
     */
    record HangSubmit(Vec3 local, EntityRenderState state, EntityRenderer<?, ?> renderer) {}

    /**
     * One leg's solved joints. Positions are entity-relative on world axes, because the body
     * matrix has already been applied; light is packed block and sky light sampled at the foot.
     */
    static final class Leg {
        boolean visible;
        final Vector3f hip = new Vector3f();
        final Vector3f knee = new Vector3f();
        final Vector3f foot = new Vector3f();
        /**
         * Ranges from 0.45 (barely extended) to 1 (fully out), and multiplies legThickness.
         */
        float scale = 1f;
        float footYaw;
        int light;
    }

    public BuildingRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the entity shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(PossessedBuildingEntity entity, float partialTicks) {
        // Widens the culling box by 1.5 blocks on every side.
        return entity.getBoundingBox().inflate(1.5);
    }

    @Override
    public void extractRenderState(PossessedBuildingEntity entity, State state, float partialTick) {
        // The lists are cleared before any early return, so a hidden frame never keeps contents
        // from an earlier frame.
        super.extractRenderState(entity, state, partialTick);
        state.blockEntities.clear();
        state.hangings.clear();

        BuildingShape shape = entity.shape();
        // Drawing needs a non-empty shape, any phase except SAT, and a client level; the level
        // check also makes the cast below valid.
        state.visible = !shape.isEmpty()
                && entity.phase() != PossessedBuildingEntity.Phase.SAT
                && entity.level() instanceof net.minecraft.client.multiplayer.ClientLevel;
        if (!state.visible) {
            return;
        }
        var level = (net.minecraft.client.multiplayer.ClientLevel) entity.level();
        BuildingClient client = BuildingClient.of(entity);

        // Rebuild the static mesh when the shape, the AO option or the model generation
        // changed — OR when the building has drifted too far from the light-sampling
        // origin. Big shapes build off the render thread.
        String key = entity.getId() + ":" + System.identityHashCode(shape) + ":"
                + net.minecraft.client.Minecraft.getInstance().options.ambientOcclusion().get()
                + ":" + com.milelor.fwip.client.model.FwipModels.generation();
        // Anchor for the baked light and tint, at the entity position minus half the rotated size;
        // for example x 100.3 with rsx 6 gives block x 97.
        BlockPos tintAt = BlockPos.containing(entity.getX() - shape.rsx(entity.rot()) / 2.0,
                entity.getY(), entity.getZ() - shape.rsz(entity.rot()) / 2.0);
        ensureMesh(client, level, shape, key, tintAt);
        // The mesh can still be null while the first off-thread build of a large shape is in
        // flight; the entity is then skipped for this frame.
        state.visible = client.mesh != null;
        if (!state.visible) {
            return;
        }
        state.mesh = client.mesh;
        state.shape = client.mesh.shape;
        state.light = client.light;
        state.tint = (entity.hurtTime > 0 || entity.deathTime > 0) ? HURT_TINT : -1;
        // LIFTING hides cells at or past progress, PLACING hides cells below it, and every other
        // phase shows all cells.
        state.filter = entity.phase() == PossessedBuildingEntity.Phase.LIFTING ? 1
                : entity.phase() == PossessedBuildingEntity.Phase.PLACING ? 2 : 0;
        state.progress = entity.progress();

        int now = entity.now();
        float lift = entity.lift(partialTick);
        PossessedBuildingEntity.Phase phase = entity.phase();
        float age = entity.age(partialTick);
        int len = entity.phaseLength();

        // ---- body transform ----
        org.joml.Matrix4f m = state.body.identity();
        // Bob the body between steps while walking.
        float bob = 0f;
        // The bob repeats once per stride: p = dist / (2 * stride) and bob = 0.045 * |sin(2 pi
        // p)|; for example dist = stride / 2 gives p = 0.25, which is the 0.045 peak.
        if (phase == PossessedBuildingEntity.Phase.STANDING && client.speed > 0.02f) {
            double p = net.minecraft.util.Mth.lerp(partialTick, client.prevGaitDist, client.gaitDist)
                    / (2.0 * BuildingClient.stride(entity));
            bob = (float) (0.045 * Math.abs(Math.sin(p * Math.PI * 2.0)));
        }
        m.translate(0, lift + bob, 0);

        // Waking vibration: a short shake at the start of the phase.
        float wakeAmp = 0f;
        if (phase == PossessedBuildingEntity.Phase.WAKING) {
            // The shake only covers the first fifth of WAKING. Inside it, wakeAmp = sin(pi * t /
            // 0.2) rises from 0 to 1 at t = 0.1 and back to 0 at t = 0.2.
            float t = age / len;
            if (t < 0.2f) {
                wakeAmp = (float) Math.sin(Math.PI * Math.min(1f, t / 0.2f));
                if ((entity.flags() & 1) != 0) {
                    wakeAmp *= 0.5f; // flag bit 1 halves the shake
                }
                // Each axis uses a different frequency, so the wobble does not repeat in step.
                // Offsets reach at most 0.035 blocks sideways and 0.02 up, and tilts at most 0.7
                // degrees.
                float tt = age * 3.1f;
                m.translate(0.035f * wakeAmp * net.minecraft.util.Mth.sin(tt * 2.3f),
                        0.020f * wakeAmp * net.minecraft.util.Mth.sin(tt * 3.7f),
                        0.035f * wakeAmp * net.minecraft.util.Mth.sin(tt * 1.9f + 1.0f));
                m.rotateX(0.700f * (float) Math.PI / 180f * wakeAmp * net.minecraft.util.Mth.sin(tt * 2.9f));
                m.rotateZ(0.700f * (float) Math.PI / 180f * wakeAmp * net.minecraft.util.Mth.sin(tt * 2.1f + 2.0f));
            }
        }
        // Turn the body by the yaw's drift from its block rotation.
        float yawCW = entity.renderYaw(partialTick);
        // The body first rotates by aim and later by rot * 90, so together they turn by -yawCW
        // modulo 360; for example rot 1 with yaw 100 gives aim 10, then a further 90.
        float aim = net.minecraft.util.Mth.wrapDegrees(yawCW - 90f * entity.rot()); // drift from the block rotation
        state.yaw = yawCW;
        m.rotateY(-net.minecraft.util.Mth.DEG_TO_RAD * aim);

        // Pounce tilt: punches the nose toward the prey around the bite.
        float biteAge = now - entity.biteTick() + partialTick;
        net.minecraft.core.Direction facing = entity.mouthFacing();
        if (biteAge >= 0 && biteAge < 12 && phase == PossessedBuildingEntity.Phase.STANDING) {
            float tilt;
            // Tilt curve: 0..2 settles to -3 degrees; 2..6 dives by 13 toward -3 + 13 = 10; 6..12
            // recovers from 10 back to 0.
            if (biteAge < 2f) {
                tilt = -3f * Ease.outCubic(biteAge / 2f);              // settle in
            } else if (biteAge < 6f) {
                tilt = -3f + 13f * Ease.inBack((biteAge - 2f) / 4f);   // dive at the prey
            } else {
                tilt = 10f * (1f - Ease.outCubic((biteAge - 6f) / 6f)); // recover
            }
            // Pivot the tilt about the mouth face.
            float halfX = (facing.getAxis() == net.minecraft.core.Direction.Axis.X
                    ? shape.rsx(entity.rot()) : shape.rsz(entity.rot())) / 2f;
            float px = facing.getStepX() * halfX;
            float pz = facing.getStepZ() * halfX;
            var q = new org.joml.Quaternionf().rotationAxis(
                    tilt * net.minecraft.util.Mth.DEG_TO_RAD, facing.getStepZ(), 0, -facing.getStepX());
            m.rotateAround(q, px, 0, pz);
        }

        // The block rotation is applied after the drift and tilt, and then the shape is shifted so
        // its unrotated centre sits at the origin; cell coordinates inside the mesh stay in
        // unrotated shape space.
        m.rotateY(-(float) Math.PI / 2f * entity.rot());
        m.translate(-shape.sx() / 2f, 0, -shape.sz() / 2f);

        // ---- door leaves (animated) ----
        state.doorUpper = -1;
        state.doorLower = -1;

        int door = entity.mouthCell();
        // NaN means no mouth animation is running; bite, suck and spit each add a value and the
        // largest one wins.
        float doorOpen = Float.NaN;
        // bite: creak open, follow-through, slam
        if (biteAge >= 0 && biteAge < 12) {
            // Bite door curve: 0..1 creaks backward to -0.06; 1..5 eases out to open at 1; 5..6
            // holds; 6..7.5 slams shut; 7.5..12 rattles with amplitude 0.09, where the wobble
            // argument runs from 0 to 1.
            doorOpen = biteAge < 1f ? -0.06f * biteAge
                    : biteAge < 5f ? net.minecraft.util.Mth.lerp(Ease.outBack((biteAge - 1f) / 4f), 0f, 1f)
                    : biteAge < 6f ? 1f
                    : biteAge < 7.5f ? 1f - Ease.inQuad((biteAge - 6f) / 1.5f)
                    : 0.09f * Ease.wobble((biteAge - 6f - 1.5f) / 4.5f, 2f); // slam + rattle settle
        }
        // suck: the mouth stays wide and tugs while sucking, then snaps shut with a wobble
        float suckAge = now - entity.suckTick() + partialTick;
        if (entity.isSucking()) {
            // While sucking, the opening eases toward 1.1 over 6 ticks, and two sines add up to
            // 0.11 of tugging on top.
            float open = 1.1f * Ease.outBack(Ease.clamp01(suckAge / 6f))
                    + 0.07f * net.minecraft.util.Mth.sin((now + partialTick) * 1.9f)
                    + 0.04f * net.minecraft.util.Mth.sin((now + partialTick) * 3.3f);
            doorOpen = Float.isNaN(doorOpen) ? open : Math.max(doorOpen, open);
        } else if (suckAge >= 0 && suckAge < 10) {
            // After sucking ends there is a 10-tick close: 0..4 shuts from 1.1, then 4..10 wobbles
            // with amplitude 0.08.
            float open = suckAge < 4f ? 1.1f * (1f - Ease.inQuad(suckAge / 4f))
                    : 0.08f * Ease.wobble((suckAge - 4f) / 6f, 2f);
            doorOpen = Float.isNaN(doorOpen) ? open : Math.max(doorOpen, open);
        }
        float spitAge = now - entity.spitTick() + partialTick;
        if (spitAge >= 0 && spitAge < 9) {
            // Spit curve: opens to 1.15 over 1.5 ticks, holds until tick 4, then closes over 5
            // ticks, ending at tick 9.
            float open = spitAge < 1.5f ? 1.15f * Ease.outCubic(spitAge / 1.5f)
                    : spitAge < 4f ? 1.15f
                    : 1.15f * (1f - Ease.inQuad((spitAge - 4f) / 5f));
            doorOpen = Float.isNaN(doorOpen) ? open : Math.max(doorOpen, open);
        }
        // A leaf is drawn separately only when the mouth cell index is in range, an animation is
        // active, and hinge() finds a door with a shared hinge edge.
        if (door >= 0 && door < shape.size() && !Float.isNaN(doorOpen)) {
            float[] hinge = hinge(shape.cell(door).state());
            if (hinge != null) {
                state.doorLower = door;
                state.doorUpper = shape.doorPartner(door);
                state.hingeX = hinge[0];
                state.hingeZ = hinge[1];
                state.doorAngle = hinge[2] * 95f * doorOpen;
            }
        }

        // Reset every frame; the wag lasts 16 ticks. The hop is 0.10 * sin(pi * min(1, age / 5)),
        // which peaks at age 2.5 and is 0 from age 5 on, while the yaw wobbles with amplitude 22
        // degrees.
        state.wagCell = -1;
        float wagAge = now - entity.wagTick() + partialTick;
        if (entity.wagCell() >= 0 && entity.wagCell() < shape.size()
                && wagAge >= 0 && wagAge < 16) {
            state.wagCell = entity.wagCell();
            state.wagYaw = 22f * Ease.wobble(wagAge / 16f, 3f);
            state.wagHop = 0.10f * Math.max(0f, net.minecraft.util.Mth.sin(
                    (float) Math.PI * Math.min(1f, wagAge / 5f)));
        }

        // ---- contents / block entities ----
        var bed = net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher();
        // Block entities whose cell is past the shape or not active are skipped. A failure or null
        // state from extraction only drops that one entry, and its light comes from its cell or
        // falls back to full light.
        for (BuildingClient.Be be : client.blockEntities) {
            if (be.cell() >= shape.size() || !entity.cellActive(be.cell())) {
                continue;
            }
            try {
                var beState = bed.tryExtractRenderState(be.be(), partialTick, null, false);
                if (beState == null) {
                    continue;
                }
                beState.lightCoords = be.cell() < state.light.length ? state.light[be.cell()] : 0xF000F0;
                state.blockEntities.add(new BeSubmit(shape.cell(be.cell()).local(), beState));
            } catch (RuntimeException ignored) {
            }
        }
        var erd = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
        // Renderer lookup and state creation are wrapped per hanging, so one failing hanging does
        // not stop the rest of the extraction.
        for (BuildingClient.Hang hang : client.hangings) {
            try {
                net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.Entity, EntityRenderState>
                        renderer = erd.getRenderer(hang.entity());
                EntityRenderState hs = renderer.createRenderState(hang.entity(), partialTick);
                // nearest non-air cell's light — integer min-corner can be air in a 2-deep wall
                int li = nearestCellLight(shape, hang.local(), state.light);
                hs.lightCoords = li;
                state.hangings.add(new HangSubmit(hang.entity().position(), hs, renderer));
            } catch (RuntimeException ignored) {
            }
        }

        // ---- legs ----
        extractLegs(entity, client, state, level, partialTick, phase, age, len);
        state.helm = HelmRender.extract(entity, client, state, level, partialTick);
    }

    /**
     * The order matters here. First, a finished background build is collected and adopted only if
     * it was started for the current key. Then staleness is checked, and a new build is started
     * only if needed. Meanwhile an off-thread build leaves the old client.mesh in place, so the
     * building stays drawn with its previous mesh.
     */
    private static void ensureMesh(BuildingClient client,
                                   net.minecraft.client.multiplayer.ClientLevel level,
                                   BuildingShape shape, String key, BlockPos tintAt) {
        if (client.pendingMesh != null && client.pendingMesh.isDone()) {
            BuildingMesh built = client.pendingMesh.getNow(null);
            boolean forKey = client.pendingKey.equals(key);
            client.pendingMesh = null;
            client.pendingKey = "";
            if (forKey) {
                // cancelled / failed builds come back null: fall back to an inline
                // build rather than leaving the building invisible for a whole key epoch
                client.mesh = built != null ? built : BuildingMesh.build(level, shape, tintAt);
                client.meshKey = key;
            }
        }
        // A drift check on Manhattan distance; for example moving 10 blocks on x and 7 on z gives
        // 17, which is over 16 and forces a rebuild.
        boolean stale = client.mesh == null || !key.equals(client.meshKey)
                || client.mesh.tintAt.distManhattan(tintAt) > 16;
        if (!stale) {
            return;
        }
        // Shapes of at most 4096 cells are built synchronously; larger ones go through buildAsync.
        if (shape.size() <= 4096) {
            client.mesh = BuildingMesh.build(level, shape, tintAt);
            client.meshKey = key;
            return;
        }
        if (client.pendingMesh != null && client.pendingKey.equals(key)) {
            return; // this exact build is already in flight
        }
        if (client.pendingMesh != null) {
            // cancel(false) on a CompletableFuture does not interrupt the running task; it only
            // completes the future as cancelled.
            client.pendingMesh.cancel(false); // drifted past an in-flight build: supersede it
        }
        client.pendingKey = key;
        // Failures are turned into a null result, which the collection step at the top of this
        // method replaces with an inline build.
        client.pendingMesh = BuildingMesh.buildAsync(level, shape, tintAt)
                .exceptionally(e -> {
                    // failed builds complete with null
                    com.milelor.fwip.Fwip.LOGGER.debug("[possessed] building mesh failed off the render thread: {}", e.toString());
                    return null;
                });
    }

    /**
     * Light for a hanging whose integer min-corner may sit in air one layer in front
     * of its wall: the first sampled cell among its six neighbours, then the cell
     * itself, else full light.
     */
    private static int nearestCellLight(BuildingShape shape, BlockPos local, int[] light) {
        // Neighbours are tried in Direction.values() order (down, up, north, south, west, east).
        // An index that is negative or past the light array counts as no cell, and the first valid
        // one is used.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            int i = shape.at(local.relative(d));
            if (i >= 0 && i < light.length) {
                return light[i];
            }
        }
        int i = shape.at(local);
        return i >= 0 && i < light.length ? light[i] : 0xF000F0;
    }

    /**
     * Hinge geometry for a door state: {x,z} of the hinged edge midpoint and the
     * sign that swings closed-center onto open-center, derived from the blockstate's
     * own shape boxes.
     */
    static float @Nullable [] hinge(net.minecraft.world.level.block.state.BlockState door) {
        // Anything that is not a DoorBlock gets null, so no separate leaf is drawn for it.
        if (!(door.getBlock() instanceof net.minecraft.world.level.block.DoorBlock)) {
            return null;
        }
        // "closedBox" is the shape of the state as given, and openBox has OPEN toggled, so for a
        // door that is already open the two roles are swapped.
        var closedBox = door.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO).bounds();
        var openBox = door.setValue(net.minecraft.world.level.block.DoorBlock.OPEN,
                        !door.getValue(net.minecraft.world.level.block.DoorBlock.OPEN))
                .getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).bounds();
        // the shared edge strip between the two leaf positions
        double x0 = Math.max(closedBox.minX, openBox.minX), x1 = Math.min(closedBox.maxX, openBox.maxX);
        double z0 = Math.max(closedBox.minZ, openBox.minZ), z1 = Math.min(closedBox.maxZ, openBox.maxZ);
        if (x0 > x1 || z0 > z1) {
            return null; // no shared edge between the states
        }
        float hx = (float) ((x0 + x1) / 2.0), hz = (float) ((z0 + z1) / 2.0);
        // probe both rotation signs about the hinge, keep the one landing on open-center
        double closedCx = closedBox.getCenter().x, closedCz = closedBox.getCenter().z;
        Vec3 openCenter = openBox.getCenter();
        float bestSign = 1f;
        double bestD = Double.MAX_VALUE;
        // This formula is the same Y rotation that JOML rotationY uses, so the sign found here
        // scales doorAngle directly. Continuing the example: the closed centre (0.5, 0.09375)
        // rotated by -90 degrees lands on (0.09375, 0.5), the open centre, so the sign is -1.
        for (float sign : new float[]{1f, -1f}) {
            double ang = Math.toRadians(90f * sign);
            double dx = closedCx - hx, dz = closedCz - hz;
            double rx = dx * Math.cos(ang) + dz * Math.sin(ang);
            double rz = -dx * Math.sin(ang) + dz * Math.cos(ang);
            double d = (hx + rx - openCenter.x) * (hx + rx - openCenter.x)
                    + (hz + rz - openCenter.z) * (hz + rz - openCenter.z);
            if (d < bestD) {
                bestD = d;
                bestSign = sign;
            }
        }
        return new float[]{hx, hz, bestSign};
    }

    private static void extractLegs(PossessedBuildingEntity entity, BuildingClient client,
                                    State state, net.minecraft.client.multiplayer.ClientLevel level,
                                    float partialTick, PossessedBuildingEntity.Phase phase, float age, int len) {
        float leg = entity.legLength();
        // leg thickness scales with the footprint
        state.legThickness = net.minecraft.util.Mth.clamp(
                Math.max(entity.shape().sx(), entity.shape().sz()) / 4.5f, 0.9f, 4.0f);
        double stride = BuildingClient.stride(entity);
        // interpolated gait distance
        double dist = net.minecraft.util.Mth.lerp(partialTick, client.prevGaitDist, client.gaitDist);
        boolean walking = phase == PossessedBuildingEntity.Phase.STANDING && client.speed > 0.02f;
        // max(1, len) keeps t finite when the phase length is zero.
        float t = age / Math.max(1, len);
        // The shape centre passed through the body matrix; it is the point the hips splay away
        // from.
        Vector3f center = state.body.transformPosition(
                entity.shape().sx() / 2f, 0, entity.shape().sz() / 2f, new Vector3f());

        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int k = 0; k < 4; k++) {
            Leg L = state.legs[k];
            float ext;
            switch (phase) {
                // Start times are staggered per leg: while WAKING, leg k starts at t = 0.30 +
                // 0.12k and lasts 0.34, so leg 2 starts at 0.54. While SETTLING, legs retract over
                // 0.50, with k * 0.07 of stagger.
                case WAKING -> ext = Ease.outBack((t - (0.30f + k * 0.12f)) / 0.34f);
                case SETTLING -> ext = 1f - Ease.inOutCubic((t - 0.18f - k * 0.07f) / 0.50f);
                case COLLAPSING, STANDING -> ext = 1f;
                default -> ext = 0f;
            }
            // Before a leg's start time the eased value could be nonzero, so it is forced to 0
            // here to keep the leg hidden.
            if (phase == PossessedBuildingEntity.Phase.WAKING && t < 0.30f + k * 0.12f) {
                ext = 0f;
            }
            L.visible = ext > 0.02f;
            if (!L.visible) {
                continue;
            }
            // min(1, ext) caps any easing overshoot; the scale grows from 0.45 to 1 as the leg
            // extends.
            L.scale = 0.45f + 0.55f * Math.min(1f, ext);
            state.body.transformPosition((float) client.hips[k][0], (float) client.hipY[k],
                    (float) client.hips[k][1], L.hip);
            // Hips splay outward from the center.
            Vector3f out = new Vector3f(L.hip.x - center.x, 0, L.hip.z - center.z);
            if (out.lengthSquared() < 1e-4f) {
                // This fallback applies when a hip sits on the centre: leg 0 points (-1, -1), leg
                // 1 (1, -1), leg 2 (-1, 1) and leg 3 (1, 1).
                out.set(k % 2 == 0 ? -1 : 1, 0, k < 2 ? -1 : 1);
            }
            out.normalize();

            // The base ground target is 0.18 blocks outward from the hip, at the entity's own y.
            float fx = L.hip.x + out.x * 0.18f, fz = L.hip.z + out.z * 0.18f;
            float fy = 0f;
            if (walking) {
                // Gait: in the first half of the cycle (stance) the foot slides linearly from
                // +stride/2 to -stride/2 along moveDir. In the second half (swing) it eases
                // forward again and arcs up to min(0.6, leg * 0.25); for example a leg of 2 lifts
                // at most 0.5.
                double cycle = BuildingClient.legPhase(k, dist, stride);
                double off;
                double up = 0;
                if (cycle < 0.5) {
                    double u = cycle / 0.5;
                    off = stride / 2.0 - u * stride;
                } else {
                    double u = (cycle - 0.5) / 0.5;
                    off = -stride / 2.0 + Ease.inOutCubic((float) u) * stride;
                    up = Math.sin(u * Math.PI) * Math.min(0.6, leg * 0.25);
                }
                fx += (float) (client.moveDir.x * off);
                fz += (float) (client.moveDir.z * off);
                fy += (float) up;
            }
            // While collapsing, the feet slide outward by up to 1.4 blocks, following inQuad of
            // the phase progress.
            if (phase == PossessedBuildingEntity.Phase.COLLAPSING) {
                float u = Ease.inQuad(t);
                fx += out.x * u * 1.4f;
                fz += out.z * u * 1.4f;
            }
            // Rest feet sit a hair under the hips.
            float tx = L.hip.x - out.x * 0.10f, ty = L.hip.y - 0.20f, tz = L.hip.z - out.z * 0.10f;
            // The foot blends from the tucked rest point at ext 0 to the ground target at ext 1.
            float ee = Math.min(1f, ext);
            L.foot.set(net.minecraft.util.Mth.lerp(ee, tx, fx),
                    net.minecraft.util.Mth.lerp(ee, ty, fy),
                    net.minecraft.util.Mth.lerp(ee, tz, fz));

            // Each bone is 0.56 of the leg length, so the whole leg reaches 1.12 legs.
            solveKnee(L, out, leg * 0.56f, leg * 0.56f);

            // Feet point along the walk direction, else outward.
            L.footYaw = (float) Math.toDegrees(Math.atan2(walking ? client.moveDir.x : out.x,
                    walking ? client.moveDir.z : out.z));

            // Light is sampled 0.3 above the foot, so a foot resting on the ground reads the block
            // it stands in rather than the one below it.
            mp.set(net.minecraft.util.Mth.floor(entity.getX() + L.foot.x),
                    net.minecraft.util.Mth.floor(entity.getY() + L.foot.y + 0.3),
                    net.minecraft.util.Mth.floor(entity.getZ() + L.foot.z));
            L.light = net.minecraft.util.LightCoordsUtil.pack(
                    level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, mp),
                    level.getBrightness(net.minecraft.world.level.LightLayer.SKY, mp));
        }
    }

    /** Two-bone IK: knee bends outward from the plane through hip/foot. */
    static void solveKnee(Leg L, Vector3f outward, float l1, float l2) {
        // Knee solve by the law of cosines. "along" is the hip-to-knee distance projected on the
        // hip-foot line, and "height" is the knee's offset at right angles to it; for example l1 =
        // l2 = 2 with reach 2 gives along 1 and height sqrt(3), about 1.73.
        Vector3f delta = new Vector3f(L.foot).sub(L.hip);
        float dist = delta.length();
        if (dist < 1e-3f) {
            // When hip and foot coincide there is no direction, so the knee goes half a bone
            // outward and 0.3 of a bone down.
            L.knee.set(L.hip).add(outward.x * l1 * 0.5f, -l1 * 0.3f, outward.z * l1 * 0.5f);
            return;
        }
        float reach = Math.min(dist, l1 + l2 - 1e-3f);
        Vector3f dir = new Vector3f(delta).div(dist);
        float along = (l1 * l1 - l2 * l2 + reach * reach) / (2f * reach);
        float height = (float) Math.sqrt(Math.max(0f, l1 * l1 - along * along));
        // Bend direction: project 'outward' onto the plane orthogonal to dir.
        Vector3f perp = new Vector3f(outward).sub(new Vector3f(dir).mul(outward.dot(dir)));
        // If outward is parallel to the leg, the projection vanishes and +X is used as the bend
        // direction instead.
        if (perp.lengthSquared() < 1e-5f) {
            perp.set(1, 0, 0);
        }
        perp.normalize();
        L.knee.set(L.hip).add(new Vector3f(dir).mul(along)).add(perp.mul(height));
        // dir is modified here, but it is not used again afterward; the foot ends up exactly l1 +
        // l2 from the hip.
        if (dist > l1 + l2) {
            // Unreachable: pull the foot in to full leg length.
            L.foot.set(L.hip).add(dir.mul(l1 + l2));
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Nothing is drawn until extractRenderState has marked the state visible and attached a
        // mesh.
        if (!state.visible || state.mesh == null) {
            return;
        }
        BuildingMesh mesh = state.mesh;

        // ---- static building: one mesh, three geometry passes ----
        poseStack.pushPose();
        poseStack.mulPose(state.body);

        // Animated cells are excluded from the baked mesh and drawn individually.
        int door = state.doorLower;
        int door2 = state.doorUpper;
        int wag = state.wagCell;
        int prog = state.progress;
        java.util.function.IntPredicate special = ci -> ci == door || ci == door2 || ci == wag;
        java.util.function.IntPredicate skip = switch (state.filter) {
            case 1 -> ci -> ci >= prog || special.test(ci);
            case 2 -> ci -> ci < prog || special.test(ci);
            default -> special;
        };

        // Per-section CPU frustum culling through the body matrix; off under Iris/Oculus.
        java.util.BitSet inView = visibleSections(state, mesh, camera);
        org.joml.Vector3f cam = cameraLocal(state, camera);

        // -1 means no restriction to a single cell; submitCell instead passes a cell index with a
        // null skip so that only that cell's quads come out.
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.solidMovingBlock(),
                mesh.solid, state, skip, -1, inView, cam);
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock(),
                mesh.cutout, state, skip, -1, inView, cam);
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock(),
                mesh.translucent, state, skip, -1, inView, cam);

        // ---- animated individuals: each door leaf + the wagging block cell ----
        if (door >= 0) {
            for (int cell : new int[]{door, door2}) {
                if (cell < 0) {
                    continue;
                }
                BlockPos p = shapeLocal(state, cell);
                poseStack.pushPose();
                // rotate about the hinge line in body-local space
                poseStack.rotateAround(new org.joml.Quaternionf().rotationY(
                        state.doorAngle * net.minecraft.util.Mth.DEG_TO_RAD),
                        p.getX() + state.hingeX, 0, p.getZ() + state.hingeZ);
                submitCell(poseStack, collector, mesh, state, cell);
                poseStack.popPose();
            }
        }
        // The hop is applied first, then the yaw about the cell's vertical centre line, which is
        // why 0.5 is added on x and z.
        if (wag >= 0) {
            BlockPos p = shapeLocal(state, wag);
            poseStack.pushPose();
            poseStack.translate(0, state.wagHop, 0);
            poseStack.rotateAround(new org.joml.Quaternionf().rotationY(
                    state.wagYaw * net.minecraft.util.Mth.DEG_TO_RAD),
                    p.getX() + 0.5f, p.getY(), p.getZ() + 0.5f);
            submitCell(poseStack, collector, mesh, state, wag);
            poseStack.popPose();
        }

        // ---- tile entities + hanging contents ----
        var bed = net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (BeSubmit be : state.blockEntities) {
            poseStack.pushPose();
            poseStack.translate(be.local().getX(), be.local().getY(), be.local().getZ());
            try {
                bed.submit(be.state(), poseStack, collector, camera);
            } catch (RuntimeException ignored) {
            }
            poseStack.popPose();
        }
        for (HangSubmit h : state.hangings) {
            poseStack.pushPose();
            poseStack.translate(h.local().x, h.local().y, h.local().z);
            try {
                @SuppressWarnings("unchecked")
                net.minecraft.client.renderer.entity.EntityRenderer<?, EntityRenderState> r =
                        (net.minecraft.client.renderer.entity.EntityRenderer<?, EntityRenderState>) h.renderer();
                r.submit(h.state(), poseStack, collector, camera);
            } catch (RuntimeException ignored) {
            }
            poseStack.popPose();
        }
        // helm wheel: inside the body pose
        if (state.helm != null) {
            HelmRender.submitWheel(state.helm, poseStack, collector, state.outlineColor);
        }
        poseStack.popPose();

        // ---- legs (world space) ----
        submitLegs(state, poseStack, collector);

        // ---- helm chains and arms (world space) ----
        if (state.helm != null) {
            HelmRender.submitChains(state.helm, poseStack, collector);
            HelmRender.submitArms(state.helm, poseStack, collector);
        }

        super.submit(state, poseStack, collector, camera);
    }

    private static net.minecraft.core.BlockPos shapeLocal(State state, int cell) {
        // A missing shape or an out-of-range index maps to the origin rather than throwing.
        BuildingShape shape = state.shape;
        return shape != null && cell >= 0 && cell < shape.size()
                ? shape.cell(cell).local() : net.minecraft.core.BlockPos.ZERO;
    }

    private static void submitLayer(PoseStack poseStack, SubmitNodeCollector collector,
                                    net.minecraft.client.renderer.rendertype.RenderType type,
                                    BuildingMesh.Layer layer, State state,
                                    java.util.function.@org.jspecify.annotations.Nullable IntPredicate skip,
                                    int only, java.util.@org.jspecify.annotations.Nullable BitSet inView,
                                    org.joml.@org.jspecify.annotations.Nullable Vector3f cam) {
        // Empty layers add no geometry call. Emission is deferred to the collector callback, which
        // reads state.light and state.tint when it runs.
        if (layer.isEmpty()) {
            return;
        }
        collector.submitCustomGeometry(poseStack, type,
                (pose, buf) -> BuildingMesh.emit(layer, pose, buf, state.light, state.tint,
                        skip, only, inView, cam));
    }

    /** Emits only the quads owned by {@code cell} (door leaf / wagging block). */
    private static void submitCell(PoseStack poseStack, SubmitNodeCollector collector,
                                   BuildingMesh mesh, State state, int cell) {
        // Same three passes as the baked mesh, but without culling or skip, and limited to the
        // quads of one cell.
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.solidMovingBlock(),
                mesh.solid, state, null, cell, null, null);
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.cutoutMovingBlock(),
                mesh.cutout, state, null, cell, null, null);
        submitLayer(poseStack, collector, net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock(),
                mesh.translucent, state, null, cell, null, null);
    }

    /** Whether CPU section culling is used — off under Iris/Oculus. */
    private static @org.jspecify.annotations.Nullable Boolean cpuCulling;

    static boolean cpuCulling() {
        // The check runs on the first call only, and its result is cached in the static field for
        // later calls.
        Boolean b = cpuCulling;
        if (b == null) {
            com.milelor.fwip.platform.FwipPlatform p = com.milelor.fwip.platform.FwipPlatform.INSTANCE;
            b = !p.isModLoaded("iris") && !p.isModLoaded("oculus");
            cpuCulling = b;
        }
        return b;
    }

    /**
     * Per-section CPU frustum test of the baked baseline-local sections against the
     * CURRENT camera, mapped through the real body matrix. Null = cull nothing.
     */
    static java.util.@org.jspecify.annotations.Nullable BitSet visibleSections(
            State state, BuildingMesh mesh, CameraRenderState camera) {
        int n = mesh.sections.length;
        // Returns null (cull nothing) when the camera is not ready, when there is only one section
        // or none, or when CPU culling is off.
        if (!camera.initialized || n <= 1 || !cpuCulling()) {
            return null;
        }
        java.util.BitSet out = new java.util.BitSet(n);
        org.joml.Vector3f p = new org.joml.Vector3f();
        for (int s = 0; s < n; s++) {
            net.minecraft.world.phys.AABB b = mesh.sectionBox(s);
            float mnx = Float.MAX_VALUE, mny = Float.MAX_VALUE, mnz = Float.MAX_VALUE;
            float mxx = -Float.MAX_VALUE, mxy = -Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
            // Bits 0, 1 and 2 of c choose max or min on x, y and z, so the eight values cover
            // every corner; for example c = 5 is (maxX, minY, maxZ). The transformed corners are
            // then bounded, moved by the entity position, and padded by one block.
            for (int c = 0; c < 8; c++) {
                state.body.transformPosition(
                        (float) ((c & 1) == 0 ? b.minX : b.maxX),
                        (float) ((c & 2) == 0 ? b.minY : b.maxY),
                        (float) ((c & 4) == 0 ? b.minZ : b.maxZ), p);
                mnx = Math.min(mnx, p.x);
                mny = Math.min(mny, p.y);
                mnz = Math.min(mnz, p.z);
                mxx = Math.max(mxx, p.x);
                mxy = Math.max(mxy, p.y);
                mxz = Math.max(mxz, p.z);
            }
            net.minecraft.world.phys.AABB world = new net.minecraft.world.phys.AABB(
                    state.x + mnx, state.y + mny, state.z + mnz,
                    state.x + mxx, state.y + mxy, state.z + mxz).inflate(1.0);
            if (camera.cullFrustum.isVisible(world)) {
                out.set(s);
            }
        }
        return out;
    }

    /** Camera position in the body's local block space (for per-face culling). */
    static org.joml.@org.jspecify.annotations.Nullable Vector3f cameraLocal(State state, CameraRenderState camera) {
        if (!camera.initialized || !cpuCulling()) {
            return null;
        }
        // A near-singular body matrix gives null, which turns off per-face culling. The body
        // matrix is built only from translations and rotations, so invertAffine applies.
        org.joml.Matrix4f inv = new org.joml.Matrix4f(state.body);
        if (Math.abs(inv.determinant()) < 1e-6f) {
            return null;
        }
        inv.invertAffine();
        return inv.transformPosition(
                (float) (camera.pos.x - state.x),
                (float) (camera.pos.y - state.y),
                (float) (camera.pos.z - state.z), new org.joml.Vector3f());
    }

    private static void submitLegs(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        // Leg pieces are unit-cube models; a missing model yields no legs.
        com.milelor.fwip.client.model.FwipModel hip = com.milelor.fwip.client.model.FwipModels.get(M_HIP);
        com.milelor.fwip.client.model.FwipModel thigh = com.milelor.fwip.client.model.FwipModels.get(M_THIGH);
        com.milelor.fwip.client.model.FwipModel knee = com.milelor.fwip.client.model.FwipModels.get(M_KNEE);
        com.milelor.fwip.client.model.FwipModel shin = com.milelor.fwip.client.model.FwipModels.get(M_SHIN);
        com.milelor.fwip.client.model.FwipModel foot = com.milelor.fwip.client.model.FwipModels.get(M_FOOT);
        if (hip == null || thigh == null || knee == null || shin == null || foot == null) {
            return;
        }
        net.minecraft.client.renderer.rendertype.RenderType type =
                net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(LEG_TEXTURE);
        // The hip joint is drawn 5% larger than the other pieces.
        float th = state.legThickness; // the shared joint models are 1m unit cubes
        for (Leg L : state.legs) {
            if (!L.visible) {
                continue;
            }
            float sc = th * L.scale;
            joint(poseStack, collector, hip, type, L.hip, sc * 1.05f, L.light, state.outlineColor);
            segment(poseStack, collector, thigh, type, L.hip, L.knee, sc, L.light, state.outlineColor);
            joint(poseStack, collector, knee, type, L.knee, sc, L.light, state.outlineColor);
            segment(poseStack, collector, shin, type, L.knee, L.foot, sc, L.light, state.outlineColor);
            // flat foot pad on the ground: 1 block unit scaled to the leg width
            poseStack.pushPose();
            poseStack.translate(L.foot.x, L.foot.y, L.foot.z);
            poseStack.rotateDegrees(com.mojang.math.Axis.YP, L.footYaw);
            poseStack.scale(sc, sc, sc);
            poseStack.translate(-0.5f, 0f, -0.5f);
            foot.submit(poseStack, collector, type, null, false, null, L.light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1,
                    state.outlineColor);
            poseStack.popPose();
        }
    }

    private static void joint(PoseStack ps, SubmitNodeCollector collector,
                              com.milelor.fwip.client.model.FwipModel model,
                              net.minecraft.client.renderer.rendertype.RenderType type,
                              Vector3f at, float s, int light, int outline) {
        // Scaling first and then shifting by -0.5 centres the unit-cube model on the joint point.
        ps.pushPose();
        ps.translate(at.x, at.y, at.z);
        ps.scale(s, s, s);
        ps.translate(-0.5f, -0.5f, -0.5f);
        model.submit(ps, collector, type, null, false, null, light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1, outline);
        ps.popPose();
    }

    /** Unit bar along +Y stretched from {@code a} to {@code b}, tilted so
     *  its long axis follows the segment. */
    private static void segment(PoseStack ps, SubmitNodeCollector collector,
                                com.milelor.fwip.client.model.FwipModel model,
                                net.minecraft.client.renderer.rendertype.RenderType type,
                                Vector3f a, Vector3f b, float thick, int light, int outline) {
        // Segments shorter than 0.001 are skipped. Otherwise rotationTo turns +Y onto the segment
        // direction and y is scaled by its length, so the bar runs from a to b, centred on x and
        // z.
        Vector3f d = new Vector3f(b).sub(a);
        float len = d.length();
        if (len < 1e-3f) {
            return;
        }
        ps.pushPose();
        ps.translate(a.x, a.y, a.z);
        ps.rotate(new org.joml.Quaternionf().rotationTo(0, 1, 0, d.x / len, d.y / len, d.z / len));
        ps.scale(thick, len, thick);
        ps.translate(-0.5f, 0f, -0.5f);
        model.submit(ps, collector, type, null, false, null, light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1, outline);
        ps.popPose();
    }
}
