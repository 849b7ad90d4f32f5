package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyMouth;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.DungeonBellyDart;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ReportedException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * The Dungeon Belly's see-through windows (mouth, exit and throat) and the transit capture, each
 * rendered from its own camera into its own texture.
 */
public final class BellyViews {
    /** Not instantiable. */
    private BellyViews() {}

    /** What a view looks at. */
    enum Kind { MOUTH, EXIT, THROAT }

    /** One window: its own texture, projection buffer, size and cadence. */
    static final class View {
        final Kind kind;
        final int cell;
        final Identifier textureId;
        final ViewTexture texture = new ViewTexture();
        final ProjectionMatrixBuffer projection;
        int width;
        int height;
        long renderedFrame = -1L;
        boolean hasImage;
        long usedFrame;

        View(Kind kind, int cell) {
            this.kind = kind;
            this.cell = cell;
            this.textureId = Fwip.id("dynamic/belly_view_" + kind.name().toLowerCase(Locale.ROOT) + "_" + cell);
            this.projection = new ProjectionMatrixBuffer("Fwip belly view " + kind + " " + cell);
        }

        void ensure(int w, int h) {
            // The existing targets are reused when the size is unchanged. Otherwise they are
            // replaced, and the new blank texture has no picture yet.
            if (texture.color != null && width == w && height == h) {
                return;
            }
            texture.release();
            GpuDevice device = RenderSystem.getDevice();
            int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC
                    | GpuTexture.USAGE_RENDER_ATTACHMENT;
            texture.color = device.createTexture(() -> "Fwip belly view", usage, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
            texture.colorView = device.createTextureView(texture.color);
            texture.depth = device.createTexture(() -> "Fwip belly view depth",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_RENDER_ATTACHMENT, GpuFormat.D32_FLOAT, w, h, 1, 1);
            texture.depthView = device.createTextureView(texture.depth);
            // Publishes the new colour target through the AbstractTexture fields.
            texture.expose();
            this.width = w;
            this.height = h;
            this.hasImage = false;
            // Registered so the picture can be drawn by its texture id.
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        }

        /** Releases this window's registration, texture and projection buffer. */
        void close() {
            Minecraft.getInstance().getTextureManager().release(textureId);
            texture.release();
            projection.close();
        }
    }

    /**
     * A window's colour and depth targets, exposed through the texture-manager contract as its
     * colour target.
     */
    static final class ViewTexture extends AbstractTexture {
        @Nullable GpuTexture color;
        @Nullable GpuTexture depth;
        @Nullable GpuTextureView colorView;
        @Nullable GpuTextureView depthView;

        ViewTexture() {
            this.sampler = RenderSystem.getSamplerCache().getSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR, false);
        }

        void expose() {
            this.texture = color;
            this.textureView = colorView;
        }

        void release() {
            // The exposed fields are cleared first so the registered texture never points at
            // closed targets.
            texture = null;
            textureView = null;
            if (colorView != null) {
                colorView.close();
            }
            if (color != null) {
                color.close();
            }
            if (depthView != null) {
                depthView.close();
            }
            if (depth != null) {
                depth.close();
            }
            // Nulling everything makes a second release harmless and makes ensure recreate the
            // targets.
            color = depth = null;
            colorView = depthView = null;
        }

        @Override
        public void close() {
            release();
        }
    }

    /** The host's mouth plane relative to her position, with the body yaw and frame it was reported at. */
    record MouthPose(Vec3 center, Vec3 right, Vec3 up, Vec3 normal, float bodyYaw, long frame) {
    }

    private static final Map<String, View> VIEWS = new HashMap<>();
    private static final Map<Integer, MouthPose> MOUTHS = new HashMap<>();
    private static final SubmitNodeStorage STORAGE = new SubmitNodeStorage();
    private static final Set<EntityType<?>> BROKEN_TYPES = new HashSet<>();

    private static long frame;
    private static boolean broken;
    private static @Nullable GpuBuffer insideFog;
    private static @Nullable GpuBuffer outsideFog;
    private static int outsideFogKey = Integer.MIN_VALUE;

