/*
 * Marks a hit mob with the actions it can have stolen, then cancels and steals one of those
 * actions when the mob next performs it, turning it into a stolen-action dart item that goes to
 * the thief or drops at the victim. A mark is three things kept together: a Mark state stored
 * through DartDataManager, the dart's own effect, and the VISUAL_MARK visual. Steals come from two
 * paths: the mark effect's per-tick check, and server hooks that catch teleports and fireball
 * spawns as they happen. After a steal the victim may get a hidden RobbedEffect that locks it out
 * of that action. A mob hit by a stolen-action dart receives the action through grant, either as a
 * timed BorrowedEffect or as a single performance; both hidden effects store the action kind's
 * ordinal as their amplifier.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.item.DartDispenseBehavior;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.TintParticle;
import com.milelor.fwip.util.FwipRandom;

import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class AnimationTheftDart extends DartBehavior {

    /**
     * Key under which the Mark state is stored; the constructor registers Mark.CODEC under it, and
     * Mark.stateId returns it.
     */
    public static final String MARK_STATE = "fwip:animation_theft_mark";
    public static final String VISUAL_FUSE = "fwip:stolen_fuse";
    public static final String VISUAL_RAM = "fwip:stolen_ram";
    public static final String VISUAL_TONGUE = "fwip:stolen_tongue";
    /**
     * BorrowedEffect.setUp sets this visual to the kind's ordinal plus one, so the value is never
     * zero while a kind is borrowed; ordinal 0 is stored as 1.
     */
    public static final String VISUAL_BORROWED = "fwip:stolen_borrowed";
    /** Visual for a marked victim. */
    public static final String VISUAL_MARK = "fwip:theft_mark";

    /**
     * Effect id for the particle stream that steal sends from the victim's centre to a player
     * thief's eyes, lasting streamTicks.
     */
    public static final Identifier FX_STREAM = Fwip.id("theft_stream");
    public static final Identifier FX_TONGUE = Fwip.id("theft_tongue");

    /**
     * Base mark length; beforeDamage and onHitEntity pass it through hit.duration, and
     * defaultDuration returns it as is.
     */
    public final ConfigValue.Int markDuration = cfg.ticks("markDuration", 1200);
    /**
     * Length of the RobbedEffect lockout that steal adds when robs is on.
     */
    public final ConfigValue.Int victimLockout = cfg.ticks("victimLockout", 600);
    /**
     * Length of the BorrowedEffect that grant adds for timed kinds; untimed kinds ignore it.
     */
    public final ConfigValue.Int grantDuration = cfg.ticks("grantDuration", 600);
    /**
     * When off, steal still cancels the action and clears the mark but adds no lockout.
     */
    private final ConfigValue.Bool robs = cfg.bool("robsTheVictim", true);
    /**
     * Filled by the instance block below with one toggle per StolenActionKind value.
     */
    private final EnumMap<StolenActionKind, ConfigValue.Bool> stealable =
            new EnumMap<>(StolenActionKind.class);

    /**
     * A kind with no entry counts as stealable. Since the initializer adds every enum value, the
     * result is in practice the config toggle.
     */
    public boolean canSteal(StolenActionKind kind) {
        var b = stealable.get(kind);
        return b == null || b.on();
    }

    {
        // Runs after stealable is initialized because field initializers and instance blocks
        // execute in textual order. Each path segment is capitalized and joined, so a path
        // "foo_bar" becomes the key "stealsFooBar".
        var actions = cfg.section("actions");
        for (var k : StolenActionKind.values()) {
            // Config key: "steals" followed by the kind's path in camel case
            StringBuilder name = new StringBuilder("steals");
            for (var part : k.path().split("_"))
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            stealable.put(k, actions.bool(name.toString(), true));
        }
    }
    /**
     * Each section groups the settings for one action; the values below are public so code
     * handling that action can read them from this instance.
     */
    private final ConfigSpec.Builder creeperCfg = cfg.section("creeper");
    public final ConfigValue.Dbl explosionPower = creeperCfg.number("explosionPower", 3.0, 0, 16);
    public final ConfigValue.Int explosionFuse = creeperCfg.ticks("explosionFuse", 30);
    private final ConfigSpec.Builder gallopCfg = cfg.section("gallop");
    public final ConfigValue.Dbl gallopSpeed = gallopCfg.number("gallopSpeed", 0.35, 0, 4);
    public final ConfigValue.Dbl gallopThreshold = gallopCfg.number(
            "gallopThreshold", 0.2, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl gallopLockSlow = gallopCfg.chance("robbedGallopSlowdown", 0.5);
    private final ConfigSpec.Builder swimCfg = cfg.section("swim");
    public final ConfigValue.Dbl swimThreshold = swimCfg.number(
            "swimStrokeThreshold", 0.05, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl swimStrokeSpeed = swimCfg.number(
            "airSwimStroke", 0.12, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int swimStrokeInterval = swimCfg.integer(
            "airSwimStrokeInterval", 30, 2, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl swimHover = swimCfg.blocks("airSwimHover", 1.5);
    private final ConfigSpec.Builder teleportCfg = cfg.section("teleport");
    public final ConfigValue.Dbl teleportRange =
            teleportCfg.blocks("teleportRange", 32.0);
    public final ConfigValue.Int teleportTries = teleportCfg.integer(
            "teleportTries", 16, 1, 256);
    private final ConfigSpec.Builder fireCfg = cfg.section("fireballs");
    public final ConfigValue.Int ghastPower =
            fireCfg.integer("ghastFireballPower", 1, 0, 16);
    public final ConfigValue.Int ghastCharge = fireCfg.ticks("ghastCharge", 10);

    public final ConfigValue.Int blazeShots =
            fireCfg.integer("blazeShots", 3, 1, 32);
    public final ConfigValue.Int blazeSpacing = fireCfg.ticks("blazeShotSpacing", 6);
    public final ConfigValue.Int blazeCharge = fireCfg.ticks("blazeCharge", 10);
    private final ConfigSpec.Builder ramCfg = cfg.section("ram");
    public final ConfigValue.Int ramWindup = ramCfg.ticks("ramWindup", 20);
    public final ConfigValue.Dbl ramSpeed = ramCfg.number(
            "ramSpeed", 0.7, 0, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int ramTicks = ramCfg.ticks("ramMaxTicks", 30);
    public final ConfigValue.Dbl ramDamage = ramCfg.health("ramDamage", 2.0);
    public final ConfigValue.Dbl ramKnockback =
            ramCfg.number("ramKnockback", 2.5, 0, 16);
    private final ConfigSpec.Builder tongueCfg = cfg.section("tongue");
    public final ConfigValue.Dbl tongueRange =
            tongueCfg.blocks("tongueRange", 10.0);
    public final ConfigValue.Dbl tonguePull =
            tongueCfg.blocks("tonguePull", 3.0);
    public final ConfigValue.Int tongueTicks = tongueCfg.ticks("tongueTime", 10);

    private final ConfigSpec.Builder climbFlyCfg = cfg.section("climb_and_flight");
    public final ConfigValue.Dbl climbSpeed = climbFlyCfg.number("climbSpeed", 0.2, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl flightSpeed = climbFlyCfg.number("flightSpeed", 0.5, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);

    private final ConfigSpec.Builder feedbackCfg = cfg.section("feedback");
    private final ConfigValue.Bool theftSounds = feedbackCfg.bool("theftSounds", true);

    public final ConfigValue.Int streamTicks = feedbackCfg.ticks("echoStreamTime", 14);

    {
        // Registers this dart's own effect, returned by effectHolder(). It serves as the mark
        // effect that mark adds and that steal, cancel and damageRefused remove.
        registerEffect(MobEffectCategory.HARMFUL, 0x2A9D8F);
    }

    // Hidden effects for the victim's lockout and the thief's borrowed action.
    private final RegistryEntry<MobEffect, RobbedEffect> robbed =
            registerExtraEffect("animation_theft_robbed", () -> new RobbedEffect(this));
    /**
     * Built through a supplier so the effect gets a reference to this instance and can pass its
     * config to TheftGrants.
     */
    private final RegistryEntry<MobEffect, BorrowedEffect> borrowed =
            registerExtraEffect("animation_theft_borrowed", () -> new BorrowedEffect(this));

    /**
     * Set by the most recently built instance; get() falls back to the behaviour registry while it
     * is null.
     */
    private static @Nullable AnimationTheftDart instance;

    public AnimationTheftDart() {
        super(DartTypes.ANIMATION_THEFT);
        instance = this;
        // Pairs MARK_STATE with its codec in DartStates, which is how DartDataManager can hold the
        // Mark record.
        DartStates.register(MARK_STATE, Mark.CODEC);

        // Teleport + fireball-launch actions: the steal is applied when the action is
        // about to fire, cancelling it.
        FwipServerHooks.onTeleport((e, x, y, z) -> {
            // Returning false vetoes the teleport once intercept reports a lockout or a steal.
            // Non-mob entities and client levels always get true.
            if (e instanceof Mob mob && e.level() instanceof ServerLevel level
                    && intercept(level, mob, StolenActionKind.ENDERMAN_TELEPORT, mob.getBoundingBox().getCenter()))
                return false;
            return true;
        });
        FwipServerHooks.onEntityJoin((entity, level, loadedFromDisk) -> {
            // Entities loaded from disk are not intercepted, so saved fireballs come back as they
            // were. Entities tagged fwip_granted_action always pass.
            if (loadedFromDisk || !(level instanceof ServerLevel sl)) return true;
            if (entity.entityTags().contains("fwip_granted_action")) return true;
            // A large fireball maps to the ghast kind and a small one to the blaze kind; any other
            // entity joins normally.
            StolenActionKind kind = entity instanceof LargeFireball ? StolenActionKind.GHAST_FIREBALL
                    : entity instanceof SmallFireball ? StolenActionKind.BLAZE_FIRE : null;
            if (kind == null) return true;
            // The cast holds because both matched fireball types are projectiles. A false return
            // refuses the spawn when intercept cancels it; owners that are not mobs, including
            // null, always pass.
            Entity owner = ((Projectile) entity).getOwner();
            return owner instanceof Mob shooter
                    ? !intercept(sl, shooter, kind, entity.position())
                    : true;
        });

        // The dispenser behaviour is registered once, when the server starts.
        FwipServerHooks.onServerStarting(s -> registerDispenser());
        // Both hooks call registerDispenser; the static flag turns the second call into a no-op.
        FwipServerHooks.onServerStarted(s -> registerDispenser());
    }

    public static AnimationTheftDart get() {
        return instance != null ? instance : (AnimationTheftDart) DartBehaviors.get(DartTypes.ANIMATION_THEFT);
    }

    public Holder<MobEffect> robbedHolder() {
        return robbed.holder();
    }

    public Holder<MobEffect> borrowedHolder() {
        return borrowed.holder();
    }

    /**
     * Static, so it stays true for the life of the class; each later server start skips
     * registration.
     */
    private static boolean dispenser;

    private static void registerDispenser() {
        if (dispenser) return;
        dispenser = true;
        DispenserBlock.registerBehavior(AbsurdSouls.STOLEN_ACTION_DART.get(),
                new DartDispenseBehavior());
    }

    /**
     * thief is empty when the dart had no shooter. kinds is an unmodifiable copy of the filtered
     * kinds, and its order decides which kind effectTick and trigger pick first.
     */
    public record Mark(Optional<UUID> thief, List<StolenActionKind> kinds) implements DartState {
        /**
         * The thief field is optional, so a Mark without a shooter encodes with no "thief" entry.
         */
        static final MapCodec<Mark> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("thief").forGetter(Mark::thief),
                StolenActionKind.CODEC.listOf().fieldOf("kinds").forGetter(Mark::kinds)
        ).apply(i, Mark::new));

        @Override
        public String stateId() {
            return MARK_STATE;
        }
    }

    /** The dart's item, if it carries a stolen action. */
    private static @Nullable ItemStack stolenStack(DartHit hit) {
        // A hit without a dart entity never counts as stolen-action. Only a stack carrying the
        // STOLEN_ACTION component is returned.
        if (hit.dart() == null) return null;
        ItemStack s = hit.dart().getPickupItemStackOrigin();
        return s.has(AbsurdSouls.STOLEN_ACTION.get()) ? s : null;
    }

    @Override
    public void beforeDamage(DartHit hit) {
        // Players, stolen-action darts and mobs already under a lockout are never marked here.
        if (hit.targetIsPlayer()) return;
        if (stolenStack(hit) != null) return;
        if (!(hit.target() instanceof Mob mob) || mob.hasEffect(robbed.holder())) return;
        // Victims able to teleport are marked before the damage lands.
        if (canSteal(StolenActionKind.ENDERMAN_TELEPORT)
                && StolenActions.of(hit.level().getServer(), mob)
                .contains(StolenActionKind.ENDERMAN_TELEPORT))
            mark(hit.level(), mob, hit.shooter(), hit.duration(markDuration.i()));
    }

    // A refused hit undoes the mark placed in beforeDamage.
    @Override
    public void damageRefused(DartHit hit) {
        // Skips robbed mobs and mobs with no Mark. It clears whatever mark is present, whether or
        // not this hit placed it.
        if (hit.target() instanceof net.minecraft.world.entity.Mob mob
                && !mob.hasEffect(robbed.holder()) && markOf(mob) != null) {
            com.milelor.fwip.core.DartDataManager.removeState(mob, MARK_STATE);
            mob.removeEffect(effectHolder());
            com.milelor.fwip.core.DartDataManager.clearVisual(mob, VISUAL_MARK);
        }
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Read before the immunity check, which may return early for immune players.
        ItemStack stolen = stolenStack(hit);
        if (com.milelor.fwip.dart.behavior.absurd.souls.SoulsUtil.playerImmune(this, hit)) return;

        // Dead or non-mob targets get neither a mark nor a grant.
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) return;

        // A stolen-action dart grants its action instead of marking.
        if (stolen != null) {
            // If the stack's stolen data is null, the dart does nothing to the mob.
            var s = StolenActionDartItem.stolen(stolen);
            if (s != null) grant(hit.level(), mob, s.kind(), hit.shooter());
            return;
        }
        // Runs even when beforeDamage already marked this mob, so mark executes a second time with
        // the same duration.
        mark(hit.level(), mob, hit.shooter(), hit.duration(markDuration.i()));
    }

    // Stolen-action darts don't stick in the target.
    @Override
    public boolean sticks(DartHit hit) {
        // Only plain darts stick.
        return stolenStack(hit) == null;
    }

    // A blocked stolen-action dart drops its item and is removed.
    @Override
    public void controlBlocked(DartHit hit) {
        // Drops one item even when the origin stack holds more, then discards the dart entity so
        // it cannot be picked up as well.
        super.controlBlocked(hit);
        ItemStack stolen = stolenStack(hit);
        if (stolen != null && hit.dart() != null) {
            SoulsUtil.drop(hit.level(), hit.pos(), stolen.copyWithCount(1));
            hit.dart().discard();
        }
    }

    /**
     * Marks {@code mob} with the actions that can be stolen from it, remembering the shooter
     * as the thief. Returns false if nothing can be stolen.
     */
    public boolean mark(ServerLevel level, Mob mob, @Nullable Entity shooter, int ticks) {
        // Only kinds this victim has and the config allows; none means a fizzle.
        List<StolenActionKind> kinds = StolenActions.of(level.getServer(), mob).stream()
                .filter(this::canSteal).toList();
        // Read before the empty check so it is ready for the particles and sound below.
        Vec3 c = mob.getBoundingBox().getCenter();
        // A mob with no allowed kinds gets fizzle feedback and no state, effect or visual; the
        // caller receives false.
        if (kinds.isEmpty()) {
            TheftVictim.fizzle(level, mob);
            return false;
        }
        // The thief is kept as a UUID. steal later resolves it through the level first and then
        // through the player list.
        DartDataManager.putState(mob, new Mark(
                Optional.ofNullable(shooter).map(Entity::getUUID), List.copyOf(kinds)));
        // Amplifier 0, not ambient, with particles and icon shown; the shooter is passed as the
        // effect's source.
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
        DartDataManager.setVisual(mob, VISUAL_MARK, 1);
        // Ten particles spread across 0.4 of the width and 0.3 of the height.
        level.sendParticles(SoulsParticles.THEFT_ECHO.get(), c.x, c.y, c.z, 10,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.02);
        if (theftSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.THEFT_MARK.get(), mob.getSoundSource(), 1F, 1F);
        return true;
    }

    /**
     * Null when the entity has no Mark state, even if the mark effect is still active.
     */
    public static @Nullable Mark markOf(LivingEntity e) {
        return DartDataManager.state(e, MARK_STATE, Mark.class);
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Returning true makes effectTick run every tick, so a marked action is caught on the tick
        // it starts.
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Non-mobs and mobs with no Mark are skipped. The first kind in Mark order that
        // TheftVictim reports as happening is stolen.
        if (!(e instanceof Mob mob)) return;
        Mark m = markOf(mob);
        if (m == null) return;

        // Steal the first marked action the victim is performing.
        for (StolenActionKind k : m.kinds())
            if (TheftVictim.happening(k, mob, this)) {
                steal(level, mob, k);
                // steal removes the mark, so one steal per tick at most and the loop must stop.
                return;
            }

        // One idle particle every 12 ticks: tickCount 24 emits one and 30 does not.
        if (mob.tickCount % 12 == 0) {
            Vec3 c = mob.getBoundingBox().getCenter();
            level.sendParticles(SoulsParticles.THEFT_ECHO.get(), c.x, c.y, c.z, 1,
                    mob.getBbWidth() * 0.35, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.35, 0.0);
        }
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Restores the mark visual.
        DartDataManager.setVisual(e, VISUAL_MARK, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Clears state and visual when the mark effect ends, so a later intercept finds no Mark.
        com.milelor.fwip.core.DartDataManager.removeState(e, MARK_STATE);
        DartDataManager.clearVisual(e, VISUAL_MARK);
    }

    /** Returns true if the action at {@code at} must be cancelled: the victim is
     *  locked out of it, or it is stolen now. */
    private boolean intercept(ServerLevel level, Mob mob, StolenActionKind kind, Vec3 at) {
        // Victim lockout: the stolen behaviour fizzles with feedback.
        MobEffectInstance lock = mob.getEffect(robbed.holder());
        // The lockout amplifier is decoded back to a kind. Only that kind fizzles; a different
        // kind falls through to the mark check. The lockout is checked before the mark.
        if (lock != null && StolenActionKind.byOrdinal(lock.getAmplifier()) == kind) {
            TheftVictim.fizzleAt(level, mob, at);
            return true;
        }
        Mark m = markOf(mob);
        // Needs both a Mark listing the kind and the active mark effect; a leftover state without
        // the effect does not steal.
        if (m != null && m.kinds().contains(kind)
                && mob.hasEffect(effectHolder())) {
            steal(level, mob, kind);
            return true;
        }
        return false;
    }

    /**
     * Cancels the victim's action, clears its mark, optionally locks it out of the action,
     * and hands a stolen-action dart to the thief or drops it.
     */
    public void steal(ServerLevel level, Mob victim, StolenActionKind kind) {
        // Read before the state is removed, because the thief is needed below.
        Mark m = markOf(victim);
        TheftVictim.cancel(level, kind, victim, this);
        DartDataManager.removeState(victim, MARK_STATE);
        victim.removeEffect(effectHolder());
        DartDataManager.clearVisual(victim, VISUAL_MARK);
        // Clearing any older lockout first lets the new kind replace it. A mob locked out of
        // ordinal 2 and then robbed of ordinal 4 ends with amplifier 4.
        victim.removeEffect(robbed.holder());
        if (robs.on()) victim.addEffect(new MobEffectInstance(robbed.holder(), victimLockout.i(),
                kind.ordinal(), false, true, true));

        // The dart records the victim's entity type id.
        ItemStack dart = StolenActionDartItem.of(kind,
                Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType())));
        // Tries an entity in this level first, then a player by UUID from the server's player
        // list. With no Mark, or no shooter recorded, thief stays null.
        Entity thief = m == null ? null
                : m.thief().map(level::getEntity).orElse(null);
        if (thief == null && m != null && m.thief().isPresent())
            thief = level.getServer().getPlayerList().getPlayer(m.thief().get());

        Vec3 c = victim.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.THEFT_ECHO.get(), c.x, c.y, c.z, 16,
                victim.getBbWidth() * 0.4, victim.getBbHeight() * 0.35, victim.getBbWidth() * 0.4, 0.05);
        // Pitch varies from 0.9 to 1.1.
        if (theftSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.THEFT_STEAL.get(),
                victim.getSoundSource(), 1.2F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);

        // A thief that is not a player, a dead player or no thief at all means the dart drops at
        // the victim's centre.
        if (thief instanceof Player player && player.isAlive()) {
            // Echo stream to the thief, who receives the dart.
            SoulsUtil.fx(victim, FX_STREAM, player.getId(), c, player.getEyePosition(), streamTicks.i());
            SoulsUtil.give(player, dart);
            if (theftSounds.on()) SoulsUtil.sound(level, player.position(), SoulsSounds.THEFT_STEAL.get(), SoundSource.PLAYERS, 0.6F, 1.4F);
        } else {
            SoulsUtil.drop(level, c, dart);
        }
    }

    /**
     * thief is the mob hit by the stolen-action dart; shooter is only passed as the source of the
     * borrowed effect.
     */
    public void grant(ServerLevel level, Mob thief, StolenActionKind kind, @Nullable Entity shooter) {
        Vec3 c = thief.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.THEFT_ECHO.get(), c.x, c.y, c.z, 14,
                thief.getBbWidth() * 0.4, thief.getBbHeight() * 0.35, thief.getBbWidth() * 0.4, 0.04);
        if (theftSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.THEFT_GRANT.get(), thief.getSoundSource(), 1F, 1F);
        // A timed kind replaces any earlier borrowed effect, with grantDuration ticks and the
        // kind's ordinal as amplifier.
        if (kind.timed()) {
            thief.removeEffect(borrowed.holder());
            thief.addEffect(new MobEffectInstance(borrowed.holder(), grantDuration.i(),
                    kind.ordinal(), false, true, true), shooter);
        } else {
            // Untimed kinds are performed once.
            TheftGrants.once(level, kind, thief, this);
        }
    }

    /**
     * The victim's lockout from a stolen action; the amplifier is the kind's ordinal.
     */
    public static final class RobbedEffect extends MobEffect implements ResumableEffect {

        /**
         * Passed to TheftVictim so the lockout can read this dart's config.
         */
        private final AnimationTheftDart dart;

        RobbedEffect(AnimationTheftDart dart) {
            super(MobEffectCategory.HARMFUL, 0x3B5F5A);
            this.dart = dart;
        }

        /**
         * Wraps this registered effect as a holder, so watchEffect can find this effect on the
         * entity.
         */
        private Holder<MobEffect> self() {
            return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this);
        }

        @Override
        public net.minecraft.core.particles.ParticleOptions createParticleOptions(MobEffectInstance instance) {
            return com.milelor.fwip.registry.TintParticle.effect(this, instance);
        }

        @Override
        public void onEffectAdded(LivingEntity e, int amplifier) {
            super.onEffectAdded(e, amplifier);
            // Lockout setup runs only on the server side.
            if (!e.level().isClientSide()) setUp(e, amplifier);
        }

        /** Re-applies the lock after a reload. */
        @Override
        public void resume(LivingEntity e, int amplifier) {
            setUp(e, amplifier);
        }

        /**
         * Starts the lockout for the kind decoded from the amplifier. It then registers a watcher
         * whose callback runs lockEnd for that same captured kind.
         */
        private void setUp(LivingEntity e, int amplifier) {
            if (!(e instanceof Mob mob)) return;
            StolenActionKind kind = StolenActionKind.byOrdinal(amplifier);
            TheftVictim.lockStart(kind, mob, dart);
            com.milelor.fwip.core.DartDataManager.watchEffect(e, self(), (lvl, ev) -> {
                if (ev instanceof Mob m) TheftVictim.lockEnd(kind, m);
            });
        }

        // Ticks every tick while the lockout lasts.
        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // True on every tick, so lockTick runs each tick the lockout lasts.
            return true;
        }

        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            if (e instanceof Mob mob) TheftVictim.lockTick(level, StolenActionKind.byOrdinal(amplifier), mob, dart);
            // Returning true keeps the effect until its duration runs out.
            return true;
        }
    }

    /**
     * The thief's timed borrowed action; the amplifier is the kind's ordinal.
     */
    public static final class BorrowedEffect extends MobEffect implements ResumableEffect {

        /**
         * Passed to TheftGrants so the borrowed action can read this dart's config.
         */
        private final AnimationTheftDart dart;

        BorrowedEffect(AnimationTheftDart dart) {
            super(MobEffectCategory.BENEFICIAL, 0x5FD4C4);
            this.dart = dart;
        }

        private Holder<MobEffect> self() {
            return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this);
        }

        @Override
        public net.minecraft.core.particles.ParticleOptions createParticleOptions(MobEffectInstance instance) {
            return com.milelor.fwip.registry.TintParticle.effect(this, instance);
        }

        @Override
        public void onEffectAdded(LivingEntity e, int amplifier) {
            super.onEffectAdded(e, amplifier);
            if (!e.level().isClientSide()) setUp(e, amplifier);
        }

        @Override
        public void resume(LivingEntity e, int amplifier) {
            setUp(e, amplifier);
        }

        private void setUp(LivingEntity e, int amplifier) {
            if (!(e instanceof Mob mob)) return;
            StolenActionKind kind = StolenActionKind.byOrdinal(amplifier);
            // Decodes the kind, starts the borrowed action and sets its visual. The watcher
            // callback ends the grant for mobs and clears the visual for any entity.
            TheftGrants.start(kind, mob, dart);
            DartDataManager.setVisual(e, VISUAL_BORROWED, kind.ordinal() + 1);
            com.milelor.fwip.core.DartDataManager.watchEffect(e, self(), (lvl, ev) -> {
                if (ev instanceof Mob m) TheftGrants.end(kind, m);
                DartDataManager.clearVisual(ev, AnimationTheftDart.VISUAL_BORROWED);
            });
        }

        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // True on every tick, so TheftGrants.tick runs each tick of the grant.
            return true;
        }

        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            if (e instanceof Mob mob) TheftGrants.tick(level, StolenActionKind.byOrdinal(amplifier), mob, dart);
            return true;
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SoulsParticles.THEFT_ECHO.get();
    }

    @Override
    public boolean endPuff() {
        return true;
    }

    @Override
    public int defaultDuration() {
        // Returns the configured mark length unchanged.
        return markDuration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stacks are ignored. The mark still goes through mark, so a mob with no stealable kinds
        // only fizzles.
        if (target instanceof Mob mob && target.level() instanceof ServerLevel level)
            mark(level, mob, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // Unlike cancel, this also removes both hidden effects, so lockouts and borrowed actions
        // end too, along with the mark state and visual.
        super.clearEffect(target);
        target.removeEffect(robbed.holder());
        target.removeEffect(borrowed.holder());
        // Also drop the mark state and visual directly.
        com.milelor.fwip.core.DartDataManager.removeState(target, MARK_STATE);
        com.milelor.fwip.core.DartDataManager.clearVisual(target, VISUAL_MARK);
    }

    /** Removes only the mark effect, state and visual. */
    @Override
    public void cancel(LivingEntity host) {
        // Leaves any RobbedEffect or BorrowedEffect in place.
        host.removeEffect(effectHolder());
        com.milelor.fwip.core.DartDataManager.removeState(host, MARK_STATE);
        com.milelor.fwip.core.DartDataManager.clearVisual(host, VISUAL_MARK);
    }

    /**
     * Steals the first marked action right away.
     */
    @Override
    public boolean trigger(LivingEntity target) {
        // Steals the first kind in the Mark whether or not the mob is performing it. Returns false
        // with no Mark, an empty list, a non-mob target or a client level.
        Mark m = markOf(target);
        if (m == null || m.kinds().isEmpty() || !(target instanceof Mob mob)
                || !(target.level() instanceof ServerLevel level)) return false;
        steal(level, mob, m.kinds().get(0));
        return true;
    }
}
