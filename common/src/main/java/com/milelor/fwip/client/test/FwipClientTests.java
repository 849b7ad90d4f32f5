/*
 * Builds ordered lists of client test steps for Fwip. Each step pairs an action on the Minecraft
 * client with a delay and an optional screenshot name, and the delays give server changes time to
 * reach the client before the next check. Each test has a key string. check records failures under
 * that key, and the last step of each test adds the key to the passes when no failure starts with
 * it. World actions run on the integrated server's thread through onServer. Data passes between
 * one test's steps through captured lists, single-cell arrays and atomic integers, so each test's
 * steps must run in the order they are returned.
 */
package com.milelor.fwip.client.test;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.model.ModelDrawCheck;
import com.milelor.fwip.client.render.ClientVisuals;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.screen.CreditsScreen;
import com.milelor.fwip.client.screen.config.FwipConfigScreen;
import com.milelor.fwip.client.speech.SpeechBubbles;
import com.milelor.fwip.client.stuck.NonVanillaStuckDarts;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetProfile;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.speech.Speech;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static state, so results from one run stay in the two lists until reset is called.
 */
public final class FwipClientTests {
    private FwipClientTests() {}

    /**
     * The screenshot name is null for steps that only act or assert. The check steps rely on the
     * delay to give synced data time to arrive, which is why they use longer delays than the steps
     * that summon things.
     */
    public record Step(String name, int delay, Consumer<Minecraft> action, @Nullable String screenshot) {
    }

    /**
     * check can run on the integrated server's thread, because onServer calls it from inside
     * server actions, while the client thread reads the list. The list is copy-on-write so that
     * both threads can use it.
     */
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    /**
     * Each test appends its own key here, sometimes with a count after it, for example
     * "stuck_darts_render_on_modded_mobs (7 mob types)".
     */
    private static final List<String> PASSES = new ArrayList<>();
    public static final int EXPECTED_PASSES = 6;

    /**
     * Returns the live list rather than a copy, so failures recorded later show up in a list that
     * was fetched earlier.
     */
    public static List<String> failures() {
        return FAILURES;
    }

    public static List<String> passes() {
        return PASSES;
    }

    /**
     * Both lists are static and keep growing, so call this before each run or old results will mix
     * with the new ones.
     */
    public static void reset() {
        FAILURES.clear();
        PASSES.clear();
    }

    /**
     * Each message starts with the test key followed by ": ", and the pass checks match failures
     * by that prefix. A key that began with another key would therefore claim that key's failures.
     * None of the current keys begins with another.
     */
    static void check(boolean ok, String test, String what) {
        if (!ok) {
            FAILURES.add(test + ": " + what);
            Fwip.LOGGER.error("[fwip client test] FAIL {}: {}", test, what);
        }
    }

    // --- the config screen ----------------------------------------------------------------------

    public static final String CONFIG = "config_screen_opens";

    /**
     * The factory gets the parent screen and must return the screen it opens. The name goes into
     * the step names and the screenshot names.
     */
    public record ScreenEntry(String name, Function<@Nullable Screen, Screen> factory) {
    }

    /**
     * Open Fwip's config screen (through its real factory, from a real {@code TitleScreen} as the parent, as
     * the options button does) and assert it actually opened, then close back to a real screen.
     * For every loader entry as well.
     */
    public static List<Step> configScreenOpens(List<ScreenEntry> loaderEntries) {
        // Fwip's own factory comes first, then each loader entry. Every entry gets an open step
        // and an assert step, so N loader entries add 2N + 2 steps before the Options-screen
        // steps.
        List<Step> steps = new ArrayList<>();
        List<ScreenEntry> entries = new ArrayList<>();
        entries.add(new ScreenEntry("fwip", FwipClient::createConfigScreen));
        entries.addAll(loaderEntries);
        for (ScreenEntry e : entries) {
            // A fresh TitleScreen is the parent each time, which matches what the options button
            // passes.
            steps.add(new Step("open_" + e.name(), 2, mc -> {
                Screen parent = new TitleScreen();
                mc.gui.setScreen(e.factory().apply(parent));
            }, null));
            // Runs five ticks after the open step and asserts the exact screen class. The
            // screenshot name is built from the entry, for example "config_fwip".
            steps.add(new Step("opened_" + e.name(), 5, mc -> {
                Screen s = mc.gui.screen();
                check(s instanceof FwipConfigScreen, CONFIG, e.name() + " opened " + name(s)
                        + ", not Fwip's config screen");
            }, "config_" + e.name()));
        }
        // the Fwip button on the Options screen
        steps.add(new Step("options", 2, mc -> mc.gui.setScreen(new OptionsScreen(new TitleScreen(), mc.options)),
                null));
        // The label is looked up through the same translation key the button uses, so the search
        // works in any client language.
        steps.add(new Step("options_button", 3, mc -> {
            boolean pressed = press(mc.gui.screen(), Component.translatable("fwip.config.open").getString());
            check(pressed, CONFIG, "no Fwip button on the Options screen");
        }, null));
        // Passes only if the press in the step before opened Fwip's config screen.
        steps.add(new Step("options_opened", 4, mc -> check(mc.gui.screen() instanceof FwipConfigScreen,
                CONFIG, "the Options-screen button opened " + name(mc.gui.screen())), "config_from_options"));
        // page navigation (no changes made): the category tree must hold one page per dart, and
        // visiting every page must build clean
        steps.add(new Step("pages", 1, mc -> {
            // If an earlier step already left the config screen, that step recorded the failure,
            // so this one returns quietly.
            Screen screen = mc.gui.screen();
            if (!(screen instanceof FwipConfigScreen c)) {
                return;
            }
            // Selecting a category with a null page and then each of its pages builds every page
            // once. The counter totals the pages across all categories.
            int pages = 0;
            for (String category : c.categoryIdsForTest()) {
                c.selectForTest(category, null);
                for (String page : c.pageIdsForTest(category)) {
                    c.selectForTest(category, page);
                    pages++;
                }
            }
            // Asks for at least five categories.
            check(c.categoryIdsForTest().size() >= 5, CONFIG,
                    "only " + c.categoryIdsForTest().size() + " categories");
            // Needs at least one page for each non-absurd dart. With 20 such darts, 19 pages fails
            // and 25 passes.
            int darts = DartTypes.nonAbsurd().size();
            check(pages >= darts, CONFIG, "only " + pages + " pages for " + darts + " darts"
                    + " (every dart has a config page)");
        }, null));
        // Each loop pass captures its own cat, so each screenshot step selects its own category
        // page.
        for (String cat : List.of("general", "darts_basic", "darts_elemental")) {
            steps.add(new Step("page_" + cat, 2, mc -> {
                Screen screen = mc.gui.screen();
                if (screen instanceof FwipConfigScreen c) {
                    c.selectForTest(cat, null);
                }
            }, "config_" + cat));
        }
        // Opens one dart's own page inside its category so that its screenshot can be taken.
        steps.add(new Step("dart_page", 2, mc -> {
            Screen screen = mc.gui.screen();
            if (screen instanceof FwipConfigScreen c) {
                c.selectForTest("darts_elemental", "frost_dart");
            }
        }, "config_dart_frost"));
        // the Credits button and screen
        steps.add(new Step("credits", 2, mc -> {
            boolean pressed = press(mc.gui.screen(),
                    Component.translatable("fwip.config.credits").getString());
            check(pressed, CONFIG, "no Credits button on the config screen (F4.2)");
        }, null));
        steps.add(new Step("credits_opened", 4, mc -> check(mc.gui.screen() instanceof CreditsScreen, CONFIG,
                "the Credits button opened " + name(mc.gui.screen())), "credits"));
        // Closes the credits screen the way Escape would, and expects that to return to the config
        // screen underneath.
        steps.add(new Step("credits_back", 2, mc -> {
            if (mc.gui.screen() != null) {
                mc.gui.screen().onClose();
            }
        }, null));
        // Passes only if closing the credits screen went back to the config screen.
        steps.add(new Step("credits_closed", 3, mc -> check(mc.gui.screen() instanceof FwipConfigScreen,
                CONFIG, "closing the credits page went to " + name(mc.gui.screen())
                + ", not back to the config screen"), null));
        // Done: close the config screen
        steps.add(new Step("done", 2, mc -> {
            if (mc.gui.screen() != null) {
                mc.gui.screen().onClose();
            }
        }, null));
        // Only checks that the config screen is gone, not which screen replaced it.
        steps.add(new Step("closed", 3, mc -> check(!(mc.gui.screen() instanceof FwipConfigScreen), CONFIG,
                "Done did not leave the config screen"), null));
        // the comic-font sanity screen, drawn for its screenshot
        steps.add(new Step("comic_words", 2, mc -> mc.gui.setScreen(new ComicWordsScreen()), "comic_words"));
        // The config test passes only when no failure carries its key. The TitleScreen it sets
        // leaves a known screen for the tests that follow.
        steps.add(new Step("config_done", 3, mc -> {
            if (FAILURES.stream().noneMatch(f -> f.startsWith(CONFIG))) {
                PASSES.add(CONFIG);
            }
            mc.gui.setScreen(new TitleScreen());
        }, null));
        return steps;
    }

