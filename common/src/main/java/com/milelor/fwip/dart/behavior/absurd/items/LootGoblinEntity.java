/*
 * Turns a dropped item entity into a temporary mob that picks up nearby dropped stacks, grows in
 * scale and max health with each one, and scatters everything it holds when it collapses or dies.
 * The server keeps the real state in fields (the body stack, the loot list, the collapse counter)
 * and mirrors a compact view into synced entity data for clients: a single-count body item, the
 * stack count, the last grab time, the collapse age and a fleeing flag. GreedGoal drives movement
 * by choosing a target stack or a player to run from, and the entity tick performs the actual
 * grabs. The collapse counter gates the AI, grabbing and ticking, and the dropped flag makes sure
 * the hoard is scattered at most once.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A goblin that sprouts out of a thrown item. It grabs dropped stacks nearby,
 * growing larger and sturdier with each one, runs from nearby players, and
 * collapses when its lifetime ends, scattering its hoard. Killed by a player,
 * it also drops a handful of emeralds.
 */
public class LootGoblinEntity extends TemporaryMob {
    /**
     * Holds a single-count copy of the body stack, set in sprout and after loading, so clients
     * learn which item it is but not how many.
     */
    private static final EntityDataAccessor<ItemStack> DATA_BODY =
            SynchedEntityData.defineId(LootGoblinEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Mirrors loot.size(); the body stack is not counted, and dropAll resets it to 0.
     */
    private static final EntityDataAccessor<Integer> DATA_STACKS =
            SynchedEntityData.defineId(LootGoblinEntity.class, EntityDataSerializers.INT);
    /**
     * Game time masked to 30 bits plus one, so the value stays a positive int and 0 can mean no
     * grab yet; game time 0 is stored as 1.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAB =
            SynchedEntityData.defineId(LootGoblinEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COLLAPSE =
            SynchedEntityData.defineId(LootGoblinEntity.class, EntityDataSerializers.INT);
    /**
     * Written only by GreedGoal and cleared when that goal stops.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLEEING =
            SynchedEntityData.defineId(LootGoblinEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ids of the scale and max-health modifiers; refreshHoard removes each by id before adding it
     * again, so they never pile up.
     */
    private static final Identifier SIZE = Fwip.id("loot_goblin_size");
    private static final Identifier HOARD = Fwip.id("loot_goblin_hoard");

    /** Ticks the sprout animation takes; the renderer reads the progress. */
    public static final int SPROUT_TICKS = 12;

    /**
     * Keeps the full stack count, unlike DATA_BODY, and is dropped back whole by dropAll.
     */
    private ItemStack body = ItemStack.EMPTY; // the item it sprouted from
    /**
     * Each grabbed stack is copied in full before its item entity is discarded.
     */
    private final List<ItemStack> loot = new ArrayList<>();
    /**
     * Set in die and read by dropEquipment to decide on emeralds.
     */
    private boolean killedByPlayer;
    /**
     * Not saved; once set, dropAll returns at once and grab refuses.
     */
    private boolean dropped;
    private int collapse = -1; // -1 while active; otherwise ticks spent collapsing
    /**
     * Counts down each server tick, so the first giggle comes after 80 ticks.
     */
    private int nextGiggle = 80;

    public LootGoblinEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Attributes; tuned live in {@link #sprout}. */
    public static AttributeSupplier.Builder createAttributes() {
        // sprout overwrites movement speed and max health from config, so only follow range is
        // used as given here.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    /**
     * Replaces an item entity with a goblin — configured once, then the item is
     * discarded. Returns {@code null} (and leaves the item untouched) if it didn't.
     */
    public static @Nullable LootGoblinEntity sprout(ServerLevel level, ItemEntity item, @Nullable Entity shooter) {
        LootGoblinDart cfg = LootGoblinDart.get();
        ItemStack stack = item.getItem();
        // Returns before anything is created, which leaves the item as it was.
        if (stack.isEmpty() || !item.isAlive()) return null;
        LootGoblinEntity goblin = new LootGoblinEntity(AbsurdItems.LOOT_GOBLIN.get(), level);
        goblin.body = stack.copy();
        goblin.entityData.set(DATA_BODY, goblin.body.copyWithCount(1));
        // Clamped to at least 1 tick, even when the config gives zero or less.
        goblin.setLifetime(Math.max(1, cfg.lifetime.i()));
        if (shooter != null) goblin.setOwner(shooter.getUUID());
        AttributeInstance speed = goblin.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(cfg.speed.d());
        AttributeInstance hp = goblin.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(cfg.baseHealth.d());
        // Needed after raising the base max health, otherwise the goblin would start below full
        // health.
        goblin.setHealth(goblin.getMaxHealth());
        RandomSource r = FwipRandom.get(level);
        goblin.snapTo(item.getX(), item.getY(), item.getZ(), r.nextFloat() * 360.0F, 0.0F);
        goblin.setYHeadRot(goblin.getYRot());
        goblin.setDeltaMovement(0.0D, 0.3D, 0.0D); // a little hop as it pops out
        // If the level refuses the entity, the item stays and null is returned; the item is
        // discarded only after the add succeeds.
        if (!level.addFreshEntity(goblin)) return null;
        item.discard();
        // Sound and particles are centred 0.3 above the feet.
        Vec3 c = goblin.position().add(0.0D, 0.3D, 0.0D);
        if (cfg.goblinSounds.on()) {
            ItemsUtil.sound(level, c, ItemsSounds.GOBLIN_SPROUT.get(), SoundSource.NEUTRAL,
                    1.0F, 1.0F + r.nextFloat() * 0.2F);
        }
        level.sendParticles(ItemsParticles.GOBLIN_GLINT.get(), c.x, c.y, c.z, 8, 0.25D, 0.20D, 0.25D, 0.04D);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 4, 0.15D, 0.10D, 0.15D, 0.02D);
        return goblin;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BODY, ItemStack.EMPTY);
        builder.define(DATA_STACKS, 0);
        builder.define(DATA_GRAB, 0);     // gameTime+1 of the last grab, 0 = never
        builder.define(DATA_COLLAPSE, -1);
        builder.define(DATA_FLEEING, false);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal outranks GreedGoal, and GreedGoal claims MOVE and LOOK, so the stroll and look
        // goals give way while it runs.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new GreedGoal()); // the one overriding behaviour
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    /** Hushed, springy footfalls instead of a vanilla scuff. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(ItemsSounds.GOBLIN_STEP.get(), 0.25F, 1.3F + getRandom().nextFloat() * 0.3F);
    }

    /** Goblins chirp a shade above normal pitch, with a little jitter. */
    @Override
    public float getVoicePitch() {
        // The difference of two uniform floats spans −1 to 1, peaking at 0, so pitch falls between
        // 1.05 and 1.35 and is most often near 1.2.
        return 1.2F + (getRandom().nextFloat() - getRandom().nextFloat()) * 0.15F;
    }

    // ------------------------------------------------------------------ state

    public ItemStack bodyItem() {
        // Reads synced data, so it works on clients, but yields only a single-count copy.
        return entityData.get(DATA_BODY);
    }

    /** Number of grabbed stacks, synced to clients. */
    public int stacks() {
        return entityData.get(DATA_STACKS);
    }

    /**
     * Raw synced value; 0 means nothing has been grabbed yet.
     */
    public int grabTime() {
        return entityData.get(DATA_GRAB);
    }

    public int collapseAge() {
        return entityData.get(DATA_COLLAPSE);
    }

    /** True while a player is close enough to run from. */
    public boolean fleeing() {
        return entityData.get(DATA_FLEEING);
    }

    /** The item it sprouted from plus everything it has grabbed. */
    public List<ItemStack> hoard() {
        // Builds a new list on each call, holding the stored stack objects themselves, so dropAll
        // can clear the fields and still iterate it.
        List<ItemStack> all = new ArrayList<>();
        if (!body.isEmpty()) all.add(body);
        all.addAll(loot);
        return all;
    }

    /**
     * Server-side count read from the list, unlike stacks(), which reads synced data.
     */
    public int grabbedStacks() {
        return loot.size();
    }

    // --------------------------------------------------------------- hoarding

    /** Stows an item just touched and refreshes growth and weight. */
    public boolean grab(ServerLevel level, ItemEntity item) {
        // Refuses during collapse or after the hoard has been dropped, so nothing can be grabbed
        // and then lost.
        if (!item.isAlive() || item.getItem().isEmpty() || collapse >= 0 || dropped) return false;
        // Copied before discard so the stored stack is not tied to the removed entity.
        loot.add(item.getItem().copy());
        item.discard();
        refreshHoard(true);
        entityData.set(DATA_GRAB, (int) (level.getGameTime() & 0x3FFFFFFFL) + 1);
        RandomSource r = FwipRandom.get(level);
        // Effects sit at 60% of the bounding box height, which grows with the scale modifier.
        Vec3 c = position().add(0.0D, getBbHeight() * 0.6D, 0.0D);
        if (LootGoblinDart.get().goblinSounds.on()) {
            ItemsUtil.sound(level, c, ItemsSounds.GOBLIN_GRAB.get(), SoundSource.NEUTRAL,
                    1.0F, 1.0F + r.nextFloat() * 0.3F);
        }
        level.sendParticles(ItemsParticles.GOBLIN_GLINT.get(), c.x, c.y, c.z, 4, 0.2D, 0.2D, 0.2D, 0.03D);
        return true;
    }

    /**
     * Recomputes growth (scale) and weight (max health) from the stack count. New
     * heft heals the same amount so grabbing never lowers the current health bar.
     */
    private void refreshHoard(boolean healNew) {
        LootGoblinDart cfg = LootGoblinDart.get();
        int n = loot.size();
        entityData.set(DATA_STACKS, n);
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.removeModifier(SIZE);
            // With sizePerStack 0.1, three stacks and maxScale 2, min(1.3, 2) gives 1.3, added as
            // a 0.3 total multiplier; a maxScale below 1 is raised to 1, so the goblin never
            // shrinks.
            double mult = Math.min(1.0D + cfg.sizePerStack.d() * n, Math.max(1.0D, cfg.maxScale.d()));
            // The small tolerance skips adding a modifier when the multiplier is effectively 1.
            if (mult > 1.000000001D) {
                scale.addPermanentModifier(new AttributeModifier(SIZE, mult - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Measured before the old modifier is removed, so gained is the net change; with
            // healthPerStack 2, going from one to two stacks raises max health by 2 and heals 2.
            float before = getMaxHealth();
            hp.removeModifier(HOARD);
            double add = cfg.healthPerStack.d() * n;
            if (add > 0.0D) {
                hp.addPermanentModifier(new AttributeModifier(HOARD, add, AttributeModifier.Operation.ADD_VALUE));
            }
            float gained = getMaxHealth() - before;
            if (healNew && gained > 0.0F) heal(gained);
            // Clamps health when the new maximum is lower than the old one, for example after the
            // config lowered healthPerStack.
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
    }

    // ------------------------------------------------------------------ life

    @Override
    public void tick() {
        super.tick();
        // Clients only run the super tick; collapse, grabbing and giggles are handled on the
        // server.
        if (!(level() instanceof ServerLevel level)) return;

        // The collapse branch returns early, so a collapsing goblin neither grabs nor giggles.
        if (collapse >= 0) {
            collapse++;
            entityData.set(DATA_COLLAPSE, collapse);
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().multiply(0.5D, 1.0D, 0.5D)); // crumple, don't glide
            // With collapseTicks at 1 or less, the goblin ends on its first collapse tick.
            if (collapse >= LootGoblinDart.get().collapseTicks.i()) {
                dropAll(level, false); // the timed end drops no emeralds
                level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3D, getZ(), 10, 0.25D, 0.15D, 0.25D, 0.03D);
                discard();
            }
            return;
        }

        // Sweep up dropped stacks it walks over.
        if (tickCount % 2 == 0 && isAlive() && LootGoblinDart.get().grabs.on()) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.8D, 0.4D, 0.8D),
                    i -> i.isAlive() && !i.getItem().isEmpty())) {
                if (grab(level, item)) break; // one grab per sweep
            }
        }

