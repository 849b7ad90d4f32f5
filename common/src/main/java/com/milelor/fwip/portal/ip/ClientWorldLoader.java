package com.milelor.fwip.portal.ip;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The client worlds of other dimensions, and their renderers.
 *
 * <p>Plain: no secondary client world is created, so only the player's own world is known; the renderer map
 * holds the renderers put into it.
 */
public final class ClientWorldLoader {
    private ClientWorldLoader() {
    }

    /** Level renderers of the secondary worlds by dimension. */
    public static final Map<ResourceKey<Level>, LevelRenderer> WORLD_RENDERER_MAP = new HashMap<>();

    /** The client world of {@code dimension} if one is loaded, without creating it. */
    public static @Nullable ClientLevel peekWorld(ResourceKey<Level> dimension) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension() == dimension ? level : null;
    }
}