    /**
     * Used only in failure messages. Null becomes "no screen".
     */
    private static String name(@Nullable Screen s) {
        return s == null ? "no screen" : s.getClass().getSimpleName();
    }

    /** Press the button with this label on the current screen, the way a click would. */
    private static boolean press(@Nullable Screen screen, String label) {
        if (screen == null) {
            return false;
        }
        for (GuiEventListener l : screen.children()) {
            if (l instanceof AbstractWidget w && w.getMessage().getString().equals(label)) {
                if (w instanceof Button b) {
                    b.onPress(new KeyEvent(40, 0, 0));
                } else {
                    w.onClick(new MouseButtonEvent(w.getX() + 2, w.getY() + 2, new MouseButtonInfo(0, 0)), false);
                }
                return true;
            }
        }
        return false;
    }

    /** The comic word list and a line of extended Latin, drawn in the comic font - a sanity screen, not player-facing. */
    static final class ComicWordsScreen extends Screen {
        ComicWordsScreen() {
            super(Component.literal("Comic words"));
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            int y = 20;
            int[] colors = {0xFFFFD23A, 0xFFFF6A3D, 0xFF7FE0FF, 0xFFB6FF6A, 0xFFFFFFFF, 0xFFFF9AD5, 0xFFE6E6E6, 0xFFFFE08A};
            int i = 0;
            for (ComicText.Word w : ComicText.Word.values()) {
                ComicText.draw(g, ComicText.of(w), 20 + (i % 2) * 150, y, colors[i % colors.length]);
                if (i % 2 == 1) {
                    y += 24;
                }
                i++;
            }
            // plus the language line: the extra-Latin-only characters
            ComicText.draw(g, Component.literal("ÀÉÎÕÜ ĄĆĘŁŃŚŹŻ ČŘŠŽ ß ¡¿ 0123456789").withStyle(
                    s -> s.withFont(ComicText.FONT)), 20, y + 10, 0xFFFFFFFF);
        }
    }

    // --- stuck darts render on every vanilla mob -------------------------------------------------

    public static final String STUCK = "stuck_darts_render_on_every_vanilla_mob";

    /**
     * Spawn every vanilla mob once on the server, stick three darts into its front (a plain one, a barbed
     * frost one and a poison one), and verify on the CLIENT — the side that renders — that the mob exists
     * there, that it has stuck darts, and that the dart layer draws them.
     */
    public static List<Step> stuckDartsRenderOnEveryVanillaMob() {
        // Takes only entity types in the minecraft namespace and sorts them by path. A given
        // registry then always gives the same batches, batch tags and screenshot names.
        List<Step> steps = new ArrayList<>();
        List<EntityType<?>> types = new ArrayList<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e : BuiltInRegistries.ENTITY_TYPE.entrySet()) {
            if (e.getKey().identifier().getNamespace().equals("minecraft")) {
                types.add(e.getValue());
            }
        }
        types.sort(Comparator.comparing(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath()));
        // entityId + registry id of what the last batch summoned; filled by the server step
        List<int[]> spawned = new CopyOnWriteArrayList<>();
        // A one-element array, so that the step lambdas can update the count.
        int[] tested = {0};
        List<String> testedNames = new ArrayList<>();

        // Normal difficulty, and the player at the origin facing the row
        steps.add(new Step("stuck_setup", 5, mc -> server(mc, STUCK, (s, p) -> {
            s.getServer().setDifficulty(Difficulty.NORMAL, true);
            p.teleportTo(s, 0.5, p.getY(), 0.5, Set.of(), 0.0f, 10.0f, true); // player north of the row
        }), null));

