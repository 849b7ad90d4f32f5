package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.data.DartStates;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** A knocked-out body tossed limp out of a fight: it stays tossed with the limp visual until it lands
 *  (or a maximum flight time passes), then takes the deferred knockout hit. */
public final class LimpBody implements DartDataManager.TickingState {
    public static final String ID = "fwip:fight_cloud_limp";
    public static final String VISUAL = "fwip:fight_limp";
    /**
     * Same string as VISUAL, but used as a hold id.
     */
    static final String HOLD = "fwip:fight_limp";

    /**
     * Only the attacker and age are saved. A missing age reads as 0.
     */
    static final MapCodec<LimpBody> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("attacker").forGetter(s -> s.attacker),
            Codec.INT.optionalFieldOf("age", 0).forGetter(s -> s.age))
            .apply(i, LimpBody::new));

    final Optional<UUID> attacker;
    int age;
    /**
     * Not saved. After a reload this is null, and finish falls back to a brawl source.
     */
    transient @Nullable DamageSource source;

    static void register() { DartStates.register(ID, CODEC); }

    LimpBody(Optional<UUID> attacker, int age) {
        this.attacker = attacker;
        this.age = age;
    }

    /** Marks a body limp, remembering the source and its attacker, tosses it and sets the limp visual. */
    static void start(LivingEntity body, @Nullable DamageSource source) {
        var cause = source != null ? source.getEntity() : null;
        // The attacker is remembered only when the source names a causing entity.
        var s = new LimpBody(cause != null ? Optional.of(cause.getUUID()) : Optional.empty(), 0);
        s.source = source;
        DartDataManager.putState(body, s);
        PoppedOut.toss(body, true);
        DartDataManager.setVisual(body, VISUAL, 1);
    }

    public static boolean isLimp(LivingEntity e) { return DartDataManager.state(e, ID, LimpBody.class) != null; }

    @Override public String stateId() { return ID; }

    @Override public boolean tick(ServerLevel level, LivingEntity host) {
        // Returning false ends the state. A body that died mid-flight never takes the deferred
        // hit.
        if (!host.isAlive()) return false;
        age++;
        // Re-toss if the toss hold was lost.
        if (!MobControl.isHeld(host, "fwip:fight_popped")) {
            // This checks the popped hold, not HOLD.
            PoppedOut.toss(host, true);
        }
        if (DartDataManager.visual(host, VISUAL) == 0) DartDataManager.setVisual(host, VISUAL, 1);
        // Reset every tick so that the landing causes no fall damage before the knockout hit.
        host.resetFallDistance();

        var cfg = FightCloudDart.get();
        // The maximum flight time falls back to 60 ticks when no config is loaded.
        int maxFlight = cfg != null ? cfg.limpMaxTicks.i() : 60;
        // Landed: on the ground after 3 ticks, in water or lava after 2, or past the maximum flight time.
        boolean landed = age >= 3 && host.onGround() || age >= 2 && (host.isInWater() || host.isInLava())
                || age >= maxFlight;
        if (!landed) return true;

        finish(level, host);
        return false;
    }

    /** Ends the toss and deals the deferred knockout. Without a kept source (it isn't saved), a brawl
     *  source blaming the remembered attacker is used. */
    private void finish(ServerLevel level, LivingEntity host) {
        PoppedOut.toss(host, false);
        DartDataManager.clearVisual(host, VISUAL);
        var src = source;
        if (src == null) {
            // The attacker may be gone or unloaded, in which case no killer is blamed.
            var killer = attacker.map(level::getEntity).orElse(null);
            src = FightCloudDart.brawlSource(level, null, killer);
        }
        // No hurt cooldown may swallow the final hit.
        host.damageCooldownTime = 0;
        // hurtServer ignores an entity already at zero health, so health is raised to 1 for the
        // final hit to land.
        if (host.getHealth() <= 0.0F) host.setHealth(1.0F);
        // The largest float is meant to exceed any health that remains.
        host.hurtServer(level, src, Float.MAX_VALUE);
    }
}
