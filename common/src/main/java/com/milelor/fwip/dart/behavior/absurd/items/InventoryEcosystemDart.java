package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.Trap2Util;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Inventory Ecosystem Dart.</b> A dart that shrinks a small mob down and
 * puts it into the shooter's inventory as a pocket critter item.
 *
 * <p><b>Pocketing</b> is server-side. A hit mob is frozen, shrinks and spins
 * for {@code pocketing.shrinkTicks}, and is then removed from the world and
 * stored as {@link net.minecraft.world.item.component.TypedEntityData} in a
 * pocket critter item placed into the first free inventory slot.</p>
 *
 * <p>Pockets hold up to {@code pocketing.maxCritters} critters. Critters hop
 * between adjacent inventory slots on a per-critter phase of the hop interval,
 * may eat an adjacent item they like, and creepers next to their fuel get a
 * fuse and pop out in front of the player in an explosion.</p>
 *
 * <p>Releasing a critter spawns the full entity with its saved data and
 * equipment modifiers, and grows it back to full size via a tracked
 * {@link AttributeModifier}. A critter item dropped into the world is released
 * on the next level tick.</p>
 */
public final class InventoryEcosystemDart extends DartBehavior
{
    /** Held-tick data id: the shrink-in particle stream. */
    public static final Identifier FX_STREAM =
            Fwip.id("inventory_ecosystem_stream");
    /** Held-tick data id: a scurry (slot from, slot to). */
    public static final Identifier FX_HOP =
            Fwip.id("inventory_ecosystem_hop");
    /** Held-tick data id: a nibble crumb puff (critter slot, food slot). */
    public static final Identifier FX_EAT =
            Fwip.id("inventory_ecosystem_eat");

    private static final Identifier SHRINK =
            Fwip.id("inventory_ecosystem_shrink");
    private static final Identifier GROW =
            Fwip.id("inventory_ecosystem_grow");
    private static final String HOLD = "fwip:inventory_ecosystem_shrink";

    // ---- config ----------------------------------------------------------