        // Five types per batch. With 12 types the batches are 0–4, 5–9 and 10–11, tagged batch_00,
        // batch_01 and batch_02.
        int batch = 5;
        for (int from = 0; from < types.size(); from += batch) {
            List<EntityType<?>> part = types.subList(from, Math.min(types.size(), from + batch));
            String tag = String.format(Locale.ROOT, "batch_%02d", from / batch);
            // Clearing first makes the check step see only this batch's entities.
            steps.add(new Step("summon_" + tag, 2, mc -> server(mc, STUCK, (level, player) -> {
                spawned.clear();
                int i = 0;
                for (EntityType<?> type : part) {
                    // Types that create nothing or a non-mob are dropped without using a slot, so
                    // the mobs that remain stay side by side.
                    Entity e = type.create(level, EntitySpawnReason.COMMAND);
                    if (!(e instanceof Mob mob)) {
                        if (e != null) {
                            e.discard();
                        }
                        continue;
                    }
                    // The dragon is placed on its own far in front and does not use a row slot.
                    // Its darts go into named parts rather than a front face.
                    if (mob instanceof EnderDragon dragon) {
                        stillDragon(level, dragon, player);
                        spawned.add(new int[]{dragon.getId(), BuiltInRegistries.ENTITY_TYPE.getId(type)});
                        continue;
                    }
                    // facing -Z; tall mobs further back so one batch fits in view
                    boolean big = mob.getBbHeight() > 2.6f || mob.getBbWidth() > 1.6f;
                    // Slot i sits 2 blocks apart, starting 4 blocks left of the player. Slots 0 to
                    // 4 land at −4, −2, 0, +2 and +4, centred on the player.
                    double x = player.getX() - 4.0 + i * 2.0;
                    double z = player.getZ() + (big ? 9.0 : 5.0);
                    mob.snapTo(x, player.getY(), z);
                    // Yaw 180 turns body and head toward −Z, to face the player.
                    mob.setYRot(180.0f);
                    mob.setYHeadRot(180.0f);
                    mob.setYBodyRot(180.0f);
                    // With AI and gravity off the mob stays where it was placed. Invulnerability
                    // and required persistence keep it alive and loaded until the clear step
                    // discards it.
                    mob.setNoAi(true);
                    mob.setNoGravity(true); // keep every mob where it was put
                    mob.setPermanentlyInvulnerable(true);
                    mob.setSilent(true);
                    mob.setPersistenceRequired();
                    level.addFreshEntity(mob);
                    // The three darts hit the front face at z − w/2. The plain one goes in at 60 %
                    // of the height, the barbed frost one 0.2w to the right at 85 %, and the
                    // poison one 0.2w to the left at 25 %. For a mob with w = 0.6 and h = 1.95: z
                    // − 0.3 at heights 1.17, 1.66 and 0.49.
                    float h = mob.getBbHeight();
                    float w = mob.getBbWidth();
                    Vec3 dir = new Vec3(0.0, 0.0, 1.0); // stuck through the front, heading into the mob
                    StuckDarts.add(mob, DartTypes.PLAIN, false, new Vec3(x, player.getY() + h * 0.60, z - w * 0.5),
                            dir, player);
                    StuckDarts.add(mob, DartTypes.FROST, true, new Vec3(x + w * 0.2, player.getY() + h * 0.85, z - w * 0.5),
                            dir, player);
                    StuckDarts.add(mob, DartTypes.POISON, false, new Vec3(x - w * 0.2, player.getY() + h * 0.25, z - w * 0.5),
                            dir, player);
                    // Recorded after the darts are added, so that the check only looks for
                    // entities that got darts.
                    spawned.add(new int[]{mob.getId(), BuiltInRegistries.ENTITY_TYPE.getId(type)});
                    i++;
                }
            }), null));
            // give the stuck-darts sync a few ticks to reach the client, then assert
            steps.add(new Step("check_" + tag, 12, mc -> {
                for (int[] s : spawned) {
                    // Turns the numeric registry id back into a type to get the printed name.
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(s[1]);
                    String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                    Entity e = mc.level == null ? null : mc.level.getEntity(s[0]);
                    if (!(e instanceof LivingEntity)) {
                        check(false, STUCK, name + ": not on the client");
                        continue;
                    }
                    // A null visual means the layer never recorded this entity while drawing it
                    // with darts.
                    EntityVisual v = ClientVisuals.get(s[0]);
                    List<StuckDart> darts = ClientState.stuck(s[0]);
                    // A dart in its pull animation is not drawn bound to a part, so the loop skips
                    // it rather than fail it.
                    ClientState.PullAnim pull = ClientState.pullOnHost(s[0]);
                    check(!darts.isEmpty(), STUCK, name + ": no stuck darts synced (3 added)");
                    if (v == null) {
                        check(false, STUCK, name + ": never rendered with its stuck darts (no render state)");
                        continue;
                    }
                    for (StuckDart d : darts) {
                        if (pull != null && pull.serial() == d.serial()) {
                            continue; // mid pull animation: skip
                        }
                        // "?" is what boundPart returns for a dart the layer did not bind to any
                        // part. Such a dart counts as not drawn.
                        check(!"?".equals(v.boundPart(d.serial())), STUCK,
                                name + ": stuck dart " + d.dartType() + " not drawn by the stuck-dart layer");
                        if (e instanceof EnderDragon) {
                            checkDragonPart(v, d, name);
                        }
                    }
                    // Counts each entity that reached the client with a render state, even if some
                    // of its dart checks failed. Those failures are recorded separately.
                    tested[0]++;
                    testedNames.add(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
                }
            }, "stuck_" + tag));
            // Clean-up goes through cleanup, so a missing server or player here records no
            // failure.
            steps.add(new Step("clear_" + tag, 1, mc -> cleanup(mc, (level, player) -> {
                for (int[] s : spawned) {
                    Entity e = level.getEntity(s[0]);
                    if (e != null) {
                        e.discard();
                    }
                }
            }), null));
        }
        // the flying Ender Dragon: darts are shot at its moving parts and must render on the parts
        // they stuck in
        steps.addAll(flyingDragon());

        // At least 60 vanilla types must have been tested, and the dragon among them.
        steps.add(new Step("stuck_done", 2, mc -> {
            check(tested[0] >= 60, STUCK, "only " + tested[0] + " vanilla mob types tested");
            check(testedNames.contains("ender_dragon"), STUCK, "the Ender Dragon was not tested");
            Fwip.LOGGER.info("[fwip client test] stuck darts drawn on {} vanilla mob types: {}",
                    tested[0], testedNames);
            if (FAILURES.stream().noneMatch(f -> f.startsWith(STUCK))) {
                PASSES.add(STUCK + " (" + tested[0] + " mob types)");
            }
        }, null));
        return steps;
    }

