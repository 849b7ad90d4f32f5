/*
 * Registers game tests for the blowgun and dart systems. Each test is a lambda over GameTestHelper
 * handed to FwipGameTests.test, and register groups them into default-value checks, blowgun tiers
 * and enchantments, the pouch, darts in flight, stuck darts, effect rules, pulling and barbing.
 * The private helpers at the top give the tests their shared setup: mock shooters facing +x, dart
 * stacks, a release routine that fires one shot and returns only the new dart, a cooldown-to-ticks
 * conversion, stuck-dart placement and item counting. Most tests compare live behaviour with
 * values read from CoreValues and BlowgunTier, so changed settings move the expectations with
 * them; only specNumbers pins default numbers. Tests that span ticks use onEachTick, runAfterDelay
 * or succeedWhen and keep their progress in one-element arrays, because the lambdas can only
 * capture effectively final locals.
 */
package com.milelor.fwip.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.menu.DartPouchMenu;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipEnchantments;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Mechanics that are not dart-type specific: the Blowgun item tiers, its enchantments,
 * underwater firing, the Dart Pouch, Long Breath, the physical stuck darts, pulling,
 * barbing, effect duration rules and PvP/villager rules.
 */
final class SystemTests {
    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private SystemTests() {}

    /** Local direction (yaw, pitch) given to darts stuck by {@link #stick}. */
    private static final float[] FACING_BACK = {180f, 0f};

    /**
     * Each call below only registers tests with FwipGameTests; none of them runs a test at this
     * point.
     */
    static void register() {
        specNumbers();

        blowguns();

        pouch();

        // C. Darts in flight
        flight();

        // D. Mobs & players: stuck darts
        stuck();

        // E. Effects, PvP, milk, then pulling and barbing
        effectRules();
        pulling();
        barbed();
    }

    // ----- helpers ----------------------------------------------------------

    /** N darts of one type, straight from the shared item. */
    private static ItemStack darts(DartType t, int n) {
        // FwipItems.dart maps a type to its item, so this stack holds n darts of that type with no
        // barbed component; barbed builds on it.
        return new ItemStack(FwipItems.dart(t), n);
    }

    /**
     * DartItem.barb turns the plain stack into its barbed form; barbed_items checks that the
     * result is still the same item and carries the BARBED component.
     */
    private static ItemStack barbed(DartType t, int n) {
        return DartItem.barb(darts(t, n));
    }

    /** A mock shooter at (x, z) looking down +x. */
    private static Player shooter(GameTestHelper h, double x, double z, GameType mode) {
        // updatePlayerAbilities copies the mode's flags onto the mock player, which a plain mock
        // does not get from the mode alone; the creative ammo check in the pouch test depends on a
        // creative shooter being recognised.
        Player p = h.makeMockPlayer(mode);
        mode.updatePlayerAbilities(p.getAbilities());
        Vec3 at = h.absoluteVec(new Vec3(x, 1.0, z));
        // A yaw of -90 degrees points along +x and pitch 0 is level, so shots travel straight down
        // the test area's x axis from relative height 1.0.
        p.snapTo(at.x, at.y, at.z, -90f, 0f);
        return p;
    }

    /** Darts within r blocks of a point. */
    private static List<DartEntity> dartsNear(GameTestHelper h, Vec3 at, double r) {
        // Inflating a zero-size box by r gives a cube 2r wide on each side, not a sphere, so its
        // corners reach farther than r from the point.
        return h.getLevel().getEntitiesOfClass(DartEntity.class,
                new AABB(at, at).inflate(r));
    }

    /** Hold a blowgun for N ticks, release, find and return the resulting dart. */
    private static DartEntity release(GameTestHelper h, Player p, ItemStack blowgun, int held) {
        // IDs of darts already near the shooter are recorded first, so a dart left by an earlier
        // shot is never mistaken for the new one.
        Set<Integer> before = new HashSet<>();
        for (DartEntity d : dartsNear(h, p.position(), 6)) before.add(d.getId());
        // The last argument is the ticks of use left, so USE_DURATION - held stands for a hold of
        // exactly held ticks. Darts that existed before the call are
        // collected first so that only the new one is returned.
        blowgun.getItem().releaseUsing(blowgun, h.getLevel(), p, BlowgunItem.USE_DURATION - held);
        // The search uses the same 6-block box as before, so the new dart is found only while it
        // is still that close to the shooter, which holds because no tick runs between firing and
        // looking.
        for (DartEntity d : dartsNear(h, p.position(), 6)) {
            if (!before.contains(d.getId())) {
                // Discarding removes the dart from the level so it cannot land or hit anything
                // later, while the returned object keeps the speed, flags and bonuses that callers
                // assert on.
                d.discard();
                return d;
            }
        }
        // Reached when releaseUsing spawned no dart, which blowgun_needs_darts shows happens with
        // no ammo.
        h.fail("no dart was fired after holding " + held + " ticks");
        return null;
    }

    /** The mock player's cooldown of a stack expressed in ticks (percent → ticks). */
    private static int cooldownOf(Player p, ItemStack stack) {
        // The formula inverts a reading of (n-1)/n back to n: for a 20-tick cooldown the percent
        // is 0.95, 1 - 0.95 = 0.05 and 1/0.05 = 20, with the round absorbing float error. A
        // cooldown that has already run down reads lower and no longer maps to its full length, so
        // every caller reads it straight after the shot.
        float pct = p.getCooldowns().getCooldownPercent(stack, 1f);
        // A percent of zero or less means no cooldown; without this branch 1/(1 - 0) would report
        // 1 tick for a finished cooldown.
        return pct <= 0f ? 0 : Math.round(1f / (1f - pct));
    }

    /**
     * Sticks one dart at the body's own attachment point, facing back, through StuckDarts.add,
     * which returns the new StuckDart; tests keep its serial to find the dart again with bySerial.
     */
    private static StuckDart stick(LivingEntity host, DartType t, boolean barbed, LivingEntity shooter) {
        return StuckDarts.add(host, t, barbed, StuckDarts.pointOnPart(host, BodyPart.BODY),
                FACING_BACK, BodyPart.BODY, shooter);
    }

