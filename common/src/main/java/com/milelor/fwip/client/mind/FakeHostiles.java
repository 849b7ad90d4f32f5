package com.milelor.fwip.client.mind;

import com.milelor.fwip.dart.behavior.mind.HallucinationDart;
import com.milelor.fwip.mixin.mind.MobVoiceInvoker;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.registry.FwipSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side fake hostile mobs shown to a hallucinating player. Each fake walks toward the player,
 * swings and growls when close, and vanishes in a puff when struck, when its time runs out, or when the
 * hallucination effect ends.
 */
public final class FakeHostiles {

    private FakeHostiles() {}

    /**
     * One fake. {@code ticksLeft} is its remaining lifetime, {@code swingCooldown} the gap between
     * attack swings, and {@code growlCooldown} the gap between ambient sounds.
     */
    private static final class Fake {
        final Mob mob;
        int ticksLeft;
        int swingCooldown;
        int growlCooldown;

        Fake(final Mob mob, final int ticks) {
            this.mob = mob;
            this.ticksLeft = ticks;
        }
    }

    private static final List<Fake> FAKES = new ArrayList<>();

    /** Negative, so they never collide with real entity ids (which the server hands out upward). */
    private static int nextId = -1_900_000_000;

    static void spawn(final ClientLevel level, final DartFxPayload fx) {
        final Minecraft mc = Minecraft.getInstance();
        // Fakes are spawned only when the payload names the local player; a payload meant for
        // anyone else is ignored.
        if (mc.player == null || fx.entityA() != mc.player.getId()) return; // only for the local player
        // The entity type comes as a numeric registry id in entityB. An id that resolves to no
        // type yields null and nothing is spawned.
        final EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(fx.entityB());
        if (type == null) return;
        Entity e;
        try {
            e = type.create(level, EntitySpawnReason.LOAD);
        } catch (final RuntimeException ex) {
            return;
        }
        if (!(e instanceof final Mob mob)) {
            // Only mobs can be shown as fakes; anything else is dropped.
            if (e != null) e.discard();
            return;
        }
        final Vec3 p = ground(level, fx.pos());
        // Ids count down from -1,900,000,000, so each fake gets a distinct negative id.
        mob.setId(nextId--);
        mob.setNoAi(true);
        mob.setSilent(true); // ambient sounds are played by tick() instead
        mob.snapTo(p.x, p.y, p.z, 0, 0);
        face(mob, mc.player);
        // Set after placing and facing, so the first rendered frame doesn't interpolate from the
        // entity's default position and rotation.
        mob.setOldPosAndRot();
        level.addEntity(mob);
        // Lifetime in ticks comes from fx.vec().x and is at least 1. A payload with 0 or less
        // still spawns a fake, which vanishes on its first tick.
        FAKES.add(new Fake(mob, (int) Math.max(1, fx.vec().x)));
    }

    /** Is this entity one of the fakes? */
    public static boolean isFake(final net.minecraft.world.entity.@Nullable Entity e) {
        if (e == null) return false;
        for (final Fake f : FAKES) if (f.mob == e) return true;
        return false;
    }

    /** The player struck this entity: if it is a fake, it vanishes. */
    public static void hit(final net.minecraft.world.entity.Entity e) {
        // Iterates a copy because vanish() removes from FAKES.
        for (final Fake f : new ArrayList<>(FAKES)) {
            if (f.mob == e) vanish(f);
        }
    }