    /** The frame each view was last queued against. */
    private static final Map<String, BellyFrame> DRAWN_A = new HashMap<>();
    private static @Nullable View capture;

    static long frame() {
        return frame;
    }

    /** Records where a host's mouth currently sits. */
    static void reportMouth(int entityId, MouthPose pose) {
        MOUTHS.put(entityId, pose);
    }

    /** The image to draw for one window, or {@code null} while none exists yet. */
    static @Nullable Identifier picture(Kind kind, int cell) {
        View v = VIEWS.get(key(kind, cell));
        if (v == null) {
            return null;
        }
        // Asking for a picture keeps the window alive even before it has an image.
        v.usedFrame = frame;
        return v.hasImage ? v.textureId : null;
    }

    private static String key(Kind kind, int cell) {
        return kind.name() + ":" + cell;
    }

    /** Closes one cell's windows. */
    static void forget(int cell) {
        for (Kind k : Kind.values()) {
            View v = VIEWS.remove(key(k, cell));
            if (v != null) {
                v.close();
            }
        }
    }

    /** Closes every window and forgets all mouths and frames. */
    static void clear() {
        for (View v : VIEWS.values()) {
            v.close();
        }
        VIEWS.clear();
        MOUTHS.clear();
        DRAWN_A.clear();
    }

    /** One window's resolved draw for a frame. */
    private record Job(View view, BellyFrame primary, BellyFrame secondary, double dist) {
    }

    /** Renders every visible window that is due into its texture, within the per-frame budget. */
    public static void renderAll() {
        // The counter advances even when nothing renders, so cadence and expiry count calls to
        // this method.
        frame++;
        if (broken) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        try {
            CameraRenderState cam = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
            if (!cam.initialized) {
                return;
            }
            Vec3 eye = cam.pos;
            float pt = mc.gameRenderer.gameRenderState().levelRenderState.worldPartialTicks;
            // A pending capture is drawn first, whether or not any window is visible.
            renderCapture(mc, pt);
            List<Job> jobs = new ArrayList<>();
            BellyClientState.HostPose host = BellyClientState.host();
            if (host != null && BellyDimension.is(mc.level)) {
                BellyClientState.Link link = BellyClientState.link(host.cell);
                if (link != null) {
                    add(jobs, Kind.EXIT, link.cell(), link.exit(), host.feet, eye, cam);
                    if (link.throat() != null) {
                        add(jobs, Kind.THROAT, link.cell(), link.throat(), host.eyes, eye, cam);
                    }
                }
            } else {
                for (BellyClientState.Link link : BellyClientState.LINKS.values()) {
                    Entity e = mc.level.getEntity(link.hostId());
                    if (e instanceof LivingEntity livingHost) {
                        BellyFrame mouth = mouthFrame(livingHost, pt);
                        add(jobs, Kind.MOUTH, link.cell(), mouth, link.entry(), eye, cam);
                    }
                }
            }
            if (jobs.isEmpty()) {
                return;
            }
            jobs.sort((x, y) -> Double.compare(x.dist, y.dist));
            // At least one window is rendered per frame, even when the setting is zero or
            // negative.
            int budget = Math.max(1, DungeonBellyDart.Client.VIEWS_PER_FRAME.i());
            // The outside scene is rebuilt around the eye once for all outside windows this frame.
            WorldScene outside = BellyClientState.outside();
            if (outside != null) {
                outside.rebuild(eye, 2);
            }
            for (Job j : jobs) {
                // Nearer windows refresh more often; windows past the budget keep their last picture.
                int every = j.dist < 16.0 ? 1 : (j.dist < 32.0 ? 2 : 4);
                // A window with no picture yet is always due.
                if (j.view.hasImage && frame - j.view.renderedFrame < every) {
                    continue;
                }
                // Windows skipped by their cadence cost no budget. Because jobs are sorted nearest
                // first, once the budget runs out the farther due windows wait for a later frame.
                if (budget-- <= 0) {
                    break;
                }
                // On failure renderedFrame is left unchanged, so the window is due again next
                // frame.
                if (render(mc, j, pt)) {
                    j.view.renderedFrame = frame;
                    j.view.hasImage = true;
                }
            }
            // Views neither used nor rendered for 600 frames are closed.
            VIEWS.values().removeIf(v -> {
                // picture() and add() refresh usedFrame, so a window that is still drawn or queued
                // is never closed here.
                if (frame - v.usedFrame > 600L && frame - v.renderedFrame > 600L) {
                    v.close();
                    return true;
                }
                return false;
            });
        } catch (RuntimeException | LinkageError ex) {
            // Any failure turns the views off for the session.
            broken = true;
            Fwip.LOGGER.error("Fwip: the Dungeon Belly's see-through views failed and are off for this session", ex);
        }
    }

