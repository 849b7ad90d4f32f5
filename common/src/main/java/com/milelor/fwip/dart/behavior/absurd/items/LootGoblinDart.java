/*
 * Turns a dropped item stack that the dart reaches into a goblin entity. Items are found in three
 * ways: along the segment flown each server tick, along the segment up to a block the dart hits,
 * or by a direct entity hit on an item. Each path builds a Hit holding the item, the contact point
 * and a unit direction, then passes it to strike. Strike sprouts the goblin, plays a sound and a
 * puff, embeds the dart in the goblin or drops it as an item, and finally discards the dart.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Loot Goblin Dart: strikes any {@link ItemEntity} in its path, animating it
 * into a living {@link LootGoblinEntity}: a goblin made out of that very pile.
 * Miss all items and it lands like a normal dart.
 */
public final class LootGoblinDart extends DartBehavior {

    /**
     * Each item's bounding box is inflated by this margin, so the path only needs to pass within
     * this distance of an item to strike it.
     */
    public final ConfigValue.Dbl itemHitMargin = cfg.number("itemHitMargin", 0.35, 0.0, 2.0, ConfigValue.Unit.BLOCKS);

    public LootGoblinDart() {
        super(DartTypes.LOOT_GOBLIN);
        // The last constructed behaviour is kept so get() can skip the registry lookup.
        instance = this;
    }

    private static @Nullable LootGoblinDart instance;
    public static LootGoblinDart get() {
        return instance != null ? instance : (LootGoblinDart) DartBehaviors.get(DartTypes.LOOT_GOBLIN);
    }

    @Override
    public void tickFlight(DartEntity dart) {
        // Item search and striking run only on the server level.
        if (!(dart.level() instanceof ServerLevel level)) return;
        Vec3 from = new Vec3(dart.xo, dart.yo, dart.zo);
        Vec3 to = dart.position();
        // A squared length under 1.0E-8 means the dart moved less than 1.0E-4 blocks, so the
        // segment is treated as empty and no search runs.
        if (from.distanceToSqr(to) < 1.0E-8) return;

        Hit h = findItem(level, from, to);
        if (h != null) strike(level, dart, h);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // An item lying on the path up to the block still gets struck; otherwise the dart sticks.
        DartEntity dart = hit.dart();
        // With no dart on the hit, there is nothing to strike with, and the dart sticks.
        if (dart != null) {
            Vec3 from = new Vec3(dart.xo, dart.yo, dart.zo);
            Hit h = findItem(hit.level(), from, hit.location());
            // CONSUMED is returned because strike has already discarded the dart.
            if (h != null) { strike(hit.level(), dart, h); return BlockOutcome.CONSUMED; }
        }
        return BlockOutcome.STICK;
    }

    @Override
    public boolean onHitNonLiving(DartHit.NonLiving hit) {
        // Non-item targets, or a hit with no dart, return false without striking.
        if (!(hit.target() instanceof ItemEntity item) || hit.dart() == null) return false;
        Vec3 d = hit.dart().getDeltaMovement();
        strike(hit.level(), hit.dart(), new Hit(item, hit.pos(),
                d.lengthSqr() > 1.0E-7 ? d.normalize() : new Vec3(0, -1, 0)));
        return true;
    }

    public record Hit(ItemEntity item, Vec3 at, Vec3 dir) {}

