/*
 * A server-side physics toy dropped behind a mob, carrying a drum kind and a random note that are
 * synced to clients along with a strike stamp. Each server tick counts its life down, applies
 * gravity and bouncing with configured restitution, then lets a touching living entity strike it
 * once the cooldown allows. Damage also strikes it. A strike plays the note-block sound at the
 * note's pitch, shows a note particle, renews the stamp and kicks the cube away from the striker.
 * At zero life it pops and is discarded. Drum, note, life and owner survive saving.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A cube that drifts, bounces, and plays a note when struck.
 *
 * <p>Living entities touching it strike it, limited by a note cooldown so it doesn't
 * repeat every tick. The drum is chosen from the block it was dropped onto.
 */
public class PercussionCube extends Entity implements TemporaryEntity, SoundTaxDart.SoundObject {
    /**
     * Holds BASS_DRUM, SNARE or HAT as a byte; drumSound treats any other value as bass.
     */
    private static final EntityDataAccessor<Byte> DATA_DRUM = SynchedEntityData.defineId(PercussionCube.class, EntityDataSerializers.BYTE);
    /**
     * Note-block note in 0..24, the range drop rolls and loading clamps to.
     */
    private static final EntityDataAccessor<Byte> DATA_NOTE = SynchedEntityData.defineId(PercussionCube.class, EntityDataSerializers.BYTE);
    /** Game time of the last strike plus one; changes on every hit. */
    private static final EntityDataAccessor<Integer> DATA_STRUCK = SynchedEntityData.defineId(PercussionCube.class, EntityDataSerializers.INT);

    /**
     * Drum codes kept in the synced byte and in save data, where loading clamps them to 0..2.
     */
    public static final int BASS_DRUM = 0;
    public static final int SNARE = 1;
    public static final int HAT = 2;

    /**
     * Remaining server ticks; drop replaces the default with the configured lifetime.
     */
    private int life = 200;
    /**
     * Tick of the last strike; starting at -1000 lets the first touch pass any cooldown up to 1000
     * ticks.
     */
    private int lastNote = -1000;
    /**
     * Mob that dropped the cube, ignored as a striker for the first 20 ticks.
     */
    private @Nullable UUID owner;

    public PercussionCube(EntityType<? extends PercussionCube> type, Level level) {
        super(type, level);
    }

    /**
     * Drop a cube behind {@code mob}, drum taken from the block it was standing on.
     *
     * @param  onto   the block under the mob, or {@code null}
     */
    public static @Nullable PercussionCube drop(ServerLevel level, LivingEntity mob,
            @Nullable BlockState onto, SoundTaxDart cfg) {
        PercussionCube c = new PercussionCube(AbsurdItems.PERCUSSION_CUBE.get(), level);
        RandomSource r = FwipRandom.get(level);
        c.entityData.set(DATA_DRUM, (byte) drumFor(onto));
        // nextInt(25) yields 0..24, the full note-block range.
        c.entityData.set(DATA_NOTE, (byte) r.nextInt(25));
        // A zero or negative config value still gives life 1, so the cube pops on its first server
        // tick.
        c.life = Math.max(1, cfg.objectLifetime.i());
        c.owner = mob.getUUID();
        // Yaw-only facing, reversed and scaled by 0.4 of the mob's width; a 0.6-wide mob puts the
        // cube 0.24 blocks behind it.
        Vec3 back = Vec3.directionFromRotation(0f, mob.getYRot()).scale(-mob.getBbWidth() * 0.4);
        c.snapTo(mob.getX() + back.x, mob.getY() + 0.05, mob.getZ() + back.z,
                r.nextFloat() * 360f, 0f);
        // Small sideways drift of up to ±0.06 and an upward hop of 0.22 to 0.30.
        c.setDeltaMovement((r.nextDouble() - 0.5) * 0.12, 0.22 + r.nextDouble() * 0.08,
                (r.nextDouble() - 0.5) * 0.12);
        // Null when the level rejects the spawn.
        return level.addFreshEntity(c) ? c : null;
    }

