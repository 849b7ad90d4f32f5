/*
 * Registers in-game checks for nine body darts: silencing, leech, thorn, sympathy, glass, debt,
 * sneezing, chicken and pinata. Each goes through FwipGameTests.test as a name plus a callback on
 * a GameTestHelper. register() calls one group method per dart. Each group mixes dart-specific
 * scenarios with the shared factories barbed, pullReduces and onBlockSticks. Scenarios spawn mobs
 * or players at structure-relative x/z through DartTestKit, hit them or apply the effect directly,
 * then check effect durations, health changes, stuck darts, stored dart state or dropped items, at
 * once or after delays scheduled on the helper. Every player duration checked is half the plain
 * mob duration for the same dart, and the leech boss case is a quarter.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.body.ChickenDart;
import com.milelor.fwip.dart.behavior.body.DebtDart;
import com.milelor.fwip.dart.behavior.body.GlassDart;
import com.milelor.fwip.dart.behavior.body.SilencingDart;
import com.milelor.fwip.dart.behavior.body.SneezingDart;
import com.milelor.fwip.dart.behavior.body.SympathyDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * In-game checks for the body darts' behavior files.
 */
public final class Body1Tests {
    /**
     * Only static members are used, and the private constructor keeps instances from being made.
     */
    private Body1Tests() {}

    /** The Pinata Dart's treats that are counted besides dyes. */
    private static final Set<Item> PINATA_TREATS = Set.of(
        Items.COOKIE, Items.SUGAR, Items.SWEET_BERRIES, Items.GLOW_BERRIES, Items.EMERALD);

    /**
     * Nothing is registered until this runs; each call below adds the named tests for one dart
     * type, built from its own mobs and positions.
     */
    public static void register() {
        silencing();
        leech();
        thorn();
        sympathy();
        glass();
        debt();
        sneezing();
        chicken();
        pinata();
    }

    /**
     * Looks up the registered behavior for the type and returns its effect holder. barbed() treats
     * a null result as a dart with no effect to check, while the other callers pass it straight to
     * remaining() or assertEffect.
     */
    private static Holder<MobEffect> effect(DartType t) {
        return DartBehaviors.get(t).effectHolder();
    }

    /**
     * A missing effect reads as 0 ticks instead of dereferencing a null instance, so duration
     * checks fail with their own message when the effect is absent.
     */
    private static int remaining(LivingEntity e, Holder<MobEffect> eff) {
        MobEffectInstance i = e.getEffect(eff);
        return i == null ? 0 : i.getDuration();
    }