    private final ConfigSpec.Builder pocketCfg = cfg.section("pocketing");
    public final ConfigValue.Dbl maxHitboxWidth =
            pocketCfg.blocks("maxHitboxWidth", 1.0);
    public final ConfigValue.Int maxCritters =
            pocketCfg.integer("maxCritters", 3, 1, 36);
    public final ConfigValue.Int shrinkTicks =
            pocketCfg.integer("shrinkTicks", 12, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int releaseGrowTicks =
            pocketCfg.integer("releaseGrowTicks", 8, 1, 100, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder critterCfg = cfg.section("critters");
    private final ConfigValue.Bool hops =
            critterCfg.bool("crittersHop", true);
    public final ConfigValue.Int hopInterval =
            critterCfg.integer("hopInterval", 60, 1, 12_000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool eats =
            critterCfg.bool("crittersEat", true);
    private final ConfigValue.Bool explodes =
            critterCfg.bool("creepersExplode", true);
    public final ConfigValue.Int fuseTicks =
            critterCfg.integer("fuseTicks", 60, 1, 1200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl explosionPower =
            critterCfg.number("explosionPower", 2.0, 0.0, 16.0);
    /** Blocks in front of the player a creeper pops out at when its fuse runs out. */
    public final ConfigValue.Dbl popDistance =
            critterCfg.number("popDistance", 1.5, 0.0, 8.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Bool critterSounds =
            cfg.section("feedback").bool("critterSounds", true);

    // ---- state -----------------------------------------------------------

    private static @Nullable InventoryEcosystemDart instance;

    /** A mob being sucked in: who catches it, when it started, and what to restore. */
    private record Shrink(UUID catcher, long start, float yaw0, boolean noGravity) {}

    /**
     * Entities are keyed by identity.
     */
    private final Map<Mob, Shrink> shrinking = new IdentityHashMap<>();
    private final Map<LivingEntity, Long> growing = new IdentityHashMap<>();
    /** Critter items that joined a level and wait to be released there. */
    private final Map<ServerLevel, List<ItemEntity>> dropped = new IdentityHashMap<>();

    public InventoryEcosystemDart()
    {
        super(DartTypes.INVENTORY_ECOSYSTEM);
        instance = this;
        FwipServerHooks.onLevelTick(this::tickLevel);
        // a frozen catch is not a victim
        FwipServerHooks.onHurt((target, source, amount) ->
                target instanceof Mob m && shrinking.containsKey(m) ? -1f : amount);
        FwipServerHooks.onEntityLeave((e, level) ->
        {
            if (e instanceof Mob m)
            {
                // This restores the hold and gravity when a mob leaves mid-shrink, so it is not
                // stored or unloaded still frozen and floating.
                Shrink s = shrinking.remove(m);
                if (s != null)
                    unshrink(m, s);
            }
            if (e instanceof LivingEntity l)
                growing.remove(l);
        });
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) ->
        {
            // Dropped critters are only queued here and released on the level tick. Returning true
            // always lets the item join.
            if (entity instanceof ItemEntity item && level instanceof ServerLevel sl
                    && PocketCritterItem.isCritter(item.getItem()))
                dropped.computeIfAbsent(sl, k -> new ArrayList<>()).add(item);
            return true;
        });
        // Every map holds entities or levels, so it is emptied when the server stops.
        FwipServerHooks.onServerStopped(s ->
        {
            shrinking.clear();
            growing.clear();
            dropped.clear();
        });
    }

    public static InventoryEcosystemDart get()
    {
        // This falls back to the registered behavior when the constructor has not stored an
        // instance.
        return instance != null
                ? instance
                : (InventoryEcosystemDart) DartBehaviors.get(DartTypes.INVENTORY_ECOSYSTEM);
    }

    // ---- catching --------------------------------------------------------

    /**
     * Why {@code target} could not be pocketed right now, or {@code null} when
     * the snatch would succeed. Side-effect free.
     */
    public @Nullable String refusal(LivingEntity target, @Nullable Entity shooter)
    {
        // Checks run in this order. A mob already shrinking is refused, so a second dart cannot
        // restart its shrink.
        if (!(target instanceof Mob mob) || !mob.isAlive()
                || shrinking.containsKey(mob))
            return "not_a_critter";
        if (!(shooter instanceof ServerPlayer p) || !p.isAlive())
            return "no_catcher";
        // the hitbox limit is the line between critters and objects
        if (mob.getBbWidth() > maxHitboxWidth.d() + 1.0E-4)
            return "too_big";
        // only mobs with a known critter species are pocket-sized critters
        if (p.level().getServer() == null
                || CritterSpecies.of(p.level().getServer(), mob.getType()) == null)
            return "not_a_critter";
        // a tamed pet belongs to whoever owns it
        UUID owner = ItemsUtil.ownerOf(mob);
        if (owner != null && !owner.equals(p.getUUID()))
            return "someone_elses_pet";
        // the critter cap and a free slot are both needed
        if (critterCount(p) >= maxCritters.i())
            return "pockets_full";
        if (p.getInventory().getFreeSlot() < 0)
            return "no_room";
        return null;
    }

    @Override
    public void onHitEntity(DartHit hit)
    {
        if (ItemsUtil.playerImmune(this, hit))
            return;
        LivingEntity t = hit.target();
        String why = refusal(t, hit.shooter());
        if (why != null)
        {
            refuse(hit.level(), t, hit.shooter(), why);
            return;
        }
        // refusal returns null only for a Mob target and a ServerPlayer shooter, so both casts
        // hold.
        startShrink(hit.level(), (Mob) t, (ServerPlayer) hit.shooter());
        // the dart itself falls to the ground as an item
        if (hit.dart() != null)
            DartHits.dropAsItem(hit.level(), hit.dart(), 1.0);
    }

    @Override
    public boolean sticks(DartHit hit)
    {
        // a mob being pocketed does not hold the dart
        return !(hit.target() instanceof Mob m && shrinking.containsKey(m));
    }

    /** Sparkles, a sound and an overlay note saying why the catch was refused. */
    private void refuse(ServerLevel level, LivingEntity t, @Nullable Entity shooter,
                        String why)
    {
        Vec3 c = t.getBoundingBox().getCenter();
        level.sendParticles(ItemsParticles.POCKET_SPARKLE.get(), c.x, c.y, c.z,
                6, 0.25, 0.25, 0.25, 0.02);
        if (critterSounds.on())
            ItemsUtil.sound(level, c, ItemsSounds.CRITTER_REFUSE.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1f);
        // The common "not_a_critter" refusal gets sparkles and a sound but no message.
        if (shooter instanceof ServerPlayer p && !"not_a_critter".equals(why))
            p.sendOverlayMessage(
                    Component.translatable("fwip.inventory_ecosystem." + why));
    }

    /** Count of pocket critters a player already carries, cursor stack included. */
    public static int critterCount(Player p)
    {
        int n = 0;
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (PocketCritterItem.isCritter(inv.getItem(i)))
                n++;
        // A critter held on the cursor also counts toward the cap.
        if (PocketCritterItem.isCritter(p.containerMenu.getCarried()))
            n++;
        return n;
    }

    /** Freeze the critter IN PLACE and start the scale-down + spin-in; the
     *  item lands on the last tick. */
    private void startShrink(ServerLevel level, Mob mob, ServerPlayer catcher)
    {
        // cut loose from riders, vehicle and leash
        mob.ejectPassengers();
        mob.stopRiding();
        if (mob.isLeashed())
            mob.dropLeash();
        // The starting yaw and gravity flag are kept to restore on finish or abort; the start tick
        // drives progress.
        shrinking.put(mob, new Shrink(catcher.getUUID(), level.getGameTime(),
                mob.getYRot(), mob.isNoGravity()));
        MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
        mob.setNoGravity(true);
        mob.setDeltaMovement(Vec3.ZERO);
        Vec3 c = mob.getBoundingBox().getCenter();
        if (critterSounds.on())
            ItemsUtil.sound(level, c, ItemsSounds.CRITTER_SHRINK.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        // The stream runs six ticks longer than the shrink.
        ItemsUtil.fx(mob, FX_STREAM, catcher.getId(), c, Vec3.ZERO,
                shrinkTicks.i() + 6);
    }

    /** True while {@code e} is mid-pocketing. */
    public boolean isPocketing(LivingEntity e)
    {
        return e instanceof Mob m && shrinking.containsKey(m);
    }

    // ---- the living inventory -------------------------------------------

    private void tickLevel(ServerLevel level)
    {
        if (!shrinking.isEmpty())
            tickShrinking(level);
        if (!growing.isEmpty())
            tickGrowing(level);
        // a critter item lying in the world springs out as its mob
        List<ItemEntity> drops = dropped.get(level);
        if (drops != null && !drops.isEmpty())
        {
            // The list is copied and cleared first, so items that join while releases run go into
            // the live list for the next tick. An item whose release fails stays an item and is
            // not retried unless it joins a level again.
            List<ItemEntity> now = new ArrayList<>(drops);
            drops.clear();
            for (ItemEntity item : now)
                if (!item.isRemoved() && item.isAlive() && item.level() == level
                        && PocketCritterItem.isCritter(item.getItem())
                        && release(level, item.getItem(), releaseSpot(item), null) != null)
                    item.discard();
        }
    }

    private void tickShrinking(ServerLevel level)
    {
        long now = level.getGameTime();
        // Finishing waits until the loop ends because pocketing removes the mob, and that removal
        // runs the leave hook, which edits this same map.
        java.util.List<Map.Entry<Mob, Shrink>> done = null;
        var it = shrinking.entrySet().iterator();
        while (it.hasNext())
        {
            var en = it.next();
            Mob mob = en.getKey();
            // One map serves all levels, so each level only advances its own mobs.
            if (mob.level() != level)
                continue;
            Shrink s = en.getValue();
            // If the mob is removed, it is already gone and needs no restore. If it is dead but
            // still present, its hold, scale and gravity are put back.
            if (mob.isRemoved() || !mob.isAlive())
            {
                // killed mid-suck: never pocketed, never released
                it.remove();
                if (!mob.isRemoved())
                    unshrink(mob, s);
                continue;
            }
            // Progress runs from 0 to 1 over shrinkTicks. With 12 ticks, tick 6 gives p=0.5 and
            // e=0.125, so the scale is 1-0.95*0.125≈0.88; at p=1 the mob is at 5% size and has
            // turned 720 degrees.
            float p = Mth.clamp((float) (now - s.start())
                    / Math.max(1, shrinkTicks.i()), 0f, 1f);
            // cubic ease-in: shrink toward 5% of full size and spin
            float e = p * p * p;
            shrinkTo(mob, 1 - 0.95 * e);
            mob.setDeltaMovement(Vec3.ZERO);
            float yaw = s.yaw0() + 720f * e;
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
            mob.yBodyRot = yaw;
            if (now % 2 == 0)
            {
                Vec3 c = mob.getBoundingBox().getCenter();
                level.sendParticles(ItemsParticles.POCKET_SPARKLE.get(),
                        c.x, c.y, c.z, 2, mob.getBbWidth() * 0.4,
                        mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.01);
            }
            if (p >= 1)
            {
                it.remove();
                if (done == null)
                    done = new java.util.ArrayList<>();
                done.add(Map.entry(mob, s));
            }
        }
        if (done != null)
            for (var en : done)
                finishShrink(level, en.getKey(), en.getValue());
    }

    /** Set the mob's SCALE factor (removes any previous factor first). */
    private static void shrinkTo(LivingEntity mob, double factor)
    {
        AttributeInstance inst = mob.getAttribute(Attributes.SCALE);
        if (inst == null)
            return;
        inst.removeModifier(SHRINK);
        // ADD_MULTIPLIED_TOTAL with factor-1 multiplies the final scale by the factor; a factor of
        // 0.05 adds -0.95.
        inst.addTransientModifier(new AttributeModifier(SHRINK,
                factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void unshrink(Mob mob, Shrink s)
    {
        AttributeInstance inst = mob.getAttribute(Attributes.SCALE);
        if (inst != null)
            inst.removeModifier(SHRINK);
        MobControl.release(mob, HOLD);
        mob.setNoGravity(s.noGravity());
    }

    /** The shrink finished: re-validate, then capture into the pocket or refuse. */
    private void finishShrink(ServerLevel level, Mob mob, Shrink s)
    {
        // The restore comes first so the saved data holds the mob's own gravity and facing. The
        // checks run again because during the shrink the catcher may have left, the pockets may
        // have filled, or the mob may have become someone else's pet.
        unshrink(mob, s);
        mob.setYRot(s.yaw0());
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(s.catcher());
        // A catcher who is offline by UUID becomes "no_catcher", and the mob is released in place.
        String why = p == null ? "no_catcher" : refusal(mob, p);
        if (why != null)
        {
            refuse(level, mob, p, why);
            return;
        }
        pocket(level, mob, p);
    }

    /**
     * Store a critter: the mob's data becomes the pocket item, the mob is
     * removed, and the new item lands in the first free inventory slot.
     *
     * @return the slot it was placed in, or {@code -1} when the pocket is full
     */
    public int pocket(ServerLevel level, Mob mob, Player p)
    {
        Inventory inv = p.getInventory();
        int slot = inv.getFreeSlot();
        if (slot < 0)
            return -1;
        // The data is saved before the mob is removed, while the entity is still whole.
        CompoundTag data = Trap2Util.save(mob);
        // passengers were ejected; the critter stores none
        data.remove("Passengers");
        // The random hop phase lies in [0, hopInterval), which staggers critters caught together.
        ItemStack item = PocketCritterItem.of(mob.getType(), data,
                FwipRandom.get(level).nextInt(Math.max(1, hopInterval.i())));
        // silent removal: no death cue, no loot
        mob.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        inv.setItem(slot, item);
        Vec3 at = p.getEyePosition();
        if (critterSounds.on())
            ItemsUtil.sound(level, at, ItemsSounds.CRITTER_POCKET.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f,
                    1.1f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ItemsParticles.POCKET_SPARKLE.get(),
                p.getX(), p.getY() + 1, p.getZ(), 6, 0.25, 0.3, 0.25, 0.02);
        // A fresh catch reacts to its new neighbours at once.
        landed(level, p, slot, item);
        return slot;
    }

    // ---- scurrying --------------------------------------------------------

    /** Inventory grid helpers - slot math is global inventory slot ids; the
     *  hotbar is row 3. */
    public static int row(int slot)
    {
        // Hotbar slots 0-8 are row 3, and main slots 9-35 are rows 0-2. For example, slot 20 is
        // row (20-9)/9=1 and col 2, and slotAt(1, 2) gives 9+9+2=20 back.
        return slot < 9 ? 3 : (slot - 9) / 9;
    }

    public static int col(int slot)
    {
        return slot < 9 ? slot : (slot - 9) % 9;
    }

    public static int slotAt(int row, int col)
    {
        return row == 3 ? col : 9 + row * 9 + col;
    }

    /** The (up to four) grid-adjacent global slot ids. */
    public static int[] neighbours(int slot)
    {
        // The hotbar counts as the row below row 2. So hotbar slot 0 neighbours slot 27 above it
        // and slot 1, while corner slot 9 has only two neighbours, 18 and 10.
        int r = row(slot), c = col(slot);
        int[] out = new int[4];
        int n = 0;
        if (r > 0)
            out[n++] = slotAt(r - 1, c);
        if (c < 8)
            out[n++] = slotAt(r, c + 1);
        if (r < 3)
            out[n++] = slotAt(r + 1, c);
        if (c > 0)
            out[n++] = slotAt(r, c - 1);
        return java.util.Arrays.copyOf(out, n);
    }

    /** The exact slot index {@code stack} occupies right now, or {@code -1}. */
    private static int indexOf(Inventory inv, ItemStack stack)
    {
        // Matching is by identity over the main inventory only. A critter on the cursor or outside
        // these slots is not found and does not tick.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++)
            if (inv.getItem(i) == stack)
                return i;
        return -1;
    }

    /**
     * Per-tick driver for one pocket critter: a hissing creeper's fuse runs
     * down to its pop, otherwise the critter hops on its hop interval.
     */
    public void tickCritter(ServerLevel level, Player player, ItemStack stack)
    {
        PocketCritterItem.Critter c = PocketCritterItem.critter(stack);
        if (c == null)
            return;
        Inventory inv = player.getInventory();
        int idx = indexOf(inv, stack);
        if (idx < 0)
            return;
        long now = level.getGameTime();
        if (c.hissing())
        {
            if (now >= c.fuseEnd())
                explode(level, player, idx, stack, c);
            return;
        }
        // hop on this critter's OWN phase so grouped critters stay
        // desynchronised; the last-hop guard keeps it to one hop per tick
        if (c.lastHop() != now
                && Math.floorMod(now + c.phase(), Math.max(1, hopInterval.i())) == 0)
        {
            hop(level, player, idx, stack, c);
            return;
        }
    }

    /** The scurry: move to a random adjacent EMPTY slot, re-stamp the hop
     *  time, then look around for something to react to. */
    public void hop(ServerLevel level, Player player, int idx,
                    ItemStack stack, PocketCritterItem.Critter c)
    {
        Inventory inv = player.getInventory();
        java.util.List<Integer> free = new java.util.ArrayList<>(4);
        for (int n : neighbours(idx))
            if (inv.getItem(n).isEmpty())
                free.add(n);
        // When no neighbour is empty or hopping is off, the critter stays put but still re-stamps
        // its hop time and reacts to its neighbours.
        int to = idx;
        if (!free.isEmpty() && hops.on())
        {
            to = free.get(FwipRandom.get(level).nextInt(free.size()));
            inv.setItem(to, stack);
            inv.setItem(idx, ItemStack.EMPTY);
        }
        // re-stamp so the moved stack does not hop twice in one tick
        stack.set(AbsurdItems.CRITTER.get(), c.withLastHop(level.getGameTime()));
        if (player instanceof ServerPlayer sp)
        {
            if (critterSounds.on())
                // the subtle inventory whisper: a private packet, click-volume
                sp.connection.send(new ClientboundSoundPacket(
                        ItemsSounds.CRITTER_HOP.holder(),
                        net.minecraft.sounds.SoundSource.PLAYERS,
                        sp.getX(), sp.getY(), sp.getZ(), 0.35f,
                        1.2f + FwipRandom.get(level).nextFloat() * 0.3f,
                        FwipRandom.get(level).nextLong()));
            // From and to are packed into one int, 8 bits each, which holds every inventory slot
            // id. A hop from slot 20 to 29 sends 20 | 29<<8 = 7444.
            ItemsUtil.fx(sp, FX_HOP, -1, Vec3.ZERO, Vec3.ZERO, idx | (to << 8));
        }
        landed(level, player, to, stack);
    }

    /** The critter looks beside {@code slot}: a matching edible is eaten, a
     *  creeper next to its fuel lights up. One reaction per landing, the first
     *  matching neighbour wins. */
    public void landed(ServerLevel level, Player player, int slot, ItemStack stack)
    {
        PocketCritterItem.Critter c = PocketCritterItem.critter(stack);
        // A critter that is already hissing does not react again.
        if (c == null || c.hissing())
            return;
        CritterSpecies.Species species = CritterSpecies.of(level.getServer(),
                c.entity().type());
        if (species == null)
            return;
        Inventory inv = player.getInventory();
        for (int n : neighbours(slot))
        {
            ItemStack other = inv.getItem(n);
            CritterSpecies.Reaction r = species.reactionTo(other);
            // A disabled reaction is skipped, not consumed, so a later neighbour can still react.
            if (r == null || (r.action() == CritterSpecies.Action.EAT
                    ? !eats.on() : !explodes.on()))
                continue;
            switch (r.action())
            {
                case EAT -> eat(level, player, slot, n, other, r);
                case EXPLODE -> light(level, player, slot, n, stack, c, r);
                default -> {}
            }
            return;
        }
    }

    private void eat(ServerLevel level, Player player, int slot, int food,
                     ItemStack other, CritterSpecies.Reaction r)
    {
        // min keeps the amount eaten within the stack; a stack of 1 that wants 3 is simply
        // emptied.
        other.shrink(Math.min(r.count(), other.getCount()));
        player.getInventory().setChanged();
        if (critterSounds.on())
            ItemsUtil.sound(level, player.getEyePosition(),
                    ItemsSounds.CRITTER_MUNCH.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f,
                    1f + FwipRandom.get(level).nextFloat() * 0.3f);
        if (player instanceof ServerPlayer sp)
            ItemsUtil.fx(sp, FX_EAT, -1, Vec3.ZERO, Vec3.ZERO, slot | (food << 8));
    }

    private void light(ServerLevel level, Player player, int slot, int fuel,
                       ItemStack stack, PocketCritterItem.Critter c, CritterSpecies.Reaction r)
    {
        // A species-specific fuse delay takes priority over the configured fuseTicks.
        int delay = r.delay().orElse(fuseTicks.i());
        // The fuse end tick and the fuel slot are stored on the item, and tickCritter reads them
        // each tick.
        stack.set(AbsurdItems.CRITTER.get(), c.withFuse(level.getGameTime() + delay, fuel));
        stack.set(AbsurdItems.CRITTER_HISSING.get(), Unit.INSTANCE);
        if (critterSounds.on())
            ItemsUtil.sound(level, player.position(), ItemsSounds.CRITTER_HISS.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.9f);
    }

    /** The fuse ran out: the fuel item (if still there) and the critter item
     *  are used up, and the creeper pops out in front of the player and
     *  explodes. */
    public void explode(ServerLevel level, Player player, int idx, ItemStack stack,
                        PocketCritterItem.Critter c)
    {
        Inventory inv = player.getInventory();
        CritterSpecies.Species species = CritterSpecies.of(level.getServer(), c.entity().type());
        float power = (float) explosionPower.d();
        int fuel = c.fuseSlot();
        // The fuel is checked again when the fuse ends. If it was moved or swapped, nothing extra
        // is consumed and the configured power is used.
        if (fuel >= 0 && fuel < Inventory.INVENTORY_SIZE && species != null)
        {
            CritterSpecies.Reaction r = species.reactionTo(inv.getItem(fuel));
            if (r != null && r.action() == CritterSpecies.Action.EXPLODE)
            {
                power = r.power().orElse(power);
                inv.setItem(fuel, ItemStack.EMPTY);
            }
        }
        // the item ends completely: the creeper pops out of the pocket into the
        // world, in front of its owner
        inv.setItem(idx, ItemStack.EMPTY);
        net.minecraft.world.phys.Vec3 look =
                net.minecraft.world.phys.Vec3.directionFromRotation(0, player.getYRot());
        Vec3 at = player.position().add(look.scale(popDistance.d()));
        Entity mob = spawnFrom(level, stack, at);
        if (mob != null)
        {
            // exactly ONE blast, centred where the creeper stands; it breaks
            // no blocks
            level.explode(mob, mob.getX(), mob.getY(), mob.getZ(), power,
                    Level.ExplosionInteraction.NONE);
            // The creeper only exists to centre the blast and is gone afterwards.
            mob.discard();
        }
        else
        {
            // no entity form: the blast still goes off where it was released
            level.explode(null, at.x, at.y, at.z, power,
                    Level.ExplosionInteraction.NONE);
        }
    }

    // ---- releasing --------------------------------------------------------

    /**
     * The mob spawned from {@code stack}'s stored data at {@code at}: loaded
     * from the saved data, equipment modifiers applied, snapped to a standable
     * spot and added to the level. No growth ease-out; shared by
     * {@link #release} and the explosion pop.
     *
     * @return the spawned entity, or {@code null} when it could not be made
     */
    public static @Nullable Entity spawnFrom(ServerLevel level, ItemStack stack, Vec3 at)
    {
        PocketCritterItem.Critter c = PocketCritterItem.critter(stack);
        if (c == null)
            return null;
        TypedEntityData<net.minecraft.world.entity.EntityType<?>> data = c.entity();
        Entity e;
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(() -> "pocket_critter", Fwip.LOGGER))
        {
            // full load semantics: the critter comes out exactly as caught
            e = EntityType.create(data.type(),
                    TagValueInput.create(reporter, level.registryAccess(), data.copyTagWithoutId()),
                    level, EntitySpawnReason.LOAD).orElse(null);
        }
        catch (RuntimeException ex)
        {
            Fwip.LOGGER.warn("Fwip: a Pocket Critter could not be let out: {}", ex.toString());
            return null;
        }
        if (e == null)
            return null;
        if (e instanceof LivingEntity l)
            ItemsUtil.applyEquipmentModifiers(l);
        // The stand-up height is the entity height rounded up, at least 1: a height of 0.7 needs 1
        // block and 1.8 needs 2.
        Vec3 pos = ItemsUtil.standAt(level, at, Math.max(1, Mth.ceil(e.getBbHeight())));
        e.snapTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
        // The small upward push makes the critter hop out.
        e.setDeltaMovement(0, 0.2, 0);
        // If adding back fails, the entity never entered the level and the caller keeps the item.
        if (!ItemsUtil.addBack(level, e))
            return null;
        return e;
    }

    /**
     * Where a dropped critter item's mob comes out. With its thrower within
     * three blocks in the same level, a spot just clear of the thrower toward
     * the item is used when nothing blocks the way; otherwise the item's own
     * position.
     */
    static Vec3 releaseSpot(ItemEntity item)
    {
        Entity thrower = item.getOwner();
        // The squared distance 9 is three blocks.
        if (thrower == null || thrower.level() != item.level()
                || thrower.distanceToSqr(item) > 9)
            return item.position();
        Vec3 d = new Vec3(item.getX() - thrower.getX(), 0, item.getZ() - thrower.getZ());
        // A thrower standing on the item falls back to its facing.
        if (d.lengthSqr() < 1.0E-4)
            d = Vec3.directionFromRotation(0, thrower.getYRot());
        // The spot is half the thrower's width plus 0.85 beyond its centre; a 0.6-wide player
        // gives 1.15 blocks.
        double clear = thrower.getBbWidth() * 0.5 + 0.5 + 0.35;
        Vec3 spot = thrower.position().add(d.normalize().scale(clear));
        // The higher of the item and thrower heights is used, so the spot does not sink below
        // either of them.
        spot = new Vec3(spot.x, Math.max(item.getY(), thrower.getY()), spot.z);
        // trace from the thrower to the spot, nudged up half a block so it
        // starts clear of solid ground
        Vec3 from = thrower.position().add(0, 0.5, 0);
        net.minecraft.world.phys.BlockHitResult hit = item.level().clip(
                new net.minecraft.world.level.ClipContext(from,
                        spot.add(0, 0.5, 0),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, thrower));
        // Anything in the way falls back to the item's own position.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? spot : item.position();
    }

    /**
     * Let the critter go: spawn the mob at {@code at} and start the growth
     * ease-out.
     *
     * @return the spawned mob, or {@code null} when the world refused it
     */
    public @Nullable Entity release(ServerLevel level, ItemStack stack, Vec3 at, @Nullable Player by)
    {
        Entity e = spawnFrom(level, stack, at);
        if (e == null)
            return null;
        Vec3 c = e.getBoundingBox().getCenter();
        if (critterSounds.on())
            ItemsUtil.sound(level, c, ItemsSounds.CRITTER_RELEASE.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1f,
                    0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ItemsParticles.POCKET_SPARKLE.get(), c.x, c.y, c.z,
                10, e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0.05);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 6, 0.2, 0.2, 0.2, 0.02);
        if (e instanceof LivingEntity l)
        {
            // the release ease-out: pop from 0.25 to full scale
            growing.put(l, level.getGameTime());
            // The first grow step is applied now, so the mob is never shown at full size on its
            // first tick.
            growTo(l, 0.25);
        }
        return e;
    }

    private void tickGrowing(ServerLevel level)
    {
        long now = level.getGameTime();
        var it = growing.entrySet().iterator();
        while (it.hasNext())
        {
            var en = it.next();
            LivingEntity l = en.getKey();
            if (l.level() != level)
                continue;
            float p = Mth.clamp((float) (now - en.getValue())
                    / Math.max(1, releaseGrowTicks.i()), 0f, 1f);
            // A finished or removed entity loses the modifier and drops out of tracking.
            if (l.isRemoved() || p >= 1)
            {
                // full size: the modifier leaves no trace on the entity
                AttributeInstance inst = l.getAttribute(Attributes.SCALE);
                if (inst != null)
                    inst.removeModifier(GROW);
                it.remove();
                continue;
            }
            // ease-out back: a small overshoot then settle, pops as it grows
            float c1 = 1.70158f;
            float c3 = c1 + 1;
            float q = p - 1;
            // Ease-out-back: p=0 gives q=-1 and e=0 (factor 0.25), p=1 gives e=1 (full size), and
            // p=0.6 gives e≈1.099, so the factor briefly overshoots to about 1.07.
            float e = 1 + c3 * q * q * q + c1 * q * q;
            growTo(l, 0.25 + 0.75 * e);
        }
    }

    private static void growTo(LivingEntity l, double factor)
    {
        AttributeInstance inst = l.getAttribute(Attributes.SCALE);
        if (inst == null)
            return;
        inst.removeModifier(GROW);
        // Within 1e-4 of full size, no modifier is added.
        if (Math.abs(factor - 1) > 1.0E-4)
            inst.addTransientModifier(new AttributeModifier(GROW,
                    factor - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @Override
    protected net.minecraft.core.particles.@Nullable ParticleOptions immuneParticle()
    {
        return ItemsParticles.POCKET_SPARKLE.get();
    }

    /** Stagger entering critters so a stack does not hop on one tick. */
    int randomPhase(RandomSource r)
    {
        return r.nextInt(Math.max(1, hopInterval.i()));
    }
}