    /**
     * Drum from the block under the mob.
     *
     * <p>The block's note-block instrument decides first. Otherwise its sound type does:
     * metal and glass give the hat, soft ground the snare, everything else the bass drum.
     */
    public static int drumFor(@Nullable BlockState onto) {
        // No block below means bass drum.
        if (onto == null) {
            return BASS_DRUM;
        }
        return switch (onto.instrument()) {
            case BASEDRUM, BASS -> BASS_DRUM;
            case SNARE, GUITAR, BANJO, DIDGERIDOO, COW_BELL, FLUTE -> SNARE;
            case HAT, CHIME, BELL, XYLOPHONE, IRON_XYLOPHONE, BIT, PLING, TRUMPET,
                    TRUMPET_EXPOSED, TRUMPET_OXIDIZED, TRUMPET_WEATHERED -> HAT;
            // Reached for instruments not listed above, such as HARP, so the sound type decides.
            default -> {
                SoundType s = onto.getSoundType();
                // Hard, ringing materials give the hat.
                if (s == SoundType.GLASS || s == SoundType.METAL || s == SoundType.IRON
                        || s == SoundType.AMETHYST || s == SoundType.CHAIN || s == SoundType.COPPER
                        || s == SoundType.LANTERN || s == SoundType.ANVIL
                        || s == SoundType.NETHERITE_BLOCK) {
                    yield HAT;
                }
                // Soft ground gives the snare; a block with the HARP instrument and WOOL sound
                // therefore yields SNARE.
                if (s == SoundType.GRASS || s == SoundType.GRAVEL || s == SoundType.SAND
                        || s == SoundType.SNOW || s == SoundType.ROOTED_DIRT || s == SoundType.MUD
                        || s == SoundType.MOSS || s == SoundType.WOOL || s == SoundType.MOSS_CARPET
                        || s == SoundType.SOUL_SAND || s == SoundType.SOUL_SOIL
                        || s == SoundType.POWDER_SNOW || s == SoundType.AZALEA_LEAVES) {
                    yield SNARE;
                }
                yield BASS_DRUM;
            }
        };
    }

    /**
     * Values other than SNARE and HAT fall back to the bass drum, so a bad byte still plays.
     */
    public static Holder<SoundEvent> drumSound(int drum) {
        return switch (drum) {
            case SNARE -> SoundEvents.NOTE_BLOCK_SNARE;
            case HAT -> SoundEvents.NOTE_BLOCK_HAT;
            default -> SoundEvents.NOTE_BLOCK_BASEDRUM;
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_DRUM, (byte) BASS_DRUM);
        // Note 12 is the middle of the range, pitch 1.0.
        builder.define(DATA_NOTE, (byte) 12);
        // Strike stamps are always at least 1, so 0 means never struck.
        builder.define(DATA_STRUCK, 0);
    }

    public int drum() {
        return entityData.get(DATA_DRUM);
    }

    public int note() {
        return entityData.get(DATA_NOTE);
    }

    public int struckTime() {
        return entityData.get(DATA_STRUCK);
    }

    public int lifeLeft() {
        return life;
    }

    @Override
    public void tick() {
        super.tick();
        // Life, physics and hits run only on the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Pre-decrement: with life 200 the cube moves for 199 ticks and pops on the 200th.
        if (--life <= 0) {
            pop();
            return;
        }
        SoundTaxDart cfg = SoundTaxDart.get();
        // Gravity, collide, bounce.
        Vec3 v = getDeltaMovement().add(0.0, -0.04, 0.0);
        Vec3 old = position();
        move(MoverType.SELF, v);
        // Comparing the actual displacement with the requested one shows which axes a collision
        // blocked.
        Vec3 moved = position().subtract(old);
        double bounce = cfg.cubeBounce.d();
        // A blocked horizontal axis reverses and is scaled by the bounce factor.
        double vx = Math.abs(moved.x - v.x) > 1e-4 ? -v.x * bounce : v.x;
        double vz = Math.abs(moved.z - v.z) > 1e-4 ? -v.z * bounce : v.z;
        double vy = v.y;
        if (Math.abs(moved.y - v.y) > 1e-4) {
            // Only a fall faster than 0.1 bounces; slower landings and ceiling hits stop vertical
            // motion so the cube settles, e.g. -0.5 with bounce 0.5 becomes 0.25.
            vy = v.y < -0.1 ? -v.y * bounce : 0.0;
        }
        // Ground friction is 0.8 horizontally against 0.98 air drag; vertical always uses 0.98.
        double f = onGround() ? 0.8 : 0.98;
        setDeltaMovement(vx * f, vy * 0.98, vz * f);
        // Hit check runs after the move.
        touches(level, cfg);
    }

