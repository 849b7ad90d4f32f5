package com.milelor.fwip.client.stuck;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Stuck darts on hosts whose bones come from a {@link BoneProviders.Provider}: each dart is bound
 * to a named bone and rendered as a {@link BoneProviders.Attachment}.
 */
public final class NonVanillaStuckDarts implements BoneProviders.AttachmentSource {
    private static final NonVanillaStuckDarts INSTANCE = new NonVanillaStuckDarts();
    private static boolean registered;

    /** Registers this attachment source once. */
    public static void register() {
        // Only the first call registers. Later calls do nothing.
        if (registered) return;
        registered = true;
        BoneProviders.addAttachmentSource(INSTANCE);
    }

    /** A dart's resolved attachment, together with the bones it was resolved against. */
    private record Binding(BoneProviders.EntityBones bones, DartAttachment attachment) {}

    /** Per host, the bindings keyed by dart serial. */
    private final Map<Entity, Int2ObjectMap<Binding>> bindings =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The bone a stuck dart is bound to, or null when it has no binding yet. */
    @Nullable
    public static String boundBone(Entity entity, int serial) {
        var map = INSTANCE.bindings.get(entity);
        Binding b = map == null ? null : map.get(serial);
        return b == null ? null : b.attachment().bone();
    }

    @Override
    public void collect(Entity entity, BoneProviders.EntityBones bones, float partialTick,
            Consumer<BoneProviders.Attachment> out) {
        List<StuckDart> darts = ClientState.stuck(entity);
        if (darts.isEmpty()) {
            // The isEmpty check skips a remove when no host has bindings.
            if (!bindings.isEmpty()) bindings.remove(entity); // no darts left — drop this host's bindings
            return;
        }
        var map = bindings.computeIfAbsent(entity, e -> new Int2ObjectOpenHashMap<>());
        ClientState.PullAnim pull = ClientState.pullOnHost(entity.getId());
        for (int i = 0; i < darts.size(); i++) {
            StuckDart d = darts.get(i);
            // A dart the pull currently has in hand is not drawn on the host.
            if (pull != null && pull.serial() == d.serial() && inHand(pull, partialTick)) continue;
            Binding b = map.get(d.serial());
            // This is an identity comparison. A provider that returns a new EntityBones object
            // every frame forces a rebind every frame.
            if (b == null || b.bones() != bones) { // new dart, or the host's bones changed
                // Hosts that are not living entities bind at scale 1.
                DartAttachment a = bind(d, bones, entity instanceof LivingEntity le
                        ? le.getScale() : 1f);
                // Nothing is stored for this dart, so the next frame tries again.
                if (a == null) continue; // no bone resolved; skip this frame
                b = new Binding(bones, a);
                map.put(d.serial(), b);
            }
            out.accept(b.attachment());
        }
        // The size test avoids the nested scan unless some binding must be stale. While some dart
        // is unbound, sizes can match and a stale entry stays until the map outgrows the list.
        if (map.size() > darts.size()) // drop bindings of darts that are no longer stuck
            map.keySet().removeIf(serial -> {
                for (StuckDart d : darts) if (d.serial() == serial) return false;
                return true;
            });
    }

    /** Whether the pull has the dart in hand: always in JERK and HOLD, from halfway through SWIPE
     *  and SHAKE. */
    private static boolean inHand(ClientState.PullAnim p, float partialTick) {
        return switch (p.phase()) {
            case JERK, HOLD -> true;
            // At progress 0.49 the dart is still drawn on the host. At 0.5 it is hidden.
            case SWIPE, SHAKE -> p.progress(partialTick) >= 0.5f;
            default -> false;
        };
    }

    /** Resolves the dart's bone and its transform on that bone; null when either cannot be
     *  resolved. */
    @Nullable
    private static DartAttachment bind(StuckDart d, BoneProviders.EntityBones bones,
            float hostScale) {
        Vec3 wound = d.woundLocal(hostScale);
        // The dart's body part through the model's alias table; ROOT or a missing bone falls back
        // to the nearest bone.
        String bone = d.part() == BodyPart.ROOT ? null : bones.boneFor(d.part());
        if (bone == null) bone = bones.nearestBone(wound);
        if (bone == null) return null;
        float yaw = (float) Math.toRadians(d.localYaw());
        float pitch = (float) Math.toRadians(d.localPitch());
        // The hit ray, derived from the stored angles in the host's local frame.
        Vec3 dir = new Vec3(Math.cos(pitch) * Math.sin(yaw), Math.sin(pitch), Math.cos(pitch) * Math.cos(yaw))
                .normalize();
        // The tip sits past the wound by the sunk part of the dart's length; a golden-angle roll about
        // the shaft keeps neighbouring darts from lining up.
        DartModels.Visual visual = DartModels.get(d.dartType(), d.barbed());
        // tip = wound + dir × sinkFraction × length.
        Vec3 tip = wound.add(dir.scale(DartModels.sinkFraction() * visual.length()));
        Matrix4f m = bones.attachTransform(bone, tip, dir);
        if (m == null) return null;
        // The roll is post-multiplied, so it turns about the attached frame's Z axis. Serial 1
        // gives 137.508°, serial 2 gives 275.016°, and serial 3 gives 412.524 % 360 = 52.524°.
        m.rotateZ((float) Math.toRadians((d.serial() * 137.508f) % 360f));
        return new DartAttachment(bone, m, d);
    }

    /** The dart's pose on its bone ({@code local} already rolled). */
    private record DartAttachment(String bone, Matrix4f local, StuckDart dart)
            implements BoneProviders.Attachment {
        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector,
                int light, int overlay) {
            DartModels.Visual visual = DartModels.get(dart.dartType(), dart.barbed());
            // Push and pop keep this dart's transform from leaking into the next attachment's
            // pose.
            pose.pushPose();
            pose.mulPose(local);
            visual.submit(pose, collector, light, overlay, 0, DartModels.stuckGlows(dart));
            pose.popPose();
        }
    }
}
