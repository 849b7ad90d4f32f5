/*
 * Checks loot tables, villager and wandering-trader offers, breath enchantment tags, the dart boss
 * tag, particle definitions, comic font coverage and speech-bubble layout and range through
 * GameTests registered by register(). Each test body asserts through the GameTestHelper and ends
 * with succeed(). The helpers below classify offers and item stacks and read JSON and PNG files
 * from the classpath. The fletcher test depends on call order: it raises one villager through
 * levels 2, 4 and 5 in turn, and each step keeps only the offers that FwipTrades appended.
 */
package com.milelor.fwip.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.loot.FwipTrades;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.speech.Speech;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Loot tables, villager trades, breath enchantments, the dart boss tag, particles,
 * the comic font and speech bubbles.
 */
final class LootTradesAndVisualsTests {
    private LootTradesAndVisualsTests() {}

    /** Particles whose texture list holds several animations back to back, by animation count. */
    private static final Map<String, Integer> PARTICLE_VARIANTS = Map.of("confetti", 24, "rubber_scrap", 6);

    static void register() {
        FwipGameTests.test("core/fletcher_trades", h -> {
            DartTestKit.seed(51L);
            ServerLevel level = h.getLevel();
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            // The villager starts as a level-1 fletcher, so its first getOffers() call yields the
            // novice trades checked next.
            v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(), VillagerProfession.FLETCHER).withLevel(1));

            // Novice: the classic 'plain darts for emeralds' offer.
            List<MerchantOffer> novice = v.getOffers();
            // Matches only an offer of exactly 16 plain darts for exactly 2 emeralds with no
            // second cost, because sells and costs both compare counts exactly.
            h.assertTrue(novice.stream().anyMatch(o -> sells(o, FwipItems.dart(DartTypes.PLAIN), 16) && costs(o, 2)),
                    "Novice fletcher: no '16 Plain Darts for 2 emeralds' offer in " + describe(novice));

            // Apprentice: poison OR sleepy darts.
            List<MerchantOffer> apprentice = added(v, level, 2);
            h.assertTrue(apprentice.size() == 1, "Apprentice: expected 1 Fwip offer, got " + describe(apprentice));
            MerchantOffer a = apprentice.get(0);
            h.assertTrue((sells(a, FwipItems.dart(DartTypes.POISON), 8) || sells(a, FwipItems.dart(DartTypes.SLEEPY), 8))
                    && costs(a, 4), "Apprentice: expected 8 Poison or 8 Sleepy Darts for 4 emeralds, got " + describe(apprentice));

            // Expert: any three of the special darts, 3-6 emeralds each, never the same dart twice.
            List<MerchantOffer> expert = added(v, level, 4);
            h.assertTrue(expert.size() == 3, "Expert: expected 3 Fwip offers, got " + describe(expert));
            Set<DartType> types = new HashSet<>();
            // The apprentice dart is seeded into the set first, so an expert offer for the same
            // dart makes types.add return false and fails the check below.
            types.add(dartOf(a.getResult()));
            for (MerchantOffer o : expert) {
                DartType t = dartOf(o.getResult());
                h.assertTrue(t != null && t != DartTypes.PLAIN && o.getResult().getCount() == 8,
                        "Expert offer is not 8 special darts: " + describe(List.of(o)));
                // Expert prices may vary, so the range is checked here instead of the exact-count
                // test in costs.
                int price = o.getBaseCostA().getCount();
                h.assertTrue(o.getBaseCostA().is(Items.EMERALD) && price >= 3 && price <= 6,
                        "Expert price not 3-6 emeralds: " + describe(List.of(o)));
                h.assertTrue(types.add(t), "Expert offers repeat a dart the fletcher already sells: " + describe(expert));
            }

            // Master: the Elder Blowgun for 24 emeralds.
            List<MerchantOffer> master = added(v, level, 5);
            h.assertTrue(master.size() == 1 && sells(master.get(0), FwipItems.blowgun(BlowgunTier.ELDER), 1)
                    && costs(master.get(0), 24), "Master: expected the Elder Blowgun for 24 emeralds, got " + describe(master));
            h.succeed();
        });

        FwipGameTests.test("core/wandering_trader_trades", h -> {
            DartTestKit.seed(52L);
            WanderingTrader t = DartTestKit.mob(h, EntityTypes.WANDERING_TRADER, 8, 8, false);
            // The total offer count is used only in the failure message, to show how many vanilla
            // offers surrounded the dart ones.
            int before = t.getOffers().size();
            List<MerchantOffer> fwip = new java.util.ArrayList<>();
            for (MerchantOffer o : t.getOffers()) {
                if (dartOf(o.getResult()) != null) {
                    fwip.add(o);
                }
            }
            h.assertTrue(fwip.size() == 2, "Wandering Trader: expected 2 dart offers, got " + describe(fwip) + " of " + before);
            // Reading indexes 0 and 1 is valid only because the size assertion above throws first
            // when there are not exactly two.
            h.assertTrue(dartOf(fwip.get(0).getResult()) != dartOf(fwip.get(1).getResult()),
                    "Wandering Trader offers the same dart twice: " + describe(fwip));
            for (MerchantOffer o : fwip) {
                DartType d = dartOf(o.getResult());
                h.assertTrue(d != DartTypes.PLAIN && o.getResult().getCount() == 8 && costs(o, 5),
                        "Wandering Trader offer is not 8 special darts for 5 emeralds: " + describe(List.of(o)));
            }
            h.succeed();
        });

        FwipGameTests.test("core/loot_jungle_temple", h -> {
            ServerLevel level = h.getLevel();
            // The table is read from the server's reloadable registries, so it includes any
            // changes that datapacks make to the vanilla jungle temple table.
            LootTable table = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.JUNGLE_TEMPLE);
            int rolls = 1500;
            int blowguns = 0;
            for (int i = 0; i < rolls; i++) {
                // Each roll gets its own seed (7000, 7001, ...), so a failing roll number in a
                // message can be reproduced.
                List<ItemStack> drops = table.getRandomItems(chest(h), 7000L + i);
                int darts = 0;
                for (ItemStack s : drops) {
                    DartType d = dartOf(s);
                    if (d != null) {
                        h.assertTrue(d != DartTypes.PLAIN && s.getCount() >= 8 && s.getCount() <= 16,
                                "jungle temple darts not 8-16 special darts: " + s);
                        darts++;
                    }
                    if (s.is(FwipItems.blowgun(BlowgunTier.ELDER))) {
                        blowguns++;
                    }
                }
                // Exactly one dart stack per chest is required, so a table that yields two dart
                // stacks fails as surely as one with none.
                h.assertTrue(darts == 1, "jungle temple roll " + i + " has " + darts + " dart stacks (expected 1): " + drops);
            }
            // ~3% per chest; the bounds allow about four standard deviations over 1500 rolls.
            h.assertTrue(blowguns >= 19 && blowguns <= 71,
                    "Elder Blowgun in " + blowguns + " of " + rolls + " jungle temple chests (expected ~3%)");
            h.succeed();
        });

        FwipGameTests.test("core/loot_pillager_outpost", h -> {
            ServerLevel level = h.getLevel();
            LootTable table = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.PILLAGER_OUTPOST);
            int rolls = 1500;
            int hits = 0;
            for (int i = 0; i < rolls; i++) {
                boolean hit = false;
                // The seeds start at 9000, apart from the jungle temple range.
                for (ItemStack s : table.getRandomItems(chest(h), 9000L + i)) {
                    if (dartOf(s) != null) {
                        // The hit flag catches a second dart stack in the same chest, and the
                        // count must be exactly 4.
                        h.assertTrue(!hit && s.getCount() == 4, "pillager outpost darts not one stack of 4: " + s);
                        hit = true;
                    }
                }
                if (hit) {
                    hits++;
                }
            }
            // ~5% per chest; the bounds allow about four standard deviations over 1500 rolls.
            h.assertTrue(hits >= 41 && hits <= 109, "darts in " + hits + " of " + rolls + " pillager outpost chests (expected ~5%)");
            h.succeed();
        });

        FwipGameTests.test("core/breath_enchantments_in_loot", h -> {
            Registry<Enchantment> enchantments = h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            for (String id : List.of("deep_breath", "quick_breath")) {
                ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                        Identifier.fromNamespaceAndPath("fwip", id));
                // The lookup is by key in the live registry, so an enchantment missing from data
                // fails here before any tag check.
                Optional<Holder.Reference<Enchantment>> holder = enchantments.get(key);
                h.assertTrue(holder.isPresent(), "missing enchantment fwip:" + id);
                for (TagKey<Enchantment> tag : List.of(EnchantmentTags.ON_RANDOM_LOOT, EnchantmentTags.TRADEABLE,
                        EnchantmentTags.IN_ENCHANTING_TABLE)) {
                    // Both enchantments must be in all three vanilla tags: random loot, trades and
                    // the enchanting table.
                    h.assertTrue(holder.get().is(tag), "fwip:" + id + " is not in #" + tag.location()
                            + " (F5 'through the normal enchantment loot')");
                }
            }
            h.succeed();
        });

        FwipGameTests.test("core/dart_boss_tag", h -> {
            // These four vanilla bosses must be dart bosses whatever the common tag holds.
            for (EntityType<?> boss : List.of(EntityTypes.ENDER_DRAGON, EntityTypes.WITHER, EntityTypes.ELDER_GUARDIAN, EntityTypes.WARDEN)) {
                h.assertTrue(isBoss(boss), BuiltInRegistries.ENTITY_TYPE.getKey(boss) + " is not in #fwip:dart_boss");
            }
            // Everything in the common boss tag must also be in the Fwip tag.
            TagKey<EntityType<?>> common = TagKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("c", "bosses"));
            // If no #c:bosses tag is loaded, getTagOrEmpty yields nothing and this loop passes
            // without checking anything.
            for (net.minecraft.core.Holder<EntityType<?>> holder
                    : BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(common)) {
                h.assertTrue(holder.is(FwipTags.DART_BOSS), holder.getRegisteredName()
                        + " is in #c:bosses but not in #fwip:dart_boss");
            }
            // These ordinary mobs guard against a tag so broad that every entity counts as a boss.
            for (EntityType<?> plain : List.of(EntityTypes.ZOMBIE, EntityTypes.VILLAGER, EntityTypes.IRON_GOLEM)) {
                h.assertTrue(!isBoss(plain), BuiltInRegistries.ENTITY_TYPE.getKey(plain) + " must not be a dart boss");
            }
            h.succeed();
        });

        FwipGameTests.test("core/speech_layout", h -> {
            String text = "Hrmm! Who keeps throwing these little darts at me? I was only standing here minding my own business, and now I look like a pincushion. Supercalifragilisticexpialidocious!";
            // Lines hold at most 24 characters and pages at most 3 lines; a failed size check
            // throws at once, so later checks see only well-formed pages.
            List<List<String>> pages = Speech.layout(text, 24, 3);
            StringBuilder back = new StringBuilder();
            for (List<String> page : pages) {
                h.assertTrue(!page.isEmpty() && page.size() <= 3, "a page has " + page.size() + " lines (max 3): " + pages);
                for (String line : page) {
                    h.assertTrue(line.length() <= 24, "line longer than 24 characters: '" + line + "'");
                    // Lines are joined with single spaces only to rebuild the text for the
                    // comparison below.
                    back.append(back.isEmpty() ? "" : " ").append(line);
                }
            }
            // The text is well over 150 characters, so it needs at least seven 24-character lines,
            // which is three pages of three.
            h.assertTrue(pages.size() >= 3, "long text should page (3 lines of 24 each): " + pages);
            // all text arrives, in order, spaces aside
            h.assertTrue(back.toString().replace(" ", "").equals(text.replace(" ", "")),
                    "wrapping lost or changed text: " + back);
            // A text shorter than one line must come back as one page holding one line, unchanged.
            h.assertTrue(Speech.layout("Hi!", 24, 3).equals(List.of(List.of("Hi!"))),
                    "short text should be one line on one page");
            h.succeed();
        });

        FwipGameTests.test("core/speech_range", h -> {
            Villager speaker = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            ServerPlayer near = DartTestKit.realPlayer(h, 8.0, 12.0);
            ServerPlayer far = DartTestKit.realPlayer(h, 8.0, 4.0);
            // The finally block runs leave on both players even when an assertion throws midway.
            try {
                Vec3 at = speaker.position();
                // Moving 20 blocks on x and 30 blocks on z puts one player on each side of the
                // 24-block range.
                near.teleportTo(at.x + 20.0, at.y, at.z);      // inside 24 blocks
                far.teleportTo(at.x, at.y, at.z + 30.0);       // outside 24 blocks
                List<ServerPlayer> hear = Speech.hearers(speaker);
                h.assertTrue(hear.contains(near), "a player 20 blocks away must see the bubble (F7: within 24 blocks)");
                h.assertTrue(!hear.contains(far), "a player 30 blocks away must not see the bubble (F7: within 24 blocks)");
                // Pins the configured range, so the two distance checks above test the boundary
                // they were built around.
                h.assertTrue(Speech.RANGE.d() == 24.0, "speech.range default must be 24, is " + Speech.RANGE.d());
            } finally {
                DartTestKit.leave(h, near);
                DartTestKit.leave(h, far);
            }
            h.succeed();
        });

        FwipGameTests.test("core/every_particle_has_4_to_8_frames", h -> {
            List<String> bad = new java.util.ArrayList<>();
            // The loop walks every registered particle type but checks only those in the fwip
            // namespace.
            for (Map.Entry<ResourceKey<ParticleType<?>>, ParticleType<?>> e : BuiltInRegistries.PARTICLE_TYPE.entrySet()) {
                Identifier id = e.getKey().identifier();
                if (!id.getNamespace().equals("fwip")) {
                    continue;
                }
                // A missing or unparsable file makes json() return null, which is reported below
                // as a missing definition.
                JsonObject def = json("/assets/fwip/particles/" + id.getPath() + ".json");
                if (def == null || !def.has("textures")) {
                    bad.add(id.getPath() + ": no particle definition");
                    continue;
                }
                JsonArray tex = def.getAsJsonArray("textures");
                int variants = PARTICLE_VARIANTS.getOrDefault(id.getPath(), 1);
                // With confetti's 24 animations, 120 textures pass at 5 frames each, while 100
                // fail because they do not split evenly; with the default of one animation, 4 to 8
                // textures are allowed.
                if (tex.size() % variants != 0 || tex.size() / variants < 4 || tex.size() / variants > 8) {
                    bad.add(id.getPath() + ": " + tex.size() + " frames for " + variants + " animation(s)");
                }
                for (JsonElement t : tex) {
                    // Each texture entry is an identifier whose path maps to a PNG under
                    // textures/particle.
                    Identifier frame = Identifier.parse(t.getAsString());
                    if (!frame.getNamespace().equals("fwip")) {
                        continue;   // frames from other namespaces are not checked
                    }
                    if (!exists("/assets/fwip/textures/particle/" + frame.getPath() + ".png")) {
                        bad.add(id.getPath() + ": missing frame " + frame.getPath());
                    }
                }
            }
            h.assertTrue(bad.isEmpty(), "F4.4 'hand-drawn sprite sheets ... with 4 to 8 frames each': " + bad);
            h.succeed();
        });

        FwipGameTests.test("core/comic_font_covers_lang", h -> {
            JsonObject font = json("/assets/fwip/font/comic.json");
            // A failed assertion ends the test, so the provider loop never runs on a null font.
            h.assertTrue(font != null, "missing assets/fwip/font/comic.json (F4.6 comic bitmap font)");
            Set<Integer> covered = new HashSet<>();
            // Bitmap providers add every code point in their chars rows and require their sheet to
            // exist; space providers add the keys of their advances map; any other provider type
            // adds nothing.
            for (JsonElement p : font.getAsJsonArray("providers")) {
                JsonObject o = p.getAsJsonObject();
                String type = o.get("type").getAsString();
                if (type.equals("bitmap")) {
                    String file = Identifier.parse(o.get("file").getAsString()).getPath();
                    h.assertTrue(exists("/assets/fwip/textures/" + file), "comic font sheet missing: " + file);
                    for (JsonElement row : o.getAsJsonArray("chars")) {
                        row.getAsString().codePoints().forEach(covered::add);
                    }
                } else if (type.equals("space")) {
                    for (String k : o.getAsJsonObject("advances").keySet()) {
                        k.codePoints().forEach(covered::add);
                    }
                }
            }
            // Code point 0 does not count as a drawn character.
            covered.remove(0);
            List<String> missing = new java.util.ArrayList<>();
            // The required set covers basic ASCII letters, digits and punctuation, the space, and
            // the listed accented letters and Spanish marks.
            String required = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!?.,'\"-:;()&*+/#%@ "
                    + "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖØÙÚÛÜÝŸßŒ"                       // Western European
                    + "ĄĆĘŁŃŚŹŻ" + "ČĎĚŇŘŠŤŮŽ" + "ŐŰ" + "ĞİŞ"              // Polish / Czech / Hungarian / Turkish
                    + "¡¿";                                                // Spanish
            // Missing required characters are recorded bare, while missing characters from lang
            // values below carry their key so the bad string can be found.
            required.codePoints().filter(c -> !covered.contains(c)).forEach(c -> missing.add(new String(Character.toChars(c))));
            JsonObject lang = json("/assets/fwip/lang/en_us.json");
            int words = 0;
            // Only keys starting with fwip.comic. count, both toward the word total and the
            // coverage check.
            for (String key : lang.keySet()) {
                if (!key.startsWith("fwip.comic.")) {
                    continue;
                }
                words++;
                lang.get(key).getAsString().codePoints().filter(c -> !covered.contains(c))
                        .forEach(c -> missing.add(key + ":'" + new String(Character.toChars(c)) + "'"));
            }
            // Requires at least six comic keys, matching the six words in the message; more are
            // allowed.
            h.assertTrue(words >= 6, "the comic words (POW, BAM, WHAM, BONK, BOO, BRAVO) must come from the lang file, found " + words);
            h.assertTrue(missing.isEmpty(), "characters the comic font does not draw: " + missing);
            h.succeed();
        });
    }

    // --- wiring ---

    /** Raises the villager to the given level, runs FwipTrades on it and returns the offers that were added. */
    private static List<MerchantOffer> added(Villager v, ServerLevel level, int villagerLevel) {
        // Only the level changes; the profession set earlier is kept.
        v.setVillagerData(v.getVillagerData().withLevel(villagerLevel));
        // The offer count is taken before the trades run, so the sublist holds only what
        // afterVillagerTrades appends, assuming it adds to the end.
        int before = v.getOffers().size();
        FwipTrades.afterVillagerTrades(v, level);
        // The sublist is copied so later changes to the villager's offers do not alter the
        // returned list.
        return new java.util.ArrayList<>(v.getOffers().subList(before, v.getOffers().size()));
    }

    private static boolean isBoss(EntityType<?> type) {
        // Wraps the type as its registry holder, because tag membership is read from holders.
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).is(FwipTags.DART_BOSS);
    }

    // --- offer helpers ---

    private static boolean sells(MerchantOffer o, Item item, int count) {
        // Both item and count must match exactly, so 15 or 17 darts do not count as 16.
        return o.getResult().is(item) && o.getResult().getCount() == count;
    }

    private static boolean costs(MerchantOffer o, int emeralds) {
        // An offer that also asks for a second item fails, even when the emerald count matches.
        return o.getBaseCostA().is(Items.EMERALD) && o.getBaseCostA().getCount() == emeralds && o.getCostB().isEmpty();
    }

    private static @Nullable DartType dartOf(ItemStack s) {
        // Any item other than a DartAmmoItem gives null, which the tests use to mean the stack is
        // not a dart.
        return s.getItem() instanceof DartAmmoItem ammo ? ammo.dartType(s) : null;
    }

    /**
     * Builds a readable "cost -> result" list used only in assertion messages.
     */
    private static String describe(List<MerchantOffer> offers) {
        List<String> out = new java.util.ArrayList<>();
        for (MerchantOffer o : offers) {
            out.add(o.getBaseCostA() + " -> " + o.getResult());
        }
        return out.toString();
    }

    private static LootParams chest(GameTestHelper h) {
        // The origin is the center of the block at relative (8, 1, 8), converted to world
        // coordinates for the test structure.
        BlockPos pos = h.absolutePos(new BlockPos(8, 1, 8));
        return new LootParams.Builder(h.getLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .create(LootContextParamSets.CHEST);
    }

    /** Path on the classpath, e.g. {@code /assets/fwip/...}. */
    private static boolean exists(String path) {
        // The stream is only opened to test for presence; try-with-resources closes it at once.
        try (InputStream in = LootTradesAndVisualsTests.class.getResourceAsStream(path)) {
            return in != null;
        } catch (IOException e) {
            // An error while closing the stream is treated as if the file were absent.
            return false;
        }
    }

    private static @Nullable JsonObject json(String path) {
        // Returns null when the file is missing, when it does not parse, or when its top level is
        // not a JSON object, because every exception is caught.
        try (InputStream in = LootTradesAndVisualsTests.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