    public @Nullable Hit findItem(ServerLevel level, Vec3 from, Vec3 to) {
        double m = itemHitMargin.d();
        // The query box is widened by the margin plus half a block, for example 0.85 with the
        // default margin of 0.35. This lets items whose inflated boxes reach the path be found.
        AABB sweep = new AABB(from, to).inflate(m + 0.5);
        Hit best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, sweep,
                i -> i.isAlive() && !i.getItem().isEmpty())) {
            AABB box = item.getBoundingBox().inflate(m);
            Vec3 at;
            // A segment that starts inside the box contacts at its start, giving distance zero, so
            // that item wins.
            if (box.contains(from)) at = from;
            else { Optional<Vec3> clip = box.clip(from, to); if (clip.isEmpty()) continue; at = clip.get(); }
            double d = at.distanceToSqr(from);
            // The contact nearest the segment start wins. The strict comparison keeps the first
            // item found on ties.
            if (d < bestD) {
                bestD = d;
                Vec3 dir = to.subtract(from);
                best = new Hit(item, at, dir.lengthSqr() > 1.0E-9 ? dir.normalize() : new Vec3(0, -1, 0));
            }
        }
        return best;
    }

    private void strike(ServerLevel level, DartEntity dart, Hit h) {
        Entity shooter = dart.getOwner();
        // Sprouting may return null, which sends the dart down the drop branch below.
        LootGoblinEntity g = LootGoblinEntity.sprout(level, h.item(), shooter);
        level.playSound(null, h.at().x, h.at().y, h.at().z, FwipSounds.DART_HIT.get(),
                SoundSource.NEUTRAL, 1f, 1.1f + FwipRandom.get(level).nextFloat() * 0.2f);
        com.milelor.fwip.dart.DartHits.impactPuff(level, h.at(), h.dir());
        // Stick the dart into the new goblin on the side it came from; if no goblin
        // sprouted, the dart drops as an item instead.
        if (g != null) {
            // The stick point is the goblin's centre moved back along the flight direction by half
            // its width. For example, a width of 0.6 heading +x puts it 0.3 blocks toward the
            // dart's origin side.
            com.milelor.fwip.stuck.StuckDarts.add(g, type, dart.isBarbed(),
                    g.getBoundingBox().getCenter().subtract(h.dir().scale((double) g.getBbWidth() * 0.5)),
                    h.dir(), shooter);
        } else com.milelor.fwip.dart.DartHits.dropAsItem(level, dart, 1.0);
        // The dart is removed in both branches, since it now lives on as a stuck dart or a dropped
        // item.
        dart.discard();
    }

    /**
     * Sprouts a goblin from the item with no sound, puff or dart handling.
     */
    public @Nullable LootGoblinEntity animate(ServerLevel level, ItemEntity item, @Nullable Entity shooter) {
        return LootGoblinEntity.sprout(level, item, shooter);
    }

    /**
     * Goblin, greed, loot and feedback settings are grouped into their own config sections.
     */
    private final ConfigSpec.Builder goblinCfg = cfg.section("goblin");
    public final ConfigValue.Dbl speed = goblinCfg.number("speed", 0.35, 0.0, 4.0);
    public final ConfigValue.Dbl baseHealth = goblinCfg.health("baseHealth", 6.0);
    public final ConfigValue.Dbl healthPerStack = goblinCfg.health("healthPerStack", 1.0);
    public final ConfigValue.Dbl sizePerStack = goblinCfg.number("sizePerStack", 0.05, 0.0, 4.0, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Dbl maxScale = goblinCfg.multiplier("maxScale", 2.0);
    public final ConfigValue.Int lifetime = goblinCfg.ticks("lifetime", 2400);
    public final ConfigValue.Int collapseTicks = goblinCfg.integer("collapseTicks", 16, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder greedCfg = cfg.section("greed");
    public final ConfigValue.Bool flees = greedCfg.bool("fleesPlayers", true);
    public final ConfigValue.Dbl fleeRange = greedCfg.blocks("fleeRange", 12.0);
    public final ConfigValue.Bool grabs = greedCfg.bool("grabsItems", true);
    public final ConfigValue.Dbl grabRadius = greedCfg.blocks("grabRadius", 8.0);

    private final ConfigSpec.Builder lootCfg = cfg.section("loot");
    /**
     * Each bound is limited to the range 0 to 64 emeralds.
     */
    public final ConfigValue.Int emeraldsMin = lootCfg.integer("emeraldsMin", 1, 0, 64, ConfigValue.Unit.EMERALDS);
    public final ConfigValue.Int emeraldsMax = lootCfg.integer("emeraldsMax", 3, 0, 64, ConfigValue.Unit.EMERALDS);

    public final ConfigValue.Bool goblinSounds = cfg.section("feedback").bool("goblinSounds", true);

    @Override
    public void onHitEntity(DartHit hit) {
        // Entity hits only apply the shared player-immunity handling.
        ItemsUtil.playerImmune(this, hit);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ItemsParticles.GOBLIN_GLINT.get();
    }
}
