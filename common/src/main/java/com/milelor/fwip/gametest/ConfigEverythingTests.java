package com.milelor.fwip.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.body.TarDart;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.network.payload.ConfigEditPayload;
import com.milelor.fwip.network.payload.ConfigSyncPayload;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.Protection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Proves that every value a user can reach is named, described and actually in
 * force, end to end.
 *
 * <p>Each world-facing switch is run at its default and at its opposite, and
 * both results are checked, so a switch that is wired to nothing fails a named
 * test rather than passing as "nothing happened".
 */
final class ConfigEverythingTests {

    /**
     * Holds only static test registration; never instantiated.
     */
    private ConfigEverythingTests() {
    }

    /**
     * Registers every config test with FwipGameTests; each test that flips a switch puts it back
     * in a finally block, so a failed hit cannot leave the switch changed for later tests.
     */
    static void register() {

        // -- 1. Every server, startup and client option has a name and a
        //       description in the language file, as do its section, each of
        //       its choices, its category and its page.

        FwipGameTests.test("config/every_option_named", h -> {
            JsonObject lang = lang();
            List<String> missing = new ArrayList<>();
            for (ConfigSpec spec : List.of(FwipConfig.SERVER, FwipConfig.STARTUP, FwipConfig.CLIENT))
                for (ConfigValue<?> v : spec.values().values()) {
                    if (!lang.has(v.langKey()))
                        missing.add(v.langKey());
                    if (!lang.has(v.tooltipKey()))
                        missing.add(v.tooltipKey());
                    if (!v.section().isEmpty() && !lang.has(ConfigValue.sectionLangKey(v.section())))
                        missing.add(ConfigValue.sectionLangKey(v.section()));
                    if (v instanceof ConfigValue.Choice<?> c)
                        for (Enum<?> e : c.type().getEnumConstants()) {
                            // A choice's text key is the option's key plus the lower-case constant
                            // name, so a constant CANCEL needs "<langKey>.cancel".
                            String k = v.langKey() + "." + e.name().toLowerCase(Locale.ROOT);
                            if (!lang.has(k))
                                missing.add(k);
                        }
                    // a page named after a dart type or a blowgun tier needs no
                    // name of its own; every other non-empty page does.
                    if (!lang.has("fwip.config.category." + v.category()))
                        missing.add("fwip.config.category." + v.category());
                    if (!v.page().isEmpty() && DartTypes.byPath(v.page()) == null && BlowgunTier.byName(v.page()) == null
                            && !lang.has("fwip.config.page." + v.category() + "." + v.page()))
                        missing.add("fwip.config.page." + v.category() + "." + v.page());
                }
            // a client key must not also be a server or startup key
            List<String> both = new ArrayList<>();
            // A key counts as shared when the server or startup spec resolves it at all, whatever
            // its type.
            for (String k : FwipConfig.CLIENT.values().keySet())
                if (FwipConfig.SERVER.get(k) != null || FwipConfig.STARTUP.get(k) != null)
                    both.add(k);
            // A section, category or page shared by many options is added once per option, so the
            // count and list are de-duplicated.
            h.assertTrue(missing.isEmpty(),
                    missing.stream().distinct().count() + " config texts missing (SPEC 6.7.2, F1.7): "
                            + missing.stream().distinct().toList());
            h.assertTrue(both.isEmpty(), "keys that are both server and client values: " + both);
            h.succeed();
        });

        // -- 2. Every option round-trips: a value other than its default
        //       survives a save and a load; server values also survive the sync
        //       payload and the edit payload. Afterwards each page is restored
        //       to what it held before.

        FwipGameTests.test("config/every_option_round_trips", h -> {
            List<String> bad = new ArrayList<>();
            for (ConfigSpec spec : List.of(FwipConfig.SERVER, FwipConfig.STARTUP, FwipConfig.CLIENT)) {
                // Taken first so the finally block can put every option back to exactly what it
                // held, even if a step below throws.
                Map<String, String> before = spec.snapshot();
                Path tmp = null;
                try {
                    // a value the option refuses is reported and left out of
                    // the expected values.
                    Map<String, String> expected = new LinkedHashMap<>();
                    for (ConfigValue<?> v : spec.values().values()) {
                        String other = otherValue(v);
                        if (!v.set(other)) {
                            bad.add(v.key() + " refused " + other);
                            continue;
                        }
                        // Stores the value's own string form after set, not the text passed in, so
                        // a formatting difference alone is not reported as a failure.
                        expected.put(v.key(), v.asString());
                    }
                    // A temporary file keeps the round trip away from the spec's real config file.
                    tmp = Files.createTempFile("fwip-roundtrip", ".toml");
                    spec.save(tmp);
                    // Resetting before the load means an option the load fails to set reads as its
                    // default and is reported, instead of passing on the value still in memory.
                    spec.values().values().forEach(ConfigValue::reset);
                    spec.load(tmp, null);
                    for (ConfigValue<?> v : spec.values().values()) {
                        String want = expected.get(v.key());
                        if (want == null)
                            continue;
                        if (!want.equals(v.asString()))
                            bad.add(v.key() + " file: " + want + " -> " + v.asString());
                    }
                    // server values also go through the sync payload, and each
                    // one through the edit payload, which must stay small enough
                    // for a client.
                    if (spec == FwipConfig.SERVER) {
                        ByteBuf buf = Unpooled.buffer();
                        ConfigSyncPayload.CODEC.encode(buf, new ConfigSyncPayload(spec.snapshot()));
                        ConfigSyncPayload synced = ConfigSyncPayload.CODEC.decode(buf);
                        // Same reset as before the file load, so only values the sync payload
                        // carries can pass.
                        spec.values().values().forEach(ConfigValue::reset);
                        spec.apply(synced.values());
                        for (ConfigValue<?> v : spec.values().values()) {
                            String want = expected.get(v.key());
                            if (want != null && !want.equals(v.asString()))
                                bad.add(v.key() + " sync: " + want + " -> " + v.asString());
                            ByteBuf e = Unpooled.buffer();
                            ConfigEditPayload.CODEC.encode(e, new ConfigEditPayload(v.key(), v.asString()));
                            // Measured before decode, which reads the buffer and leaves nothing
                            // readable.
                            if (e.readableBytes() > 32767)
                                bad.add(v.key() + " edit payload too large for a client");
                            ConfigEditPayload back = ConfigEditPayload.CODEC.decode(e);
                            if (!back.key().equals(v.key()) || !back.value().equals(v.asString()))
                                bad.add(v.key() + " edit codec");
                        }
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    // Reset first so options missing from the snapshot also end at their default
                    // rather than at the round-trip value.
                    spec.values().values().forEach(ConfigValue::reset);
                    spec.apply(before);
                    if (tmp != null)
                        try {
                            Files.deleteIfExists(tmp);
                        } catch (IOException ignored) {
                        }
                }
                // Checked after the finally block, so a restore that silently drops a value is
                // still caught.
                if (!spec.snapshot().equals(before))
                    bad.add(spec.fileName() + " not restored");
            }
            h.assertTrue(bad.isEmpty(), bad.size() + " options do not round-trip: " + bad);
            h.succeed();
        });

        // -- 3. Every dart behaviour that exists has rules: its enable switch,
        //       its impact multiplier, whether mobs can pull it, and whether it
        //       affects players. If a new behaviour is added and forgets one,
        //       this names it.

        FwipGameTests.test("config/every_dart_has_rules", h -> {
            List<String> missing = new ArrayList<>();
            for (DartType t : DartBehaviors.registeredTypes())
                for (String leaf : List.of("enabled", "impactDamageMultiplier", "mobsCanPull", "affectsPlayers")) {
                    // Shared rules live under "darts.<path>.<leaf>" in the server spec.
                    if (FwipConfig.SERVER.get("darts." + t.path() + "." + leaf) == null)
                        missing.add(t.path() + "." + leaf);
                }
            h.assertTrue(missing.isEmpty(), "dart pages without their shared rules: " + missing);
            h.succeed();
        });

        // -- 4. Second Sleepy Dart: the switch decides whether a second Sleepy
        //       Dart puts the mob to sleep.

        FwipGameTests.test("config/switch_sleepy_second_dart", h -> {
            ConfigValue<?> sleeps = FwipConfig.SERVER.get("darts." + DartTypes.SLEEPY.path() + ".secondDartSleeps");
            h.assertTrue(sleeps != null, "no secondDartSleeps switch");
            // Two pigs far apart keep the switch-on and switch-off runs from sharing effects or
            // cooldowns.
            Pig on = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Pig off = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
            Holder<MobEffect> asleep = BuiltInRegistries.MOB_EFFECT.get(Fwip.id("sleepy_dart_asleep")).orElseThrow();

            DartTestKit.hit(h, DartTypes.SLEEPY, on);
            on.damageCooldownTime = 0; // lets the second hit land in the same tick
            DartTestKit.hit(h, DartTypes.SLEEPY, on);

            sleeps.set(false);
            try {
                DartTestKit.hit(h, DartTypes.SLEEPY, off);
                off.damageCooldownTime = 0;
                DartTestKit.hit(h, DartTypes.SLEEPY, off);
            } finally {
                sleeps.reset();
            }

            // Checked only after the switch is reset; the effect was applied while the switch had
            // the value under test.
            h.assertTrue(on.hasEffect(asleep), "with the switch on a second Sleepy Dart did not put the pig to sleep");
            h.assertFalse(off.hasEffect(asleep),
                    "with the switch off a second Sleepy Dart still put the pig to sleep");
            h.succeed();
        });

        // -- 5. Darts affect players: with the switch on a Sleepy Dart slows a
        //       player; with effects.affectPlayers off it does not, while the
        //       player still takes the dart's impact damage.

        FwipGameTests.test("config/switch_darts_affect_players", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 4.5, 8.5);
            ServerPlayer q = DartTestKit.realPlayer(h, 12.5, 8.5);
            try {
                // p proves that hitting a player works at all.
                DartTestKit.hit(h, DartTypes.SLEEPY, p);
                // Turned off only around q's hit, so p is hit with the switch at its default.
                SystemValues.Targets.PLAYERS.setTyped(false);
                try {
                    DartTestKit.hit(h, DartTypes.SLEEPY, q);
                } finally {
                    SystemValues.Targets.PLAYERS.reset();
                }
                h.assertTrue(p.hasEffect(MobEffects.SLOWNESS),
                        "a Sleepy Dart did not slow a player with the switch on");
                h.assertFalse(q.hasEffect(MobEffects.SLOWNESS),
                        "a Sleepy Dart slowed a player with effects.affectPlayers off");
                // The switch spares a player the effects, not the hit itself.
                h.assertTrue(q.getHealth() < q.getMaxHealth(),
                        "the spared player took no impact damage");
            } finally {
                // Both players are removed even when an assertion throws.
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, q);
            }
            h.succeed();
        });

        // -- 6. Darts change blocks: with the switch on a survival shooter may
        //       place a tar print; with it off neither placing nor breaking a
        //       block is allowed.

        FwipGameTests.test("config/switch_darts_change_blocks", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
            try {
                BlockPos spot = h.absolutePos(new BlockPos(8, 1, 8));
                BlockState print = TarDart.TAR_PRINT.get().defaultBlockState();
                // Checked with the switch on first, so the later refusal can only come from the
                // switch.
                h.assertTrue(Protection.canPlace(h.getLevel(), spot, print, p, Direction.UP),
                        "survival shooter refused with the switch on");
                SystemValues.Protection.BLOCK_CHANGES.setTyped(false);
                try {
                    h.assertFalse(Protection.canPlace(h.getLevel(), spot, print, p, Direction.UP),
                            "a block change was allowed with dartsChangeBlocks off");
                    // The break check targets the block under the placement spot.
                    h.assertFalse(Protection.canBreak(h.getLevel(), spot.below(), p),
                            "a block break was allowed with dartsChangeBlocks off");
                } finally {
                    SystemValues.Protection.BLOCK_CHANGES.reset();
                }
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // -- 7. Dart rules control damage and pulling: impact multipliers scale
        //       what a hit deals, and a dart's pull rule can be overridden.

        FwipGameTests.test("config/dart_rules_damage_and_pull", h -> {
            // the impact multiplier at x1 and at x0
            DartBehavior plain = DartBehaviors.get(DartTypes.PLAIN);
            Pig a = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Pig b = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
            DartTestKit.hit(h, DartTypes.PLAIN, a);
            plain.impactDamageMultiplier.setTyped(0.0);
            try {
                DartTestKit.hit(h, DartTypes.PLAIN, b);
            } finally {
                plain.impactDamageMultiplier.reset();
            }
            h.assertTrue(a.getHealth() < a.getMaxHealth(), "a Plain Dart dealt no damage at x1");
            // Exact equality: a multiplier of 0 must leave no damage at all.
            h.assertTrue(b.getHealth() == b.getMaxHealth(), "a Plain Dart dealt damage at x0");

            // with the Poison Dart's pull rule overridden to CANCEL, pulling it
            // removes the poison.
            DartBehavior poison = DartBehaviors.get(DartTypes.POISON);
            h.assertTrue(poison.pullOverride != null, "the Poison Dart has no pull rule choice");
            Pig c = DartTestKit.mob(h, EntityTypes.PIG, 8, 4, false);
            DartTestKit.hit(h, DartTypes.POISON, c);
            h.assertTrue(c.hasEffect(MobEffects.POISON), "the Poison Dart did not poison the pig");
            // The filter accepts any stuck dart, so this is whichever dart landed last on the pig.
            StuckDart stuck = StuckDarts.newest(c, s -> true);
            h.assertTrue(stuck != null, "no stuck Poison Dart");
            poison.pullOverride.setTyped(DartBehavior.PullOverride.CANCEL);
            try {
                poison.onPulled(new PullContext(h.getLevel(), c, c, stuck, poison, 0.35D, false));
            } finally {
                poison.pullOverride.reset();
            }
            h.assertFalse(c.hasEffect(MobEffects.POISON),
                    "pulling with the rule overridden to Cancel left the Poison");
            h.succeed();
        });

        // -- 8. Block hits obey the switches: the Cobweb Dart leaves no web when
        //       its switch is off, and the Train Dart leaves no track marker when
        //       its switch is off; with a switch off the dart just sticks.

        FwipGameTests.test("config/switch_block_hits", h -> {
            int y = floor(h);
            ConfigValue<?> webs = FwipConfig.SERVER.get("darts." + DartTypes.COBWEB.path() + ".websOnBlocks");
            ConfigValue<?> markers = FwipConfig.SERVER.get("darts." + DartTypes.TRAIN.path() + ".trackMarkers");
            h.assertTrue(webs != null && markers != null, "no websOnBlocks / trackMarkers switch");

            // Taken before either switch is turned off; markOn below is taken after the reset,
            // proving the reset restores the behaviour.
            BlockOutcome webOn = DartBehaviors.get(DartTypes.COBWEB)
                    .onHitBlock(blockHit(h, DartTypes.COBWEB, 4, y, 8));

            webs.set(false);
            markers.set(false);
            BlockOutcome webOff;
            BlockOutcome markOff;
            try {
                // Each hit uses its own column so one dart's web or marker cannot affect another.
                webOff = DartBehaviors.get(DartTypes.COBWEB)
                        .onHitBlock(blockHit(h, DartTypes.COBWEB, 12, y, 8));
                markOff = DartBehaviors.get(DartTypes.TRAIN)
                        .onHitBlock(blockHit(h, DartTypes.TRAIN, 8, y, 4));
            } finally {
                webs.reset();
                markers.reset();
            }
            // with the switch back on, the same darts do their work again
            BlockOutcome markOn = DartBehaviors.get(DartTypes.TRAIN)
                    .onHitBlock(blockHit(h, DartTypes.TRAIN, 8, y, 12));

            // The web is expected in the air block above the floor block that was hit.
            h.assertTrue(webOn == BlockOutcome.CONSUMED && h.getBlockState(new BlockPos(4, y + 1, 8)).is(Blocks.COBWEB),
                    "a Cobweb Dart on the floor spun no web with the switch on (" + webOn + ")");
            h.assertTrue(webOff == BlockOutcome.STICK
                            && !h.getBlockState(new BlockPos(12, y + 1, 8)).is(Blocks.COBWEB),
                    "a Cobweb Dart spun webs with websOnBlocks off (" + webOff + ")");
            h.assertTrue(markOn == BlockOutcome.CONSUMED,
                    "a Train Dart on the floor left no track marker with the switch on (" + markOn + ")");
            h.assertTrue(markOff == BlockOutcome.STICK,
                    "a Train Dart left a track marker with trackMarkers off (" + markOff + ")");
            h.succeed();
        });
    }

    /**
     * Builds a hit from above onto the top face of the block at relative (x, y, z), with no
     * shooter and the dart moving straight down.
     */
    private static DartBlockHit blockHit(GameTestHelper h, DartType t, int x, int y, int z) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
        // The block centre plus half a block lands on the top face, matching Direction.UP.
        Vec3 at = Vec3.atCenterOf(pos).add(0, 0.5, 0);
        return new DartBlockHit(level, null, pos, Direction.UP, level.getBlockState(pos), at, new Vec3(0, -1, 0),
                null, t, false);
    }

    /**
     * Scans relative column (8, 8) from y 3 down to -3 and returns the first non-air height, or 0
     * when the whole column is air.
     */
    private static int floor(GameTestHelper h) {
        for (int y = 3; y >= -3; y--)
            if (!h.getBlockState(new BlockPos(8, y, 8)).isAir())
                return y;
        return 0;
    }

    /** A different value that is also ranged correctly, to round-trip through a file. */
    private static String otherValue(ConfigValue<?> v) {
        // Each branch returns a value that differs from the default and that the option should
        // accept.
        if (v instanceof ConfigValue.Bool b)
            return String.valueOf(!b.defaultValue());
        if (v instanceof ConfigValue.Int i) {
            int d = i.defaultValue();
            // Steps up by one unless the default is already the maximum, then down; default 5 with
            // max 5 gives 4.
            return String.valueOf(d < i.max() ? d + 1 : d - 1);
        }
        if (v instanceof ConfigValue.Dbl d) {
            double def = d.defaultValue();
            // Moves halfway towards max or default + 1, whichever is nearer, else halfway towards
            // min. Default 1.0 with max 2.0 gives 1.5; default 1.0 at max 1.0 with min 0.0 gives
            // 0.5.
            double o = def < d.max() ? def + (Math.min(d.max(), def + 1) - def) / 2 : (def + d.min()) / 2;
            return String.valueOf(o);
        }
        if (v instanceof ConfigValue.Choice<?> c) {
            Enum<?>[] all = c.type().getEnumConstants();
            // The next constant, wrapping to the first; the last of three constants goes to index
            // 0.
            return all[(((Enum<?>) c.defaultValue()).ordinal() + 1) % all.length].name();
        }
        if (v instanceof ConfigValue.Color)
            return String.format(Locale.ROOT, "#%06x", (Integer) v.defaultValue() ^ 0x102030);
        if (v instanceof ConfigValue.StrList l) {
            // Copied so the default list itself is not changed; an empty default becomes
            // "fwip_roundtrip".
            List<String> out = new ArrayList<>(l.defaultValue());
            out.add("fwip_roundtrip");
            return String.join(",", out);
        }
        // Any other type is treated as text and gets a suffix.
        return v.defaultValue() + "_x";
    }

    private static JsonObject lang() {
        // Only the English file is read; a missing or unreadable file gives an empty object, so
        // test 1 reports every key as missing instead of throwing.
        try (InputStream in = ConfigEverythingTests.class.getResourceAsStream("/assets/fwip/lang/en_us.json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