    /** Stand a dragon still and stick a dart into each of its parts. */
    private static void stillDragon(ServerLevel level, EnderDragon dragon, ServerPlayer player) {
        // Twenty-eight blocks ahead and three up, with AI off, so its whole body stays still and
        // in view. Gravity is not changed here, unlike in the row of mobs.
        dragon.snapTo(player.getX(), player.getY() + 3.0, player.getZ() + 28.0, 0.0f, 0.0f);
        dragon.setYHeadRot(0.0f);
        dragon.setYBodyRot(0.0f);
        dragon.setNoAi(true);
        dragon.setPermanentlyInvulnerable(true);
        dragon.setSilent(true);
        dragon.setPersistenceRequired();
        level.addFreshEntity(dragon);
        // one dart in each part, in the dragon's local coordinates
        dragonDart(dragon, DartTypes.PLAIN, false, new Vec3(0.0, 1.4, -6.4), 0.0f, BodyPart.HEAD, player);
        dragonDart(dragon, DartTypes.FROST, true, new Vec3(0.0, 1.3, -3.8), 0.0f, BodyPart.NECK, player);
        dragonDart(dragon, DartTypes.POISON, false, new Vec3(0.0, 2.2, -2.6), 0.0f, BodyPart.BODY, player);
        dragonDart(dragon, DartTypes.PLAIN, true, new Vec3(-4.0, 2.8, -2.2), 0.0f, BodyPart.LEFT_WING, player);
        dragonDart(dragon, DartTypes.FROST, false, new Vec3(4.0, 2.8, -2.2), 0.0f, BodyPart.RIGHT_WING, player);
        dragonDart(dragon, DartTypes.POISON, true, new Vec3(0.0, 3.1, 4.3), -90.0f, BodyPart.TAIL, player);
    }

    /**
     * Passes a yaw and pitch pair of {0, pitch} together with the named part. The row of mobs
     * instead passes a world point and a direction.
     */
    private static void dragonDart(EnderDragon dragon, DartType type, boolean barbed, Vec3 local,
            float pitch, BodyPart part, ServerPlayer p) {
        StuckDarts.add(dragon, type, barbed, local, new float[]{0.0f, pitch}, part, p);
    }

    /** A dart in {@code d.part()} must be drawn on that part's own bone (neck/tail are chains of several). */
    private static void checkDragonPart(EntityVisual v, StuckDart d, String name) {
        String bone = v.boundPart(d.serial());
        boolean ok = switch (d.part()) {
            case HEAD -> bone.equals("head") || bone.equals("jaw"); // the head and the jaw move as one
            case NECK -> bone.startsWith("neck");
            case BODY -> bone.equals("body");
            case TAIL -> bone.startsWith("tail");
            case LEFT_WING -> bone.startsWith("left_wing");
            case RIGHT_WING -> bone.startsWith("right_wing");
            default -> true;
        };
        check(ok, STUCK, name + ": a dart in the dragon's " + d.part().getSerializedName()
                + " is drawn on its " + bone);
    }

    /**
     * The flying part: spawn the real dragon and shoot it. 12 darts go into its head, neck, tail and wings,
     * and each must render on the part it stuck in. Then screenshots across three flap phases: the darts
     * ride the wings up and down with them.
     */
    private static List<Step> flyingDragon() {
        List<Step> steps = new ArrayList<>();
        // Holds the flying dragon's entity id for the later steps. It stays −1 if the spawn fails,
        // and the lookups then find nothing.
        java.util.concurrent.atomic.AtomicInteger id = new java.util.concurrent.atomic.AtomicInteger(-1);
        // yaw 90, 11 blocks out and 6 up; the player looks up at it
        steps.add(new Step("dragon_spawn", 2, mc -> server(mc, STUCK, (level, player) -> {
            // AI stays on, so unlike the still dragon this one flies and flaps. Yaw 90 turns it
            // side-on to the player, 11 blocks out and 6 up.
            EnderDragon d = EntityTypes.ENDER_DRAGON.create(level, EntitySpawnReason.COMMAND);
            if (d == null) {
                return;
            }
            d.snapTo(player.getX(), player.getY() + 6.0, player.getZ() + 11.0, 90.0f, 0.0f);
            d.setSilent(true);
            d.setPersistenceRequired();
            level.addFreshEntity(d);
            id.set(d.getId());
            // Pitch −18 turns the player's view upward toward the dragon.
            player.teleportTo(level, player.getX(), player.getY(), player.getZ(), Set.of(), 0.0f, -18.0f, true);
        }), null));
        // shoot darts at every sub-part of the flying dragon
        steps.add(new Step("dragon_fire", 6, mc -> server(mc, STUCK, (level, player) -> {
            Entity entity = level.getEntity(id.get());
            if (!(entity instanceof EnderDragon d)) {
                check(false, STUCK, "the flying dragon is gone");
                return;
            }
            // The dart type cycles through frost, poison and plain with the running shot count n.
            DartType[] types = {DartTypes.FROST, DartTypes.POISON, DartTypes.PLAIN};
            int n = 0;
            // The shots depend on each part's name. The vanilla dragon has a head, a neck, three
            // tail parts, a body and two wings. That gives 3 + 1 + 3 + 1 + 1 + 3 = 12 shots when
            // exactly one wing lies on the player's side, which matches the later assertion. The
            // body gets none.
            for (EnderDragonPart p : d.getSubEntities()) {
                // aim at the part's face toward the player (its min Z)
                AABB box = p.getBoundingBox();
                Vec3 c = box.getCenter();
                List<Vec3> spots = new ArrayList<>();
                // The default direction points into +Z and slightly upward, to hit the face of the
                // part that looks toward the player.
                Vec3 dir = new Vec3(0.0, 0.35, 1.0).normalize();
                switch (p.name) {
                    case "head" -> {
                        spots.add(new Vec3(c.x, c.y, box.minZ));
                        spots.add(new Vec3(c.x + 0.25, c.y + 0.25, box.minZ)); // two more, off centre
                        spots.add(new Vec3(c.x - 0.20, c.y - 0.25, box.minZ));
                    }
                    case "neck", "tail" -> spots.add(new Vec3(c.x, c.y, box.minZ));
                    case "wing" -> {
                        // wings: shoot up from below, into the underside
                        dir = new Vec3(0.0, 1.0, 0.4).normalize();
                        spots.add(new Vec3(c.x, box.minY, c.z));
                        // Only the wing whose centre lies on the player's side of the dragon's
                        // position gets the three extra shots.
                        if (c.z < d.getZ()) { // the wing part on the player's side gets three more
                            spots.add(new Vec3(c.x + 1.3, box.minY, c.z - 0.6));
                            spots.add(new Vec3(c.x - 1.3, box.minY, c.z - 1.2));
                            spots.add(new Vec3(c.x + 0.4, box.minY, c.z - 1.6));
                        }
                    }
                    default -> {
                    }
                }
                for (Vec3 at : spots) {
                    // n++ % 2 tests n before it is incremented. n = 0 is an unbarbed frost dart, n
                    // = 1 a barbed poison dart, n = 2 an unbarbed plain dart and n = 3 a barbed
                    // frost dart.
                    ItemStack stack = new ItemStack(FwipItems.dart(types[n % types.length]));
                    if (n++ % 2 == 1) {
                        DartItem.barb(stack); // every other dart barbed
                    }
                    DartEntity dart = new DartEntity(level, player, stack, null);
                    // The dart starts half a block back along its direction and moves at two
                    // blocks per tick. This gives the hit handler a plausible position and speed.
                    dart.setPos(at.subtract(dir.scale(0.5))); // half a block behind the target point
                    dart.setDeltaMovement(dir.scale(2.0));
                    // Clearing the cooldown before each hit lets every hit count, not only the
                    // first.
                    d.damageCooldownTime = 0; // let every hit land, not only the first
                    // Calls the hit handler with the sub-part as the hit entity, without
                    // simulating the dart's flight.
                    DartHits.onEntityHit(level, dart, new EntityHitResult(p, at));
                }
            }
        }), null));
        // Twenty ticks later, the check needs exactly 12 synced darts, with at least one each in
        // the head, the left wing and the tail. Every dart must be bound, and bound to its own
        // part's bone.
        steps.add(new Step("dragon_stuck", 20, mc -> {
            EntityVisual v = ClientVisuals.get(id.get());
            List<StuckDart> darts = ClientState.stuck(id.get());
            Set<BodyPart> parts = EnumSet.noneOf(BodyPart.class);
            for (StuckDart d : darts) {
                parts.add(d.part());
            }
            check(darts.size() == 12, STUCK, "flying dragon: " + darts.size() + " of 12 darts stuck: " + parts);
            check(parts.contains(BodyPart.HEAD) && parts.contains(BodyPart.LEFT_WING)
                    && parts.contains(BodyPart.TAIL), STUCK, "flying dragon: no dart in its head, left wing "
                    + "or tail: " + parts);
            if (v == null) {
                check(false, STUCK, "flying dragon: never rendered with its stuck darts");
                return;
            }
            for (StuckDart d : darts) {
                check(!"?".equals(v.boundPart(d.serial())), STUCK, "flying dragon: a dart in its "
                        + d.part().getSerializedName() + " was not drawn");
                checkDragonPart(v, d, "flying dragon");
            }
        }, "dragon_flap_a"));
        // The two empty steps only wait 5 and then 7 more ticks, so the three screenshots catch
        // different flap phases.
        steps.add(new Step("dragon_flap_b", 5, mc -> {
        }, "dragon_flap_b"));
        steps.add(new Step("dragon_flap_c", 7, mc -> {
        }, "dragon_flap_c"));
        // Removes the dragon and puts the player's pitch back to 10 for the tests that follow.
        steps.add(new Step("dragon_clear", 1, mc -> cleanup(mc, (level, player) -> {
            Entity e = level.getEntity(id.get());
            if (e != null) {
                e.discard();
            }
            player.teleportTo(level, player.getX(), player.getY(), player.getZ(), Set.of(), 0.0f, 10.0f, true);
        }), null));
        return steps;
    }

