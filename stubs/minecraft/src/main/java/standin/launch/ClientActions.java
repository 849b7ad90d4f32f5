// Stand-in launcher, shared by the three loaders: the console's lines for the client's keys, screens and frames.
package standin.launch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The {@code !} lines that reach the client itself (README, Start): its keys, its screen's buttons and fields, a
 * drawn frame, the mods list's config button. Each does what the client's keyboard and mouse handlers do with the
 * player's press or click; after each flush, the client's screen is printed when it changed (its class and title,
 * its buttons and fields).
 */
final class ClientActions {
    private final Console console;
    /** What the screen printout last showed, so an unchanged screen is printed again only after an action. */
    private String shown = "";
    /** A client action ran: the screen is printed at the flush after the tick that follows it (as it then is). */
    private boolean acted;
    private boolean due;
    /** The screen at the last client tick and at the last printout; what screens came and went between printouts. */
    private Screen ticked;
    private Screen printed;
    private final List<String> passed = new ArrayList<>();

    private ClientActions(Console console) {
        this.console = console;
    }

    static void register(Console console) {
        ClientActions actions = new ClientActions(console);
        console.action("key", actions.acting(actions::key));
        console.action("button", actions.acting(actions::button));
        console.action("type", actions.acting(actions::type));
        console.action("esc", actions.acting(args -> actions.esc()));
        console.action("frame", args -> actions.frame());
        console.action("modconfig", actions.acting(actions::modConfig));
        console.action("scroll", actions.acting(actions::scroll));
        if (console.minecraft() != null) {
            // The screen the client starts on (its title screen) goes unprinted, as the README tells of it.
            actions.ticked = actions.printed = console.minecraft().gui.screen();
            // Minecraft's render loop draws a frame after each tick.
            console.afterClientTick(actions::draw);
            console.afterClientTick(actions::noteScreen);
            console.watch(actions::printScreen);
        }
    }

    /** The action, after which the open screen is printed whether or not it changed. */
    private Console.Action acting(Console.Action action) {
        return args -> {
            client();
            acted = true;
            action.run(args);
        };
    }

    private Minecraft client() {
        Minecraft minecraft = console.minecraft();
        if (minecraft == null) throw new IllegalArgumentException("there is no client (start with --client)");
        return minecraft;
    }

    private Screen screen() {
        Screen screen = client().gui.screen();
        if (screen == null) throw new IllegalArgumentException("No screen is open");
        return screen;
    }

