/*
 * Registers headless game tests for the compat layer: a worn-pouch source that DartAmmo must
 * prefer over an inventory pouch, the light-block fallback of LightTrail when no dynamic lights
 * are reported, recipe-viewer hiding driven by a dart's enabled config switch, a compound-tag
 * round trip of DartEffectsData, and claim protection through Open Parties and Claims reached by
 * reflection. The tests that register a pouch source, flip a config value, claim chunks or log
 * players in undo that in a finally block, so a failed assertion does not carry the change into
 * later tests. Private helpers at the end build the pouch stacks and the cobweb block hit, count
 * the placed webs and wrap the claims API calls.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.tooltip.DartEffectsData;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.world.LightTrail;
import com.milelor.fwip.world.Protection;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Compat-layer behavior checks that can run headless. */
final class CompatTests {

    private CompatTests() {}

    /**
     * Each test is added through FwipGameTests.test with a lambda that gets the GameTestHelper; a
     * failed assertion throws and fails that test, and a test passes only through h.succeed() or
     * h.succeedWhen().
     */
    static void register() {
        // The worn pouch comes first; finding, consuming and the change hook all go through it.
        FwipGameTests.test("compat/worn_pouch_counts_first", h -> {
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            ItemStack worn = pouchWith(new ItemStack(FwipItems.dart(DartTypes.SLEEPY), 5));
            ItemStack carried = pouchWith(new ItemStack(FwipItems.dart(DartTypes.PLAIN), 5));
            p.getInventory().setItem(0, carried);
            // A one-element array lets the anonymous source below increment a counter, since Java
            // lambdas and inner classes may capture only effectively final locals.
            int[] changed = {0};
            FwipCompat.WornPouchSource worn_source = new FwipCompat.WornPouchSource() {
                @Override
                public @Nullable ItemStack find(Player player) {
                    // Answers only for this test's player; for any other player it returns null.
                    return player == p ? worn : null;
                }

                @Override
                public void changed(Player player, ItemStack pouch) {
                    // Counts only calls about the worn pouch, compared by identity, so a change
                    // reported for the carried pouch would leave the count at 0.
                    if (pouch == worn) changed[0]++;
                }
            };
            FwipCompat.addWornPouchSource(worn_source);
            // The finally block removes the source even when an assertion throws, so the source
            // stays registered only for the lifetime of this test.
            try {
                h.assertTrue(DartAmmo.firstPouch(p) == worn, "worn pouch is not the first pouch");
                DartAmmo.Ammo ammo = DartAmmo.find(p);
                h.assertTrue(ammo != null && ammo.source() == DartAmmo.Source.POUCH
                        && ammo.pouch() == worn, "blowgun does not fire from the worn pouch");
                h.assertTrue(ammo.stack().getItem() == FwipItems.dart(DartTypes.SLEEPY),
                        "wrong dart from the worn pouch");
                DartAmmo.consume(p, ammo);
                // The pouch was built with 5 Sleepy Darts in its selected slot 0, so one consume
                // must leave 4; getOrDefault with EMPTY keeps the read from failing if the
                // component were missing.
                int left = worn.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY)
                        .selectedStack().getCount();
                h.assertTrue(left == 4, "worn pouch did not lose one dart (has " + left + ")");
                h.assertTrue(changed[0] == 1, "slot mod was not told the worn pouch changed");
            } finally {
                FwipCompat.removeWornPouchSource(worn_source);
            }
            // Without the worn pouch, the carried one is first again - the default holds.
            h.assertTrue(DartAmmo.firstPouch(p) == carried, "without a worn pouch the inventory pouch is first");
            h.succeed();
        });