    // --- mobs from other mods ------------------------------------------------------------------

    public static final String MODDED = "stuck_darts_render_on_modded_mobs";

    /**
     * The same sweep over every entity type another mod registers, in batches, with three darts into its
     * body, checked on the CLIENT: every dart must be bound either to a part of the model the stuck-dart
     * layer draws, or to a bone of the mod's own model.
     */
    public static List<Step> stuckDartsRenderOnModdedMobs() {
        List<Step> steps = new ArrayList<>();
        List<EntityType<?>> types = new ArrayList<>();
        // Takes every namespace except minecraft and fwip.
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e : BuiltInRegistries.ENTITY_TYPE.entrySet()) {
            String ns = e.getKey().identifier().getNamespace();
            if (!ns.equals("minecraft") && !ns.equals("fwip")) {
                types.add(e.getValue());
            }
        }
        // With no other mod loaded this returns no steps, so this test records neither a pass nor
        // a failure.
        if (types.isEmpty()) {
            return steps; // no other mod: nothing to assert
        }
        // Sorted by the full id, namespace included, so each mod's types stay together in a stable
        // order.
        types.sort(Comparator.comparing(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString()));
        List<int[]> spawned = new CopyOnWriteArrayList<>(); // entityId + registry id
        List<String> tested = new ArrayList<>();
        // Copy-on-write because the server step adds to it while the client step reads it.
        List<String> skipped = new CopyOnWriteArrayList<>();