    /** Draws a pending capture right away; if no picture is ready yet, asks again next frame. */
    static void captureNow() {
        if (broken) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        try {
            if (!mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.initialized) {
                return;
            }
            // A partial tick of 1.0 uses the entities' current-tick positions.
            renderCapture(mc, 1.0F);
            // If the capture returned early or could not draw, it is requested again for the next
            // renderAll.
            if (!BellyTransitClient.pictureReady) {
                BellyTransitClient.captureWanted = true;
            }
        } catch (RuntimeException | LinkageError ex) {
            broken = true;
            Fwip.LOGGER.error("Fwip: the Dungeon Belly's see-through views failed and are off for this session", ex);
        }
    }

    /** Registers one window for this frame unless it faces away, is out of range, or is off-screen. */
    private static void add(List<Job> jobs, Kind kind, int cell, BellyFrame primary, BellyFrame secondary, Vec3 eye, CameraRenderState cam) {
        double depth = primary.depth(eye);
        // At 0.02 or less the eye is in or behind the window plane.
        if (depth <= 0.02) {
            return;
        }
        double dist = primary.center().distanceTo(eye);
        if (dist > 64.0) {
            return;
        }
        // The bounds are padded by 0.1 so a window at the frustum's edge is not culled early.
        AABB box = primary.bounds(0.1);
        if (!cam.cullFrustum.isVisible(box)) {
            return;
        }
        // Windows are created lazily under the key kind:cell.
        View v = VIEWS.computeIfAbsent(key(kind, cell), k -> new View(kind, cell));
        v.usedFrame = frame;
        // This is recorded even when the budget or cadence later skips the render.
        DRAWN_A.put(key(kind, cell), primary);
        jobs.add(new Job(v, primary, secondary, dist));
    }

    /**
     * Builds the host's current mouth plane, spun to her body's yaw since it was reported, or
     * falls back to {@link BellyMouth#frame} when no recent pose is known.
     */
    static BellyFrame mouthFrame(LivingEntity host, float pt) {
        DungeonBellyDart b = DungeonBellyDart.get();
        double hw = b.mouthWidth() / 2.0;
        double hh = b.mouthHeight() / 2.0;
        MouthPose m = MOUTHS.get(host.getId());
        // A pose older than 20 frames of this class's counter is ignored.
        if (m != null && frame - m.frame <= 20L) {
            Vec3 pos = host.getPosition(pt);
            float body = Mth.rotLerp(pt, host.yBodyRotO, host.yBodyRot);
            // The turn is the negative of the body's yaw change since the report, in radians. For
            // example, after a 90 degree turn an offset of (0,0,1) becomes (-1,0,0).
            float turn = (float) Math.toRadians(-(body - m.bodyYaw));
            // center is an offset from the host, so it is placed on her position at this partial
            // tick.
            return new BellyFrame(pos.add(rotY(m.center, turn)), rotY(m.right, turn), rotY(m.up, turn),
                    rotY(m.normal, turn), hw, hh);
        }
        return BellyMouth.frame(host);
    }

