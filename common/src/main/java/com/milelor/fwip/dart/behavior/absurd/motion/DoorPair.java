package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.util.FwipRandom;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One doorway held open: the two door entities and the portal that carries bodies
 * between them, with the rules for when it stays open and who may pass.
 */
final class DoorPair implements PortalLink.Listener {

    final ServerLevel level;
    final WrongDoorEntity entrance;
    @Nullable WrongDoorEntity exit;
    DoorPlaces.Exit plannedExit;
    final @Nullable UUID target;      // who may pass unless anyone can use the doors
    final @Nullable UUID shooter;     // used when re-planning the exit; kept as a UUID, not a ref
    private int waitLimit;            // give up if nobody comes through in this many ticks

    private @Nullable PortalLink link;
    /** Ticks the doorway stays once somebody steps in; negative = not yet stepped. */
    int life = -1;
    private int age;
    boolean peeled;

    /** Who just went through, and at which game time. */
    private final Map<UUID, Long> used = new HashMap<>();

    DoorPair(ServerLevel level, WrongDoorEntity entrance, DoorPlaces.Exit plannedExit,
             @Nullable UUID target, @Nullable UUID shooter, int waitLimit) {
        this.level = level;
        this.entrance = entrance;
        this.plannedExit = plannedExit;
        this.target = target;
        this.shooter = shooter;
        this.waitLimit = waitLimit;
    }

    /** Open the portal between the entrance and the planned exit. */
    void link() {
        DoorFrame a = entrance.frame();
        DoorFrame b = plannedExit.frame();
        link = Portals.open(level, a.window(), a.windowShape(), level, b.window(), b.windowShape(), this);
        boolean view = WrongDoorDart.get().liveView.on();
        link.owner(0, entrance)
                .viewable(0, view)
                .onlyFor(0, WrongDoorDart.get().anyoneCanUse.on() ? null : target);
        // The entrance gets the portal id only for live view, and -1 otherwise.
        entrance.setLink(view ? link.id() : -1);
    }

    @Nullable PortalLink portal() { return link; }

    @Nullable WrongDoorEntity door(int end) {
        return end == 0 ? entrance : exit;
    }

    void tick() {
        age++;
        if (peeled) return;

        // The portal gone, or the far door removed, breaks the pair.
        if (link == null || link.closed() || (exit != null && exit.isRemoved())) {
            peel();
            return;
        }

        if (life >= 0) {
            // Decrement happens before the test, so a doorLife of 1 peels on the next tick.
            if (--life <= 0) { peel(); return; }
        } else if (age > waitLimit) {
            peel(); // nobody came. the doorway goes back in
            return;
        }

        // Keep each window carrying its door's current bounds, and only while that
        // door can be passed. A shut door carries nothing.
        for (int i = 0; i < 2; i++) {
            WrongDoorEntity d = door(i);
            boolean open = d != null && !d.isRemoved() && d.canPass();
            // A door that cannot be passed carries no entry, so the portal takes nothing in at
            // that end.
            link.entry(i, open ? d.frame().entry() : PortalLink.Entry.NONE);
        }

        // Pruning runs only past 64 entries and drops crossings older than 200 ticks, so recent
        // ones stay and the map may still hold more than 64.
        if (used.size() > 64) used.values().removeIf(t -> level.getGameTime() - t > 200);
    }

    /** Remaining ticks: the life left once used, otherwise what is left of the wait. */
    int lifetime() { return life >= 0 ? life : Math.max(1, waitLimit - age); }

    /** Extends the wait to at least {@code ticks}. */
    void waitFor(int ticks) { waitLimit = Math.max(waitLimit, ticks); }

    /**
     * Move the not yet painted exit to a new plan whose frame matches the entrance.
     */
    boolean replan(DoorPlaces.Exit plan) {
        // Once the exit door exists, or the portal is gone, the far end can no longer move.
        if (exit != null || link == null || link.closed()) return false;
        if (plan.frame().matches(entrance.frame())) {
            plannedExit = plan;
            link.frame(1, plan.frame().window())
                    .shape(1, plan.frame().windowShape());
            return true;
        }
        return false;
    }

