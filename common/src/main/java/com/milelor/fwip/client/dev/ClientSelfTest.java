package com.milelor.fwip.client.dev;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.model.DartAtlas;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.client.render.ClientVisuals;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.screen.CreditsScreen;
import com.milelor.fwip.client.screen.config.FwipConfigScreen;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.speech.Speech;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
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
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Client-side automated self-test, armed by FWIP_DEV_SELFTEST=1.
 * Walks the config screens, builds a test world with commands and takes a
 * screenshot after every step.
 */
public final class ClientSelfTest {

    private ClientSelfTest() {
    }

    // --- the script ---------------------------------------------------------
    private record Step(int delay, String name, Runnable action) {}

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means the title screen has not been reached yet. A value equal to STEPS.size() means the
     * walk is over.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step runs. It counts down only while that step's gate, if any,
     * holds.
     */
    private static int wait;
    /**
     * Counts ticks spent on some other screen outside a world before the title screen is forced.
     */
    private static int preTitle;

    private static boolean armed;

    public static void init() {
        // Only the exact value "1" arms the test. Anything else, including "true", leaves every
        // tick handler unregistered.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST"))) return;
        armed = true;
        Fwip.LOGGER.info("[fwip selftest] armed");
        // The tick handler is registered before the script is built. That is fine because steps
        // are first read on a later client tick.
        FwipClient.onClientTick(ClientSelfTest::tick);
        // This runs after class initialization, so GATES, declared further down, already exists
        // when stepWhen fills it.
        build();
    }

    private static void build() {
        // 1) the title screen is up now
        step(40, "title", () -> {});

        // 2) open Options, then press the Fwip button inside it
        step(10, "options_button", () ->
                mc().gui.setScreen(new OptionsScreen(mc().gui.screen(), mc().options)));
        step(10, "config_from_options", () -> {
            Screen s = mc().gui.screen();
            for (GuiEventListener l : s.children()) {
                // Labels are compared as translated strings on both sides, so the match holds in
                // any language. Every matching widget is pressed, not just the first.
                if (l instanceof AbstractWidget w
                        && w.getMessage().getString().equals(
                        Component.translatable("fwip.config.open").getString())) {
                    // buttons get a key press, other widgets a mouse click
                    if (w instanceof Button b) {
                        b.onPress(new KeyEvent(40, 0, 0));
                    } else {
                        // Two pixels in from the top-left corner lands inside the widget's bounds.
                        w.onClick(new MouseButtonEvent(
                                w.getX() + 2, w.getY() + 2,
                                new MouseButtonInfo(0, 0)), false);
                    }
                }
            }
            // Logged so a failed match shows which screen it was left on.
            log("screen after the Options button: "
                    + (mc().gui.screen() == null ? "none" : mc().gui.screen().getClass().getSimpleName()));
        });
        step(15, "config_general", () -> {});
        for (String cat : List.of("firing", "pulling", "visuals", "accessibility", "compat")) {
            step(6, "config_" + cat, () -> config(c -> c.selectForTest(cat, null)));
        }
        step(20, "config_dart_sleepy", () -> config(c -> c.selectForTest("darts_basic", "sleepy_dart")));
        step(20, "config_dart_frost", () -> config(c -> c.selectForTest("darts_elemental", "frost_dart")));
        step(10, "config_search", () -> config(c -> c.searchForTest("pull")));
        step(10, "credits", () -> mc().gui.setScreen(new CreditsScreen(mc().gui.screen())));
        // the config screen factory, driven directly
        step(5, "config_factory", () -> mc().gui.setScreen(
                FwipClient.createConfigScreen(new TitleScreen())));

        // 3) create a fresh creative world with a fixed seed, so the scene is
        //    the same every run
        step(10, "create_world", () -> {
            // The title screen set here becomes the parent passed to createFreshLevel below.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true,
                    WorldDataConfiguration.DEFAULT);
            // The millisecond timestamp gives each run its own save folder. The fixed seed 1234
            // keeps the terrain identical between runs.
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_selftest_" + System.currentTimeMillis(), settings,
                    new WorldOptions(1234L, false, false),
                    WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });

        // 4) wait for the world to be loaded, then dress the scene
        stepWhen(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            // This runs first. If getAtlasOrThrow throws, the scene commands below are skipped for
            // this step.
            atlasCheck("first resource load");
            cmd("gamerule send_command_feedback false");
            cmd("time set noon");
            cmd("weather clear");
            // The player is placed at x 0, z -2, facing yaw 0 with pitch 8. The mobs below sit at
            // "~", the player's height.
            cmd("tp @s 0 ~ -2 0 8");
            cmd("summon villager -1.6 ~ 1.5 {NoAI:1b,Rotation:[180f,0f]}");
            cmd("summon pillager 0 ~ 1.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon husk 1.6 ~ 1.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon warden 4.5 ~ 5 {NoAI:1b,PersistenceRequired:1b,Rotation:[150f,0f]}");
            cmd("summon cow -4.5 ~ 4 {NoAI:1b,Rotation:[120f,0f]}");
        });

        // 5) fill every mob with stuck darts
        step(20, "darts_added", () -> {
            // a constant seed for the whole run: the random scatter is the same
            // every time
            cmd("fwip debug seed 20260930");
            for (String type : List.of("villager", "pillager", "husk", "warden", "cow")) {
                // Commands run as the player, so sort=nearest with limit=1 picks the one summoned
                // mob of each type.
                cmd("fwip dart stuck max @e[type=" + type + ",limit=1,sort=nearest]");
            }
            // a sleeping husk, and a dart mid-air
            cmd("effect give @e[type=husk,limit=1,sort=nearest] fwip:sleepy_dart_asleep 100000 0");
            cmd("summon fwip:dart 0.8 ~3 -0.5 {Motion:[0.0,-0.6,0.2]}");
            quiet(); // keeps the command messages out of later captures
        });

        // 6) every villager speaks
        step(40, "scene", () -> {
            diag();
            // Runs on the integrated server thread through execute, so the speech may land after
            // this tick.
            server(s -> {
                for (Entity e : s.overworld().getAllEntities())
                    if (e instanceof Villager v)
                        Speech.say(v,
                                Component.literal(
                                        "Hrmm! Who keeps throwing these little darts at me?"));
            });
            quiet();
        });
        step(30, "speech_typed", ClientSelfTest::quiet);

        // 7) the pillager pulls on a dart
        step(2, "pull_start", () -> cmd("fwip dart pull @e[type=pillager,limit=1,sort=nearest]"));
        // These short delays spread screenshots across the pull animation. Each screenshot is
        // named after the step that set up its frame.
        step(4, "pull_reach", ClientSelfTest::diag);
        step(5, "pull_grip", ClientSelfTest::diag);
        step(6, "pull_jerk", ClientSelfTest::diag);

        // 8) the warden pulls on a dart
        step(6, "pull_hold", () -> cmd("fwip dart pull @e[type=warden,limit=1,sort=nearest]"));
        step(4, "warden_swipe", ClientSelfTest::diag);
        step(20, "closeup", () -> cmd("tp @s 0 ~ -0.4 0 12"));
        // side view, at head height
        step(20, "closeup_side", () -> cmd("tp @s 2.2 ~ 1.5 90 12"));

        // 9) the debug overlay, on and off
        step(20, "overlay_on", () -> {
            cmd("tp @s 0 ~ -2 0 8");
            // The same command toggles, so overlay_off sends it again to turn the overlay off.
            cmd("fwip debug overlay");
        });
        step(20, "overlay_off", () -> {
            cmd("fwip debug overlay");
            diag();
        });

        // 10) the player gets darts, a blowgun and ammo
        step(10, "player_darts", () -> {
            // the player's own body gets darts too
            cmd("fwip dart stuck max @s");
            cmd("item replace entity @s weapon.mainhand with fwip:blowgun");
            cmd("give @s fwip:plain_dart 16");
            quiet();
        });

        // 11) third person, from behind and then from the front
        step(20, "third_person", () -> mc().options.setCameraType(
                CameraType.THIRD_PERSON_BACK));
        step(10, "third_person_front", () -> {
            cmd("tp @s 0 ~ -4 180 10");
            mc().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        });

        // 12) the long-breath charge: start using the blowgun, watch the charge
        //     build, then release it
        step(10, "long_breath_start", () -> {
            mc().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Stays "not tried" when the main hand holds no blowgun, for example if the item
            // command was dropped.
            Object result = "not tried";
            if (mc().player != null && mc().player.getMainHandItem().getItem()
                    instanceof BlowgunItem) {
                // hold the use key as in play, so the item keeps being used
                mc().options.keyUse.setDown(true);
                result = mc().gameMode.useItem(mc().player,
                        InteractionHand.MAIN_HAND);
            }
            log("blowgun use started: " + (mc().player != null && mc().player.isUsingItem())
                    + " (main hand " + (mc().player == null ? "-" : mc().player.getMainHandItem())
                    + ", result " + result + ")");
        });
        step(25, "long_breath_full", () -> log("still using: "
                + (mc().player != null && mc().player.isUsingItem())
                + ", ticks " + (mc().player == null ? 0 : mc().player.getTicksUsingItem())));
        step(10, "long_breath_first_person", () -> {
            mc().options.setCameraType(CameraType.FIRST_PERSON);
        });
        step(10, "fired", () -> {
            // key up, then release the use; back to first person for the gallery
            mc().options.keyUse.setDown(false);
            // The key is released first, so the use is not started again. releaseUsingItem is
            // called only if a use is actually in progress.
            if (mc().player != null && mc().player.isUsingItem()) {
                mc().gameMode.releaseUsingItem(mc().player);
            }
            mc().options.setCameraType(CameraType.FIRST_PERSON);
        });
        step(10, "gallery_setup", ClientSelfTest::gallery);
        // the gallery is captured behind a screen that draws no background
        step(60, "dart_gallery", () -> {
            // a clean frame for the gallery: no chat, no toasts
            quiet();
            // hide the HUD for the capture
            if (!mc().gui.hud.isHidden()) {
                // Toggled only when visible, since a second toggle would show the HUD again.
                mc().gui.hud.toggle();
            }
            // Keeps the game on a screen for the following captures while the world stays visible
            // behind it.
            mc().gui.setScreen(new FreezeScreen());
        });
        // the same view with the legacy dart atlas
        step(10, "dart_gallery_legacy", () -> DartAtlas.setDevLegacy(true));
        // move closer to the gallery
        step(4, "gallery_move", () -> {
            // The legacy atlas is switched on for exactly one step and switched off before
            // anything else here.
            DartAtlas.setDevLegacy(false);
            mc().gui.setScreen(null); // close the freeze screen so the teleport goes through
            cmd("tp @s 0 ~ -15.3 180 6");
        });
        step(20, "dart_gallery_close", () -> mc().gui.setScreen(new FreezeScreen()));
        step(10, "dart_gallery_close_legacy", () -> DartAtlas.setDevLegacy(true));
        // the dart atlas must stay in step through a real resource pack reload
        step(4, "pack_on", () -> {
            DartAtlas.setDevLegacy(false);
            mc().gui.setScreen(null);
            // If packOn returns early after an IOException, packReload stays null and the
            // following gate never opens, so the walk waits there.
            packOn();
        });
        // wait for the pack reload to finish, then check the atlas again
        stepWhen(() -> packReload != null && packReload.isDone() && mc().gui.overlay() == null,
                40, "dart_gallery_pack", () -> atlasCheck("after a resource pack reload"));
        // restore the HUD before the exit
        step(10, "gallery_end", () -> {
            if (mc().gui.hud.isHidden()) mc().gui.hud.toggle();
        });

        step(20, "done", () -> {
            log("PASS: every step ran");
            // No screenshot is ever taken for "done", because shots are taken when the next step
            // starts.
            mc().stop(); // a finished self-test should not leave a game open
        });
    }

    /** Three villagers with six stuck darts each, plus a set of flying darts. */
    private static void gallery() {
        cmd("fwip dart stuck clear @s");
        cmd("tp @s 0 ~ -14 180 14");
        String[][] stuck = {
                {"plain_dart", "poison_dart", "sleepy_dart", "frost_dart", "feather_dart", "chicken_dart"},
                {"glass_dart", "bubble_dart", "amber_dart", "phase_dart", "hiccup_dart", "ink_dart"},
                {"glow_dart", "firefly_dart", "magnet_dart", "anchor_dart", "confetti_dart", "cobweb_dart"}};
        String[] parts = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
        // Villagers land at x -2, 0 and 2 (-2.0 + v * 2.0), one per row of the table.
        for (int v = 0; v < stuck.length; v++) {
            // A per-villager tag makes each stuck add hit exactly one villager.
            String tag = "fwip_gallery_" + v;
            cmd(String.format(Locale.ROOT,
                    "summon villager %.1f ~ -19 {NoAI:1b,PersistenceRequired:1b,Invulnerable:1b,Silent:1b,Rotation:[0f,0f],Tags:[\"%s\"]}",
                    -2.0 + v * 2.0, tag));
            // Every row must have parts.length entries, or stuck[v][i] throws.
            for (int i = 0; i < parts.length; i++) {
                // Odd indices (body, right_arm, right_leg) get the barbed flag true.
                cmd("fwip dart stuck add @e[tag=" + tag + ",limit=1] " + stuck[v][i] + " " + parts[i] + " " + (i % 2 == 1));
            }
        }
        String[] flying = {"plain_dart", "glass_dart", "amber_dart", "phase_dart", "poison_dart", "sleepy_dart"};
        for (int i = 0; i < flying.length; i++) {
            // two darts per type at different heights, plain and barbed
            for (int b = 0; b < 2; b++) {
                // i = 0..5 gives x -2.5..2.5. b = 0 and 1 give heights 1.2 and 1.7, unbarbed and
                // barbed. NoGravity with near-zero motion keeps each dart hanging where it was
                // summoned.
                cmd(String.format(Locale.ROOT,
                        "summon fwip:dart %.1f ~%.1f -16.5 {NoGravity:1b,Motion:[0.0001d,0.0d,0.0d],Rotation:[90f,0f],fwip_type:\"%s\",fwip_barbed:%s}",
                        -2.5 + i, 1.2 + b * 0.5, flying[i], b == 1 ? "1b" : "0b"));
            }
        }
        // two darts falling straight down
        cmd("summon fwip:dart -0.5 ~1.5 -17.5 {Motion:[0.0d,-1.0d,0.0d],Rotation:[0f,-90f],fwip_type:\"plain_dart\",fwip_barbed:1b}");
        cmd("summon fwip:dart 0.5 ~1.5 -17.5 {Motion:[0.0d,-1.0d,0.0d],Rotation:[0f,-90f],fwip_type:\"glass_dart\"}");
        quiet(); // keeps the command messages out of the capture
    }

    /** A screen that draws no background, so the scene behind it stays in view for captures. */
    private static final class FreezeScreen extends Screen {
        FreezeScreen() {
            super(Component.literal(
                    "Fwip self-test: paused for a comparison"));
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics,
                                      int mouseX, int mouseY, float partialTick) {
            // no background: the live scene around the screen is what gets captured
        }
    }

    /** The resource reload started by {@link #packOn()}; null until then. */
    private static @Nullable CompletableFuture<Void> packReload;

    /**
     * Writes a minimal resource pack that draws the plain dart with the poison
     * dart's texture, selects it and reloads the resources.
     */
    private static void packOn() {
        Minecraft mc = mc();
        // The view is reset so the captures before and after the reload can be compared.
        cmd("tp @s 0 ~ -14 180 14"); // the same wide view the pre-pack gallery used
        try {
            Path root = mc.gameDirectory.toPath()
                    .resolve("resourcepacks").resolve(TEST_PACK);
            Path texture = root.resolve(
                    "assets/fwip/textures/entity/dart/plain_dart.png");
            // The folder name is fixed, so each run rewrites the same pack.
            Files.createDirectories(texture.getParent());
            Files.writeString(root.resolve("pack.mcmeta"),
                    "{\"pack\":{\"description\":\"Fwip self-test: the Plain Dart drawn with the Poison Dart texture\","
                            + "\"min_format\":97,\"max_format\":121}}");
            // The source texture is read through the live resource manager, and REPLACE_EXISTING
            // lets a rerun overwrite an earlier copy.
            try (InputStream in = mc.getResourceManager()
                    .open(Fwip.id("textures/entity/dart/poison_dart.png"))) {
                Files.copy(in, texture,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log("FAIL: could not write the test pack: " + e);
            return;
        }
        PackRepository packs =
                mc.getResourcePackRepository();
        // Rescanning is required before the newly written folder can be found by addPack under its
        // "file/" id.
        packs.reload();
        log("test pack selected: " + packs.addPack("file/" + TEST_PACK));
        // The gate on dart_gallery_pack polls this future.
        packReload = mc.reloadResourcePacks();
    }

    private static final String TEST_PACK = "fwip_selftest_pack";

    /**
     * Logs whether the plain dart's live atlas sprite is stitched (not the
     * missing texture) and whether its model UVs lie inside that sprite.
     */
    private static void atlasCheck(String when) {
        log("dart atlas (" + when + "): " + DartAtlas.report());
        TextureAtlasSprite live = mc()
                .getAtlasManager()
                .getAtlasOrThrow(DartAtlas.ATLAS)
                .getSprite(Fwip.id("entity/dart/plain_dart"));
        // A sprite that resolved to the missing texture counts as not stitched.
        boolean stitched = !live.contents().name().equals(
                MissingTextureAtlasSprite.getLocation());
        // The array is read as u0, v0, u1, v1: indices 0 and 2 are U, and 1 and 3 are V.
        float[] uv = DartModels.get(
                DartTypes.PLAIN, false).model().uvBounds();
        // The tolerance absorbs float rounding. With a sprite starting at U 0.25, a model u0 of
        // 0.2499995 still passes.
        float e = 1e-6f;
        boolean inside = uv[0] >= live.getU0() - e && uv[2] <= live.getU1() + e
                && uv[1] >= live.getV0() - e && uv[3] <= live.getV1() + e;
        log(String.format(Locale.ROOT,
                "%s: plain dart model UVs %.5f..%.5f x %.5f..%.5f, live atlas sprite %.5f..%.5f x %.5f..%.5f (%s)",
                stitched && inside ? "PASS" : "FAIL",
                uv[0], uv[2], uv[1], uv[3],
                live.getU0(), live.getU1(), live.getV0(), live.getV1(), when));
    }

    private static void diag() {
        if (mc().level == null) return;
        for (Entity e : mc().level.entitiesForRendering()) {
            // Players and entities with no fwip client state are skipped.
            if (!(e instanceof LivingEntity)
                    || e instanceof Player
                    || !ClientState.hasAny(e.getId())) continue;
            EntityVisual v = ClientVisuals.get(e.getId());
            log(String.format(Locale.ROOT, "%s #%d stuck=%d visuals=%s pull=%s sleep=%s held=%s",
                    e.getType().getDescriptionId(), e.getId(),
                    ClientState.stuck(e.getId()).size(),
                    ClientState.visualsById(e.getId()),
                    ClientState.pullOf(e.getId()),
                    v == null ? "no visual" : String.format(Locale.ROOT, "%.2f", v.sleepAmount()),
                    v == null ? null : v.held));
        }
    }

    /** Empty the vanilla chat and the toasts. */
    private static void quiet() {
        mc().gui.hud.getChat().clearMessages(false);
        mc().gui.toastManager().clear();
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void config(Consumer<FwipConfigScreen> action) {
        Screen s = Minecraft.getInstance().gui.screen();
        // Any other screen, including none, only logs, so a misdirected step does not throw.
        if (s instanceof FwipConfigScreen c) action.accept(c);
        else log("expected the config screen, found " + (s == null ? "none" : s.getClass().getName()));
    }
    private static void cmd(String command) {
        Minecraft.getInstance();
        // Commands are silently dropped while there is no player, such as outside a world.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    private static void server(Consumer<IntegratedServer> action) {
        IntegratedServer s = Minecraft.getInstance().getSingleplayerServer();
        // Does nothing when there is no integrated server.
        if (s != null) s.execute(() -> action.accept(s));
    }

    // --- sequencing ---------------------------------------------------------

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action));
    }

    /**
     * A step that waits for a condition: a no-op step gated on the condition,
     * then the real action as its own step right after.
     */
    private static void stepWhen(BooleanSupplier condition, int delay, String name, Runnable action) {
        // the condition is the step: the delay matters only AFTER it holds
        STEPS.add(new Step(delay, name, () -> {
        }));
        // The gate is keyed to the index of the no-op step just added.
        GATES.put(STEPS.size() - 1, condition);
        // With delay 0 this step runs on the tick after the gated step, clamped to one tick in
        // tick().
        STEPS.add(new Step(0, name + "_ready", action));
    }

    /** stepWhen conditions, by step index; absent means the delay alone runs it. */
    private static final Map<Integer, BooleanSupplier> GATES =
            new HashMap<>();

    private static void tick(Minecraft mc) {
        if (!armed) return;
        // 1) get to the title screen; a screen that holds for over 100 ticks
        //    outside a world is left for the title screen
        if (index < 0) {
            // The first step's delay is not clamped.
            if (mc().gui.screen() instanceof TitleScreen) {
                index = 0;
                wait = STEPS.get(0).delay();
            } else if (mc().level == null && mc().gui.screen() != null && ++preTitle > 100) {
                log("leaving " + mc().gui.screen().getClass().getSimpleName()
                        + " for the title screen");
                mc().gui.setScreen(new TitleScreen());
            }
            return;
        }
        // 2) the steps: the gate first, then the delay
        if (index >= STEPS.size()) return;
        BooleanSupplier g = GATES.get(index);
        // The gate is checked before the countdown, so a gated step's delay starts only once its
        // condition holds.
        if (g != null && !g.getAsBoolean()) return;
        // A delay of d runs the step on the d-th tick after waiting begins.
        if (--wait > 0) return;
        Step s = STEPS.get(index);
        // capture the previous step's result before running this one
        if (index > 0) shot(STEPS.get(index - 1).name());
        // A failing step is logged and the index still advances, so the walk continues.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException e) {
            Fwip.LOGGER.error("[fwip selftest] step {} failed", s.name(), e);
        }
        index++;
        // A zero delay still waits one tick, so the action gets at least one frame before its
        // screenshot.
        if (index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    /** A window screenshot with a plain name, using Minecraft's own helper. */
    private static void shot(String name) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // The file goes under the game directory. The empty callback discards the result
            // message.
            Screenshot.grab(mc.gameDirectory,
                    "fwip_selftest_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, c -> {
                    });
        } catch (RuntimeException e) {
            // a failed shot must not abort the whole walk
            Fwip.LOGGER.warn("[fwip selftest] screenshot {} failed: {}", name, e.toString());
        }
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip selftest] {}", s);
    }
}