        // Decremented before the test; the next gap is 60 to 159 ticks.
        if (--nextGiggle <= 0) {
            RandomSource r = FwipRandom.get(level);
            nextGiggle = 60 + r.nextInt(100); // 3–8 s
            if (LootGoblinDart.get().goblinSounds.on()) {
                ItemsUtil.sound(level, position().add(0.0D, getBbHeight() * 0.6D, 0.0D),
                        ItemsSounds.GOBLIN_GIGGLE.get(), SoundSource.NEUTRAL,
                        0.8F, 1.1F + r.nextFloat() * 0.3F);
            }
        }
    }

    /** Old age starts the collapse instead of removing it at once. */
    @Override
    protected void expire() {
        // The guard keeps a second expire call from restarting the collapse or repeating the
        // sound; on a client it does nothing.
        if (!(level() instanceof ServerLevel level) || collapse >= 0) return;
        collapse = 0;
        entityData.set(DATA_COLLAPSE, 0);
        if (LootGoblinDart.get().goblinSounds.on()) {
            ItemsUtil.sound(level, position(), ItemsSounds.GOBLIN_COLLAPSE.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
    }

    /** Ends its lifetime and starts the collapse right away. */
    public void collapseNow() {
        // Calls expire directly rather than waiting for the lifetime check.
        setLifetime(0);
        expire();
    }

    // ------------------------------------------------------------------ death

    @Override
    public void die(DamageSource source) {
        // Guarded so that a repeated die call does not recompute the flag; either a player as the
        // damage source or a recent player hit counts.
        if (!isRemoved() && !dead) {
            // Emeralds only drop when a player killed it.
            killedByPlayer = source.getEntity() instanceof Player || getLastHurtByPlayer() != null;
        }
        super.die(source);
    }

    @Override
    protected void dropEquipment(ServerLevel level) {
        super.dropEquipment(level);
        // Runs with the flag that die recorded, so only player kills add emeralds.
        dropAll(level, killedByPlayer);
    }

    /** Scatters the hoard around the corpse, optionally with a handful of emeralds. */
    void dropAll(ServerLevel level, boolean withEmeralds) {
        if (dropped) return;
        dropped = true;
        RandomSource r = FwipRandom.get(level);
        // Taken before the fields are cleared; clearing them first would leave nothing to drop.
        List<ItemStack> all = hoard();
        body = ItemStack.EMPTY;
        loot.clear();
        // The mob-drops game rule gates only the emeralds, while the hoard always drops.
        if (withEmeralds && level.getGameRules().get(GameRules.MOB_DROPS)) {
            LootGoblinDart cfg = LootGoblinDart.get();
            // Tolerates a reversed min and max; with 2 and 5, 2 + nextInt(4) gives 2 to 5, and
            // equal bounds give exactly that count.
            int lo = Math.min(cfg.emeraldsMin.i(), cfg.emeraldsMax.i());
            int hi = Math.max(cfg.emeraldsMin.i(), cfg.emeraldsMax.i());
            int n = lo + r.nextInt(hi - lo + 1);
            if (n > 0) all.add(new ItemStack(Items.EMERALD, n));
        }
        Vec3 c = position().add(0.0D, getBbHeight() * 0.5D, 0.0D);
        for (ItemStack stack : all) {
            if (stack.isEmpty()) continue;
            ItemEntity drop = new ItemEntity(level, c.x, c.y, c.z, stack);
            double angle = r.nextDouble() * Math.PI * 2.0D;
            // Each drop flies in a random horizontal direction at 0.18, with 0.25 to 0.35 upward.
            drop.setDeltaMovement(Math.cos(angle) * 0.18D, 0.25D + r.nextDouble() * 0.1D, Math.sin(angle) * 0.18D);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
        entityData.set(DATA_STACKS, 0);
        level.sendParticles(ItemsParticles.GOBLIN_GLINT.get(), c.x, c.y, c.z, 10, 0.3D, 0.2D, 0.3D, 0.06D);
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return ItemsSounds.GOBLIN_HURT.get();
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return ItemsSounds.GOBLIN_DEATH.get();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // An empty body is left out and reads back as EMPTY.
        if (!body.isEmpty()) output.store("body", ItemStack.CODEC, body);
        output.store("loot", ItemStack.CODEC.listOf(), List.copyOf(loot));
        // Saved so a goblin that is collapsing resumes where it left off after loading.
        output.putInt("collapse", collapse);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        body = input.read("body", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        loot.clear();
        input.read("loot", ItemStack.CODEC.listOf()).ifPresent(loot::addAll);
        collapse = input.getIntOr("collapse", -1);
        // Synced data is rebuilt from the loaded fields; the attribute modifiers are not
        // recomputed here.
        entityData.set(DATA_BODY, body.isEmpty() ? ItemStack.EMPTY : body.copyWithCount(1));
        entityData.set(DATA_STACKS, loot.size());
        entityData.set(DATA_COLLAPSE, collapse);
    }

    // -------------------------------------------------------------------- AI

    /**
     * Runs to the nearest dropped stack within grab range, skipping stacks that are
     * closer to a nearby player than to the goblin, and runs away from that player
     * when there is nothing to grab. Without a {@code targetSelector} goal it never
     * attacks.
     */
    final class GreedGoal extends Goal {
        /**
         * Both are set by choose and cleared by stop or by a failed choose.
         */
        private @Nullable ItemEntity item;
        private @Nullable Player threat;
        /**
         * Ticks left until the next re-choose; GreedGoal re-chooses every 5 ticks.
         */
        private int repath;

        GreedGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Runs the full scan, so the goal starts with item and threat already filled in.
            return choose();
        }

        @Override
        public boolean canContinueToUse() {
            // Once tick clears both after a failed choose, this returns false and the goal stops.
            return collapse < 0 && (threat != null || item != null);
        }

        @Override
        public void start() {
            // Zero makes the first tick re-choose and path at once.
            repath = 0;
        }

        @Override
        public void stop() {
            item = null;
            threat = null;
            entityData.set(DATA_FLEEING, false);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (--repath > 0) return;
            repath = 5;
            if (!choose()) {
                item = null;
                threat = null;
                return;
            }
            if (item != null) {
                // Still heads for the item, but reports fleeing whenever a player is near.
                entityData.set(DATA_FLEEING, threat != null); // still greedy, just nimble
                getNavigation().moveTo(item.getX(), item.getY(), item.getZ(), 0, 1.0D);
                getLookControl().setLookAt(item);
            } else if (threat != null) {
                entityData.set(DATA_FLEEING, true);
                // Picks a spot up to 12 blocks horizontally and 5 vertically away from the player;
                // on null the current path is kept.
                Vec3 away = DefaultRandomPos.getPosAway(LootGoblinEntity.this, 12, 5, threat.position());
                if (away != null) getNavigation().moveTo(away.x, away.y, away.z, 1.0D);
            }
        }

        /** Picks the next snack to run to, and notices any player worth running from. */
        private boolean choose() {
            if (collapse >= 0 || !(level() instanceof ServerLevel level)) return false;
            LootGoblinDart cfg = LootGoblinDart.get();
            double flee = cfg.fleeRange.d();
            // Only the nearest player within flee range is considered; spectators and dead players
            // are then dropped.
            threat = cfg.flees.on() ? level.getNearestPlayer(LootGoblinEntity.this, flee) : null;
            if (threat != null && (threat.isSpectator() || !threat.isAlive())) threat = null;
            // With grabbing off, the radius is 0 and only an item at exactly the goblin's position
            // can pass the distance test.
            double r = cfg.grabs.on() ? cfg.grabRadius.d() : 0.0D;
            ItemEntity best = null;
            double bestD = Double.MAX_VALUE;
            for (ItemEntity i : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(r),
                    i -> i.isAlive() && !i.getItem().isEmpty())) {
                double d = i.distanceToSqr(LootGoblinEntity.this);
                // The box scan is trimmed to a sphere of radius r, and only a strictly closer item
                // replaces the best, so ties keep the first found.
                if (d > r * r || d >= bestD) continue;
                // never run towards the threat to get a snack
                if (threat != null && i.distanceToSqr(threat) < distanceToSqr(threat)) continue;
                best = i;
                bestD = d;
            }
            item = best;
            return item != null || threat != null;
        }
    }

    /** Never despawns — only collapsing or dying ends it. */
    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    /** Renderer hook: 0 fresh → 1 fully sprouted, over {@link #SPROUT_TICKS}. */
    public static float sproutProgress(int age, float partialTick) {
        // At age 6 with partial tick 0.5, 6.5 / 12 gives about 0.54; from age 12 on, it stays at
        // 1.
        return Mth.clamp((age + partialTick) / (float) SPROUT_TICKS, 0.0F, 1.0F);
    }
}