    /**
     * Counts dart items by stack size within 4 blocks of the host's box. barbedOnly keeps only
     * barbed stacks and normalOnly only unbarbed ones; neither flag counts every dart, and both
     * together count nothing. Any dart item in range is counted, whatever dropped it.
     */
    private static int dartItemsNear(GameTestHelper h, LivingEntity host, boolean barbedOnly, boolean normalOnly) {
        int n = 0;
        for (ItemEntity it : h.getLevel().getEntitiesOfClass(ItemEntity.class,
                host.getBoundingBox().inflate(4))) {
            ItemStack s = it.getItem();
            if (s.getItem() instanceof DartItem
                    && (!barbedOnly || DartItem.isBarbed(s))
                    && (!normalOnly || !DartItem.isBarbed(s))) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * A null item stands for an empty cell; the list fills the w by ht grid row by row, so
     * craft(h, 1, 3, a, b, c) puts a on top and c at the bottom.
     */
    private static ItemStack craft(GameTestHelper h, int w, int ht, Item... items) {
        List<ItemStack> l = new ArrayList<>();
        for (Item i : items) l.add(i == null ? ItemStack.EMPTY : new ItemStack(i));
        return craftStacks(h, w, ht, l);
    }

    /**
     * Asks the server's recipe manager for a crafting recipe matching the grid and assembles its
     * result; no match yields ItemStack.EMPTY, which is why the negative cases assert isEmpty or a
     * different item.
     */
    private static ItemStack craftStacks(GameTestHelper h, int w, int ht, List<ItemStack> l) {
        var in = CraftingInput.of(w, ht, l);
        return h.getLevel().getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, in, h.getLevel())
                .map(r -> r.value().assemble(in))
                .orElse(ItemStack.EMPTY);
    }

    private static Holder<Enchantment> enchantment(GameTestHelper h, ResourceKey<Enchantment> key) {
        // lookupOrThrow and getOrThrow throw when the registry or key is missing, failing the test
        // at once instead of handing back null.
        return h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    private static void eq(GameTestHelper h, double value, double expected, String what) {
        // A fixed tolerance of 1e-6 is used for every configured double compared in specNumbers.
        DartTestKit.assertNear(h, value, expected, 1e-6, what);
    }

    /**
     * Walks every built-in entity type and counts those whose built-in holder is in the tag,
     * giving the tag's size for the exact-size checks in effectRules.
     */
    private static int count(TagKey<EntityType<?>> tag) {
        int n = 0;
        for (var t : BuiltInRegistries.ENTITY_TYPE) if (t.builtInRegistryHolder().is(tag)) n++;
        return n;
    }

    // ----- default values ---------------------------------------------------

    private static void specNumbers() {
        // Pins each setting's default through defaultValue(), while the other tests read live
        // values through i() and d(); a failure here means a default moved.
        FwipGameTests.test("core/spec_numbers_s1_s4", h -> {
            // Per-tier defaults: {tier, speed, cooldown, durability, damage bonus}.
            Object[][] tiers = {
                    {BlowgunTier.BAMBOO, 3.0, 20, 250, 0.0},
                    {BlowgunTier.REED,   2.4, 12, 180, -0.5},
                    {BlowgunTier.ELDER,  3.6, 16, 600, 0.5},
            };
            // Each row is an Object[], so numbers are unboxed by casts: speeds and bonuses carry a
            // decimal point because casting a boxed Integer to double throws ClassCastException,
            // and cooldowns stay int literals for the (int) cast.
            for (Object[] t : tiers) {
                BlowgunTier tier = (BlowgunTier) t[0];
                eq(h, tier.speed.defaultValue(), (double) t[1], tier + " speed");
                h.assertTrue(tier.cooldown.defaultValue() == (int) t[2], tier + " cooldown");
                eq(h, tier.damageBonus.defaultValue(), (double) t[4], tier + " damage bonus");
                // Durability is read off a real ItemStack of the tier's item and compared with
                // tier.durability(), so the registered item must be built from that same value.
                h.assertTrue(new ItemStack(FwipItems.blowgun(tier)).getMaxDamage() == tier.durability(),
                        tier + " item durability != config");
            }
            // The three durability settings, checked as Startup defaults: 250 for bamboo, 180 for
            // reed and 600 for elder.
            h.assertTrue(CoreValues.Startup.BAMBOO_DURABILITY.defaultValue() == 250
                    && CoreValues.Startup.REED_DURABILITY.defaultValue() == 180
                    && CoreValues.Startup.ELDER_DURABILITY.defaultValue() == 600, "blowgun durabilities 250 / 180 / 600");

            // Long Breath, underwater firing and enchantments.
            h.assertTrue(CoreValues.LongBreath.HOLD_TICKS.defaultValue() == 20, "Long Breath hold 20");
            eq(h, CoreValues.LongBreath.SPEED_MULTIPLIER.defaultValue(), 1.5, "Long Breath speed x1.5");
            eq(h, CoreValues.LongBreath.DAMAGE_BONUS.defaultValue(), 1.0, "Long Breath +1 damage");
            eq(h, CoreValues.LongBreath.COOLDOWN_MULTIPLIER.defaultValue(), 1.5, "Long Breath cooldown x1.5");
            eq(h, CoreValues.Firing.UNDERWATER_SPEED.defaultValue(), 0.4, "underwater speed x0.4");
            h.assertTrue(CoreValues.Firing.UNDERWATER_AIR_COST.defaultValue() == 1, "1 air bubble per underwater shot");
            h.assertTrue(CoreValues.Firing.PUFF_PARTICLES.defaultValue() == 3, "3 puff particles");
            eq(h, CoreValues.Enchant.DEEP_SPEED.defaultValue(), 0.15, "Deep Breath +15% speed per level");
            eq(h, CoreValues.Enchant.DEEP_DAMAGE.defaultValue(), 0.5, "Deep Breath +0.5 damage per level");
            h.assertTrue(CoreValues.Enchant.QUICK_TICKS.defaultValue() == 3
                    && CoreValues.Enchant.QUICK_MIN_COOLDOWN.defaultValue() == 6, "Quick Breath -3 ticks per level, minimum 6");

            // Dart Pouch and fired-dart defaults.
            h.assertTrue(CoreValues.Pouch.SLOTS_MAX_STACK.defaultValue() == 64, "pouch 8 stacks of 64");
            h.assertTrue(CoreValues.Pouch.NAME_TICKS.defaultValue() == 40, "selected dart name 40 ticks");
            eq(h, CoreValues.Firing.BASE_DAMAGE.defaultValue(), 2.0, "base damage 2");
            eq(h, CoreValues.Firing.GRAVITY.defaultValue(), 0.03, "gravity 0.03");
            eq(h, CoreValues.Firing.DRAG_AIR.defaultValue(), 0.99, "drag 0.99 in air");
            eq(h, CoreValues.Firing.DRAG_WATER.defaultValue(), 0.60, "drag 0.6 in water");
            eq(h, CoreValues.Firing.KNOCKBACK.defaultValue(), 0.2, "knockback 0.2");
            eq(h, CoreValues.Firing.DISPENSER_SPEED.defaultValue(), 2.0, "dispenser speed 2.0");
            // Darts stuck in blocks despawn after the same time as arrows.
            h.assertTrue(CoreValues.Firing.DESPAWN_IN_BLOCK_TICKS.defaultValue() == 1200, "darts in blocks stay like arrows (1,200)");

            // Stuck darts.
            eq(h, CoreValues.Stuck.DEPTH.defaultValue(), 0.4, "sticks in 40% of its length");
            h.assertTrue(CoreValues.Stuck.FALL_OUT_TICKS.defaultValue() == 1200, "fall-out after 1,200 ticks");
            eq(h, CoreValues.Stuck.FALL_OUT_DROP_CHANCE.defaultValue(), 0.5, "fall-out item 50%");
            h.assertTrue(CoreValues.Stuck.KEEP_IN_WATER.defaultValue(), "no fall-out in water");
            eq(h, CoreValues.Stuck.DEATH_DROP_CHANCE.defaultValue(), 0.6, "death drop 60%");
            eq(h, CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.defaultValue(), 0.25, "barbed death drop 25%");

            // Effect rules and player self-pull.
            eq(h, CoreValues.Effects.BOSS_DURATION.defaultValue(), 0.25, "bosses x0.25");
            eq(h, CoreValues.Effects.PVP_DURATION.defaultValue(), 0.5, "PvP x0.5");
            h.assertTrue(CoreValues.Pulling.PLAYER_PULL_TICKS.defaultValue() == 20
                    && CoreValues.Pulling.PLAYER_PULL_TICKS_BARBED.defaultValue() == 60, "player self-pull 20 / barbed 60 ticks");
            eq(h, CoreValues.Pulling.PLAYER_PULL_DAMAGE_BARBED.defaultValue(), 2.0, "barbed self-pull 2 damage");

            // Per-mob pull table: {delay, pull, expected delay, expected pull}.
            int[][] table = {
                    {CoreValues.Pulling.VILLAGER_DELAY.defaultValue(),   CoreValues.Pulling.VILLAGER_PULL.defaultValue(),   30, 24},
                    {CoreValues.Pulling.PILLAGER_DELAY.defaultValue(),   CoreValues.Pulling.PILLAGER_PULL.defaultValue(),   15, 16},
                    {CoreValues.Pulling.VINDICATOR_DELAY.defaultValue(), CoreValues.Pulling.VINDICATOR_PULL.defaultValue(), 12, 12},
                    {CoreValues.Pulling.EVOKER_DELAY.defaultValue(),     CoreValues.Pulling.EVOKER_PULL.defaultValue(),     20, 20},
                    {CoreValues.Pulling.ILLUSIONER_DELAY.defaultValue(), CoreValues.Pulling.ILLUSIONER_PULL.defaultValue(), 20, 20},
                    {CoreValues.Pulling.WARDEN_DELAY.defaultValue(),     CoreValues.Pulling.WARDEN_PULL.defaultValue(),     8,  8},
            };
            // In each row, row[0] and row[1] are the delay and pull read from config, and row[2]
            // and row[3] are the values they must equal; the expected pair also labels a failing
            // row.
            for (int[] row : table) {
                h.assertTrue(row[0] == row[2] && row[1] == row[3], "per-mob table row " + row[2] + "/" + row[3]);
            }
            h.assertTrue(CoreValues.Pulling.VEX_PULL.defaultValue() == 10, "Vex pull time 10");
            h.assertTrue(CoreValues.Pulling.WARDEN_ANGER.defaultValue() == 20, "Warden +20 anger");
            eq(h, CoreValues.Pulling.VILLAGER_PANIC_DISTANCE.defaultValue(), 4.0, "villager panics 4 blocks");
            eq(h, CoreValues.Pulling.PILLAGER_GLARE_RANGE.defaultValue(), 32.0, "pillager glares within 32 blocks");
            eq(h, CoreValues.Pulling.VINDICATOR_SPEED.defaultValue(), 0.5, "vindicator half speed");
            eq(h, CoreValues.Pulling.INTACT_CHANCE.defaultValue(), 0.7, "pulled dart 70% intact");
            eq(h, CoreValues.Pulling.INTACT_CHANCE_VINDICATOR.defaultValue(), 0.5, "vindicator breaks it 50%");
            h.assertTrue(CoreValues.Pulling.BETWEEN_PULLS.defaultValue() == 10
                    && CoreValues.Pulling.HOLD_IN_HAND.defaultValue() == 10, "10 ticks between pulls, 10 ticks in hand");
            h.assertTrue(CoreValues.Pulling.CRIT_PARTICLES.defaultValue() == 3, "3 crit particles at the wound");
            eq(h, CoreValues.Pulling.REDUCE_FACTOR.defaultValue(), 0.35, "Reduce x0.35");
            eq(h, CoreValues.Pulling.REDUCE_FACTOR_VILLAGER.defaultValue(), 0.5, "Reduce x0.5 on villagers");
            eq(h, CoreValues.Pulling.CLERIC_RANGE.defaultValue(), 16.0, "clerics within 16 blocks");
            h.assertTrue(CoreValues.Pulling.CLERIC_PULL_TICKS.defaultValue() == 60, "cleric 60 ticks per dart");

            // Barbing.
            eq(h, CoreValues.Barbed.DAMAGE_BONUS.defaultValue(), 0.5, "barbed +0.5 damage");
            h.assertTrue(CoreValues.Barbed.FAILED_TUG_TICKS.defaultValue() == 20, "failed tug: 2 jerks over 20 ticks");
            eq(h, CoreValues.Barbed.FAILED_TUG_DAMAGE.defaultValue(), 1.0, "failed tug: 1 damage");
            h.assertTrue(CoreValues.Barbed.FAILED_TUG_PARTICLES.defaultValue() == 3, "failed tug: 3 angry-villager particles");
            h.assertTrue(CoreValues.Startup.KIT_USES.defaultValue() == 4
                    && CoreValues.Barbed.KIT_BATCH.defaultValue() == 64, "Barbing Kit: 4 uses, whole stack of 64");

            // No two dart types may share a tip ingredient.
            Set<String> tips = new HashSet<>();
            // Set.add returns false for a tip already seen, so any two types with equal tip
            // strings fail; types whose tip is null are skipped, so any number of types may have
            // none.
            for (DartType t : DartTypes.all()) {
                if (t.tip() == null) continue;
                h.assertTrue(tips.add(t.tip()), "tip ingredient used twice: " + t.tip() + " (" + t.path() + ")");
            }
            h.succeed();
        });
    }

    // ----- blowgun tiers -----------------------------------------------------

    private static void blowguns() {
        FwipGameTests.test("core/blowgun_tiers_fire", h -> {
            // One survival shooter fires every tier in turn, switching the main-hand gun; the
            // darts sit in inventory slot 9, the first main-inventory slot after the hotbar.
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            p.getInventory().setItem(9, darts(DartTypes.PLAIN, 64));
            // The Long Breath hold is read live; each tier gets three shots: a 1-tick tap, hold -
            // 1 ticks and exactly hold ticks.
            int hold = CoreValues.LongBreath.HOLD_TICKS.i();
            for (BlowgunTier tier : BlowgunTier.values()) {
                ItemStack gun = new ItemStack(FwipItems.blowgun(tier));
                p.setItemInHand(InteractionHand.MAIN_HAND, gun);

                // A one-tick tap
                DartEntity tap = release(h, p, gun, 1);
                // The dart's velocity length straight after firing is its launch speed, because no
                // tick has run yet to apply drag or gravity.
                DartTestKit.assertNear(h, tap.getDeltaMovement().length(), tier.speed.d(), 0.001,
                        tier + " tap speed");
                DartTestKit.assertNear(h, tap.damageBonus(), tier.damageBonus.d(), 1e-6,
                        tier + " damage bonus");
                // Impact damage is the base plus the tier bonus; with the defaults bamboo gives 2
                // + 0 = 2, reed 2 - 0.5 = 1.5 and elder 2 + 0.5 = 2.5.
                DartTestKit.assertNear(h, DartHits.baseDamage(tap),
                        CoreValues.Firing.BASE_DAMAGE.d() + tier.damageBonus.d(), 1e-4,
                        tier + " impact damage");
                h.assertFalse(tap.isLongBreath() || tap.isCritArrow(), tier + " tap is Long Breath / critical");
                // Read straight after the tap, the cooldown must equal the tier's own value, 20
                // ticks for bamboo by default.
                h.assertTrue(cooldownOf(p, gun) == tier.cooldown.i(),
                        tier + " cooldown " + cooldownOf(p, gun) + " != " + tier.cooldown.i());
                // One shot costs one point of durability on the fresh stack, and the maximum must
                // still match the tier.
                h.assertTrue(gun.getDamageValue() == 1 && gun.getMaxDamage() == tier.durability(),
                        tier + " durability use");

                // One tick short of Long Breath stays a normal shot
                DartEntity almost = release(h, p, gun, hold - 1);
                // With the default hold of 20, this 19-tick hold must still be a plain shot, which
                // pins the Long Breath threshold to exactly hold ticks.
                h.assertFalse(almost.isLongBreath(), tier + ": " + (hold - 1) + " ticks made a Long Breath shot");

                // The full hold is a Long Breath shot with the listed modifiers
                DartEntity lb = release(h, p, gun, hold);
                h.assertTrue(lb.isLongBreath(), tier + ": holding " + hold + " ticks is not Long Breath");
                DartTestKit.assertNear(h, lb.getDeltaMovement().length(),
                        tier.speed.d() * CoreValues.LongBreath.SPEED_MULTIPLIER.d(), 0.001,
                        tier + " Long Breath speed");
                DartTestKit.assertNear(h, lb.damageBonus(),
                        tier.damageBonus.d() + CoreValues.LongBreath.DAMAGE_BONUS.d(), 1e-6,
                        tier + " Long Breath damage");
                // The Long Breath cooldown is the tier cooldown times the multiplier, rounded: by
                // default bamboo gives 20 x 1.5 = 30, reed 12 x 1.5 = 18 and elder 16 x 1.5 = 24.
                int lbCooldown = (int) Math.round(tier.cooldown.i()
                        * CoreValues.LongBreath.COOLDOWN_MULTIPLIER.d());
                h.assertTrue(cooldownOf(p, gun) == lbCooldown,
                        tier + " Long Breath cooldown " + cooldownOf(p, gun) + " != " + lbCooldown);
                // Three shots on this fresh stack at one durability point each.
                h.assertTrue(gun.getDamageValue() == 3, tier + " durability after 3 shots");
            }
            // Nine shots in all, three for each of the three tiers, must come out of the 64-dart
            // stack, leaving 55.
            h.assertTrue(p.getInventory().countItem(FwipItems.dart(DartTypes.PLAIN)) == 64 - 9,
                    "each shot uses one dart");
            h.succeed();
        });

        // A blowgun needs darts to be fired — the draw animation does not even start otherwise.
        FwipGameTests.test("core/blowgun_needs_darts", h -> {
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            ItemStack gun = new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
            p.setItemInHand(InteractionHand.MAIN_HAND, gun);
            // Without darts, use must refuse outright with FAIL before any aiming starts.
            h.assertTrue(gun.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND) == InteractionResult.FAIL,
                    "fired without darts");

            p.getInventory().add(darts(DartTypes.PLAIN, 4));
            InteractionResult ready = gun.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND);
            // With darts, use returns CONSUME and starts using the item, held with the spyglass
            // animation.
            h.assertTrue(ready == InteractionResult.CONSUME, "can't start aiming with darts");
            h.assertTrue(p.isUsingItem() && gun.getItem().getUseAnimation(gun) == ItemUseAnimation.SPYGLASS,
                    "not held like a spyglass while aiming");

            // The tap sets the cooldown, and stopUsingItem ends the use that the successful call
            // above started, so the next use call is refused only because of the cooldown.
            release(h, p, gun, 1);
            p.stopUsingItem();
            // The cooldown blocks a second shot.
            h.assertTrue(gun.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND) == InteractionResult.FAIL,
                    "fired during the cooldown");
            h.succeed();
        });

