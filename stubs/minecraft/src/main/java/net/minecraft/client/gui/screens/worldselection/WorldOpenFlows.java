// Stand-in for Minecraft's WorldOpenFlows: only what this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import org.jspecify.annotations.Nullable;

/** Creating and opening single-player worlds: each request is recorded for the launcher to act on. */
public class WorldOpenFlows {
    public static final List<Request> REQUESTS = new ArrayList<>();
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, ?> dimensions, @Nullable Screen parent) {
        REQUESTS.add(new Request(levelId, settings, options, dimensions));
        this.minecraft.gui.setScreen(null);
    }

    /** Opens a saved world by its folder name (as the world list does); the loading ends with no screen open. */
    public void openWorld(String levelId, Runnable onCancel) {
        REQUESTS.add(new Request(levelId, null, null, null));
        this.minecraft.gui.setScreen(null);
    }

    /** A world to open: a saved one has no settings, options or dimensions (they are in its save). */
    public record Request(String levelId, @Nullable LevelSettings settings, @Nullable WorldOptions options,
            @Nullable Function<RegistryAccess, ?> dimensions) {
    }
}