        steps.add(new Step("modded_setup", 5, mc -> server(mc, MODDED, (s, p) -> {
            s.getServer().setDifficulty(Difficulty.NORMAL, true);
            p.teleportTo(s, 0.5, p.getY(), 0.5, Set.of(), 0.0f, 10.0f, true);
        }), null));
        // Four per batch. Slot x offsets of −3, −1, +1 and +3 keep each batch centred on the
        // player.
        int batch = 4;
        for (int from = 0; from < types.size(); from += batch) {
            List<EntityType<?>> part = types.subList(from, Math.min(types.size(), from + batch));
            String tag = String.format(Locale.ROOT, "modded_%02d", from / batch);
            steps.add(new Step("summon_" + tag, 2, mc -> server(mc, MODDED, (level, player) -> {
                spawned.clear();
                int i = 0;
                for (EntityType<?> type : part) {
                    String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                    // A type that throws while it is created or set up goes into the skipped list
                    // with the exception text. The rest of the batch goes on.
                    try {
                        Entity e = type.create(level, EntitySpawnReason.COMMAND);
                        if (!(e instanceof Mob mob)) {
                            if (e != null) {
                                e.discard();
                            }
                            continue;
                        }
                        boolean big = mob.getBbHeight() > 2.6f || mob.getBbWidth() > 1.6f;
                        double x = player.getX() - 3.0 + i * 2.0;
                        double z = player.getZ() + (big ? 9.0 : 5.0);
                        mob.snapTo(x, player.getY(), z);
                        mob.setYRot(180.0f);
                        mob.setYHeadRot(180.0f);
                        mob.setYBodyRot(180.0f);
                        mob.setNoAi(true);
                        mob.setNoGravity(true);
                        mob.setPermanentlyInvulnerable(true);
                        mob.setSilent(true);
                        mob.setPersistenceRequired();
                        level.addFreshEntity(mob);
                        float h = mob.getBbHeight();
                        float w = mob.getBbWidth();
                        Vec3 dir = new Vec3(0.0, 0.0, 1.0);
                        StuckDarts.add(mob, DartTypes.PLAIN, false, new Vec3(x, player.getY() + h * 0.60, z - w * 0.5),
                                dir, player);
                        StuckDarts.add(mob, DartTypes.FROST, true, new Vec3(x + w * 0.2, player.getY() + h * 0.85, z - w * 0.5),
                                dir, player);
                        StuckDarts.add(mob, DartTypes.POISON, false, new Vec3(x - w * 0.2, player.getY() + h * 0.25, z - w * 0.5),
                                dir, player);
                        spawned.add(new int[]{mob.getId(), BuiltInRegistries.ENTITY_TYPE.getId(type)});
                        i++;
                    } catch (RuntimeException ex) {
                        skipped.add(name + " (" + ex + ")");
                    }
                }
            }), null));
            steps.add(new Step("check_" + tag, 12, mc -> {
                for (int[] s : spawned) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(s[1]);
                    String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                    Entity e = mc.level == null ? null : mc.level.getEntity(s[0]);
                    if (!(e instanceof LivingEntity)) {
                        check(false, MODDED, name + ": not on the client");
                        continue;
                    }
                    List<StuckDart> darts = ClientState.stuck(s[0]);
                    check(!darts.isEmpty(), MODDED, name + ": no stuck darts synced (3 added)");
                    // A mod's own renderer may not fill in a render state, so a null visual is
                    // allowed here. A bone binding counts instead.
                    EntityVisual v = ClientVisuals.get(s[0]); // may be null on a foreign model
                    ClientState.PullAnim pull = ClientState.pullOnHost(s[0]);
                    for (StuckDart d : darts) {
                        if (pull != null && pull.serial() == d.serial()) {
                            continue;
                        }
                        // A dart passes if the vanilla stuck-dart layer bound it to a part, or if
                        // NonVanillaStuckDarts bound it to a bone of the entity's model.
                        boolean onPart = v != null && !"?".equals(v.boundPart(d.serial()));
                        boolean onBone = NonVanillaStuckDarts.boundBone(e, d.serial()) != null;
                        check(onPart || onBone, MODDED, name + ": stuck dart " + d.dartType() + " drawn on no part"
                                + " or bone of its model");
                    }
                    // Counts every type that reached the client, whatever its dart checks gave.
                    tested.add(name);
                }
            }, "stuck_" + tag));
            steps.add(new Step("clear_" + tag, 1, mc -> cleanup(mc, (level, player) -> {
                for (int[] s : spawned) {
                    Entity e = level.getEntity(s[0]);
                    if (e != null) {
                        e.discard();
                    }
                }
            }), null));
        }
        // A pass needs at least one tested type. The skipped types are logged and counted in the
        // pass text but do not fail the test.
        steps.add(new Step("modded_done", 2, mc -> {
            Fwip.LOGGER.info("[fwip client test] stuck darts drawn on {} modded mob types: {}; skipped: {}",
                    tested.size(), tested, skipped);
            if (!tested.isEmpty() && FAILURES.stream().noneMatch(f -> f.startsWith(MODDED))) {
                PASSES.add(MODDED + " (" + tested.size() + " mob types"
                        + (skipped.isEmpty() ? "" : ", " + skipped.size() + " skipped") + ")");
            }
        }, null));
        return steps;
    }

    // --- speech bubbles -------------------------------------------------------------------------

    /**
     * A spoken line above a villager's head, checked on the client: the bubble shows, a page holds at most
     * 3 lines of 24 characters, and the text pages on.
     */
    public static final String SPEECH = "speech_bubbles";

    public static List<Step> speechBubbles() {
        List<Step> steps = new ArrayList<>();
        // Holds the villager's id for the later steps. It stays −1 if creating the villager fails,
        // and currentText then returns nothing to check.
        java.util.concurrent.atomic.AtomicInteger id = new java.util.concurrent.atomic.AtomicInteger(-1);
        // long enough to need more than one page
        String line = "Hrmm! Who keeps throwing these little darts at me? I was only standing here minding "
                + "my own business!";
        // A one-element array, so that the later step can compare against the first page seen.
        String[] firstPage = {null};
        steps.add(new Step("speech_say", 2, mc -> server(mc, SPEECH, (level, player) -> {
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            if (v == null) {
                return;
            }
            // Placed four blocks in front of the player and turned to face them. AI is off so it
            // stays in view.
            v.snapTo(player.getX(), player.getY(), player.getZ() + 4.0);
            v.setYRot(180.0f);
            v.setYHeadRot(180.0f);
            v.setYBodyRot(180.0f);
            v.setNoAi(true);
            v.setPermanentlyInvulnerable(true);
            v.setSilent(true);
            level.addFreshEntity(v);
            id.set(v.getId());
            Speech.say(v, Component.literal(line));
        }), null));
        // Twelve ticks after the line is spoken, a bubble must show, and the current page may be
        // at most 3 × 24 + 2 = 74 characters.
        steps.add(new Step("speech_typing", 12, mc -> {
            String shown = SpeechBubbles.currentText(id.get());
            check(shown != null, SPEECH, "no speech bubble on the speaking villager");
            // 3 lines of 24 characters, plus the two line breaks
            check(shown == null || shown.length() <= 3 * 24 + 2, SPEECH,
                    "a page holds more than 3 lines of 24 characters: " + shown);
            firstPage[0] = shown;
        }, "speech_typing"));
        // This runs 140 ticks later. The bubble must still show and its text must differ from the
        // first page, which proves it paged on.
        steps.add(new Step("speech_paged", 140, mc -> {
            String shown = SpeechBubbles.currentText(id.get());
            check(shown != null, SPEECH, "the bubble vanished before its last page");
            check(shown == null || !shown.equals(firstPage[0]), SPEECH,
                    "the text did not page after the first page (60 ticks)");
        }, "speech_bubble"));
        // Removes the villager, then records the pass if no speech failure was logged.
        steps.add(new Step("speech_done", 1, mc -> {
            cleanup(mc, (level, player) -> {
                Entity e = level.getEntity(id.get());
                if (e != null) {
                    e.discard();
                }
            });
            if (FAILURES.stream().noneMatch(f -> f.startsWith(SPEECH))) {
                PASSES.add(SPEECH);
            }
        }, null));
        return steps;
    }

    // --- rendering alongside other mods -------------------------------------------------------

    public static final String MODELS = "models_draw_as_baked";
    public static final String TAB = "creative_tab_lists_every_item_once";

    /**
     * Fwip beside whatever other mods are loaded: its models must draw as baked, and its creative tab must
     * list every item once.
     */
    public static List<Step> renderingWithOtherMods() {
        List<Step> steps = new ArrayList<>();
        // ModelDrawCheck does all the work. Its summary is logged whether or not it passed, and
        // the pass text carries the model count.
        steps.add(new Step("models_check", 2, mc -> {
            ModelDrawCheck.Result r = ModelDrawCheck.run();
            Fwip.LOGGER.info("[fwip client test] {}", r.summary());
            check(r.ok(), MODELS, r.summary());
            if (FAILURES.stream().noneMatch(f -> f.startsWith(MODELS))) {
                PASSES.add(MODELS + " (" + r.models() + " models)");
            }
        }, null));
        // build the tab as the creative screen would, with operator items shown
        steps.add(new Step("tab_check", 1, mc -> {
            if (mc.level == null || mc.player == null) {
                check(false, TAB, "no level");
                return;
            }
            // The true flag makes the tab list operator items as well.
            CreativeModeTab tab = FwipTabs.MAIN.get();
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                    mc.level.enabledFeatures(), true, mc.level.registryAccess()));
            // a variant counts apart from its base item
            Set<Item> kinds = new HashSet<>(ViewerData.variantItems());
            Map<String, Integer> seen = new LinkedHashMap<>();
            // The key is the item id, plus " (barbed)" for a barbed dart and the variant key in
            // brackets for a variant item. A plain and a barbed copy of one dart therefore count
            // apart, but two identical barbed copies count as a duplicate.
            for (ItemStack s : tab.getDisplayItems()) {
                String key = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
                if (s.getItem() instanceof DartItem && DartItem.isBarbed(s)) {
                    key += " (barbed)";
                }
                if (kinds.contains(s.getItem())) {
                    key += " [" + ViewerData.variantKey(s) + "]";
                }
                seen.merge(key, 1, Integer::sum);
            }
            // Every key seen more than once is reported with its count, for example "x2".
            List<String> twice = seen.entrySet().stream().filter(e -> e.getValue() > 1)
                    .map(e -> e.getKey() + " x" + e.getValue()).toList();
            check(twice.isEmpty(), TAB, twice.size() + " items listed more than once: " + twice);
            // Asks for more than 100 distinct entries, so a tab that came out nearly empty fails.
            check(seen.size() > 100, TAB, "only " + seen.size() + " items in the tab");
            if (FAILURES.stream().noneMatch(f -> f.startsWith(TAB))) {
                PASSES.add(TAB + " (" + seen.size() + " entries)");
            }
        }, null));
        return steps;
    }

    // --- perf: the personal planet's client cost -------------------------------------------------

    public static final String PLANET_BUDGET = "personal_planet_budget";

    /**
     * What one personal planet costs the CLIENT per frame while the player stands beside it: the medians of
     * tick, extract, submit and draw, against a 1.5 ms budget.
     */
    public static List<Step> planetBudget() {
        List<Step> steps = new ArrayList<>();
        java.util.concurrent.atomic.AtomicInteger id = new java.util.concurrent.atomic.AtomicInteger(-1);
        // build[0] holds the summed client medians from while the planet was forming. It is logged
        // and never checked against the budget.
        double[] build = {-1, 0}; // the client cost while the planet was forming; logged, not judged
        steps.add(new Step("planet_spawn", 2, mc -> server(mc, PLANET_BUDGET, (level, player) -> {
            // a zombie on a fresh plot of ground
            Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            if (z == null) {
                return;
            }
            // Spectator mode means the player's body cannot collide with the planet or the ground.
            player.setGameMode(GameType.SPECTATOR);
            // The plot centre is 16 blocks ahead of the player, one block below their feet.
            BlockPos c = BlockPos.containing(player.getX(), player.getY() - 1, player.getZ() + 16);
            var stone = net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
            var dirt = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
            var grass = net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState();
            var water = net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
            var sand = net.minecraft.world.level.block.Blocks.SAND.defaultBlockState();
            // Fills 45 × 45 columns, each nine blocks deep. Water fills dx 5–10, dz 3–8 down to dy
            // −2. Sand rings it one block wider and one deeper. Elsewhere grass is on top, dirt
            // runs to dy −3 and stone is below. So (4, 0, 2) is sand, (0, −2, 0) is dirt and (0,
            // −4, 0) is stone.
            for (int dx = -22; dx <= 22; dx++) {
                for (int dz = -22; dz <= 22; dz++) {
                    for (int dy = -8; dy <= 0; dy++) {
                        // a small pond off-centre with a sand shore round it; grass over dirt over stone elsewhere
                        boolean pond = dx >= 5 && dx <= 10 && dz >= 3 && dz <= 8 && dy >= -2;
                        boolean shore = dx >= 4 && dx <= 11 && dz >= 2 && dz <= 9 && dy >= -3;
                        var s = pond ? water : shore ? sand
                                : dy == 0 ? grass
                                        : dy >= -3 ? dirt
                                                : stone;
                        level.setBlock(c.offset(dx, dy, dz), s, 18);
                    }
                }
            }
            // The zombie stands on the grass at the plot centre with AI off, so it stays where the
            // planet forms.
            z.snapTo(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5);
            z.setNoAi(true);
            z.setPersistenceRequired();
            z.setSilent(true);
            level.addFreshEntity(z);
            PersonalPlanetDart dart = PersonalPlanetDart.get();
            // profile from the start, so the cost while it forms is recorded too
            PlanetProfile.reset();
            PlanetProfile.on = true;
            // The id is −2 when no dart or planet came back. It stays −1 if the zombie could not
            // be made. Both fail the id check in the next step.
            PersonalPlanet p = dart == null ? null : dart.start(level, z, null, 1200);
            id.set(p == null ? -2 : p.getId());
            if (p != null) {
                Fwip.LOGGER.info("[fwip perf] client budget planet: {} blocks", p.blocks.size());
            }
        }), null));
        // once the planet has formed: note what it cost while forming, then stand beside it
        steps.add(new Step("planet_formed", 230, mc -> {
            check(id.get() >= 0, PLANET_BUDGET, "no planet was made (" + id.get() + ")");
            build[0] = PlanetProfile.median(PlanetProfile.Kind.CLIENT_SUBMIT)
                    + PlanetProfile.median(PlanetProfile.Kind.CLIENT_DRAW)
                    + PlanetProfile.median(PlanetProfile.Kind.CLIENT_TICK)
                    + PlanetProfile.median(PlanetProfile.Kind.CLIENT_EXTRACT);
            // put the player's eyes just in front of the planet's centre, looking at it
            server(mc, PLANET_BUDGET, (level, player) -> {
                Entity e = level.getEntity(id.get());
                if (!(e instanceof PersonalPlanet p)) {
                    return;
                }
                Vec3 at = p.center();
                // Puts the eyes 0.3 above the planet's centre and one block toward −Z. Subtracting
                // the eye height turns that eye point into a foot position. The view is yaw 0 and
                // pitch 15.
                player.connection.teleport(at.x, at.y + 0.3 - player.getEyeHeight(), at.z - 1, 0, 15);
            });
        }, null));
        // start a fresh sample once the view has settled
        steps.add(new Step("planet_settled", 10, mc -> {
            PlanetProfile.reset();
            PlanetProfile.on = true;
        }, null));
        // sample for 100 ticks, then check the medians against the budget
        steps.add(new Step("planet_measured", 100, mc -> {
            PlanetProfile.on = false;
            double tick = PlanetProfile.median(PlanetProfile.Kind.CLIENT_TICK);
            double extract = PlanetProfile.median(PlanetProfile.Kind.CLIENT_EXTRACT);
            double submit = PlanetProfile.median(PlanetProfile.Kind.CLIENT_SUBMIT);
            double draw = PlanetProfile.median(PlanetProfile.Kind.CLIENT_DRAW);
            int frames = PlanetProfile.count(PlanetProfile.Kind.CLIENT_SUBMIT);
            int drawn = PlanetProfile.count(PlanetProfile.Kind.CLIENT_DRAW);
            Fwip.LOGGER.info(
                    "[fwip perf] Personal Planet client: median {} ms tick + {} ms extract + {} ms"
                            + " submit + {} ms draw a frame ({} frames, {} drawn, budget 1.5 ms);"
                            + " while it built: {} ms",
                    String.format(Locale.ROOT, "%.3f", tick), String.format(Locale.ROOT, "%.3f", extract),
                    String.format(Locale.ROOT, "%.3f", submit), String.format(Locale.ROOT, "%.3f", draw),
                    frames, drawn, String.format(Locale.ROOT, "%.3f", build[0]));
            check(frames > 0 && drawn > 0, PLANET_BUDGET, "the planet was never drawn");
            check(tick + extract + submit + draw < 1.5, PLANET_BUDGET, String.format(Locale.ROOT,
                    "one planet costs %.3f ms on the client (tick %.3f + extract %.3f + submit %.3f + draw %.3f; budget 1.5)",
                    tick + extract + submit + draw, tick, extract, submit, draw));
        }, "planet_budget"));
        // Sends the planet home instead of discarding it, and puts the player back in Creative for
        // any later steps.
        steps.add(new Step("planet_done", 1, mc -> {
            cleanup(mc, (level, player) -> {
                Entity e = level.getEntity(id.get());
                // send the planet home rather than discarding it
                if (e instanceof PersonalPlanet) {
                    ((PersonalPlanet) e).beginHomecoming(level);
                }
                player.setGameMode(GameType.CREATIVE);
            });
            if (FAILURES.stream().noneMatch(f -> f.startsWith(PLANET_BUDGET))) {
                PASSES.add(PLANET_BUDGET);
            }
        }, null));
        return steps;
    }

    // --- world steps ----------------------------------------------------------------------------

    public static List<Step> worldSteps() {
        // All five world tests in a fixed order, with the planet test last.
        List<Step> steps = new ArrayList<>(renderingWithOtherMods());
        steps.addAll(stuckDartsRenderOnEveryVanillaMob());
        steps.addAll(stuckDartsRenderOnModdedMobs());
        steps.addAll(speechBubbles());
        steps.addAll(planetBudget());
        return steps;
    }

    /** The steps for just the named tests. */
    public static List<Step> worldSteps(Set<String> names) {
        List<Step> steps = new ArrayList<>();
        if (names.contains(MODELS) || names.contains(TAB)) {
            steps.addAll(renderingWithOtherMods());
        }
        if (names.contains(STUCK)) {
            steps.addAll(stuckDartsRenderOnEveryVanillaMob());
        }
        if (names.contains(MODDED)) {
            steps.addAll(stuckDartsRenderOnModdedMobs());
        }
        if (names.contains(SPEECH)) {
            steps.addAll(speechBubbles());
        }
        if (names.contains(PLANET_BUDGET)) {
            steps.addAll(planetBudget());
        }
        return steps;
    }

    // --- helpers --------------------------------------------------------------------------------

    /** Run a server-side step on the integrated server when there is one, recording failures under the test. */
    private static void server(Minecraft mc, String test, BiConsumer<ServerLevel, ServerPlayer> action) {
        // Failures here go under the given test key, so a missing server, a missing player or a
        // thrown exception fails that test.
        onServer(mc, test, action);
    }

    /** Fire-and-forget variant for cleanup steps whose results are not asserted. */
    private static void cleanup(Minecraft mc, BiConsumer<ServerLevel, ServerPlayer> action) {
        // With a null key, problems are only logged, so cleanup never fails a test.
        onServer(mc, null, action);
    }

    private static void onServer(Minecraft mc, @Nullable String test, BiConsumer<ServerLevel, ServerPlayer> action) {
        // Both the integrated server and the client player must exist. Otherwise nothing is
        // scheduled.
        IntegratedServer s = mc.getSingleplayerServer();
        if (s == null || mc.player == null) {
            if (test != null) {
                check(false, test, "no integrated server / player");
            }
            return;
        }
        // The UUID is read on the client thread. The server's own player object is then looked up
        // by it on the server thread.
        java.util.UUID id = mc.player.getUUID();
        // execute hands the action to the server thread and returns at once. The client step ends
        // before the action runs, and later steps rely on their delays for it to finish.
        s.execute(() -> {
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            if (p == null) {
                if (test != null) {
                    check(false, test, "no server player");
                }
                return;
            }
            // An exception from the action is logged with its stack trace, and is also recorded as
            // a failure when a test key was given. It does not reach the server's task loop.
            try {
                action.accept(p.level(), p);
            } catch (RuntimeException ex) {
                if (test != null) {
                    check(false, test, "server step threw " + ex);
                }
                Fwip.LOGGER.error("[fwip client test] server step failed", ex);
            }
        });
    }
}