    /**
     * Materialise the far door if nobody has yet. If the planned spot no longer fits,
     * a new one is picked; returns null if there is none.
     */
    @Nullable WrongDoorEntity paintExit() {
        // A removed exit is not reused. A fresh door is painted in its place.
        if (exit != null && !exit.isRemoved()) return exit;
        if (link == null || link.closed()) return null;

        WrongDoorDart dart = WrongDoorDart.get();
        DoorPlaces.Exit plan = plannedExit;
        if (!dart.stillFits(level, plan)) {
            Entity s = shooter == null ? null : level.getEntity(shooter);
            plan = DoorPlaces.ridiculous(level, entrance.frame(), s,
                    dart.exitRange.d(), FwipRandom.get(level));
            if (plan == null) return null;
            plannedExit = plan;
            // the plan changed *after* the doorway was opened
            link.frame(1, plan.frame().window()).shape(1, plan.frame().windowShape());
        }

        WrongDoorEntity door = AbsurdMotion.WRONG_DOOR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (door == null) return null;
        door.setFrame(plan.frame(), entrance.design(), true);
        boolean view = dart.liveView.on();
        door.join(this, view ? link.id() : -1);
        exit = door;
        level.addFreshEntity(door);
        link.owner(1, door)
                .viewable(1, view)
                .onlyFor(1, dart.anyoneCanUse.on() ? null : target);

        Vec3 c = plan.frame().center();
        if (dart.doorSounds.on()) level.playSound(null, c.x, c.y, c.z,
                MotionSounds.DOOR_PAINT.get(), SoundSource.NEUTRAL, 1.0f, 1.1f);
        level.sendParticles(MotionParticles.DOOR_PAINT.get(), c.x, c.y, c.z, 10, 0.3, 0.6, 0.3, 0.03);
        return door;
    }

    // == PortalLink.Listener ===================================================

    @Override
    public boolean allow(PortalLink l, int from, Entity e) {
        WrongDoorEntity d = door(from);
        if (peeled || d == null || d.isRemoved() || !d.canPass()) return false;
        // With anyoneCanUse off and no target, nobody may pass.
        if (!WrongDoorDart.get().anyoneCanUse.on()
                && (target == null || !target.equals(e.getUUID()))) return false;
        Long t = used.get(e.getUUID());
        // Example: crossed at game time 1000 with useCooldown 20, allowed again from 1020.
        return t == null || level.getGameTime() - t >= WrongDoorDart.get().useCooldown.i();
    }

    /** Trapdoor exits don't push anyone out. */
    @Override
    public double minExitSpeed(PortalLink l, int to) {
        WrongDoorEntity d = door(to);
        return d != null && d.frame().kind().trapdoor() ? 0.0 : WrongDoorDart.get().exitSpeed.d();
    }

    @Override
    public void crossed(PortalLink l, int from, Entity after, Vec3 fromPos) {
        WrongDoorEntity in = door(from);
        // from ^ 1 flips 0 to 1 and 1 to 0, so this is always the opposite end.
        WrongDoorEntity out = door(from ^ 1);
        if (out == null) return;

        out.burstOpen();
        long now = level.getGameTime();
        used.put(after.getUUID(), now);
        // Riders and mounts get the same timestamp, so none of them can go back through before the
        // cooldown ends.
        for (Entity p : after.getIndirectPassengers()) used.put(p.getUUID(), now);

        Vec3 c = out.frame().center();
        level.sendParticles(MotionParticles.DOOR_PAINT.get(), c.x, c.y, c.z, 6, 0.3, 0.6, 0.3, 0.05);
        Vec3 feet = after.position();
        level.sendParticles(ParticleTypes.POOF,
                feet.x, feet.y + 0.4, feet.z, 4, 0.2, 0.2, 0.2, 0.02);

        boolean first = life < 0;
        // Only the first crossing starts the countdown. Later crossings do not reset it, so a busy
        // doorway still closes doorLife ticks after its first use.
        if (first) life = WrongDoorDart.get().doorLife.i();

        if (after instanceof LivingEntity le && in != null) {
            WrongDoorDart.get().passed(level, le, this, from, first);
        }
    }

    // == life ==================================================================

    /**
     * Paint the far door if needed and push {@code e} through, without it having to
     * step up to the doorway first. Returns false if the doorway is not open or the
     * push fails.
     */
    boolean push(int from, Entity e) {
        if (peeled || link == null || link.closed()) return false;
        // Failing to paint the far door ends the pair rather than leaving a doorway with nowhere
        // to go.
        if (exit == null && paintExit() == null) { peel(); return false; }
        WrongDoorEntity d = door(from);
        if (d != null) d.burstOpen();
        return Portals.push(link, from, e) != null;
    }

    /** Close the portal and fade out both doors. */
    void peel() {
        // peel may be reached from tick, push and elsewhere. The flag makes closing, fading and
        // doorGone happen once.
        if (peeled) return;
        peeled = true;
        Portals.close(link);
        entrance.fadeOut();
        if (exit != null && !exit.isRemoved()) exit.fadeOut();
        WrongDoorDart.get().doorGone(level, this);
    }
}