    /** Rotates a vector about the world up axis. */
    private static Vec3 rotY(Vec3 v, float rad) {
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /** Renders one live window's camera into its texture. */
    private static boolean render(Minecraft mc, Job j, float pt) {
        BellyFrame primary = j.primary;
        BellyFrame secondary = j.secondary;
        View v = j.view;
        int ppb = Math.max(16, DungeonBellyDart.Client.VIEW_RESOLUTION.i());
        // Pixel size follows the window size and the setting, rounded up to a multiple of 16 and
        // kept within 32..1024. For example, halfW 1.5 with a setting of 32 gives 1.5*2*32/16 = 6,
        // so the width is 96.
        int w = Mth.clamp((int) Math.ceil(primary.halfW() * 2 * ppb / 16.0) * 16, 32, 1024);
        int h = Mth.clamp((int) Math.ceil(primary.halfH() * 2 * ppb / 16.0) * 16, 32, 1024);
        v.ensure(w, h);
        CameraRenderState cam = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // The window camera's eye is the viewer's position mapped from primary to secondary.
        Vec3 eye = primary.mapPoint(cam.pos, secondary);
        // The camera looks through secondary's plane from behind it, so its right and normal are flipped.
        Vec3 vr = secondary.right().scale(-1);
        Vec3 vu = secondary.up();
        Vec3 vn = secondary.normal().scale(-1);
        // pa, pb and pc are the bottom-left, bottom-right and top-left corners of secondary in the
        // flipped basis.
        Vec3 pa = secondary.center().subtract(vr.scale(secondary.halfW())).subtract(vu.scale(secondary.halfH()));
        Vec3 pb = secondary.center().add(vr.scale(secondary.halfW())).subtract(vu.scale(secondary.halfH()));
        Vec3 pc = secondary.center().subtract(vr.scale(secondary.halfW())).add(vu.scale(secondary.halfH()));
        Vec3 va = pa.subtract(eye);
        Vec3 vb = pb.subtract(eye);
        Vec3 vc = pc.subtract(eye);
        // d is the eye's distance to secondary's plane along the view direction. Under 0.02 the
        // eye is on or past the plane, so no frustum can be built.
        double d = -va.dot(vn);
        if (d < 0.02) {
            return false;
        }
        double near = d * 0.999; // just in front of the window plane
        double far = 128.0;
        // The off-axis edges are projected onto the near plane by similar triangles: offset along
        // the axis times near/d.
        float left = (float) (va.dot(vr) * near / d);
        float right = (float) (vb.dot(vr) * near / d);
        float bottom = (float) (va.dot(vu) * near / d);
        float top = (float) (vc.dot(vu) * near / d);
        // setFrustum measures its bounds at its first depth argument, which here is far, so the
        // near-plane edges are scaled by far/near. Passing far before near swaps the depth order,
        // and the depth clear to 0.0 in renderInto goes with that swap.
        float k = (float) (far / near);
        boolean zZeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        Matrix4f proj = new Matrix4f().setFrustum(left * k, right * k, bottom * k, top * k,
                                                  (float) far, (float) near, zZeroToOne);
        // JOML takes these values column by column, so the rows of the rotation are vr, vu and vn.
        // It maps world directions into the window camera's axes. There is no translation because
        // everything is submitted relative to the eye.
        Matrix4f view = new Matrix4f(
                (float) vr.x, (float) vu.x, (float) vn.x, 0.0f,
                (float) vr.y, (float) vu.y, (float) vn.y, 0.0f,
                (float) vr.z, (float) vu.z, (float) vn.z, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f);
        // Matrix3f also takes columns, so this is the camera-to-world rotation, the inverse of the
        // view matrix above.
        Quaternionf orientation = new Matrix3f((float) vr.x, (float) vr.y, (float) vr.z,
                                              (float) vu.x, (float) vu.y, (float) vu.z,
                                              (float) vn.x, (float) vn.y, (float) vn.z)
                .getNormalizedRotation(new Quaternionf());
        // EXIT and THROAT show the outside world, and only THROAT leaves out the host's proxy.
        return renderInto(mc, v, proj, view, orientation, eye, v.kind != Kind.MOUTH, v.cell, v.kind == Kind.THROAT, pt, far);
    }

    /**
     * The shared render call for live windows and the capture: builds the window's scene for the
     * given camera, then issues its own command pass into the window's texture.
     */
    private static boolean renderInto(Minecraft mc, View v, Matrix4f proj, Matrix4f view,
            Quaternionf orientation, Vec3 eye, boolean outside, int cell, boolean skipHost,
            float pt, double far) {
        // The inside clear colour is the same colour as the inside fog.
        Vector4f clear = outside ? outsideSky() : new Vector4f(0.22745098f, 0.05490196f, 0.078431375f, 1.0f);
        GpuBufferSlice fog = outside ? outsideFog(clear) : insideFog();
        CameraRenderState vcam = new CameraRenderState();
        vcam.pos = eye;
        vcam.blockPos = BlockPos.containing(eye);
        vcam.orientation.set(orientation);
        vcam.initialized = true;
        PoseStack ps = new PoseStack();
        if (outside) {
            WorldScene world = BellyClientState.outside();
            if (world == null || world.isEmpty()) {
                return false;
            }
            // Outside geometry is limited to a cube reaching far blocks from the eye.
            AABB reach = new AABB(eye, eye).inflate(far);
            world.submit(ps, STORAGE, eye, reach);
            submitProxies(mc, world.proxies, eye, vcam, ps, pt, skipHost, world::lightAt);
        } else {
            DungeonScene s = BellyClientState.dungeon(cell);
            if (s == null || !s.hasBlocks()) {
                return false;
            }
            s.submit(ps, STORAGE, eye);
            submitProxies(mc, s.proxies, eye, vcam, ps, pt, false, s::lightAt);
        }
        // Swap in this view's projection, model-view and fog for the pass and restore them afterwards.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(v.projection.getBuffer(proj), ProjectionType.PERSPECTIVE);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        mv.mul(view);
        GpuBufferSlice oldFog = RenderSystem.getShaderFog();
        RenderSystem.setShaderFog(fog);
        mc.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
        try (FeatureRenderDispatcher.PreparedFrame prepared = mc.gameRenderer.featureRenderDispatcher().prepareFrame(STORAGE);
             RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Fwip belly view", v.texture.colorView, Optional.of(clear), v.texture.depthView, OptionalDouble.of(0.0))) {
            RenderSystem.bindDefaultUniforms(pass);
            FeatureRenderDispatcher.renderAllFeatures(pass, prepared);
        } finally {
            // These restores are in finally, so the main render's model-view and projection come
            // back even if the pass throws.
            mv.popMatrix();
            RenderSystem.restoreProjectionMatrix();
            if (oldFog != null) {
                RenderSystem.setShaderFog(oldFog);
            }
        }
        return true;
    }

    /** Draws the transit picture from the destination eye into the capture view when one has been asked for. */
    private static void renderCapture(Minecraft mc, float pt) {
        if (!BellyTransitClient.captureWanted) {
            return;
        }
        // The request is consumed before the destination eye is checked, so a missing eye drops
        // it.
        BellyTransitClient.captureWanted = false;
        Vec3 eye = BellyTransitClient.destEye;
        if (eye == null) {
            return;
        }
        CameraRenderState cam = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // Half the window size, at least 64 pixels.
        int w = Math.max(64, mc.getWindow().getWidth() / 2);
        int h = Math.max(64, mc.getWindow().getHeight() / 2);
        if (capture == null) {
            // The capture view is kept outside VIEWS, so forget, clear and the 600-frame expiry
            // never close it.
            capture = new View(Kind.MOUTH, -1);
        }
        capture.ensure(w, h);
        // A kind of 0 is treated as entering the belly.
        boolean enter = BellyTransitClient.kind == 0;
        // True when the current level is already the destination side: in the belly when entering,
        // outside it when leaving.
        boolean arrived = enter == BellyDimension.is(mc.level);
        // Before arrival, turn by the transit's yaw change.
        float yaw = cam.yRot + (arrived ? 0.0f : BellyTransitClient.yawDelta);
        float pitch = cam.xRot;
        // Orientation built the way the game's camera does; the view matrix is its inverse.
        Quaternionf orientation = new Quaternionf().rotationYXZ(
                Mth.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0.0f);
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(orientation).conjugate());
        // This copies the main camera's projection, so the capture matches the screen's field of
        // view.
        Matrix4f proj = new Matrix4f(cam.projectionMatrix);
        // Leaving shows the outside world and entering shows the belly cell.
        if (renderInto(mc, capture, proj, view, orientation, eye, !enter,
                BellyTransitClient.cell, false, pt, 128.0)) {
            capture.hasImage = true;
            BellyTransitClient.pictureReady = true;
        }
    }

