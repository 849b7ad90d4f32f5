package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.mixin.SpellcasterIllagerAccessor;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Silencing dart — silences mob ABILITIES, not the mob: the mob stays aggressive, it just
 * can't cast spells, shoot, drink potions, charge a sonic boom, or teleport. What it wanted
 * to do gets spent as a small useless puff instead — a {@code fwip:silencing_dud} particle
 * + quiet dud sound.
 *
 * <p>Silenced players lose their ranged weapons, thrown potions/pearls and firework boosts,
 * each behind its own config switch.
 */
public final class SilencingDart extends DartBehavior {

    /** {@code fwip:silencing_hush} — drifting motes marking what the dart silences. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HUSH = FwipParticles.simple("silencing_hush");
    /** {@code fwip:silencing_dud} — the poof of a shot that fizzes out. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DUD = FwipParticles.simple("silencing_dud");

    /** The ability families this dart can silence — each its own config switch. */
    public enum Ability {
        PROJECTILES, CREEPER_FUSE, SPELLS, WITCH_DRINKING, GUARDIAN_BEAM, SONIC_BOOM
    }

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 160);

    private final ConfigSpec.Builder stops = cfg.section("abilities");
    private final ConfigValue.Bool stopsProjectiles = stops.bool("stopsProjectiles", true);
    private final ConfigValue.Bool stopsFuse = stops.bool("stopsCreeperFuse", true);
    private final ConfigValue.Bool stopsSpells = stops.bool("stopsSpells", true);
    private final ConfigValue.Bool stopsDrinking = stops.bool("stopsWitchDrinking", true);
    private final ConfigValue.Bool stopsBeam = stops.bool("stopsGuardianBeam", true);
    private final ConfigValue.Bool stopsBoom = stops.bool("stopsSonicBoom", true);
    private final ConfigValue.Bool cancelModdedTeleports = stops.bool("cancelTeleports", true);
    private final ConfigValue.Bool enderProjectilesHit = stops.bool("silencedEndermenTakeProjectiles", true);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int hushInterval = fx.integer("hushParticleInterval", 15, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int dudParticles = fx.integer("dudPuffParticles", 6, 0, 64);
    private final ConfigValue.Bool dudSound = fx.bool("dudSound", true);
    /** At most one dud puff per entity within this window. */
    private final ConfigValue.Int attemptCooldown = fx.integer("dudAttemptCooldown", 20, 0, 1200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder players = cfg.section("players");
    /** A silenced player gets a shorter duration than a mob. */
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 80);
    private final ConfigValue.Bool playerWeapons = players.bool("playerRangedWeapons", true);
    /** Thrown potions and ender pearls of silenced players. */
    private final ConfigValue.Bool playerThrows = players.bool("playerPotionsAndPearls", true);
    /** Firework boosts while fall-flying. */
    private final ConfigValue.Bool playerBoosts = players.bool("playerFireworkBoosts", true);

    /** Per-entity last-dud gametime, see {@link #attemptDud}. */
    private static final Map<LivingEntity, Long> LAST_ATTEMPT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The last constructed dart; the static helpers read it and fall back to defaults when it is
     * null.
     */
    private static @Nullable SilencingDart instance;

    public SilencingDart() {
        super(DartTypes.SILENCING);
        registerEffect(MobEffectCategory.HARMFUL, 0xE6E6E6);
        instance = this;
        FwipServerHooks.onEntityJoin(SilencingDart::allowJoin);
        // Silenced mobs can't teleport; dart-driven teleports pass.
        FwipServerHooks.onTeleport((entity, x, y, z) -> {
            // Dart-driven teleports are checked first, so they pass even for a silenced mob with
            // cancelTeleports on.
            if (FwipServerHooks.isDartTeleport()) return true;
            if (entity instanceof LivingEntity e && !(entity instanceof Player)
                    && isSilenced(e) && cancelModdedTeleports.on()) {
                if (e.level() instanceof ServerLevel sl) attemptDud(sl, e, e.getEyePosition());
                return false;
            }
            return true;
        });
        // Players: swallow starting a silenced player's ranged weapon use.
        FwipServerHooks.onUseStart((entity, stack, hand) -> {
            // Returning false swallows the start of the use.
            if (entity instanceof Player p && isSilenced(p) && playerWeapons.on()
                    && isPlayerRangedWeapon(stack)) {
                if (p.level() instanceof ServerLevel sl) attemptDud(sl, p, muzzle(p));
                return false;
            }
            return true;
        });
        // Players: refuse clicks with items a switch governs; null leaves the click alone.
        FwipServerHooks.onItemClick((p, stack, hand) -> {
            // A null answer leaves the click to normal handling. Only a silenced player holding an
            // item whose switch is on gets past this line.
            if (!isSilenced(p) || !refusedFor(p, stack)) return null;
            // Only the server side shows the dud and answers FAIL. Elsewhere the click is answered
            // with SUCCESS.
            if (p.level() instanceof ServerLevel sl) {
                attemptDud(sl, p, muzzle(p));
                return InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS;
        });
        // Players: silenced shooters can't fire darts.
        DartShots.addFireVeto(p -> {
            // Returning true vetoes the shot.
            if (isSilenced(p) && playerWeapons.on()) {
                if (p.level() instanceof ServerLevel sl) attemptDud(sl, p, muzzle(p));
                return true;
            }
            return false;
        });
    }

    /** Is this living thing under the silenced effect (players included), with the dart enabled. */
    public static boolean isSilenced(LivingEntity e) {
        var d = instance;
        // A missing instance or a disabled dart means nothing counts as silenced.
        if (d == null || !d.isEnabled()) return false;
        var holder = d.effectHolder();
        return holder != null && e.hasEffect(holder);
    }

    /** Silenced AND this ability stopped by config. */
    public static boolean isSilenced(LivingEntity e, Ability ability) {
        var d = instance;
        // The enabled check is left to isSilenced(e), which also returns false when no instance
        // exists.
        if (d == null) return false;
        boolean on = switch (ability) {
            case PROJECTILES -> d.stopsProjectiles.on();
            case CREEPER_FUSE -> d.stopsFuse.on();
            case SPELLS -> d.stopsSpells.on();
            case WITCH_DRINKING -> d.stopsDrinking.on();
            case GUARDIAN_BEAM -> d.stopsBeam.on();
            case SONIC_BOOM -> d.stopsBoom.on();
        };
        return on && isSilenced(e);
    }

    /** Is projectile-hits-a-silenced-enderman on? */
    public static boolean silencedEndermenTakeProjectiles() {
        var d = instance;
        return d != null && d.enderProjectilesHit.on();
    }

    @Override
    public void onHitEntity(DartHit hit) {
        var t = hit.target();
        if (!t.isAlive()) return;

        // Players get the flat playerDuration; only mobs go through hit.duration with the mob
        // default.
        int d = (t instanceof Player) ? playerDuration.i() : hit.duration(duration.i());
        // Amplifier 0, credited to the shooter.
        t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
        if (dudSound.on()) {
            hit.level().playSound(null, t.getX(), t.getEyeY(), t.getZ(), FwipSounds.SILENCING_HUSH.get(),
                    SoundSource.NEUTRAL, 0.8f, 0.9f + FwipRandom.get(hit.level()).nextFloat() * 0.2f);
        }
        // The hit sends a burst of 3 motes; the periodic trickle in effectTick sends 1.
        hush(hit.level(), t, 3);
    }

    /** {@code fwip:silencing_hush} — what walks off an immune target. */
    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return HUSH.get();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true; // Particle trickle + re-asserting the suppressed behaviours every tick.
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        int interval = Math.max(1, hushInterval.i());
        // The interval is clamped to at least 1 so the modulo never divides by zero. Example: an
        // interval of 15 gives one mote every 15 ticks.
        if (e.tickCount % interval == 0) {
            hush(level, e, 1);
        }

        // Each tick, stop whatever ability is actually going on.
        if (e instanceof SpellcasterIllager caster) {
            if (stopsSpells.on()) stopSpells(level, caster);
        } else if (e instanceof Witch witch) {
            if (stopsDrinking.on()) stopDrinking(level, witch);
        } else if (e instanceof Warden warden) {
            if (stopsBoom.on()) holdSonicBoom(level, warden);
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Dropping both entries lets a later silencing start fresh: no stale dud cooldown, and no
        // puff for a charge seen under the old effect.
        LAST_ATTEMPT.remove(e);
        if (e instanceof Warden w) CHARGING.remove(w);
    }

    // ------------------------------------------------------------------ abilities

    /** Cuts the caster's running {@code SpellcasterUseSpellGoal}s and puffs once for the stopped cast. */
    private void stopSpells(ServerLevel level, SpellcasterIllager caster) {
        boolean stopped = false;
        for (var w : caster.getGoalSelector().getAvailableGoals()) {
            // Only spell goals that are running are stopped; idle ones stay available to the
            // selector.
            if (w.isRunning() && w.getGoal() instanceof SpellcasterIllager.SpellcasterUseSpellGoal) {
                w.stop();
                stopped = true;
            }
        }
        // The cast state is reset and the puff shown only when a cast was actually cut.
        if (stopped) {
            // Reset the cast state so the caster isn't left mid-spell.
            caster.setIsCastingSpell(SpellcasterIllager.IllagerSpell.NONE);
            ((SpellcasterIllagerAccessor) caster).fwip$setSpellCastingTickCount(0);
            dud(level, caster.getEyePosition().add(caster.getLookAngle().scale(0.4)));
        }
    }

    private static final Identifier WITCH_DRINKING_SPEED = Identifier.withDefaultNamespace("drinking");

    /** Ends the witch's drinking: clears the use flag, takes away a held potion, drops the drinking slowdown, and puffs. */
    private void stopDrinking(ServerLevel level, Witch witch) {
        // Returns early when the witch is not drinking, so the dud only marks an interrupted
        // drink.
        if (!witch.isDrinkingPotion()) return;
        witch.setUsingItem(false);
        // Only a potion in the main hand is taken; any other held item is kept.
        if (witch.getMainHandItem().is(Items.POTION)) {
            witch.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        var speed = witch.getAttribute(Attributes.MOVEMENT_SPEED);
        // Removes the movement-speed modifier with this id when present.
        if (speed != null) speed.removeModifier(WITCH_DRINKING_SPEED);
        attemptDud(level, witch, witch.getEyePosition().add(witch.getLookAngle().scale(0.3)));
    }

    /**
     * Keeps the Warden's sonic boom on cooldown each tick. While a charge is underway its
     * sound cooldown is pushed back and the Warden is remembered as charging; once the charge
     * is gone, the Warden puffs a dud.
     */
    private void holdSonicBoom(ServerLevel level, Warden w) {
        var brain = w.getBrain();
        // Re-set every tick with a 2-tick expiry, so the cooldown never lapses while silenced and
        // clears within 2 ticks after the effect ends.
        brain.setMemoryWithExpiry(MemoryModuleType.SONIC_BOOM_COOLDOWN, Unit.INSTANCE, 2);
        // A present sound-delay memory means a charge is underway; its sound cooldown is then held
        // at 40 ticks.
        boolean charged = brain.hasMemoryValue(MemoryModuleType.SONIC_BOOM_SOUND_DELAY);
        if (charged) {
            brain.setMemoryWithExpiry(MemoryModuleType.SONIC_BOOM_SOUND_COOLDOWN, Unit.INSTANCE, 40);
            CHARGING.add(w);
        } else if (CHARGING.remove(w)) {
            dud(level, w.position().add(0, w.getBbHeight() * 0.6, 0).add(w.getLookAngle().scale(0.8)));
        }
    }

    /** Each silenced Warden currently mid-charge. */
    private static final Set<Warden> CHARGING = Collections.newSetFromMap(new WeakHashMap<>());

    // ------------------------------------------------------------------ projectiles

    /** A silenced shooter's projectile fizzes instead of spawning. */
    private static boolean allowJoin(Entity entity, Level level, boolean fromDisk) {
        // Projectiles loaded from disk and anything not in a ServerLevel always join; only freshly
        // spawned server projectiles are checked.
        if (fromDisk || !(level instanceof ServerLevel sl)) return true;
        if (!(entity instanceof Projectile p)) return true;
        // Only projectiles whose owner is a living, silenced entity are candidates.
        if (!(p.getOwner() instanceof LivingEntity owner) || !isSilenced(owner)) return true;
        // Player shooters: only projectiles their switches govern are stopped.
        if (owner instanceof Player pl) {
            if (!isPlayerRestrictedProjectile(pl, p)) return true;
        } else if (instance == null || instance.stopsProjectiles.on()) {
            // Mobs: stopped while stopsProjectiles is on.
        } else return true;
        dud(sl, p.position());
        return false;
    }

    /** Does a silenced player's spawning projectile fall under one of the player switches. */
    static boolean isPlayerRestrictedProjectile(Player player, Projectile p) {
        var d = instance;
        // When no instance exists, every player switch counts as on.
        boolean weapons = d == null || d.playerWeapons.on();
        boolean throwsOn = d == null || d.playerThrows.on();
        boolean boosts = d == null || d.playerBoosts.on();
        // Order matters: potions and pearls are also ThrowableItemProjectiles, so they must be
        // classified before the catch-all snowball branch below lets them through.
        if (p instanceof AbstractArrow || p instanceof DartEntity) {
            return weapons;
        } else if (p instanceof FireworkRocketEntity) {
            return boosts;
        } else if (p instanceof AbstractThrownPotion || p instanceof ThrownEnderpearl) {
            return throwsOn;
        } else if (!weapons) {
            return false;
        } else if (p instanceof ThrowableItemProjectile) {
            return false; // snowballs, eggs and the like stay allowed.
        }
        // Other projectiles count when a ranged-tagged item is in either hand.
        return isRangedTagged(player.getMainHandItem()) || isRangedTagged(player.getOffhandItem());
    }

    private static boolean isRangedTagged(ItemStack s) {
        // Same blowgun exclusion as isPlayerRangedWeapon. An empty stack never counts.
        return !s.isEmpty() && s.is(FwipTags.RANGED_WEAPONS) && !s.is(FwipTags.BLOWGUNS);
    }

    // ------------------------------------------------------------------ players' ranged weapons

    /** Bows, crossbows, tridents and the {@code rangedWeapons} tag — blowguns excluded. */
    static boolean isPlayerRangedWeapon(ItemStack s) {
        if (s.isEmpty()) return false;
        // Blowguns are excluded before the tag check, so a blowgun also tagged as ranged is never
        // treated as a ranged weapon.
        if (s.is(FwipTags.BLOWGUNS)) return false;
        return s.getItem() instanceof ProjectileWeaponItem || s.getItem() instanceof TridentItem
                || s.is(FwipTags.RANGED_WEAPONS);
    }

    /** Whether a click with this item is refused, decided by the switch of its category; false for items no switch governs. */
    private boolean refusedFor(Player p, ItemStack s) {
        if (s.isEmpty()) return false;
        if (isPlayerRangedWeapon(s)) return playerWeapons.on();
        if (s.getItem() instanceof ThrowablePotionItem || s.getItem() instanceof EnderpearlItem) return playerThrows.on();
        // Fireworks are refused only while fall-flying, so launching them otherwise stays allowed.
        if (s.getItem() instanceof FireworkRocketItem && p.isFallFlying()) return playerBoosts.on();
        return false;
    }

    /** Whether a click with this item falls into any refusable category, regardless of the switches. */
    public static boolean isRefusedClick(Player p, ItemStack s) {
        // Ignores both the switches and whether the player is silenced; callers must check those
        // themselves.
        if (s.isEmpty()) return false;
        return isPlayerRangedWeapon(s) || s.getItem() instanceof ThrowablePotionItem
                || s.getItem() instanceof EnderpearlItem
                || (s.getItem() instanceof FireworkRocketItem && p.isFallFlying());
    }

    private static Vec3 muzzle(LivingEntity e) {
        // 0.6 blocks ahead of the eyes along the look direction, then 0.15 lower.
        return e.getEyePosition().add(e.getLookAngle().scale(0.6)).add(0, -0.15, 0);
    }

    // ----------------------------------------------------------- dud / hush fx

    public static void dud(ServerLevel level, Vec3 at) {
        var d = instance;
        // Without an instance the puff falls back to 6 particles and a sound, matching the config
        // defaults. A count of 0 skips the particles.
        int n = d == null ? 6 : d.dudParticles.i();
        if (n > 0) level.sendParticles(DUD.get(), at.x, at.y, at.z, n, 0.08, 0.08, 0.08, 0.01);
        if (d == null || d.dudSound.on()) {
            level.playSound(null, at.x, at.y, at.z, FwipSounds.SILENCING_DUD.get(),
                    SoundSource.HOSTILE, 0.7f, 0.9f + FwipRandom.get(level).nextFloat() * 0.25f);
        }
    }

    /**
     * The refusal's dud, rate-limited per entity: only the cosmetic is spaced — the refusal
     * itself happens at every call site regardless.
     */
    public static void attemptDud(ServerLevel level, LivingEntity e, Vec3 at) {
        var d = instance;
        long now = level.getGameTime();
        Long last = LAST_ATTEMPT.get(e);
        int cd = d == null ? 20 : d.attemptCooldown.i();
        // Example: cooldown 20 and the last dud at tick 100 means a call at tick 119 is skipped
        // and one at tick 120 puffs. A cooldown of 0 never skips.
        if (last != null && now - last < cd) return;
        // The timestamp only moves when a dud is shown, so skipped calls do not extend the window.
        LAST_ATTEMPT.put(e, now);
        dud(level, at);
    }

    private static void hush(ServerLevel level, LivingEntity e, int count) {
        level.sendParticles(HUSH.get(), e.getX(), e.getY() + e.getBbHeight() + 0.35, e.getZ(),
                count, 0.12, 0.05, 0.12, 0.0);
    }
}
