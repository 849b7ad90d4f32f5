/*
 * Spawns a player-sized decoy entity either at a stand spot near the block the dart hit or beside
 * a struck mob, and uses it to draw hostile attention away from the shooter. Decoys created by
 * spawn are added to the static weak LIVE set, which is cleared when the server stops. The
 * target-change hook redirect scans that set and swaps a hostile's new target from the owner to
 * the owner's nearest decoy. spawn copies the shooter's look and gear, sets the lifetime, adds the
 * decoy to the world, then calls lure once. Package-private accessors expose the luring settings
 * to the rest of the package.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DecoyDart extends DartBehavior {

    /**
     * 0.6 by 1.8 with an eye height of 1.62, the same as a player; it has no loot table.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<DecoyEntity>> DECOY =
            Reg.keyed(Registries.ENTITY_TYPE, "decoy", key -> EntityType.Builder.of(DecoyEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(key));

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> STRAW =
            FwipParticles.simple("decoy_straw");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FEATHER =
            FwipParticles.simple("decoy_feather");

    /**
     * Weak membership lets collected decoys drop out, while untrack and the server-stop hook
     * remove entries explicitly.
     */
    private static final Set<DecoyEntity> LIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    private final ConfigSpec.Builder decoyCfg = cfg.section("decoy");
    private final ConfigValue.Dbl health = decoyCfg.health("health", 4.0);
    private final ConfigValue.Int lifetime = decoyCfg.ticks("lifetime", 300);
    private final ConfigValue.Bool copiesGear = decoyCfg.bool("copiesShooterGear", true);

    private final ConfigSpec.Builder lureCfg = cfg.section("luring");
    private final ConfigValue.Bool luresIdle = lureCfg.bool("luresIdleHostiles", true);
    private final ConfigValue.Bool drawsOff = lureCfg.bool("drawsHostilesOffShooter", true);
    private final ConfigValue.Dbl lureRange = lureCfg.blocks("lureRange", 16.0);
    /**
     * Default 10 ticks, limited to the range 1 to 200.
     */
    private final ConfigValue.Int lureInterval = lureCfg.integer("lureInterval", 10, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Dbl mobDistance = onMob.blocks("mobHitDistance", 2.0);
    private final ConfigValue.Bool targetAttacks = onMob.bool("targetAttacksDecoy", true);

    private final ConfigValue.Bool popSound = cfg.section("feedback").bool("popSound", true);

    public DecoyDart() {
        super(DartTypes.DECOY);
        FwipRegistry.INSTANCE.registerAttributes(DECOY, DecoyEntity::createAttributes);
        FwipServerHooks.onChangeTarget(this::redirect);
        FwipServerHooks.onServerStopped(s -> LIVE.clear());
    }

    static void track(DecoyEntity d) {
        LIVE.add(d);
    }

    static void untrack(DecoyEntity d) {
        LIVE.remove(d);
    }

    /**
     * Returns a copy, so callers can iterate while decoys are tracked or untracked.
     */
    public static List<DecoyEntity> live() {
        return new ArrayList<>(LIVE);
    }

    // A hostile about to target a decoy's owner switches to the nearest of that owner's decoys in range.
    private @org.jspecify.annotations.Nullable LivingEntity redirect(LivingEntity mob,
                                                                    @org.jspecify.annotations.Nullable LivingEntity proposed) {
        // The proposed target passes through unchanged when it is null, when there are no decoys,
        // when the mob is not an Enemy, when it is already a decoy, or when drawing off is
        // disabled.
        if (proposed == null || LIVE.isEmpty() || !(mob instanceof Enemy) || proposed instanceof DecoyEntity
                || !drawsOff.on()) {
            return proposed;
        }
        double r = lureRange.d();
        DecoyEntity best = null;
        // Starting at the squared range means only decoys within lureRange qualify, and squared
        // distances avoid a square root. With range 16 the limit is 256, so a decoy 10 blocks away
        // (100) is accepted; with <=, a tie goes to the decoy seen later.
        double bestD = r * r;
        for (DecoyEntity d : LIVE) {
            if (d.isRemoved() || !d.isAlive() || d.level() != mob.level()) {
                continue;
            }
            UUID owner = d.ownerUuid();
            // Only decoys owned by the entity the mob was about to target count.
            if (owner == null || !owner.equals(proposed.getUUID())) {
                continue;
            }
            double dist = d.distanceToSqr(mob);
            if (dist <= bestD) {
                bestD = dist;
                best = d;
            }
        }
        return best != null ? best : proposed;
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // For ceiling hits the search for a stand spot starts one block below the block in front
        // of the face.
        BlockPos start = hit.isCeiling() ? hit.adjacent().below() : hit.adjacent();
        BlockPos spot = Trap2Util.standSpot(level, start, 6, 2);
        if (spot == null) {
            return BlockOutcome.STICK;
        }
        // Floor hits keep the exact x and z of the impact; wall and ceiling hits centre the decoy
        // on its block.
        Vec3 at = hit.isFloor()
                ? new Vec3(hit.location().x, spot.getY(), hit.location().z)
                : Vec3.atBottomCenterOf(spot);
        // A decoy on a wall faces outward along the hit face; otherwise it faces the shooter.
        float yaw = hit.isWall() ? hit.face().toYRot() : faceShooterYaw(at, hit.shooter());
        DecoyEntity d = spawn(level, at, yaw, hit.shooter());
        return d != null ? BlockOutcome.CONSUMED : BlockOutcome.STICK;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ServerLevel level = hit.level();

        // toward points flat from the target to the shooter. Without a shooter it points back
        // against the dart's flight direction.
        Vec3 toward = hit.shooter() != null
                ? Trap2Util.flatDir(t.position(), hit.shooter().position())
                : Trap2Util.flatDir(t.position(), t.position().add(hit.dir().scale(-1)));
        DecoyEntity d = null;
        // Try directions fanning out alternately left and right of the shooter side, 45 degrees apart.
        for (int i = 0; i < 8 && d == null; i++) {
            // For i = 0 to 7 the rotations are 0, -45, +45, -90, +90, -135, +135 and -180 degrees;
            // the loop stops at the first direction with a stand spot.
            Vec3 dir = toward.yRot((float) (Math.PI / 4 * ((i + 1) / 2) * (i % 2 == 0 ? 1 : -1)));
            // The offset is measured from the mob's edge: the default 2 blocks plus half of a 0.6
            // width gives 2.3 blocks from the centre.
            Vec3 p = t.position().add(dir.scale(mobDistance.d() + t.getBbWidth() * 0.5));
            BlockPos spot = Trap2Util.standSpot(level,
                    BlockPos.containing(p.x, t.getY() + 0.5, p.z), 4, 2);
            if (spot != null) {
                Vec3 at = new Vec3(p.x, spot.getY(), p.z);
                // Yaw is atan2(-dx, dz) of the vector to the target, so the decoy faces the mob.
                float yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() - at.x), t.getZ() - at.z));
                d = spawn(level, at, yaw, hit.shooter());
            }
        }
        // Only Mob targets that are still alive have their target set to the decoy.
        if (d != null && targetAttacks.on() && t instanceof Mob mob && t.isAlive()) {
            MindAi.setTarget(mob, d);
        }
    }

    private static float faceShooterYaw(Vec3 at, @org.jspecify.annotations.Nullable Entity shooter) {
        if (shooter == null) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.atan2(-(shooter.getX() - at.x), shooter.getZ() - at.z));
    }

    /**
     * Returns null if creation fails or the level rejects the entity. Tracking happens only after
     * a successful add, so spawn never puts a rejected decoy in LIVE.
     */
    public @org.jspecify.annotations.Nullable DecoyEntity spawn(ServerLevel level, Vec3 at, float yaw,
                                                               @org.jspecify.annotations.Nullable Entity shooter) {
        DecoyEntity d = DECOY.get().create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return null;
        }
        d.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        d.setYHeadRot(yaw);
        d.yBodyRot = yaw;
        // A shooter that is not a LivingEntity is passed as null, along with the configured health
        // and the gear-copy setting.
        d.copyFrom(shooter instanceof LivingEntity l ? l : null, health.d(), copiesGear.on());
        d.setLifetime(lifetime.i());
        if (!level.addFreshEntity(d)) {
            return null;
        }
        track(d);
        level.sendParticles(STRAW.get(), at.x, at.y + 0.9, at.z, 10, 0.25, 0.5, 0.25, 0.02);
        if (popSound.on()) {
            level.playSound(null, at.x, at.y, at.z, FwipSounds.DECOY_POP.get(), SoundSource.NEUTRAL,
                    0.7F, 1.4F);
        }
        d.lure(level, lureRange.d());
        return d;
    }

    @Override
    protected @org.jspecify.annotations.Nullable ParticleOptions immuneParticle() {
        return STRAW.get();
    }

    /**
     * The following package-private getters read the live config values each time they are called.
     */
    int lureInterval() {
        return lureInterval.i();
    }

    boolean luresIdle() {
        return luresIdle.on();
    }

    boolean drawsOff() {
        return drawsOff.on();
    }

    boolean popSound() {
        return popSound.on();
    }

    double lureRange() {
        return lureRange.d();
    }

    public int lifetime() {
        return lifetime.i();
    }
}
