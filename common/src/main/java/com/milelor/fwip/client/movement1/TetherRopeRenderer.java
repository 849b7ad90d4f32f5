package com.milelor.fwip.client.movement1;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.dart.behavior.movement.TetherRope;
import com.milelor.fwip.stuck.StuckDart;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the tether as a leash between its two ends. Each end leaves from the {@linkplain StuckDart stuck dart} it is
 * tied to when one is known, otherwise from the entity's body; a block tie starts at the rope's anchor.
 */
public final class TetherRopeRenderer extends EntityRenderer<TetherRope, TetherRopeRenderer.State> {

    /** Distance back along the dart from its wound to where the line leaves it. */
    private static final double NOCK = 0.4125;

    public static final class State extends EntityRenderState {
        final LeashState leash = new LeashState();
        /**
         * Built once, so leashStates can point at it each frame without allocating.
         */
        final List<LeashState> list = List.of(leash);
        boolean ok;
    }

    public TetherRopeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Only the line is drawn, with no ground shadow for the rope entity.
        this.shadowRadius = 0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Culls against a box spanning both ends of the line, grown by a block, rather than the rope entity's own box. */
    @Override
    protected AABB getBoundingBoxForCulling(TetherRope rope, float partialTicks) {
        LivingEntity a = rope.endA();
        LivingEntity b = rope.endB();
        // Without end B no line is drawn, so the rope's own box is enough.
        if (b == null) return rope.getBoundingBox();
        double bx = b.getX(), by = b.getY() + b.getBbHeight() * 0.5, bz = b.getZ();
        double ax, ay, az;
        if (a != null) {
            ax = a.getX();
            ay = a.getY() + a.getBbHeight() * 0.5;
            az = a.getZ();
        } else {
            Vec3 an = rope.anchor();
            ax = an.x;
            ay = an.y;
            az = an.z;
        }
        return new AABB(Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz)).inflate(1);
    }

    @Override
    public void extractRenderState(TetherRope rope, State state, float partialTicks) {
        super.extractRenderState(rope, state, partialTicks);
        // This is cleared first so nothing is drawn when an end is missing. It is set again only
        // at the very end.
        state.leashStates = null;

        LivingEntity b = rope.endB();
        LivingEntity a = rope.endA();
        // A block tie needs only end B; an entity tie needs both ends.
        state.ok = b != null && (rope.isBlockTie() || a != null);
        if (!state.ok) return;

        EntityRenderState.LeashState ls = state.leash;

        // End A is the entity's dart when there is one, otherwise just above the block anchor.
        double ax, ay, az;
        if (a != null) {
            double[] p = attach(a, rope.syncedDartA(), partialTicks);
            ax = p[0];
            ay = p[1];
            az = p[2];
        } else {
            Vec3 an = rope.anchor();
            ax = an.x;
            ay = an.y + 0.15;
            az = an.z;
        }
        double[] t = attach(b, rope.syncedDartB(), partialTicks);

        ls.start = new Vec3(ax, ay, az);
        ls.end = new Vec3(t[0], t[1], t[2]);
        // The offset is measured from the rope entity's render position, where the leash is drawn
        // from.
        ls.offset = new Vec3(ax - state.x, ay - state.y, az - state.z);

        Level level = rope.level();
        BlockPos ps = BlockPos.containing(ax, ay, az);
        BlockPos pe = BlockPos.containing(t[0], t[1], t[2]);
        ls.startBlockLight = level.getBrightness(LightLayer.BLOCK, ps);
        ls.endBlockLight = level.getBrightness(LightLayer.BLOCK, pe);
        ls.startSkyLight = level.getBrightness(LightLayer.SKY, ps);
        ls.endSkyLight = level.getBrightness(LightLayer.SKY, pe);

        // The line droops while the ends are closer than 97% of the rope's length.
        double dist = Math.sqrt((t[0] - ax) * (t[0] - ax) + (t[1] - ay) * (t[1] - ay) + (t[2] - az) * (t[2] - az));
        // For a rope of length 10, the line sags once the ends are under 9.7 apart.
        ls.slack = dist < rope.length() * 0.97;

        state.leashStates = state.list;
    }

    /** Where a line pinned in this dart leaves it, at the entity's interpolated pose this frame. */
    private double[] attach(LivingEntity e, int serial, float pt) {
        double ex = Mth.lerp(pt, e.xo, e.getX());
        double ey = Mth.lerp(pt, e.yo, e.getY());
        double ez = Mth.lerp(pt, e.zo, e.getZ());

        // A negative serial means no dart is tied, so the line leaves from just over half the body
        // height.
        StuckDart d = serial >= 0 ? ClientState.dart(e.getId(), serial) : null;
        if (d == null) {
            return new double[]{ ex, ey + e.getBbHeight() * 0.55, ez };
        }

        double yawD = Math.toRadians(d.localYaw());
        double pitchD = Math.toRadians(d.localPitch());
        // This is the unit vector along the dart for its local yaw and pitch.
        double dx = Math.cos(pitchD) * Math.sin(yawD);
        double dy = Math.sin(pitchD);
        double dz = Math.cos(pitchD) * Math.cos(yawD);

        Vec3 wound = d.woundLocal(e.getScale());
        // The line leaves NOCK back along the dart from the wound, toward its tail.
        double lx = wound.x - dx * NOCK;
        double ly = wound.y - dy * NOCK;
        double lz = wound.z - dz * NOCK;

        // The model is drawn turned by the body yaw; the dart's local axes turn with it.
        double yaw = Math.toRadians(Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot));
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        // The local point is turned about the vertical axis by the body yaw, then placed at the
        // entity's position. Height is unaffected.
        return new double[]{ ex + lx * cos - lz * sin, ey + ly, ez + lx * sin + lz * cos };
    }
}
