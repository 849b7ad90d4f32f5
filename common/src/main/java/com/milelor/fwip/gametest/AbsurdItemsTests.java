/*
 * Registers GameTest cases for five dart types: food chain, inventory ecosystem, loot goblin,
 * knockback bank and sound tax. Each case is registered through FwipGameTests.test under a name
 * beginning with "dart/". register() calls one builder per dart, and each builder looks up its
 * DartType and behaviour singleton once and shares them with all its test lambdas. Most cases
 * spawn mobs or real players in the test structure through DartTestKit, then drive the behaviour
 * either directly or with a real shot. Results are checked at once, after a fixed delay, or by
 * polling with succeedWhen. Four shared factories build the block, barbed, boss and player checks
 * that every dart reuses, and withConfig swaps a config value for the length of one block of code.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.items.AbsurdItems;
import com.milelor.fwip.dart.behavior.absurd.items.BankCounterEntity;
import com.milelor.fwip.dart.behavior.absurd.items.CapturedSoundItem;
import com.milelor.fwip.dart.behavior.absurd.items.CritterSpecies;
import com.milelor.fwip.dart.behavior.absurd.items.FloatingNote;
import com.milelor.fwip.dart.behavior.absurd.items.FoodChainDart;
import com.milelor.fwip.dart.behavior.absurd.items.InventoryEcosystemDart;
import com.milelor.fwip.dart.behavior.absurd.items.ItemsUtil;
import com.milelor.fwip.dart.behavior.absurd.items.KnockbackBankDart;
import com.milelor.fwip.dart.behavior.absurd.items.LootGoblinDart;
import com.milelor.fwip.dart.behavior.absurd.items.LootGoblinEntity;
import com.milelor.fwip.dart.behavior.absurd.items.PercussionCube;
import com.milelor.fwip.dart.behavior.absurd.items.PocketCritterItem;
import com.milelor.fwip.dart.behavior.absurd.items.RingingSphere;
import com.milelor.fwip.dart.behavior.absurd.items.SoundSpike;
import com.milelor.fwip.dart.behavior.absurd.items.SoundTaxDart;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tests for the five absurd dart-items. */
public final class AbsurdItemsTests {
    private AbsurdItemsTests() {
    }

    /**
     * Looks up the registered behaviour for a dart type on every call. All the helpers below go
     * through it instead of keeping their own reference.
     */
    private static DartBehavior b(DartType type) {
        return DartBehaviors.get(type);
    }

    /**
     * The effect holder of the type's behaviour. It can be null, so bossImmune and playerImmune
     * check for null before they assert the effect is absent.
     */
    private static Holder<MobEffect> eff(DartType type) {
        return b(type).effectHolder();
    }

    /**
     * Returns the remaining duration of the type's effect in ticks, or 0 when the entity does not
     * have it. Callers can therefore compare it directly with fixed durations such as 600 or 400
     * without a null check.
     */
    private static int left(LivingEntity e, DartType type) {
        MobEffectInstance i = e.getEffect(eff(type));
        return i == null ? 0 : i.getDuration();
    }

    /**
     * Simulates the dart landing on the top face of the floor block at relative (8, 0, 8). The hit
     * point is the block centre raised by 0.5, which puts it on the upper face, and the motion is
     * straight down. No shooter or dart entity is passed. The result is whatever the behaviour's
     * onHitBlock decides.
     */
    private static BlockOutcome block(GameTestHelper h, DartType type) {
        BlockPos abs = h.absolutePos(new BlockPos(8, 0, 8));
        DartBlockHit hit = new DartBlockHit(h.getLevel(), null, abs, Direction.UP,
                h.getLevel().getBlockState(abs), Vec3.atCenterOf(abs).add(0, 0.5, 0),
                new Vec3(0, -1, 0), null, type, false);
        return b(type).onHitBlock(hit);
    }

    /**
     * Pulls the last dart in the host's stuck list, with the host acting as both the target and
     * the puller. It uses the host's own reduce factor, then removes that dart by serial so the
     * stuck list matches the pull. The assertion fails the test first when nothing is stuck,
     * because get(size - 1) would throw on an empty list.
     */
    private static void pull(GameTestHelper h, LivingEntity host, DartType type) {
        List<StuckDart> stuck = StuckDarts.list(host);
        h.assertTrue(!stuck.isEmpty(), "nothing stuck to pull");
        StuckDart d = stuck.get(stuck.size() - 1);
        b(type).onPulled(new PullContext(h.getLevel(), host, host, d, b(type),
                DartBehavior.reduceFactor(host), false));
        StuckDarts.remove(host, d.serial());
    }

    /**
     * Passes only while the effect is still present but cut to about a third of its length. The
     * upper bound is round(before × 0.35) + 1, so a 600-tick effect must end up between 1 and 211
     * ticks. An effect removed completely gives 0 and fails as well.
     */
    private static void assertReduced(GameTestHelper h, LivingEntity e, DartType type, int before) {
        int after = left(e, type);
        h.assertTrue(after > 0 && after <= Math.round(before * 0.35) + 1,
                type.path() + " not reduced by the pull: " + before + " -> " + after);
    }

