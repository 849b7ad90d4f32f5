// Stand-in for Minecraft's Options: only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.lwjgl.sdl.SDLScancode;

/** The client's settings and key bindings, saved as key:value lines in options.txt. */
public class Options {
    private final File optionsFile;
    public final KeyMapping keyUp = key("key.forward", SDLScancode.SDL_SCANCODE_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", SDLScancode.SDL_SCANCODE_A, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = key("key.back", SDLScancode.SDL_SCANCODE_S, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = key("key.right", SDLScancode.SDL_SCANCODE_D, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", SDLScancode.SDL_SCANCODE_SPACE, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", SDLScancode.SDL_SCANCODE_LSHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = key("key.inventory", SDLScancode.SDL_SCANCODE_E,
            KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0,
            KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1,
            KeyMapping.Category.GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean onboardAccessibility = true;
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>("ao", true);
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>("cutoutLeaves", true);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>("operatorItemsTab", false);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Unlike Minecraft, whose constructor reads options.txt back in, this stub never loads the
     * file, so every option starts at the defaults above.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) {
            this.keyHotbarSlots[i] = key("key.hotbar." + (i + 1), SDLScancode.SDL_SCANCODE_1 + i,
                    KeyMapping.Category.INVENTORY);
        }
    }

    private static KeyMapping key(String name, int scancode, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, scancode, category);
    }

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return this.ambientOcclusion;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return this.cutoutLeaves;
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return this.operatorItemsTab;
    }

    public OptionInstance<ParticleStatus> particles() {
        return this.particles;
    }

    public OptionInstance<Integer> fov() {
        return this.fov;
    }

    /**
     * Minecraft caps this by a render distance the server sends; the stub returns the option as it
     * stands.
     */
    public int getEffectiveRenderDistance() {
        return this.renderDistance.get();
    }

    /** What the server is told of these settings: the render distance and particles; the rest as by default. */
    public ClientInformation buildPlayerInformation() {
        ClientInformation d = ClientInformation.createDefault();
        return new ClientInformation(d.language(), getEffectiveRenderDistance(), d.chatVisibility(), d.chatColors(),
                d.modelCustomisation(), d.mainHand(), d.textFilteringEnabled(), d.allowsListing(), particles().get());
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Particles are not in this list, so they are never written, unlike Minecraft, which saves
        // them with the rest.
        for (OptionInstance<?> o : List.of(this.ambientOcclusion, this.cutoutLeaves, this.operatorItemsTab, this.fov,
                this.renderDistance)) {
            lines.add(o.toString());
        }
        lines.add("onboardAccessibility:" + this.onboardAccessibility);
        lines.add("pauseOnLostFocus:" + this.pauseOnLostFocus);
        lines.add("perspective:" + this.cameraType.ordinal());
        for (KeyMapping k : KeyMapping.all()) lines.add(k.getName() + ":" + k.saveString());
        try {
            Files.write(this.optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is thrown here, whereas Minecraft logs a failed save and carries on.
            throw new UncheckedIOException(e);
        }
    }
}
