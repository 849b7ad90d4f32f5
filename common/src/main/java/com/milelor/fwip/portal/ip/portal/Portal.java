package com.milelor.fwip.portal.ip.portal;

import com.milelor.fwip.portal.ip.ducks.IEEntity;
import com.milelor.fwip.portal.ip.portal.shape.PortalShape;
import com.milelor.fwip.portal.ip.portal.shape.RectangularPortalShape;
import com.milelor.fwip.portal.ip.teleportation.ServerTeleportationManager;
import com.milelor.fwip.portal.misc.ImplRemoteProcedureCall;
import com.milelor.fwip.portal.misc.MiscNetworking;
import com.milelor.fwip.portal.misc.my_util.DQuaternion;
import com.milelor.fwip.portal.misc.my_util.SignalArged;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A portal: a flat rectangle at the entity's position, spanned by {@link #axisW} and {@link #axisH}, that shows
 * and leads to {@link #destination} in {@link #dimensionTo}, turned by {@link #rotation}. Its front faces
 * {@link #getNormal()}; what enters from the front comes out in front of the far side.
 *
 * <p>The server moves entities through it ({@link ServerTeleportationManager}) and sends its state to clients
 * ({@link MiscNetworking}); on the client it fires {@link #CLIENT_PORTAL_SPAWN_EVENT} once and
 * {@link #CLIENT_PORTAL_TICK_SIGNAL} every tick.
 */
public class Portal extends Entity {
    /** Fired on the client the first time a portal ticks there. */
    public static final SignalArged<Portal> CLIENT_PORTAL_SPAWN_EVENT = new SignalArged<>();
    /** Fired on the client every tick of every portal. */
    public static final SignalArged<Portal> CLIENT_PORTAL_TICK_SIGNAL = new SignalArged<>();

    static {
        // The channel portal states travel on is declared as soon as the portal class exists, which is during
        // the mod's init: a loader may fix its payload types right after it (Forge builds its channel there).
        ImplRemoteProcedureCall.init();
    }

    protected Vec3 axisW = new Vec3(1, 0, 0);
    protected Vec3 axisH = new Vec3(0, 1, 0);
    protected double width = 1;
    protected double height = 1;
    protected ResourceKey<Level> dimensionTo = Level.OVERWORLD;
    protected Vec3 destination = Vec3.ZERO;
    protected @Nullable DQuaternion rotation;
    protected PortalShape portalShape = RectangularPortalShape.INSTANCE;
    protected boolean visible = true;
    protected boolean teleportable = true;
    private boolean clientSpawned;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    // ---- state ----

    public Vec3 getOriginPos() {
        return position();
    }

    public void setOriginPos(Vec3 pos) {
        setPos(pos);
    }

    /** Sets the two in-plane axes (normalized here) and the size along each. */
    public void setOrientationAndSize(Vec3 newAxisW, Vec3 newAxisH, double newWidth, double newHeight) {
        axisW = newAxisW.normalize();
        axisH = newAxisH.normalize();
        width = newWidth;
        height = newHeight;
        setBoundingBox(makeBoundingBox(position()));
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public ResourceKey<Level> getDestDim() {
        return dimensionTo;
    }

    public void setDestinationDimension(ResourceKey<Level> dim) {
        dimensionTo = dim;
    }

    public Vec3 getDestPos() {
        return destination;
    }

    public void setDestination(Vec3 pos) {
        destination = pos;
    }

    /** The rotation from this side to the far side; null means none. */
    public void setRotation(@Nullable DQuaternion newRotation) {
        rotation = newRotation;
    }

    public PortalShape getPortalShape() {
        return portalShape;
    }

    public void setPortalShape(PortalShape shape) {
        portalShape = shape;
    }

    public void setPortalShapeToDefault() {
        portalShape = RectangularPortalShape.INSTANCE;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIsVisible(boolean value) {
        visible = value;
    }

    public boolean isTeleportable() {
        return teleportable;
    }

    public void setTeleportable(boolean value) {
        teleportable = value;
    }

    // ---- geometry ----

    /** The front of the portal: {@code axisW x axisH}. */
    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }

    /** The direction one looks into through the portal, as seen on the far side. */
    public Vec3 getContentDirection() {
        return transformLocalVec(getNormal().scale(-1));
    }

    /** A direction here as it is on the far side. */
    public Vec3 transformLocalVec(Vec3 v) {
        return rotation == null ? v : rotation.rotate(v);
    }

    /** A direction on the far side as it is here. */
    public Vec3 inverseTransformLocalVec(Vec3 v) {
        return rotation == null ? v : rotation.getConjugated().rotate(v);
    }

    /** A point here as it is on the far side. */
    public Vec3 transformPoint(Vec3 p) {
        return destination.add(transformLocalVec(p.subtract(getOriginPos())));
    }

    /** A point on the far side as it is here. */
    public Vec3 inverseTransformPoint(Vec3 p) {
        return getOriginPos().add(inverseTransformLocalVec(p.subtract(destination)));
    }

    /** Signed distance of a point from the portal's plane, positive in front. */
    public double getDistanceToPlane(Vec3 p) {
        return p.subtract(getOriginPos()).dot(getNormal());
    }

    /** Whether a point, projected onto the plane, falls inside the portal's shape. */
    public boolean isPointInPortalProjection(Vec3 p) {
        Vec3 d = p.subtract(getOriginPos());
        return portalShape.isLocalPointInShape(d.dot(axisW), d.dot(axisH), width / 2, height / 2);
    }

    /** Whether the step from {@code from} to {@code to} passes the plane front to back inside the shape. */
    public boolean isMovedThroughPortal(Vec3 from, Vec3 to) {
        double d0 = getDistanceToPlane(from), d1 = getDistanceToPlane(to);
        if (!(d0 > 0 && d1 <= 0)) return false;
        Vec3 hit = from.add(to.subtract(from).scale(d0 / (d0 - d1)));
        return isPointInPortalProjection(hit);
    }

    /** Distance from a point to the nearest point of the portal's rectangle. */
    public double getDistanceToNearestPointInPortal(Vec3 p) {
        Vec3 d = p.subtract(getOriginPos());
        double lx = d.dot(axisW), ly = d.dot(axisH), lz = d.dot(getNormal());
        double dx = Math.max(0, Math.abs(lx) - width / 2), dy = Math.max(0, Math.abs(ly) - height / 2);
        return Math.sqrt(dx * dx + dy * dy + lz * lz);
    }

    /** The thin box around the portal's four corners. */
    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        if (axisW == null || axisH == null) return new AABB(pos, pos);
        Vec3 w = axisW.scale(width / 2), h = axisH.scale(height / 2);
        Vec3 a = pos.add(w).add(h), b = pos.subtract(w).subtract(h), c = pos.add(w).subtract(h), d = pos.subtract(w).add(h);
        return new AABB(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)), Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)),
                Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)), Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z)));
    }

    /**
     * Whether {@code b} is {@code a} seen from the other side: each leads to where the other stands, in the
     * other's dimension, and each turns the other's directions back.
     */
    public static boolean isReversePortal(Portal a, Portal b) {
        if (a.dimensionTo != b.level().dimension() || b.dimensionTo != a.level().dimension()) return false;
        if (a.destination.distanceTo(b.getOriginPos()) > 1e-3 || b.destination.distanceTo(a.getOriginPos()) > 1e-3) return false;
        return b.transformLocalVec(a.transformLocalVec(a.axisW)).distanceTo(a.axisW) < 1e-3
                && b.transformLocalVec(a.transformLocalVec(a.axisH)).distanceTo(a.axisH) < 1e-3;
    }

    // ---- travel ----

    public boolean canTeleportEntity(Entity entity) {
        return teleportable;
    }

    /** The velocity an entity leaves with: its velocity turned by the portal's rotation. */
    public Vec3 transformVelocityRelativeToPortal(Vec3 velocity, Entity entity, Vec3 oldEntityPos) {
        return transformLocalVec(velocity);
    }

    /** Called on the server after an entity came through; subclasses react. */
    public void onEntityTeleportedOnServer(Entity entity) {
    }

    // ---- ticking and syncing ----

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (!clientSpawned) {
                clientSpawned = true;
                CLIENT_PORTAL_SPAWN_EVENT.emit(this);
            }
            CLIENT_PORTAL_TICK_SIGNAL.emit(this);
            // The client moves its own player, so it must know what portal that player touches.
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(0.1), x -> x instanceof Player)) {
                ((IEEntity) e).ip_notifyCollidingWithPortal(this);
            }
        } else {
            ServerTeleportationManager.of(((ServerLevel) level()).getServer()).notifyPortalTicked(this);
        }
    }

    /** After a change on the server: sends the whole state again to every player tracking this portal. */
    public void reloadAndSyncToClient() {
        setBoundingBox(makeBoundingBox(position()));
        if (!(level() instanceof ServerLevel level)) return;
        double range = getType().clientTrackingRange() * 16.0;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= range * range) MiscNetworking.sendPortalSync(this, player);
        }
    }

    /** The state sent to clients: the saved data plus the position. */
    public CompoundTag writeDataSync() {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        putVec(tag, "origin", getOriginPos());
        return tag;
    }

    /** Applies a state sent by {@link #writeDataSync} on the client. */
    public void acceptDataSync(CompoundTag tag) {
        readAdditionalSaveData(tag);
        Vec3 origin = getVec(tag, "origin", getOriginPos());
        setPos(origin);
        setOldPosAndRot();
    }

    // ---- saving: the entity's ValueInput/ValueOutput path, bridged to one CompoundTag ----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("portal", CompoundTag.CODEC).ifPresent(this::readAdditionalSaveData);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        output.store("portal", CompoundTag.CODEC, tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        width = tag.getDoubleOr("width", width);
        height = tag.getDoubleOr("height", height);
        axisW = getVec(tag, "axisW", axisW);
        axisH = getVec(tag, "axisH", axisH);
        Identifier dim = Identifier.tryParse(tag.getStringOr("dimensionTo", ""));
        if (dim != null) dimensionTo = ResourceKey.create(Registries.DIMENSION, dim);
        destination = getVec(tag, "destination", destination);
        CompoundTag rot = tag.getCompoundOrEmpty("rotation");
        rotation = rot.isEmpty() ? null : new DQuaternion(rot.getDoubleOr("x", 0), rot.getDoubleOr("y", 0),
                rot.getDoubleOr("z", 0), rot.getDoubleOr("w", 1));
        portalShape = PortalShape.fromTag(tag.getCompoundOrEmpty("shape"));
        visible = tag.getBooleanOr("isVisible", true);
        teleportable = tag.getBooleanOr("teleportable", true);
        setBoundingBox(makeBoundingBox(position()));
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putDouble("width", width);
        tag.putDouble("height", height);
        putVec(tag, "axisW", axisW);
        putVec(tag, "axisH", axisH);
        tag.putString("dimensionTo", dimensionTo.identifier().toString());
        putVec(tag, "destination", destination);
        if (rotation != null) {
            CompoundTag rot = new CompoundTag();
            rot.putDouble("x", rotation.x);
            rot.putDouble("y", rotation.y);
            rot.putDouble("z", rotation.z);
            rot.putDouble("w", rotation.w);
            tag.put("rotation", rot);
        }
        tag.put("shape", portalShape.toTag());
        tag.putBoolean("isVisible", visible);
        tag.putBoolean("teleportable", teleportable);
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }

    private static Vec3 getVec(CompoundTag tag, String key, Vec3 fallback) {
        return new Vec3(tag.getDoubleOr(key + "X", fallback.x), tag.getDoubleOr(key + "Y", fallback.y),
                tag.getDoubleOr(key + "Z", fallback.z));
    }
}