        blowgun_enchantments();
        blowguns_underwater();
        long_breath_advancement();
        recipes();
    }

    // ----- enchantments ------------------------------------------------------

    private static void blowgun_enchantments() {
        FwipGameTests.test("core/blowgun_enchantments", h -> {
            // Both enchantments come from the level's dynamic registry, so a missing data entry
            // fails here through getOrThrow.
            Holder<Enchantment> deep = enchantment(h, FwipEnchantments.DEEP_BREATH);
            Holder<Enchantment> quick = enchantment(h, FwipEnchantments.QUICK_BREATH);
            h.assertTrue(deep.value().getMaxLevel() == 3 && quick.value().getMaxLevel() == 2,
                    "Deep Breath I-III, Quick Breath I-II");
            // Weight like Power.
            int power = enchantment(h, Enchantments.POWER).value().getWeight();
            h.assertTrue(deep.value().getWeight() == power && quick.value().getWeight() == power,
                    "weight like Power");
            h.assertTrue(deep.is(EnchantmentTags.IN_ENCHANTING_TABLE)
                            && quick.is(EnchantmentTags.IN_ENCHANTING_TABLE),
                    "not in enchanting tables");
            // The pair must be compatible, because the gun below carries both at once.
            h.assertTrue(Enchantment.areCompatible(deep, quick),
                    "Deep Breath and Quick Breath must be compatible");

            for (BlowgunTier tier : BlowgunTier.values()) {
                ItemStack gun = new ItemStack(FwipItems.blowgun(tier));
                // Every tier must accept both custom enchantments as well as Unbreaking and
                // Mending.
                for (ResourceKey<Enchantment> key : List.of(FwipEnchantments.DEEP_BREATH,
                        FwipEnchantments.QUICK_BREATH, Enchantments.UNBREAKING, Enchantments.MENDING)) {
                    h.assertTrue(enchantment(h, key).value().isSupportedItem(gun),
                            tier + " can't take " + key.identifier());
                }
                h.assertTrue(gun.isEnchantable(), tier + " is not enchantable in a table");
            }

            // Actual effect in flight and on the cooldown
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            p.getInventory().setItem(9, darts(DartTypes.PLAIN, 16));
            ItemStack gun = new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
            gun.enchant(deep, 2);
            gun.enchant(quick, 2);
            p.setItemInHand(InteractionHand.MAIN_HAND, gun);
            BlowgunTier t = BlowgunTier.BAMBOO;
            // Deep Breath scales speed by 1 + level x DEEP_SPEED: at level 2 with the defaults,
            // 3.0 x (1 + 0.3) = 3.9.
            double speed = t.speed.d() * (1 + 2 * CoreValues.Enchant.DEEP_SPEED.d());
            // Quick Breath takes QUICK_TICKS per level off the tier cooldown and floors it at
            // QUICK_MIN_COOLDOWN: by default max(6, 20 - 2 x 3) = 14.
            int cd = Math.max(CoreValues.Enchant.QUICK_MIN_COOLDOWN.i(),
                    t.cooldown.i() - 2 * CoreValues.Enchant.QUICK_TICKS.i());

            DartEntity d = release(h, p, gun, 1);
            DartTestKit.assertNear(h, d.getDeltaMovement().length(), speed, 0.001, "Deep Breath II speed");
            // Deep Breath adds DEEP_DAMAGE per level to the tier bonus: 0 + 2 x 0.5 = 1.0 on
            // bamboo by default.
            DartTestKit.assertNear(h, d.damageBonus(),
                    t.damageBonus.d() + 2 * CoreValues.Enchant.DEEP_DAMAGE.d(), 1e-6, "Deep Breath II damage");
            h.assertTrue(cooldownOf(p, gun) == cd,
                    "Quick Breath II cooldown " + cooldownOf(p, gun) + " != " + cd);

            // Long Breath multiplies the already enchanted values: by default 3.9 x 1.5 = 5.85
            // speed and round(14 x 1.5) = 21 ticks of cooldown.
            DartEntity lb = release(h, p, gun, CoreValues.LongBreath.HOLD_TICKS.i());
            DartTestKit.assertNear(h, lb.getDeltaMovement().length(),
                    speed * CoreValues.LongBreath.SPEED_MULTIPLIER.d(), 0.001,
                    "Deep Breath + Long Breath speed");
            h.assertTrue(cooldownOf(p, gun)
                    == (int) Math.round(cd * CoreValues.LongBreath.COOLDOWN_MULTIPLIER.d()),
                    "Quick Breath + Long Breath cooldown");

            // Quick Breath III on a Reed Blowgun is clamped to the minimum cooldown
            ItemStack reed = new ItemStack(FwipItems.blowgun(BlowgunTier.REED));
            // Level 3 is above the maximum of 2 checked earlier; reed's 12 - 3 x 3 = 3 would fall
            // below the minimum, so the cooldown must read the floor of 6 instead.
            reed.enchant(quick, 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, reed);
            release(h, p, reed, 1);
            h.assertTrue(cooldownOf(p, reed) == CoreValues.Enchant.QUICK_MIN_COOLDOWN.i(),
                    "Quick Breath went under the minimum: " + cooldownOf(p, reed));
            h.succeed();
        });
    }

    // ----- firing underwater -------------------------------------------------

    private static void blowguns_underwater() {
        FwipGameTests.test("core/blowgun_underwater", h -> {
            // A water column around the shooter
            for (int y = 1; y <= 3; y++) {
                for (int x = 1; x <= 3; x++) {
                    // A 3 by 3 by 3 block of water around the shooter's cell, tall enough to cover
                    // the eyes.
                    for (int z = 7; z <= 9; z++) h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
            Player p = shooter(h, 2.5, 8.5, GameType.SURVIVAL);
            // One base tick updates the player's fluid state, which the eye check below reads; the
            // water was placed after the player existed.
            p.baseTick();
            h.assertTrue(p.isEyeInFluid(FluidTags.WATER),
                    "the test shooter's eyes are not under water");
            p.getInventory().setItem(9, darts(DartTypes.PLAIN, 8));

            ItemStack gun = new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
            p.setItemInHand(InteractionHand.MAIN_HAND, gun);
            // Air supply before the shot, so that the cost can be read as a difference afterwards.
            int air = p.getAirSupply();
            // The hold of HOLD_TICKS + 5, 25 ticks by default, would be a Long Breath shot in air;
            // under water it must stay a normal shot.
            DartEntity d = release(h, p, gun, CoreValues.LongBreath.HOLD_TICKS.i() + 5); // long hold under water…
            h.assertFalse(d.isLongBreath(), "Long Breath under water");
            // Underwater speed is the tier speed times UNDERWATER_SPEED: 3.0 x 0.4 = 1.2 for
            // bamboo by default.
            DartTestKit.assertNear(h, d.getDeltaMovement().length(),
                    BlowgunTier.BAMBOO.speed.d() * CoreValues.Firing.UNDERWATER_SPEED.d(), 0.001,
                    "underwater speed");
            h.assertTrue(cooldownOf(p, gun) == BlowgunTier.BAMBOO.cooldown.i(),
                    "underwater cooldown is not the normal one");
            // One air bubble is 30 air, so a single shot lowers, say, 300 to 270.
            h.assertTrue(p.getAirSupply() == air - 30 * CoreValues.Firing.UNDERWATER_AIR_COST.i(),
                    "air " + air + " -> " + p.getAirSupply() + ", expected one bubble (30)");
            h.succeed();
        });
    }

    // ----- the Long Breath advancement ---------------------------------------

    private static void long_breath_advancement() {
        FwipGameTests.test("core/long_breath_advancement", h -> {
            // A real server player is needed because advancement progress is tracked per server
            // player; the finally removes it again even when an assertion throws.
            var p = DartTestKit.realPlayer(h, 2, 8);
            try {
                p.snapTo(p.getX(), p.getY(), p.getZ(), -90f, 0f);
                p.getInventory().setItem(9, darts(DartTypes.PLAIN, 4));
                ItemStack gun = new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
                p.setItemInHand(InteractionHand.MAIN_HAND, gun);
                // get returns null for an unknown advancement id, hence the explicit null check.
                var adv = h.getLevel().getServer().getAdvancements().get(Fwip.id("long_breath"));
                h.assertTrue(adv != null, "no fwip:long_breath advancement");

                release(h, p, gun, 1);
                h.assertFalse(p.getAdvancements().getOrStartProgress(adv).isDone(),
                        "a tap earned Long Breath");
                // A second shot is blocked by the cooldown the tap just earned — clear it
                p.getCooldowns().removeCooldown(p.getCooldowns().getCooldownGroup(gun));
                release(h, p, gun, CoreValues.LongBreath.HOLD_TICKS.i());
                // Progress is read from the shooter's own advancement tracker, and isDone needs
                // the advancement completed.
                h.assertTrue(p.getAdvancements().getOrStartProgress(adv).isDone(),
                        "a Long Breath shot did not earn Long Breath");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });
    }

    // ----- recipes -----------------------------------------------------------

    private static void recipes() {
        FwipGameTests.test("core/recipes_s1_s4", h -> {
            Item bamboo = Items.BAMBOO, cane = Items.SUGAR_CANE;
            Item plain = FwipItems.dart(DartTypes.PLAIN);

            // Blowguns: a vertical line of three.
            h.assertTrue(craft(h, 1, 3, bamboo, bamboo, bamboo).is(FwipItems.blowgun(BlowgunTier.BAMBOO)),
                    "3 bamboo in a line -> Bamboo Blowgun");
            // Rows read top to bottom: sugar cane, sugar cane, then bamboo at the bottom; the next
            // check flips the order and must not give a reed blowgun.
            h.assertTrue(craft(h, 1, 3, cane, cane, bamboo).is(FwipItems.blowgun(BlowgunTier.REED)),
                    "2 sugar cane over 1 bamboo -> Reed Blowgun");
            h.assertFalse(craft(h, 1, 3, bamboo, cane, cane).is(FwipItems.blowgun(BlowgunTier.REED)),
                    "the Reed Blowgun needs the bamboo at the bottom");

            // 1 feather + 1 bamboo → 8 Plain Darts.
            ItemStack plainOut = craft(h, 1, 2, Items.FEATHER, bamboo);
            // One feather over one bamboo must give a stack of 8 plain darts, while the reverse
            // order must match no recipe at all.
            h.assertTrue(plainOut.is(plain) && plainOut.getCount() == 8,
                    "feather over bamboo -> 8 Plain Darts, got " + plainOut);
            h.assertTrue(craft(h, 1, 2, bamboo, Items.FEATHER).isEmpty(),
                    "bamboo over feather made something");

            // …8 plain darts around a puffer fish make 8 Poison Darts.
            ItemStack poison = craft(h, 3, 3,
                    plain, plain, plain, plain, Items.PUFFERFISH, plain, plain, plain, plain);
            // In the 3 by 3 grid the pufferfish falls in the centre cell, with the plain darts in
            // the other eight.
            h.assertTrue(poison.is(FwipItems.dart(DartTypes.POISON)) && poison.getCount() == 8,
                    "8 Plain Darts around a pufferfish -> 8 Poison Darts");

            // Dart Pouch: 2 leather, string and a lily pad.
            h.assertTrue(craft(h, 2, 2, Items.LEATHER, Items.STRING, Items.LILY_PAD, Items.LEATHER)
                    .is(FwipItems.DART_POUCH.get()), "2 leather + string + lily pad -> Dart Pouch");

            // Barbing Kit: 4 iron nuggets / flint / string.
            h.assertTrue(craft(h, 3, 2, Items.IRON_NUGGET, Items.IRON_NUGGET, Items.FLINT,
                    Items.IRON_NUGGET, Items.STRING, Items.IRON_NUGGET).is(FwipItems.BARBING_KIT.get()),
                    "4 iron nuggets + flint + string -> Barbing Kit");

            // Barbing recipe: 4 darts of one type + an iron nugget → 4 barbed darts.
            ItemStack frost = darts(DartTypes.FROST, 1);
            // The barbing grid is 3 by 2: frost, nugget, frost on top and frost, empty, frost
            // below. copy() gives each cell its own stack, and EMPTY fills the gap because List.of
            // rejects null elements.
            ItemStack out = craftStacks(h, 3, 2, List.of(
                    frost.copy(), new ItemStack(Items.IRON_NUGGET), frost.copy(),
                    frost.copy(), ItemStack.EMPTY, frost.copy()));
            h.assertTrue(out.is(FwipItems.dart(DartTypes.FROST)) && DartItem.isBarbed(out) && out.getCount() == 4,
                    "4 Frost Darts + 1 iron nugget -> 4 Barbed Frost Darts, got " + out);
            // Mixed dart types must not barb.
            ItemStack mixed = craftStacks(h, 3, 2, List.of(
                    frost.copy(), new ItemStack(Items.IRON_NUGGET), frost.copy(),
                    frost.copy(), ItemStack.EMPTY, darts(DartTypes.POISON, 1)));
            // Swapping one frost dart for a poison dart still gives four darts, but of two types,
            // which must match no recipe.
            h.assertTrue(mixed.isEmpty(), "barbing needs 4 darts of the SAME type");
            h.succeed();
        });
    }

    // ===== B. Dart Pouch ==========================================================

    private static void pouch() {
        FwipGameTests.test("core/pouch_ammo_order", h -> {
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            // The POUCH component holds the slot stacks and the selected index. The test later
            // changes this same stack after it sits in inventory slot 3 and expects DartAmmo.find
            // to see the change, so it relies on the inventory holding this very ItemStack object.
            ItemStack pouch = new ItemStack(FwipItems.DART_POUCH.get());
            // Slot 0 empty, slot 1 poison x2, slot 2 sleepy x3 (selected later).
            pouch.set(FwipComponents.POUCH.get(), PouchContents.of(
                    List.of(ItemStack.EMPTY, darts(DartTypes.POISON, 2), darts(DartTypes.SLEEPY, 3)), 0));
            p.getInventory().setItem(3, pouch);
            p.getInventory().setItem(5, darts(DartTypes.PLAIN, 2)); // a stack in the inventory

            // FROM THE SELECTED SLOT: slot 0 is empty → the next filled slot fires.
            DartAmmo.Ammo a = DartAmmo.find(p);
            h.assertTrue(a != null && a.source() == DartAmmo.Source.POUCH && a.slot() == 1,
                    "empty selected slot should fire the next filled pouch slot");

            // OFFHAND DARTS FIRE FIRST.
            p.setItemInHand(InteractionHand.OFF_HAND, darts(DartTypes.FROST, 4));
            a = DartAmmo.find(p);
            h.assertTrue(a != null && a.source() == DartAmmo.Source.OFFHAND
                    && a.stack().is(FwipItems.dart(DartTypes.FROST)), "offhand darts fire first");
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

            // SELECT A SLOT AND IT FIRES FROM THERE.
            pouch.set(FwipComponents.POUCH.get(), pouch.get(FwipComponents.POUCH.get()).withSelected(2));
            for (int i = 0; i < 3; i++) {
                a = DartAmmo.find(p);
                h.assertTrue(a != null && a.slot() == 2 && a.stack().is(FwipItems.dart(DartTypes.SLEEPY)),
                        "selected slot 2 (sleepy) should fire");
                // consume takes one dart from the slot that find reported, so three rounds empty
                // the three sleepy darts.
                DartAmmo.consume(p, a);
            }
            // AN EMPTIED SELECTED SLOT MOVES THE SELECTION ON.
            PouchContents c = pouch.get(FwipComponents.POUCH.get());
            // After slot 2 empties, the selection must land on slot 1, the only filled slot left,
            // passing the empty slot 0.
            h.assertTrue(c.get(2).isEmpty() && c.selected() == 1,
                    "an emptied selected slot should move the selection on (now " + c.selected() + ")");
            DartAmmo.consume(p, DartAmmo.find(p)); // poison #1
            DartAmmo.consume(p, DartAmmo.find(p)); // poison #2
            a = DartAmmo.find(p);
            // With both poison darts spent the pouch is empty, so find falls back to inventory
            // slot 5, which holds two plain darts; the consume below takes the first of them.
            h.assertTrue(a != null && a.source() == DartAmmo.Source.INVENTORY && a.slot() == 5,
                    "an empty pouch falls back to the first dart stack");
            DartAmmo.consume(p, a);

            // NO DARTS AND NO CREATIVE MODE → NOTHING SHOOTS.
            DartAmmo.consume(p, DartAmmo.find(p)); // the last plain dart
            // find returns null, not an empty ammo record, when nothing can fire.
            h.assertTrue(DartAmmo.find(p) == null, "no darts left, yet something would fire");

            // CREATIVE always shoots a Plain Dart.
            Player creative = shooter(h, 2, 8, GameType.CREATIVE);
            // A fresh creative mock with an empty inventory must still get ammo, reported with the
            // CREATIVE source.
            a = DartAmmo.find(creative);
            h.assertTrue(a != null && a.source() == DartAmmo.Source.CREATIVE,
                    "creative players always have a Plain Dart");

            // BARBED AND NORMAL DARTS NEVER MERGE INTO THE SAME POUCH SLOT.
            PouchContents one = PouchContents.of(List.of(darts(DartTypes.POISON, 10)), 0);
            // slotFor returns the index a stack would go to: a normal poison dart joins slot 0,
            // while a barbed one is sent to index 1 instead of merging with it.
            h.assertTrue(one.slotFor(darts(DartTypes.POISON, 1)) == 0, "normal poison joins its slot");
            h.assertTrue(one.slotFor(barbed(DartTypes.POISON, 1)) == 1,
                    "barbed poison must take its own slot");
            h.succeed();
        });

        FwipGameTests.test("core/pouch_menu", h -> {
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            ItemStack pouch = new ItemStack(FwipItems.DART_POUCH.get());
            p.setItemInHand(InteractionHand.MAIN_HAND, pouch);
            // server builds the server side of the pouch menu over the player's inventory and the
            // pouch held in the main hand.
            DartPouchMenu menu = DartPouchMenu.server(1, p.getInventory(),
                    pouch, InteractionHand.MAIN_HAND);
            // 36 player inventory slots plus 8 pouch slots.
            h.assertTrue(menu.slots.size() == 36 + 8, "pouch screen slots: " + menu.slots.size());

            // Index 0 is tested as a pouch slot: it must take darts, barbed or not, refuse arrows
            // and cap stacks at SLOTS_MAX_STACK.
            Slot first = menu.getSlot(0);
            h.assertTrue(first.mayPlace(darts(DartTypes.POISON, 1)) && first.mayPlace(barbed(DartTypes.PLAIN, 1)),
                    "darts refused by the pouch");
            h.assertFalse(first.mayPlace(new ItemStack(Items.ARROW)), "the pouch takes non-darts");
            h.assertTrue(first.getMaxStackSize() == CoreValues.Pouch.SLOTS_MAX_STACK.i(), "pouch slot size");

            // Closing the menu writes the slots back into the pouch component.
            first.set(darts(DartTypes.POISON, 40));
            menu.getSlot(3).set(barbed(DartTypes.POISON, 7));
            // removed is what a closing menu calls; the contents read back below must have been
            // written into the pouch component by it.
            menu.removed(p);
            PouchContents c = pouch.get(FwipComponents.POUCH.get());
            h.assertTrue(c.get(0).getCount() == 40 && c.get(3).getCount() == 7
                    && DartItem.isBarbed(c.get(3)), "pouch contents not saved: " + c);
            h.succeed();
        });

        // Next Dart: forward/back through the filled slots only.
        FwipGameTests.test("core/next_dart_cycles_pouch", h -> {
            // Eight entries to match the pouch size, filled at 1, 4 and 6, with the barbed poison
            // dart at 6 counting as its own stop.
            List<ItemStack> l = new ArrayList<>();
            for (int i = 0; i < 8; i++) l.add(ItemStack.EMPTY);
            l.set(1, darts(DartTypes.POISON, 1));
            l.set(4, darts(DartTypes.SLEEPY, 1));
            l.set(6, barbed(DartTypes.POISON, 1));
            PouchContents c = PouchContents.of(l, 1);
            // c is reused for each chain, so cycle must return a new value and leave c at slot 1:
            // forward runs 1, 4, 6 and wraps back to 1.
            h.assertTrue(c.cycle(1).selected() == 4 && c.cycle(1).cycle(1).selected() == 6
                    && c.cycle(1).cycle(1).cycle(1).selected() == 1, "Next Dart order 1 -> 4 -> 6 -> 1");
            // Backward from 1 wraps past the empty slots 0 and 7 to slot 6.
            h.assertTrue(c.cycle(-1).selected() == 6, "reverse cycle 1 -> 6");

            // An empty pouch never changes anything.
            PouchContents empty = PouchContents.EMPTY;
            // EMPTY has no filled slot to move to, so cycling must keep its selection unchanged.
            h.assertTrue(empty.cycle(1).selected() == empty.selected(), "an empty pouch changed selection");
            h.succeed();
        });
    }

    // ===== C. Darts in flight ======================================================

    private static void flight() {
        // C1 — flight physics: gravity, drag, and the differences between air and water.
        FwipGameTests.test("core/dart_physics", h -> {
            ServerLevel level = h.getLevel();

            // In the air
            Vec3 at = h.absoluteVec(new Vec3(3.5, 5.5, 8.5));
            // A dart built straight from coordinates and a stack, with no shooter, high above the
            // floor so two ticks of flight hit nothing.
            DartEntity air = new DartEntity(level, at.x, at.y, at.z, darts(DartTypes.PLAIN, 1));
            air.setDeltaMovement(0.5, 0, 0);
            double g = CoreValues.Firing.GRAVITY.d();
            double drag = CoreValues.Firing.DRAG_AIR.d();
            // The entity uses the configured gravity.
            DartTestKit.assertNear(h, air.getGravity(), g, 1e-9, "dart gravity");
            // With the defaults one tick turns (0.5, 0, 0) into (0.495, -0.03, 0): drag scales x
            // to 0.5 x 0.99, then gravity is taken off y, so y gets no drag on this first tick.
            air.tick();
            // Projectile order: drag first, then gravity — freshly spawned with (0.5, 0, 0):
            DartTestKit.assertNear(h, air.getDeltaMovement().x, 0.5 * drag, 1e-5, "air drag (x)");
            DartTestKit.assertNear(h, air.getDeltaMovement().y, -g, 1e-5, "gravity (y)");
            air.tick();
            // The second tick drags the existing -0.03 and then subtracts gravity again: -0.03 x
            // 0.99 - 0.03 = -0.0597.
            DartTestKit.assertNear(h, air.getDeltaMovement().y, -g * drag - g, 1e-5, "gravity, second tick");

            // In water — the first tick marks the dart as in water, the second shows the water drag.
            for (int x = 8; x <= 12; x++) {
                for (int y = 1; y <= 3; y++) {
                    for (int z = 7; z <= 9; z++) h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
            // The water spans x 8 to 12, y 1 to 3 and z 7 to 9, and the dart starts in its middle
            // at (9.5, 2.5, 8.5).
            Vec3 w = h.absoluteVec(new Vec3(9.5, 2.5, 8.5));
            DartEntity wet = new DartEntity(level, w.x, w.y, w.z, darts(DartTypes.PLAIN, 1));
            wet.setDeltaMovement(0.2, 0, 0);
            wet.tick(); // marks it as in water
            h.assertTrue(wet.isInWater(), "the dart does not know it is in water");
            Vec3 v1 = wet.getDeltaMovement();
            // On each tick after the first, x is scaled by DRAG_WATER, 0.6 by default, so an x of
            // 0.1 becomes 0.06; y gets the same drag before gravity is subtracted.
            wet.tick();
            DartTestKit.assertNear(h, wet.getDeltaMovement().x, v1.x * CoreValues.Firing.DRAG_WATER.d(), 1e-5,
                    "water drag (x)");
            DartTestKit.assertNear(h, wet.getDeltaMovement().y,
                    v1.y * CoreValues.Firing.DRAG_WATER.d() - g, 1e-5, "water drag + gravity (y)");
            h.succeed();
        });

        // C2 — impact damage & knockback.
        FwipGameTests.test("core/dart_damage_knockback", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // Start from rest so only the dart's knockback is measured.
            pig.setDeltaMovement(Vec3.ZERO);
            float hp = pig.getHealth();
            // The plain dart must take exactly BASE_DAMAGE, 2 by default, off the pig's health.
            DartTestKit.hit(h, DartTypes.PLAIN, pig);
            DartTestKit.assertNear(h, hp - pig.getHealth(), CoreValues.Firing.BASE_DAMAGE.d(), 1e-4,
                    "plain dart damage");
            // Only the horizontal part is checked; the pig may move vertically on its own.
            Vec3 dv = pig.getDeltaMovement();
            // Only the horizontal length of the pig's motion is compared with KNOCKBACK, within
            // 0.02.
            DartTestKit.assertNear(h, dv.horizontalDistance(), CoreValues.Firing.KNOCKBACK.d(), 0.02, "knockback");

            // The dart’s damage type must exist and be "is_projectile + no_knockback".
            var type = h.getLevel().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(FwipDamageTypes.DART);
            // The damage type is looked up in the level's registry, so a missing data entry fails
            // the test through getOrThrow.
            h.assertTrue(type.is(DamageTypeTags.IS_PROJECTILE) && type.is(DamageTypeTags.NO_KNOCKBACK),
                    "fwip:dart must be is_projectile + no_knockback");
            h.succeed();
        });

        // C3 — the damage does not depend on the dart's speed.
        FwipGameTests.test("core/dart_damage_fixed_in_flight", h -> {
            Pig slow = DartTestKit.mob(h, EntityTypes.PIG, 8, 4, false);  // target of the slow dart
            Pig fast = DartTestKit.mob(h, EntityTypes.PIG, 8, 12, false); // target of the fast dart
            // Plank columns three blocks high one block past each pig, in line with the two shots.
            for (int y = 1; y <= 3; y++) {
                h.setBlock(new BlockPos(9, y, 4), Blocks.OAK_PLANKS);  // walls behind the pigs
                h.setBlock(new BlockPos(9, y, 12), Blocks.OAK_PLANKS);
            }
            float hp = slow.getHealth();
            ItemStack plain = darts(DartTypes.PLAIN, 1);
            // The two shots differ only in their targets and last argument, 1 for the slow dart
            // and 4 for the fast one; both must still deal exactly BASE_DAMAGE.
            DartShots.fireAt(h.getLevel(), h.absoluteVec(new Vec3(4.5, 1.5, 4.5)),
                    slow.getBoundingBox().getCenter(), null, plain, false, 1);
            DartShots.fireAt(h.getLevel(), h.absoluteVec(new Vec3(4.5, 1.5, 12.5)),
                    fast.getBoundingBox().getCenter(), null, plain, false, 4);
            // succeedWhen retries the block each tick until it passes or the test times out,
            // giving both darts time to fly and land.
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, hp - slow.getHealth(), CoreValues.Firing.BASE_DAMAGE.d(), 1e-4,
                        "slow dart damage");
                DartTestKit.assertNear(h, hp - fast.getHealth(), CoreValues.Firing.BASE_DAMAGE.d(), 1e-4,
                        "fast dart damage");
                // And were actually hit.
                DartTestKit.assertStuck(h, slow, 1);
                DartTestKit.assertStuck(h, fast, 1);
            });
        });

        // C4 — entity data: one entity type, everything else in entity data.
        FwipGameTests.test("core/dart_entity_data", h -> {
            var p = shooter(h, 2, 8, GameType.SURVIVAL);
            // Dart a is a barbed frost dart with Long Breath set after construction, while b is a
            // plain poison dart from the same shooter.
            DartEntity a = new DartEntity(h.getLevel(), p, barbed(DartTypes.FROST, 1), null);
            a.setLongBreath(true);

            DartEntity b = new DartEntity(h.getLevel(), p, darts(DartTypes.POISON, 1), null);
            // The types are compared by identity, since every dart must use the one registered
            // EntityType.
            h.assertTrue(a.getType() == b.getType(), "darts must share one entity type");
            h.assertTrue(a.dartType() == DartTypes.FROST && a.isBarbed() && a.isLongBreath()
                            && a.getOwner() == p,
                    "dart data lost");
            // b does not inherit anything from a.
            h.assertTrue(b.dartType() == DartTypes.POISON && !b.isBarbed() && !b.isLongBreath(),
                    "dart data leaked between darts");
            // Barbed impact damage is the base plus the barbed bonus: 2 + 0.5 = 2.5 by default.
            DartTestKit.assertNear(h, DartHits.baseDamage(a),
                    CoreValues.Firing.BASE_DAMAGE.d() + CoreValues.Barbed.DAMAGE_BONUS.d(), 1e-4,
                    "barbed impact damage");
            h.succeed();
        });

        // C5 — dispenser: fires dispenser darts with DISPENSER_SPEED (from the dispenser mouth).
        FwipGameTests.test("core/dispenser_fires_dart", h -> {
            BlockPos disp = new BlockPos(3, 2, 8);
            // Facing east points the dispenser's mouth toward +x, and the redstone block placed on
            // its west side powers it.
            h.setBlock(disp, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST));
            var be = h.getBlockEntity(disp, DispenserBlockEntity.class);
            be.setItem(0, darts(DartTypes.PLAIN, 3));
            h.setBlock(disp.west(), Blocks.REDSTONE_BLOCK); // fires on the rising edge
            Vec3 c = Vec3.atCenterOf(h.absolutePos(disp));
            // Each tick looks for darts within 12 blocks of the dispenser's centre and does
            // nothing until one appears.
            h.onEachTick(() -> {
                List<DartEntity> l = dartsNear(h, c, 12);
                if (l.isEmpty()) return;
                // The launch speed, with the air drag of the ticks flown taken back out.
                DartEntity d = l.get(0);
                // Undoes the air drag of the ticks flown: a dart launched at 2.0 reads 2.0 x
                // 0.99^2 = 1.9602 horizontally after two ticks, and dividing by 0.99^2 gives 2.0
                // back; horizontalDistance leaves the vertical part out.
                double v0 = d.getDeltaMovement().horizontalDistance() / Math.pow(CoreValues.Firing.DRAG_AIR.d(), d.tickCount);
                for (DartEntity x : l) x.discard();
                h.assertTrue(d.fromDispenser && !d.isLongBreath(), "not a dispenser dart / Long Breath");
                // The recovered launch speed must lie within 0.35 of DISPENSER_SPEED.
                h.assertTrue(Math.abs(v0 - CoreValues.Firing.DISPENSER_SPEED.d()) < 0.35,
                        "dispenser dart speed " + v0);
                // A positive x velocity means the dart left through the east face the dispenser
                // points at.
                h.assertTrue(d.getDeltaMovement().x > 0, "the dart did not leave through the dispenser's face");
                h.succeed();
            });
        });
    }

    // ===== D. Mobs & players ========================================================

    private static void stuck() {
        FwipGameTests.test("core/stuck_dart_falls_out", h -> {
            // A fixed seed makes the 50% fall-out rolls repeat the same way on every run.
            DartTestKit.seed(11L);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The game time FALL_OUT_TICKS ago, so darts stamped with it are already due to fall
            // out.
            long old = h.getLevel().getGameTime() - CoreValues.Stuck.FALL_OUT_TICKS.i();
            for (int i = 0; i < 40; i++) {
                StuckDart d = stick(pig, DartTypes.PLAIN, false, null);
                // withStuckAt gives a copy stamped with the old time, and update writes that
                // back-dated copy onto the pig.
                StuckDarts.update(pig, d.withStuckAt(old));
            }
            StuckDart young = stick(pig, DartTypes.PLAIN, false, null);
            // Three ticks give the pig time to shed every due dart while the young one stays.
            h.runAfterDelay(3L, () -> {
                DartTestKit.assertStuck(h, pig, 1);
                h.assertTrue(StuckDarts.bySerial(pig, young.serial()) != null, "a young dart fell out");
                // About 20 of the 40 due darts should drop as items; the band of 8 to 32 keeps the
                // check stable under the random rolls.
                int items = dartItemsNear(h, pig, false, false);
                h.assertTrue(items >= 8 && items <= 32, "fall-out items " + items + " of 40 (50% expected)");
                h.succeed();
            });
        });

        FwipGameTests.test("core/stuck_dart_stays_in_water", h -> {
            for (int x = 7; x <= 9; x++) {
                for (int y = 1; y <= 3; y++) {
                    for (int z = 7; z <= 9; z++) h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            StuckDart d = stick(pig, DartTypes.PLAIN, false, null);
            // Back-dated five ticks past the fall-out time, so on land this dart would already be
            // due.
            StuckDarts.update(pig, d.withStuckAt(h.getLevel().getGameTime() - CoreValues.Stuck.FALL_OUT_TICKS.i() - 5L));
            // Ten ticks later the pig, standing in the water, must still carry the dart.
            h.runAfterDelay(10L, () -> {
                h.assertTrue(pig.isInWater(), "the pig is not in water");
                DartTestKit.assertStuck(h, pig, 1);
                h.succeed();
            });
        });

        FwipGameTests.test("core/death_drops_stuck_darts", h -> {
            DartTestKit.seed(12L);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // 50 normal and 50 barbed darts on one pig, so the two drop rates can be compared.
            for (int i = 0; i < 50; i++) {
                stick(pig, DartTypes.PLAIN, false, null);
                stick(pig, DartTypes.PLAIN, true, null);
            }
            // The pig dies here, and the 2-tick delay gives the dropped items time to appear.
            pig.kill(h.getLevel());
            h.runAfterDelay(2L, () -> {
                int normal = dartItemsNear(h, pig, false, true);
                int barbedN = dartItemsNear(h, pig, true, false);
                // About 30 of 50 normal darts (60%) and 12.5 of 50 barbed darts (25%) are
                // expected; with seed 12 the bands and the final comparison stay stable.
                h.assertTrue(normal >= 18 && normal <= 42, "normal darts dropped " + normal + " of 50 (60% expected)");
                h.assertTrue(barbedN >= 3 && barbedN <= 23, "barbed darts dropped " + barbedN + " of 50 (25% expected)");
                h.assertTrue(normal > barbedN, "barbed darts must drop less often");
                h.succeed();
            });
        });

        // Darts in blocks: only the shooter (or a creative player) picks them up.
        FwipGameTests.test("core/dart_block_pickup", h -> {
            // A plank wall at x 12 spanning z 6 to 10 and y 1 to 4, which both darts strike.
            for (int y = 1; y <= 4; y++) {
                for (int z = 6; z <= 10; z++) h.setBlock(new BlockPos(12, y, z), Blocks.OAK_PLANKS);
            }
            Player owner = shooter(h, 3, 8, GameType.SURVIVAL);
            Player other = shooter(h, 3, 6, GameType.SURVIVAL);
            Player creative = shooter(h, 3, 10, GameType.CREATIVE);
            // Both darts belong to the owner: mine is barbed and is later touched by the other
            // player and the owner, while second is a normal dart left for the creative player.
            DartEntity mine = DartShots.fireAt(h.getLevel(), h.absoluteVec(new Vec3(5.5, 2.5, 8.5)),
                    h.absoluteVec(new Vec3(12.0, 2.5, 8.5)), owner, barbed(DartTypes.PLAIN, 1), false, 2);
            DartEntity second = DartShots.fireAt(h.getLevel(), h.absoluteVec(new Vec3(5.5, 2.5, 7.5)),
                    h.absoluteVec(new Vec3(12.0, 2.5, 7.5)), owner, darts(DartTypes.PLAIN, 1), false, 2);
            long[] landed = {-1L};
            h.onEachTick(() -> {
                // isInGroundPublic tells whether a dart rests in a block; landed stores the first
                // tick both are in, and later ticks wait ten more before touching them.
                if (mine.isInGroundPublic() && second.isInGroundPublic()) {
                    if (landed[0] < 0L) landed[0] = h.getTick();
                    // Let both darts rest in the block for a moment first.
                    if (h.getTick() - landed[0] < 10L) return;
                    // playerTouch stands for the player walking into the dart; other is neither
                    // the owner nor creative, so the dart must stay and other must get nothing.
                    mine.playerTouch(other);
                    h.assertTrue(mine.isAlive() && other.getInventory().countItem(FwipItems.dart(DartTypes.PLAIN)) == 0,
                            "someone else picked up the shooter's dart");
                    mine.playerTouch(owner);
                    h.assertFalse(mine.isAlive(), "the shooter could not pick up their dart");
                    boolean gotBarbed = false;
                    // Scans every inventory slot for a plain dart that still carries the barbed
                    // component.
                    for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
                        ItemStack s = owner.getInventory().getItem(i);
                        if (s.is(FwipItems.dart(DartTypes.PLAIN)) && DartItem.isBarbed(s)) gotBarbed = true;
                    }
                    h.assertTrue(gotBarbed, "the shooter did not get the barbed dart back (barbs kept)");
                    // The creative player must be able to take a dart it does not own.
                    second.playerTouch(creative);
                    h.assertFalse(second.isAlive(), "a creative player could not pick up the dart");
                    h.succeed();
                }
            });
        });

        FwipGameTests.test("core/stuck_dart_data_roundtrip", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Player p = shooter(h, 2, 8, GameType.SURVIVAL);
            // HEAD, a custom local position and yaw and pitch, a refused pull and stage 2 make
            // sure non-default values go through both codecs.
            StuckDart d = StuckDarts.add(pig, DartTypes.FROST, true, new Vec3(0.1, 0.6, 0.3), new float[]{12.5f, -8f},
                    BodyPart.HEAD, p).withPullRefused().withStage(2);

            // Save data (codec) keeps everything.
            StuckDart saved = StuckDart.CODEC.parse(JsonOps.INSTANCE,
                    StuckDart.CODEC.encodeStart(JsonOps.INSTANCE, d).getOrThrow()).getOrThrow();
            // equals compares the whole decoded value with the original dart.
            h.assertTrue(saved.equals(d), "stuck dart save roundtrip changed it: " + d + " -> " + saved);

            // The sync packet carries what clients need.
            ByteBuf buf = Unpooled.buffer();
            // The network codec writes into a plain Netty buffer and reads it back in the same
            // order.
            StuckDart.STREAM_CODEC.encode(buf, d);
            StuckDart synced = StuckDart.STREAM_CODEC.decode(buf);
            // The fields the sync codec carries are compared one by one; the local position is
            // compared within a 1e-5 distance rather than exactly.
            h.assertTrue(synced.serial() == d.serial() && synced.dartType().equals(d.dartType()) && synced.barbed()
                    && synced.part() == BodyPart.HEAD && synced.localPos().distanceTo(d.localPos()) < 1e-5
                    && synced.localYaw() == d.localYaw() && synced.localPitch() == d.localPitch()
                    && synced.stuckAt() == d.stuckAt() && synced.stage() == 2,
                    "sync packet lost stuck-dart data: " + synced);
            h.succeed();
        });

        FwipGameTests.test("core/stuck_darts_on_players", h -> {
            // A real server player at (8, 8); the finally removes it again whatever the assertions
            // do.
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 8);
            try {
                DartTestKit.hit(h, DartTypes.PLAIN, p);
                DartTestKit.assertStuck(h, p, 1);
                // The player's vanilla stuck-arrow count must stay at zero, so darts are tracked
                // apart from arrows.
                h.assertTrue(p.getArrowCount() == 0, "a dart counted as a vanilla stuck arrow");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });
    }

    // ===== E. Effects, PvP, milk ====================================================

    private static void effectRules() {
        FwipGameTests.test("core/effect_rules", h -> {
            Warden warden = DartTestKit.mob(h, EntityTypes.WARDEN, 4, 8, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
            Player p = shooter(h, 8, 12, GameType.SURVIVAL);

            // Duration scaling: bosses, players, everything else.
            h.assertTrue(DartHit.scaledDuration(warden, 400)
                    == (int) Math.round(400.0 * CoreValues.Effects.BOSS_DURATION.d()), "bosses x0.25");
            // With the defaults 400 ticks become 100 on a boss (x0.25) and 200 on a player (x0.5),
            // and stay 400 on the pig.
            h.assertTrue(DartHit.scaledDuration(p, 400) == (int) Math.round(400.0 * CoreValues.Effects.PVP_DURATION.d()),
                    "players x0.5");
            h.assertTrue(DartHit.scaledDuration(pig, 400) == 400, "other mobs full length");

            // A real Poison hit on the boss must last the dart's default duration after boss
            // scaling.
            DartTestKit.hit(h, DartTypes.POISON, warden);
            MobEffectInstance poison = warden.getEffect(MobEffects.POISON);
            h.assertTrue(poison != null && poison.getDuration()
                    == DartHit.scaledDuration(warden, DartBehaviors.get(DartTypes.POISON).defaultDuration()),
                    "Poison on a boss: " + poison);

            // Control darts still hurt bosses but do not control them.
            float hp = warden.getHealth();
            // Clears the warden's damage cooldown left by the Poison hit, so the Sleepy dart's
            // impact damage is not ignored.
            warden.damageCooldownTime = 0;
            DartTestKit.hit(h, DartTypes.SLEEPY, warden);
            h.assertTrue(warden.getHealth() < hp, "a control dart's impact damage is still dealt to bosses");
            Holder<MobEffect> sleepy = DartBehaviors.get(DartTypes.SLEEPY).effectHolder();
            // Neither the Sleepy effect nor Slowness may end up on the boss.
            h.assertFalse(warden.hasEffect(sleepy) || warden.hasEffect(MobEffects.SLOWNESS),
                    "a control dart worked on a boss");

            // Tags.
            for (EntityType<?> t : List.of(EntityTypes.VILLAGER, EntityTypes.PILLAGER, EntityTypes.VINDICATOR,
                    EntityTypes.EVOKER, EntityTypes.ILLUSIONER, EntityTypes.WARDEN)) {
                // Each of the six listed types must be in pulls_darts, and the count below makes
                // sure no other type is.
                h.assertTrue(t.builtInRegistryHolder().is(FwipTags.PULLS_DARTS),
                        t.getDescriptionId() + " missing from fwip:pulls_darts");
            }
            h.assertTrue(count(FwipTags.PULLS_DARTS) == 6,
                    "fwip:pulls_darts has " + count(FwipTags.PULLS_DARTS) + " entries, not 6");
            for (EntityType<?> t : List.of(EntityTypes.ENDER_DRAGON, EntityTypes.WITHER, EntityTypes.ELDER_GUARDIAN,
                    EntityTypes.WARDEN)) {
                // Each of the four listed bosses, the warden included, must be in dart_boss.
                h.assertTrue(t.builtInRegistryHolder().is(FwipTags.DART_BOSS),
                        t.getDescriptionId() + " is not a dart boss");
            }
            // With no built-in members, no type is control-immune unless data adds one.
            h.assertTrue(count(FwipTags.DART_CONTROL_IMMUNE) == 0, "fwip:dart_control_immune must be empty by default");
            h.assertFalse(DartHit.isControlImmune(pig), "a pig is control-immune");

            // A second dart of the same type refreshes the duration instead of stacking.
            DartTestKit.hit(h, DartTypes.POISON, pig);
            // The duration straight after the first Poison dart, used as the full length.
            int full = pig.getEffect(MobEffects.POISON).getDuration();
            // After 20 ticks the effect has run down; the second dart must bring it back to the
            // full length rather than add to what is left.
            h.runAfterDelay(20L, () -> {
                pig.damageCooldownTime = 0;
                DartTestKit.hit(h, DartTypes.POISON, pig);
                int now = pig.getEffect(MobEffects.POISON).getDuration();
                h.assertTrue(now == full, "a second Poison Dart should refresh to " + full + " ticks, got " + now);
                h.succeed();
            });
        });

        // Milk clears the effect, but the dart stays stuck.
        FwipGameTests.test("core/milk_clears_dart_effects", h -> {
            Player p = shooter(h, 8, 8, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.SLEEPY, p);
            Holder<MobEffect> sleepy = DartBehaviors.get(DartTypes.SLEEPY).effectHolder();
            h.assertTrue(p.hasEffect(sleepy), "no Sleepy effect on the player");
            new ItemStack(Items.MILK_BUCKET).finishUsingItem(h.getLevel(), p);
            h.assertFalse(p.hasEffect(sleepy), "milk did not remove the dart effect");
            DartTestKit.assertStuck(h, p, 1);
            h.succeed();
        });

        FwipGameTests.test("core/pvp_rules", h -> {
            ServerPlayer a = DartTestKit.realPlayer(h, 4, 2);
            ServerPlayer b = DartTestKit.realPlayer(h, 11, 8);
            Scoreboard board = h.getLevel().getScoreboard();
            // The game time in the team name keeps it apart from teams left by other runs; the
            // catch and the finally below remove the team on every path.
            PlayerTeam team = board.addPlayerTeam("fwip_pvp_" + h.getLevel().getGameTime());
            try {
                // With friendly fire off, a teammate's dart must not damage, poison or stick in b.
                team.setAllowFriendlyFire(false);
                board.addPlayerToTeam(a.getScoreboardName(), team);
                board.addPlayerToTeam(b.getScoreboardName(), team);
                float hp = b.getHealth();
                // Fired from between the two players at b's centre, with a recorded as the owner.
                DartShots.fireAt(h.getLevel(), h.absoluteVec(new Vec3(8.5, 1.9, 8.5)), b.getBoundingBox().getCenter(),
                        a, darts(DartTypes.POISON, 1), false, 2);
                h.runAfterDelay(8L, () -> {
                    try {
                        // Leftover darts are removed before the assertions so they cannot hit b
                        // later.
                        for (DartEntity d : dartsNear(h, b.position(), 12)) d.discard();
                        h.assertTrue(b.getHealth() == hp && !b.hasEffect(MobEffects.POISON),
                                "a team mate's dart hurt / poisoned with friendly fire off");
                        // A blocked hit must also leave no dart stuck in b.
                        DartTestKit.assertStuck(h, b, 0);

                        // Without the team, PvP darts work at the PvP duration.
                        board.removePlayerTeam(team);
                        // With the team gone, a direct hit credited to a must poison b for the
                        // scaled PvP duration.
                        DartTestKit.hit(h, DartTypes.POISON, b, a, false);
                        MobEffectInstance poison = b.getEffect(MobEffects.POISON);
                        // By default the poison dart's default duration times 0.5.
                        int expected = (int) Math.round(DartBehaviors.get(DartTypes.POISON).defaultDuration()
                                * CoreValues.Effects.PVP_DURATION.d());
                        h.assertTrue(poison != null && poison.getDuration() == expected,
                                "PvP poison should last " + expected + ": " + poison);
                    } finally {
                        // The team is looked up first because the test may already have removed it
                        // above.
                        if (board.getPlayerTeam(team.getName()) != null) board.removePlayerTeam(team);
                        DartTestKit.leave(h, a);
                        DartTestKit.leave(h, b);
                    }
                    h.succeed();
                });
            } catch (RuntimeException e) {
                // Cleans up when setup fails before the delayed task, which does its own cleanup,
                // is reached.
                if (board.getPlayerTeam(team.getName()) != null) board.removePlayerTeam(team);
                DartTestKit.leave(h, a);
                DartTestKit.leave(h, b);
                throw e;
            }
        });

        FwipGameTests.test("core/friendly_fire", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            try {
                Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
                DartTestKit.hit(h, DartTypes.PLAIN, v, p, false);
                // A dart from the player must count as an attack, leaving minor negative gossip,
                // so the player's reputation with the villager drops below zero.
                h.assertTrue(v.getGossips().getReputation(p.getUUID(), t -> t == GossipType.MINOR_NEGATIVE) < 0,
                        "hitting a villager with a dart did not count as attacking it");

                Wolf wolf = DartTestKit.mob(h, EntityTypes.WOLF, 12, 12, false);
                // The wolf is tamed by the shooter, yet the dart must still harm and poison it.
                wolf.tame(p);
                float hp = wolf.getHealth();
                DartTestKit.hit(h, DartTypes.POISON, wolf, p, false);
                h.assertTrue(wolf.getHealth() < hp && wolf.hasEffect(MobEffects.POISON),
                        "your own tamed wolf should take the dart normally");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });
    }

    // ===== Pulling ==================================================================

    private static void pulling() {
        // pullTiming builds one test per mob from that mob's reaction delay and pull time; only
        // the warden uses the swipe timing.
        FwipGameTests.test("core/pull_timing_villager",
                pullTiming("villager", EntityTypes.VILLAGER, CoreValues.Pulling.VILLAGER_DELAY,
                        CoreValues.Pulling.VILLAGER_PULL, false));
        FwipGameTests.test("core/pull_timing_pillager",
                pullTiming("pillager", EntityTypes.PILLAGER, CoreValues.Pulling.PILLAGER_DELAY,
                        CoreValues.Pulling.PILLAGER_PULL, false));
        FwipGameTests.test("core/pull_timing_vindicator",
                pullTiming("vindicator", EntityTypes.VINDICATOR, CoreValues.Pulling.VINDICATOR_DELAY,
                        CoreValues.Pulling.VINDICATOR_PULL, false));
        FwipGameTests.test("core/pull_timing_evoker",
                pullTiming("evoker", EntityTypes.EVOKER, CoreValues.Pulling.EVOKER_DELAY,
                        CoreValues.Pulling.EVOKER_PULL, false));
        FwipGameTests.test("core/pull_timing_illusioner",
                pullTiming("illusioner", EntityTypes.ILLUSIONER, CoreValues.Pulling.ILLUSIONER_DELAY,
                        CoreValues.Pulling.ILLUSIONER_PULL, false));
        FwipGameTests.test("core/pull_timing_warden",
                pullTiming("warden", EntityTypes.WARDEN, CoreValues.Pulling.WARDEN_DELAY,
                        CoreValues.Pulling.WARDEN_PULL, true));

        // Ordinary mobs never pull by themselves, but a forced pull uses the generic timing.
        FwipGameTests.test("core/pull_generic_mob", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            StuckDart d = stick(pig, DartTypes.PLAIN, false, null);
            // The start tick; the first 40 ticks check that the pig never begins a pull by itself.
            long begin = h.getTick();
            int pull = CoreValues.Pulling.GENERIC_PULL.i();
            // With no reaction delay counted, the dart tears out after reach and grip: a pull of
            // 20 would give 5 + 10 = 15 ticks after the forced pull starts.
            int tearAt = Math.max(1, pull / 4) + Math.max(1, pull / 2);
            long[] start = {-1L};
            int[] tear = {-1};
            h.onEachTick(() -> {
                if (start[0] < 0L) {
                    // The first 40 ticks only wait before the pig is checked and the pull forced.
                    if (h.getTick() - begin < 40L) return;
                    h.assertTrue(StuckDarts.bySerial(pig, d.serial()) != null && !PullManager.isBusy(pig),
                            "a pig pulled a dart by itself");
                    start[0] = h.getTick();
                    h.assertTrue(PullManager.forcePull(pig, false), "forced pull refused");
                    return;
                }
                int t = (int) (h.getTick() - start[0]);
                // tear records the first tick the dart is gone, and success waits until the pig is
                // no longer busy.
                if (tear[0] < 0 && StuckDarts.bySerial(pig, d.serial()) == null) tear[0] = t;
                if (tear[0] >= 0 && !PullManager.isBusy(pig)) {
                    // The tear tick may be off by one tick either way.
                    h.assertTrue(Math.abs(tear[0] - tearAt) <= 1,
                            "generic pull tore the dart out at " + tear[0] + ", expected " + tearAt);
                    h.succeed();
                }
            });
        });

        // Newest dart first; a hit during the pull does not stop it; no second reaction delay.
        FwipGameTests.test("core/pull_order_and_tactical_window", h -> {
            // The pig is the shooter recorded on both darts, giving the pillager someone to
            // target.
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 8, 14, false);
            Pillager p = DartTestKit.puller(h, EntityTypes.PILLAGER, 8, 8);
            long start = h.getTick();
            StuckDart older = stick(p, DartTypes.PLAIN, false, shooter);
            StuckDart newer = stick(p, DartTypes.POISON, false, shooter);
            int react = CoreValues.Pulling.PILLAGER_DELAY.i();
            int pull = CoreValues.Pulling.PILLAGER_PULL.i();
            int reach = Math.max(1, pull / 4);
            int grip = Math.max(1, pull / 2);
            int jerk = Math.max(1, pull / 4);
            // With the defaults, react 15 and pull 16 split into reach 4, grip 8 and jerk 4: the
            // first tear comes at 15 + 4 + 8 = 27, the drop at 27 + max(5, 10) = 37, the second
            // tear at 37 + 10 + 4 + 8 = 59, and the mid-grip hit at 15 + 4 + 4 = 23.
            int tear1 = react + reach + grip;
            int drop1 = tear1 + Math.max(jerk + 1, CoreValues.Pulling.HOLD_IN_HAND.i());
            int tear2 = drop1 + CoreValues.Pulling.BETWEEN_PULLS.i() + reach + grip;
            int midGrip = react + reach + grip / 2;
            int[] seen = {-1, -1};
            h.onEachTick(() -> {
                int t = (int) (h.getTick() - start);
                // At mid-grip the pillager must be pulling, and the damage it takes then must not
                // stop the pull.
                if (t == midGrip) {
                    h.assertTrue(PullManager.isPulling(p),
                            "the pillager is not in its pull (tactical window) at tick " + t);
                    p.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1f);
                }
                // The first dart gone must be the newer one, while the older one is still stuck.
                if (seen[0] < 0 && StuckDarts.bySerial(p, newer.serial()) == null) {
                    seen[0] = t;
                    h.assertTrue(StuckDarts.bySerial(p, older.serial()) != null, "the older dart went first");
                }
                // Two ticks after the drop, between the two pulls, the pillager must target its
                // shooter and not count as pulling.
                if (seen[0] >= 0 && t == drop1 + 2) {
                    h.assertTrue(p.getTarget() == shooter, "the pillager did not glare at / target its shooter");
                    h.assertFalse(PullManager.isPulling(p), "still 'pulling' between two pulls");
                }
                if (seen[1] < 0 && StuckDarts.bySerial(p, older.serial()) == null) seen[1] = t;
                // Nothing is checked until both darts are out.
                if (seen[1] < 0) return;
                h.assertTrue(Math.abs(seen[0] - tear1) <= 1,
                        "first dart out at " + seen[0] + ", expected " + tear1 + " (a hit must not stop the pull)");
                // The second tear has no second reaction delay, only BETWEEN_PULLS after the drop
                // and then reach and grip.
                h.assertTrue(Math.abs(seen[1] - tear2) <= 1,
                        "second dart out at " + seen[1] + ", expected " + tear2
                                + " (no second reaction delay, 10-tick gap)");
                h.succeed();
            });
        });

        FwipGameTests.test("core/warden_pulls_every_dart", h -> {
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 8, 14, false);
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 6, true);
            long start = h.getTick();
            List<StuckDart> ds = new ArrayList<>();
            for (int i = 0; i < 3; i++) ds.add(stick(w, DartTypes.PLAIN, false, shooter));
            int react = CoreValues.Pulling.WARDEN_DELAY.i();
            int pull = CoreValues.Pulling.WARDEN_PULL.i();
            int[] out = {-1, -1, -1};
            h.onEachTick(() -> {
                int t = (int) (h.getTick() - start);
                // Newest first: out[0] is the last dart stuck.
                for (int i = 0; i < 3; i++) {
                    // ds.get(2 - i) maps out[0] to the third dart stuck, out[1] to the second and
                    // out[2] to the first.
                    if (out[i] < 0 && StuckDarts.bySerial(w, ds.get(2 - i).serial()) == null) out[i] = t;
                }
                if (out[2] < 0) return;
                for (int i = 0; i < 3; i++) {
                    // The swipes run back to back, one per pull time: with the default react 8 and
                    // pull 8, dart i leaves at 8 + i x 8 + 4, so at 12, 20 and 28.
                    int expected = react + i * pull + (pull - Math.max(1, pull / 2));
                    h.assertTrue(Math.abs(out[i] - expected) <= 1,
                            "warden pull " + (i + 1) + " at " + out[i] + ", expected " + expected);
                }
                int anger = w.getAngerManagement().getActiveAnger(shooter);
                // Three pulls at 20 anger each give at most 60, and the check needs more than 40.
                h.assertTrue(anger > 2 * CoreValues.Pulling.WARDEN_ANGER.i()
                                && anger <= 3 * CoreValues.Pulling.WARDEN_ANGER.i(),
                        "warden anger at the shooter " + anger + " after 3 pulls (+"
                                + CoreValues.Pulling.WARDEN_ANGER.i() + " each)");
                h.succeed();
            });
        });

        // An Evoker with a Vex keeps casting; the Vex pulls the dart for it.
        FwipGameTests.test("core/evoker_vex_pulls", h -> {
            Evoker e = DartTestKit.puller(h, EntityTypes.EVOKER, 8, 8);
            Vex vex = DartTestKit.mob(h, EntityTypes.VEX, 8, 13, true);
            // The vex is given the evoker as its owner, which is what lets it pull for the evoker.
            vex.setOwner(e);
            StuckDart d = stick(e, DartTypes.PLAIN, false, null);
            boolean[] vexPulled = {false};
            h.onEachTick(() -> {
                // On every tick the evoker itself must not be pulling.
                h.assertFalse(PullManager.isPulling(e), "the Evoker stopped casting to pull although it has a Vex");
                if (PullManager.isPulling(vex)) {
                    vexPulled[0] = true;
                    // toWorld turns the dart's local position on the evoker into a world point,
                    // and the vex must be within VEX_REACH plus half a block of it while pulling.
                    h.assertTrue(vex.getBoundingBox().getCenter().distanceTo(StuckDarts.toWorld(e, d.localPos()))
                            <= CoreValues.Pulling.VEX_REACH.d() + 0.5, "the Vex pulls from afar");
                }
                // Success comes once the dart is out and the evoker is idle, and only if the vex
                // was seen pulling.
                if (StuckDarts.bySerial(e, d.serial()) == null && !PullManager.isBusy(e)) {
                    h.assertTrue(vexPulled[0], "the dart came out without the Vex pulling it");
                    h.succeed();
                }
            });
        });

        FwipGameTests.test("core/pulled_darts_drop_70_percent", h -> {
            // A fixed seed makes the 70% intact rolls repeat on every run.
            DartTestKit.seed(13L);
            Warden w = DartTestKit.puller(h, EntityTypes.WARDEN, 8, 8);
            // Thirty plain darts on a warden set up to pull, which removes them one after another.
            for (int i = 0; i < 30; i++) stick(w, DartTypes.PLAIN, false, null);
            h.succeedWhen(() -> {
                h.assertTrue(StuckDarts.list(w).isEmpty() && !PullManager.isBusy(w), "still pulling");
                int items = dartItemsNear(h, w, false, false);
                // About 21 of the 30 darts should come out intact; the band of 12 to 29 keeps the
                // check stable.
                h.assertTrue(items >= 12 && items <= 29, "intact pulled darts " + items + " of 30 (70% expected)");
            });
        });

        // A pull shortens the dart's effects by the Reduce factor, keeping their level.
        FwipGameTests.test("core/pull_reduce_rule", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 4, 8, false);
            // The pig must use the general Reduce factor and the villager its own factor.
            DartTestKit.assertNear(h, DartBehavior.reduceFactor(pig), CoreValues.Pulling.REDUCE_FACTOR.d(), 1e-9,
                    "Reduce factor");
            DartTestKit.assertNear(h, DartBehavior.reduceFactor(v), CoreValues.Pulling.REDUCE_FACTOR_VILLAGER.d(),
                    1e-9, "villager Reduce factor");

            DartBehavior sleepy = DartBehaviors.get(DartTypes.SLEEPY);
            // The Sleepy hit puts Slowness, Weakness and the Sleepy effect on the pig; these
            // instances are kept to compare with after the pull.
            DartTestKit.hit(h, DartTypes.SLEEPY, pig);
            float hp = pig.getHealth();
            MobEffectInstance slow = pig.getEffect(MobEffects.SLOWNESS);
            MobEffectInstance weak = pig.getEffect(MobEffects.WEAKNESS);
            MobEffectInstance own = pig.getEffect(sleepy.effectHolder());
            h.assertTrue(slow != null && weak != null && own != null, "Sleepy effects missing");
            double f = DartBehavior.reduceFactor(pig);
            // Calls onPulled directly with the pig's first stuck dart, the behaviour and the
            // factor, instead of waiting for a real pull.
            sleepy.onPulled(new PullContext(h.getLevel(), pig, pig, StuckDarts.list(pig).get(0), sleepy, f, false));
            for (MobEffectInstance before : List.of(slow, weak, own)) {
                MobEffectInstance after = pig.getEffect(before.getEffect());
                h.assertTrue(after != null, before.getEffect().getRegisteredName() + " removed by a Reduce pull");
                // Each duration is scaled and rounded, for example 200 ticks at 0.35 becoming 70,
                // while the amplifier must stay the same.
                h.assertTrue(after.getDuration() == (int) Math.round(before.getDuration() * f),
                        before.getEffect().getRegisteredName() + " " + before.getDuration() + " -> "
                                + after.getDuration() + " (x" + f + ")");
                h.assertTrue(after.getAmplifier() == before.getAmplifier(),
                        before.getEffect().getRegisteredName() + " level changed by the pull");
            }
            // The pull itself must leave health unchanged.
            h.assertTrue(pig.getHealth() == hp, "pulling undid / dealt damage");

            DartBehavior poison = DartBehaviors.get(DartTypes.POISON);
            DartTestKit.hit(h, DartTypes.POISON, v);
            MobEffectInstance p0 = v.getEffect(MobEffects.POISON);
            poison.onPulled(new PullContext(h.getLevel(), v, v, StuckDarts.list(v).get(0), poison,
                    DartBehavior.reduceFactor(v), false));
            MobEffectInstance p1 = v.getEffect(MobEffects.POISON);
            // The villager factor is 0.5 by default, so 400 ticks of Poison would become 200, at
            // the same amplifier.
            h.assertTrue(p1 != null && p1.getAmplifier() == p0.getAmplifier()
                            && p1.getDuration() == (int) Math.round(p0.getDuration() * DartBehavior.reduceFactor(v)),
                    "villager Poison II pull: " + p0 + " -> " + p1);
            h.succeed();
        });

        // A smart mob fails to pull a barbed dart, takes damage, and the shooter earns Nice Try.
        FwipGameTests.test("core/nice_try_advancement", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            // A villager set up to pull, with a barbed dart credited to the real player p.
            Villager v = DartTestKit.puller(h, EntityTypes.VILLAGER, 8, 8);
            float hp = v.getHealth();
            StuckDart d = stick(v, DartTypes.PLAIN, true, p);
            AdvancementHolder adv = h.getLevel().getServer().getAdvancements().get(Fwip.id("nice_try"));
            long[] refused = {-1L};
            h.onEachTick(() -> {
                // Each tick re-reads the dart by serial to see its latest pullRefused flag.
                StuckDart now = StuckDarts.bySerial(v, d.serial());
                try {
                    h.assertTrue(adv != null, "no fwip:nice_try advancement");
                    h.assertTrue(now != null, "a smart mob pulled a barbed dart out");
                    // Waits until the villager has tried the barbed dart and refused it.
                    if (!now.pullRefused()) return;
                    // On the first refused tick, the failed tug must have cost 1 health by default
                    // and the shooter must hold Nice Try.
                    if (refused[0] < 0L) {
                        refused[0] = h.getTick();
                        DartTestKit.assertNear(h, hp - v.getHealth(), CoreValues.Barbed.FAILED_TUG_DAMAGE.d(), 1e-4,
                                "failed tug damage");
                        h.assertTrue(p.getAdvancements().getOrStartProgress(adv).isDone(),
                                "Nice Try not awarded to the shooter");
                    }
                    // Forty ticks after the refusal the villager must not be busy trying the same
                    // dart again.
                    if (h.getTick() - refused[0] < 40L) return;
                    h.assertFalse(PullManager.isBusy(v), "the villager tries the refused barbed dart again");
                } catch (RuntimeException e) {
                    // Removes the player before rethrowing a failed assertion; the success path
                    // below removes it too.
                    DartTestKit.leave(h, p);
                    throw e;
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        FwipGameTests.test("core/cleric_helps_hurt_golem", h -> {
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 5, 8, false);
            // Ten health below the maximum makes the golem a hurt golem.
            g.setHealth(g.getMaxHealth() - 10f);
            Villager c = DartTestKit.mob(h, EntityTypes.VILLAGER, 11, 8, true);
            // The villager's profession is set to cleric through registry access, with 1 XP.
            c.setVillagerData(c.getVillagerData()
                    .withProfession(h.getLevel().registryAccess(), VillagerProfession.CLERIC));
            c.setVillagerXp(1);
            StuckDart d = stick(g, DartTypes.PLAIN, false, null);
            boolean[] clericPulled = {false};
            h.onEachTick(() -> {
                // Remembers any tick the cleric was seen pulling, checked once the golem's dart is
                // out.
                if (PullManager.isPulling(c)) clericPulled[0] = true;
                if (StuckDarts.bySerial(g, d.serial()) == null && !PullManager.isBusy(g)) {
                    h.assertTrue(clericPulled[0], "the golem's dart came out without the cleric pulling it");
                    h.succeed();
                }
            });
        });

        // A player holding the pull key: a normal dart first, then a barbed one.
        FwipGameTests.test("core/player_self_pull", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 8);
            StuckDart plain = stick(p, DartTypes.POISON, false, null);
            // Poison II (amplifier 1) for 200 ticks, for the Reduce check after the first pull.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
            long start = h.getTick();
            // playerHold with true stands for holding down the pull key.
            PullManager.playerHold(p, true);
            // {start of the barbed pull, tick the first dart came out, unused}
            long[] phase = {0L, -1L, -1L};
            float[] hp = {0f};
            h.onEachTick(() -> {
                try {
                    int t = (int) (h.getTick() - start);
                    // Phase one waits for the plain dart to come out and records the tick.
                    if (phase[1] < 0L) {
                        if (StuckDarts.bySerial(p, plain.serial()) != null) return;
                        phase[1] = t;
                        h.assertTrue(Math.abs(t - CoreValues.Pulling.PLAYER_PULL_TICKS.i()) <= 1,
                                "self-pull took " + t + " ticks");
                        MobEffectInstance poison = p.getEffect(MobEffects.POISON);
                        double f = CoreValues.Pulling.REDUCE_FACTOR.d();
                        // The Reduce is applied at some tick during the pull while the poison runs
                        // down, hence bounds: at most round(200 x 0.35) + 1 = 71, at least
                        // round((200 - t - 2) x 0.35) - 1, which is 61 for t = 20.
                        h.assertTrue(poison != null && poison.getAmplifier() == 1
                                        && poison.getDuration() <= Math.round(200.0 * f) + 1L
                                        && poison.getDuration() >= Math.round((200 - t - 2) * f) - 1L,
                                "self-pull did not apply the Reduce rule (x" + f + ", level kept): " + poison);

                        // Releases the key, clears the poison, sticks a barbed dart, notes the
                        // health and start tick, then holds again for phase two.
                        PullManager.playerHold(p, false);
                        p.removeEffect(MobEffects.POISON);
                        stick(p, DartTypes.PLAIN, true, null);
                        hp[0] = p.getHealth();
                        phase[0] = h.getTick();
                        PullManager.playerHold(p, true);
                        return;
                    }
                    // Phase two waits until no stuck darts remain on the player.
                    if (!StuckDarts.list(p).isEmpty()) return;
                    int barbedTicks = (int) (h.getTick() - phase[0]);
                    // By default the barbed self-pull takes about 60 ticks and costs 2 health.
                    h.assertTrue(Math.abs(barbedTicks - CoreValues.Pulling.PLAYER_PULL_TICKS_BARBED.i()) <= 1,
                            "barbed self-pull took " + barbedTicks + " ticks");
                    DartTestKit.assertNear(h, hp[0] - p.getHealth(), CoreValues.Pulling.PLAYER_PULL_DAMAGE_BARBED.d(),
                            1e-4, "barbed self-pull damage");
                } catch (RuntimeException e) {
                    // The key is released and the player removed before a failed assertion is
                    // rethrown.
                    PullManager.playerHold(p, false);
                    DartTestKit.leave(h, p);
                    throw e;
                }
                PullManager.playerHold(p, false);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
    }

    /**
     * Timing of one pull: reaction delay, then either a swipe (the dart comes out mid-pull)
     * or reach, grip and jerk followed by holding the dart before dropping it.
     */
    private static Consumer<GameTestHelper> pullTiming(String name, EntityType<? extends Mob> type,
            ConfigValue.Int delay, ConfigValue.Int pullTime, boolean swipe) {
        // Every test built here follows one plain dart stuck in a freshly spawned puller of the
        // given type.
        return h -> {
            // A fixed seed keeps any random choices in the pull the same on every run.
            DartTestKit.seed(5L);
            Mob m = DartTestKit.puller(h, type, 8, 8);
            long start = h.getTick();
            StuckDart d = stick(m, DartTypes.PLAIN, false, null);
            int react = delay.i();
            int pull = pullTime.i();
            // A normal pull tears after reach and grip and drops after the longer of jerk + 1 and
            // HOLD_IN_HAND; a swipe tears at pull minus half and drops at pull's end. By default
            // the villager tears at 30 + 6 + 12 = 48 and drops at 48 + max(7, 10) = 58, and the
            // warden at 8 + (8 - 4) = 12 and 16. Math.max(1, ...) keeps every phase at least one
            // tick long.
            int tearAt = swipe ? react + (pull - Math.max(1, pull / 2))
                    : react + Math.max(1, pull / 4) + Math.max(1, pull / 2);
            int dropAt = swipe ? react + pull
                    : tearAt + Math.max(Math.max(1, pull / 4) + 1, CoreValues.Pulling.HOLD_IN_HAND.i());
            int[] seen = {-1, -1};
            h.onEachTick(() -> {
                int t = (int) (h.getTick() - start);
                // During the reaction delay the mob must not pull, except on its first tick and
                // the last tick before the pull starts.
                if (t > 0 && t < react - 1) {
                    h.assertFalse(PullManager.isPulling(m), name + " is already pulling during its reaction delay");
                }
                // Two ticks before the tear the mob must be mid-pull, the window in which it can
                // be interrupted.
                if (t == tearAt - 2) {
                    h.assertTrue(PullManager.isPulling(m),
                            name + " is not pulling (tactical window) right before the jerk");
                }
                if (seen[0] < 0 && StuckDarts.bySerial(m, d.serial()) == null) seen[0] = t;
                // The drop tick is the first tick after the tear on which the mob is no longer
                // busy.
                if (seen[0] >= 0 && seen[1] < 0 && !PullManager.isBusy(m)) seen[1] = t;
                if (seen[1] < 0) return;
                h.assertTrue(Math.abs(seen[0] - tearAt) <= 1,
                        name + ": dart left the wound at tick " + seen[0] + ", expected " + tearAt);
                h.assertTrue(Math.abs(seen[1] - dropAt) <= 1,
                        name + ": dart dropped at tick " + seen[1] + ", expected " + dropAt);
                h.succeed();
            });
        };
    }

    // ===== Barbing ==================================================================

    private static void barbed() {
        FwipGameTests.test("core/barbed_items", h -> {
            ItemStack s = barbed(DartTypes.FROST, 1);
            // Barbing must add a component to the same item rather than make a different item.
            h.assertTrue(s.has(FwipComponents.BARBED.get()) && s.is(FwipItems.dart(DartTypes.FROST)),
                    "barbed is not a component on the same item");
            // The hover name must be the translatable key item.fwip.barbed_dart.
            h.assertTrue(s.getHoverName().getContents() instanceof TranslatableContents tc
                    && tc.getKey().equals("item.fwip.barbed_dart"), "barbed name is not 'Barbed <Dart>'");
            // The English lang file is read from the mod jar to check the text of that key.
            JsonObject lang = json("/assets/fwip/lang/en_us.json");
            h.assertTrue(lang.has("item.fwip.barbed_dart")
                    && lang.get("item.fwip.barbed_dart").getAsString().equals("Barbed %s"), "en_us 'Barbed %s'");

            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            // The last flag true makes this a barbed hit with no shooter, as the damage check and
            // the barbed stuck-dart check below expect.
            DartTestKit.hit(h, DartTypes.PLAIN, pig, null, true);
            DartTestKit.assertNear(h, hp - pig.getHealth(),
                    CoreValues.Firing.BASE_DAMAGE.d() + CoreValues.Barbed.DAMAGE_BONUS.d(), 1e-4, "barbed damage");
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "the stuck dart forgot it is barbed");
            // itemOf turns a stuck dart back into the item it would return, which must keep the
            // barbs.
            h.assertTrue(StuckDarts.itemOf(StuckDarts.list(pig).get(0)).has(FwipComponents.BARBED.get()),
                    "a recovered barbed dart loses its barbs");
            h.succeed();
        });

        FwipGameTests.test("core/barbing_kit", h -> {
            Player p = shooter(h, 4, 4, GameType.SURVIVAL);
            ItemStack kit = new ItemStack(FwipItems.BARBING_KIT.get());
            int uses = CoreValues.Startup.KIT_USES.i();
            // The kit's uses must be its durability, so a bar shows how many remain.
            h.assertTrue(kit.getMaxDamage() == uses && kit.isDamageableItem(),
                    "the kit's uses must show as a durability bar");

            // Right-clicking the kit onto a dart stack in a slot.
            SimpleContainer box = new SimpleContainer(1);
            Slot slot = new Slot(box, 0, 0, 0);
            box.setItem(0, barbed(DartTypes.PLAIN, 64));
            // A right click onto a stack that is already barbed must be refused, with the method
            // returning false.
            h.assertFalse(kit.getItem().overrideStackedOnOther(kit, slot, ClickAction.SECONDARY, p),
                    "barbed an already barbed stack");
            box.setItem(0, darts(DartTypes.PLAIN, 64));
            // A left click onto plain darts must not barb them.
            h.assertFalse(kit.getItem().overrideStackedOnOther(kit, slot, ClickAction.PRIMARY, p),
                    "a left click barbed the darts");
            for (int use = 1; use <= uses; use++) {
                // Odd uses barb plain darts and even uses frost darts, each a full stack of 64.
                box.setItem(0, darts(use % 2 == 0 ? DartTypes.FROST : DartTypes.PLAIN, 64));
                h.assertTrue(kit.getItem().overrideStackedOnOther(kit, slot, ClickAction.SECONDARY, p),
                        "the kit refused a dart stack (use " + use + ")");
                ItemStack out = box.getItem(0);
                h.assertTrue(DartItem.isBarbed(out) && out.getCount() == 64, "the whole stack was not barbed: " + out);
                // Damage is checked only before the last use, because the last use breaks the kit.
                if (use < uses) {
                    h.assertTrue(kit.getDamageValue() == use, "kit uses after " + use + ": " + kit.getDamageValue());
                }
            }
            // After its last use the kit stack must be empty.
            h.assertTrue(kit.isEmpty(), "the kit did not break after " + uses + " uses");

            // Right-clicking carried darts onto the kit.
            ItemStack kit2 = new ItemStack(FwipItems.BARBING_KIT.get());
            SimpleContainer kitBox = new SimpleContainer(1);
            kitBox.setItem(0, kit2);
            ItemStack carried = darts(DartTypes.POISON, 16);
            // The SlotAccess setter ignores writes, so the carried stack must be barbed in place.
            h.assertTrue(kit2.getItem().overrideOtherStackedOnMe(kit2, carried, new Slot(kitBox, 0, 0, 0),
                            ClickAction.SECONDARY, p, SlotAccess.of(() -> carried, x -> {})),
                    "darts right-clicked onto the kit were not barbed");
            // All 16 carried darts are barbed, and the kit loses one use.
            h.assertTrue(DartItem.isBarbed(carried) && carried.getCount() == 16 && kit2.getDamageValue() == 1,
                    "carried darts barbing");
            h.succeed();
        });
    }

    /** A JSON resource from the mod jar, or an empty object if it is missing or unreadable. */
    private static JsonObject json(String path) {
        // The path starts with a slash, so it is read from the classpath root; a missing resource
        // gives an empty object.
        try (InputStream in = SystemTests.class.getResourceAsStream(path)) {
            if (in == null) return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // A parse error or a non-object root also gives an empty object, so the callers' has
            // checks then fail the assertion.
            return new JsonObject();
        }
    }
}