    /**
     * Builds a block hit without any projectile, on the top face of the block at structure
     * position (8, 0, 8). atCenterOf gives the block center, and adding 0.5 to y puts the impact
     * point on that top face, with motion straight down. The nulls and the false flag go to
     * DartBlockHit as they are.
     */
    private static DartBlockHit blockHit(GameTestHelper h, DartType t) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(8, 0, 8));
        Vec3 at = Vec3.atCenterOf(pos).add(0, 0.5, 0);
        return new DartBlockHit(level, null, pos, Direction.UP, level.getBlockState(pos),
            at, new Vec3(0, -1, 0), null, t, false);
    }

    /**
     * Calls the behavior's onHitBlock directly with the synthetic hit and requires STICK. The
     * glass dart has its own block test that expects BREAK instead.
     */
    private static Consumer<GameTestHelper> onBlockSticks(DartType t) {
        return h -> {
            BlockOutcome o = DartBehaviors.get(t).onHitBlock(blockHit(h, t));
            h.assertTrue(o == BlockOutcome.STICK, t.path() + " on block should stick, got " + o);
            h.succeed();
        };
    }

    // -- shared effect scenarios ---------------------------------------------

    /** Barbed: 2.5 damage, then it sticks; still barbed on the embedded dart. */
    private static Consumer<GameTestHelper> barbed(DartType t) {
        // The iron golem is the target and the husk is passed as shooter, with the final flag
        // true, unlike the plain shooter hits elsewhere. The stuck dart must then report barbed().
        return h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            Husk shooter = DartTestKit.mob(h, EntityTypes.HUSK, 2, 2, false);
            float before = g.getHealth();
            DartTestKit.hit(h, t, g, shooter, true);
            // Damage is measured as health before minus health after, and must be 2.5 within 0.01.
            DartTestKit.assertNear(h, before - g.getHealth(), 2.5, 0.01, t.path() + " barbed damage");
            DartTestKit.assertStuck(h, g, 1);
            // Runs only after the count-of-1 stuck check passes, so index 0 is the dart that was
            // just embedded.
            h.assertTrue(StuckDarts.list(g).get(0).barbed(), "stuck dart not barbed");
            Holder<MobEffect> eff = effect(t);
            // A dart whose behavior has no effect holder skips this check; every other dart must
            // show its effect on the golem.
            if (eff != null) DartTestKit.assertEffect(h, g, eff, true);
            h.succeed();
        };
    }

    /** Once the dart is pulled out, the effect's remaining time is cut short. */
    private static Consumer<GameTestHelper> pullReduces(DartType t) {
        // Uses a fixed seed and a villager. succeedWhen reruns its block every tick until it
        // passes or the test times out, so the check waits for the villager's stuck count to reach
        // 0 before comparing durations.
        return h -> {
            DartTestKit.seed(3L);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, t, v);
            Holder<MobEffect> eff = effect(t);
            int start = remaining(v, eff);
            h.assertTrue(start > 0, t.path() + " effect missing before the pull");
            // Game time at the hit, so each later tick can tell how much of the effect would have
            // run out on its own.
            long hitAt = h.getLevel().getGameTime();
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                long elapsed = h.getLevel().getGameTime() - hitAt;
                // The duration the effect would have if only time had passed. With start 160 and
                // 30 ticks elapsed, natural is 130, so the check needs now below 120, or the
                // effect gone.
                int natural = (int) (start - elapsed);
                int now = remaining(v, eff);
                // Requiring more than 10 ticks below natural means a drift of a few ticks between
                // game time and effect ticking can't count as a reduction. now == 0 also covers a
                // pull that removes the effect outright.
                h.assertTrue(now == 0 || now < natural - 10,
                    t.path() + " not reduced by the pull (" + now + " vs " + natural + ")");
            });
        };
    }

    // -- helpers -------------------------------------------------------------

    /** A mob that will stand still (its goals are removed). */
    private static <E extends Mob> E still(GameTestHelper h, EntityType<E> type, int x, int z) {
        E e = DartTestKit.mob(h, type, x, z, true);
        // The predicate accepts every goal, so all of them are removed. The sneeze and chicken
        // checks need fixed positions and facings, and rely on this.
        e.removeAllGoals(g -> true);
        return e;
    }

    private static List<ItemEntity> items(GameTestHelper h) {
        // Searches the test bounds grown by 4 blocks in every direction, so drops that scatter a
        // little past the structure are still counted by eggs() and treats().
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, h.getBounds().inflate(4));
    }

    /** Aim {@code attacker} straight at {@code point} from outside the body. */
    private static void aimAt(LivingEntity attacker, LivingEntity target, Vec3 point) {
        // A point on the target's vertical axis at the point's own height, so the offset below is
        // purely horizontal and the attacker ends up level with the point.
        Vec3 axis = new Vec3(target.getX(), point.y, target.getZ());
        Vec3 out = point.subtract(axis);
        // A point on the axis itself gives no direction; +z is used then, so normalize never sees
        // a zero vector.
        if (out.lengthSqr() < 1.0E-4) out = new Vec3(0, 0, 1);
        out = out.normalize();
        // The eye goes 1.6 blocks out from the point along that direction. setPos takes the feet
        // position, so eye height is subtracted from y.
        Vec3 eye = point.add(out.scale(1.6));
        attacker.setPos(eye.x, eye.y - attacker.getEyeHeight(), eye.z);
        // The direction is taken from the eye position after the move, so it matches where the
        // attacker now stands.
        Vec3 d = point.subtract(attacker.getEyePosition());
        // The game's yaw puts 0 toward +z. For d toward +z, atan2(z, x) is 90 and minus 90 gives
        // 0; for d toward +x, atan2 is 0 and yaw is -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
        // Pitch is the negated elevation angle, so a point above the eye (d.y > 0) gives a
        // negative pitch, the game's way of looking up.
        float pitch = (float) (-Math.toDegrees(Math.atan2(
            d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        // Body yaw, head yaw and pitch are all set, so the look direction used by the damage code
        // is the computed one.
        attacker.setYRot(yaw);
        attacker.setYHeadRot(yaw);
        attacker.setXRot(pitch);
    }

    // -- Silencing ---------------------------------------------------------

    private static void silencing() {
        DartType t = DartTypes.SILENCING;

        // A pig hit must carry exactly 160 ticks of silence right after the hit, and have one dart
        // stuck in it.
        FwipGameTests.test("dart/silencing_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            h.assertTrue(remaining(pig, effect(t)) == 160, "silence is not 160 ticks: "
                + remaining(pig, effect(t)));
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        // The shared factories add the barbed hit, the block hit expecting STICK, and the pull
        // check; pullReduces needs the effect that effect(t) returns for this dart.
        FwipGameTests.test("dart/silencing_dart_barbed", barbed(t));
        FwipGameTests.test("dart/silencing_dart_on_block", onBlockSticks(t));
        FwipGameTests.test("dart/silencing_dart_pull_reduce", pullReduces(t));

        FwipGameTests.test("dart/silencing_dart_boss_immune", h -> {
            // After the hit, the warden must be left without the silencing effect.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, t, w);
            DartTestKit.assertEffect(h, w, effect(t), false);
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_player", h -> {
            // A player gets 80 ticks, half the pig's 160. The hooks are called directly, and a
            // true result from onItemUseStart is read as the use being allowed: false for bow,
            // crossbow and trident, true for bread.
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            h.assertTrue(remaining(p, effect(t)) == 80,
                "player silence is not 80 ticks: " + remaining(p, effect(t)));
            // The listed actions are refused...
            h.assertTrue(!FwipCommon.onItemUseStart(p, new ItemStack(Items.BOW),
                InteractionHand.MAIN_HAND), "silenced player drew a bow");
            h.assertTrue(!FwipCommon.onItemUseStart(p, new ItemStack(Items.CROSSBOW),
                InteractionHand.MAIN_HAND), "silenced player charged a crossbow");
            h.assertTrue(!FwipCommon.onItemUseStart(p, new ItemStack(Items.TRIDENT),
                InteractionHand.MAIN_HAND), "silenced player raised a trident");
            // ...eating still works, the blowgun does not:
            h.assertTrue(FwipCommon.onItemUseStart(p, new ItemStack(Items.BREAD),
                InteractionHand.MAIN_HAND), "silenced player can't eat");
            // mayFire must return false, so the blowgun is refused even though eating is allowed.
            h.assertTrue(!DartShots.mayFire(p), "silenced player fired a blowgun");
            // A thrown ender pearl is cancelled...
            ThrownEnderpearl pearl = new ThrownEnderpearl(h.getLevel(), p,
                new ItemStack(Items.ENDER_PEARL));
            // addFreshEntity returns whether the entity was added, so false here means the pearl's
            // spawn was cancelled.
            h.assertTrue(!h.getLevel().addFreshEntity(pearl), "silenced player threw an ender pearl");
            // ...while a snowball still spawns:
            Snowball ball = new Snowball(h.getLevel(), p, new ItemStack(Items.SNOWBALL));
            // The result is kept, and the ball discarded before the assertion, so the snowball is
            // removed from the world even if the check then fails.
            boolean added = h.getLevel().addFreshEntity(ball);
            ball.discard();
            h.assertTrue(added, "silenced player could not throw a snowball (not in the spec's list)");
            h.succeed();
        });

        // Through the real item-use pipeline: silenced clicks are refused without
        // using the item.
        FwipGameTests.test("dart/silencing_dart_player_click", h -> {
            // This player goes through the server's gameMode.useItem. The finally block passes it
            // to DartTestKit.leave even when an assertion inside throws.
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            try {
                DartTestKit.hit(h, t, p);
                // Pearls and potions are given with counts above 1, so a consumed use would show
                // as a lower count afterwards.
                ItemStack[] attempts = {
                    new ItemStack(Items.ENDER_PEARL, 4),
                    new ItemStack(Items.SPLASH_POTION, 2),
                    new ItemStack(Items.LINGERING_POTION, 2),
                    new ItemStack(Items.BOW), new ItemStack(Items.TRIDENT) };
                for (ItemStack s : attempts) {
                    p.setItemInHand(InteractionHand.MAIN_HAND, s);
                    // Count read before the click. A refused click must return FAIL, leave the
                    // count unchanged, and not start using the item, as drawing a bow would.
                    int count = s.getCount();
                    InteractionResult r = p.gameMode.useItem(p,
                        h.getLevel(), s, InteractionHand.MAIN_HAND);
                    h.assertTrue(r == InteractionResult.FAIL,
                        "silenced click on " + s.getItem() + " was not refused: " + r);
                    h.assertTrue(p.getMainHandItem().getCount() == count && !p.isUsingItem(),
                        "silenced click used " + s.getItem());
                }
                // A firework on the ground is NOT a listed action...
                h.assertTrue(!SilencingDart.isRefusedClick(p, new ItemStack(Items.FIREWORK_ROCKET)),
                    "firework refused on the ground (only boosts are)");
                // ...and neither is a snowball.
                h.assertTrue(!SilencingDart.isRefusedClick(p, new ItemStack(Items.SNOWBALL)),
                    "snowball refused (not in the spec's list)");
                // Control: once the effect is gone the pearls throw again.
                p.removeEffect(effect(t));
                // Control run: with the effect removed, the same 4-pearl stack must give a Success
                // and drop to 3, showing that the refusals above came from the effect.
                ItemStack pearls = new ItemStack(Items.ENDER_PEARL, 4);
                p.setItemInHand(InteractionHand.MAIN_HAND, pearls);
                InteractionResult ok = p.gameMode.useItem(p,
                    h.getLevel(), pearls, InteractionHand.MAIN_HAND);
                h.assertTrue(ok instanceof InteractionResult.Success
                        && p.getMainHandItem().getCount() == 3,
                    "unsilenced player could not throw a pearl: " + ok
                        + ", count " + p.getMainHandItem().getCount());
                // Finds pearls owned by this player within 32 blocks and discards them, so none
                // lands and moves the player while the test finishes.
                h.getLevel().getEntitiesOfClass(ThrownEnderpearl.class,
                    p.getBoundingBox().inflate(32), e -> e.getOwner() == p)
                    .forEach(Entity::discard);
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_creeper_fuse", h -> {
            // The creeper is lit first, so the effect is applied to a fuse that is already running
            // rather than to one that never started.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            c.ignite();
            // Waits 6 ticks, then requires a nonzero swell at partial tick 1.0 before silencing is
            // applied directly for 160 ticks.
            h.runAfterDelay(6, () -> {
                h.assertTrue(c.getSwelling(1.0F) > 0F, "creeper fuse never started");
                DartBehaviors.get(t).applyEffect(c, null, 160, 1);
                h.runAfterDelay(2, () -> {
                    // Two ticks after silencing, the swell must be exactly 0 and the ignited flag
                    // cleared.
                    h.assertTrue(c.getSwelling(1.0F) == 0F && !c.isIgnited(),
                        "running fuse did not reset");
                    h.runAfterDelay(40, () -> {
                        // Forty ticks later the creeper must still be alive and at zero swell, so
                        // silencing keeps the fuse from coming back.
                        h.assertTrue(c.isAlive() && c.getSwelling(1.0F) == 0F,
                            "silenced creeper exploded or swelled");
                        h.succeed();
                    });
                });
            });
        });

        FwipGameTests.test("dart/silencing_dart_skeleton_dud", h -> {
            // Two bow skeletons fire at the same pig, but only the quiet one is silenced first.
            // Arrows are counted by owner, so each skeleton's shot is judged on its own.
            Pig target = DartTestKit.mob(h, EntityTypes.PIG, 8, 12, false);
            Skeleton quiet = DartTestKit.mob(h, EntityTypes.SKELETON, 4, 4, false);
            Skeleton loud = DartTestKit.mob(h, EntityTypes.SKELETON, 12, 4, false);
            quiet.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            loud.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            DartBehaviors.get(t).applyEffect(quiet, null, 160, 1);
            quiet.performRangedAttack(target, 1.0F);
            long silenced = h.getLevel().getEntitiesOfClass(AbstractArrow.class,
                h.getBounds().inflate(8), a -> a.getOwner() == quiet).size();
            // The same shot from the unsilenced control: it really would have fired.
            loud.performRangedAttack(target, 1.0F);
            long normal = h.getLevel().getEntitiesOfClass(AbstractArrow.class,
                h.getBounds().inflate(8), a -> a.getOwner() == loud).size();
            h.assertTrue(silenced == 0, "silenced skeleton fired an arrow");
            // The unsilenced skeleton must spawn exactly one arrow, which shows
            // performRangedAttack does fire in this setup and makes the zero count meaningful.
            h.assertTrue(normal == 1, "control skeleton did not fire (" + normal + ")");
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_modded_projectile", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartBehaviors.get(t).applyEffect(pig, null, 160, 1);
            // A snowball owned by a silenced pig must be refused by addFreshEntity, while the
            // player test above requires a silenced player's snowball to be added.
            Snowball ball = new Snowball(h.getLevel(), pig, new ItemStack(Items.SNOWBALL));
            h.assertTrue(!h.getLevel().addFreshEntity(ball),
                "a silenced mob's projectile was not cancelled");
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_teleport", h -> {
            Enderman e = DartTestKit.mob(h, EntityTypes.ENDERMAN, 8, 8, false);
            // onEntityTeleport is called directly with a target 5 blocks along x, and true is read
            // as allowed. The first call shows the hook lets an unsilenced enderman through; after
            // silencing it must return false.
            h.assertTrue(FwipCommon.onEntityTeleport(e, e.getX() + 5, e.getY(), e.getZ()),
                "unsilenced enderman can't teleport");
            DartBehaviors.get(t).applyEffect(e, null, 160, 1);
            h.assertTrue(!FwipCommon.onEntityTeleport(e, e.getX() + 5, e.getY(), e.getZ()),
                "silenced enderman teleported");
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_evoker", h -> {
            // Seeded, and silenced for 400 ticks, longer than the 180-tick wait, so the effect
            // covers the whole window being checked.
            DartTestKit.seed(8L);
            Villager target = DartTestKit.mob(h, EntityTypes.VILLAGER, 3, 3, false);
            Evoker ev = DartTestKit.mob(h, EntityTypes.EVOKER, 9, 9, true);
            DartBehaviors.get(t).applyEffect(ev, null, 400, 1);
            float hp = target.getHealth();
            // The evoker must actually go for a target for "no fangs and no vexes"
            // to mean anything.
            boolean[] tried = { false };
            // The one-element array lets the lambda update the flag, and |= keeps it true once any
            // tick saw the evoker holding a target.
            h.onEachTick(() -> tried[0] |= ev.getTarget() != null);
            h.runAfterDelay(180, () -> {
                h.assertTrue(tried[0], "the evoker never went for the villager (the test proves nothing)");
                // Fangs and vexes are counted in bounds grown by 8, so summons placed around the
                // evoker are still caught.
                int fangs = h.getLevel().getEntitiesOfClass(EvokerFangs.class,
                    h.getBounds().inflate(8)).size();
                int vexes = h.getLevel().getEntitiesOfClass(Vex.class,
                    h.getBounds().inflate(8)).size();
                h.assertTrue(fangs == 0 && vexes == 0,
                    "a silenced evoker cast (fangs " + fangs + ", vexes " + vexes + ")");
                // The villager's health must match its starting value within 0.001, so no attack
                // of any kind landed.
                DartTestKit.assertNear(h, target.getHealth(), hp, 0.001, "the evoker's target was hurt");
                h.succeed();
            });
        });

        // Endermen dodge projectiles by teleporting; a silenced one must take the hit.
        FwipGameTests.test("dart/silencing_dart_enderman_hittable", h -> {
            Enderman quiet = DartTestKit.mob(h, EntityTypes.ENDERMAN, 8, 8, false);
            // After silencing, a plain dart must take exactly 2 health. The enderman must also
            // stay within 1 block of where it stood, so it neither dodged nor teleported away.
            DartBehaviors.get(t).applyEffect(quiet, null, 160, 1);
            float b = quiet.getHealth();
            var at = quiet.position();
            DartTestKit.hit(h, DartTypes.PLAIN, quiet);
            DartTestKit.assertNear(h, b - quiet.getHealth(), 2, 0.001,
                "a silenced enderman can't dodge the dart");
            h.assertTrue(quiet.position().distanceTo(at) < 1.0, "a silenced enderman teleported");
            h.succeed();
        });

        FwipGameTests.test("dart/silencing_dart_witch_drink", h -> {
            Witch w = DartTestKit.mob(h, EntityTypes.WITCH, 8, 8, false);
            // Silenced before the potion is given and use is started, so the check is whether
            // silencing stops a drink already begun.
            DartBehaviors.get(t).applyEffect(w, null, 160, 1);
            w.setItemSlot(EquipmentSlot.MAINHAND,
                PotionContents.createItemStack(
                    Items.POTION, Potions.FIRE_RESISTANCE));
            w.setUsingItem(true);
            h.runAfterDelay(3, () -> {
                // Three ticks later the witch must no longer be drinking and must not have gained
                // fire resistance.
                h.assertTrue(!w.isDrinkingPotion(), "silenced witch is still drinking");
                h.assertTrue(!w.hasEffect(MobEffects.FIRE_RESISTANCE),
                    "silenced witch drank the potion");
                h.succeed();
            });
        });
    }

    // -- Leech -------------------------------------------------------------

    private static void leech() {
        DartType t = DartTypes.LEECH;

        FwipGameTests.test("dart/leech_dart", h -> {
            // Golem target and husk shooter, with the shooter lowered to 5 health so heals show
            // up. The hit gives 200 ticks and must leave the shooter at 5.
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            Husk shooter = DartTestKit.mob(h, EntityTypes.HUSK, 4, 8, false);
            shooter.setHealth(5);
            DartTestKit.hit(h, t, g, shooter, false);
            DartTestKit.assertEffect(h, g, effect(t), true);
            h.assertTrue(remaining(g, effect(t)) == 200, "leech is not 200 ticks");
            // The impact itself restores nothing.
            DartTestKit.assertNear(h, shooter.getHealth(), 5, 0.01, "the impact itself should not leech");
            // The 11-tick gaps let each generic hit land as a fresh hit rather than inside the
            // previous hit's short invulnerability window.
            h.runAfterDelay(11, () -> {
                g.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 8);
                // 25% of 8 is 2, so the shooter goes from 5 to 7.
                DartTestKit.assertNear(h, shooter.getHealth(), 7, 0.01, "shooter heals 25% of 8");
                h.runAfterDelay(11, () -> {
                    // 40 damage would heal 10 at 25%, but the total healed is capped at 8. With 2
                    // already given, only 6 more is allowed, so the shooter ends at 13.
                    g.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 40);
                    DartTestKit.assertNear(h, shooter.getHealth(), 13, 0.01,
                        "leech stops at 8 health total");
                    h.runAfterDelay(11, () -> {
                        // Healing is over once 8 health has been restored.
                        g.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 8);
                        // Once the 8-health cap is used up, another hit must heal nothing, and the
                        // effect must be gone from the golem.
                        DartTestKit.assertNear(h, shooter.getHealth(), 13, 0.01, "full leech kept healing");
                        DartTestKit.assertEffect(h, g, effect(t), false);
                        h.succeed();
                    });
                });
            });
        });

        FwipGameTests.test("dart/leech_dart_barbed", barbed(t));
        FwipGameTests.test("dart/leech_dart_on_block", onBlockSticks(t));
        FwipGameTests.test("dart/leech_dart_pull_reduce", pullReduces(t));

        FwipGameTests.test("dart/leech_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            // 200 ticks halved for players gives 100.
            h.assertTrue(remaining(p, effect(t)) == 100, "player leech is not x0.5");
            h.succeed();
        });

        FwipGameTests.test("dart/leech_dart_boss", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, t, w);
            // On a boss the duration is scaled by 0.25: 200 x 0.25 = 50 ticks.
            h.assertTrue(remaining(w, effect(t)) == 50,
                "boss leech is not x0.25 (Damage darts work on bosses)");
            h.succeed();
        });
    }

    // -- Thorn -------------------------------------------------------------

    private static void thorn() {
        DartType t = DartTypes.THORN;

        FwipGameTests.test("dart/thorn_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // A pig hit must carry 160 ticks of thorn and one stuck dart.
            DartTestKit.hit(h, t, pig);
            h.assertTrue(remaining(pig, effect(t)) == 160, "thorn is not 160 ticks");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        FwipGameTests.test("dart/thorn_dart_moving", h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 3, 8, false);
            // The effect is applied directly, so no impact damage mixes into the health check
            // below.
            DartBehaviors.get(t).applyEffect(g, null, 160, 1);
            float start = g.getHealth();
            // Force horizontal movement directly.
            int[] tick = { 0 };
            h.onEachTick(() -> {
                if (tick[0]++ < 25) g.setPos(g.getX() + 0.35, g.getY(), g.getZ());
            });
            h.runAfterDelay(60, () -> {
                // Sixty ticks after the start, the total lost from that movement must be 2.0
                // within 0.01.
                DartTestKit.assertNear(h, start - g.getHealth(), 2.0, 0.01, "thorn damage while moving");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/thorn_dart_still", h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            DartBehaviors.get(t).applyEffect(g, null, 160, 1);
            float start = g.getHealth();
            // With no movement for 40 ticks, health must be unchanged within 0.001.
            h.runAfterDelay(40, () -> {
                DartTestKit.assertNear(h, g.getHealth(), start, 0.001, "standing still should be safe");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/thorn_dart_barbed", barbed(t));
        FwipGameTests.test("dart/thorn_dart_on_block", onBlockSticks(t));
        FwipGameTests.test("dart/thorn_dart_pull_reduce", pullReduces(t));

        FwipGameTests.test("dart/thorn_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            // 160 ticks halved for players gives 80.
            h.assertTrue(remaining(p, effect(t)) == 80, "player thorn is not x0.5");
            h.succeed();
        });
    }

    // -- Sympathy ----------------------------------------------------------

    private static void sympathy() {
        DartType t = DartTypes.SYMPATHY;
        // Cast so the tests can call linkHolder() and link() on the sympathy behavior.
        SympathyDart s = (SympathyDart) DartBehaviors.get(t);

        FwipGameTests.test("dart/sympathy_dart_link", h -> {
            Husk shooter = DartTestKit.mob(h, EntityTypes.HUSK, 8, 2, false);
            Cow a = DartTestKit.mob(h, EntityTypes.COW, 5, 8, false);
            Cow b = DartTestKit.mob(h, EntityTypes.COW, 11, 8, false);
            // The first hit marks cow A for 400 ticks. The second hit from the same shooter on B
            // must take A's mark away and put a link effect on both, with 300 ticks on B.
            DartTestKit.hit(h, t, a, shooter, false);
            h.assertTrue(remaining(a, effect(t)) == 400, "sympathy mark is not 400 ticks");
            DartTestKit.hit(h, t, b, shooter, false);
            DartTestKit.assertEffect(h, a, effect(t), false); // re-link removes it
            DartTestKit.assertEffect(h, a, s.linkHolder(), true);
            DartTestKit.assertEffect(h, b, s.linkHolder(), true);
            h.assertTrue(remaining(b, s.linkHolder()) == 300, "sympathy link is not 300 ticks");

            h.runAfterDelay(11, () -> {
                float ha = a.getHealth();
                float hb = b.getHealth();
                // 4 generic damage to A must cost A exactly 4 and B exactly 2, half. A losing only
                // its own 4 shows B's share isn't passed back to A.
                a.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 4);
                DartTestKit.assertNear(h, ha - a.getHealth(), 4, 0.01, "linked A took its damage (and no copy back)");
                DartTestKit.assertNear(h, hb - b.getHealth(), 2, 0.01, "linked B took 50%");
                h.succeed();
            });
        });

        // Marks from different shooters do not link.
        FwipGameTests.test("dart/sympathy_dart_other_shooter", h -> {
            Husk s1 = DartTestKit.mob(h, EntityTypes.HUSK, 3, 2, false);
            Husk s2 = DartTestKit.mob(h, EntityTypes.HUSK, 13, 2, false);
            Cow a = DartTestKit.mob(h, EntityTypes.COW, 5, 8, false);
            Cow b = DartTestKit.mob(h, EntityTypes.COW, 11, 8, false);
            // Each cow is marked by a different husk, so neither hit links: A has no link, and
            // both keep their mark.
            DartTestKit.hit(h, t, a, s1, false);
            DartTestKit.hit(h, t, b, s2, false);
            DartTestKit.assertEffect(h, a, s.linkHolder(), false);
            DartTestKit.assertEffect(h, a, effect(t), true);
            DartTestKit.assertEffect(h, b, effect(t), true);
            h.succeed();
        });

        // The link breaks once the two are moved too far apart.
        FwipGameTests.test("dart/sympathy_dart_break_distance", h -> {
            Cow a = DartTestKit.mob(h, EntityTypes.COW, 6, 8, false);
            Cow b = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            // link() is called directly for 300 ticks. After 2 ticks A must show the link; then B
            // is lifted 26 blocks, and 3 ticks later neither cow may have it.
            s.link(h.getLevel(), a, b, 300);
            h.runAfterDelay(2, () -> {
                DartTestKit.assertEffect(h, a, s.linkHolder(), true);
                b.setPos(b.getX(), b.getY() + 26, b.getZ());
                h.runAfterDelay(3, () -> {
                    DartTestKit.assertEffect(h, a, s.linkHolder(), false);
                    DartTestKit.assertEffect(h, b, s.linkHolder(), false);
                    h.succeed();
                });
            });
        });

        // Pulling a linked dart breaks the link.
        FwipGameTests.test("dart/sympathy_dart_pull_breaks", h -> {
            DartTestKit.seed(5L);
            Husk shooter = DartTestKit.mob(h, EntityTypes.HUSK, 8, 2, false);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 5, 8, true);
            Cow c = DartTestKit.mob(h, EntityTypes.COW, 11, 8, false);
            // The same shooter hits the villager and then the cow, so the second hit links them.
            // succeedWhen waits until the villager's dart is gone, then requires the link off
            // both.
            DartTestKit.hit(h, t, v, shooter, false);
            DartTestKit.hit(h, t, c, shooter, false);
            DartTestKit.assertEffect(h, c, s.linkHolder(), true);
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, c, s.linkHolder(), false);
                DartTestKit.assertEffect(h, v, s.linkHolder(), false);
            });
        });

        FwipGameTests.test("dart/sympathy_dart_barbed", barbed(t));
        FwipGameTests.test("dart/sympathy_dart_on_block", onBlockSticks(t));

        FwipGameTests.test("dart/sympathy_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            Husk shooter = DartTestKit.mob(h, EntityTypes.HUSK, 2, 2, false);
            DartTestKit.hit(h, t, p, shooter, false);
            // The mark on a player is 400 halved, 200 ticks.
            h.assertTrue(remaining(p, effect(t)) == 200, "player sympathy mark is not x0.5");
            h.succeed();
        });
    }

    // -- Glass -------------------------------------------------------------

    private static GlassDart.GlassState glassState(LivingEntity e) {
        // Reads the glass dart's stored state under key fwip:glass as a GlassState. The tests
        // treat a null state or a null point() as no weak point.
        return DartDataManager.state(e, "fwip:glass", GlassDart.GlassState.class);
    }

    private static float hitWeakPoint(GameTestHelper h, IronGolem g, Husk attacker, float amount) {
        // Needs a live weak point, since point() is dereferenced at once. It aims the husk at the
        // point's world position, hits as a mob attack from the husk, and returns the health lost.
        Vec3 wp = glassState(g).point().world(g);
        aimAt(attacker, g, wp);
        float before = g.getHealth();
        g.damageCooldownTime = 0; // repeated hits would otherwise be ignored during the cooldown
        g.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(attacker), amount);
        return before - g.getHealth();
    }

    private static void glass() {
        DartType t = DartTypes.GLASS;

        FwipGameTests.test("dart/glass_dart", h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            DartTestKit.hit(h, t, g);
            // A golem hit must get 200 ticks of glass, a weak point in its state, and visual value
            // 1 under the same key.
            h.assertTrue(remaining(g, effect(t)) == 200, "glass is not 200 ticks");
            h.assertTrue(glassState(g) != null && glassState(g).point() != null, "no weak point");
            h.assertTrue(DartDataManager.visual(g, "fwip:glass") == 1, "glass visual not set");
            h.succeed();
        });

        FwipGameTests.test("dart/glass_dart_weak_point", h -> {
            DartTestKit.seed(11L);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            Husk attacker = DartTestKit.mob(h, EntityTypes.HUSK, 2, 2, false);
            DartBehaviors.get(t).applyEffect(g, null, 200, 1);

            // 3 damage aimed at the weak point must take 6, double, and the point must be cleared
            // by the hit.
            float dealt = hitWeakPoint(h, g, attacker, 3.0F);
            DartTestKit.assertNear(h, dealt, 6.0, 0.01, "weak point hit is not x2");
            h.assertTrue(glassState(g).point() == null, "weak point did not shatter");
            h.runAfterDelay(2, () -> {
                // With the weak point gone, a hit is normal damage.
                aimAt(attacker, g, g.getBoundingBox().getCenter().add(0, 0, -0.5));
                float before = g.getHealth();
                g.damageCooldownTime = 0;
                g.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(attacker), 3.0F);
                DartTestKit.assertNear(h, before - g.getHealth(), 3.0, 0.01,
                    "a hit with no weak point is normal damage");
                h.succeed();
            });
        });

        // A projectile landing ON the weak point shatters it and takes the x2.
        FwipGameTests.test("dart/glass_dart_projectile", h -> {
            DartTestKit.seed(14L);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            DartBehaviors.get(t).applyEffect(g, null, 200, 1);
            Vec3 wp = glassState(g).point().world(g);
            Vec3 n = glassState(g).point().worldNormal(g);
            // The arrow starts 2 blocks out along the weak point's surface normal and moves back
            // toward the point at speed 1.5. The damage is applied through hurtServer with an
            // arrow source, not by letting the arrow fly.
            Vec3 from = wp.add(n.scale(2.0));
            var arrow = new Arrow(h.getLevel(),
                from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
            arrow.setDeltaMovement(wp.subtract(from).normalize().scale(1.5));
            float before = g.getHealth();
            g.hurtServer(h.getLevel(), h.getLevel().damageSources().arrow(arrow, null), 3.0F);
            DartTestKit.assertNear(h, before - g.getHealth(), 6.0, 0.01,
                "a projectile on the weak point is not x2");
            h.assertTrue(glassState(g).point() == null, "the projectile did not shatter the weak point");
            h.succeed();
        });

        FwipGameTests.test("dart/glass_dart_miss", h -> {
            DartTestKit.seed(12L);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            Husk attacker = DartTestKit.mob(h, EntityTypes.HUSK, 2, 2, false);
            DartBehaviors.get(t).applyEffect(g, null, 200, 1);
            // Hit the opposite side of the body from the weak point.
            Vec3 wp = glassState(g).point().world(g);
            // Mirrors the weak point through the golem's vertical axis: opposite = axis + (axis -
            // wp). With axis x at 10 and wp x at 10.6, opposite x is 9.4. The aim height is then
            // set to 0.3 above the feet.
            Vec3 axis = new Vec3(g.getX(), wp.y, g.getZ());
            Vec3 opposite = axis.add(axis.subtract(wp));
            aimAt(attacker, g, new Vec3(opposite.x, g.getY() + 0.3, opposite.z));
            float before = g.getHealth();
            g.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(attacker), 3.0F);
            DartTestKit.assertNear(h, before - g.getHealth(), 3.0, 0.01,
                "a hit far from the weak point is normal damage");
            h.assertTrue(glassState(g).point() != null, "a miss shattered the weak point");
            h.succeed();
        });

        FwipGameTests.test("dart/glass_dart_respawn", h -> {
            DartTestKit.seed(13L);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            Husk attacker = DartTestKit.mob(h, EntityTypes.HUSK, 2, 2, false);
            DartBehaviors.get(t).applyEffect(g, null, 400, 1);
            // One-element arrays hold the shatter count, the last part and the step itself, so the
            // lambdas can read and change them, and the step can schedule itself again.
            int[] shattered = { 0 };
            int[] lastPart = { -1 };
            Runnable[] next = new Runnable[1];
            // Each step needs a weak point on a different part than the last one, and shatters it
            // with 1 damage that must deal 2. No point may be back 39 ticks later, and the step
            // runs again 41 ticks after the shatter.
            next[0] = () -> {
                var wp = glassState(g).point();
                h.assertTrue(wp != null, "weak point " + (shattered[0] + 1) + " did not appear");
                // lastPart starts at -1, so the first step only fails if a point reports part -1.
                h.assertTrue(wp.part() != lastPart[0], "the new weak point is not somewhere else");
                lastPart[0] = wp.part();
                DartTestKit.assertNear(h, hitWeakPoint(h, g, attacker, 1.0F), 2.0, 0.01,
                    "weak point " + (shattered[0] + 1) + " x2");
                shattered[0]++;
                // No replacement for 40 ticks.
                h.runAfterDelay(39, () -> {
                    h.assertTrue(glassState(g).point() == null, "the next weak point came before 40 ticks");
                    h.runAfterDelay(2, () -> {
                        // After four shatters, the first point plus three replacements, the step
                        // stops and no fifth point may be present. The 400-tick effect outlasts
                        // the four 41-tick rounds of about 164 ticks.
                        if (shattered[0] < 4) {
                            next[0].run();
                        } else {
                            h.assertTrue(glassState(g).point() == null, "more than 3 new weak points");
                            h.succeed(); // the effect itself is still in its window
                        }
                    });
                });
            };
            next[0].run();
        });

        FwipGameTests.test("dart/glass_dart_on_block", h -> {
            BlockOutcome o = DartBehaviors.get(t).onHitBlock(blockHit(h, t));
            // Glass is the one dart here checked for BREAK on a block; the others use
            // onBlockSticks and expect STICK.
            h.assertTrue(o == BlockOutcome.BREAK, "glass dart should shatter on a block, got " + o);
            h.succeed();
        });

        FwipGameTests.test("dart/glass_dart_player_back", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            // 200 ticks halved for players gives 100. The player's weak point must also report
            // part index 2, the one the message calls the back.
            h.assertTrue(remaining(p, effect(t)) == 100, "player glass is not x0.5");
            h.assertTrue(glassState(p).point().part() == 2, "player weak point is not on the back");
            h.succeed();
        });

        FwipGameTests.test("dart/glass_dart_barbed", barbed(t));
        FwipGameTests.test("dart/glass_dart_pull_reduce", pullReduces(t));
    }

    // -- Debt --------------------------------------------------------------

    private static void debt() {
        DartType t = DartTypes.DEBT;

        FwipGameTests.test("dart/debt_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            // A pig hit must carry 100 ticks of debt and one stuck dart.
            h.assertTrue(remaining(pig, effect(t)) == 100, "debt is not 100 ticks");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        FwipGameTests.test("dart/debt_dart_payout", h -> {
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            // Debt lasts 30 ticks on a cow. Health must still read 10 one tick after 4 damage, so
            // the damage is held, not taken.
            DartBehaviors.get(t).applyEffect(cow, null, 30, 1);
            h.runAfterDelay(1, () -> {
                cow.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 4);
                h.runAfterDelay(1, () -> DartTestKit.assertNear(h, cow.getHealth(), 10, 0.01, "held damage was applied"));
                h.runAfterDelay(11, () -> {
                    // 100 more damage 11 ticks later must leave the cow alive, with owed at 104 (4
                    // + 100) and health still 10 a tick later.
                    cow.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100);
                    h.assertTrue(cow.isAlive() && !cow.isDeadOrDying(), "cow died while in debt");
                    DartDebtCheck.owed(h, cow, 104);
                    h.runAfterDelay(1, () -> DartTestKit.assertNear(h, cow.getHealth(), 10, 0.01, "lethal held damage was applied"));
                    // By the time this runs, 1 + 11 + 25 = 37 ticks after the 30-tick debt began,
                    // the cow must be dead or dying from the payout.
                    h.runAfterDelay(25, () -> {
                        h.assertTrue(!cow.isAlive() || cow.isDeadOrDying(),
                            "the payout (with interest) did not kill");
                        h.succeed();
                    });
                });
            });
        });

        // The payout is the total plus 25% interest.
        FwipGameTests.test("dart/debt_dart_interest", h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
            // 20 ticks of debt on a golem, and 8 damage one tick in. Thirty ticks later the golem
            // must be down by 10: 8 plus 25% interest, 8 x 1.25 = 10.
            DartBehaviors.get(t).applyEffect(g, null, 20, 1);
            h.runAfterDelay(1, () -> {
                float before = g.getHealth();
                g.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 8);
                h.runAfterDelay(30, () -> {
                    DartTestKit.assertNear(h, before - g.getHealth(), 10, 0.01, "payout is not the total + 25%");
                    h.succeed();
                });
            });
        });

        // Pulling a Debt Dart pays the held damage without interest.
        FwipGameTests.test("dart/debt_dart_pull_special", h -> {
            DartTestKit.seed(4L);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, t, v);
            // After the hit, the effect is applied again with 380 ticks, so the debt still runs
            // when the stuck dart comes out.
            DartBehaviors.get(t).applyEffect(v, null, 380, 1);
            float[] expect = { 0 };
            h.runAfterDelay(12, () -> {
                // Expected health is the health before this hit minus 4, the held amount with no
                // interest added.
                expect[0] = v.getHealth() - 4.0F;
                v.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 4);
            });
            // Waits until the villager's dart is gone. The debt effect must then be gone too, and
            // health must equal the no-interest value.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, v, effect(t), false);
                DartTestKit.assertNear(h, v.getHealth(), expect[0], 0.01,
                    "pulled debt should be paid without interest");
            });
        });

        FwipGameTests.test("dart/debt_dart_barbed", barbed(t));
        FwipGameTests.test("dart/debt_dart_on_block", onBlockSticks(t));

        FwipGameTests.test("dart/debt_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            // 100 ticks halved for players gives 50.
            h.assertTrue(remaining(p, effect(t)) == 50, "player debt is not x0.5");
            h.succeed();
        });
    }

    private static final class DartDebtCheck {
        /**
         * Reads the debt state under key fwip:debt and requires owed() to match within 0.01. A
         * missing state fails first with its own message.
         */
        static void owed(GameTestHelper h, LivingEntity e, float expected) {
            DebtDart.DebtState st = DartDataManager.state(e, "fwip:debt", DebtDart.DebtState.class);
            h.assertTrue(st != null, "no debt state");
            DartTestKit.assertNear(h, st.owed(), expected, 0.01, "debt owed");
        }
    }

    // -- Sneezing ----------------------------------------------------------

    private static void sneezing() {
        DartType t = DartTypes.SNEEZING;

        FwipGameTests.test("dart/sneezing_dart", h -> {
            // A pig hit must carry 200 ticks of sneezing and one stuck dart.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 6, false);
            DartTestKit.hit(h, t, pig);
            h.assertTrue(remaining(pig, effect(t)) == 200, "sneezing is not 200 ticks");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        // A sneeze winds up, then blows back what is in front and pushes the
        // sneezer backward.
        FwipGameTests.test("dart/sneezing_dart_sneeze", h -> {
            // Goals are removed so nothing moves on its own; the sneezer faces +z (yaw 0).
            Pig pig = still(h, EntityTypes.PIG, 8, 6);
            // In front of the pig along +z, the direction a yaw-0 mob faces, so the sneeze should
            // push it.
            Husk front = still(h, EntityTypes.HUSK, 8, 8);
            // The one behind stands 3 blocks back, inside the sneeze's range but clear of the
            // sneezer's own recoil hop (about 1.7 blocks), which at 2 blocks back bumped it.
            Husk behind = still(h, EntityTypes.HUSK, 8, 3);
            // Only the pig's rotations are zeroed, through a one-element array: body, head and yaw
            // all face +z, with pitch 0.
            for (LivingEntity e : new LivingEntity[] { pig }) {
                e.setYRot(0); e.setYHeadRot(0); e.setYBodyRot(0); e.setXRot(0);
            }
            DartBehaviors.get(t).applyEffect(pig, null, 200, 1);
            // trigger() starts a sneeze right after the effect is applied. The baseline z values
            // are read after this call.
            DartBehaviors.get(t).trigger(pig);
            double frontZ = front.getZ();
            double behindZ = behind.getZ();
            double pigZ = pig.getZ();
            h.runAfterDelay(8, () -> {
                // Eight ticks in, the pig must be mid wind-up, barred from attacking by
                // MobControl, and showing a nonzero sneeze visual.
                h.assertTrue(SneezingDart.isWindingUp(pig), "no wind-up");
                h.assertTrue(!MobControl.mayAttack(pig), "the wind-up does not stop attacks");
                h.assertTrue(DartDataManager.visual(pig, "fwip:sneeze") != 0, "no wind-up visual");
                h.runAfterDelay(20, () -> {
                    // Twenty ticks later the wind-up must be over and attacks allowed again.
                    h.assertTrue(!SneezingDart.isWindingUp(pig) && MobControl.mayAttack(pig),
                        "still winding up after 20 ticks");
                    // +z is "in front" of a yaw-0 mob: the front one is blown back;
                    // the one behind is untouched.
                    h.assertTrue(front.getZ() - frontZ > 0.3,
                        "the creature in front was not blown back (" + (front.getZ() - frontZ) + ")");
                    DartTestKit.assertNear(h, behind.getZ(), behindZ, 0.05, "the creature behind was blown");
                    // The sneezer must end at a lower z than it started, pushed opposite to its
                    // facing.
                    h.assertTrue(pig.getZ() < pigZ, "the sneezer was not pushed backward");
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/sneezing_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, t, w);
            // After the hit, the warden must be left without the sneezing effect.
            DartTestKit.assertEffect(h, w, effect(t), false);
            h.succeed();
        });

        FwipGameTests.test("dart/sneezing_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            h.assertTrue(remaining(p, effect(t)) == 100, "player sneezing is not x0.5");
            h.succeed();
        });

        FwipGameTests.test("dart/sneezing_dart_barbed", barbed(t));
        FwipGameTests.test("dart/sneezing_dart_on_block", onBlockSticks(t));
        FwipGameTests.test("dart/sneezing_dart_pull_reduce", pullReduces(t));
    }

    // -- Chicken -----------------------------------------------------------

    private static long eggs(GameTestHelper h) {
        // Sums stack counts, not entities, of egg items near the test area, so one stack of 2
        // counts as 2.
        return items(h).stream().filter(i -> i.getItem().is(Items.EGG))
            .mapToInt(i -> i.getItem().getCount()).sum();
    }

    private static void chicken() {
        DartType t = DartTypes.CHICKEN;

        FwipGameTests.test("dart/chicken_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            // A pig hit must carry 200 ticks of the chicken effect.
            h.assertTrue(remaining(pig, effect(t)) == 200, "chicken is not 200 ticks");
            h.succeed();
        });

        // An involuntary hop lays an egg on landing.
        FwipGameTests.test("dart/chicken_dart_hop", h -> {
            // A golem with no goals stays on the ground. No egg may appear in the first 20 ticks,
            // and exactly one must be there by tick 50.
            IronGolem g = still(h, EntityTypes.IRON_GOLEM, 8, 8);
            DartBehaviors.get(t).applyEffect(g, null, 200, 1);
            h.runAfterDelay(20, () -> {
                h.assertTrue(eggs(h) == 0, "an egg without leaving the ground");
                h.runAfterDelay(30, () -> {
                    h.assertTrue(eggs(h) == 1, "no involuntary hop + egg after 40 ticks on the ground ("
                        + eggs(h) + ")");
                    h.succeed();
                });
            });
        });

        // Laying stops after 6 eggs.
        FwipGameTests.test("dart/chicken_dart_max_eggs", h -> {
            Pig pig = still(h, EntityTypes.PIG, 8, 8);
            DartBehaviors.get(t).applyEffect(pig, null, 200, 1);
            // Force a hop every 12 ticks while on the ground.
            int[] tick = { 0 };
            h.onEachTick(() -> {
                // Every 12th tick, if the pig is on the ground, it gets an upward velocity of 0.42
                // to hop. Ticks 0, 12, ..., 144 give up to 13 chances in 150 ticks, more than the
                // 6 eggs allowed.
                if (tick[0]++ % 12 == 0 && pig.onGround()) {
                    pig.setDeltaMovement(0, 0.42, 0);
                }
            });
            h.runAfterDelay(150, () -> {
                // Exactly 6 eggs must be on the ground, and the egg counter stored under
                // fwip:chicken must also read 6.
                h.assertTrue(eggs(h) == 6, "expected exactly 6 eggs, got " + eggs(h));
                ChickenDart.ChickenState st = DartDataManager.state(pig, "fwip:chicken", ChickenDart.ChickenState.class);
                h.assertTrue(st != null && st.eggs() == 6, "egg counter");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/chicken_dart_barbed", barbed(t));
        FwipGameTests.test("dart/chicken_dart_on_block", onBlockSticks(t));
        FwipGameTests.test("dart/chicken_dart_pull_reduce", pullReduces(t));

        FwipGameTests.test("dart/chicken_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            h.assertTrue(remaining(p, effect(t)) == 100, "player chicken is not x0.5");
            h.succeed();
        });
    }

    // -- Pinata ------------------------------------------------------------

    private static long treats(GameTestHelper h) {
        // Counts stacks whose item is in PINATA_TREATS or tagged as a dye, summed by stack size. A
        // pig's usual drops are in neither set, so they add nothing.
        return items(h).stream()
            .filter(i -> PINATA_TREATS.contains(i.getItem().getItem()) || i.getItem().is(ItemTags.DYES))
            .mapToInt(i -> i.getItem().getCount()).sum();
    }

    private static void pinata() {
        DartType t = DartTypes.PINATA;

        FwipGameTests.test("dart/pinata_dart", h -> {
            DartTestKit.seed(21L);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            // Seeded for a stable drop count. The mark lasts 600 ticks; after 12 ticks the pig is
            // killed with 100 generic damage, and 2 ticks later 1 to 3 treats must be found.
            h.assertTrue(remaining(pig, effect(t)) == 600, "pinata mark is not 600 ticks");
            // Kill it a normal way.
            h.runAfterDelay(12, () -> {
                pig.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100);
                h.runAfterDelay(2, () -> {
                    long n = treats(h);
                    h.assertTrue(n >= 1 && n <= 3, "expected 1-3 pinata treats, got " + n);
                    h.succeed();
                });
            });
        });

        // A dart that kills still opens the pinata.
        FwipGameTests.test("dart/pinata_dart_killing_dart", h -> {
            DartTestKit.seed(22L);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // At 1 health the dart's own hit kills the pig, and the treats must still drop within
            // 2 ticks.
            pig.setHealth(1);
            DartTestKit.hit(h, t, pig);
            h.runAfterDelay(2, () -> {
                h.assertTrue(pig.isDeadOrDying(), "the dart did not kill");
                long n = treats(h);
                h.assertTrue(n >= 1 && n <= 3, "a Pinata Dart that kills should still pop (got " + n + ")");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/pinata_dart_unmarked", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The same kill with no dart must drop no treats, so drops come from the mark and not
            // from the pig.
            pig.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100);
            h.runAfterDelay(2, () -> {
                h.assertTrue(treats(h) == 0, "an unmarked mob dropped pinata treats");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/pinata_dart_pull_cancel", h -> {
            DartTestKit.seed(6L);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            // The mark must be present after the hit. Once the villager's dart is gone, the mark
            // must be gone as well.
            DartTestKit.hit(h, t, v);
            DartTestKit.assertEffect(h, v, effect(t), true);
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, v, effect(t), false);
            });
        });

        FwipGameTests.test("dart/pinata_dart_barbed", barbed(t));
        FwipGameTests.test("dart/pinata_dart_on_block", onBlockSticks(t));

        FwipGameTests.test("dart/pinata_dart_player", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, t, p);
            // The mark on a player is 600 halved, 300 ticks.
            h.assertTrue(remaining(p, effect(t)) == 300, "player pinata mark is not x0.5");
            h.succeed();
        });
    }
}