    /** One of the cross-cutting checks every absurd item runs. */
    private static Consumer<GameTestHelper> barbed(DartType type) {
        // Seeding with 3 before the hit keeps any random part of the impact repeatable, so the
        // exact damage figure below holds on every run.
        return g -> {
            DartTestKit.seed(3L);
            Pig pig = DartTestKit.mob(g, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            // The final true argument fires a barbed shot. The expected loss of 2.5 health is the
            // plain impact plus the 0.5 barbed bonus named in the message, allowing a tolerance of
            // 0.01.
            DartTestKit.hit(g, type, pig, null, true);
            DartTestKit.assertNear(g, hp - pig.getHealth(), 2.5, 0.01, type.path() + " barbed damage (+0.5)");
            // The first stuck dart must carry the barbed flag, which shows that the flag travels
            // from the hit into the stored StuckDart record.
            g.assertTrue(!StuckDarts.list(pig).isEmpty() && StuckDarts.list(pig).get(0).barbed(),
                    "stuck dart not barbed");
            g.succeed();
        };
    }

    /**
     * Shared check that the floor hit built by block() gives BlockOutcome.STICK for the given
     * type. No entity is spawned, so the case finishes in the same tick.
     */
    private static Consumer<GameTestHelper> sticks(DartType type) {
        return g -> {
            g.assertTrue(block(g, type) == BlockOutcome.STICK,
                    type.path() + " does not stick in a block");
            g.succeed();
        };
    }

    /**
     * Uses a Warden as the boss. After a normal hit, the case checks every absurd system whichever
     * dart was fired: the effect (skipped when the type has none), the food chain belly, the bank
     * account and its counter, and pocketing. A hit of one type therefore cannot leave another
     * type's state on a boss unnoticed.
     */
    private static Consumer<GameTestHelper> bossImmune(DartType type) {
        return g -> {
            Warden w = DartTestKit.mob(g, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(g, type, w);
            if (eff(type) != null) {
                DartTestKit.assertEffect(g, w, eff(type), false);
            }
            g.assertTrue(FoodChainDart.belly(w) == null && KnockbackBankDart.account(w) == null
                    && BankCounterEntity.of(w) == null, "a boss was affected");
            g.assertTrue(!InventoryEcosystemDart.get().isPocketing(w), "a boss is being pocketed");
            g.succeed();
        };
    }

    /** Hits on players do the impact and apply nothing. */
    private static Consumer<GameTestHelper> playerImmune(DartType type) {
        return g -> {
            // Spawns a real server player. The try/finally below makes it leave even when an
            // assertion throws, so a failed case does not leave a connected player behind for
            // later tests.
            ServerPlayer p = DartTestKit.realPlayer(g, 8.0, 8.0);
            try {
                float hp = p.getHealth();
                DartTestKit.hit(g, type, p);
                // The impact is checked first because player immunity covers only the dart's
                // special effect. A plain hit must still take health.
                g.assertTrue(p.getHealth() < hp, "the impact itself should still land on a player");
                // Skipped for types whose behaviour has no effect holder, because assertEffect
                // would otherwise be handed null.
                if (eff(type) != null) {
                    DartTestKit.assertEffect(g, p, eff(type), false);
                }
                g.assertTrue(KnockbackBankDart.account(p) == null && BankCounterEntity.of(p) == null,
                        "a player got a bank");
                g.assertTrue(!SoundTaxDart.isTaxed(p), "a player got taxed");
            } finally {
                DartTestKit.leave(g, p);
            }
            g.succeed();
        };
    }

    /**
     * Sets a config value for the duration of one Runnable and puts the previous value back in
     * finally. An assertion failing inside the block therefore cannot leave the changed setting in
     * place for other tests. The type parameter ties the new value to the ConfigValue's own type.
     */
    private static <T> void withConfig(ConfigValue<T> v, T value, Runnable r) {
        T old = v.get();
        v.setTyped(value);
        try {
            r.run();
        } finally {
            v.setTyped(old);
        }
    }

    /**
     * Spawns a loose item stack at a position relative to the structure. Zero motion keeps the
     * stack where it was placed, and a 40-tick pickup delay keeps a nearby player from collecting
     * it before the test has counted or targeted it.
     */
    private static ItemEntity item(GameTestHelper h, ItemStack stack, double x, double y, double z) {
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        ItemEntity e = new ItemEntity(h.getLevel(), at.x, at.y, at.z, stack);
        e.setDeltaMovement(Vec3.ZERO);
        e.setPickUpDelay(40);
        h.getLevel().addFreshEntity(e);
        return e;
    }

    /**
     * The box used for entity searches. It reaches from 2 blocks before the structure origin to 18
     * blocks out on x and z and 10 blocks up, so mobs that burst out, roll or are thrown a little
     * past the structure's edges are still found.
     */
    private static AABB arena(GameTestHelper h) {
        Vec3 a = h.absoluteVec(new Vec3(0, 0, 0));
        return new AABB(a.x - 2, a.y - 2, a.z - 2, a.x + 18, a.y + 10, a.z + 18);
    }

    /**
     * Returns the entities of one class inside the arena, leaving out removed ones. Swallowed,
     * pocketed, collapsed or discarded entities therefore do not count.
     */
    private static <T extends Entity> List<T> all(GameTestHelper h, Class<T> type) {
        return h.getLevel().getEntitiesOfClass(type, arena(h), e -> !e.isRemoved());
    }

    /**
     * Sums stack sizes rather than counting entities: three ItemEntities holding 2, 2 and 1 of an
     * item give 5. Tests use it to check drops and to check that loot has left the ground.
     */
    private static int itemsOf(GameTestHelper h, Item item) {
        int n = 0;
        for (ItemEntity e : all(h, ItemEntity.class)) {
            if (e.getItem().is(item)) {
                n += e.getItem().getCount();
            }
        }
        return n;
    }

    /**
     * The critter count reported by InventoryEcosystemDart for the player's inventory. Tests use
     * it to confirm that hops, fills and captures never copy or lose a critter.
     */
    private static int critters(Player p) {
        return InventoryEcosystemDart.critterCount(p);
    }

    /**
     * Builds a Pocket Critter stack of the given type with an empty entity tag and 0 as the last
     * argument. The hop-timing test passes a computed phase in that same position.
     */
    private static ItemStack critter(EntityType<?> type) {
        return PocketCritterItem.of(type, new CompoundTag(), 0);
    }

    /**
     * Entry point for this group. Each call registers one dart's set of tests, so the tests are
     * registered in the order of these five calls.
     */
    public static void register() {
        foodChain();
        inventoryEcosystem();
        lootGoblin();
        knockbackBank();
        soundTax();
    }

    // ------------------------------------------------------------------
    // DART: Food Chain
    // ------------------------------------------------------------------

    private static void foodChain() {
        // Builds the food chain dart's tests. The type and the behaviour singleton d are captured
        // by every lambda below. The swallow delay is read from d.swallowTicks each time a case is
        // scheduled.
        DartType type = DartTypes.FOOD_CHAIN;
        FoodChainDart d = FoodChainDart.get();

        FwipGameTests.test("dart/food_chain_dart", h -> {
            DartTestKit.seed(401L);
            // Standard one-meal case. The cow is set to 6 below its maximum health so the heal
            // from the meal has room to show: one meal must raise its health by exactly 4 and
            // still leave it under the maximum.
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            cow.setHealth(cow.getMaxHealth() - 6);
            // A real hit rather than applyEffect, so the expected 600 ticks checks the duration
            // that the shot itself applies.
            DartTestKit.hit(h, type, cow);
            h.assertTrue(left(cow, type) == 600, "hungry for 600, got " + left(cow, type));

            float before = cow.getHealth();
            // The chicken is spawned on the same spot as the cow so that it touches the host as
            // soon as it exists.
            Chicken ch = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            // Waits for the configured swallow time plus three ticks of slack before checking that
            // the chicken was taken.
            h.runAfterDelay(d.swallowTicks.i() + 3, () -> {
                h.assertTrue(ch.isRemoved(), "the chicken touching the cow was not swallowed");
                h.assertTrue(FoodChainDart.meals(cow) == 1, "one meal inside, got " + FoodChainDart.meals(cow));
                // One meal gives a scale of 1.0 + 0.15 = 1.15.
                DartTestKit.assertNear(h, cow.getScale(), 1.15, 0.001, "+15% scale per meal");
                DartTestKit.assertNear(h, cow.getHealth(), before + 4.0F, 0.01, "heals 4 per meal");
                h.succeed();
            });
        });

        // A size check. A second cow is as large as the host and must stay in the world, while a
        // smaller pig next to it must be swallowed within the same wait.
        FwipGameTests.test("dart/food_chain_dart_only_smaller", h -> {
            DartTestKit.seed(402L);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            DartTestKit.hit(h, type, cow);
            Cow twin = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            h.runAfterDelay(d.swallowTicks.i() + 3, () -> {
                h.assertTrue(!twin.isRemoved(), "a cow swallowed a creature as big as itself");
                h.assertTrue(pig.isRemoved(), "the smaller pig was not swallowed");
                h.succeed();
            });
        });

        // The host is a Ravager so that every other mob here is smaller than it. The effect is
        // applied directly for 600 ticks without a shot. A villager, a cat tamed by a separate
        // test player, a Warden and a real player all stand on the host's spot, and only the
        // chicken may be eaten.
        FwipGameTests.test("dart/food_chain_dart_exclusions", h -> {
            DartTestKit.seed(403L);
            Ravager host = DartTestKit.mob(h, EntityTypes.RAVAGER, 8, 8, false);
            b(type).applyEffect(host, null, 600, 1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            Cat pet = DartTestKit.mob(h, EntityTypes.CAT, 8, 8, false);
            pet.tame(DartTestKit.player(h, GameType.SURVIVAL));
            Warden boss = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            Chicken ch = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
            h.runAfterDelay(d.swallowTicks.i() + 3, () -> {
                try {
                    // Every excluded mob is checked in one assertion, followed by the player and
                    // the chicken. The finally block still removes the real player when one of
                    // them fails.
                    h.assertTrue(!v.isRemoved() && !pet.isRemoved() && !boss.isRemoved(),
                            "swallowed a villager, a pet or a boss");
                    h.assertTrue(!p.isRemoved() && p.isAlive(), "swallowed a player");
                    h.assertTrue(ch.isRemoved(), "the chicken was not swallowed");
                    h.assertTrue(FoodChainDart.meals(host) == 1, "exactly the chicken inside, got "
                            + FoodChainDart.meals(host));
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // Twelve chickens are placed against a host with a cap of ten meals, so exactly two must
        // remain in the world.
        FwipGameTests.test("dart/food_chain_dart_max_10", h -> {
            DartTestKit.seed(404L);
            Ravager host = DartTestKit.mob(h, EntityTypes.RAVAGER, 8, 8, false);
            b(type).applyEffect(host, null, 600, 1);
            for (int i = 0; i < 12; i++) {
                DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            }
            // Waits twice the swallow time plus six ticks, which gives more room than the
            // single-meal cases.
            h.runAfterDelay(d.swallowTicks.i() * 2 + 6, () -> {
                h.assertTrue(FoodChainDart.meals(host) == 10, "max 10 inside, got " + FoodChainDart.meals(host));
                h.assertTrue(all(h, Chicken.class).size() == 2,
                        "2 chickens should be left out, found " + all(h, Chicken.class).size());
                // Ten meals give 1 + 10 × 0.15 = 2.5.
                DartTestKit.assertNear(h, host.getScale(), 2.5, 0.001, "x2.5 after 10 meals");
                h.succeed();
            });
        });

        // Raises growthPerMeal to 0.5 only while the ten direct store calls run, and no effect is
        // applied to the host. Without a limit the scale would be 1 + 10 × 0.5 = 6, so the
        // expected 3.0 shows the cap holding.
        FwipGameTests.test("dart/food_chain_dart_max_scale", h -> {
            Ravager host = DartTestKit.mob(h, EntityTypes.RAVAGER, 8, 8, false);
            withConfig(d.growthPerMeal, 0.5, () -> {
                for (int i = 0; i < 10; i++) {
                    d.store(h.getLevel(), host, DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false));
                }
            });
            DartTestKit.assertNear(h, host.getScale(), 3.0, 0.001, "growth caps at x3");
            h.succeed();
        });

        // The chickens are stored directly rather than swallowed, and each store call must return
        // true. Each chicken is left with 1 health, so the later check that they come out at full
        // health shows that the burst restores their health.
        FwipGameTests.test("dart/food_chain_dart_burst_on_death", h -> {
            DartTestKit.seed(406L);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            for (int i = 0; i < 2; i++) {
                Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false);
                c.setHealth(1.0F);
                h.assertTrue(d.store(h.getLevel(), cow, c), "could not swallow");
            }
            // Right after storing, neither chicken may remain as an entity, so the two found after
            // the death must be the released ones.
            h.assertTrue(all(h, Chicken.class).isEmpty(), "swallowed chickens are still in the world");
            cow.kill(h.getLevel());

            // Two ticks after the kill, exactly two chickens must be back, every one alive and at
            // maximum health, and the belly record must be gone.
            h.runAfterDelay(2, () -> {
                List<Chicken> out = all(h, Chicken.class);
                h.assertTrue(out.size() == 2, "2 chickens should burst out, found " + out.size());
                for (Chicken c : out) {
                    h.assertTrue(c.isAlive() && c.getHealth() == c.getMaxHealth(),
                            "burst out not at full health: " + c.getHealth());
                }
                h.assertTrue(FoodChainDart.belly(cow) == null, "the belly was not emptied");
                h.succeed();
            });
        });

        // The hunger effect is applied for only 10 ticks. After 20 ticks it has ended, but the
        // stored chicken, the 1.15 scale and persistence must all remain. The host must not
        // despawn while creatures are inside it.
        FwipGameTests.test("dart/food_chain_dart_keeps_after_hunger", h -> {
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            b(type).applyEffect(cow, null, 10, 1);
            d.store(h.getLevel(), cow, DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false));
            h.runAfterDelay(20, () -> {
                DartTestKit.assertEffect(h, cow, eff(type), false);
                h.assertTrue(FoodChainDart.meals(cow) == 1, "what it ate must stay inside after the hunger");
                DartTestKit.assertNear(h, cow.getScale(), 1.15, 0.001, "keeps its size while it holds a meal");
                h.assertTrue(cow.isPersistenceRequired(), "a host holding creatures must never despawn");
                h.succeed();
            });
        });

        // Round-trips a host holding two meals through its saved tag: save with id, discard,
        // restore and add back. One of the chickens has a custom name so that per-creature data
        // can be checked after the burst.
        FwipGameTests.test("dart/food_chain_dart_save_reload", h -> {
            DartTestKit.seed(408L);
            ServerLevel level = h.getLevel();
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            Chicken named = DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false);
            named.setCustomName(Component.literal("Nugget"));
            d.store(level, cow, named);
            d.store(level, cow, DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 4, false));

            CompoundTag saved = ItemsUtil.saveWithId(cow);
            cow.discard();
            // restore returns a plain Entity. The instanceof assertion reports a missing host with
            // a message before the cast below.
            Entity copy = ItemsUtil.restore(level, saved);
            h.assertTrue(copy instanceof Cow, "the host did not load back");
            ItemsUtil.addBack(level, copy);
            Cow back = (Cow) copy;

            h.assertTrue(FoodChainDart.meals(back) == 2, "the belly did not survive a save, got "
                    + FoodChainDart.meals(back));
            // Two meals give 1 + 2 × 0.15 = 1.30, and the restored host must show that scale
            // without having eaten again.
            DartTestKit.assertNear(h, back.getScale(), 1.30, 0.001, "the growth did not survive a save");
            // discard is what ends the original host here. If discarding let the meals out, the
            // chickens would exist both in the world and inside the saved tag.
            h.assertTrue(all(h, Chicken.class).isEmpty(), "a discard for a capture must not let them out "
                    + "(they would be copied)");

            back.kill(level);
            h.runAfterDelay(2, () -> {
                List<Chicken> out = all(h, Chicken.class);
                h.assertTrue(out.size() == 2, "2 chickens should come out of the reloaded host, found " + out.size());
                // The named chicken is matched by its custom name text after the burst, which
                // shows that full entity data, not just the type, is kept inside the belly.
                h.assertTrue(out.stream().anyMatch(c -> c.hasCustomName()
                        && c.getCustomName().getString().equals("Nugget")), "the named chicken lost its data");
                h.succeed();
            });
        });

        // A host that is itself pocketed keeps its belly. The host is an adult chicken and the
        // meal is a chicken aged -24000, a baby, so the meal is smaller than the host even though
        // both are the same species.
        FwipGameTests.test("dart/food_chain_dart_pocketed_host_keeps_belly", h -> {
            DartTestKit.seed(409L);
            ServerLevel level = h.getLevel();
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            try {
                Chicken host = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
                Chicken chick = DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false);
                chick.setAge(-24000);
                h.assertTrue(d.store(level, host, chick), "the chicken did not swallow the chick");

                // pocket returns the inventory slot that received the critter, and the assertion
                // treats a negative value as a refusal.
                int slot = InventoryEcosystemDart.get().pocket(level, host, p);
                h.assertTrue(slot >= 0, "the host could not be pocketed");
                h.assertTrue(all(h, Chicken.class).isEmpty(),
                        "pocketing the host let its meal out (it would exist twice)");

                // Recreates the host from the pocket stack at the structure's centre. The slot is
                // then emptied so that the host does not exist both as a stack and as an entity.
                Entity out = InventoryEcosystemDart.spawnFrom(level,
                        p.getInventory().getItem(slot), h.absoluteVec(new Vec3(8.5, 1.0, 8.5)));
                p.getInventory().setItem(slot, ItemStack.EMPTY);
                h.assertTrue(out instanceof Chicken c && FoodChainDart.meals(c) == 1,
                        "the host lost its meal in the pocket");
                ((Chicken) out).kill(level);
            } finally {
                DartTestKit.leave(h, p);
            }
            h.runAfterDelay(2, () -> {
                // Checked two ticks later, outside the try, because the player has already left. A
                // live baby chicken shows that the meal survived the pocket round trip.
                h.assertTrue(all(h, Chicken.class).stream().anyMatch(c -> c.isBaby() && c.isAlive()),
                        "the chick did not burst out");
                h.succeed();
            });
        });

        // The behaviour's trigger must return true and empty the belly at once: one chicken back
        // in the world, zero meals, and the living host back to a scale of 1.0.
        FwipGameTests.test("dart/food_chain_dart_trigger_bursts", h -> {
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            d.store(h.getLevel(), cow, DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false));
            h.assertTrue(b(type).trigger(cow), "trigger did not burst the belly");
            h.assertTrue(all(h, Chicken.class).size() == 1 && FoodChainDart.meals(cow) == 0,
                    "trigger: the chicken did not come out");
            DartTestKit.assertNear(h, cow.getScale(), 1.0, 0.001, "an emptied living host goes back to its size");
            h.succeed();
        });

        // A shot applies the effect, and one pull must cut its remaining time to about 35 percent.
        // pull() and assertReduced() hold the details.
        FwipGameTests.test("dart/food_chain_dart_pull_reduce", h -> {
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            DartTestKit.hit(h, type, cow);
            int before = left(cow, type);
            pull(h, cow, type);
            assertReduced(h, cow, type, before);
            h.succeed();
        });

        // The shared block, barbed, boss and player checks, registered for this type.
        FwipGameTests.test("dart/food_chain_dart_block", sticks(type));
        FwipGameTests.test("dart/food_chain_dart_barbed", barbed(type));
        FwipGameTests.test("dart/food_chain_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/food_chain_dart_player_immune", playerImmune(type));
    }

    // ------------------------------------------------------------------
    // DART: Inventory Ecosystem
    // ------------------------------------------------------------------

    private static void inventoryEcosystem() {
        // Builds the inventory ecosystem dart's tests. The behaviour singleton d supplies the
        // shrink, hop, fuse and release timings and the capture and refusal methods used below.
        DartType type = DartTypes.INVENTORY_ECOSYSTEM;
        InventoryEcosystemDart d = InventoryEcosystemDart.get();

        FwipGameTests.test("dart/inventory_ecosystem_dart_species_list", h -> {
            // The table is data: check the 10 that ship, and that lookups behave.
            List<CritterSpecies.Species> all = CritterSpecies.all(h.getLevel().getServer());
            h.assertTrue(all.size() == 10, "10 supported species, the data list has " + all.size());
            for (EntityType<?> t : List.of(EntityTypes.SHEEP, EntityTypes.CHICKEN, EntityTypes.RABBIT,
                    EntityTypes.ZOMBIE, EntityTypes.CREEPER)) {
                h.assertTrue(CritterSpecies.of(h.getLevel().getServer(), t) != null,
                        "missing species " + t.getDescriptionId());
            }
            h.succeed();
        });

        FwipGameTests.test("dart/inventory_ecosystem_dart", h -> {
            DartTestKit.seed(801L);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            // The real player is passed as the shooter and acts as the catcher, with the barbed
            // flag off. Right after the hit, the sheep must already be in its shrinking state.
            DartTestKit.hit(h, type, sheep, p, false);

            // If this early assertion fails, the delayed check below never runs, so the player
            // must be removed here before the exception is rethrown.
            try {
                h.assertTrue(d.isPocketing(sheep), "the sheep is not shrinking into the pocket");
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, p);
                throw ex;
            }

            // After the shrink time plus three ticks, the sheep must be gone and slot 0 must hold
            // the critter, since slot 0 is the first free slot of the player's empty inventory.
            // The stack's species component must be the sheep id, the stored entity type must be
            // sheep, and the count must be exactly one.
            h.runAfterDelay(d.shrinkTicks.i() + 3, () -> {
                try {
                    h.assertTrue(sheep.isRemoved(), "the sheep did not leave the world");
                    ItemStack s = p.getInventory().getItem(0);
                    h.assertTrue(PocketCritterItem.isCritter(s), "no Pocket Critter in the first free slot");
                    h.assertTrue(Identifier.withDefaultNamespace("sheep")
                            .equals(s.get(AbsurdItems.CRITTER_SPECIES.get())), "wrong sprite species");
                    h.assertTrue(PocketCritterItem.critter(s).entity().type() == EntityTypes.SHEEP,
                            "the critter is not the sheep");
                    h.assertTrue(critters(p) == 1, "exactly one critter");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // Checks the hop rules directly through d.hop. The critter sits in slot 13 with dirt in 14
        // and 22, so 12 is the only empty neighbour and the critter must move there as the same
        // stack object.
        FwipGameTests.test("dart/inventory_ecosystem_dart_hop", h -> {
            DartTestKit.seed(802L);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            try {
                Inventory inv = p.getInventory();
                ItemStack c = critter(EntityTypes.SHEEP);
                inv.setItem(13, c);
                inv.setItem(14, new ItemStack(Items.DIRT));
                inv.setItem(22, new ItemStack(Items.DIRT));
                d.hop(h.getLevel(), p, 13, c, PocketCritterItem.critter(c));
                h.assertTrue(inv.getItem(12) == c && inv.getItem(13).isEmpty(),
                        "the critter did not hop to the only empty neighbour");

                // Next the critter, now in slot 12, is boxed in by dirt in 11, 13 and 21. A hop
                // from there must leave it in place, and the critter count must stay at exactly
                // one.
                inv.setItem(13, new ItemStack(Items.DIRT));
                inv.setItem(11, new ItemStack(Items.DIRT));
                inv.setItem(21, new ItemStack(Items.DIRT));
                d.hop(h.getLevel(), p, 12, c, PocketCritterItem.critter(c));
                h.assertTrue(inv.getItem(12) == c, "a boxed-in critter must stay (it wriggles)");
                h.assertTrue(critters(p) == 1, "hops must never copy a critter");

                // Slot 0 must have exactly two neighbours, 27 and 1, in either order, matching
                // contains() below.
                int[] n0 = InventoryEcosystemDart.neighbours(0);
                h.assertTrue(n0.length == 2 && contains(n0, 27) && contains(n0, 1),
                        "slot 0's neighbours are 27 and 1");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // Picks a phase so that the critter's first hop falls 5 ticks from now. The phase is
        // floorMod(-hopAt, interval), which makes hopAt + phase a multiple of the interval. For
        // example, with an interval of 60 and a game time of 1000, hopAt is 1005, the phase is 15
        // and 1005 + 15 = 1020 = 17 × 60.
        FwipGameTests.test("dart/inventory_ecosystem_dart_hop_every_60", h -> {
            DartTestKit.seed(803L);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            ServerLevel level = h.getLevel();
            long hopAt = level.getGameTime() + 5;
            int phase = Math.floorMod(-hopAt, d.hopInterval.i());
            ItemStack c = PocketCritterItem.of(EntityTypes.CHICKEN, new CompoundTag(), phase);
            p.getInventory().setItem(20, c);

            // The test ticks the player's inventory itself on every test tick, and the timing
            // checks below rely on those ticks.
            h.onEachTick(() -> p.getInventory().tick());
            // At 3 ticks, which is before hopAt, the critter must still be in slot 20. A failure
            // here removes the player before rethrowing, because the later callback would
            // otherwise be the only cleanup.
            h.runAfterDelay(3, () -> {
                try {
                    h.assertTrue(p.getInventory().getItem(20) == c, "hopped before its time");
                } catch (RuntimeException ex) {
                    DartTestKit.leave(h, p);
                    throw ex;
                }
            });
            // At 8 ticks, which is after hopAt, slot 20 must be empty, and the critter count must
            // still be one, so the hop neither lost nor copied the critter.
            h.runAfterDelay(8, () -> {
                try {
                    h.assertTrue(p.getInventory().getItem(20).isEmpty(), "did not hop on its tick");
                    h.assertTrue(critters(p) == 1, "the hop lost or copied the critter");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        FwipGameTests.test("dart/inventory_ecosystem_dart_eats", h -> {
            DartTestKit.seed(804L);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            try {
                // Each row pairs a critter species with a food it should eat. Every case starts
                // from a cleared inventory with the critter in slot 10 and five of the food in
                // slot 11, calls landed, and expects exactly one item eaten, leaving 4.
                Object[][] cases = {
                        {EntityTypes.SHEEP, Items.WHEAT}, {EntityTypes.CHICKEN, Items.WHEAT_SEEDS},
                        {EntityTypes.RABBIT, Items.CARROT}, {EntityTypes.ZOMBIE, Items.BEEF},
                        {EntityTypes.PIG, Items.POTATO}, {EntityTypes.COW, Items.WHEAT},
                        {EntityTypes.FOX, Items.SWEET_BERRIES}, {EntityTypes.CAT, Items.COD},
                        {EntityTypes.FROG, Items.SLIME_BALL},
                };
                Inventory inv = p.getInventory();
                for (Object[] c : cases) {
                    inv.clearContent();
                    ItemStack cr = critter((EntityType<?>) c[0]);
                    inv.setItem(10, cr);
                    inv.setItem(11, new ItemStack((Item) c[1], 5));
                    d.landed(h.getLevel(), p, 10, cr);
                    h.assertTrue(inv.getItem(11).getCount() == 4, ((EntityType<?>) c[0]).getDescriptionId()
                            + " did not eat 1 " + BuiltInRegistries.ITEM.getKey((Item) c[1])
                            + " (" + inv.getItem(11).getCount() + " left)");
                }
                // A food the critter does not eat stays untouched.
                inv.clearContent();
                ItemStack sheep = critter(EntityTypes.SHEEP);
                inv.setItem(10, sheep);
                inv.setItem(11, new ItemStack(Items.CARROT, 5));
                d.landed(h.getLevel(), p, 10, sheep);
                h.assertTrue(inv.getItem(11).getCount() == 5, "a sheep ate a carrot");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // A creeper critter lands in slot 20 beside TNT in slot 21. landed must light it at once:
        // the critter record and the stack's hissing component must both be set, and the fuse must
        // end exactly fuseTicks after the current game time.
        FwipGameTests.test("dart/inventory_ecosystem_dart_creeper", h -> {
            DartTestKit.seed(805L);
            ServerLevel level = h.getLevel();
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            Inventory inv = p.getInventory();
            ItemStack c = critter(EntityTypes.CREEPER);
            inv.setItem(20, c);
            inv.setItem(21, new ItemStack(Items.TNT, 3));

            d.landed(level, p, 20, c);
            // The carrier's health is read after lighting but before the fuse ends, so any later
            // drop is caused by the explosion.
            float hp = p.getHealth();
            try {
                h.assertTrue(PocketCritterItem.critter(c).hissing() && c.has(AbsurdItems.CRITTER_HISSING.get()),
                        "the creeper did not start hissing");

                long due = PocketCritterItem.critter(c).fuseEnd();
                h.assertTrue(due - level.getGameTime() == d.fuseTicks.i(), "fuse should be 60");
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, p);
                throw ex;
            }

            // At half the fuse, tickCritter is called directly and the creeper must still be in
            // its slot.
            h.runAfterDelay(d.fuseTicks.i() / 2, () -> {
                try {
                    d.tickCritter(level, p, c);
                    h.assertTrue(inv.getItem(20) == c, "exploded too early");
                } catch (RuntimeException ex) {
                    DartTestKit.leave(h, p);
                    throw ex;
                }
            });
            // One tick after the fuse ends, a direct tickCritter must set off the blast. The slot
            // and the TNT stack must be empty, the carrier must be hurt, both smooth stone floor
            // blocks near the player must be intact, no creeper entity may be left, and no TNT may
            // be dropped on the ground.
            h.runAfterDelay(d.fuseTicks.i() + 1, () -> {
                try {
                    d.tickCritter(level, p, c);
                    h.assertTrue(inv.getItem(20).isEmpty(), "the creeper did not pop out");
                    h.assertTrue(inv.getItem(21).isEmpty(), "the TNT stack was not destroyed");
                    h.assertTrue(p.getHealth() < hp, "the explosion did not go off beside its carrier");
                    h.assertTrue(level.getBlockState(h.absolutePos(new BlockPos(8, 0, 8))).is(Blocks.SMOOTH_STONE)
                            && level.getBlockState(h.absolutePos(new BlockPos(9, 0, 8))).is(Blocks.SMOOTH_STONE),
                            "the explosion broke blocks");
                    h.assertTrue(all(h, Creeper.class).isEmpty(), "the creeper survived its own explosion");
                    h.assertTrue(itemsOf(h, Items.TNT) == 0, "the TNT was dropped instead of destroyed");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // Gunpowder in slot 19, beside the creeper, lights it. The stack is then moved to slot 30
        // before the fuse ends, and it must still hold all 7 gunpowder after the explosion.
        FwipGameTests.test("dart/inventory_ecosystem_dart_creeper_stack_saved", h -> {
            DartTestKit.seed(806L);
            ServerLevel level = h.getLevel();
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            Inventory inv = p.getInventory();
            ItemStack c = critter(EntityTypes.CREEPER);
            inv.setItem(20, c);
            inv.setItem(19, new ItemStack(Items.GUNPOWDER, 7));

            d.landed(level, p, 20, c);
            try {
                h.assertTrue(PocketCritterItem.critter(c).hissing(), "gunpowder did not light it");
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, p);
                throw ex;
            }

            // The stack moves away while the creeper burns.
            inv.setItem(30, inv.getItem(19));
            inv.setItem(19, ItemStack.EMPTY);

            h.runAfterDelay(d.fuseTicks.i() + 1, () -> {
                try {
                    d.tickCritter(level, p, c);
                    h.assertTrue(inv.getItem(20).isEmpty(), "the creeper did not pop out");
                    h.assertTrue(inv.getItem(30).is(Items.GUNPOWDER) && inv.getItem(30).getCount() == 7,
                            "a stack moved away was destroyed");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // A sheep with a custom name, shorn wool and 3 health is pocketed. The stack is copied out
        // and the slot emptied, and the player leaves before the copy is dropped as a loose item.
        // Within 3 ticks the item must be gone and exactly one sheep must exist with the same
        // name, shorn state and health.
        FwipGameTests.test("dart/inventory_ecosystem_dart_drop_releases", h -> {
            DartTestKit.seed(807L);
            // Pocket a sheep, then drop the critter as an item.
            Sheep src = DartTestKit.mob(h, EntityTypes.SHEEP, 3, 3, false);
            src.setCustomName(Component.literal("Dolly"));
            src.setSheared(true);
            src.setHealth(3.0F);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            ItemStack stack;
            try {
                int slot = d.pocket(h.getLevel(), src, p);
                stack = p.getInventory().getItem(slot).copy();
                p.getInventory().setItem(slot, ItemStack.EMPTY);
            } finally {
                DartTestKit.leave(h, p);
            }

            ItemEntity dropped = item(h, stack, 8.5, 1.0, 8.5);

            h.runAfterDelay(3, () -> {
                h.assertTrue(dropped.isRemoved(), "the dropped critter did not come out");
                List<Sheep> sheep = all(h, Sheep.class);
                h.assertTrue(sheep.size() == 1, "one sheep should be let out, found " + sheep.size());
                Sheep s = sheep.get(0);
                h.assertTrue(s.hasCustomName() && s.getCustomName().getString().equals("Dolly")
                        && s.isSheared(), "the sheep lost its data");
                DartTestKit.assertNear(h, s.getHealth(), 3.0, 0.01, "its health");
            });
            // After releaseGrowTicks plus 5 ticks, the released sheep must be back at a scale of
            // 1.0.
            h.runAfterDelay(d.releaseGrowTicks.i() + 5, () -> {
                Sheep s = all(h, Sheep.class).get(0);
                DartTestKit.assertNear(h, s.getScale(), 1.0, 0.001, "released at full size");
                h.succeed();
            });
        });

        // Two real players throw copies of the same pocketed sheep. Both face +z at yaw 0. q has a
        // stone wall three blocks wide and two high one block ahead of it, while p throws into
        // open space.
        FwipGameTests.test("dart/inventory_ecosystem_dart_thrown_release_clear_of_thrower", h -> {
            DartTestKit.seed(815L);
            Sheep src = DartTestKit.mob(h, EntityTypes.SHEEP, 3, 3, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
            ServerPlayer q = DartTestKit.realPlayer(h, 10.5, 2.5);
            try {
                int slot = d.pocket(h.getLevel(), src, p);
                ItemStack stack = p.getInventory().getItem(slot).copy();
                p.getInventory().setItem(slot, ItemStack.EMPTY);
                ItemStack copy = stack.copy();
                // Both face +z; a stone wall stands right in front of q.
                p.snapTo(p.getX(), p.getY(), p.getZ(), 0.0F, 0.0F);
                q.snapTo(q.getX(), q.getY(), q.getZ(), 0.0F, 0.0F);
                // The wall is centred on q's x and spans x − 1 to x + 1, at feet and head height,
                // directly in front of q.
                BlockPos wall = BlockPos.containing(q.getX(), q.getY(), q.getZ() + 1.0);
                for (int dx = -1; dx <= 1; dx++) {
                    h.getLevel().setBlockAndUpdate(wall.east(dx), Blocks.STONE.defaultBlockState());
                    h.getLevel().setBlockAndUpdate(wall.east(dx).above(), Blocks.STONE.defaultBlockState());
                }
                // The true argument throws the stack forward the way a player throw does, rather
                // than letting it fall at the player's feet.
                p.drop(stack, true, Prediction.SERVER_ONLY);
                q.drop(copy, true, Prediction.SERVER_ONLY);
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, q);
                throw ex;
            }

            h.runAfterDelay(3, () -> {
                try {
                    List<Sheep> sheep = all(h, Sheep.class);
                    h.assertTrue(sheep.size() == 2, "both thrown critters should come out, found " + sheep.size());
                    // Each released sheep is matched to the thrower it is closest to, which works
                    // because the two players stand 8 blocks apart on x.
                    Sheep ahead = sheep.stream()
                            .min(Comparator.comparingDouble(s -> s.distanceToSqr(p)))
                            .orElseThrow();
                    Sheep walled = sheep.stream()
                            .min(Comparator.comparingDouble(s -> s.distanceToSqr(q)))
                            .orElseThrow();

                    // The open-air release must not overlap its thrower and must land more than
                    // 0.6 blocks ahead on z. The walled release must stay short of q's z + 1,
                    // which is the wall's face.
                    h.assertFalse(ahead.getBoundingBox().intersects(p.getBoundingBox()),
                            "the critter grew back inside its thrower");
                    h.assertTrue(ahead.getZ() > p.getZ() + 0.6,
                            "it should come out ahead of the thrower, at z " + ahead.getZ());
                    h.assertTrue(walled.getZ() < q.getZ() + 1.0, "it must not come out beyond the wall: at "
                            + walled.position() + ", its thrower at " + q.position()
                            + ", the other one at " + ahead.position());
                } finally {
                    DartTestKit.leave(h, p);
                    DartTestKit.leave(h, q);
                }
                h.succeed();
            });
        });

        // Three critters are already held, in slots 3, 4 and 40. Slot 40 is the offhand slot of
        // the vanilla inventory, so the count includes it. A hit on a fourth mob must then be
        // refused: the sheep must stay and the count must stay at 3.
        FwipGameTests.test("dart/inventory_ecosystem_dart_max_3", h -> {
            DartTestKit.seed(808L);
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            p.getInventory().setItem(3, critter(EntityTypes.CHICKEN));
            p.getInventory().setItem(4, critter(EntityTypes.PIG));
            p.getInventory().setItem(40, critter(EntityTypes.FROG));

            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            DartTestKit.hit(h, type, sheep, p, false);
            h.runAfterDelay(d.shrinkTicks.i() + 3, () -> {
                try {
                    h.assertTrue(!sheep.isRemoved(), "a 4th critter was taken");
                    h.assertTrue(critters(p) == 3, "max 3 critters");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // Slots 0 to 35, the hotbar and the main grid, are all filled with dirt before the hit.
        // The sheep must stay alive in the world, and no critter may appear in the inventory or on
        // the ground.
        FwipGameTests.test("dart/inventory_ecosystem_dart_full_inventory", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            for (int i = 0; i < 36; i++) {
                p.getInventory().setItem(i, new ItemStack(Items.DIRT));
            }
            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            DartTestKit.hit(h, type, sheep, p, false);
            h.runAfterDelay(d.shrinkTicks.i() + 3, () -> {
                try {
                    h.assertTrue(!sheep.isRemoved() && sheep.isAlive(),
                            "a full inventory swallowed the sheep");
                    h.assertTrue(critters(p) == 0 && itemsOf(h, AbsurdItems.POCKET_CRITTER.get()) == 0,
                            "a critter was made without room");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // The inventory fills up after the hit, while the sheep is already shrinking. At the end
        // of the shrink the sheep must stay in the world and be back at a scale of 1.0.
        FwipGameTests.test("dart/inventory_ecosystem_dart_room_lost_mid_shrink", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            DartTestKit.hit(h, type, sheep, p, false);
            for (int i = 0; i < 36; i++) {
                p.getInventory().setItem(i, new ItemStack(Items.DIRT));
            }
            h.runAfterDelay(d.shrinkTicks.i() + 3, () -> {
                try {
                    h.assertTrue(!sheep.isRemoved(), "the sheep vanished though the inventory filled up");
                    DartTestKit.assertNear(h, sheep.getScale(), 1.0, 0.001, "the refused sheep kept its shrink");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // The catcher leaves right after the hit. The capture must then fail: the sheep must stay
        // alive and return to a scale of 1.0.
        FwipGameTests.test("dart/inventory_ecosystem_dart_catcher_leaves", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            DartTestKit.hit(h, type, sheep, p, false);
            DartTestKit.leave(h, p);
            h.runAfterDelay(d.shrinkTicks.i() + 3, () -> {
                h.assertTrue(!sheep.isRemoved() && sheep.isAlive(),
                        "the sheep vanished though its catcher left");
                DartTestKit.assertNear(h, sheep.getScale(), 1.0, 0.001, "the sheep kept its shrink");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/inventory_ecosystem_dart_refusals", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 2.0);
            try {
                // refusal returns null when the target fits, or a reason code. A 0.9-wide sheep
                // under a temporary 0.5 width limit gives "too_big". With the limit restored it
                // gives null.
                Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false); // 0.9 wide
                withConfig(d.maxHitboxWidth, 0.5,
                        () -> h.assertTrue("too_big".equals(d.refusal(sheep, p)),
                                "a 0.9-wide sheep fit a 0.5 limit"));
                h.assertTrue(d.refusal(sheep, p) == null, "a sheep should fit");

                // Unsupported species only need a non-null reason, while a mob shooter must give
                // the specific "no_catcher" code.
                h.assertTrue(d.refusal(DartTestKit.mob(h, EntityTypes.SPIDER, 4, 8, false), p) != null,
                        "a spider is not a supported species");

                h.assertTrue("no_catcher".equals(d.refusal(sheep,
                        DartTestKit.mob(h, EntityTypes.SKELETON, 4, 4, false))), "a mob shooter has no pockets");

                // A cat tamed by another player must give "someone_elses_pet". A cat tamed by the
                // catcher itself must give null.
                Cat stray = DartTestKit.mob(h, EntityTypes.CAT, 12, 8, false);
                stray.tame(DartTestKit.player(h, GameType.SURVIVAL));
                h.assertTrue("someone_elses_pet".equals(d.refusal(stray, p)), "took someone else's pet");

                Cat mine = DartTestKit.mob(h, EntityTypes.CAT, 12, 4, false);
                mine.tame(p);
                h.assertTrue(d.refusal(mine, p) == null, "your own pet should fit your pocket");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // A real shot fired from 4.5 blocks away on x at the sheep's centre, with p as owner.
        // Pickup is allowed on the dart so that it can become a ground item. The case passes once
        // the dart is gone, exactly one dart item lies in the arena, and nothing is stuck in the
        // sheep. The player leaves on the poll where these checks pass.
        FwipGameTests.test("dart/inventory_ecosystem_dart_dart_drops", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.0, 8.0);
            Sheep sheep = DartTestKit.mob(h, EntityTypes.SHEEP, 8, 8, false);
            Vec3 from = h.absoluteVec(new Vec3(3.5, 1.6, 8.5));
            DartEntity dart = DartShots.fireAt(h.getLevel(), from, sheep.getBoundingBox().getCenter(), p,
                    new ItemStack(FwipItems.dart(type)), false, 2.0);
            // Allow pickup so a "dropped where it hit" assertion has something to find.
            dart.pickup = AbstractArrow.Pickup.ALLOWED;

            h.succeedWhen(() -> {
                h.assertTrue(dart.isRemoved(), "the dart is still flying");
                h.assertTrue(itemsOf(h, FwipItems.dart(type)) == 1, "the dart must drop where it hit (it can't "
                        + "stay in a vanishing mob)");
                h.assertTrue(StuckDarts.list(sheep).isEmpty(), "the dart stuck in the shrinking sheep");
                DartTestKit.leave(h, p);
            });
        });

        FwipGameTests.test("dart/inventory_ecosystem_dart_block", sticks(type));
        // The pull rule of this type must be NONE, so no pull-reduction case is registered for it.
        FwipGameTests.test("dart/inventory_ecosystem_dart_pull_none", h -> {
            h.assertTrue(type.pullRule() == PullRule.NONE, "Pull: None");
            h.succeed();
        });
        FwipGameTests.test("dart/inventory_ecosystem_dart_barbed", barbed(type));
        FwipGameTests.test("dart/inventory_ecosystem_dart_boss_immune", bossImmune(type));
        // A variant of the player-immunity check, because capture needs a player shooter. A real
        // player shoots another real player, and no critter may reach the shooter while the target
        // stays in the world.
        FwipGameTests.test("dart/inventory_ecosystem_dart_player_immune", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            try {
                DartTestKit.hit(h, type, p, shooter, false);
                h.assertTrue(critters(shooter) == 0 && !p.isRemoved(), "a player was pocketed");
            } finally {
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, shooter);
            }
            h.succeed();
        });
    }

    /**
     * Linear membership test on an int array, used for the neighbour checks.
     */
    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // DART: Loot Goblin
    // ------------------------------------------------------------------

    private static void lootGoblin() {
        // Builds the loot goblin dart's tests. The behaviour singleton d supplies animate,
        // findItem and the lifetime and collapse timings.
        DartType type = DartTypes.LOOT_GOBLIN;
        LootGoblinDart d = LootGoblinDart.get();

        // A real shot with no owner, fired from 3 blocks along −x towards a point 0.12 above the
        // floor-level spot where the diamonds lie. Once the dart is gone, the stack must have
        // turned into exactly one goblin that hoards the 3 diamonds, looks like a diamond, and
        // carries the dart stuck in it.
        FwipGameTests.test("dart/loot_goblin_dart", h -> {
            DartTestKit.seed(1301L);
            ItemEntity diamonds = item(h, new ItemStack(Items.DIAMOND, 3), 8.5, 1.0, 8.5);
            // The shot is aimed straight at where the stack lies.
            Vec3 from = h.absoluteVec(new Vec3(5.5, 1.5, 8.5));
            Vec3 to = h.absoluteVec(new Vec3(8.5, 1.12, 8.5));
            DartEntity dart = DartShots.fireAt(h.getLevel(), from, to, null,
                    new ItemStack(FwipItems.dart(type)), false, 2.0);

            h.succeedWhen(() -> {
                h.assertTrue(dart.isRemoved(), "the dart is still flying");
                h.assertTrue(diamonds.isRemoved(), "the dart did not hit the dropped item");
                List<LootGoblinEntity> g = all(h, LootGoblinEntity.class);
                h.assertTrue(g.size() == 1, "one Loot Goblin should sprout, found " + g.size());
                LootGoblinEntity goblin = g.get(0);
                h.assertTrue(goblin.hoard().size() == 1 && goblin.hoard().get(0).is(Items.DIAMOND)
                        && goblin.hoard().get(0).getCount() == 3, "the goblin is not the 3 diamonds");
                h.assertTrue(goblin.bodyItem().is(Items.DIAMOND), "the goblin does not look like its item");
                h.assertTrue(StuckDarts.list(goblin).size() == 1, "the dart is not stuck in the goblin");
            });
        });

        // Tests findItem without firing anything. A path that falls from 2.2 to 1.0 on y and moves
        // from z 7.9 to 8.4 ends inside the gold stack at (8.5, 1.0, 8.5) and must return that
        // item. A path near (2.5, 2.5) finds nothing.
        FwipGameTests.test("dart/loot_goblin_dart_item_in_block_landing", h -> {
            // A path ending inside the dropped item finds it; one far from it does not.
            ServerLevel level = h.getLevel();
            ItemEntity gold = item(h, new ItemStack(Items.GOLD_INGOT, 2), 8.5, 1.0, 8.5);
            Vec3 a = h.absoluteVec(new Vec3(8.5, 2.2, 7.9));
            Vec3 bb = h.absoluteVec(new Vec3(8.5, 1.0, 8.4));
            LootGoblinDart.Hit hit = d.findItem(level, a, bb);
            h.assertTrue(hit != null && hit.item() == gold, "a dart landing in a dropped item did not find it");
            h.assertTrue(d.findItem(level, h.absoluteVec(new Vec3(2.5, 3.5, 2.5)),
                    h.absoluteVec(new Vec3(2.5, 1.0, 3.0))) == null,
                    "found an item far from the dart's path");
            h.succeed();
        });

        FwipGameTests.test("dart/loot_goblin_dart_grabs", h -> {
            DartTestKit.seed(1303L);
            ServerLevel level = h.getLevel();
            // animate turns the diamond stack into a goblin directly, with null as the last
            // argument. Three other stacks lie at distances between about 3 and 4 blocks.
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.DIAMOND), 8.5, 1.0, 8.5), null);
            h.assertTrue(g != null, "no goblin");
            // Three more stacks around it to grab.
            item(h, new ItemStack(Items.IRON_INGOT, 5), 11.5, 1.0, 8.5);
            item(h, new ItemStack(Items.GOLD_INGOT, 2), 8.5, 1.0, 12.5);
            item(h, new ItemStack(Items.COAL, 9), 5.5, 1.0, 6.5);

            Vec3 start = g.position();
            h.succeedWhen(() -> {
                // Polls until all three are grabbed. The failure message records distance moved,
                // life state, navigation, fleeing state and whether a player is within 12 blocks,
                // so a stalled run shows why it stalled.
                h.assertTrue(g.grabbedStacks() == 3, "grabbed " + g.grabbedStacks() + " of 3 stacks"
                        + " (moved " + g.position().distanceTo(start) + ", alive " + g.isAlive()
                        + ", removed " + g.isRemoved() + ", nav done " + g.getNavigation().isDone()
                        + ", fleeing " + g.fleeing() + ", player near "
                        + (h.getLevel().getNearestPlayer(g, 12.0) != null) + ")");
                // Three grabs give a scale of 1 + 3 × 0.05 = 1.15 and a maximum health of 6 + 3 =
                // 9. None of the three loot items may remain on the ground.
                DartTestKit.assertNear(h, g.getScale(), 1.15, 0.001, "+5% size per stack");
                DartTestKit.assertNear(h, g.getMaxHealth(), 9.0, 0.001, "6 health + 1 per stack");
                h.assertTrue(itemsOf(h, Items.IRON_INGOT) + itemsOf(h, Items.GOLD_INGOT)
                        + itemsOf(h, Items.COAL) == 0, "loot left on the ground");
            });
        });

        // Checks the starting stats first: a base movement speed of 0.35 and 6 maximum health.
        FwipGameTests.test("dart/loot_goblin_dart_stats", h -> {
            ServerLevel level = h.getLevel();
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.STICK), 8.5, 1.0, 8.5), null);
            DartTestKit.assertNear(h, g.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), 0.35, 1e-6, "speed 0.35");
            DartTestKit.assertNear(h, g.getMaxHealth(), 6.0, 1e-6, "6 health");

            // Twenty-five direct grabs would give a scale of 1 + 25 × 0.05 = 2.25, so the expected
            // 2.0 shows the cap. Health has no cap: maximum health is 6 + 25 = 31, and current
            // health also reaches 31, so every grab adds to both.
            for (int i = 0; i < 25; i++) {
                g.grab(level, item(h, new ItemStack(Items.COBBLESTONE), 3.5, 1.0, 3.5));
            }
            DartTestKit.assertNear(h, g.getScale(), 2.0, 0.001, "size caps at x2");
            DartTestKit.assertNear(h, g.getMaxHealth(), 31.0, 0.001, "6 + 25 health");
            DartTestKit.assertNear(h, g.getHealth(), 31.0, 0.001, "each grab adds its health point");
            h.succeed();
        });

        FwipGameTests.test("dart/loot_goblin_dart_flees", h -> {
            DartTestKit.seed(1305L);
            // The player stands 3 blocks from the item along −z. After 60 ticks the goblin must be
            // more than 2 blocks further from the player than it started.
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 5.5);
            LootGoblinEntity g = d.animate(h.getLevel(),
                    item(h, new ItemStack(Items.APPLE), 8.5, 1.0, 8.5), null);
            double d0 = g.distanceTo(p);
            h.runAfterDelay(60, () -> {
                try {
                    h.assertTrue(g.distanceTo(p) > d0 + 2.0, "the goblin did not run from the player ("
                            + d0 + " -> " + g.distanceTo(p) + ")");
                } finally {
                    DartTestKit.leave(h, p);
                }
                h.succeed();
            });
        });

        // The goblin holds its body of 3 diamonds plus 5 iron and 2 gold. A lethal player attack
        // must drop all of it back at the original counts, plus between 1 and 3 emeralds.
        FwipGameTests.test("dart/loot_goblin_dart_killed_by_player", h -> {
            DartTestKit.seed(1306L);
            ServerLevel level = h.getLevel();
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.DIAMOND, 3), 8.5, 1.0, 8.5), null);
            g.grab(level, item(h, new ItemStack(Items.IRON_INGOT, 5), 3.5, 1.0, 3.5));
            g.grab(level, item(h, new ItemStack(Items.GOLD_INGOT, 2), 3.5, 1.0, 4.5));

            Player killer = DartTestKit.player(h, GameType.SURVIVAL);
            g.hurtServer(level, level.damageSources().playerAttack(killer), 1000.0F);

            h.runAfterDelay(2, () -> {
                h.assertTrue(!g.isAlive(), "still alive");
                h.assertTrue(itemsOf(h, Items.DIAMOND) == 3 && itemsOf(h, Items.IRON_INGOT) == 5
                        && itemsOf(h, Items.GOLD_INGOT) == 2, "not everything came back: "
                        + itemsOf(h, Items.DIAMOND) + "/" + itemsOf(h, Items.IRON_INGOT) + "/"
                        + itemsOf(h, Items.GOLD_INGOT));
                int em = itemsOf(h, Items.EMERALD);
                h.assertTrue(em >= 1 && em <= 3, "1 to 3 emeralds for a kill, got " + em);
                h.succeed();
            });
        });

        // The same death from generic damage must return every hoarded item but give no emeralds,
        // so emeralds depend on the killer being a player.
        FwipGameTests.test("dart/loot_goblin_dart_other_death", h -> {
            ServerLevel level = h.getLevel();
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.DIAMOND, 2), 8.5, 1.0, 8.5), null);
            g.grab(level, item(h, new ItemStack(Items.BONE, 4), 3.5, 1.0, 3.5));
            g.hurtServer(level, level.damageSources().generic(), 1000.0F);
            h.runAfterDelay(2, () -> {
                h.assertTrue(itemsOf(h, Items.DIAMOND) == 2 && itemsOf(h, Items.BONE) == 4,
                        "items lost on a death not by a player");
                h.assertTrue(itemsOf(h, Items.EMERALD) == 0, "emeralds without a player's kill");
                h.succeed();
            });
        });

        // The goblin's lifetime must start at the configured value, which the message gives as
        // 2400. It is then cut to 3 ticks, so collapse must have begun by tick 4, and the goblin
        // must be removed within the collapse time plus 8 ticks. Every item must drop, with no
        // emeralds.
        FwipGameTests.test("dart/loot_goblin_dart_collapses", h -> {
            ServerLevel level = h.getLevel();
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.DIAMOND, 2), 8.5, 1.0, 8.5), null);
            g.grab(level, item(h, new ItemStack(Items.BONE, 4), 3.5, 1.0, 3.5));

            h.assertTrue(g.lifetime() == d.lifetime.i(), "lifetime 2400");
            g.setLifetime(3);
            h.runAfterDelay(4, () -> h.assertTrue(g.collapseAge() >= 0,
                    "it did not start collapsing when its time ran out"));
            h.runAfterDelay(d.collapseTicks.i() + 8, () -> {
                h.assertTrue(g.isRemoved(), "the collapsed goblin is still there");
                h.assertTrue(itemsOf(h, Items.DIAMOND) == 2 && itemsOf(h, Items.BONE) == 4,
                        "the collapse lost items");
                h.assertTrue(itemsOf(h, Items.EMERALD) == 0, "a collapse gives no emeralds");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/loot_goblin_dart_save_reload", h -> {
            ServerLevel level = h.getLevel();
            LootGoblinEntity g = d.animate(level,
                    item(h, new ItemStack(Items.DIAMOND, 2), 8.5, 1.0, 8.5), null);
            g.grab(level, item(h, new ItemStack(Items.BONE, 4), 3.5, 1.0, 3.5));

            // Saves the goblin, then discards it. The body diamonds must not drop on discard,
            // because they also live in the saved tag and would then exist twice.
            CompoundTag saved = ItemsUtil.saveWithId(g);
            g.discard();
            h.assertTrue(itemsOf(h, Items.DIAMOND) == 0,
                    "a discard dropped the items (a capture would copy them)");

            Entity back = ItemsUtil.restore(level, saved);
            // The hoard holds two stacks, the body and the bone, but grabbedStacks is 1, so the
            // animated body is not counted as a grab. One grab gives a scale of 1.05.
            h.assertTrue(back instanceof LootGoblinEntity lg && lg.hoard().size() == 2
                    && lg.grabbedStacks() == 1, "the hoard did not survive a save");
            ItemsUtil.addBack(level, back);
            LootGoblinEntity lg = (LootGoblinEntity) back;
            DartTestKit.assertNear(h, lg.getScale(), 1.05, 0.001, "its size did not survive a save");

            // Killing the restored goblin must drop both the diamonds and the bones, which shows
            // that the reloaded hoard is the one that drops.
            lg.hurtServer(level, level.damageSources().generic(), 1000.0F);
            h.runAfterDelay(2, () -> {
                h.assertTrue(itemsOf(h, Items.DIAMOND) == 2 && itemsOf(h, Items.BONE) == 4,
                        "the reloaded goblin lost items");
                h.succeed();
            });
        });

        // On a living mob this dart must only deal its impact damage and create no goblin.
        FwipGameTests.test("dart/loot_goblin_dart_on_mob", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            DartTestKit.hit(h, type, pig);
            h.assertTrue(pig.getHealth() < hp && all(h, LootGoblinEntity.class).isEmpty(),
                    "on a mob it is only the impact");
            h.succeed();
        });

        FwipGameTests.test("dart/loot_goblin_dart_block", sticks(type));
        FwipGameTests.test("dart/loot_goblin_dart_pull_none", h -> {
            h.assertTrue(type.pullRule() == PullRule.NONE, "Pull: None");
            h.succeed();
        });
        FwipGameTests.test("dart/loot_goblin_dart_barbed", barbed(type));
        FwipGameTests.test("dart/loot_goblin_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/loot_goblin_dart_player_immune", playerImmune(type));
    }

    // ------------------------------------------------------------------
    // DART: Knockback Bank
    // ------------------------------------------------------------------

    /** Stand a player in front of the counter's button and punch it. */
    private static void punchButton(GameTestHelper h, BankCounterEntity counter, Player p) {
        // Places the player's eye 1.6 blocks out from the button, along the counter's facing
        // direction at pitch 0, and 0.5 blocks above it. The look vector is turned into angles:
        // the yaw is atan2(z, x) in degrees minus 90, and the pitch is negated because a positive
        // pitch looks down. For example, a look of (1, 0, 0) gives yaw −90, which faces +x.
        // 57.295776 is degrees per radian. The punch is then delivered as a player attack of 1
        // damage.
        Vec3 btn = counter.buttonCentre();
        Vec3 front = Vec3.directionFromRotation(0, counter.getYRot());
        Vec3 eye = btn.add(front.scale(1.6)).add(0, 0.5, 0);
        Vec3 look = btn.subtract(eye).normalize();
        float yaw = (float) (Mth.atan2(look.z, look.x) * 57.295776F) - 90.0F;
        float pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * 57.295776F);
        look(p, eye, yaw, pitch);
        counter.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 1.0F);
    }

    private static void look(Player p, Vec3 eye, float yaw, float pitch) {
        // snapTo takes the feet position, so the eye height is subtracted from the eye point. Both
        // the current and the previous head yaw are set to the body yaw, so the head and body face
        // the same way.
        p.snapTo(eye.x, eye.y - p.getEyeHeight(), eye.z, yaw, pitch);
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
    }

    private static void knockbackBank() {
        // Builds the knockback bank dart's tests. From the numbers below, each unit of knockback
        // strength deposits 8 blocks: 0.5 strength shows a balance of 4.0. Vanilla
        // knockback(strength, x, z) pushes away from (x, z), so x = −1 deposits towards +x.
        DartType type = DartTypes.KNOCKBACK_BANK;
        KnockbackBankDart d = KnockbackBankDart.get();

        // A real hit opens the bank for 600 ticks and creates both the counter and the account.
        // The counter's horizontal distance from the zombie must be more than half the zombie's
        // width, so it stands outside the body, and less than 2.5 blocks.
        FwipGameTests.test("dart/knockback_bank_dart", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, z);

            h.assertTrue(left(z, type) == 600, "open for 600, got " + left(z, type));
            BankCounterEntity c = BankCounterEntity.of(z);
            h.assertTrue(c != null && KnockbackBankDart.account(z) != null, "no counter or no account");

            double gap = Math.sqrt(Math.pow(c.getX() - z.getX(), 2) + Math.pow(c.getZ() - z.getZ(), 2));
            h.assertTrue(gap > z.getBbWidth() * 0.5 && gap < 2.5, "the counter is not beside the target (" + gap + ")");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_deposits", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);

            // Real knockback now lands in the vault instead of on the body.
            z.setDeltaMovement(Vec3.ZERO);
            z.knockback(0.5, 1.0, 0.0, level.damageSources().generic(), 1.0F);

            h.assertTrue(z.getDeltaMovement().horizontalDistance() < 1e-6, "the knockback was applied instead of deposited");
            // A deposit of 0.5 strength is 0.5 × blocksPerKnockback, and the counter shows 4.0,
            // which matches a value of 8 for that setting.
            DartTestKit.assertNear(h, d.balanceBlocks(z), 0.5 * d.blocksPerKnockback.d(), 1e-6, "deposited balance");
            DartTestKit.assertNear(h, BankCounterEntity.of(z).balance(), 4.0, 0.0001, "the counter shows the balance");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_real_hits", h -> {
            ServerLevel level = h.getLevel();
            // A player on the zombie's −x side, facing +x, lands a real melee attack, then a dart
            // shot follows. Five ticks later the zombie must have moved less than 0.05 blocks, and
            // the account must record at least two deposits.
            Zombie z = DartTestKit.puller(h, EntityTypes.ZOMBIE, 8, 8);
            b(type).applyEffect(z, null, 600, 1);
            Player p = DartTestKit.player(h, GameType.SURVIVAL);

            // Stand on the zombie's -x side, facing it.
            look(p, new Vec3(z.getX() - 1.5, z.getEyeY(), z.getZ()), -90.0F, 0.0F);
            Vec3 at = z.position();
            p.attack(z);
            // Then a dart hit: a second deposit.
            DartTestKit.hit(h, type, z, p, false);

            h.runAfterDelay(5, () -> {
                h.assertTrue(z.position().distanceTo(at) < 0.05, "a hit knocked the banked zombie back");
                h.assertTrue(d.balanceBlocks(z) > 0.0, "the hits deposited nothing");
                h.assertTrue(KnockbackBankDart.account(z).deposits() >= 2, "each hit is a deposit");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/knockback_bank_dart_withdraw", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.puller(h, EntityTypes.ZOMBIE, 8, 3);
            b(type).applyEffect(z, null, 600, 1);
            // Two pushes of 0.5 towards +x make 8 blocks in the bank. The zombie is left 3 ticks
            // to settle on the floor, then its velocity is cleared before the button is punched.
            z.knockback(0.5, -1, 0, level.damageSources().generic(), 1.0F);
            z.knockback(0.5, -1, 0, level.damageSources().generic(), 1.0F);
            // Let it settle on the floor before withdrawing.
            h.runAfterDelay(3, () -> {
                h.assertTrue(z.onGround(), "the zombie is not standing on the floor");
                z.setDeltaMovement(Vec3.ZERO);

                BankCounterEntity c = BankCounterEntity.of(z);
                punchButton(h, c, DartTestKit.player(h, GameType.SURVIVAL));

                // The whole balance back along +x, plus vanilla's hop off the ground.
                Vec3 v = z.getDeltaMovement();
                DartTestKit.assertNear(h, v.x, 1.0, 0.0001, "the whole balance released along +x");
                DartTestKit.assertNear(h, v.z, 0.0, 0.0001, "no sideways part");
                DartTestKit.assertNear(h, v.y, 0.4, 0.0001, "vanilla's hop off the ground");
                h.assertTrue(d.balanceBlocks(z) == 0.0 && c.balance() == 0.0F, "the bank is not empty after the withdrawal");
                h.assertTrue(c.pressTime() > 0, "the button did not press");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/knockback_bank_dart_combined_direction", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);

            // Deposits of 3.2 blocks towards +x and 2.4 towards +z make a balance of 5.6, or 0.7
            // strength. The summed direction (3.2, 2.4) normalizes to (0.8, 0.6), so the expected
            // velocity is 0.7 × 0.8 = 0.56 on x and 0.7 × 0.6 = 0.42 on z. withdraw must also
            // return true.
            z.knockback(0.4, -1, 0, level.damageSources().generic(), 1.0F); // 3.2 blocks +x
            z.knockback(0.3, 0, -1, level.damageSources().generic(), 1.0F); // 2.4 blocks +z
            z.setDeltaMovement(Vec3.ZERO);
            h.assertTrue(d.withdraw(level, z, null), "nothing withdrawn");

            Vec3 v = z.getDeltaMovement();
            DartTestKit.assertNear(h, v.x, 0.5599999999999999, 0.0001, "combined direction x");
            DartTestKit.assertNear(h, v.z, 0.42, 0.0001, "combined direction z");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_speed_cap", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            // Ten pushes of 8 blocks each make 80 blocks, a speed of 10 if released whole. The
            // expected horizontal speed of 6 shows the withdrawal cap.
            for (int i = 0; i < 10; i++) {
                z.knockback(1.0, 0, -1, level.damageSources().generic(), 1.0F); // 8 blocks each
            }
            z.setDeltaMovement(Vec3.ZERO);
            d.withdraw(level, z, null);
            DartTestKit.assertNear(h, z.getDeltaMovement().horizontalDistance(), 6.0, 0.0001, "speed capped at 6");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_shakes", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            BankCounterEntity c = BankCounterEntity.of(z);

            // The counter's shake level follows the balance. 4 blocks is calm (0), adding 2 makes
            // 6, past 5 (level 1), and adding 10 more makes 16, past 15 (level 2).
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F); // 4 blocks
            h.assertTrue(c.shake() == 0, "4 blocks' worth: calm");
            z.knockback(0.25, 1, 0, level.damageSources().generic(), 1.0F); // 6 blocks
            h.assertTrue(c.shake() == 1, "6 blocks' worth: it shakes past 5");
            // 10 blocks' worth more: 16, a hard shake past 15.
            z.knockback(1.25, 1, 0, level.damageSources().generic(), 1.0F);
            h.assertTrue(c.shake() == 2, "16 blocks' worth: it rattles hard past 15");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_button_only", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F);
            BankCounterEntity c = BankCounterEntity.of(z);

            // Punch the wood below the button: no withdrawal.
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            Vec3 front = Vec3.directionFromRotation(0, c.getYRot());
            Vec3 eye = c.position().add(front.scale(1.6)).add(0, 0.3, 0);
            look(p, eye, c.getYRot() + 180.0F, 0.0F);
            c.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);

            h.assertTrue(d.balanceBlocks(z) > 3.9, "punching the wood withdrew");
            h.assertTrue(c.knockTime() > 0, "the wood did not knock");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_shot_button", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F);
            BankCounterEntity c = BankCounterEntity.of(z);

            Vec3 btn = c.buttonCentre();
            // An arrow placed 0.8 above the button and 0.6 out in front of it, moving towards the
            // button at 1.5. Damage from that arrow is applied straight to the counter and must
            // empty the bank.
            Arrow arrow = new Arrow(EntityTypes.ARROW, level);
            Vec3 start = btn.add(0, 0.8, 0).add(Vec3.directionFromRotation(0, c.getYRot()).scale(0.6));
            arrow.setPos(start);
            arrow.setDeltaMovement(btn.subtract(start).normalize().scale(1.5));
            c.hurtServer(level, level.damageSources().arrow(arrow, null), 2.0F);

            h.assertTrue(d.balanceBlocks(z) == 0.0, "an arrow striking the button did not withdraw");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_pays_on_close", h -> {
            ServerLevel level = h.getLevel();
            // The bank is opened for only 10 ticks after an 8-block deposit towards +z. By tick 20
            // the zombie must have travelled more than 2 blocks, and both the account and the
            // counter must be gone, so closing pays the balance out.
            Zombie z = DartTestKit.puller(h, EntityTypes.ZOMBIE, 8, 3);
            b(type).applyEffect(z, null, 10, 1);
            z.knockback(1.0, 0, -1, level.damageSources().generic(), 1.0F);
            Vec3 at = z.position();

            h.runAfterDelay(20, () -> {
                h.assertTrue(z.position().distanceTo(at) > 2.0, "the bank closed without paying out");
                h.assertTrue(KnockbackBankDart.account(z) == null && BankCounterEntity.of(z) == null,
                        "the bank did not close");
                h.succeed();
            });
        });

        // After the banked zombie is killed, the counter entity must be removed within 16 ticks
        // and the account cleared.
        FwipGameTests.test("dart/knockback_bank_dart_target_dies", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            BankCounterEntity c = BankCounterEntity.of(z);
            z.knockback(1.0, 0, -1, level.damageSources().generic(), 1.0F);
            z.kill(level);

            h.runAfterDelay(16, () -> {
                h.assertTrue(c.isRemoved(), "the counter outlived its target");
                h.assertTrue(KnockbackBankDart.account(z) == null, "the account outlived its target");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/knockback_bank_dart_save_reload", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F);

            // A saved and reloaded zombie must keep its 4-block balance at once. The counter is
            // checked by polling because, by the test's own note, it comes back on a later tick.
            CompoundTag saved = ItemsUtil.saveWithId(z);
            z.discard();
            Entity back = ItemsUtil.restore(level, saved);
            ItemsUtil.addBack(level, back);
            Zombie z2 = (Zombie) back;

            DartTestKit.assertNear(h, d.balanceBlocks(z2), 4.0, 0.0001, "the balance did not survive a save");
            // The counter comes back on a later tick.
            h.succeedWhen(() -> h.assertTrue(BankCounterEntity.of(z2) != null,
                    "the counter did not reopen after the reload"));
        });

        FwipGameTests.test("dart/knockback_bank_dart_resistance", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // A transient modifier adds 0.5 knockback resistance. A 0.5-strength push then
            // deposits 0.5 × 8 × (1 − 0.5) = 2.0 blocks instead of 4.
            z.getAttribute(Attributes.KNOCKBACK_RESISTANCE).addTransientModifier(
                    new AttributeModifier(Fwip.id("test_resist"), 0.5, AttributeModifier.Operation.ADD_VALUE));

            b(type).applyEffect(z, null, 600, 1);
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F);
            DartTestKit.assertNear(h, d.balanceBlocks(z), 2.0, 0.0001, "knockback resistance halves what is deposited");
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_trigger", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 600, 1);

            // trigger must return false on an empty bank and true once something has been
            // deposited.
            h.assertTrue(!b(type).trigger(z), "withdrew from an empty bank");
            z.knockback(0.5, 1, 0, level.damageSources().generic(), 1.0F);
            h.assertTrue(b(type).trigger(z), "trigger did not withdraw");
            h.succeed();
        });

        // A shot opens the bank, and one pull must cut the remaining time to about 35 percent.
        FwipGameTests.test("dart/knockback_bank_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, z);
            int before = left(z, type);
            pull(h, z, type);
            assertReduced(h, z, type, before);
            h.succeed();
        });

        FwipGameTests.test("dart/knockback_bank_dart_block", sticks(type));
        FwipGameTests.test("dart/knockback_bank_dart_barbed", barbed(type));
        FwipGameTests.test("dart/knockback_bank_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/knockback_bank_dart_player_immune", playerImmune(type));
    }

    // ------------------------------------------------------------------
    // DART: Sound Tax
    // ------------------------------------------------------------------

    private static void soundTax() {
        // Builds the sound tax dart's tests. Several cases call d.make with a Kind directly, to
        // create the step, hurt or ambient object without waiting for the mob to make that sound.
        DartType type = DartTypes.SOUND_TAX;
        SoundTaxDart d = SoundTaxDart.get();

        // A real hit taxes the zombie for 400 ticks, and isTaxed must report it.
        FwipGameTests.test("dart/sound_tax_dart", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, z);
            h.assertTrue(left(z, type) == 400, "taxed for 400, got " + left(z, type));
            h.assertTrue(SoundTaxDart.isTaxed(z), "not taxed");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_footsteps", h -> {
            DartTestKit.seed(2702L);
            // The zombie is walked towards the far corner, with moveTo issued again on every tick.
            // The case passes once a percussion cube exists and the first one found plays drum 0,
            // for the smooth stone floor.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 3, true);
            b(type).applyEffect(z, null, 400, 1);

            // Give the navigation a goal to walk toward.
            Vec3 goal = h.absoluteVec(new Vec3(13.5, 1.0, 13.5));
            h.onEachTick(() -> z.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.0));

            h.succeedWhen(() -> {
                List<PercussionCube> cubes = all(h, PercussionCube.class);
                h.assertTrue(!cubes.isEmpty(), "a taxed zombie walked without dropping percussion cubes");
                h.assertTrue(cubes.get(0).drum() == 0, "a step on smooth stone should give a bass drum");
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_drums", h -> {
            // drumFor maps a block state to a drum index: stone 0, sand and grass 1, glass and
            // iron 2.
            h.assertTrue(PercussionCube.drumFor(Blocks.STONE.defaultBlockState()) == 0, "stone: bass drum");
            h.assertTrue(PercussionCube.drumFor(Blocks.SAND.defaultBlockState()) == 1, "sand: snare");
            h.assertTrue(PercussionCube.drumFor(Blocks.GLASS.defaultBlockState()) == 2, "glass: hi-hat");
            h.assertTrue(PercussionCube.drumFor(Blocks.GRASS_BLOCK.defaultBlockState()) == 1, "grass: snare");
            h.assertTrue(PercussionCube.drumFor(Blocks.IRON_BLOCK.defaultBlockState()) == 2, "iron: hi-hat");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_hurt_spikes", h -> {
            DartTestKit.seed(2704L);
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);

            // One hurt sound must fire three spikes in the same tick, with no delay. Each pair of
            // spikes is compared by the angle between their horizontal velocities, which must be
            // 120 degrees within 1.
            z.hurtServer(level, level.damageSources().generic(), 1.0F);

            List<SoundSpike> spikes = all(h, SoundSpike.class);
            h.assertTrue(spikes.size() == 3, "a hurt sound should fire 3 spikes, got " + spikes.size());
            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 3; j++) {
                    Vec3 a = spikes.get(i).getDeltaMovement();
                    Vec3 b = spikes.get(j).getDeltaMovement();
                    // The cosine is clamped to [−1, 1] before acos, because rounding can push it
                    // slightly out of range and acos would then return NaN.
                    double ang = Math.toDegrees(Math.acos(Mth.clamp(
                            (a.x * b.x + a.z * b.z) / (a.horizontalDistance() * b.horizontalDistance()), -1.0, 1.0)));
                    DartTestKit.assertNear(h, ang, 120.0, 1.0, "spikes 120 degrees apart");
                }
                h.assertTrue(spikes.get(i).getOwner() == z, "a spike does not belong to the zombie");
            }
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_spike_damage", h -> {
            DartTestKit.seed(2705L);
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 11, 8, false);

            // A single spike is fired from just below the zombie's centre, then its velocity is
            // overridden to spikeSpeed along +x, straight at the pig 3 blocks away. The case
            // passes once the pig has lost 2 health and the spike is removed.
            SoundSpike s = SoundSpike.fire(level, z, z.getBoundingBox().getCenter().add(0, -0.4, 0), 0.0, d);
            h.assertTrue(s != null, "no spike");
            s.setDeltaMovement(new Vec3(d.spikeSpeed.d(), 0.0, 0.0));

            float hp = pig.getHealth();
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, hp - pig.getHealth(), 2.0, 0.01, "a spike deals 2");
                h.assertTrue(s.isRemoved(), "the spike is still flying after it hit");
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_ambient_note", h -> {
            DartTestKit.seed(2706L);
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);

            // Idle groans are rare; run ticks until one comes out (bounded).
            for (int i = 0; i < 20000 && all(h, FloatingNote.class).isEmpty(); i++) {
                z.baseTick();
            }
            List<FloatingNote> notes = all(h, FloatingNote.class);
            h.assertTrue(notes.size() == 1, "an idle sound should float up as one note, got " + notes.size());
            h.assertTrue(notes.get(0).sound().equals(Identifier.withDefaultNamespace("entity.zombie.ambient")),
                    "the note does not carry the groan: " + notes.get(0).sound());
            h.assertTrue(EntityTypes.ZOMBIE.equals(BuiltInRegistries.ENTITY_TYPE.getValue(notes.get(0).from())),
                    "the note does not know who made it");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_bottle", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);
            // Creates an ambient note directly, then has a real player holding a glass bottle
            // interact with it. The held item must become a captured sound holding the zombie's
            // ambient id, and the note must be removed.
            d.make(level, z, SoundTaxDart.Kind.AMBIENT);

            FloatingNote note = all(h, FloatingNote.class).get(0);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 6.0);
            try {
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
                note.interact(p, InteractionHand.MAIN_HAND, note.position());

                ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
                h.assertTrue(held.is(AbsurdItems.CAPTURED_SOUND.get()), "the bottle did not catch the note: " + held);
                CapturedSoundItem.Captured c = CapturedSoundItem.captured(held);
                h.assertTrue(c != null && c.sound().equals(Identifier.withDefaultNamespace("entity.zombie.ambient")),
                        "the bottle holds the wrong sound");
                h.assertTrue(note.isRemoved(), "the caught note is still floating");

                // Repeatable: playing it back leaves the bottle behind.
                held.use(level, p, InteractionHand.MAIN_HAND);
                h.assertTrue(p.getCooldowns().isOnCooldown(held)
                        && !p.getItemInHand(InteractionHand.MAIN_HAND).isEmpty(),
                        "playing it back must not use it up");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_explosion_sphere", h -> {
            ServerLevel level = h.getLevel();
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            b(type).applyEffect(c, null, 400, 1);

            // An explosion of power 3 sourced from a taxed creeper must become exactly one ringing
            // sphere 2 blocks wide. The floor below must stay smooth stone, and the sphere's life
            // must start at sphereLifetime, which the message gives as 600.
            level.explode(c, c.getX(), c.getY(), c.getZ(), 3.0F, Level.ExplosionInteraction.MOB);

            List<RingingSphere> spheres = all(h, RingingSphere.class);
            h.assertTrue(spheres.size() == 1, "the explosion should become one ringing sphere, got " + spheres.size());
            DartTestKit.assertNear(h, spheres.get(0).getBbWidth(), 2.0, 1e-4,
                    "a 2-block sphere");
            h.assertTrue(level.getBlockState(h.absolutePos(new BlockPos(8, 0, 8)))
                    .is(Blocks.SMOOTH_STONE), "the explosion went off anyway");
            h.assertTrue(spheres.get(0).lifeLeft() == d.sphereLifetime.i(), "sphere lasts 600");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_creeper_sphere", h -> {
            ServerLevel level = h.getLevel();
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, true);
            b(type).applyEffect(c, null, 400, 1);
            // The creeper's own fuse is left to burn. Polling passes once the creeper is gone,
            // exactly one sphere exists and the floor is intact.
            c.ignite();

            // The fuse burns down on its own; then it goes off — once.
            h.succeedWhen(() -> {
                h.assertTrue(c.isRemoved(), "the creeper has not gone off yet");
                h.assertTrue(all(h, RingingSphere.class).size() == 1,
                        "the creeper's explosion did not become a sphere");
                h.assertTrue(level.getBlockState(h.absolutePos(new BlockPos(8, 0, 8)))
                        .is(Blocks.SMOOTH_STONE), "the floor was blown up");
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_sphere_rolls_and_hurts", h -> {
            ServerLevel level = h.getLevel();
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 11, 8, false);
            // A sphere spawned 4.5 blocks from the pig and pushed at 0.7 along +x must deal 4
            // damage on contact.
            RingingSphere s = RingingSphere.spawn(level, h.absoluteVec(new Vec3(6.5, 1.0, 8.5)), null);
            h.assertTrue(s != null, "no sphere");

            // Rolling fast enough, square into the pig.
            s.setDeltaMovement(0.7, 0.0, 0.0);
            float hp = pig.getHealth();
            h.succeedWhen(() -> DartTestKit.assertNear(h, hp - pig.getHealth(), 4.0, 0.01,
                    "rolling fast deals 4"));
        });

        FwipGameTests.test("dart/sound_tax_dart_sphere_slow_is_harmless", h -> {
            ServerLevel level = h.getLevel();
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
            RingingSphere s = RingingSphere.spawn(level, h.absoluteVec(new Vec3(7.3, 1.0, 8.5)), null);
            // A sphere at 0.1 along +x, starting 1.7 blocks from the pig, may not hurt it within
            // 20 ticks.
            s.setDeltaMovement(0.1, 0.0, 0.0); // barely moving: contact hurts nothing
            float hp = pig.getHealth();
            h.runAfterDelay(20, () -> {
                DartTestKit.assertNear(h, pig.getHealth(), hp, 0.01, "a slow sphere hurt the pig");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_sphere_rings_when_hit", h -> {
            ServerLevel level = h.getLevel();
            RingingSphere s = RingingSphere.spawn(level, h.absoluteVec(new Vec3(8.5, 1.0, 8.5)), null);
            s.setDeltaMovement(Vec3.ZERO);
            int rung = s.ringTime();

            // A genuine player hit: face it down the x line so the hit rolls +x.
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            // The player stands 2 blocks along −x from the sphere at yaw −90, facing +x. Two ticks
            // later a player attack must change the sphere's ring time, send it along +x faster
            // than 0.5, and leave it alive.
            look(p, new Vec3(s.getX() - 2.0, s.getY() + 1.0, s.getZ()), -90.0F, 0.0F);
            h.runAfterDelay(2, () -> {
                s.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
                h.assertTrue(s.ringTime() != rung, "the sphere did not ring when hit");
                h.assertTrue(s.getDeltaMovement().x > 0.5, "the hit did not send it rolling along the hit");
                h.assertTrue(s.isAlive(), "the sphere took damage");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_lifetimes", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);
            // Checks the default lifetimes of 200 and 600 first, then silences the zombie so that
            // its own sounds cannot add objects.
            h.assertTrue(d.objectLifetime.i() == 200 && d.sphereLifetime.i() == 600, "lifetimes 200 and 600");
            // Silence the mob so its own sounds add no objects.
            z.setSilent(true);

            List<Entity> made = new ArrayList<>();
            // With objectLifetime set to 10, one step, one hurt and one ambient make give one
            // cube, three spikes and one note. The sphere is spawned inside its own withConfig, so
            // it is created while its lifetime is also 10. That makes six objects, and after 14
            // ticks every one must be removed.
            withConfig(d.objectLifetime, 10, () -> {
                d.make(level, z, SoundTaxDart.Kind.STEP);
                d.make(level, z, SoundTaxDart.Kind.HURT);
                d.make(level, z, SoundTaxDart.Kind.AMBIENT);
            });
            made.addAll(all(h, PercussionCube.class));
            made.addAll(all(h, SoundSpike.class));
            made.addAll(all(h, FloatingNote.class));
            withConfig(d.sphereLifetime, 10, () -> made.add(
                    RingingSphere.spawn(level, h.absoluteVec(new Vec3(3.5, 1.0, 3.5)), z)));
            h.assertTrue(made.size() == 6, "expected a cube, 3 spikes, a note and a sphere, got " + made.size());

            h.runAfterDelay(14, () -> {
                for (Entity e : made) {
                    h.assertTrue(e.isRemoved(), e.getType().getDescriptionId() + " outlived its time");
                }
                h.succeed();
            });
        });

        FwipGameTests.test("dart/sound_tax_dart_cube_plays_when_touched", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 3, false);
            b(type).applyEffect(z, null, 400, 1);

            // A cube made from a step near the zombie. After 12 ticks a pig is spawned and moved
            // onto the cube's position, and polling passes once the cube's struck time shows it
            // was played.
            d.make(level, z, SoundTaxDart.Kind.STEP);
            PercussionCube cube = all(h, PercussionCube.class).get(0);

            // A little later, put a pig right on the cube.
            h.runAfterDelay(12, () -> {
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 12, false);
                pig.setPos(cube.position());
            });
            h.succeedWhen(() -> h.assertTrue(cube.struckTime() > 0, "touching the cube played no note"));
        });

        FwipGameTests.test("dart/sound_tax_dart_silent_mob", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The zombie is silenced before the tax is applied, and its hurt must then fire no
            // spikes.
            z.setSilent(true);
            b(type).applyEffect(z, null, 400, 1);

            z.hurtServer(level, level.damageSources().generic(), 1.0F);
            h.assertTrue(all(h, SoundSpike.class).isEmpty(), "a silent mob's (silent) hurt fired spikes");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_object_cap", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            b(type).applyEffect(z, null, 400, 1);

            // With maxObjects at 3, five step cubes must leave only three. By the test's message
            // the oldest ones pop, and the zombie's count and the cubes in the world must both be
            // 3.
            withConfig(d.maxObjects, 3, () -> {
                for (int i = 0; i < 5; i++) {
                    d.make(level, z, SoundTaxDart.Kind.STEP);
                }
            });
            h.assertTrue(SoundTaxDart.objectsOf(z) == 3 && all(h, PercussionCube.class).size() == 3,
                    "the oldest cubes should pop past the cap");
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_untaxed", h -> {
            ServerLevel level = h.getLevel();
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // Without the tax effect, a hurt zombie must fire no spikes.
            z.hurtServer(level, level.damageSources().generic(), 1.0F);
            h.assertTrue(all(h, SoundSpike.class).isEmpty(), "an untaxed mob fired spikes");
            h.succeed();
        });

        // A shot applies the 400-tick tax, and one pull must cut the remaining time to about 35
        // percent.
        FwipGameTests.test("dart/sound_tax_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, z);
            int before = left(z, type);
            pull(h, z, type);
            assertReduced(h, z, type, before);
            h.succeed();
        });

        FwipGameTests.test("dart/sound_tax_dart_block", sticks(type));
        FwipGameTests.test("dart/sound_tax_dart_barbed", barbed(type));
        FwipGameTests.test("dart/sound_tax_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/sound_tax_dart_player_immune", playerImmune(type));
    }
}