    /**
     * {@code !key NAME [TICKS|down|up]}: the key of the named key mapping (its full name or the part after the last
     * dot; the mods' keys and the game's own, such as use) goes down, as the keyboard sends it: the mapping counts a
     * click and is held for TICKS ticks (default 1), then let go; {@code down} keeps it held across the lines that
     * follow, until {@code up}.
     */
    private void key(List<String> args) {
        String usage = "!key NAME [TICKS|down|up]";
        if (args.isEmpty() || args.size() > 2) throw new IllegalArgumentException(usage);
        String how = args.size() == 2 ? args.get(1) : "1";
        int ticks = 0;
        if (!how.equals("down") && !how.equals("up")) {
            try {
                ticks = Integer.parseInt(how);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(usage);
            }
            if (ticks < 1) throw new IllegalArgumentException(usage);
        }
        List<KeyMapping> mappings = keyMappings();
        KeyMapping mapping = null;
        for (KeyMapping m : mappings) {
            if (m.getName().equals(args.get(0)) || m.getName().endsWith("." + args.get(0))) mapping = m;
        }
        if (mapping == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping m : mappings) names.add(m.getName().substring(m.getName().lastIndexOf('.') + 1));
            throw new IllegalArgumentException("No key mapping " + args.get(0) + " (the controls have: "
                    + String.join(", ", names) + ")");
        }
        InputConstants.Key key = InputConstants.getKey(mapping.saveString());
        if (how.equals("up")) {
            KeyMapping.set(key, false);
            console.print("Let go of " + mapping.getName());
            return;
        }
        KeyMapping.set(key, true);
        KeyMapping.click(key);
        if (how.equals("down")) {
            console.print("Holding " + mapping.getName() + " (" + key.getName() + ") down");
            return;
        }
        console.print("Pressed " + mapping.getName() + " (" + key.getName() + ")");
        console.tick(ticks);
        KeyMapping.set(key, false);
        console.print("Let go of " + mapping.getName() + " after " + ticks + (ticks == 1 ? " tick" : " ticks"));
    }

    /** The controls: the game's own keys, then those the loader added. */
    private List<KeyMapping> keyMappings() {
        var options = client().options;
        List<KeyMapping> mappings = new ArrayList<>(List.of(options.keyUp, options.keyLeft, options.keyDown,
                options.keyRight, options.keyJump, options.keyShift, options.keyInventory, options.keyAttack,
                options.keyUse));
        mappings.addAll(List.of(options.keyHotbarSlots));
        mappings.addAll(console.hooks().keyMappings());
        return mappings;
    }

    /**
     * {@code !scroll N}: turns the mouse wheel N notches (up is positive), as the mouse hands it to the game: the
     * open screen scrolls, or in play the hotbar selection moves unless a mod takes the turn.
     */
    private void scroll(List<String> args) {
        String usage = "!scroll N (notches, up is positive)";
        if (args.size() != 1) throw new IllegalArgumentException(usage);
        int notches;
        try {
            notches = Integer.parseInt(args.get(0));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(usage);
        }
        Minecraft minecraft = client();
        minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0.0, notches);
        console.print("Scrolled " + notches + (Math.abs(notches) == 1 ? " notch" : " notches")
                + (minecraft.player == null || minecraft.gui.screen() != null ? ""
                : "; hotbar slot " + minecraft.player.getInventory().getSelectedSlot()));
    }

    /**
     * {@code !button LABEL}: clicks the open screen's button with that label; where no button has it, the label
     * the screen draws (a tab, a switch's value) is clicked where it is drawn, as the player clicks what they read.
     */
    private void button(List<String> args) {
        if (args.isEmpty()) throw new IllegalArgumentException("!button LABEL");
        String label = String.join(" ", args);
        Screen screen = screen();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button.visible && label(button).equalsIgnoreCase(label)) {
                if (!button.active) throw new IllegalArgumentException("The button " + label + " is inactive");
                click(screen, button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
                console.print("Pressed [" + label(button) + "]");
                return;
            }
        }
        for (GuiGraphicsExtractor.Drawn drawn : draw(screen).drawn()) {
            if (drawn.kind().equals("text") && drawn.what().strip().equalsIgnoreCase(label)) {
                int x = drawn.x() + client().font.width(drawn.what()) / 2;
                click(screen, x, drawn.y() + 4);
                console.print("Clicked \"" + drawn.what().strip() + "\" at " + x + " " + (drawn.y() + 4));
                return;
            }
        }
        throw new IllegalArgumentException("No button or text " + label + " on the screen (buttons: "
                + String.join(", ", buttons(screen)) + ")");
    }

    /** A press of the left button at the point, and its release, as the mouse handler hands them to the screen. */
    private static void click(Screen screen, double x, double y) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /**
     * {@code !type FIELD TEXT}: clicks the screen's field with that label, selects what it holds, types the text over
     * it and presses Enter.
     */
    private void type(List<String> args) {
        String usage = "!type FIELD TEXT";
        if (args.size() < 2) throw new IllegalArgumentException(usage);
        Screen screen = screen();
        // The field's label may have spaces: the longest run of first words that names a field.
        for (int n = args.size() - 1; n >= 1; n--) {
            String label = String.join(" ", args.subList(0, n));
            for (GuiEventListener child : screen.children()) {
                if (child instanceof EditBox box && box.visible && label(box).equalsIgnoreCase(label)) {
                    String text = String.join(" ", args.subList(n, args.size()));
                    click(screen, box.getX() + box.getWidth() / 2.0, box.getY() + box.getHeight() / 2.0);
                    screen.keyPressed(new KeyEvent(SDLScancode.SDL_SCANCODE_A, 0, SDLKeycode.SDL_KMOD_CTRL));
                    text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, 0)));
                    screen.keyPressed(new KeyEvent(SDLScancode.SDL_SCANCODE_RETURN, 0, 0));
                    console.print("Typed \"" + text + "\" into " + label(box) + " and pressed Enter");
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No field " + args.get(0) + " on the screen (fields: "
                + String.join(", ", fields(screen)) + ")");
    }

    /** {@code !esc}: the Escape key, as the open screen gets it; in play it opens the game menu. */
    private void esc() {
        Minecraft minecraft = client();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            minecraft.pauseGame(false);
            console.print("Pressed Escape in play");
            return;
        }
        screen.keyPressed(new KeyEvent(SDLScancode.SDL_SCANCODE_ESCAPE, 0, 0));
        console.print("Pressed Escape on " + screen.getClass().getSimpleName());
    }

    /**
     * {@code !modconfig [MODID]}: the config button of the mod (default fwip) in the loader's mods list opens the
     * mod's config screen, over the screen open now.
     */
    private void modConfig(List<String> args) {
        if (args.size() > 1) throw new IllegalArgumentException("!modconfig [MODID]");
        String modId = args.isEmpty() ? "fwip" : args.get(0);
        Minecraft minecraft = client();
        Screen parent = minecraft.gui.screen();
        Screen config = console.hooks().modConfigScreen(minecraft, modId, parent);
        if (config == null) {
            throw new IllegalArgumentException("The mods list has no config button for " + modId
                    + " (on Fabric the mods list is Mod Menu's: --mods modmenu)");
        }
        minecraft.gui.setScreen(config);
        console.print("Pressed the mods list's config button for " + modId);
    }

    /** What one frame drew: per entity and per block entity what it submitted, then each part of the GUI drawn. */
    private record Frame(List<LevelRenderer.EntitySubmits> entities,
            List<LevelRenderer.BlockEntitySubmits> blockEntities, Map<String, List<GuiGraphicsExtractor.Drawn>> gui) {
    }

    /**
     * One frame of the client, as Minecraft's render loop draws one after each tick: in a level, the level pass (the
     * camera, the first-person hands, the entities and block entities in view); then the open screen, or else the HUD
     * with every layer the loader has (vanilla's where the loader leaves it).
     */
    private Frame draw() {
        Minecraft minecraft = client();
        Screen screen = minecraft.gui.screen();
        Map<String, List<GuiGraphicsExtractor.Drawn>> gui = new LinkedHashMap<>();
        if (minecraft.level != null) minecraft.gameRenderer.renderLevel(minecraft.getDeltaTracker());
        if (screen != null) {
            gui.put("Screen " + screen.getClass().getSimpleName(), draw(screen).drawn());
        } else {
            DeltaTracker delta = minecraft.getDeltaTracker();
            GuiGraphicsExtractor graphics = graphics();
            Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers =
                    new LinkedHashMap<>(console.hooks().hudLayers());
            boolean vanilla = false;
            if (layers.isEmpty()) layers.put(Identifier.withDefaultNamespace("hud"), null);
            for (Map.Entry<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layer : layers.entrySet()) {
                int from = graphics.drawn().size();
                if (layer.getValue() == null) {
                    if (vanilla) continue;
                    vanilla = true;
                    minecraft.gui.hud.extractRenderState(graphics, delta, minecraft.player);
                    gui.put("HUD (vanilla)", List.copyOf(graphics.drawn().subList(from, graphics.drawn().size())));
                } else {
                    layer.getValue().accept(graphics, delta);
                    gui.put("HUD layer " + layer.getKey(),
                            List.copyOf(graphics.drawn().subList(from, graphics.drawn().size())));
                }
            }
        }
        return minecraft.level == null ? new Frame(List.of(), List.of(), gui) : new Frame(
                minecraft.levelRenderer.entitySubmits(), minecraft.levelRenderer.blockEntitySubmits(), gui);
    }

    /** {@code !frame}: draws one frame of the client and prints what each part of it drew. */
    private void frame() {
        Frame frame = draw();
        List<String> lines = new ArrayList<>();
        if (client().level != null) view(lines, client().gameRenderer);
        for (LevelRenderer.EntitySubmits entity : frame.entities()) {
            EntityRenderState state = entity.state();
            submits(lines, String.format(java.util.Locale.ROOT, "Entity %s at %.1f %.1f %.1f:",
                    state.entityType == null ? "?" : state.entityType.getDescription().getString(), state.x, state.y,
                    state.z), entity.nodes());
        }
        for (LevelRenderer.BlockEntitySubmits blockEntity : frame.blockEntities()) {
            var pos = blockEntity.state().blockPos;
            submits(lines, "Block entity " + blockEntity.state().blockState.getBlock().getName().getString() + " at "
                    + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ":", blockEntity.nodes());
        }
        frame.gui().forEach((title, drawn) -> section(lines, title, drawn));
        if (lines.isEmpty()) lines.add("Frame: nothing drawn");
        for (String line : lines) console.print(line);
    }

    /**
     * The frame's camera (position, yaw, pitch, roll) and, when drawn, the first-person hands: each item or bare arm
     * with the pose it was drawn with (its offset and its turn about x, y and z, in degrees).
     */
    private static void view(List<String> lines, GameRenderer renderer) {
        Camera camera = renderer.mainCamera();
        if (!camera.isInitialized()) return;
        Vec3 at = camera.position();
        lines.add(String.format(java.util.Locale.ROOT, "Camera at %.2f %.2f %.2f: yaw %.1f, pitch %.1f, roll %.1f",
                at.x, at.y, at.z, camera.yRot(), camera.xRot(), camera.roll()));
        List<String> hands = new ArrayList<>();
        for (SubmitNodeStorage.Node node : renderer.handsSubmits()) {
            Matrix4f pose = node.pose().pose();
            Vector3f offset = pose.getTranslation(new Vector3f());
            Vector3f turn = pose.getNormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
            hands.add(String.format(java.util.Locale.ROOT, "%s at %.2f %.2f %.2f turned %.1f %.1f %.1f",
                    node.payload() instanceof ItemStack stack ? stack.getHoverName().getString() : "bare arm",
                    offset.x, offset.y, offset.z, Math.toDegrees(turn.x), Math.toDegrees(turn.y),
                    Math.toDegrees(turn.z)));
        }
        if (!hands.isEmpty()) lines.add("First-person hands drawn: " + String.join(", ", hands));
    }

    /**
     * What a renderer submitted, under its title: each name tag and text, in the order submitted, then the models (and
     * model parts), items and pieces of custom geometry, counted.
     */
    private static void submits(List<String> lines, String title, List<SubmitNodeStorage.Node> nodes) {
        lines.add(title);
        int models = 0;
        int items = 0;
        int geometry = 0;
        for (SubmitNodeStorage.Node node : nodes) {
            switch (node.payload()) {
                case Component name -> lines.add("  name tag \"" + name.getString() + "\"");
                case FormattedCharSequence text -> {
                    StringBuilder chars = new StringBuilder();
                    text.accept((index, style, codepoint) -> {
                        chars.appendCodePoint(codepoint);
                        return true;
                    });
                    lines.add("  text \"" + chars + "\"");
                }
                case ModelFeatureRenderer.Submit<?> model -> models++;
                case ModelPart part -> models++;
                case ItemStack stack -> items++;
                case SubmitNodeCollector.CustomGeometryRenderer custom -> geometry++;
                default -> {
                }
            }
        }
        lines.add("  models " + models + ", items " + items + ", custom geometry " + geometry);
    }

    private GuiGraphicsExtractor graphics() {
        var window = client().getWindow();
        return new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The screen drawn once, the mouse off it. */
    private GuiGraphicsExtractor draw(Screen screen) {
        GuiGraphicsExtractor graphics = graphics();
        screen.extractRenderState(graphics, -1, -1, client().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        return graphics;
    }

    /** What a part of the frame drew: each text and item where it went, then the sprites and textures, counted. */
    private static void section(List<String> lines, String title, List<GuiGraphicsExtractor.Drawn> drawn) {
        if (drawn.isEmpty()) return;
        lines.add(title + ":");
        Map<String, Integer> pictures = new LinkedHashMap<>();
        for (GuiGraphicsExtractor.Drawn d : drawn) {
            switch (d.kind()) {
                case "text" -> lines.add("  text \"" + d.what() + "\" at " + d.x() + " " + d.y());
                case "item" -> lines.add("  item " + d.stack().getCount() + " " + d.stack().getHoverName().getString()
                        + " at " + d.x() + " " + d.y());
                default -> pictures.merge(d.kind() + " " + d.what() + (d.color() == -1 ? ""
                        : String.format(java.util.Locale.ROOT, " tinted %08x", d.color())), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> e : pictures.entrySet()) {
            lines.add("  " + e.getKey() + (e.getValue() > 1 ? " x" + e.getValue() : ""));
        }
    }

    /** After each client tick: a screen that has gone since the last tick, unprinted, is kept for the printout. */
    private void noteScreen() {
        Screen screen = console.minecraft().gui.screen();
        if (screen == ticked) return;
        if (ticked != null && ticked != printed) passed.addAll(screenLines(ticked));
        ticked = screen;
    }

    /** Prints the client's screen: after a client action, or when it changed (first those that came and went). */
    private void printScreen() {
        if (acted) {
            acted = false;
            due = true;
            return;
        }
        if (!passed.isEmpty()) {
            for (String line : passed) console.print(line);
            passed.clear();
            shown = "(gone)";
        }
        Screen screen = console.minecraft().gui.screen();
        List<String> lines = screen == null ? List.of() : screenLines(screen);
        String now = String.join("\n", lines);
        if (!now.equals(shown) || due && screen != null) {
            if (lines.isEmpty() && !shown.isEmpty()) console.print("(the screen closed)");
            for (String line : lines) console.print(line);
        }
        shown = now;
        printed = screen;
        due = false;
    }

    private static List<String> screenLines(Screen screen) {
        List<String> lines = new ArrayList<>();
        lines.add("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""
                + (screen instanceof AbstractContainerScreen<?> ? ", the open menu's screen" : ""));
        List<String> buttons = buttons(screen);
        if (!buttons.isEmpty()) lines.add("  buttons: " + String.join(", ", buttons));
        List<String> fields = fields(screen);
        if (!fields.isEmpty()) lines.add("  fields: " + String.join(", ", fields));
        return lines;
    }

    private static List<String> buttons(Screen screen) {
        List<String> out = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button.visible) {
                out.add("[" + label(button) + "]" + (button.active ? "" : " (inactive)"));
            }
        }
        return out;
    }

    private static List<String> fields(Screen screen) {
        List<String> out = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box && box.visible) out.add(label(box) + " \"" + box.getValue() + "\"");
        }
        return out;
    }

    /** A widget's label: its message (an icon button's shows as its tooltip). */
    private static String label(AbstractWidget widget) {
        return widget.getMessage().getString();
    }
}
