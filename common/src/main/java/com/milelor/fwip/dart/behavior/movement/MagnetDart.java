package com.milelor.fwip.dart.behavior.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Magnet. Hit a mob, it drags items and XP orbs toward it. Hit a block, it becomes a temporary
 * magnet.
 *
 * <p>When the shooter hits their own tamed pet, the pet is linked to its owner through a
 * {@code MagnetDart.PetState}. Items the pet reaches are stored in its {@link MagnetPouch} instead of
 * lying on the ground, and pulled XP is sent straight to the owner. When the owner comes within range,
 * the stored loot is dropped at the owner's feet; right-clicking the pet puts it into the owner's
 * inventory. If the pet dies or is removed, its pouch spills where it was.
 */
public final class MagnetDart extends DartBehavior {
    /**
     * Also sets the instance that get() returns, so the most recently constructed MagnetDart is
     * the one get() hands out.
     */
    public MagnetDart() {
        super(DartTypes.MAGNET);
        registerEffect(MobEffectCategory.NEUTRAL, 0x8D9196);
        instance = this;

        // owner_near is saved so a reload with the owner already beside the pet does not deliver
        // again. When the field is missing it reads as false, so an owner standing near on the
        // first tick gets a delivery.
        MapCodec<PetState> codec = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(s -> s.owner),
            Codec.BOOL.optionalFieldOf("owner_near", false).forGetter(s -> s.ownerNear)
        ).apply(i, PetState::new));
        DartStates.register(PET_STATE, codec);

        FwipServerHooks.onLevelTick(this::tickPoints);
        FwipServerHooks.onInteract(this::interact);
        FwipServerHooks.onDrops(this::drops);
        FwipServerHooks.onEntityLeave(this::left);
        // Block magnets and the XP grace table live only in memory and hold level and entity
        // references. They are dropped when the server stops, not saved.
        FwipServerHooks.onServerStopped(s -> { points.clear(); sentToOwner.clear(); });
    }

    /** State id linking a magnetized pet to its owner. */
    public static final String PET_STATE = "fwip:magnet_pet";

    /** Tag on loot delivered to the owner, so the pet's magnet doesn't pull it back. */
    public static final String DELIVERED_TAG = "fwip_magnet_delivered";

    /** The particle drifting toward the magnet. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FLECK = FwipParticles.simple("magnet_fleck");

    /** Links a magnetized pet to its owner. */
    public final class PetState implements DartDataManager.TickingState {
        final UUID owner;
        boolean ownerNear;

        PetState(UUID owner, boolean ownerNear) {
            this.owner = owner;
            this.ownerNear = ownerNear;
        }

        @Override public String stateId() { return MagnetDart.PET_STATE; }

        /**
         * Delivers the pouch when the owner comes near.
         *
         * @param level the server level.
         * @param host  the magnetized mob.
         */
        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            ServerPlayer o = level.getServer().getPlayerList().getPlayer(owner);
            // The owner must be online, alive, in the same level and within ownerDropRadius, which
            // is three blocks by default.
            boolean near = o != null && o.level() == level && o.isAlive() && o.distanceTo(host) <= MagnetDart.this.ownerRadius.d();

            if (near && !ownerNear) MagnetDart.this.deliver(level, host, o, false);

            // Deliver only when the owner arrives, not on every tick they stay near.
            ownerNear = near;

            // Keep ticking while the effect lasts or the pouch still holds loot.
            Holder<MobEffect> e = MagnetDart.this.effectHolder();
            // A pet whose effect has run out keeps its link while the pouch holds loot, so it
            // still delivers when the owner next arrives.
            return (e != null && host.hasEffect(e)) || MagnetPouch.get(level.getServer()).has(host.getUUID());
        }

        public UUID owner() { return owner; }
    }

    /** Live world magnets (blocks). */
    private record MagnetPoint(ServerLevel level, @org.jspecify.annotations.Nullable DartEntity dart, Vec3 pos, long until)
    { }

    private final ConfigValue.Int duration;
    private final ConfigValue.Dbl radius, pullSpeed, pullSteering, reachDistance;
    private final ConfigValue.Bool pullsItems, pullsXp;
    private final ConfigValue.Bool lootPets, blockMagnet;
    private final ConfigValue.Int pouchSlots, blockDuration, fleckInterval, humInterval;
    private final ConfigValue.Dbl ownerRadius;
    { var onMob = cfg.section("on_mob");
        duration      = onMob.ticks("duration", 600);
        radius        = onMob.blocks("radius", 8.0);
        pullSpeed     = onMob.number("pullSpeed", 0.45, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
        pullSteering  = onMob.number("pullSteering", 0.35, 0.01, 1.0);
        reachDistance = onMob.blocks("reachDistance", 0.75);
        pullsItems    = onMob.bool("pullsItems", true); pullsXp = onMob.bool("pullsXp", true);

        var pet  = cfg.section("loot_pet");
        lootPets    = pet.bool("lootPets", true);
        // This is the pouch size in stacks, from 1 to 54. The same value limits both isFull and
        // store.
        pouchSlots  = pet.integer("pouchSlots", 27, 1, 54);
        ownerRadius = pet.blocks("ownerDropRadius", 3.0);

        var onBlock = cfg.section("on_block");
        blockMagnet   = onBlock.bool("magnetOnBlock", true);
        blockDuration = onBlock.ticks("blockDuration", 600);

        var fx = cfg.section("feedback");
        // This is at least 1 because pull takes the game time modulo this value.
        fleckInterval = fx.integer("fleckInterval", 4, 1, 100, ConfigValue.Unit.TICKS);
        // A value of 0 turns the periodic hum off; effectTick checks for it before taking the
        // modulo.
        humInterval   = fx.integer("humInterval", 60, 0, 1200, ConfigValue.Unit.TICKS);
    }

    /**
     * One list serves every level. Each entry carries its level, and tickPoints skips entries that
     * belong to other levels.
     */
    private final List<MagnetPoint> points = new ArrayList<>();

    /** XP orbs recently sent to an owner, with the game time they were sent. */
    private final Map<ExperienceOrb, Long> sentToOwner = new WeakHashMap<>();

    /**
     * Magnetizes a living target.
     *
     * @param hit the hit.
     */
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        magnetize(hit.level(), t, hit.shooter(), hit.duration(duration.i()));
    }

    /**
     * Applies the magnet effect and, for the shooter's own pet, links it to its owner.
     *
     * @param level   the server level.
     * @param t       the hit mob.
     * @param shooter who hit it.
     * @param ticks   effect duration.
     */
    public void magnetize(ServerLevel level, LivingEntity t, @org.jspecify.annotations.Nullable Entity shooter, int ticks) {
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);

        // Only the owner's pet tends the magnet; a hit on someone else's mob is just a mob.
        UUID owner = petOwner(t, shooter);
        if (owner != null) {
            PetState prev = DartDataManager.state(t, PET_STATE, PetState.class);
            boolean near = shooter instanceof Player p && p.distanceTo(t) <= ownerRadius.d();
            // A re-hit keeps the earlier ownerNear, so arrival tracking is not reset. On a first
            // hit from close range it starts true, so nothing is delivered until the owner leaves
            // the radius and returns.
            DartDataManager.putState(t, new PetState(owner, prev != null ? prev.ownerNear : near));
        }
        level.playSound(null, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), FwipSounds.MAGNET_HUM.get(),
            SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /**
     * The shooter's id if {@code t} is the shooter's tamed pet and loot pets are enabled.
     *
     * @param t       the hit mob.
     * @param shooter who hit it.
     * @return the owner id, or null when this magnetizes a plain mob.
     */
    @org.jspecify.annotations.Nullable
    static UUID petOwner(LivingEntity t, @org.jspecify.annotations.Nullable Entity shooter) {
        MagnetDart self = (MagnetDart) DartBehaviors.get(DartTypes.MAGNET);
        // Returns null when there is no shooter, when the mob is hostile or not ownable, or when
        // lootPets is off.
        if (shooter == null || t instanceof Enemy || !(t instanceof OwnableEntity pet) || !self.lootPets.on()) return null;
        var ref = pet.getOwnerReference();
        // The owner reference must name the shooter; someone else's pet is magnetized as a plain
        // mob.
        if (ref == null || !ref.getUUID().equals(shooter.getUUID())) return null;
        // A TamableAnimal that is not tame does not count, even if it has an owner reference.
        if (t instanceof TamableAnimal ta && !ta.isTame()) return null;
        return shooter.getUUID();
    }

    /**
     * Drop a temporary magnet where it lands.
     *
     * @param hit the block hit.
     * @return always STICK.
     */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // With block magnets off, the dart still sticks, just without a magnet.
        if (!blockMagnet.on()) return BlockOutcome.STICK;
        // The magnet ends at an absolute game time. With the default 600 ticks, a block magnet
        // lasts 30 seconds at 20 ticks per second.
        long until = hit.level().getGameTime() + blockDuration.i();
        points.add(new MagnetPoint(hit.level(), hit.dart(), hit.location(), until));
        hit.level().playSound(null, hit.location().x, hit.location().y, hit.location().z,
            FwipSounds.MAGNET_HUM.get(), SoundSource.BLOCKS, 0.8f, 1.1f);
        return BlockOutcome.STICK;
    }

    @Override protected @org.jspecify.annotations.Nullable ParticleOptions immuneParticle() { return FLECK.get(); }

    /* *********************************** EFFECT: per-tick pull *********************************** */

    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        PetState pet = DartDataManager.state(e, PET_STATE, PetState.class);
        // A linked pet passes its owner, which turns on pouch storage and XP forwarding; a plain
        // mob passes null.
        pull(level, e.getBoundingBox().getCenter(), e, pet != null ? pet.owner : null);

        // The hum, not every tick.
        int hum = humInterval.i();
        // The hum is keyed on game time, so all magnetized mobs hum on the same ticks. The default
        // of 60 means once every 3 seconds.
        if (hum > 0 && level.getGameTime() % hum == 0) {
            level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                FwipSounds.MAGNET_HUM.get(), SoundSource.NEUTRAL, 0.35f, 1.0f);
        }
    }

    /**
     * There is nothing to undo here; the pet link ends itself through PetState.tick.
     */
    @Override public void effectEnded(ServerLevel level, LivingEntity e) { }

    /* *********************************** BLOCK MAGNETS *********************************** */

    private void tickPoints(ServerLevel level) {
        if (points.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<MagnetPoint> it = points.iterator();
        while (it.hasNext()) {
            MagnetPoint p = it.next();
            if (p.level() != level) continue;
            // Expired points and points whose dart is gone are removed through the iterator.
            // Removing from the list directly inside this loop would throw
            // ConcurrentModificationException.
            if (now >= p.until() || (p.dart() != null && p.dart().isRemoved())) { it.remove(); continue; }
            Vec3 at = p.dart() != null ? p.dart().position() : p.pos();
            // Block magnets have no host or owner, so they never fill a pouch and they still pull
            // delivered loot.
            pull(level, at, null, null);
        }
    }

    /* *********************************** THE PULL *********************************** */

    private void pull(ServerLevel level, Vec3 center, @org.jspecify.annotations.Nullable LivingEntity host,
                      @org.jspecify.annotations.Nullable UUID owner) {
        double max = radius.d(), maxSq = max * max;
        // The box is a cube 2 × radius wide, and the squared check below trims it to a sphere.
        // With radius 8 that is a 16-block cube and maxSq 64.
        AABB box = new AABB(center, center).inflate(max);
        // Reach is measured from the host's edge. A mob 0.6 wide gets 0.3 + 0.75 = 1.05 blocks by
        // default; a block magnet gets just 0.75.
        double reach = (host != null ? host.getBbWidth() * 0.5 : 0) + reachDistance.d();
        long now = level.getGameTime();
        boolean flecks = now % fleckInterval.i() == 0;

        MagnetPouch pouch = owner != null ? MagnetPouch.get(level.getServer()) : null;

        if (pullsItems.on()) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                ie -> ie.isAlive() && !ie.getItem().isEmpty()
                    && (owner == null || !ie.entityTags().contains(DELIVERED_TAG)))) {
                Vec3 to = center.subtract(item.position().add(0, item.getBbHeight() * 0.5, 0));
                double d2 = to.lengthSqr();
                if (d2 > maxSq) continue;

                boolean reached = d2 <= reach * reach;
                // isFull is checked first so that a full pouch leaves the item hovering at the
                // pet.
                if (reached && pouch != null && host != null && !pouch.isFull(host.getUUID(), item.getItem(), pouchSlots.i())) {
                    // Within reach and the pouch has room: it goes in the pet's pouch.
                    store(level, host, item, pouch);
                    continue;
                }
                // Otherwise keep pulling; once within reach it hovers at the magnet.
                attract(item, to, reached, now);
                if (flecks && !reached) fleck(level, item.position(), to);
            }
        }

        if (pullsXp.on()) {
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box, Entity::isAlive)) {
                Long sent = sentToOwner.get(orb);
                // The 40-tick grace (2 seconds) gives a forwarded orb time to reach the owner
                // before any magnet tugs it again.
                if (sent != null && now - sent < 40) continue; // recently sent to the owner; leave it alone

                Vec3 to = center.subtract(orb.position().add(0, orb.getBbHeight() * 0.5, 0));
                double d2 = to.lengthSqr();
                if (d2 > maxSq) continue;

                boolean reached = d2 <= reach * reach;
                // If the owner is offline, dead or in another level, the orb hovers at the pet
                // like any other.
                if (reached && owner != null) {
                    // A pet's magnet sends reached XP straight to the owner.
                    ServerPlayer o = level.getServer().getPlayerList().getPlayer(owner);
                    if (o != null && o.level() == level && o.isAlive()) {
                        // needsSync pushes the teleport and the zeroed motion to clients straight
                        // away.
                        orb.snapTo(o.getX(), o.getY() + 0.5, o.getZ());
                        orb.setDeltaMovement(Vec3.ZERO);
                        orb.needsSync = true;
                        sentToOwner.put(orb, now);
                        continue;
                    }
                }
                attract(orb, to, reached, now);
                if (flecks && !reached) fleck(level, orb.position(), to);
            }
        }
    }

    /** Pull {@code e} toward the magnet: a steered tug from afar, a slow hover once reached. */
    private void attract(Entity e, Vec3 to, boolean reached, long now) {
        double dist = Math.sqrt(to.lengthSqr());
        Vec3 desired;
        if (reached) {
            // While hovering, the entity closes 15% of the remaining gap per tick; at 1 block away
            // the target speed is 0.15.
            desired = to.scale(0.15);
        } else {
            // Speed ramps with distance, capped at the configured pull speed.
            double speed = Math.min(pullSpeed.d(), 0.06 + dist * 0.1);
            // Dividing by at least 1.0E-4 keeps a zero distance from producing NaN.
            desired = to.scale(speed / Math.max(1.0E-4, dist));
        }
        // Velocity moves toward the target by this fraction each tick; at the default 0.35 it
        // closes 35% of the difference.
        Vec3 v = e.getDeltaMovement().lerp(desired, pullSteering.d());
        // Offset the gravity the entity is about to receive.
        if (!e.isNoGravity()) v = v.add(0, e.getGravity(), 0);
        e.setDeltaMovement(v);

        // Sync the motion to clients every other tick.
        if ((now + e.getId()) % 2 == 0) e.needsSync = true;
    }

    private void fleck(ServerLevel level, Vec3 from, Vec3 to) {
        RandomSource r = FwipRandom.get(level);
        // The fleck starts somewhere along the first 60% of the path, jittered up to 0.15 sideways
        // and raised by 0.15 ± 0.1.
        double f = r.nextDouble() * 0.6;
        Vec3 p = from.add(to.scale(f)).add((r.nextDouble() - 0.5) * 0.3, 0.15 + (r.nextDouble() - 0.5) * 0.2,
            (r.nextDouble() - 0.5) * 0.3);
        Vec3 dir = to.normalize();
        // With a count of 0, the three offsets act as a direction and 0.12 as its speed, so the
        // fleck drifts toward the magnet.
        level.sendParticles(FLECK.get(), p.x, p.y, p.z, 0, dir.x, dir.y, dir.z, 0.12);
    }

    /* *********************************** THE POUCH *********************************** */

    private void store(ServerLevel level, LivingEntity pet, ItemEntity item, MagnetPouch pouch) {
        // pouch.store shrinks the stack it is given. Working on a copy leaves the ground item
        // untouched when nothing fits.
        ItemStack stack = item.getItem().copy();
        int n = pouch.store(pet.getUUID(), stack, pouchSlots.i());
        if (n <= 0) return;
        // After a partial store, the rest stays on the ground as a smaller stack.
        if (stack.isEmpty()) item.discard(); else item.setItem(stack);
        level.playSound(null, pet.getX(), pet.getY() + pet.getBbHeight() * 0.5, pet.getZ(), SoundEvents.ITEM_PICKUP,
            SoundSource.NEUTRAL, 0.25f, ((FwipRandom.get(level).nextFloat() - FwipRandom.get(level).nextFloat()) * 0.7f + 1.0f) * 2.0f);
        level.sendParticles(FLECK.get(), pet.getX(), pet.getY() + pet.getBbHeight() * 0.6, pet.getZ(), 3,
            pet.getBbWidth() * 0.3, 0.1, pet.getBbWidth() * 0.3, 0.02);
    }

    /** Spill the pet's pouch, either into the owner's inventory or at the owner's feet. */
    public void deliver(ServerLevel level, LivingEntity pet, ServerPlayer owner, boolean toInventory) {
        // takeAll empties the pouch first, so a repeated delivery finds nothing and returns
        // without playing a sound.
        List<ItemStack> all = MagnetPouch.get(level.getServer()).takeAll(pet.getUUID());
        if (all.isEmpty()) return;
        for (ItemStack s : all) {
            // add shrinks s by whatever fit. Only a fully stored stack is skipped; any remainder
            // drops at the owner's feet.
            if (toInventory && owner.getInventory().add(s) && s.isEmpty()) continue;
            if (s.isEmpty()) continue;
            // Instant player pickup
            ItemEntity drop = new ItemEntity(level, owner.getX(), owner.getY() + 0.1, owner.getZ(), s, 0.0, 0.05, 0.0);
            drop.setNoPickUpDelay();
            drop.addTag(DELIVERED_TAG);
            level.addFreshEntity(drop);
        }
        level.playSound(null, owner.getX(), owner.getY() + 0.5, owner.getZ(), SoundEvents.ITEM_PICKUP,
            SoundSource.PLAYERS, 0.4f, 1.3f);
        level.playSound(null, pet.getX(), pet.getY() + pet.getBbHeight() * 0.5, pet.getZ(),
            FwipSounds.MAGNET_HUM.get(), SoundSource.NEUTRAL, 0.5f, 1.4f);
    }

    /** Right-click your own pet with the main hand to take its loot into your inventory. */
    private InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        // PASS lets the normal interaction run, so a pet with an empty pouch, or one clicked by
        // another player, behaves as usual.
        if (!(target instanceof LivingEntity pet) || !(player instanceof ServerPlayer sp)
            || !(pet.level() instanceof ServerLevel level)) return InteractionResult.PASS;
        // The interaction can arrive once per hand; only the main-hand call delivers.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        PetState st = DartDataManager.state(pet, PET_STATE, PetState.class);
        if (st == null || !st.owner.equals(sp.getUUID())) return InteractionResult.PASS;
        if (!MagnetPouch.get(level.getServer()).has(pet.getUUID())) return InteractionResult.PASS;
        deliver(level, pet, sp, true);
        return InteractionResult.SUCCESS;
    }

    /** A dying non-player entity drops its pouch along with its loot. */
    private void drops(LivingEntity e, DamageSource source, Collection<ItemEntity> drops) {
        if (!(e.level() instanceof ServerLevel level) || e instanceof Player) return;
        MagnetPouch pouch = MagnetPouch.get(level.getServer());
        if (!pouch.has(e.getUUID())) return;
        // Taking the pouch here empties it, so the later removal in left finds nothing and does
        // not spill it twice.
        for (ItemStack s : pouch.takeAll(e.getUUID())) {
            ItemEntity item = new ItemEntity(level, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), s);
            item.setDefaultPickUpDelay();
            drops.add(item);
        }
    }

    /** Spill the pouch when a living entity is removed for good. */
    private void left(Entity e, Level level) {
        if (!(e instanceof LivingEntity) || !(level instanceof ServerLevel sl)) return;
        var reason = e.getRemovalReason();
        // Only destroying removals spill the pouch. Unloads and dimension changes keep it saved
        // under the UUID.
        if (reason == null || !reason.shouldDestroy()) return;
        MagnetPouch pouch = MagnetPouch.get(sl.getServer());
        if (!pouch.has(e.getUUID())) return;
        for (ItemStack s : pouch.takeAll(e.getUUID())) {
            ItemEntity item = new ItemEntity(sl, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), s);
            item.setDefaultPickUpDelay();
            sl.addFreshEntity(item);
        }
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @org.jspecify.annotations.Nullable Entity shooter, int ticks, int stacks) {
        // stacks is not used, and nothing happens on a client level.
        if (target.level() instanceof ServerLevel level) magnetize(level, target, shooter, ticks);
    }

    /** The registered instance, reached through {@link #get()}. */
    private static @org.jspecify.annotations.Nullable MagnetDart instance;
    /**
     * Returns null until the behavior has been constructed.
     */
    public static @org.jspecify.annotations.Nullable MagnetDart get() { return instance; }
    public int blockMagnets(ServerLevel level) {
        // This counts every stored point in this level, including expired ones that the next
        // tickPoints will remove.
        int n = 0; for (MagnetPoint p : points) if (p.level() == level) n++; return n;
    }
}