    /** Writes every current window picture to PNGs in the given folder. */
    static void dumpViews(File dir, String prefix) {
        List<View> all = new ArrayList<>(VIEWS.values());
        if (capture != null) {
            all.add(capture);
        }
        for (View v : all) {
            GpuTexture tex = v.texture.color;
            if (tex == null || !v.hasImage) {
                continue;
            }
            int w = v.width;
            int h = v.height;
            int bs = tex.getFormat().blockSize();
            String name = prefix + "_" + v.textureId.getPath().replace("dynamic/", "").replace('/', '_');
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Fwip belly view dump",
                    GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, (long) w * h * bs);
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(tex, buffer, 0L, () -> {
                try (GpuBufferSlice.MappedView read = buffer.map(true, false);
                     NativeImage rgb = new NativeImage(w, h, false);
                     NativeImage alpha = new NativeImage(w, h, false)) {
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // Each pixel is read as one int at its byte offset; bs is the bytes
                            // per pixel.
                            int abgr = read.data().getInt((x + y * w) * bs);
                            int a = abgr >>> 24;
                            // Rows are flipped; the alpha channel goes to its own greyscale image.
                            rgb.setPixelABGR(x, h - y - 1, abgr | 0xFF000000);
                            alpha.setPixelABGR(x, h - y - 1, 0xFF000000 | a << 16 | a << 8 | a);
                        }
                    }
                    rgb.writeToFile(new File(dir, name + ".png"));
                    alpha.writeToFile(new File(dir, name + "_alpha.png"));
                } catch (IOException | RuntimeException ex) {
                    Fwip.LOGGER.warn("Fwip: belly view dump {} failed: {}", name, ex.toString());
                } finally {
                    // The buffer is closed inside the callback, which runs once the copy has
                    // finished, not when the loop moves on.
                    buffer.close();
                }
            }, 0);
        }
    }

    /** The capture picture, or {@code null} before the first capture. */
    static @Nullable Identifier capturePicture() {
        return capture != null && capture.hasImage ? capture.textureId : null;
    }

    /** The capture view's pixel size, 1 before there is one. */
    static int captureWidth() {
        // Never 0, even before a capture exists.
        return capture == null ? 1 : capture.width;
    }

    static int captureHeight() {
        return capture == null ? 1 : capture.height;
    }

    /**
     * Submits every proxy entity, lit by the scene light. A proxy whose extraction fails is left
     * out from then on, and the failure is logged once per entity type.
     */
    private static void submitProxies(Minecraft mc, SceneProxies proxies, Vec3 eye,
            CameraRenderState vcam, PoseStack ps, float pt, boolean skipHost,
            Function<Vec3, Integer> light) {
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        for (SceneProxies.Proxy p : proxies.all()) {
            if ((skipHost && p.host) || p.broken) {
                continue;
            }
            Entity e = p.e;
            EntityRenderState state;
            try {
                state = dispatcher.extractEntity(e, pt);
            } catch (RuntimeException ex) {
                p.broken = true;
                // A ReportedException is unwrapped so that the log shows the underlying failure.
                Throwable cause = ex instanceof ReportedException r ? r.getReport().getException() : ex;
                // Set.add is true only the first time, so each entity type is logged once.
                if (BROKEN_TYPES.add(e.getType())) {
                    Fwip.LOGGER.warn("Fwip: Dungeon Belly views leave out {}: its renderer failed on the copy",
                            BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), cause);
                }
                continue;
            }
            // Scene light at the entity's middle; no shadow, name tag or outline.
            state.lightCoords = light.apply(e.getPosition(pt).add(0.0, e.getBbHeight() * 0.5, 0.0));
            state.shadowPieces.clear();
            state.shadowRadius = 0.0f;
            state.nameTag = null;
            state.outlineColor = 0;
            // Positions are relative to the eye, to match the translation-free view matrix.
            dispatcher.submit(state, vcam, state.x - eye.x, state.y - eye.y, state.z - eye.z, ps, STORAGE);
        }
    }

    /**
     * The clear colour behind outside views: fixed for the Nether and the End, otherwise a day sky
     * darkened by the host's sky darkening.
     */
    private static Vector4f outsideSky() {
        BellyClientState.HostPose h = BellyClientState.host();
        // With no host the dimension is empty, so the day sky at full light is used.
        String dim = h == null ? "" : h.dimension;
        if (dim.equals("minecraft:the_nether")) {
            return new Vector4f(0.2f, 0.03137255f, 0.03137255f, 1.0f);
        }
        if (dim.equals("minecraft:the_end")) {
            return new Vector4f(0.05490196f, 0.039215688f, 0.078431375f, 1.0f);
        }
        // skyDarken 0 gives the full day colour, 11 or more gives the darkest colour, and 5.5
        // gives the midpoint.
        float light = h == null ? 1.0f : Mth.clamp(1.0f - h.skyDarken / 11.0f, 0.0f, 1.0f);
        float r = Mth.lerp(light, 0.03f, 0.47058824f);
        float g = Mth.lerp(light, 0.04f, 0.654902f);
        float b = Mth.lerp(light, 0.08f, 1.0f);
        return new Vector4f(r, g, b, 1.0f);
    }

    /** Fog for inside views, in the belly's wall colour. */
    private static GpuBufferSlice insideFog() {
        if (insideFog == null) {
            insideFog = fogBuffer(new Vector4f(0.22745098f, 0.05490196f, 0.078431375f, 1.0f), 4.0f, 56.0f);
        }
        return insideFog.slice(0L, FogRenderer.FOG_UBO_SIZE);
    }

    /**
     * Fog for outside views, fading into the sky colour just beyond the configured section radius;
     * rebuilt when the sky colour changes.
     */
    private static GpuBufferSlice outsideFog(Vector4f sky) {
        // For example, a section radius of 2 gives 16*2+8 = 40, so the fog runs from 40 to 56
        // blocks.
        int radius = 16 * Math.max(1, DungeonBellyDart.get().viewSectionRadius()) + 8;
        // The key is the bit pattern of a weighted sum of the sky channels. The buffer is rebuilt
        // only when that key changes.
        int key = Float.floatToIntBits(sky.x * 31 + sky.y * 7 + sky.z);
        if (outsideFog == null || key != outsideFogKey) {
            if (outsideFog != null) {
                outsideFog.close();
            }
            outsideFog = fogBuffer(sky, radius, radius + 16.0f);
            outsideFogKey = key;
        }
        return outsideFog.slice(0L, FogRenderer.FOG_UBO_SIZE);
    }

    private static GpuBuffer fogBuffer(Vector4f color, float start, float end) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer buffer = stack.malloc(FogRenderer.FOG_UBO_SIZE);
            // The fields are written in std140 order into a block of FOG_UBO_SIZE bytes: the
            // colour, the start/end pair twice, then end twice.
            Std140Builder.intoBuffer(buffer).putVec4(color)
                    .putFloat(start).putFloat(end).putFloat(start).putFloat(end)
                    .putFloat(end).putFloat(end);
            return RenderSystem.getDevice().createBuffer(() -> "Fwip belly view fog",
                    GpuBuffer.USAGE_UNIFORM, buffer.flip());
        }
    }

    /** The frame a window was last queued against, or {@code null}. */
    static @Nullable BellyFrame drawnFor(Kind kind, int cell) {
        return DRAWN_A.get(key(kind, cell));
    }
}
