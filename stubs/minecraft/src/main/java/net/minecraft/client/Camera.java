// Stand-in for Minecraft's Camera: only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** The viewpoint: position, yaw, pitch and roll, the rotation and axes they give, and the culling frustum. */
public class Camera {
    private static final Vector3fc FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3fc UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3fc LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
    private boolean initialized;
    private @Nullable Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private float eyeHeight;
    private float eyeHeightOld;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
    private @Nullable Frustum capturedFrustum;
    private boolean detached;
    private float zNear = CULLING_NEAR;
    private float zFar = 1024.0F;
    private float fov = 70.0F;
    private float width = 1.0F;
    private float height = 1.0F;
    private static final float CULLING_NEAR = 0.05F;

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setPosition(double x, double y, double z) {
        this.setPosition(new Vec3(x, y, z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.setRotation(yRot, xRot, 0.0F);
    }

    /** The angles in degrees; the roll turns the view about its forward axis. */
    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.roll = roll;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F),
                -roll * ((float) Math.PI / 180F));
        FORWARDS.rotate(this.rotation, this.forwards);
        UP.rotate(this.rotation, this.up);
        LEFT.rotate(this.rotation, this.left);
    }

    /** Follows the camera entity: its look angles and interpolated eye, backed off in third person; then the perspective. */
    public void update(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity previous = this.entity;
        this.entity = mc.getCameraEntity();
        if (this.entity == null) return;
        this.initialized = true;
        this.detached = !mc.options.getCameraType().isFirstPerson();
        // A new camera entity starts at its own eye height.
        this.eyeHeightOld = this.entity == previous ? this.eyeHeight : this.entity.getEyeHeight();
        // Set straight to the entity's eye height; Minecraft eases it halfway toward that height
        // once per tick.
        this.eyeHeight = this.entity.getEyeHeight();
        // Third-person front also looks from behind here; Minecraft turns the camera 180 degrees
        // and inverts the pitch for that mirrored view.
        this.setRotation(this.entity.getYRot(), this.entity.getXRot());
        this.alignWithEntity(partialTick);
        this.setupPerspective(CULLING_NEAR, mc.options.getEffectiveRenderDistance() * 16.0F * 4.0F,
                mc.options.fov().get(), mc.getWindow().getWidth(), mc.getWindow().getHeight());
    }

    private void alignWithEntity(float partialTick) {
        Entity e = this.entity;
        this.setPosition(Mth.lerp((double) partialTick, e.xo, e.getX()),
                Mth.lerp((double) partialTick, e.yo, e.getY()) + Mth.lerp(partialTick, this.eyeHeightOld, this.eyeHeight),
                Mth.lerp((double) partialTick, e.zo, e.getZ()));
        if (this.detached) {
            float zoom = this.getMaxZoom(4.0F);
            this.setPosition(this.position.add(new Vec3(this.forwards.x(), this.forwards.y(), this.forwards.z()).scale(-zoom)));
        }
    }

    /** How far back the camera can go, up to maxZoom, before a block's visual shape is in the way. */
    private float getMaxZoom(float maxZoom) {
        Vec3 back = this.position.add(new Vec3(this.forwards.x(), this.forwards.y(), this.forwards.z()).scale(-maxZoom));
        // One ray here; Minecraft casts eight rays from points 0.1 around the eye and keeps the
        // shortest distance.
        HitResult hit = this.entity.level().clip(new ClipContext(this.position, back, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, this.entity));
        return hit.getType() == HitResult.Type.MISS ? maxZoom : (float) hit.getLocation().distanceTo(this.position);
    }

    private void setupPerspective(float zNear, float zFar, float fov, float width, float height) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.fov = fov;
        this.width = width;
        this.height = height;
    }

    public Matrix4f createProjectionMatrixForCulling() {
        return new Matrix4f().setPerspective(this.fov * ((float) Math.PI / 180F), this.width / Math.max(1.0F, this.height),
                CULLING_NEAR, this.zFar);
    }

    /** The fluid the camera's block holds, as the fog it gives. */
    public FogType getFluidInCamera() {
        if (this.entity == null || !this.initialized) return FogType.NONE;
        FluidState fluid = this.entity.level().getFluidState(BlockPos.containing(this.position));
        // Any water or lava in the camera's block gives fog here; Minecraft also checks the
        // fluid's surface height and powder snow.
        if (fluid.is(FluidTags.WATER)) return FogType.WATER;
        if (fluid.is(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isDetached() {
        return this.detached;
    }

    public @Nullable Entity entity() {
        return this.entity;
    }

    public Vec3 position() {
        return this.position;
    }

    public float xRot() {
        return this.xRot;
    }

    public float yRot() {
        return this.yRot;
    }

    public float roll() {
        return this.roll;
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

    public Vector3fc forwardVector() {
        return this.forwards;
    }

    public Vector3fc upVector() {
        return this.up;
    }

    public Vector3fc leftVector() {
        return this.left;
    }

    /** The near plane's corners for a field of view, as offsets from the camera. */
    public NearPlane getNearPlane(float fov) {
        double tan = Math.tan(fov * (Math.PI / 180.0) / 2.0) * 0.05;
        Vec3 forward = new Vec3(this.forwards.x(), this.forwards.y(), this.forwards.z()).scale(0.05);
        // Left is scaled like up, so the plane is square here; Minecraft also multiplies the left
        // offset by the window's aspect ratio.
        Vec3 left = new Vec3(this.left.x(), this.left.y(), this.left.z()).scale(tan);
        Vec3 up = new Vec3(this.up.x(), this.up.y(), this.up.z()).scale(tan);
        return new NearPlane(forward, left, up);
    }

    public record NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
        public Vec3 getPointOnPlane(float leftScale, float upScale) {
            return this.forward.add(this.up.scale(upScale)).subtract(this.left.scale(leftScale));
        }
    }
}
