package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartWhistleItem;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.util.FwipRandom;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Porcupine Dart: leave the dart stuck in a victim, walk away, and a single whistle
 * tears every porcupine dart back out (damaging its host, then flying home).
 *
 * <p>The recall is <i>homing</i>: in flight the projectile drives toward the player's eye
 * through {@link #tickRecall} (noPhysics, velocity set each tick, rotation oriented).
 * While flying it can damage living entities swept along its path.</p>
 *
 * <p>Ground darts are tagged with their shooter and recalled only by matching both the
 * dart type and that tag. The whistle's cooldown is supplied to {@link DartWhistleItem}.</p>
 *
 * <h3>Configuration</h3>
 * <pre>
 * [stuck]    neverFallOutOnTheirOwn, neverDespawnInBlocks
 * [recall]   recallsFromMobs, recallsFromBlocks, recallsFromGround, recallRange,
 *            recallSpeed (blocks/tick), maxRecallFlight
 * [damage]   tearOutDamage, tearOutDamageBarbed (on the victim), returningDartsHit,
 *            passThroughDamage
 * [feedback] recallSounds
 * </pre>
 */
public final class PorcupineDart extends DartBehavior {
    private final ConfigSpec.Builder stuckCfg = cfg.section("stuck");
    private final ConfigValue.Bool neverFallsOut = stuckCfg.bool("neverFallOutOnTheirOwn", true);
    private final ConfigValue.Bool neverDespawnInBlocks = stuckCfg.bool("neverDespawnInBlocks", true);

    private final ConfigSpec.Builder recallCfg = cfg.section("recall");
    private final ConfigValue.Bool fromMobs = recallCfg.bool("recallsFromMobs", true);
    private final ConfigValue.Bool fromBlocks = recallCfg.bool("recallsFromBlocks", true);
    private final ConfigValue.Bool fromGround = recallCfg.bool("recallsFromGround", true);
    private final ConfigValue.Dbl recallRange = recallCfg.blocks("recallRange", 48.0);
    private final ConfigValue.Dbl recallSpeed = recallCfg.number("recallSpeed", 1.5, 0.1, 10.0,
            ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Int maxFlight = recallCfg.ticks("maxRecallFlight", 200);

    private final ConfigSpec.Builder damageCfg = cfg.section("damage");
    private final ConfigValue.Dbl tearDamage = damageCfg.health("tearOutDamage", 1.0);
    private final ConfigValue.Dbl tearDamageBarbed = damageCfg.health("tearOutDamageBarbed", 2.0);
    private final ConfigValue.Bool hitsOnTheWay = damageCfg.bool("returningDartsHit", true);
    private final ConfigValue.Dbl passDamage = damageCfg.health("passThroughDamage", 2.0);

    private final ConfigValue.Bool recallSounds = cfg.section("feedback").bool("recallSounds", true);

    /** Tag marking a dart as a live recall flight. */
    public static final String RECALL_TAG = "fwip.porcupine_recall";
    /** Tag prefix marking a ground porcupine dart with its owner: {@code fwip.porcupine:<uuid>}. */
    public static final String GROUND_TAG = "fwip.porcupine:";

    /** Per-projectile recall state, keyed by the projectile itself. */
    private static final class Recall {
        final Set<UUID> passed = new HashSet<>();
        Vec3 last;
        int ticks;

        Recall(Vec3 from) {
            this.last = from;
        }
    }

    /**
     * Weak keys let a discarded projectile that was never removed be collected. The wrapper
     * serialises map access.
     */
    private static final Map<DartEntity, Recall> RECALLS =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A location where a porcupine dart's drop item is expected to spawn, waiting for that
     * spawn (entries are short-lived and consumed on the first matching spawn).
     */
    private record Pending(ServerLevel level, @Nullable Entity anchor, Vec3 at, UUID shooter,
                           long until) {
        boolean matches(ItemEntity item) {
            // Compared against the anchor's current position, raised by 0.1 like the death entry.
            Vec3 p = anchor != null
                    ? new Vec3(anchor.getX(), anchor.getY() + 0.1, anchor.getZ())
                    : at;
            // A squared distance below 1e-6 means the spawn point must match within 0.001 blocks.
            return item.level() == level && item.position().distanceToSqr(p) < 1.0e-6;
        }
    }

    private static final java.util.List<Pending> PENDING = new java.util.ArrayList<>();

    public PorcupineDart() {
        super(DartTypes.PORCUPINE);
        // The whistle resolves the registered porcupine behaviour on each use.
        DartWhistleItem.setHandler(new DartWhistleItem.Handler() {
            @Override
            public void whistle(ServerLevel level, Player player) {
                get().whistle(level, player);
            }

            @Override
            public int cooldownTicks() {
                return CoreValues.Startup.WHISTLE_COOLDOWN.i();
            }
        });

        // Attribute freshly spawned porcupine drop items to the shooter of a matching pending entry.
        FwipServerHooks.onEntityJoin((entity, level, loadedFromDisk) -> {
            // Only fresh spawns are attributed, so items loaded from disk keep whatever tags they
            // already carry.
            if (!loadedFromDisk && entity instanceof ItemEntity item && !PENDING.isEmpty()) {
                attribute(item);
            }
            return true;
        });
        FwipServerHooks.onLevelTick(level -> {
            if (PENDING.isEmpty()) {
                return;
            }
            long now = level.getGameTime();
            // Expired entries are dropped per level. Until then an entry can still claim a
            // matching spawn.
            PENDING.removeIf(p -> p.level() == level && p.until() < now);
        });
        FwipServerHooks.onServerStopped(server -> {
            PENDING.clear();
            RECALLS.clear();
        });

        FwipCommands.addDartSubcommand(ctx ->
                Commands.literal("whistle")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.getPlayer(c, "player");
                                    // The recalled count is both reported and returned as the
                                    // command result.
                                    int n = whistle(p.level(), p);
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "fwip.command.dart.whistle",
                                            p.getDisplayName(), n), true);
                                    return n;
                                })));
    }

    /** @return the live, registry-resolved porcupine behaviour instance. */
    public static PorcupineDart get() {
        return (PorcupineDart) DartBehaviors.get(DartTypes.PORCUPINE);
    }

    /** @return {@code false} by default: porcupine darts don't fall out on their own. */
    @Override
    public boolean fallsOut(com.milelor.fwip.stuck.StuckDart dart) {
        // With neverFallOutOnTheirOwn on, this is always false; otherwise the base rule decides.
        return !neverFallsOut.on() && super.fallsOut(dart);
    }

    @Override
    public void tickInBlock(com.milelor.fwip.entity.DartEntity dart) {
        // Recall flights are excluded so this can't zero the homing velocity set each tick.
        if (neverDespawnInBlocks.on() && dart.tickCount % 100 == 0
                && !dart.entityTags().contains(RECALL_TAG)) {
            dart.lerpMotion(net.minecraft.world.phys.Vec3.ZERO);
        }
        // Recall flights must keep ticking while "in ground".
        if (dart.entityTags().contains(RECALL_TAG)) {
            tickRecall(dart);
        }
    }

    @Override
    public void onHostDied(ServerLevel level, LivingEntity host, StuckDart dart) {
        // The death drop will land here shortly; attribute it to the dart's shooter.
        dart.shooter().ifPresent(id -> PENDING.add(new Pending(
                level, null, new Vec3(host.getX(), host.getY() + 0.1, host.getZ()),
                id, level.getGameTime())));
    }

    /**
     * A pulled dart drops at the puller (or at the host when nobody pulled it); attribute
     * that drop to the dart's shooter.
     */
    @Override
    public void onPulled(PullContext ctx) {
        super.onPulled(ctx);
        net.minecraft.world.entity.Entity dropper =
                ctx.puller() != null ? ctx.puller() : ctx.host();
        // The anchor's live position is matched, so the spot follows a moving puller. The entry
        // lives for 40 ticks; "at" is ignored while an anchor is present.
        ctx.dart().shooter().ifPresent(id -> PENDING.add(new Pending(
                ctx.level(), dropper, Vec3.ZERO, id, ctx.level().getGameTime() + 40)));
    }

    /**
     * A dart hitting a dead or dying target doesn't stick. If it could be picked up, it has
     * a configured chance (higher or lower for barbed darts) to drop as an item tagged to
     * its shooter.
     */
    @Override
    public boolean sticks(com.milelor.fwip.dart.DartHit hit) {
        LivingEntity t = hit.target();
        com.milelor.fwip.entity.DartEntity dart = hit.dart();
        // A target that is dead or dying never holds a dart, whether or not an item drops.
        if (dart != null && (!t.isAlive() || t.isDeadOrDying())) {
            if (dart.pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED) {
                double chance = dart.isBarbed()
                        ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d()
                        : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
                // The barbed and plain chances come from separate core values; a chance of 0 never
                // drops.
                if (FwipRandom.get(hit.level()).nextDouble() < chance) {
                    net.minecraft.world.item.ItemStack stack = dart.getPickupItemStackOrigin()
                            .copyWithCount(1);
                    // Falls back to a plain porcupine dart item when the projectile carries no
                    // stack.
                    if (stack.isEmpty()) {
                        stack = new net.minecraft.world.item.ItemStack(FwipItems.dart(type));
                    }
                    // The barbed state is copied onto the item so it survives as a drop.
                    if (dart.isBarbed() && !com.milelor.fwip.item.DartItem.isBarbed(stack)) {
                        com.milelor.fwip.item.DartItem.barb(stack);
                    }
                    ItemEntity item = dart.spawnAtLocation(hit.level(), stack, 0.1f);
                    if (item != null && hit.shooter() != null) {
                        markGround(item, hit.shooter().getUUID());
                    }
                }
            }
            return false;
        }
        return true;
    }

    /** Tag a spawning porcupine dart item with the shooter of the first pending entry it matches. */
    private static void attribute(ItemEntity item) {
        if (!item.getItem().is(FwipItems.dart(DartTypes.PORCUPINE))) {
            return;
        }
        java.util.Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.matches(item)) {
                markGround(item, p.shooter());
                // Consumed on first match, so one pending entry tags at most one item.
                it.remove();
                return;
            }
        }
    }

    /** Tag a porcupine ground dart with its owner so only they can recall it. */
    public static void markGround(ItemEntity item, UUID shooter) {
        // The tag joins the prefix and UUID, so each shooter gets a distinct tag on the same item.
        item.addTag(GROUND_TAG + shooter);
    }

    /**
     * @return {@code true} when {@code item} is a porcupine dart tagged as belonging to
     * {@code shooter}.
     */
    public static boolean isGroundDartOf(ItemEntity item, UUID shooter) {
        return item.getItem().is(FwipItems.dart(DartTypes.PORCUPINE))
                && item.entityTags().contains(GROUND_TAG + shooter);
    }

    /**
     * Whistle {@code player}'s porcupine darts back to hand.
     *
     * @return darts recalled
     */
    public int whistle(ServerLevel level, Player player) {
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                FwipSounds.WHISTLE.get(), SoundSource.PLAYERS, 1.2f,
                1.0f + FwipRandom.get(level).nextFloat() * 0.08f);
        // The whistle sound plays even when the behaviour is disabled; nothing is then recalled.
        if (!isEnabled()) {
            return 0;
        }
        double r = recallRange.d();
        // Squared once for cheap comparisons: 48 blocks gives 2304.
        double r2 = r * r;
        UUID id = player.getUUID();
        Vec3 centre = player.position();
        int n = 0;
        // Darts lodged in tracked mobs: tear them out and launch them home.
        for (LivingEntity h : fromMobs.on() ? com.milelor.fwip.core.DartDataManager.tracked(level) : java.util.List.<LivingEntity>of()) {
            if (!h.isAlive()) continue;
            if (h.distanceToSqr(centre) > r2) continue;
            for (com.milelor.fwip.stuck.StuckDart d : com.milelor.fwip.stuck.StuckDarts.list(h)) {
                if (com.milelor.fwip.stuck.StuckDarts.typeOf(d) != DartTypes.PORCUPINE) continue;
                // Only darts whose recorded shooter is this player are torn out; darts with no
                // shooter stay.
                if (d.shooter().isEmpty() || !d.shooter().get().equals(id)) continue;
                tearOut(level, h, d, player);
                n++;
            }
        }
        // Darts stuck in blocks and owned by the player.
        AABB box = player.getBoundingBox().inflate(r);
        // Darts already recalling are skipped, so whistling again won't relaunch them. The box is
        // a cube, and the distance test trims it to a sphere of radius r.
        for (com.milelor.fwip.entity.DartEntity dart : fromBlocks.on()
                ? level.getEntitiesOfClass(com.milelor.fwip.entity.DartEntity.class, box,
                e -> e.dartType() == DartTypes.PORCUPINE && e.isInGroundPublic()
                        && !e.entityTags().contains(RECALL_TAG)
                        && e.getOwner() == player && e.distanceToSqr(centre) <= r2)
                : java.util.List.<com.milelor.fwip.entity.DartEntity>of()) {
            net.minecraft.world.item.ItemStack stack = dart.getPickupItemStackOrigin().copyWithCount(1);
            if (stack.isEmpty()) stack = new net.minecraft.world.item.ItemStack(FwipItems.dart(type));
            if (dart.isBarbed() && !com.milelor.fwip.item.DartItem.isBarbed(stack)) {
                com.milelor.fwip.item.DartItem.barb(stack);
            }
            Vec3 from = dart.position();
            // Read before discard. launch turns DISALLOWED into ALLOWED, so every recalled dart
            // can be collected.
            net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup pickup = dart.pickup;
            dart.discard();
            launch(level, from, player, stack, pickup, null);
            n++;
        }
        // Loose ground darts tagged to the player: every dart in the stack is launched home.
        for (ItemEntity item : fromGround.on()
                ? level.getEntitiesOfClass(ItemEntity.class, box,
                e -> isGroundDartOf(e, id) && e.distanceToSqr(centre) <= r2)
                : java.util.List.<ItemEntity>of()) {
            net.minecraft.world.item.ItemStack all = item.getItem();
            Vec3 from = item.position().add(0, 0.1, 0);
            // The count is read before discard. Every dart in the stack flies separately, each
            // from its own copy, and each adds to n.
            int count = all.getCount();
            net.minecraft.world.item.ItemStack one = all.copyWithCount(1);
            item.discard();
            for (int i = 0; i < count; i++) {
                launch(level, from, player, one.copy(),
                        net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED, null);
            }
            n += count;
        }
        return n;
    }

    /** Tear one porcupine dart out of {@code host}, damaging it, and launch it home. */
    private void tearOut(ServerLevel level, LivingEntity host, com.milelor.fwip.stuck.StuckDart d,
                         Player player) {
        com.milelor.fwip.stuck.StuckDarts.remove(host, d.serial());
        Vec3 wound = com.milelor.fwip.stuck.StuckDarts.woundPos(host, d);
        // Reset so each dart torn out of the same host in one whistle deals its own damage.
        host.damageCooldownTime = 0;
        host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.DART, player, player),
                (float) (d.barbed() ? tearDamageBarbed.d() : tearDamage.d()));
        level.playSound(null, wound.x, wound.y, wound.z, FwipSounds.DART_PLUCK.get(),
                SoundSource.NEUTRAL, 1.0f, 1.1f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.CRIT, wound.x, wound.y, wound.z, 3, 0.1, 0.1, 0.1, 0.1);
        launch(level, wound, player, com.milelor.fwip.stuck.StuckDarts.itemOf(d),
                net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED, host);
    }

    /** Spawn a homing projectile at {@code from} aimed at {@code player}'s eye. */
    private void launch(ServerLevel level, Vec3 from, Player player,
                        net.minecraft.world.item.ItemStack stack,
                        net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup pickup,
                        @Nullable LivingEntity tornFrom) {
        DartEntity dart = new DartEntity(level, player, stack, null);
        dart.setPos(from);
        dart.pickup = pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup
                .DISALLOWED
                ? net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED : pickup;
        dart.setNoPhysics(true);
        dart.addTag(RECALL_TAG);
        // Aimed 0.3 below the eye, while tickRecall homes 0.4 below it.
        Vec3 to = player.getEyePosition().subtract(0, 0.3, 0).subtract(from);
        // A zero-length offset would make normalize produce NaN, so a dart spawned at the target
        // starts still.
        Vec3 v = to.lengthSqr() > 1.0e-6 ? to.normalize().scale(recallSpeed.d()) : Vec3.ZERO;
        dart.setDeltaMovement(v);
        orient(dart, v);
        level.addFreshEntity(dart);
        Recall rc = new Recall(from);
        // The host has just taken tear-out damage, so the outgoing dart skips it.
        if (tornFrom != null) {
            rc.passed.add(tornFrom.getUUID());
        }
        RECALLS.put(dart, rc);
        if (recallSounds.on()) {
            level.playSound(null, from.x, from.y, from.z, FwipSounds.PORCUPINE_RECALL.get(),
                    SoundSource.PLAYERS, 0.8f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
        }
    }

    /** Orient a projectile's rotation to a velocity vector (resets the render lerp). */
    private static void orient(com.milelor.fwip.entity.DartEntity b, Vec3 v) {
        // A near-zero velocity keeps the current rotation instead of snapping to atan2(0, 0).
        if (v.lengthSqr() < 1.0e-8) {
            return;
        }
        // Yaw in degrees from atan2(-x, -z); v = (1, 0, 0) gives -90.
        b.setYRot((float) (Math.atan2(-v.x, -v.z) * 180.0 / Math.PI));
        // Pitch from vertical against horizontal speed; straight up, v = (0, 1, 0), gives -90.
        b.setXRot((float) (Math.atan2(-v.y, v.horizontalDistance()) * 180.0 / Math.PI));
        b.yRotO = b.getYRot();
        b.xRotO = b.getXRot();
    }

    /** Recalling darts drive themselves; everything else sees default flight physics. */
    @Override
    public void tickFlight(com.milelor.fwip.entity.DartEntity dart) {
        if (dart.entityTags().contains(RECALL_TAG)) {
            tickRecall(dart);
        }
    }

    /** Drive one recalling projectile: home on the player, damage what it passes through. */
    private void tickRecall(com.milelor.fwip.entity.DartEntity dart) {
        if (!(dart.level() instanceof ServerLevel level)) {
            return;
        }
        // Re-applied every tick so a flight that lost noPhysics never collides with blocks.
        if (!dart.isNoPhysics()) {
            dart.setNoPhysics(true);
        }
        // Restarts state from the current position when none exists, for example after RECALLS was
        // cleared on server stop while the dart kept its recall tag.
        Recall rc = RECALLS.computeIfAbsent(dart, d -> new Recall(d.position()));
        rc.ticks++;
        net.minecraft.world.entity.Entity owner = dart.getOwner();
        // Ends the flight when the owner is gone, dead or in another level, or after
        // maxRecallFlight ticks (200 by default). A still-known player owner stays attached to the
        // dropped item.
        if (!(owner instanceof Player player) || !player.isAlive()
                || player.level() != level || rc.ticks > maxFlight.i()) {
            dropHome(level, dart, owner instanceof Player p ? p.getUUID() : null);
            return;
        }
        Vec3 now = dart.position();
        // Damage living entities along this tick's path, each at most once per flight.
        AABB swept = new AABB(rc.last, now).inflate(0.3);
        for (LivingEntity e : hitsOnTheWay.on()
                ? level.getEntitiesOfClass(LivingEntity.class, swept, other -> other != player
                && other.isAlive() && !other.isSpectator()
                && !(other instanceof net.minecraft.world.entity.decoration.ArmorStand)
                && !rc.passed.contains(other.getUUID())) : java.util.List.<LivingEntity>of()) {
            if (e.getBoundingBox().inflate(0.15).clip(rc.last, now).isPresent()
                    || e.getBoundingBox().inflate(0.15).contains(now)) {
                // PvP rules are respected. A protected player is not added to passed, so later
                // ticks check them again.
                if (e instanceof Player victim && !player.canHarmPlayer(victim)) {
                    continue;
                }
                // Marked before hurting, so each entity takes pass-through damage at most once per
                // flight.
                rc.passed.add(e.getUUID());
                // Reset so hits from earlier darts this tick don't absorb this damage.
                e.damageCooldownTime = 0;
                e.hurtServer(level, FwipDamageTypes.source(level,
                                com.milelor.fwip.registry.FwipDamageTypes.DART, dart, player),
                        (float) passDamage.d());
                level.sendParticles(ParticleTypes.CRIT, now.x, now.y, now.z, 4, 0.1, 0.1, 0.1, 0.15);
            }
        }
        rc.last = now;
        // Home on the eye.
        Vec3 target = player.getEyePosition().subtract(0, 0.4, 0);
        Vec3 to = target.subtract(now);
        // Arrival radius is never below 1.2 blocks and never below one step. At the default 1.5
        // blocks/tick the dart is delivered once within 1.5 blocks, so a step can't carry it past
        // the target and turn it back.
        if (to.length() <= Math.max(1.2, recallSpeed.d())) {
            home(level, dart, player);
            return;
        }
        Vec3 v = to.normalize().scale(recallSpeed.d());
        dart.setDeltaMovement(v);
        orient(dart, v);
        // Velocity changes every tick, so clients must be resynced.
        dart.needsSync = true;
    }

    /** Deliver a returned dart to its owner's inventory, or drop it at their feet when it doesn't fit. */
    private void home(ServerLevel level, com.milelor.fwip.entity.DartEntity dart, Player player) {
        net.minecraft.world.item.ItemStack stack = dart.getPickupItemStackOrigin().copyWithCount(1);
        if (stack.isEmpty()) {
            stack = new net.minecraft.world.item.ItemStack(FwipItems.dart(type));
        }
        RECALLS.remove(dart);
        // Creative-only darts aren't added to the inventory, but the pickup animation and sound
        // still play.
        boolean creativeOnly = dart.pickup
                == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.CREATIVE_ONLY;
        // A copy is offered because add may shrink the stack passed in. On failure the original
        // goes to the ground.
        if (creativeOnly || player.getInventory().add(stack.copy())) {
            player.take(dart, 1);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3f,
                    1.6f + FwipRandom.get(level).nextFloat() * 0.3f);
        } else {
            ItemEntity item = new ItemEntity(level, player.getX(), player.getY() + 0.1, player.getZ(), stack);
            // No pickup delay, so the owner collects it at once if space frees up.
            item.setNoPickUpDelay();
            markGround(item, player.getUUID()); // still the owner's to recall
            level.addFreshEntity(item);
        }
        dart.discard();
    }

    /** Recall ended away from a live owner: drop the dart where it is, if it could be picked up. */
    private void dropHome(ServerLevel level, com.milelor.fwip.entity.DartEntity dart,
                          @Nullable UUID owner) {
        RECALLS.remove(dart);
        // Only ALLOWED darts leave an item. launch never produces DISALLOWED, so in practice only
        // CREATIVE_ONLY darts vanish here.
        if (dart.pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED) {
            net.minecraft.world.item.ItemStack stack = dart.getPickupItemStackOrigin().copyWithCount(1);
            if (stack.isEmpty()) {
                stack = new net.minecraft.world.item.ItemStack(FwipItems.dart(type));
            }
            ItemEntity item = new ItemEntity(level, dart.getX(), dart.getY(), dart.getZ(), stack);
            // The default delay stops the dropped dart from being grabbed the instant it lands.
            item.setDefaultPickUpDelay();
            if (owner != null) {
                markGround(item, owner);
            }
            level.addFreshEntity(item);
        }
        dart.discard();
    }

    /** @return {@code true} while the projectile is a live recall flight. */
    public static boolean isRecalling(com.milelor.fwip.entity.DartEntity dart) {
        return dart.entityTags().contains(RECALL_TAG);
    }

    /** Porcupine darts always stick in blocks. */
    @Override
    public com.milelor.fwip.dart.BlockOutcome onHitBlock(com.milelor.fwip.dart.DartBlockHit hit) {
        return com.milelor.fwip.dart.BlockOutcome.STICK;
    }

    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        boolean any = false;
        // Tear out every porcupine dart whose shooter is online in the same level.
        for (com.milelor.fwip.stuck.StuckDart d : com.milelor.fwip.stuck.StuckDarts.list(target)) {
            if (com.milelor.fwip.stuck.StuckDarts.typeOf(d) != DartTypes.PORCUPINE) continue;
            Optional<UUID> shooter = d.shooter();
            // Offline shooters resolve to null and are skipped, along with shooters in another
            // level.
            Player p = shooter.map(id -> level.getServer().getPlayerList().getPlayer(id)).orElse(null);
            // The dart stays in the target when its shooter can't receive it.
            if (p == null || p.level() != level) continue;
            tearOut(level, target, d, p);
            any = true;
        }
        return any;
    }

}
