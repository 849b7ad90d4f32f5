/*
 * Nets a living target hit by the dart with a harmful effect, and coats blocks it strikes with
 * temporary cobwebs recorded in WorldChangeLedger under OWNER. Both the entity-hit path and
 * applyEffect go through net, which remembers the shooter in netter and adds the effect. The
 * effect callbacks then hold the mob frozen through MobControl and keep its visual flag set. When
 * the effect ends they release it and may leave a web at its feet. placeWeb is the shared
 * placement routine for block patches and feet webs, and a loot hook in the constructor strips
 * cobweb drops from ledger-owned webs unless websDropString is on.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CobwebDart extends DartBehavior {

    /**
     * OWNER tags ledger entries so that only webs placed here get their expiry refreshed or their
     * drops removed; HOLD and VISUAL are keys in two separate systems, MobControl holds and
     * DartDataManager visuals.
     */
    public static final String OWNER = "fwip:cobweb_dart";
    public static final String HOLD = "fwip:cobweb_net";
    public static final String VISUAL = "fwip:cobweb_net";

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THREAD =
            FwipParticles.simple("cobweb_thread");

    private static final Identifier COBWEB_LOOT = Identifier.withDefaultNamespace("blocks/cobweb");

    private final ConfigSpec.Builder netCfg = cfg.section("net");
    private final ConfigValue.Int duration = netCfg.ticks("duration", 60);
    private final ConfigValue.Int playerDuration = netCfg.ticks("playerDuration", 30);
    private final ConfigValue.Bool feetWeb = netCfg.bool("leavesWebAtFeet", true);
    private final ConfigValue.Int feetWebTicks = netCfg.ticks("feetWebDuration", 200);

    private final ConfigSpec.Builder patchCfg = cfg.section("patch");
    private final ConfigValue.Bool patches = patchCfg.bool("websOnBlocks", true);
    private final ConfigValue.Int patchTicks = patchCfg.ticks("patchDuration", 400);
    private final ConfigValue.Int patchRadius = patchCfg.integer("patchRadius", 1, 0, 4);
    private final ConfigValue.Bool dropString = patchCfg.bool("websDropString", false);

    private final ConfigValue.Bool rustles = cfg.section("feedback").bool("rustleSounds", true);

    /**
     * Maps each netted entity to the UUID of whoever netted it, so effectEnded can look up the
     * shooter for the feet web's protection check; weak keys let entries for collected entities
     * drop out.
     */
    private final Map<LivingEntity, java.util.UUID> netter = new WeakHashMap<>();

    public CobwebDart() {
        super(DartTypes.COBWEB);
        registerEffect(MobEffectCategory.HARMFUL, 0xD9D9D9);
        // Webs placed by this dart drop nothing when broken, unless configured otherwise.
        FwipServerHooks.onLootGenerated((table, context, drops) -> {
            if (!table.identifier().equals(COBWEB_LOOT) || drops.isEmpty()) {
                return;
            }
            if (!(context.getLevel() instanceof ServerLevel level)) {
                return;
            }
            Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
            if (origin == null) {
                return;
            }
            // The loot origin is turned back into a block position so the ledger can be asked who
            // placed the web there.
            BlockPos pos = BlockPos.containing(origin);
            var e = WorldChangeLedger.entry(level, pos);
            // Leaves the drops alone for cobwebs with no ledger entry or another owner, and for
            // all of ours when string drops are enabled.
            if (e == null || !OWNER.equals(e.owner()) || dropString.on()) {
                return;
            }
            drops.clear();
            // Sets the ledger entry's expiry to one tick now that the web at this position has
            // been broken.
            WorldChangeLedger.setExpiry(level, pos, 1);
        });
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) {
            return;
        }
        // Players always get the fixed playerDuration (30 ticks by default); other mobs get
        // hit.duration, with the 60-tick net duration passed as the fallback.
        int ticks = (t instanceof Player) ? playerDuration.i() : hit.duration(duration.i());
        net(t, hit.shooter(), ticks);
    }

    /**
     * A null shooter records nothing, so an earlier netter entry for the same target stays in
     * place. The effect is added at amplifier 0, with the shooter passed as its source.
     */
    private void net(LivingEntity t, @org.jspecify.annotations.Nullable Entity shooter, int ticks) {
        if (shooter != null) {
            netter.put(t, shooter.getUUID());
        }
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);

        Level lv = t.level();
        if (lv instanceof ServerLevel level) {
            if (rustles.on()) {
                // The pitch varies randomly between 0.9 and 1.1.
                level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.COBWEB_RUSTLE.get(),
                        SoundSource.NEUTRAL, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
            }
            // Sends 14 thread particles from mid-body, spread over 45% of the width and 35% of the
            // height.
            level.sendParticles(THREAD.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                    14, t.getBbWidth() * 0.45, t.getBbHeight() * 0.35, t.getBbWidth() * 0.45, 0.01);
        }
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        wrap(e);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        wrap(e);
    }

    /**
     * Keeps only downward velocity, so a mob netted in mid-air still falls but stops drifting or
     * rising. For example (0.3, 0.4, -0.2) becomes (0, 0, 0), while (0.1, -0.5, 0) becomes (0,
     * -0.5, 0).
     */
    private void wrap(LivingEntity e) {
        MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(e, VISUAL, 1);
        Vec3 m = e.getDeltaMovement();
        e.setDeltaMovement(0, Math.min(0, m.y), 0);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        MobControl.release(e, HOLD);
        DartDataManager.clearVisual(e, VISUAL);
        // The netter entry is removed before the alive check, so dead entities leave no mapping
        // behind.
        UUID who = netter.remove(e);
        if (!e.isAlive()) {
            return;
        }

        if (rustles.on()) {
            level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.COBWEB_RUSTLE.get(),
                    SoundSource.NEUTRAL, 0.7F, 1.3F);
        }
        level.sendParticles(THREAD.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                10, e.getBbWidth() * 0.4, e.getBbHeight() * 0.3, e.getBbWidth() * 0.4, 0.03);

        // The shooter may be in another dimension; fall back to the player list.
        Entity shooter = who == null ? null : level.getEntity(who);
        if (shooter == null && who != null) {
            shooter = level.getServer().getPlayerList().getPlayer(who);
        }
        // The feet web goes in the entity's own block, with face UP, for feetWebTicks (200 by
        // default). A shooter that cannot be found is passed to the protection check as null.
        if (feetWeb.on()) {

            placeWeb(level, e.blockPosition(), shooter, Direction.UP, feetWebTicks.i());
        }
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Makes effectTick run on every tenth tick.
        return tickCount % 10 == 0;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Restores the freeze or the visual flag if anything else cleared them while the effect is
        // still active.
        if (!MobControl.isHeld(e, HOLD)) {
            MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
        }

        if (DartDataManager.visual(e, VISUAL) == 0) {
            DartDataManager.setVisual(e, VISUAL, 1);
        }
    }

    @Override
    protected @org.jspecify.annotations.Nullable ParticleOptions immuneParticle() {
        return THREAD.get();
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        if (!patches.on()) {
            return BlockOutcome.STICK;
        }
        ServerLevel level = hit.level();
        Direction face = hit.face();

        // Two axes spanning the plane of the hit face.
        Direction u = face.getAxis() == Direction.Axis.Y ? Direction.EAST : Direction.UP;
        Direction v = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : face.getClockWise();
        int r = patchRadius.i();

        // Counts webs placed or refreshed across the (2r+1) by (2r+1) square centred on the block
        // in front of the face. A radius of 1 gives 9 candidates, and a radius of 0 gives only the
        // adjacent block.
        int placed = 0;
        BlockPos centre = hit.adjacent();
        for (int a = -r; a <= r; a++) {
            for (int b = -r; b <= r; b++) {
                BlockPos p = centre.relative(u, a).relative(v, b);
                if (placeWeb(level, p, hit.shooter(), face, patchTicks.i())) {
                    placed++;
                }
            }
        }

        Vec3 at = hit.location();
        if (rustles.on()) {
            level.playSound(null, at.x, at.y, at.z, FwipSounds.COBWEB_RUSTLE.get(), SoundSource.NEUTRAL,
                    1.0F, 0.8F + hit.random().nextFloat() * 0.2F);
        }
        level.sendParticles(THREAD.get(), at.x, at.y, at.z, 12, 0.6, 0.6, 0.6, 0.02);
        // The dart is used up only if at least one web was placed or refreshed; otherwise it
        // sticks, just as it does with patches off.
        return placed > 0 ? BlockOutcome.CONSUMED : BlockOutcome.STICK;
    }

    /**
     * Returns true for a new web or a refreshed web of ours. It returns false for unloaded or
     * out-of-height positions, for any other non-air block including foreign cobwebs, and when
     * Protection refuses. A new web's result comes from the ledger placement itself.
     */
    public static boolean placeWeb(ServerLevel level, BlockPos p, @org.jspecify.annotations.Nullable Entity shooter,
                                   @org.jspecify.annotations.Nullable Direction face, int ticks) {
        if (!level.isLoaded(p) || level.isOutsideBuildHeight(p)) {
            return false;
        }
        BlockState here = level.getBlockState(p);
        if (!here.isAir()) {
            // An existing web of ours only gets its expiry refreshed.
            var e = WorldChangeLedger.entry(level, p);
            if (here.is(Blocks.COBWEB) && e != null && OWNER.equals(e.owner())) {
                WorldChangeLedger.setExpiry(level, p, ticks);
                return true;
            }
            return false;
        }
        BlockState web = Blocks.COBWEB.defaultBlockState();
        if (!Protection.canPlace(level, p, web, shooter, face)) {
            return false;
        }
        return WorldChangeLedger.place(level, p, web, OWNER, ticks);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    /**
     * The stack count is ignored, and ticks are used as given, without the player duration rule
     * that onHitEntity applies.
     */
    @Override
    public void applyEffect(LivingEntity target, @org.jspecify.annotations.Nullable Entity shooter, int ticks, int stacks) {
        net(target, shooter, ticks);
    }

    public int feetWebTicks() {
        return feetWebTicks.i();
    }

    public int patchTicks() {
        return patchTicks.i();
    }
}