    static void tick(final Minecraft mc) {
        if (FAKES.isEmpty()) return;
        final LocalPlayer p = mc.player;
        final HallucinationDart hd = HallucinationDart.get();
        final boolean stillHallucinating = p != null && hd != null && hd.effectHolder() != null
                && p.hasEffect(hd.effectHolder());
        final double speed = hd == null ? 0.11D : hd.playerFakeSpeed.d();
        final int swingEvery = hd == null ? 24 : hd.playerFakeSwingInterval.i();
        for (final Fake f : new ArrayList<>(FAKES)) {
            final Mob m = f.mob;
            // Short-circuit order: ticksLeft is only decremented once the fake has passed every
            // other check.
            if (p == null || m.level() != p.level() || m.isRemoved() || !stillHallucinating || --f.ticksLeft <= 0) {
                vanish(f);
                continue;
            }
            final Vec3 to = p.position().subtract(m.position());
            final double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            // The fake stops 1.3 blocks from the player horizontally, and a step never overshoots
            // that. With horiz 1.35 and speed 0.11, step is 0.05.
            final double step = horiz > 1.3D ? Math.min(speed, horiz - 1.3D) : 0.0D;
            Vec3 next = m.position();
            // Dividing by horiz is only done when step > 0, which needs horiz > 1.3.
            if (step > 0.0D) next = next.add(to.x / horiz * step, 0.0D, to.z / horiz * step);
            next = ground(m.level(), next);
            m.setOldPosAndRot();
            m.setPos(next.x, next.y, next.z);
            face(m, p);
            // Walk speed scales with step and is capped at 1. The default speed 0.11 gives 0.66.
            m.walkAnimation.update(step > 0.0D ? (float) Math.min(1.0D, step * 6.0D) : 0.0F, 0.4F, 1.0F);
            if (f.swingCooldown > 0) f.swingCooldown--;
            // Within reach: swing, play the player-hurt sound and tilt the camera as if hit.
            if (horiz < 1.9D && f.swingCooldown <= 0) {
                // Next swing comes after swingEvery plus 0–9 ticks, which is 24–33 with the
                // defaults.
                f.swingCooldown = swingEvery + m.getRandom().nextInt(10);
                m.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                p.level().playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_HURT,
                        SoundSource.PLAYERS, 1.0F,
                        (m.getRandom().nextFloat() - m.getRandom().nextFloat()) * 0.2F + 1.0F, false);
                // 57.2957763671875 converts radians to degrees. The hurt tilt direction is the
                // fake's bearing relative to the player's yaw.
                p.animateHurt((float) (Mth.atan2(m.getZ() - p.getZ(), m.getX() - p.getX())
                        * 57.2957763671875D - p.getYRot()));
            }
            // Occasional ambient sound of the mob, since the fake itself is silent.
            if (--f.growlCooldown <= 0) {
                f.growlCooldown = 60 + m.getRandom().nextInt(80);
                final SoundEvent amb = ((MobVoiceInvoker) m).fwip$ambientSound();
                if (amb != null) m.level().playLocalSound(m.getX(), m.getY(), m.getZ(), amb,
                        SoundSource.HOSTILE, 0.8F, 1.0F, false);
            }
        }
    }

    /** Remove a fake with particles and a puff sound. */
    private static void vanish(final Fake f) {
        FAKES.remove(f);
        final Mob m = f.mob;
        MindParticles.puff(m.getX(), m.getY() + m.getBbHeight() * 0.5D, m.getZ(), 12);
        m.level().playLocalSound(m.getX(), m.getY(), m.getZ(), FwipSounds.HALLUCINATION_PUFF.get(),
                SoundSource.HOSTILE, 0.8F, 1.0F, false);
        // Take it out of the client level explicitly.
        if (m.level() instanceof ClientLevel cl) cl.removeEntity(m.getId(), Entity.RemovalReason.DISCARDED);
    }

    /**
     * Forgets every fake at once, with no puff or sound.
     */
    static void clear() {
        FAKES.clear();
    }

    private static void face(final Mob m, final Entity target) {
        final double dx = target.getX() - m.getX();
        final double dz = target.getZ() - m.getZ();
        // atan2 measures from +X, while yaw 0 faces +Z, hence the -90.
        final float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        m.setYRot(yaw);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        final double dy = target.getEyeY() - m.getEyeY();
        // The sign is flipped because looking up is a negative pitch.
        m.setXRot((float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875D));
    }

    /**
     * Searches from 3 blocks above down to 4 below. It takes the first (highest) spot that has a
     * sturdy top face beneath it and no collision in it, and keeps x and z. If no spot fits, the
     * position is returned unchanged.
     */
    private static Vec3 ground(final Level level, final Vec3 at) {
        final BlockPos base = BlockPos.containing(at);
        for (int dy = 3; dy >= -4; dy--) {
            final BlockPos pos = base.offset(0, dy, 0);
            if (level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return new Vec3(at.x, pos.getY(), at.z);
            }
        }
        return at;
    }
}