    private void touches(ServerLevel level, SoundTaxDart cfg) {
        // Cooldown counts ticks since any strike, including ones from damage.
        if (tickCount - lastNote < cfg.cubeNoteCooldown.i()) {
            return;
        }
        // The owner is ignored for the first 20 ticks so a fresh drop doesn't strike on it.
        List<Entity> near = level.getEntities(this, getBoundingBox().inflate(0.02),
                e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                        && (tickCount > 20 || owner == null || !owner.equals(l.getUUID())));
        if (near.isEmpty()) {
            return;
        }
        // Only the first entity found strikes, so at most one strike per tick.
        Entity by = near.get(0);
        strike(level, by);
    }

    /** Sound it, flash itself, and if {@code by} is somebody, push the cube away from them. */
    public void strike(ServerLevel level, @Nullable Entity by) {
        // Resetting here makes touches wait the full cooldown after damage strikes too.
        lastNote = tickCount;
        int note = note();
        float pitch = NoteBlock.getPitchFromNote(note);
        // Null player plays the sound for everyone nearby, including the striker.
        level.playSound(null, getX(), getY(), getZ(), drumSound(drum()), SoundSource.RECORDS, 1f, pitch);
        // With count 0 the x offset is passed as the particle's colour value, so note/24 spans
        // 0..1 like a note block's.
        level.sendParticles(ParticleTypes.NOTE, getX(), getY() + 0.5, getZ(), 0,
                note / 24.0, 0.0, 0.0, 1.0);
        // Masking keeps game time non-negative in an int, and +1 keeps the stamp off the
        // never-struck 0.
        entityData.set(DATA_STRUCK, (int) (level.getGameTime() & 0x3FFFFFFF) + 1);
        // A null striker sounds the note without a kick.
        if (by != null) {
            Vec3 away = position().subtract(by.position());
            away = new Vec3(away.x, 0.0, away.z);
            // Flattened to horizontal; a striker at the same x and z pushes along +x instead of
            // normalising a zero vector.
            away = away.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
            double k = SoundTaxDart.get().cubeKick.d();
            // The kick adds k along the unit direction and k upward; with k 0.3 that is 0.3 blocks
            // per tick each way.
            setDeltaMovement(getDeltaMovement().add(away.x * k, k, away.z * k));
        }
    }

    @Override
    public void pop() {
        // Effects play only on the server and only once, since a removed cube skips them; discard
        // runs regardless.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            ItemsUtil.sound(level, position(), ItemsSounds.TAX_POP.get(), SoundSource.NEUTRAL,
                    0.4f, 1.4f + FwipRandom.get(level).nextFloat() * 0.3f);
            level.sendParticles(ItemsParticles.TAX_WAVE.get(), getX(), getY() + 0.15, getZ(),
                    1, 0, 0, 0, 0);
        }
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // A removed cube neither strikes nor reports damage.
        if (isRemoved()) {
            return false;
        }
        // Any hit plays the note and knocks the cube away; it never takes damage.
        strike(level, source.getEntity() != null ? source.getEntity() : source.getDirectEntity());
        // Preferring getEntity over the direct entity pushes the cube away from a shooter rather
        // than their projectile; false reports that no damage landed.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Lets players target and hit it until it is removed.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // Pistons push it but sticky pistons cannot pull it.
        return PushReaction.PUSH_ONLY;
    }

    @Override
    public int lifetime() {
        return life;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Clamps keep loaded drum and note inside the ranges drop produces; missing keys use the
        // defaults.
        entityData.set(DATA_DRUM, (byte) Mth.clamp(input.getIntOr("drum", BASS_DRUM), 0, 2));
        entityData.set(DATA_NOTE, (byte) Mth.clamp(input.getIntOr("note", 12), 0, 24));
        // Life is not clamped; a stored zero or below pops on the next server tick.
        life = input.getIntOr("life", 200);
        // A missing owner leaves null, which turns off the owner filter in touches.
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("drum", drum());
        output.putInt("note", note());
        output.putInt("life", life);
        if (owner != null) {
            output.store("owner", UUIDUtil.CODEC, owner);
        }
    }
}
