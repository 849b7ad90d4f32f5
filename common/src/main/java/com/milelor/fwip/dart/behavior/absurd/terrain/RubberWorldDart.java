package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The Rubber World Dart: coats the ground in a bouncy, stretchy patch.
 *
 * <ul>
 *   <li><b>Dents + jump boost</b> — a heavy creature sinks into the patch, and
 *       anything standing near its dent gets a transient
 *       {@link Attributes#JUMP_STRENGTH} multiplier, so normal jumping converts
 *       to real height.</li>
 *   <li><b>Slingshot</b> — a player can grab the patch at its edge, stretch it
 *       and release to launch whatever stands on it.</li>
 *   <li><b>Soft landing</b> — fall damage on a rubber patch is negated into
 *       a ripple fx.</li>
 * </ul>
 */
public final class RubberWorldDart extends DartBehavior {
    public static final RegistryEntry<EntityType<?>, EntityType<RubberPatch>> PATCH = Reg.keyed(
            Registries.ENTITY_TYPE, "rubber_patch", key -> EntityType.Builder.of(RubberPatch::new, MobCategory.MISC)
            .noLootTable().noSummon().sized(0.5F, 0.1F).clientTrackingRange(10).updateInterval(20).build(key));

    public static final Identifier FX_BOING = Fwip.id("rubber_boing");
    public static final Identifier FX_RIPPLE = Fwip.id("rubber_ripple");
    public static final Identifier FX_LAUNCH = Fwip.id("rubber_launch");

    private static final Identifier JUMP_ID = Fwip.id("rubber_world_jump");
    static final ServerboundGuard.Rules PULL_RULES = new ServerboundGuard.Rules(8, 4.0, true);

    private static @Nullable RubberWorldDart instance;
    public static BooleanSupplier clientGrabbing = () -> false;

    private final ConfigValue.Int duration = cfg.ticks("duration", 1200);
    private final ConfigValue.Int searchDown = cfg.integer("groundSearch", 6, 0, 64, ConfigValue.Unit.BLOCKS);

    // ── dent sinking ────────────────────────────────────────────────────
    private final ConfigSpec.Builder sinkCfg = cfg.section("sinking");
    private final ConfigValue.Bool sinks = sinkCfg.bool("heavyCreaturesSink", true);
    public final ConfigValue.Dbl heavyVolume = sinkCfg.number("heavyVolume", 1.0, 0.0, 1000.0);
    public final ConfigValue.Dbl sinkFactor = sinkCfg.number("sinkFactor", 0.1, 0.0, 4.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl sinkExponent = sinkCfg.number("sinkExponent", 0.75, 0.0, 4.0);
    public final ConfigValue.Dbl maxSink = sinkCfg.blocks("maxSink", 0.5);

    // ── jump launch ─────────────────────────────────────────────────────
    private final ConfigSpec.Builder bounceCfg = cfg.section("bounce");
    private final ConfigValue.Bool jumpBoost = bounceCfg.bool("dentsBoostJumps", true);
    private final ConfigValue.Dbl launchRange = bounceCfg.blocks("launchRange", 2.0);
    private final ConfigValue.Dbl jumpMultiplier = bounceCfg.multiplier("jumpMultiplier", 3.0);
    private final ConfigValue.Bool softLanding = bounceCfg.bool("noFallDamage", true);

    // ── slingshot ───────────────────────────────────────────────────────
    private final ConfigSpec.Builder slingCfg = cfg.section("slingshot");
    private final ConfigValue.Bool slingshotOn = slingCfg.bool("slingshot", true);
    public final ConfigValue.Dbl maxStretch = slingCfg.blocks("maxStretch", 5.0);
    private final ConfigValue.Dbl maxSpeed = slingCfg.number("maxSpeed", 3.0, 0.0, 16.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl launchAngle = slingCfg.number("launchAngle", 35.0, 0.0, 90.0, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Dbl grabReach = slingCfg.blocks("grabReach", 6.0);
    private final ConfigValue.Dbl slip = slingCfg.blocks("slip", 3.0);

    private final ConfigValue.Bool rubberSounds = cfg.section("feedback").bool("rubberSounds", true);

    /** Who currently has their jump boosted, paired with whether they were on the
     *  ground last tick — so we can tell the tick they leave the ground in a jump
     *  from someone merely still in the air over the patch. */
    private final Map<LivingEntity, Boolean> boosted = new IdentityHashMap<>();

    public RubberWorldDart() {
        super(DartTypes.RUBBER_WORLD);
        // The static instance is whichever dart was constructed last. edgeAt and get read it.
        instance = this;
        FwipPayloads.serverbound(RubberPullPayload.TYPE, RubberPullPayload.CODEC, PULL_RULES, this::onPull);

        // Shift + use on a patch edge grabs it, so the held item's own use is
        // suppressed while grabbing or aiming at an edge.
        FwipServerHooks.onItemClick((player, stack, hand) -> {
            // On the client, the supplier reports whether a grab is in progress, since grabbedBy
            // only works server side.
            if (player.level().isClientSide()) {
                if (clientGrabbing.getAsBoolean()) return InteractionResult.CONSUME;
                return player.isShiftKeyDown() && edgeLookedAt(player) != null ? InteractionResult.SUCCESS : null;
            }
            // The server refuses item use while holding a patch, or while shift-clicking an edge.
            if (grabbedBy(player) != null) return InteractionResult.FAIL;
            return player.isShiftKeyDown() && edgeLookedAt(player) != null ? InteractionResult.FAIL : null;
        });

        // No block interaction while holding a patch or shift-clicking an edge.
        FwipServerHooks.onUseItemOnBlock((player, hand, hit) -> {
            boolean holding = player.level().isClientSide() ? clientGrabbing.getAsBoolean() : grabbedBy(player) != null;
            if (holding) return InteractionResult.FAIL;
            return player.isShiftKeyDown() && edgeAt(player.level(), hit.getBlockPos()) != null
                    ? InteractionResult.FAIL : null;
        });

        // Falls onto a patch do no damage; show a ripple instead.
        FwipServerHooks.onHurt((target, source, amount) -> {
            if (!softLanding.on() || !source.is(DamageTypeTags.IS_FALL)
                    || !(target.level() instanceof ServerLevel level)) return amount;
            RubberPatch p = patchUnder(level, target);
            if (p == null) return amount;
            FwipNetwork.INSTANCE.sendToTrackingAndSelf(p, new DartFxPayload(FX_RIPPLE, p.getId(),
                    target.getId(), target.position(), Vec3.ZERO, Math.min(20, Mth.ceil(amount))));
            if (rubberSounds.on()) {
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        AbsurdTerrain.RUBBER_WOBBLE.get(), SoundSource.BLOCKS, 0.8F, 0.8F);
            }
            // Any negative return means the fall is cancelled outright, not just reduced. Every
            // case that doesn't qualify returns the original amount unchanged, so other damage
            // passes through.
            return -1.0F; // soft landing: no damage
        });

        // Forget entities that leave the level.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l && boosted.remove(l) != null) unboost(l);
        });
        FwipServerHooks.onServerStopped(s -> boosted.clear());

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("rubber")
                .then(Commands.literal("launch")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("stretch", DoubleArgumentType.doubleArg(0, 64))
                                        .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360, 360))
                                                .executes(c -> commandLaunch(c.getSource(),
                                                        BlockPosArgument.getLoadedBlockPos(c, "pos"),
                                                        DoubleArgumentType.getDouble(c, "stretch"),
                                                        FloatArgumentType.getFloat(c, "yaw"))))))));
    }

    public static @Nullable RubberWorldDart get() {
        return instance;
    }

    private int commandLaunch(CommandSourceStack src, BlockPos pos, double stretch, float yaw) {
        RubberPatch p = patchAt(src.getLevel(), pos);
        if (p == null) {
            src.sendFailure(Component.translatable("fwip.command.rubber.no_patch"));
            return 0;
        }
        // The command's stretch may go up to 64, but it is capped to maxStretch. The yaw gives the
        // pull direction, so things fly the opposite way.
        Vec3 pull = TerrainUtil.yawDir(yaw).scale(Math.min(stretch, maxStretch.d()));
        int n = launch(src.getLevel(), p, pull);
        src.sendSuccess(() -> Component.translatable("fwip.command.rubber.launched", n), true);
        // The command result is the number of entities launched.
        return n;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Spread the patch on the ground under the target.
        LivingEntity t = hit.target();
        // This lifts feet that sit a hair under a whole number into the block they stand in. For
        // example, y 63.99995 resolves to 64, not 63.
        BlockPos col = BlockPos.containing(t.getX(), t.getY() + 0.001, t.getZ());
        int top = RubberPatch.findSurface(hit.level(), col.getX(), col.getZ(),
                col.getY(), 1, searchDown.i());
        // Integer.MIN_VALUE is findSurface's result for "no surface found".
        if (top == Integer.MIN_VALUE || spawnPatch(hit.level(), col.getX(), col.getZ(),
                top, hit.shooter()) == null) {
            fizzle(hit.level(), hit.pos());
        }
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        BlockPos col = hit.isFloor() ? hit.pos() : hit.adjacent();
        // A floor hit only considers the block right above the struck one. A wall hit searches
        // from the impact height within groundSearch.
        int ref = hit.isFloor() ? hit.pos().getY() + 1 : Mth.floor(hit.location().y);
        int top = RubberPatch.findSurface(level, col.getX(), col.getZ(), ref,
                hit.isFloor() ? 0 : 1, hit.isFloor() ? 0 : searchDown.i());

        if (top == Integer.MIN_VALUE) {
            fizzle(level, hit.location());
            // On failure the dart sticks where it hit. It is consumed only when a patch was
            // spawned.
            return BlockOutcome.STICK;
        }
        if (spawnPatch(level, col.getX(), col.getZ(), top, hit.shooter()) == null) {
            fizzle(level, hit.location());
            return BlockOutcome.STICK;
        }
        return BlockOutcome.CONSUMED;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return AbsurdTerrain.RUBBER_SPLAT.get();
    }

    private static void fizzle(ServerLevel level, Vec3 at) {
        level.sendParticles(AbsurdTerrain.RUBBER_SPLAT.get(), at.x, at.y, at.z, 4, 0.15, 0.1, 0.15, 0.05);
    }

    /**
     * Plant a 7×7 square of rubber centred on column ({@code x},{@code z}) at
     * height {@code top}. Columns without a surface nearby, or where the shooter
     * may not place, are left out. Returns null if nothing could be placed.
     */
    public @Nullable RubberPatch spawnPatch(ServerLevel level, int x, int z, int top, @Nullable Entity shooter) {
        // Each of the 49 cells of the 7×7 square gets one bit of a long. Any index must stay below
        // 64, or the shift wraps onto another cell.
        long mask = 0L;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Each column is searched near the centre's height, so the patch follows uneven
                // ground.
                int s = RubberPatch.findSurface(level, x + dx, z + dz, top, 2, 3);
                if (s == Integer.MIN_VALUE) continue;
                // Placement is checked on the block under the surface, as if placing on its top
                // face.
                BlockPos block = new BlockPos(x + dx, s - 1, z + dz);
                if (Protection.canPlace(level, block, level.getBlockState(block), shooter, Direction.UP)) {
                    mask |= 1L << RubberPatch.index(dx, dz);
                }
            }
        }
        // No column could take rubber.
        if (mask == 0L) return null;

        RubberPatch p = PATCH.get().create(level, EntitySpawnReason.TRIGGERED);
        // create may return null, and this is treated the same as no placeable cell.
        if (p == null) return null;
        p.setup(mask, duration.i(), shooter != null ? shooter.getUUID() : null);
        p.snapTo(x + 0.5, top, z + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(p);

        if (rubberSounds.on()) {
            level.playSound(null, x + 0.5, top, z + 0.5, AbsurdTerrain.RUBBER_SPREAD.get(),
                    SoundSource.BLOCKS, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
        level.sendParticles(AbsurdTerrain.RUBBER_SPLAT.get(), x + 0.5, top + 0.1, z + 0.5,
                12, 1.5, 0.05, 1.5, 0.05);
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(p, new DartFxPayload(FX_RIPPLE,
                p.getId(), -1, p.position(), Vec3.ZERO, 12));
        return p;
    }

    // ── dents ───────────────────────────────────────────────────────────

    /** A heavy thing presses a dent. {@code radius} is in blocks from centre. */
    public record Dent(Entity by, double x, double z, double radius, double depth) {
    }

    /** How far a mob sinks into the rubber, from its volume: {@code min(max, factor * volume ^ exponent)}. */
    public double sink(Entity e) {
        double v = RubberPatch.volume(e);
        // The v <= 0 guard matters when heavyVolume is 0. With an exponent of 0, pow(0, 0) is 1,
        // and a negative volume would give NaN.
        if (!sinks.on() || v < heavyVolume.d() || v <= 0.0) return 0.0;
        // With the defaults, volume 8 sinks 0.1 × 8^0.75 ≈ 0.48. Volume 27 would reach about 1.18
        // but is capped at 0.5.
        return Math.min(maxSink.d(), sinkFactor.d() * Math.pow(v, sinkExponent.d()));
    }

    /** The dents pressed into a patch by whatever is standing on it. */
    public List<Dent> dents(RubberPatch p) {
        List<Dent> out = new ArrayList<>();
        for (Entity e : p.onPatch(0.35)) {
            if (!(e instanceof LivingEntity l) || !l.isAlive()) continue;
            double s = sink(e);
            if (s <= 0.0) continue;
            // The radius is half the width plus the same 0.35 margin used by onPatch. A mob 1.4
            // wide gets a radius of 1.05.
            out.add(new Dent(e, e.getX(), e.getZ(), e.getBbWidth() * 0.5 + 0.35, s));
        }
        return out;
    }

    // ── per-tick driver ─────────────────────────────────────────────────

    void tickPatch(ServerLevel level, RubberPatch p) {
        // Life is decremented before the check, so a patch with 1 tick left ends on this tick.
        int life = p.life() - 1;
        p.setLife(life);
        if (life <= 0) {
            end(level, p);
            return;
        }

        List<Dent> dents = dents(p);

        // ── jump boost: anything on the patch within launchRange of a dent's
        //    edge gets its jump boosted. ──
        List<LivingEntity> near = new ArrayList<>();
        if (!dents.isEmpty()) {
            for (Entity e : p.onPatch(0.35)) {
                if (!(e instanceof LivingEntity l) || !l.isAlive() || DartHit.isControlImmune(l)) continue;
                for (Dent d : dents) {
                    double dist = Math.sqrt(Mth.square(e.getX() - d.x()) + Mth.square(e.getZ() - d.z()))
                            - (d.radius() - 0.35);
                    if (dist <= launchRange.d()) {
                        near.add(l);
                        break;
                    }
                }
            }
        }
        for (LivingEntity l : near) boost(level, p, l);

        // Drop the boost from anyone no longer near a dent on any patch,
        // unless they are still rising from a jump.
        Iterator<Map.Entry<LivingEntity, Boolean>> it = boosted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Boolean> en = it.next();
            LivingEntity l = en.getKey();
            if (near.contains(l)) continue;
            // Entries from other levels are skipped, because patchUnder and anyPatchBoosts only
            // search this level.
            if (l.level() == level && patchUnder(level, l) != null && anyPatchBoosts(level, l)) continue;
            // Anyone airborne and moving upward keeps the boost until they stop rising or land.
            if (!l.onGround() && l.getDeltaMovement().y > 0.0) continue;
            unboost(l);
            it.remove();
        }

        // ── slingshot ───────────────────────────────────────────────────
        tickSlingshot(level, p);

        // Idle wobble every 40 ticks while something dents the patch.
        if (level.getGameTime() % 40 == 0 && !dents.isEmpty()) {
            Dent d = dents.get(0);
            if (rubberSounds.on()) {
                level.playSound(null, d.x(), p.getY(), d.z(), AbsurdTerrain.RUBBER_WOBBLE.get(),
                        SoundSource.BLOCKS, 0.35F, 0.7F + FwipRandom.get(level).nextFloat() * 0.2F);
            }
        }
    }

    private boolean anyPatchBoosts(ServerLevel level, LivingEntity l) {
        for (RubberPatch q : level.getEntitiesOfClass(RubberPatch.class, l.getBoundingBox().inflate(7.0))) {
            if (!q.isOn(l, 0.35)) continue;
            for (Dent d : dents(q)) {
                double dist = Math.sqrt(Mth.square(l.getX() - d.x()) + Mth.square(l.getZ() - d.z()))
                        - (d.radius() - 0.35);
                if (dist <= launchRange.d()) return true;
            }
        }
        return false;
    }

    private void boost(ServerLevel level, RubberPatch p, LivingEntity l) {
        AttributeInstance jump = l.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump == null || !jumpBoost.on()) return;
        // Adding a transient modifier whose id is already present throws. So the modifier is added
        // once, and later ticks only refresh the ground flag.
        if (!jump.hasModifier(JUMP_ID)) {
            jump.addTransientModifier(new AttributeModifier(JUMP_ID,
                    jumpMultiplier.d() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Record whether they are on the ground, so the boing fires only on the
        // tick they actually leave it rising.
        Boolean wasGround = boosted.put(l, l.onGround());
        boolean popped = wasGround != null && wasGround && !l.onGround() && l.getDeltaMovement().y > 0.3;
        if (popped) {
            if (rubberSounds.on()) {
                level.playSound(null, l.getX(), l.getY(), l.getZ(), FwipSounds.SPRING_BOING.get(),
                        SoundSource.NEUTRAL, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
            }
            FwipNetwork.INSTANCE.sendToTrackingAndSelf(p,
                    new DartFxPayload(FX_BOING, p.getId(), l.getId(), l.position(), Vec3.ZERO, 0));
            ComicPop.spawn(level, l.position().add(0.0, l.getBbHeight() + 0.4, 0.0), "fwip.comic.boing", 0xFF8FE36A);
        }
    }

    private static void unboost(LivingEntity l) {
        AttributeInstance jump = l.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(JUMP_ID);
    }

    /** Whether {@code l} is currently carrying a jump boost. */
    public boolean isBoosted(LivingEntity l) {
        AttributeInstance jump = l.getAttribute(Attributes.JUMP_STRENGTH);
        return jump != null && jump.hasModifier(JUMP_ID);
    }

    private void end(ServerLevel level, RubberPatch p) {
        // A grab still held when the patch expires is dropped without a launch.
        if (p.isGrabbed()) p.setGrab(null, BlockPos.ZERO);
        Iterator<LivingEntity> it = boosted.keySet().iterator();
        while (it.hasNext()) {
            LivingEntity l = it.next();
            // Entities in this level that stand on no other patch lose the boost here. The
            // rest are left for their own patch's tick.
            if (l.level() == level && !anyOtherPatch(level, l, p)) {
                unboost(l);
                it.remove();
            }
        }
        if (rubberSounds.on()) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), AbsurdTerrain.RUBBER_FADE.get(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        level.sendParticles(AbsurdTerrain.RUBBER_SPLAT.get(), p.getX(), p.getY() + 0.05, p.getZ(),
                10, 1.8, 0.02, 1.8, 0.02);
        p.discard();
    }

    private static boolean anyOtherPatch(ServerLevel level, LivingEntity l, RubberPatch except) {
        for (RubberPatch q : level.getEntitiesOfClass(RubberPatch.class, l.getBoundingBox().inflate(7.0))) {
            if (q != except && q.isOn(l, 0.35)) return true;
        }
        return false;
    }

    // ── slingshot grab (server) ──────────────────────────────────────────

    private void onPull(RubberPullPayload msg, ServerPlayer player) {
        ServerLevel level = player.level();
        // A release is honoured without the alive, spectator and shift checks, so a player can
        // always let go.
        if (!msg.grab()) {
            RubberPatch held = grabbedBy(player);
            if (held != null) release(level, held);
            return;
        }
        // The server re-checks that shift is held, because the grab request comes from the client.
        if (!player.isAlive() || player.isSpectator() || !player.isShiftKeyDown()) return;
        // The client-sent id may name any entity, or one already removed or held.
        if (!(level.getEntity(msg.patch()) instanceof RubberPatch p) || p.isRemoved() || p.isGrabbed()) return;
        grab(level, p, player, msg.x(), msg.z());
    }

    /** Grab an edge cell of the patch (block coords). */
    public boolean grab(ServerLevel level, RubberPatch p, LivingEntity who, int x, int z) {
        if (!slingshotOn.on()) return false;
        BlockPos c = p.center();
        int dx = x - c.getX();
        int dz = z - c.getZ();
        if (!p.isEdge(dx, dz)) return false; // interior isn't a handle — you can't yank the centre
        int s = p.surfaceY(dx, dz);
        if (s == Integer.MIN_VALUE) return false;
        Vec3 edge = new Vec3(x + 0.5, s, z + 0.5);
        // Reach is measured from the eyes to the top centre of the edge cell.
        if (who.getEyePosition().distanceTo(edge) > grabReach.d()) return false;
        if (grabbedBy(who) != null) return false; // one handful of rubber at a time

        p.setGrab(who, new BlockPos(x, s, z));
        if (rubberSounds.on()) {
            level.playSound(null, edge.x, edge.y, edge.z, FwipSounds.BALLOON_STRETCH.get(),
                    SoundSource.PLAYERS, 0.7F, 1.3F);
        }
        return true;
    }

    /** Each tick: read the grabber's stretch, cap it, elastic-launch on slip. */
    private void tickSlingshot(ServerLevel level, RubberPatch p) {
        if (!p.isGrabbed()) return;
        // The grabber is looked up by UUID each tick and may be gone, dead, in another level or a
        // spectator.
        Entity who = TerrainUtil.find(level, p.grabberUuid);
        BlockPos g = p.grabPos();
        Vec3 edge = new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);

        if (!(who instanceof LivingEntity l) || !l.isAlive() || l.level() != level || l.isSpectator()) {
            release(level, p);
            return;
        }

        // Only a pull outward (away from the patch centre past the grabbed
        // edge) stretches the patch; pulling inward leaves it slack.
        Vec3 out = new Vec3(edge.x - p.getX(), 0.0, edge.z - p.getZ());
        // This guards normalizing a near-zero vector.
        out = out.lengthSqr() < 1.0e-6 ? Vec3.ZERO : out.normalize();
        Vec3 pull = new Vec3(l.getX() - edge.x, 0.0, l.getZ() - edge.z);
        double len = pull.length();

        // Past maxStretch + slip (8 blocks by default), the band slips from the grabber's hand.
        // The launch then uses the stretch stored on the previous tick, not this tick's overlong
        // pull.
        if (len > maxStretch.d() + slip.d()) {
            release(level, p);
            return;
        }
        // The identity comparison works because line 482 assigns the Vec3.ZERO constant itself.
        // When the grabbed edge sits on the centre column there is no outward direction, and any
        // pull counts.
        pull = pull.dot(out) <= 0.0 && out != Vec3.ZERO ? Vec3.ZERO : pull;
        // len is the raw distance, so a pull of 6.5 with a maxStretch of 5 is scaled by 5/6.5 down
        // to 5. A pull already zeroed stays zero.
        if (len > maxStretch.d()) pull = pull.scale(maxStretch.d() / len);

        // Stretching sound as the band gets tighter — one per whole block crossed.
        Vector3fc old = p.stretch();
        double before = Math.sqrt(old.x() * old.x() + old.z() * old.z());
        p.setStretch(pull);
        double after = pull.length();
        // The sound plays only when the stretch crosses a whole block, e.g. going from 1.8 to 2.1.
        // Pitch rises from 0.8 when slack to 1.4 at full stretch.
        if (Math.floor(after) > Math.floor(before) && rubberSounds.on()) {
            level.playSound(null, l.getX(), l.getY(), l.getZ(), FwipSounds.BALLOON_STRETCH.get(),
                    SoundSource.PLAYERS, 0.6F, 0.8F + (float) (after / Math.max(0.1, maxStretch.d())) * 0.6F);
        }
    }

    private void release(ServerLevel level, RubberPatch p) {
        // The stretch is read before the grab is cleared, so the launch uses the value held at
        // release.
        Vector3fc s = p.stretch();
        Vec3 pull = new Vec3(s.x(), 0.0, s.z());
        p.setGrab(null, BlockPos.ZERO);
        launch(level, p, pull);
    }

    /**
     * Elastic launch against {@code pull} (the stretch vector). Magnitude maps to
     * speed up to {@code maxSpeed}, aimed upward at {@code launchAngle}. Everything
     * on the patch is hurled, except control-immune creatures and arrows lying
     * still. Returns how many entities were launched.
     */
    public int launch(ServerLevel level, RubberPatch p, Vec3 pull) {
        double len = pull.length();
        // The snap mark and fx are sent for every release, including ones too weak to launch.
        p.markSnap();
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(p,
                new DartFxPayload(FX_LAUNCH, p.getId(), -1, p.position(), pull, 0));

        // Pulls under a quarter block only wobble and launch nothing. The snap mark and launch fx
        // above are still sent.
        if (len < 0.25) {
            if (rubberSounds.on()) {
                level.playSound(null, p.getX(), p.getY(), p.getZ(), AbsurdTerrain.RUBBER_WOBBLE.get(),
                        SoundSource.BLOCKS, 0.8F, 1.1F);
            }
            return 0;
        }

        // Speed grows linearly with stretch up to maxSpeed. A pull of 2.5 with maxStretch 5 and
        // maxSpeed 3 gives 1.5 blocks per tick. The 0.01 floor avoids dividing by a zero
        // maxStretch.
        double speed = maxSpeed.d() * Math.min(1.0, len / Math.max(0.01, maxStretch.d()));
        Vec3 dir = pull.scale(-1.0 / len); // the patch snaps AWAY from the grab
        double a = Math.toRadians(launchAngle.d());
        // At the default 35° and a speed of 3, this gives about 2.46 horizontally and 1.72 upward.
        Vec3 v = new Vec3(dir.x * Math.cos(a) * speed, Math.sin(a) * speed, dir.z * Math.cos(a) * speed);

        int n = 0;
        // This uses a wider margin than the 0.35 used for dents, so things near the rim are hurled
        // too.
        for (Entity e : p.onPatch(1.0)) {
            // Arrows lying still on the patch stay put; arrows in flight are hurled.
            if (e instanceof AbstractArrow arrow && arrow.getDeltaMovement().lengthSqr() < 1.0e-4) continue;
            if (e instanceof LivingEntity l && DartHit.isControlImmune(l)) continue;
            AbsurdTerrain.setVelocity(e, v);
            e.setOnGround(false);
            // This clears any fall distance built up before the launch.
            e.resetFallDistance();
            n++;
        }

        ComicPop.spawn(level, p.position().add(0.0, 1.5, 0.0), "fwip.comic.twang", 0xFFFFD34A);
        if (rubberSounds.on()) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), AbsurdTerrain.RUBBER_LAUNCH.get(),
                    SoundSource.BLOCKS, 1.2F, 1.2F - (float) (speed / Math.max(0.01, maxSpeed.d())) * 0.4F);
        }
        level.sendParticles(AbsurdTerrain.RUBBER_SPLAT.get(), p.getX(), p.getY() + 0.1, p.getZ(),
                16, 2.0, 0.05, 2.0, 0.15);
        return n;
    }

    // ── lookups ─────────────────────────────────────────────────────────

    /** The patch whose edge cell the player is looking at, if any. */
    public @Nullable RubberPatch edgeLookedAt(Player player) {
        // The pick uses the player's block interaction range and ignores fluids.
        HitResult hr = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
            return edgeAt(player.level(), bh.getBlockPos());
        }
        return null;
    }

    /** The patch whose edge lies on top of this block, if any. */
    public static @Nullable RubberPatch edgeAt(Level level, BlockPos block) {
        // With the slingshot switched off there are no edges to grab.
        RubberWorldDart self = get();
        // With no instance, edges are still matched.
        if (self != null && !self.slingshotOn.on()) return null;
        for (RubberPatch p : level.getEntitiesOfClass(RubberPatch.class,
                new AABB(block).inflate(4.0, 6.0, 4.0))) {
            BlockPos c = p.center();
            int dx = block.getX() - c.getX();
            int dz = block.getZ() - c.getZ();
            // An edge matches only when its surface is the top of the looked-at block.
            if (p.isEdge(dx, dz) && p.surfaceY(dx, dz) == block.getY() + 1) return p;
        }
        return null;
    }

    /** The patch an entity currently stands on, if any. */
    public static @Nullable RubberPatch patchUnder(Level level, Entity e) {
        // This uses a looser 0.5 margin than the 0.35 used for dents and boosts.
        for (RubberPatch p : level.getEntitiesOfClass(RubberPatch.class, e.getBoundingBox().inflate(7.0, 6.0, 7.0))) {
            if (p.isOn(e, 0.5)) return p;
        }
        return null;
    }

    public static @Nullable RubberPatch patchAt(Level level, BlockPos pos) {
        for (RubberPatch p : level.getEntitiesOfClass(RubberPatch.class,
                new AABB(pos).inflate(7.0, 8.0, 7.0))) {
            BlockPos c = p.center();
            if (p.included(pos.getX() - c.getX(), pos.getZ() - c.getZ())) return p;
        }
        return null;
    }

    public static @Nullable RubberPatch grabbedBy(Entity who) {
        if (!(who.level() instanceof ServerLevel level)) return null;
        // Only patches within 16 blocks of the entity are searched, and only on the server.
        for (RubberPatch p : level.getEntitiesOfClass(RubberPatch.class, who.getBoundingBox().inflate(16.0))) {
            if (who.getUUID().equals(p.grabberUuid)) return p;
        }
        return null;
    }

    /** Configured lifetime, in ticks. */
    public int duration() {
        return duration.i();
    }

    /** Force a patch's remaining life. */
    public void setRemaining(RubberPatch p, int ticks) {
        // A value of 1 or less ends the patch on its next tick.
        p.setLife(ticks);
    }
}