        // With no player reporting dynamic lights, a lit mob gets a hidden light
        // block and the fwip:light visual; removing the trail clears both.
        FwipGameTests.test("compat/light_trail_falls_back_to_light_blocks", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The light-block path is only taken when dynamic lights are not claimed, so this
            // precondition is asserted first.
            h.assertFalse(FwipCompat.dynamicLightsCover(h.getLevel()),
                    "dynamic lights claimed with no player reporting them");
            LightTrail.follow(pig, 12);
            // The eye block is taken once and reused by the removal check below, so both checks
            // look at the same two positions, the eye block and the one above it.
            BlockPos eye = BlockPos.containing(pig.getEyePosition());
            boolean placed = h.getLevel().getBlockState(eye).is(Blocks.LIGHT)
                    || h.getLevel().getBlockState(eye.above()).is(Blocks.LIGHT);
            h.assertTrue(placed, "no hidden light block near the lit mob");
            // The visual must carry the same level, 12, that was passed to LightTrail.follow.
            h.assertTrue(DartDataManager.visual(pig, "fwip:light") == 12,
                    "fwip:light visual not set for dynamic-light clients");
            LightTrail.remove(pig);
            h.assertFalse(h.getLevel().getBlockState(eye).is(Blocks.LIGHT)
                    || h.getLevel().getBlockState(eye.above()).is(Blocks.LIGHT),
                    "light block left behind");
            h.assertTrue(DartDataManager.visual(pig, "fwip:light") == 0,
                    "fwip:light visual left behind");
            h.succeed();
        });

        // Recipe viewers hide a dart whose enabled switch is off, together with its
        // barbed variant and its Barbing Kit use.
        FwipGameTests.test("compat/viewers_hide_disabled_darts", h -> {
            // The key is built as "darts." + the type's path + ".enabled"; a null here means no
            // such switch, and the assert fails before enabled.set could be called on null.
            ConfigValue<?> enabled = FwipConfig.SERVER.get("darts." + DartTypes.SLEEPY.path() + ".enabled");
            h.assertTrue(enabled != null, "no enabled switch for the Sleepy Dart");
            h.assertTrue(ViewerData.visible(ViewerData.dart(DartTypes.SLEEPY)),
                    "enabled dart hidden");
            h.assertTrue(ViewerData.barbingUses().stream().anyMatch(u -> u.type() == DartTypes.SLEEPY),
                    "no Barbing Kit use for the Sleepy Dart");
            // This changes shared server config; the reset() in the finally block undoes it even
            // when an assertion throws.
            enabled.set(false);
            try {
                java.util.List<ItemStack> hidden = ViewerData.hiddenStacks();
                h.assertTrue(hidden.stream().anyMatch(s -> s.getItem() == FwipItems.dart(DartTypes.SLEEPY)),
                        "disabled dart not hidden");
                // Exactly two hidden stacks use the Sleepy Dart item: the plain dart and its
                // barbed variant.
                h.assertTrue(hidden.stream()
                                .filter(s -> s.getItem() == FwipItems.dart(DartTypes.SLEEPY)).count() == 2,
                        "barbed variant not hidden");
                h.assertFalse(ViewerData.barbingVisible(DartTypes.SLEEPY),
                        "Barbing Kit use of a disabled dart shown");
                // Description plus the On mob / On block / Pull / Players lines.
                h.assertTrue(ViewerData.infoLines(DartTypes.SLEEPY).size() == 5,
                        "info page is not desc + On mob / On block / Pull / Players");
            } finally {
                enabled.reset();
            }
            // Runs after the reset, so it checks that re-enabling brings the barbed variant back.
            h.assertTrue(ViewerData.visible(ViewerData.barbed(DartTypes.SLEEPY)),
                    "re-enabled barbed dart still hidden");
            h.succeed();
        });

        // Effect data written into a compound tag reads back unchanged; only Fwip
        // effects are written.
        FwipGameTests.test("compat/tooltip_effect_data_roundtrip", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Holder<MobEffect> drowsy = BuiltInRegistries.MOB_EFFECT
                    .get(Fwip.id("sleepy_dart")).orElseThrow();
            // The read-back check below compares these exact numbers, 137 ticks and amplifier 1.
            pig.addEffect(new MobEffectInstance(drowsy, 137, 1));
            pig.addEffect(new MobEffectInstance(MobEffects.SPEED, 50, 0)); // not Fwip - not sent
            CompoundTag tag = new CompoundTag();
            DartEffectsData.write(tag, DartEffectsData.of(pig));
            java.util.List<DartEffectsData.Line> back = DartEffectsData.read(tag);
            // A size of 1 shows the Speed effect was left out of the written data.
            h.assertTrue(back != null && back.size() == 1, "expected exactly the one Fwip effect, got " + back);
            DartEffectsData.Line l = back.get(0);
            h.assertTrue(l.effect().is(drowsy) && l.duration() == 137 && l.amplifier() == 1,
                    "effect data changed in transit: " + l);
            // A tag with no effect data must give null, not an empty list.
            h.assertTrue(DartEffectsData.read(new CompoundTag()) == null,
                    "missing server data must read as null (client fallback)");
            h.succeed();
        });

        // Runs only with Open Parties and Claims loaded, driving its server claims
        // manager through reflection: a claimed chunk stops every dart but the owner's.
        FwipGameTests.test("compat/claims_mod_protects_claimed_chunks", h -> {
            // Without the claims mod loaded the test passes at once and does nothing.
            if (!FwipPlatform.INSTANCE.isModLoaded("openpartiesandclaims")) { h.succeed(); return; }
            ServerLevel level = h.getLevel();
            // A stone wall for the darts to hit.
            for (int y = 1; y <= 4; y++)
                for (int z = 6; z <= 10; z++)
                    h.setBlock(3, y, z, Blocks.STONE);
            // Two real players: the claim owner and a stranger, logged off again at the end.
            ServerPlayer owner = DartTestKit.realPlayer(h, 1.5, 1.5);
            ServerPlayer other = DartTestKit.realPlayer(h, 14.5, 14.5);
            Identifier dim = level.dimension().identifier();
            // Every chunk the test area's corners sit in gets claimed.
            Set<ChunkPos> chunks = new LinkedHashSet<>();
            // Takes the chunks of the four corners (0,0), (0,15), (15,0) and (15,15); the
            // LinkedHashSet drops repeats, e.g. if the area's absolute x starts at 32, both x=0
            // and x=15 fall in chunk x 2.
            for (int x : new int[]{0, 15})
                for (int z : new int[]{0, 15})
                    chunks.add(ChunkPos.containing(h.absolutePos(new BlockPos(x, 1, z))));
            try {
                // Any reflection failure from here on is caught below and turned into an
                // IllegalStateException, while the players still leave in the outer finally.
                Object claims = OpacClaims.manager(level.getServer());
                for (ChunkPos c : chunks) {
                    OpacClaims.claim(claims, dim, owner.getUUID(), c);
                    h.assertTrue(OpacClaims.claimed(claims, dim, c),
                            "the claims mod did not record the claim of " + c);
                }
                // The inner try means the unclaims run only once every claim above has succeeded,
                // and they run before the players leave.
                try {
                    // The stone block sits in the wall built above; the air block is its east
                    // neighbour, where a web may be placed.
                    BlockPos stone = h.absolutePos(new BlockPos(3, 2, 8));
                    BlockPos air = h.absolutePos(new BlockPos(4, 2, 8));
                    BlockState web = Blocks.COBWEB.defaultBlockState();
                    h.assertFalse(Protection.canBreak(level, stone, other),
                            "another player's dart may break a block in the claim");
                    h.assertFalse(Protection.canPlace(level, air, web, other, Direction.EAST),
                            "another player's dart may place a block in the claim");
                    h.assertTrue(Protection.canBreak(level, stone, owner),
                            "the owner's dart may not break a block in their own claim");
                    h.assertTrue(Protection.canPlace(level, air, web, owner, Direction.EAST),
                            "the owner's dart may not place a block in their own claim");
                    // End to end through real behaviors: a stranger's Cobweb Dart
                    // webs nothing in the claim; the owner's webs for real.
                    DartBehaviors.get(DartTypes.COBWEB).onHitBlock(cobwebHit(level, stone, other));
                    // The stranger's hit is checked first, so any web counted here can only come
                    // from that hit.
                    h.assertTrue(webs(h) == 0, "another player's Cobweb Dart webbed the claim: "
                            + webs(h) + " webs");
                    // The same hit with the owner as shooter must place at least one web in the
                    // 3x3 area counted by webs().
                    DartBehaviors.get(DartTypes.COBWEB).onHitBlock(cobwebHit(level, stone, owner));
                    h.assertTrue(webs(h) > 0, "the owner's Cobweb Dart placed no web in their own claim");
                    Fwip.LOGGER.info("[fwip compat] Open Parties and Claims: another player's darts "
                            + "changed nothing in {} claimed chunk(s); the owner's Cobweb Dart webbed {} blocks",
                            chunks.size(), webs(h));
                } finally {
                    for (ChunkPos c : chunks) OpacClaims.unclaim(claims, dim, c);
                }
            } catch (ReflectiveOperationException e) {
                // Wraps reflective failures so the test fails with a message naming the claims
                // mod's API.
                throw new IllegalStateException("Open Parties and Claims' server API changed: " + e, e);
            } finally {
                DartTestKit.leave(h, owner);
                DartTestKit.leave(h, other);
            }
            h.succeed();
        });
    }

    /**
     * Builds a Cobweb Dart hit on the east face of pos: the block centre plus 0.5 in x lies on
     * that face, e.g. a block at x=10 has centre 10.5 and hit point 11.0, and the motion (-1,0,0)
     * points west into the block.
     */
    private static DartBlockHit cobwebHit(ServerLevel level, BlockPos pos, Entity shooter) {
        Vec3 at = Vec3.atCenterOf(pos).add(0.5, 0, 0); // the east face
        return new DartBlockHit(level, null, pos, Direction.EAST, level.getBlockState(pos),
                at, new Vec3(-1, 0, 0), shooter, DartTypes.COBWEB, false);
    }

    /** Counts cobwebs just east of the wall. */
    private static int webs(GameTestHelper h) {
        // Scans the 9 positions at x=4, y 1 to 3, z 7 to 9, so the result is between 0 and 9.
        int n = 0;
        for (int y = 1; y <= 3; y++)
            for (int z = 7; z <= 9; z++)
                if (h.getBlockState(new BlockPos(4, y, z)).is(Blocks.COBWEB)) n++;
        return n;
    }

    /** Thin reflection over Open Parties and Claims' public server API. */
    private static final class OpacClaims {
        /**
         * The mod's classes are looked up by name at each call, so this file compiles and loads
         * without the mod on the classpath.
         */
        private static final String API = "xaero.pac.common.server.api.OpenPACServerAPI";
        private static final String MANAGER = "xaero.pac.common.server.claims.api.IServerClaimsManagerAPI";

        /**
         * Calls the static get(MinecraftServer) on the API class, then getServerClaimsManager on
         * the returned API object.
         */
        static Object manager(MinecraftServer server) throws ReflectiveOperationException {
            Class<?> api = Class.forName(API);
            return api.getMethod("getServerClaimsManager")
                    .invoke(api.getMethod("get", MinecraftServer.class).invoke(null, server));
        }

        static void claim(Object manager, Identifier dim, UUID owner, ChunkPos c)
                throws ReflectiveOperationException {
            // Passes the dimension, owner and chunk coordinates, with 0 and false for the method's
            // remaining int and boolean parameters.
            Class.forName(MANAGER).getMethod("claim", Identifier.class, UUID.class, int.class, int.class, int.class,
                    boolean.class).invoke(manager, dim, owner, 0, c.x(), c.z(), false);
        }

        static boolean claimed(Object manager, Identifier dim, ChunkPos c) throws ReflectiveOperationException {
            // Any non-null result from get counts as a claim.
            return Class.forName(MANAGER).getMethod("get", Identifier.class, int.class, int.class)
                    .invoke(manager, dim, c.x(), c.z()) != null;
        }

        static void unclaim(Object manager, Identifier dim, ChunkPos c) throws ReflectiveOperationException {
            Class.forName(MANAGER).getMethod("unclaim", Identifier.class, int.class, int.class)
                    .invoke(manager, dim, c.x(), c.z());
        }
    }

    /**
     * Builds a pouch with a single slot holding the given stack, selected at index 0.
     */
    private static ItemStack pouchWith(ItemStack darts) {
        ItemStack pouch = new ItemStack(FwipItems.DART_POUCH.get());
        java.util.List<ItemStack> slots = new java.util.ArrayList<>();
        slots.add(darts);
        pouch.set(FwipComponents.POUCH.get(), PouchContents.of(slots, 0));
        return pouch;
    }
}
