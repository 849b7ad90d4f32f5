/*
 * Shows a floating word. spawn builds the entity, places it, writes its lang key and colour into
 * synced data, then adds it to the level, and clients read these back through word() and color().
 * The server's tick removes it after LIFE ticks, and the overrides below keep it out of saves, ray
 * picks and damage.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A floating comic-book word. Spawned server-side with a synced {@linkplain #WORD word}
 * lang key and colour, never saved, and discarded after {@link #LIFE} ticks.
 */
public class ComicPop extends Entity implements TemporaryEntity {
    /**
     * defineId gives WORD and COLOR the next free data slots for ComicPop in declaration order, so
     * server and client agree on slot numbers.
     */
    private static final EntityDataAccessor<String> WORD =
            SynchedEntityData.defineId(ComicPop.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(ComicPop.class, EntityDataSerializers.INT);

    /** Ticks alive (~1.2 s). */
    public static final int LIFE = 24;

    public ComicPop(EntityType<?> type, Level level) {
        // The constructor takes a wildcard type so that ComicPop::new fits the entity builder. The
        // cast only narrows the generic and is not checked at runtime.
        super((EntityType<? extends ComicPop>) type, level);
        this.noPhysics = true;
        // With no physics and no gravity, the pop hovers where spawn placed it.
        this.setNoGravity(true);
    }

    /**
     * Spawn a pop of the word {@code langKey} coloured {@code rgb} at {@code at}.
     * {@code level} must be server-side.
     */
    public static void spawn(ServerLevel level, Vec3 at, String langKey, int rgb) {
        ComicPop pop = AbsurdTerrain.COMIC_POP.get().create(level, EntitySpawnReason.TRIGGERED);
        // create can return null, and then nothing spawns and no error is raised.
        if (pop == null) return;
        pop.snapTo(at.x, at.y, at.z, 0f, 0f);
        // Both values are written before addFreshEntity, so the entity reaches clients already
        // carrying its word and colour.
        pop.entityData.set(WORD, langKey);
        pop.entityData.set(COLOR, rgb);
        level.addFreshEntity(pop);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These fallbacks apply until spawn overwrites them.
        builder.define(WORD, "fwip.comic.pow");
        builder.define(COLOR, 0xFFFFFFFF);
    }

    /** The word's lang key. */
    public String word() { return entityData.get(WORD); }

    /** The word's colour. */
    public int color() { return entityData.get(COLOR); }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the pop. super.tick counts tickCount up, so a pop lives through
        // ticks 1 to 24 and is discarded during the 24th.
        if (!this.level().isClientSide() && this.tickCount >= LIFE) discard();
    }

    // ── Lifetime and persistence ─────────────────────────────────────────────

    @Override public int lifetime() { return LIFE; }
    /**
     * Both return false, so the pop is never written out, and the empty read and write hooks below
     * have nothing to persist.
     */
    @Override public boolean savesToDisk() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}

    /**
     * Ignores all damage, so only its lifetime ends a pop.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
